/*
 * Adapts a LineReader for for-each loops.
 */
package unnamed;

import java.util.Iterator;

/** Lets a LineReader be walked once. */
public final class LineIterable implements Iterable<String> {
    public final LineReader lines;

    public LineIterable(LineReader lines) {
        this.lines = lines;
    }

    @Override
    public Iterator<String> iterator() {
        // Hands out the same iterator each time, so a second loop continues where the first
        // stopped.
        return lines;
    }
}
