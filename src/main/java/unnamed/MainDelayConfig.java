/*
 * A static initializer reads the kotlinx.coroutines.main.delay system property and picks between a
 * fallback delay source and the main dispatcher. DefaultDelay is always 0.
 */
package unnamed;

public abstract class MainDelayConfig {
    public static final int DefaultDelay;

    static {
        DefaultDelay = 0;
        int processors = CoroutineProps.processors;
        String value = null;
        try {
            // A SecurityException leaves the value null, which counts as not opted in.
            value = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException e) {
        }
        // Without the opt-in property the fallback delay source is used
        if (value != null ? !Boolean.parseBoolean(value) : true) {
            FallbackDelay fallback = FallbackDelay.INSTANCE;
        } else {
            Dispatcher dispatcher = DispatcherHolder.current;
            MainDispatcher main = MainDispatcherHolder.main;
            MainDispatcher immediate = main != null ? main.immediate : null;
            if (main == null) {
                FallbackDelay fallback = FallbackDelay.INSTANCE;
            }
        }
    }
}
