/*
 * Provides two cipher helpers. decrypt derives a triple-DES key from a value returned by a native
 * method and turns raw bytes into a UTF-8 string. encrypt encrypts text under a fresh AES key,
 * encrypts that key with a bundled RSA public key, and returns both as Base64 in an EncryptedText.
 * Both methods log any failure to Crashlytics and return null instead of throwing.
 */
package in.sydavel.android.util;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /**
     * Base64 of an X.509-encoded RSA public key, which encrypt decodes and parses.
     */
    private static final String ASYMMETRIC_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0hAkLcHHako1IwnKYisJhS9wc3SGpKo0HPyHjW8WMuG14Piv4j8ILlqUY4FNreYbL6/+K2rqG5HlzP4mXvLzuSeGeGgxpc/2ornrlOl/ud/bHQmvDNzOZFBGJI0yxEuLdojeJQH3PHpljNwnlhM13vhCxSSvF6teZInMtwoPzfnUj+EJwV7nq39UOcRzxYFoaI+6ya2dALcTbcelHJLRvVMpgMgGu0BY3jk+CWAjWosenaTIYi2x50WCpH5sSDt6ztvs5w8OV7XlkaRlZ1swm17Z/PNAtsnCaqvQtV0LQW+SptU8HQ5u/7skqEDDlpvhMpBCbJnyXC4juu1kCc7zwQIDAQAB";

    /**
     * Implemented in native code; decrypt uses its result as the input to key derivation.
     */
    private static native String getValue();

    public static String decrypt(byte[] encrypted) {
        String decrypted = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] digest = md.digest(getValue().getBytes("UTF-8"));
            // The MD5 digest is 16 bytes; copyOf pads it to 24, and the loop copies bytes 0–7 into
            // 16–23. Digest d0..d15 thus becomes d0..d15,d0..d7, a two-key triple-DES layout.
            byte[] keyBytes = Arrays.copyOf(digest, 24);
            for (int j = 0, k = 16; j < 8;)
                keyBytes[k++] = keyBytes[j++];

            SecretKey key = new SecretKeySpec(keyBytes, "DESede");
            // The IV is fixed at eight zero bytes, matching the DES block size, so ciphertext must
            // have been made with that same IV to decrypt here.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decryptedBytes = cipher.doFinal(encrypted);
            decrypted = new String(decryptedBytes, "UTF-8");
        } catch (final Throwable t) {
            Crashlytics.getInstance();
            Crashlytics.logException(t);
        }

        return decrypted;
    }

    public static EncryptedText encrypt(String text) {
        EncryptedText encryptedText = null;
        try {
            // Each call generates a new 128-bit AES key; the text is encrypted in CBC mode with a
            // fixed 16-byte zero IV.
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            SecretKey symmetricKey = kgen.generateKey();
            byte[] rawKey = symmetricKey.getEncoded();

            Key key = new SecretKeySpec(rawKey, "AES");

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));

            byte[] cipherText = c.doFinal(text.getBytes(Charset.forName("UTF-8")));
            // Base64.DEFAULT output wraps lines with newline characters, and the same applies to
            // the encoded key below.
            String encodedCipherText = Base64.encodeToString(cipherText, Base64.DEFAULT);


            byte[] keyBytes = Base64.decode(ASYMMETRIC_PUBLIC_KEY, Base64.DEFAULT);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            // The raw AES key bytes are encrypted with RSA-OAEP (SHA-1), so only the holder of the
            // matching private key can recover the key and then the text.
            c = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            c.init(Cipher.ENCRYPT_MODE, publicKey);
            cipherText = c.doFinal(symmetricKey.getEncoded());
            String encodedSymmetricKey = Base64.encodeToString(cipherText, Base64.DEFAULT);


            // Only the one-key EncryptedText form is built here, so key1 and key2 stay null.
            encryptedText = new EncryptedText(encodedCipherText, encodedSymmetricKey);


        } catch (final Throwable t) {
            Crashlytics.getInstance();
            Crashlytics.logException(t);
        }

        return encryptedText;
    }
}
