/*
 * A lazy sequence that starts from the seed's value and derives each element from the one before,
 * ending at the first null; with CauseStep it walks a throwable's cause chain.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.UnaryOperator;

/** The seed's value, then each step from the one before, until a step gives null. */
public final class ChainSequence implements Iterable<Object> {
    public final Producer seed;
    public final UnaryOperator<Object> step;
    public final int type;

    public ChainSequence(Producer seed, UnaryOperator<Object> step, int type) {
        this.seed = seed;
        this.step = step;
        this.type = type;
    }

    @Override
    public Iterator<Object> iterator() {
        Object first;
        try {
            // The seed runs again for each new iterator; a checked failure is wrapped because
            // iterator() cannot throw one.
            first = seed.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new Iterator<Object>() {
            private Object next = first;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Object next() {
                if (next == null) throw new NoSuchElementException();
                Object current = next;
                // The successor is computed as each element is handed out, so a null from step
                // ends the iteration.
                next = step.apply(current);
                return current;
            }
        };
    }
}
