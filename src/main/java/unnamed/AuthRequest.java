package unnamed;

import android.os.CancellationSignal;

/** A pending "systemAuthenticate" call. */
public final class AuthRequest {
    /** The call to answer. */
    public final Result result;
    /** The prompt's cancellation, once a prompt is shown. */
    public CancellationSignal cancellation;
    /** Set when the answer comes back as activity result 24257 from the credential screen. */
    public boolean usesIntent;

    public AuthRequest(Result result) {
        this.result = result;
    }
}
