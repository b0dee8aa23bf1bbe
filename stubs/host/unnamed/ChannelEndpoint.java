/*
 * Stand-in for the Flutter host's method channel, which no registry serves here. Calls from the
 * Dart side reach the handler through invoke; calls from the app reach the Dart side's handler
 * through send. A handler's exception is answered with the code "error", as the host does.
 */
package unnamed;

public class ChannelEndpoint {
    public final String name;
    public CallHandler handler;
    /** The Dart side's handler of the calls that the app sends; null when nothing listens. */
    public CallHandler dartSide;

    public ChannelEndpoint(BaseActivity host, String name) {
        this.name = name;
        host.channels.put(name, this);
    }

    public void setHandler(CallHandler handler) {
        this.handler = handler;
    }

    /** A call from the app to the Dart side; callback may be null. */
    public void send(String method, Object arguments, Result callback) {
        deliver(dartSide, method, arguments, callback);
    }

    /** A call from the Dart side to the app. */
    public void invoke(String method, Object arguments, Result reply) {
        deliver(handler, method, arguments, reply);
    }

    private static void deliver(CallHandler target, String method, Object arguments, Result reply) {
        if (target == null) {
            if (reply != null) reply.notImplemented();
            return;
        }
        try {
            target.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (Exception e) {
            if (reply != null) reply.error("error", e.getMessage(), null);
        }
    }
}
