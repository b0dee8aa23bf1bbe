/*
 * Stand-in for the Flutter host's activity delegate; the app only declares a field of it.
 */
package unnamed;

public class ActivityDelegate {
}
