/*
 * Robolectric tests that drive the lock-screen, system-authentication and keystore-key calls
 * through the dart instance inherited from DartTest. They also check how useKey turns key failures
 * into answer codes. The shadow keyguard decides whether the device counts as secure, and the
 * shadow biometric prompt completes each session.
 */
package com.syririo.larimar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import unnamed.BiometricPlugin;
import unnamed.DartSide;
import unnamed.PluginException;

/** Lock screen, system authentication and keystore keys. */
@RunWith(RobolectricTestRunner.class)
public class AuthKeysTest extends DartTest {
    /**
     * Flips the shadow keyguard's secure flag, which the deviceSecure and systemAuthenticate
     * answers below follow.
     */
    private void secure(boolean on) {
        shadowOf(dart.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(on);
    }

    /**
     * A HashMap, so data may be null, as the create and delete calls pass it.
     */
    private static Map<String, Object> key(String alias, byte[] data) {
        Map<String, Object> map = new HashMap<>();
        map.put("alias", alias);
        map.put("data", data);
        return map;
    }

    @Test
    public void deviceSecureFollowsKeyguard() throws Exception {
        assertEquals(Boolean.FALSE, dart.call("plugin", "deviceSecure", null).value);
        secure(true);
        assertEquals(Boolean.TRUE, dart.call("plugin", "deviceSecure", null).value);
    }

    @Test
    public void authenticateAnswersOkBusyAndCanceled() throws Exception {
        // On an insecure device the call fails at once with unavailable.
        assertEquals("unavailable", dart.call("plugin", "systemAuthenticate", null).code);
        secure(true);
        DartSide.Reply first = dart.call("plugin", "systemAuthenticate", new HashMap<>());
        // The first call stays open while its prompt is up, and the prompt is titled with the app
        // name.
        assertFalse(first.done);
        assertEquals(dart.activity.getString(R.string.app_name), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        DartSide.Reply second = dart.call("plugin", "systemAuthenticate", null);
        // A second call made while the first is open is refused with the message busy.
        assertEquals("busy", second.message);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Queued work is run before the reply is checked.
        dart.runServices();
        assertEquals("ok", first.value);

        DartSide.Reply third = dart.call("plugin", "systemAuthenticate", null);
        // A user cancel maps to the canceled code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        dart.runServices();
        assertEquals("canceled", third.code);

        DartSide.Reply fourth = dart.call("plugin", "systemAuthenticate", null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        dart.runServices();
        // Lockout counts as any other error: failed, carrying the prompt's error text.
        assertEquals("failed", fourth.code);
        assertEquals("Too many attempts", fourth.message);
    }

    @Test
    public void keysWrapAndUnwrap() throws Exception {
        byte[] plain = {1, 2, 3, 4};
        assertEquals("unavailable", dart.call("plugin", "systemKeyUnwrap", key("k", plain)).code);
        assertEquals(Boolean.TRUE, dart.call("plugin", "systemKeyCreate", key("k", null)).value);
        byte[] wrapped = (byte[]) dart.call("plugin", "systemKeyWrap", key("k", plain)).value;
        // A 12-byte IV, 4 ciphertext bytes (GCM keeps the length) and a 16-byte tag make 32 in
        // all.
        assertEquals(12 + plain.length + 16, wrapped.length);
        assertArrayEquals(plain, (byte[]) dart.call("plugin", "systemKeyUnwrap", key("k", wrapped)).value);
        // Twenty bytes pass the 12-byte length check but are not a valid sealed value, so
        // decryption fails.
        assertEquals("failed", dart.call("plugin", "systemKeyUnwrap", key("k", new byte[20])).code);
        dart.call("plugin", "systemKeyDelete", key("k", null));
        assertEquals("unavailable", dart.call("plugin", "systemKeyUnwrap", key("k", wrapped)).code);
    }

    @Test
    public void keyFailuresMapToCodes() throws Exception {
        dart.call("plugin", "systemKeyCreate", key("k", null));
        // The third case nests the authentication failure two causes deep, so useKey has to search
        // the cause chain; an unrelated chain gives failed.
        String[] expected = {"not_authenticated", "invalidated", "not_authenticated", "failed"};
        Exception[] thrown = {
                new UserNotAuthenticatedException(),
                new KeyPermanentlyInvalidatedException(),
                new IllegalStateException(new RuntimeException(new UserNotAuthenticatedException())),
                new IllegalStateException(new RuntimeException("other")),
        };
        for (int i = 0; i < thrown.length; i++) {
            Exception ex = thrown[i];
            try {
                // The operation only throws the prepared exception, so the test exercises nothing
                // but useKey's mapping.
                BiometricPlugin.useKey("k", key -> {
                    throw ex;
                });
                // fail() throws an AssertionError, which catch (Exception) does not swallow.
                fail();
            } catch (Exception e) {
                // Any exception other than PluginException fails this cast.
                assertEquals(expected[i], ((PluginException) e).code);
            }
        }
    }
}
