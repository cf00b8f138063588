/*
 * Holds the single process-wide SDK object and routes merchant calls to the SimplApproval library.
 * One of the two init methods must run first; until then getInstance hands out a NoOpSimplRequest.
 * Public operations are wrapped in SafeExecutor, so a failure in the approval library yields a
 * fallback value (false, a no-op request, or nothing) instead of an exception. The staging and
 * sandbox flags set here choose what getApiHost and getApiUrl return.
 */
package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansaro.android.fingerprint.FlagMode;
import com.lansaro.android.fingerprint.commons.exception.ExceptionNotifier;
import com.lansaro.android.sdk.SimplAuthorizeTransactionListener;
import com.lansaro.android.sdk.SimplAuthorizeTransactionRequest;
import com.lansaro.android.sdk.SimplUser;
import com.lansaro.android.sdk.SimplUserApprovalRequest;
import com.lansaro.approvalsdk.SimplApproval;

/**
 * Singleton class to store a single instance and return a no-op
 * if not initialized.
 */
public final class SimplSdk implements SimplApi {
    private static final String TAG = SimplApi.class.getSimpleName();
    /**
     * Assigned only by the first init call that completes; later init calls log a warning and
     * leave it unchanged.
     */
    private static SimplSdk instance;
    /**
     * Package-private so SimplTransactionRequest.execute can store the listener of the transaction
     * being launched; each execute overwrites it.
     */
    SimplAuthorizeTransactionListener listener;
    private boolean sandboxMode;
    private boolean stagingMode;
    private String merchantId;

    /**
     * A null context returns early, leaving merchantId null and SimplApproval uninitialized, yet
     * the object is still stored as the instance. An empty merchant id only logs, shows a toast
     * and reports the error, so the approval library is initialized only when a non-empty id
     * arrives.
     */
    private SimplSdk(Context context, String merchantId) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(merchantId)) {
            Log.e(TAG,
                    "Error: Missing Simpl client_id.\nPlease add\n" + "<meta-data\n"
                            + "    android:name=\"com.lansaro.android.approvalSdk.merchant_id\"\n"
                            + "    android:value=\"CLIENT_ID\" />\n" + "\nto your AndroidManifest.xml or\n"
                            + "pass it in Simpl.init(context, CLIENT_ID)\n" + "\nCLIENT_ID can be obtained from "
                            + "Simpl merchant dashboard.");
            Toast.makeText(context, "Error: Missing Simpl client_id. Check logs for more details.",
                    Toast.LENGTH_LONG).show();
            ExceptionNotifier.getSharedInstance().send(new Throwable(TAG + " Simpl(): Merchant Id is not added"));
        } else {
            this.merchantId = merchantId;
            SimplApproval.init(context, merchantId);
        }
    }

    /**
     * The fallback is null, so an exception during construction is logged and reported. instance
     * then stays null, and getInstance keeps returning the no-op object.
     */
    public static void initWithMerchantId(@NonNull final Context context, @NonNull final String merchantId) {
        SafeExecutor.runOrDefault(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                if (instance != null) {
                    Log.w(TAG, "Simpl is already initialized");
                    return null;
                }
                instance = new SimplSdk(context, merchantId);
                return null;
            }
        }, null);
    }

    public static void initFromManifest(@NonNull final Context context) {
        SafeExecutor.runOrDefault(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                String merchantId = readMerchantIdFromManifest(context);
                if (instance != null) {
                    Log.w(TAG, "Simpl is already initialized");
                    return null;
                }
                instance = new SimplSdk(context, merchantId);
                return null;
            }
        }, null);
    }

    /**
     * Returns null when the package cannot be found, when the key is absent, or when the
     * application has no meta-data bundle (that last case arrives as a caught
     * NullPointerException). The two caught cases are reported, and the constructor then treats
     * the null id as missing.
     */
    private static String readMerchantIdFromManifest(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("com.lansaro.android.sdk.merchant_id");
        } catch (PackageManager.NameNotFoundException nnfe) {
            ExceptionNotifier.getSharedInstance().send(new Throwable(TAG + " : " + nnfe));
        } catch (NullPointerException npe) {
            ExceptionNotifier.getSharedInstance().send(new Throwable(TAG + " : " + npe));
        }
        return null;
    }

    /**
     * Returns the initialized instance, or a fresh NoOpSimplRequest when init has not run or the
     * lookup throws, so callers never receive null.
     */
    public static SimplApi getInstance() {
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplApi>() {
            @Override public SimplApi call() {
                if (instance == null) {
                    Log.e(TAG,
                            "Please call init() before accessing the instance.\n"
                                    + "++++++++++++++++++++++\n"
                                    + "Make sure you have called Simpl.init(context) or Simpl.init(context, client_id) in your Application class.\n"
                                    + "++++++++++++++++++++++\\n\" +");
                    return new NoOpSimplRequest();
                }
                return instance;
            }
        }, new NoOpSimplRequest());
    }

    /***
     * This method is for internal use
     *
     * @return Simpl User is first Transaction or not
     */
    static boolean isFirstTransaction() {
        // Not wrapped in SafeExecutor, so failures from SimplApproval reach the caller.
        // SimplTransactionRequest.execute calls it inside its own try block.
        return SimplApproval.getInstance().isUserFirstTransaction();
    }

    @Override public void addFlags(final FlagMode flagMode) {
        SafeExecutor.runOrDefault(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                SimplApproval.getInstance().addFlags(flagMode);
                return null;
            }
        }, null);
    }

    @Override public void addFlags(final String... tags) {
        SafeExecutor.runOrDefault(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                SimplApproval.getInstance().addFlags(tags);
                return null;
            }
        }, null);
    }

    @Override public SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull final Context context,
            final long amount) {
        // A user that SimplApproval does not approve gets a toast and a no-op request whose
        // execute reports an error. An approved user gets a real request built from the user
        // SimplApproval holds, with the amount passed as the request's transactionId argument.
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplAuthorizeTransactionRequest>() {
            @Override public SimplAuthorizeTransactionRequest call() {
                SimplApproval.getInstance().getSimplUser();
                if (!SimplApproval.getInstance().isSimplApproved()) {
                    Toast.makeText(context, "Current user is not allowed to use Simpl", Toast.LENGTH_LONG).show();
                    return new NoOpSimplRequest();
                } else {
                    return new SimplTransactionRequest(context, SimplApproval.getInstance().getSimplUser(), amount,
                            merchantId);
                }
            }
        }, new NoOpSimplRequest());
    }

    @Override public SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull final Context context,
            final long amount, @NonNull final SimplUser user) {
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplAuthorizeTransactionRequest>() {
            @Override public SimplAuthorizeTransactionRequest call() {
                if (!SimplApproval.getInstance().isSimplApproved()) {
                    Toast.makeText(context, "Current user is not allowed to use Simpl", Toast.LENGTH_LONG).show();
                    return new NoOpSimplRequest();
                } else {
                    // The public SimplUser is converted to the approval library's own SimplUser by
                    // copying only its email and phone number.
                    return new SimplTransactionRequest(context,
                            new com.lansaro.approvalsdk.SimplUser(user.getEmail(), user.getPhoneNumber()), amount,
                            merchantId);
                }
            }
        }, new NoOpSimplRequest());
    }

    final String getApiHost() {

        // Staging takes precedence over sandbox: with both flags set the staging host is returned,
        // and with neither the production host.
        return stagingMode ? "www.payments-staging.example/api/v1/"
                : sandboxMode ? "sandbox.payments.example/api/v1/" : "www.payments.example/api/v1/";
    }

    final String getApiUrl() {
        return stagingMode ? "https://api.payments-staging.example/api/v1/"
                : sandboxMode ? "https://sandbox-api.payments.example/api/v1/" : "https://api.payments.example/api/v1/";
    }

    @Override public boolean isSimplApproved() {
        // Any failure in the approval library reads as not approved.
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<Boolean>() {
            @Override public Boolean call() {
                return SimplApproval.getInstance().isSimplApproved();
            }
        }, false);
    }

    @Override public SimplUserApprovalRequest isUserApproved(@NonNull final SimplUser user) {
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplUserApprovalRequest>() {
            @Override public SimplUserApprovalRequest call() {
                // The approval request receives whatever merchantId is stored at this moment,
                // which is null if the constructor skipped setting it.
                return new UserApprovalRequest(user, merchantId);
            }
        }, new NoOpSimplRequest());
    }

    @Override public void runInSandboxMode() {
        SafeExecutor.runSafely(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                // The flag is set before forwarding, so getApiHost and getApiUrl switch even if
                // the approval library call then throws; runSafely absorbs that exception.
                sandboxMode = true;
                SimplApproval.getInstance().runInSandboxMode();
                return null;
            }
        });
    }

    @Override public void runInStagingMode() {
        SafeExecutor.runSafely(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                stagingMode = true;
                SimplApproval.getInstance().runInStagingMode();
                return null;
            }
        });
    }

    @Override public void setMerchantId(String merchantId) {
        // Null or empty ids are ignored, so an id already stored is never cleared. Unlike the
        // other methods, this one is not wrapped in SafeExecutor, so a failure in
        // SimplApproval.getInstance() reaches the caller.
        if (!TextUtils.isEmpty(merchantId)) {
            this.merchantId = merchantId;
            SimplApproval.getInstance().setMerchantId(merchantId);
        }
    }
}
