/*
 * Stand-in for the Flutter host's method call: the method's name and its arguments, which are
 * null, a value or a map of named arguments.
 */
package unnamed;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument; null without arguments, a ClassCastException when they are no map. */
    public Object argument(String key) {
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
