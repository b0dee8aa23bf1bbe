package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A new list of the elements in the collection's order. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    /** A new set of the elements, duplicates dropped, first-seen order kept. */
    public static <T> Set<T> toSet(Collection<? extends T> items) {
        return new LinkedHashSet<>(items);
    }
}
