package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCompat {
    private BiometricCompat() {
    }

    /** Nothing to load: the prompt is used from API 29, where the framework has it. */
    public static void ensureLoaded() {
    }

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
