/*
 * Derives a fixed-length text key from a string by MD5-hashing its bytes and Base64-encoding the
 * 16-byte digest.
 */
package in.sydavel.android.util;

import android.util.Base64;

import com.crashlytics.android.core.CrashlyticsCore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UniqueHashGenerator {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "UniqueHashGenerator";
    private static final String MD5 = "MD5";

    public static String generate(String base) {
        try {
            MessageDigest md = MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset, so equal strings give equal keys only
            // under the same charset; a null base throws.
            md.update(base.getBytes());
            String hash = Base64.encodeToString(md.digest(), 10);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            CrashlyticsCore.getInstance().logException(e);
            // Returns null only when no MD5 provider exists, after logging the exception.
            return null;
        }
    }
}
