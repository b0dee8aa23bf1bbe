package unnamed;

import javax.crypto.SecretKey;

/** Work done with a keystore key, by BiometricPlugin.useKey. */
public interface KeyOperation {
    Object apply(SecretKey key) throws Exception;
}
