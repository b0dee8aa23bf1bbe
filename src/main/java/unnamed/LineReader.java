/*
 * Reads lines lazily from a BufferedReader, holding one line ahead so that hasNext can be asked
 * any number of times.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The reader's lines, one at a time. */
public final class LineReader implements Iterator<String> {
    public final int type;
    public final BufferedReader reader;
    private String next;
    private boolean done;

    public LineReader(int type, BufferedReader reader) {
        this.type = type;
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        // Reads only when no line is held and the end has not been seen, so repeated hasNext calls
        // skip nothing.
        if (next == null && !done) {
            try {
                next = reader.readLine();
            } catch (IOException e) {
                // Iterator methods cannot throw checked exceptions.
                throw new UncheckedIOException(e);
            }
            done = next == null;
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) throw new NoSuchElementException();
        String line = next;
        next = null;
        return line;
    }
}
