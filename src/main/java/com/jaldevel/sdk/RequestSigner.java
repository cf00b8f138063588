package com.jaldevel.sdk;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request payloads with the key the survey server hands out (EncryptionKeyManager).
 *
 * Format of the result: Base64 (no line breaks) of a random 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext of the UTF-8 payload. The AES-128 key is the first 16 bytes of
 * the SHA-256 digest of the key text, so any key text (even the "NOT_SET" placeholder used before
 * a key arrives) gives a key the server can rebuild.
 */
public final class RequestSigner {

    private static final String LOG_TAG = RequestSigner.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private RequestSigner() {
    }

    /**
     * @return the encrypted payload, or "" if encryption is not possible on this device
     */
    public static String encrypt(String data, String key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal((data == null ? "" : data).getBytes(UTF_8));

            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            if (DEBUG) Log.e(LOG_TAG, "encrypt failed", e);
            return "";
        }
    }

    /**
     * Seals a report (fetch reports, survey responses) for the server: the same encryption as
     * encrypt. It hides the report; it proves neither where it came from nor that it is unchanged.
     */
    public static String sign(String data, String key) {
        return encrypt(data, key);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((key == null ? "" : key).getBytes(UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
