package unnamed;

/** A pending "systemAuthenticate" call. */
public final class AuthRequest {
    /** The Result to answer. */
    public final Object result;
    /** The prompt's CancellationSignal, once a prompt is shown. */
    public Object cancellation;
    /** Set when the answer comes back as activity result 24257 from the credential screen. */
    public boolean usesIntent;

    public AuthRequest(Object result) {
        this.result = result;
    }
}
