/*
 * Keeps entries in a chain from head to tail, with a HashMap index beside it. Equality, hashing
 * and printing are all defined over the entries in chain order, using iterators that the map
 * records as it hands them out.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class LinkedEntryMap implements Iterable {
    /**
     * Each iterator handed out is recorded weakly, so the record does not keep it alive after
     * callers drop it.
     */
    public final WeakHashMap iterators = new WeakHashMap();
    public int size = 0;
    public LinkedEntry head;
    public LinkedEntry tail;
    public final HashMap entryIndex;


    public LinkedEntryMap() {
        this.entryIndex = new HashMap();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap otherMap = (LinkedEntryMap) other;
        // Sizes are compared first, then entries pairwise in order. Two maps holding the same
        // entries in a different order are therefore unequal.
        if (this.size != otherMap.size) {
            return false;
        }
        EntryIterator iterator = (EntryIterator) iterator();
        EntryIterator iterator2 = (EntryIterator) otherMap.iterator();
        while (iterator.hasNext() && iterator2.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            Object next2 = iterator2.next();
            if (next == null && next2 != null || next != null && !next.equals(next2)) {
                return false;
            }
        }
        return !iterator.hasNext() && !iterator2.hasNext();
    }

    @Override
    public final int hashCode() {
        EntryIterator iterator = (EntryIterator) iterator();
        // Sums the entry hashes, so the result does not depend on order and equal maps hash
        // equally.
        int hashCode = 0;
        while (iterator.hasNext()) {
            hashCode += ((Map.Entry) iterator.next()).hashCode();
        }
        return hashCode;
    }

    @Override
    public final Iterator iterator() {
        EntryIterator entryIterator = new EntryIterator(this.head, this.tail, 0);
        this.iterators.put(entryIterator, Boolean.FALSE);
        return entryIterator;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints entries in order as "[e1, e2]", with no separator after the last entry and "[]"
        // when the map is empty.
        sb.append("[");
        EntryIterator iterator = (EntryIterator) iterator();
        while (iterator.hasNext()) {
            sb.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
