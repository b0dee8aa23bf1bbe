/*
 * Lets a framework biometric prompt accept the device credential, on API 30 and later.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

public final class AuthenticatorsCompat {
    private AuthenticatorsCompat() {
    }

    /** API 30+: a biometric or the device credential. */
    public static void allowDeviceCredential(BiometricPrompt.Builder builder) {
        // A weak-class biometric or the screen lock's PIN, pattern or password.
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }
}
