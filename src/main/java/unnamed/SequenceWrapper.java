/*
 * Each loop asks the chain for a new iterator, which reruns its seed.
 */
package unnamed;

import java.util.Iterator;

/** An Iterable view of a ChainSequence. */
public final class SequenceWrapper implements Iterable<Object> {
    public final ChainSequence chain;

    public SequenceWrapper(ChainSequence chain) {
        this.chain = chain;
    }

    @Override
    public Iterator<Object> iterator() {
        return chain.iterator();
    }
}
