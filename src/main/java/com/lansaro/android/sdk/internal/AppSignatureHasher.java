/*
 * Derives short hash strings that identify this app by its package name together with each of its
 * signing certificates. getSignatureHashes looks up the app's own package and signatures through
 * the wrapped Context. It hands each certificate's character form to computeHash, which returns an
 * 11-character Base64 prefix of a SHA-256 digest, or null if SHA-256 is unavailable.
 */
package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes 11-character hashes of the app's package name and signing certificates.
 */
class AppSignatureHasher extends ContextWrapper {
  public static final String TAG = AppSignatureHasher.class.getSimpleName();

  public AppSignatureHasher(Context context) {
    super(context);
  }

  /**
   * Returns one hash per signing certificate, in the order the package manager lists them. Null
   * hashes are skipped, and if the package lookup fails the list comes back empty rather than
   * null.
   */
  public final ArrayList<String> getSignatureHashes() {
    ArrayList<String> appCodes = new ArrayList<>();

    try {
      String packageName = getPackageName();

      PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      for (Signature signature : packageInfo.signatures) {
        String hash = computeHash(packageName, signature.toCharsString());
        if (hash != null) {
          appCodes.add(String.format("%s", hash));
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Unable to find package to obtain hash.", e);
    }
    return appCodes;
  }

  private static String computeHash(String packageName, String signature) {
    String appInfo = packageName + " " + signature;
    String hashSignature = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
      // The digest is 32 bytes, and only the first 9 are kept. Nine bytes are 72 bits, which
      // Base64 encodes as exactly 12 characters without padding, so cutting to 11 characters below
      // never runs short.
      byte[] hashSignatureBytes = messageDigest.digest();

      // truncated to 9 bytes
      hashSignature =
              Base64.encodeToString(Arrays.copyOfRange(hashSignatureBytes, 0, 9), Base64.NO_PADDING | Base64.NO_WRAP);

      // prune off to 11 chars
      hashSignature = hashSignature.substring(0, 11);

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return hashSignature;
  }
}
