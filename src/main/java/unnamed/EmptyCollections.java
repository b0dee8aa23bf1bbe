package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptyCollections {
    /** The empty default for a saved string set. */
    public static final Set<String> EMPTY_SET = Collections.emptySet();

    private EmptyCollections() {
    }
}
