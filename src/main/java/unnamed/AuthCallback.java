/*
 * Answers the plugin's pending system-authentication call from the biometric prompt's callbacks.
 * Success gives "ok", a user or system cancel gives the error "canceled", and any other error
 * gives "failed" with the prompt's text. Both handlers first claim the request through take(), so
 * each request gets at most one answer.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

/** Answers a prompt's request, once, while it is still the plugin's pending one. */
public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final BiometricPlugin plugin;
    public final AuthRequest request;

    public AuthCallback(BiometricPlugin plugin, AuthRequest request) {
        this.plugin = plugin;
        this.request = request;
    }

    private Result take() {
        // Identity check: once the plugin has cleared or replaced pendingAuth, this callback stays
        // silent.
        if (plugin.pendingAuth != request) return null;
        plugin.pendingAuth = null;
        return request.result;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
        Result result = take();
        if (result != null) result.success("ok");
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Result result = take();
        if (result == null) return;
        String message = String.valueOf(errString);
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
            result.error("canceled", message, null);
        } else {
            result.error("failed", message, null);
        }
    }
}
