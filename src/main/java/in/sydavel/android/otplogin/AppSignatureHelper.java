/*
 * Derives short hash strings from this app's package name and signing certificates.
 * getAppSignatures reads the package's signatures through the wrapped Context and passes each one,
 * with the package name, to hash, keeping only non-null results. hash digests the pair with
 * SHA-256 and shortens the digest to an 11-character Base64 string.
 */
package in.sydavel.android.otplogin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is a helper class which is used to get the current device app signature.
 */
public class AppSignatureHelper extends ContextWrapper {

    private static final String LOG_TAG = AppSignatureHelper.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final String HASH_TYPE = "SHA-256";
    /**
     * Digest bytes kept: 9 bytes are 72 bits, which Base64 encodes as exactly 12 characters with
     * no padding.
     */
    public static final int NUM_HASHED_BYTES = 9;
    /**
     * Length of the returned hash, so the 12-character encoding of the 9 kept bytes loses its last
     * character.
     */
    public static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * Get all the app signatures for the current package.
     * @return List of the app signatures.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appSignatures = new ArrayList<>();

        // A NameNotFoundException is swallowed, so the caller gets an empty list rather than null.
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;

            Signature signature;
            for (int i = 0 , n = signatures.length; i < n; i++) {
                signature = signatures[i];
                String hash = hash(packageName, signature.toCharsString());
                if (hash != null) {
                    appSignatures.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appSignatures;
    }

    private static String hash(String packageName, String signature) {
        // The hashed text is the package name, one space, then the signature's character-string
        // form; changing the separator or the order changes every hash.
        String appInfo = packageName + " " + signature;
        String hashSignature = null;
        try {
            // If SHA-256 is unavailable the exception is caught and null is returned, and
            // getAppSignatures skips that signature.
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignatureBytes = messageDigest.digest();

            // truncated into 9 bytes
            byte[] truncatedSignatureBytes = Arrays.copyOfRange(hashSignatureBytes, 0, NUM_HASHED_BYTES);

            // encode into Base64
            String base64Hash = Base64.encodeToString(truncatedSignatureBytes, Base64.NO_PADDING | Base64.NO_WRAP);
            hashSignature = base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
        }
        return hashSignature;
    }
}
