/*
 * Shows Simpl's authorisation page for one transaction in a WebView and turns the page's verdict
 * into a single callback. newInstance packs the merchant id, the transaction, the merchant's
 * parameters and the first-transaction flag into the arguments. onCreateView builds the WebView
 * with the bridge, and onViewCreated posts formBody to the SDK's API URL. Calls from the page hop
 * to the main thread, and callPage hands permission and OTP results back to the page. answer
 * delivers the outcome to SimplSdk's pending listener once and finishes the activity, and
 * onDestroy reports a cancellation if nothing was answered.
 */
package com.lansaro.android.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansaro.android.sdk.SimplAuthorizeTransactionListener;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Simpl's transaction authorisation page, shown by BaseSimplScreen. The page is posted the
 * merchant, the user, the amount and the merchant's parameters, and answers through the
 * "SimplAndroid" JavaScript bridge: onAuthorized(token), onDeclined(reason),
 * requestPermission(name) and listenForOtp(). The answer goes once to the listener given to
 * SimplTransactionRequest.execute; closing the screen without one reports an error.
 */
public class SimplTransactionWebViewFragment extends Fragment {
    public static final String TAG = SimplTransactionWebViewFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back by formBody, so the values are rebuilt
     * from the arguments Bundle if the fragment is re-created.
     */
    private static final String ARG_MERCHANT_ID = "merchant_id";
    private static final String ARG_TRANSACTION = "transaction";
    private static final String ARG_PARAMS = "params";
    private static final String ARG_FIRST_TRANSACTION = "first_transaction";
    /**
     * Appended to getApiUrl() as it is, with no "/" inserted between them.
     */
    private static final String AUTHORIZE_PATH = "transactions/authorize";
    /** The request code BaseSimplScreen passes on to its permissionListener. */
    private static final int PERMISSION_REQUEST_CODE = 2003;

    /**
     * Null before onCreateView and after onDestroy; callPage checks it both when it builds a
     * script and again when the script runs.
     */
    private WebView webView;
    /**
     * The SMS Retriever receiver last registered by listenForOtp, or null; it is unregistered
     * before a new one is made and in onDestroy.
     */
    private OtpSmsReceiver otpReceiver;
    /**
     * Set by the first call to answer, so the page's verdict, a failed open and the cancellation
     * in onDestroy reach the listener at most once between them.
     */
    private boolean answered = false;

    /**
     * A null params map is stored as an empty HashMap; the transaction is kept as a Parcelable and
     * the map as a Serializable.
     */
    public static Fragment newInstance(String merchantId, SimplTransaction transaction,
            HashMap<String, String> params, boolean firstTransaction) {
        SimplTransactionWebViewFragment fragment = new SimplTransactionWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MERCHANT_ID, merchantId);
        args.putParcelable(ARG_TRANSACTION, transaction);
        args.putSerializable(ARG_PARAMS, params == null ? new HashMap<String, String>() : params);
        args.putBoolean(ARG_FIRST_TRANSACTION, firstTransaction);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * JavaScript must be on for the page and its bridge calls, and the plain WebViewClient keeps
     * the page's navigation inside this WebView. The bridge is added here, before onViewCreated
     * loads the page, because an added interface is only visible to pages loaded afterwards.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), "SimplAndroid");
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first task needs an initialised SimplSdk: any other SimplApi, or none, throws here.
        // The second task, given to SafeExecutor as the alternative, reports an error answer,
        // which also closes the screen.
        SafeExecutor.runOrElse(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                SimplApi api = SimplSdk.getInstance();
                if (!(api instanceof SimplSdk)) {
                    throw new IllegalStateException("Simpl is not initialised");
                }
                String url = ((SimplSdk) api).getApiUrl() + AUTHORIZE_PATH;
                webView.postUrl(url, formBody().getBytes());
                return null;
            }
        }, new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                answer(null, new Throwable("Simpl could not open the transaction"));
                return null;
            }
        });
    }

    /** The merchant, user, amount and flags, then the merchant's own parameters. */
    private String formBody() {
        Bundle args = getArguments();
        SimplTransaction transaction = args.getParcelable(ARG_TRANSACTION);
        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) args.getSerializable(ARG_PARAMS);
        StringBuilder body = new StringBuilder();
        append(body, "merchant_id", args.getString(ARG_MERCHANT_ID));
        // SimplTransaction already turned a missing user, email or phone number into an empty
        // string, so these fields are sent empty rather than skipped.
        append(body, "email", transaction.getUser().getEmail());
        append(body, "phone_number", transaction.getUser().getPhoneNumber());
        append(body, "amount", String.valueOf(transaction.getAmount()));
        append(body, "first_transaction", String.valueOf(args.getBoolean(ARG_FIRST_TRANSACTION)));
        ArrayList<String> hashes = new AppSignatureHasher(getContext()).getSignatureHashes();
        append(body, "app_hash", hashes.isEmpty() ? "" : hashes.get(0));
        // Merchant parameters follow the fixed fields in the HashMap's unspecified order; a key
        // equal to a fixed field, such as "amount", is sent twice rather than replacing it.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                append(body, param.getKey(), param.getValue());
            }
        }
        return body.toString();
    }

    /**
     * Skips a pair with a null key and sends a null value as empty. Both sides are URL-encoded as
     * UTF-8, and every pair after the first is preceded by '&': key "note" with value "a b&c"
     * becomes "note=a+b%26c".
     */
    private static void append(StringBuilder body, String key, String value) {
        if (key == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        try {
            body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body.append(key).append('=').append(value);
        }
    }

    /**
     * Gives the answer to the waiting listener once and closes the screen. Later answers are
     * dropped.
     */
    private void answer(final String token, final Throwable error) {
        // A second call, such as the cancellation from onDestroy after the page has answered,
        // returns here without touching the listener or the activity; finishing the activity below
        // leads to exactly that call.
        if (answered) {
            return;
        }
        answered = true;
        SafeExecutor.runSafely(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                SimplApi api = SimplSdk.getInstance();
                // The pending listener lives on the SimplSdk singleton and is cleared before it is
                // called, so SimplSdk no longer holds it; when it is already null the answer is
                // dropped, but the screen still closes.
                SimplAuthorizeTransactionListener listener =
                        api instanceof SimplSdk ? ((SimplSdk) api).listener : null;
                if (listener != null) {
                    ((SimplSdk) api).listener = null;
                    if (error == null) {
                        listener.onSuccess(token);
                    } else {
                        listener.onError(error);
                    }
                }
                return null;
            }
        });
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Runs the page's callback with the given arguments, if the page defines it. */
    private void callPage(final String function, final Object... args) {
        // Builds a guarded call, so a page without the function does nothing:
        // callPage("onPermissionResult", true, "android.permission.READ_SMS") gives
        // javascript:window.onPermissionResult &&
        // window.onPermissionResult(true,"android.permission.READ_SMS"). Strings are quoted and
        // escaped by JSONObject.quote; other values use String.valueOf.
        if (webView == null || getActivity() == null) {
            return;
        }
        final StringBuilder script = new StringBuilder("javascript:window.").append(function)
                .append(" && window.").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        script.append(')');
        // loadUrl runs on the UI thread because a WebView must be used from there; webView is
        // checked again because onDestroy may have destroyed it before the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) {
                    webView.loadUrl(script.toString());
                }
            }
        });
    }

    private void requestPermission(final String permission) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callPage("onPermissionResult", true, permission);
            return;
        }
        // The result comes back through BaseSimplScreen's permissionListener, which this replaces;
        // with any other activity the request is still made, but this code installs no callback to
        // pass its result to the page.
        if (activity instanceof BaseSimplScreen) {
            ((BaseSimplScreen) activity).permissionListener = new BaseSimplScreen.PermissionCallback() {
                @Override public void onResult(boolean hasPermission, String permissionName) {
                    callPage("onPermissionResult", hasPermission, permissionName);
                }
            };
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    /** Waits for the OTP SMS through the SMS Retriever and hands the code to the page. */
    private void listenForOtp() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Unregistering the earlier receiver keeps at most one registered when the page asks
        // again; an IllegalArgumentException means it was not registered and is only logged.
        if (otpReceiver != null) {
            try {
                context.unregisterReceiver(otpReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "OTP receiver was not registered");
            }
            otpReceiver = null;
        }
        // Without Play services' SMS Retriever the page is told onOtpFailure, so the OTP is left
        // to be typed.
        if (!SmsRetrieverHelper.startRetriever(context)) {
            callPage("onOtpFailure");
            return;
        }
        otpReceiver = new OtpSmsReceiver(new OtpSmsReceiver.OtpListener() {
            @Override public void onOtpReceived(String otp) {
                callPage("onOtpReceived", otp);
            }

            @Override public void onOtpFailure() {
                callPage("onOtpFailure");
            }
        });
        // The broadcast permission limits delivery to senders that hold Play services' SEND
        // permission; the receiver's results reach the page through callPage.
        context.registerReceiver(otpReceiver, new IntentFilter(SmsRetrieverHelper.getRetrievedAction()),
                "com.google.android.gms.auth.api.phone.permission.SEND", null);
    }

    @Override
    public void onDestroy() {
        // The receiver and the WebView are released before answering; nulling webView makes any
        // pending callPage script skip.
        if (otpReceiver != null && getContext() != null) {
            try {
                getContext().unregisterReceiver(otpReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "OTP receiver was not registered");
            }
            otpReceiver = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        // Leaving the screen without an answer from the page means the user did not authorise.
        answer(null, new Throwable("The Simpl transaction was cancelled"));
        super.onDestroy();
    }

    /** Calls from the page; they arrive on a WebView thread. */
    private final class Bridge {
        @JavascriptInterface
        public void onAuthorized(final String transactionToken) {
            runOnUi(new Runnable() {
                @Override public void run() {
                    if (transactionToken == null || transactionToken.isEmpty()) {
                        answer(null, new Throwable("Simpl returned no transaction token"));
                    } else {
                        answer(transactionToken, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onDeclined(final String reason) {
            runOnUi(new Runnable() {
                @Override public void run() {
                    answer(null, new Throwable(reason == null || reason.isEmpty()
                            ? "The Simpl transaction was declined" : reason));
                }
            });
        }

        @JavascriptInterface
        public void requestPermission(final String permission) {
            runOnUi(new Runnable() {
                @Override public void run() {
                    SimplTransactionWebViewFragment.this.requestPermission(permission);
                }
            });
        }

        @JavascriptInterface
        public void listenForOtp() {
            runOnUi(new Runnable() {
                @Override public void run() {
                    SimplTransactionWebViewFragment.this.listenForOtp();
                }
            });
        }

        /**
         * Once the fragment is detached, getActivity() is null and the call from the page is
         * dropped.
         */
        private void runOnUi(Runnable runnable) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }
}
