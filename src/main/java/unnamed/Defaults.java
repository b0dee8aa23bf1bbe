package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

/** The app's one empty, unchangeable list. */
public final class Defaults extends AbstractList<Object> implements RandomAccess {
    public static final Defaults INSTANCE = new Defaults();
    public static final Defaults EMPTY_LIST = INSTANCE;

    private Defaults() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("empty list, index " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
