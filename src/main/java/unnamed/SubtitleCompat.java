/*
 * Sets the secondary line shown under the title of a framework biometric prompt.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

public final class SubtitleCompat {
    private SubtitleCompat() {
    }

    public static void setSubtitle(BiometricPrompt.Builder builder, CharSequence subtitle) {
        builder.setSubtitle(subtitle);
    }
}
