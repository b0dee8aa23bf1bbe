/*
 * Stand-in for the Flutter host's reply to a method call: one of the three answers, once.
 */
package unnamed;

public interface Result {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
