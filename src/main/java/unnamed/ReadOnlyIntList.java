/*
 * Appends ints in insertion order and iterates them boxed.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/** A growing list of ints that refuses changes once readOnly is set. */
public final class ReadOnlyIntList implements Iterable<Number> {
    public static final ReadOnlyIntList EMPTY = new ReadOnlyIntList(0);

    static {
        // Frozen at class load, so every add to the shared empty instance throws.
        EMPTY.readOnly = true;
    }

    public int[] values;
    public int length;
    public boolean readOnly;

    public ReadOnlyIntList(int capacity) {
        values = new int[capacity];
    }

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException("read-only list");
    }

    public void add(Integer value) {
        checkMutable();
        // The capacity grows to length*2+1, so a list with no capacity grows 0, 1, 3, 7.
        if (length == values.length) values = Arrays.copyOf(values, length * 2 + 1);
        // A null Integer throws NullPointerException on unboxing.
        values[length++] = value;
    }

    @Override
    public Iterator<Number> iterator() {
        // Only the first length slots are walked; spare capacity is skipped.
        return Arrays.stream(values, 0, length).<Number>mapToObj(Integer::valueOf).iterator();
    }
}
