package unnamed;

import android.hardware.biometrics.BiometricPrompt;

public final class CredentialCompat {
    private CredentialCompat() {
    }

    /** API 29: the device credential is allowed beside a biometric. */
    @SuppressWarnings("deprecation")
    public static void allowDeviceCredential(BiometricPrompt.Builder builder) {
        builder.setDeviceCredentialAllowed(true);
    }
}
