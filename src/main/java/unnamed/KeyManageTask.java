package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/**
 * Type 0 creates an AES key under the alias in the Android keystore, usable for a while after the
 * user authenticates; type 1 deletes it. Both answer true.
 */
public final class KeyManageTask implements Producer {
    /** Seconds a key stays usable after the user's authentication. */
    private static final int AUTH_SECONDS = 30;

    public final BiometricPlugin plugin;
    public final String alias;
    public final int type;

    public KeyManageTask(BiometricPlugin plugin, String alias, int type) {
        this.plugin = plugin;
        this.alias = alias;
        this.type = type;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object run() throws Exception {
        if (type == 0) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS)
                    .build());
            generator.generateKey();
        } else {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            keystore.deleteEntry(alias);
        }
        return Boolean.TRUE;
    }
}
