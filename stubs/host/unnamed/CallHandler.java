/*
 * Stand-in for the Flutter host's method call handler.
 */
package unnamed;

public interface CallHandler {
    void onMethodCall(MethodCall call, Result result) throws Exception;
}
