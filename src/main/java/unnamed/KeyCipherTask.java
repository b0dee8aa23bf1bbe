package unnamed;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * With the keystore key under the alias, type 0 encrypts the bytes with AES/GCM and gives the IV
 * followed by the ciphertext; type 1 takes such an array and gives the plain bytes back.
 */
public final class KeyCipherTask implements Producer, KeyOperation {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    public final BiometricPlugin plugin;
    public final String alias;
    public final byte[] data;
    public final int type;

    public KeyCipherTask(BiometricPlugin plugin, String alias, byte[] data, int type) {
        this.plugin = plugin;
        this.alias = alias;
        this.data = data;
        this.type = type;
    }

    @Override
    public Object run() {
        return BiometricPlugin.useKey(alias, this);
    }

    @Override
    public Object apply(SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (type == 0) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        }
        if (data.length < IV_LENGTH) {
            throw new IllegalArgumentException("wrapped data too short");
        }
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
