package unnamed;

/** A failure that the plugin answers with its code and message. */
public final class PluginException extends Exception {
    public final String code;

    public PluginException(String code, String message) {
        super(message);
        this.code = code;
    }
}
