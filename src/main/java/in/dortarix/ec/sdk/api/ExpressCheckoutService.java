package in.dortarix.ec.sdk.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;

import in.dortarix.ec.sdk.api.core.AbstractPayment;
import in.dortarix.ec.sdk.api.core.CardPayment;
import in.dortarix.ec.sdk.api.core.SavedCardPayment;
import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;
import in.dortarix.ec.sdk.netutils.DortarixHttpResponse;
import in.dortarix.ec.sdk.netutils.NetUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network requests to be made for Express Checkout payments.
 * - The payment methods available for an order can be fetched with <code>fetchConfigs</code>,
 * which utilises AsyncTask to fetch the configurations asynchronously, thus unblocking the main thread.
 * - A payment transaction can be initiated with <code>initializeTransaction</code>. Based on the
 * response, either a payment URL with POST parameters or a redirect location is extracted.
 * This class also provides a set of static helper methods for interacting with the server.
 */
public class ExpressCheckoutService {

    private boolean updateConfigs;

    /**
     * Built once per instance from the Environment timeouts as they are at that moment. A later
     * Environment.configure does not change it; use the setters below instead.
     */
    private NetUtils netUtils = new NetUtils(Environment.netUtilsConnectTimeout, Environment.netUtilsReadTimeout);

    private SharedPreferences prefs;

    /**
     * Changes only this instance's NetUtils. Environment and other services keep their values.
     */
    public void setConnectTimeout(int millis)
    {
        netUtils.setConnectionTimeout(millis);
    }

    public void setReadTimeout(int millis)
    {
        netUtils.setReadTimeout(millis);
    }

    /**
     * Without preferences, fetchConfigs never consults a cache and always goes to the network.
     */
    public ExpressCheckoutService(){
    }

    public ExpressCheckoutService(@NonNull SharedPreferences prefs){
        this();
        this.prefs = prefs;
    }

    /**
     * A data container class to hold information about the response being sent back
     * by Dortarix's servers. By looking at the fields of this object, it should be possible to
     * find out if the transaction has started successfully, or some error occurred.
     *
     * <b>Properties of this class might have null values. Check {@link #isSuccess}
     * before extracting values from other properties.</b>
     */
    public static class ExpressCheckoutResponse {
        /**
         * Flag to indicate if the the initialise txn call was successful.
         */
        public final Boolean isSuccess;

        /**
         * If txn was a success, this field holds the URL which needs to be contacted
         * to continue processing the txn. Otherwise, holds null.
         * Perform necessary null checks before trying to access methods on this field.
         */
        public final String paymentUrl;

        /**
         * If txn was a success and the authentication method is POST, a map for the parameters
         * to be sent to <code>paymentUrl</code>. Otherwise, this holds null.
         */
        public final Map<String, String> postParameters;

        /**
         * Holds the low-level {@link DortarixHttpResponse} for the http txn request.
         */
        public final DortarixHttpResponse response;

        /**
         * Constructs a new response object and tries to extract the necessary payment
         * information from the {@link DortarixHttpResponse}.
         * @param response the server response
         * @throws JSONException if the response payload could not be parsed.
         */
        public ExpressCheckoutResponse(DortarixHttpResponse response) throws JSONException {
            // Kept even on failure, so callers can inspect the code and payload.
            this.response = response;

            // Only 200 and 302 count as success. Every other code, 304 included, gives isSuccess
            // false with a null URL and null parameters.
            if (response.responseCode == 200) {
                // 3DS based payment

                JSONObject payment = new JSONObject(response.responsePayload)
                        .getJSONObject("payment");
                // A missing payment, authentication, method or url key throws JSONException from
                // this constructor instead of producing an unsuccessful response.
                JSONObject authentication = payment.getJSONObject("authentication");

                String method = authentication.getString("method");
                this.paymentUrl = authentication.getString("url");

                // The authentication method determines whether POST parameters are needed
                if (method.equals("POST")) {
                    // Non-POST methods leave postParameters null, so callers must null-check it.
                    this.postParameters = new ArrayMap<>();
                } else {
                    this.postParameters = null;
                }
                this.isSuccess = true;

            } else if (response.responseCode == 302) {
                // non-3DS based payment

                this.paymentUrl = response.headers.get("Location").get(0);
                // For a 302 the target is the first Location header value. A redirect carries no
                // POST parameters.
                this.postParameters = null;
                this.isSuccess = true;

            } else {
                // other response codes are error messages. Do error handling.
                this.paymentUrl = null;
                this.postParameters = null;
                this.isSuccess = false;
            }
        }
    }

    /**
     * A callback object with 3 messages to be overridden.
     * This can be passed to {@link #initializeTransaction(AbstractPayment, TxnInitListener)},
     * which will invoke these methods under the appropriate conditions.
     */
    public interface TxnInitListener extends EventListener {

        /**
         * Called just before the transaction initialisation begins.
         */
        void beforeInit();

        /**
         * Called in the event of a failure of the txn. A failure is defined as anything other than
         * a success, which is when the value of {@link ExpressCheckoutResponse#isSuccess} is
         * <code>true</code>.
         * @param exception if an exception has been thrown, this parameter will have the exception
         *                  object. Otherwise this is <code>null</code>.
         * @param response the non-null response object if the response was receieved successfully,
         *                 else null.
         */
        void initError(Exception exception, @Nullable ExpressCheckoutResponse response);

        /**
         * Called in the event of a successful transaction initialisation API call.
         * @param r The response object.
         */
        void onTxnInitResponse(ExpressCheckoutResponse r);
    }

    /**
     * Provides an interface by which asynchronous API calls can be handles when they return.
     * The possible responses, are either error or the response from the server.
     */
    public interface ApiResponseHandler extends EventListener {

        /**
         * Called when an exception occurred while making the request.
         * @param e the exception that occurred.
         */
        public void onError(Exception e);

        /**
         * Called when a response has been received.
         * @param r The response object.
         */
        public void onResponseReceived(DortarixHttpResponse r);

    }

    /**
     * Starts the payment transaction synchronously. If called from the main UI thread,
     * it will block further execution till this method has returned a value.
     * Any errors are propagated as exceptions to the caller.
     * @param paymentObject An initialized object which will hold all the payment
     *                      data sent to the server.
     * @throws DortarixMissingFieldException if there is a missing field on paymentObject.
     * @throws IOException for any I/O related errors.
     * @throws URISyntaxException if the URI being invoked is invalid.
     * @throws JSONException for errors related to parsing the response from the server.
     * @return an Express Checkout payment response.
     */
    @CheckResult
    @VisibleForTesting
    @WorkerThread
    public static ExpressCheckoutResponse initTxn(@NonNull AbstractPayment paymentObject, @NonNull NetUtils netUtils)
            throws DortarixMissingFieldException, IOException, URISyntaxException, JSONException {

        // Validation runs before any network call, so a missing field throws
        // DortarixMissingFieldException without contacting the server.
        paymentObject.validate();   // Error Checking
        URL url = Environment.getUrl("/txns");

        // The response is parsed here, so a malformed 200 body reaches the caller as a
        // JSONException.
        return new ExpressCheckoutResponse(netUtils.postForm(url, paymentObject.getProperties()));
    }

    /**
     * Makes a POST request to the API server to fetch the payment methods of an order.
     * Blocks till the operation completes.
     * @param orderId The order whose payment methods are fetched.
     */
    @VisibleForTesting
    @WorkerThread
    public static DortarixHttpResponse fetchConfigsFromAPI(@NonNull String orderId, @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {

        // Uses the global MERCHANT_ID, not a parameter. Merchant "m1" and order "o1" give
        // /merchants/m1/orders/o1/paymentmethods.
        return netUtils.postUrl(
                Environment.getUrl(String.format("/merchants/%s/orders/%s/paymentmethods",
                        Environment.MERCHANT_ID, orderId))
            );
    }

    /**
     * Makes a request to the API to check the card BIN, including whether the card
     * supports ATM PIN-based authentication.
     * @param cardBin The CardBIN String. This should have 6 characters.
     * @param merchantId The Merchant ID String.
     * @param netUtils {@link NetUtils} object which is responsible for making
     *                                  the actual webrequest.
     * @return DortarixHttpResponse object with the API response.
     * @throws IOException
     * @throws URISyntaxException
     */
    @WorkerThread
    public static DortarixHttpResponse checkCardBins(@NonNull @Size(6) String cardBin,
                                          @NonNull String merchantId,
                                          @NonNull NetUtils netUtils) throws IOException, URISyntaxException {
        // Unlike the other calls, the merchant id comes from the argument rather than
        // Environment.MERCHANT_ID. BIN "123456" with merchant "m1" gives
        // /cardbins/123456?merchant_id=m1&options.check_atm_pin_auth_support=true.
        return netUtils.postUrl(Environment.getUrl("/cardbins/" + cardBin
                + "?merchant_id=" + merchantId + "&options.check_atm_pin_auth_support=true"));
    }

    /**
     * Makes a request to the API to tokenize the given card.
     * @param cardPayment A {@link CardPayment} object, which contains the card details to be tokenized.
     * @param netUtils A {@link NetUtils} object, which will be used for opening the request.
     * @return A {@link DortarixHttpResponse} object.
     * @throws URISyntaxException if the given <code>URI</code> is invalid.
     * @throws JSONException if the response is not a valid JSON.
     * @throws IOException for any I/O related under-the-hood errors.
     */
    @WorkerThread
    public static DortarixHttpResponse tokenize(@NonNull CardPayment cardPayment, @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {
        // Only these five keys are forwarded, plus merchant_id and name_on_card added in
        // doTokenize. Any other card property is dropped.
        return doTokenize(new String[]{"card_number",
                                    "card_security_code",
                                    "card_exp_month",
                                    "card_exp_year",
                                    "save_to_locker"},
                cardPayment.getProperties(), netUtils);
    }

    /**
     * Makes a request to the API to tokenize an already saved card.
     * The card token is sent as <code>stored_card_token</code>.
     * @param savedCardPayment An object which contains the card token details.
     * @param netUtils A {@link NetUtils} object, which will be used for opening the request.
     * @return A {@link DortarixHttpResponse} object.
     * @throws URISyntaxException if the given <code>URI</code> is invalid.
     * @throws JSONException if the response is not a valid JSON.
     * @throws IOException for any I/O related under-the-hood errors.
     */
    @WorkerThread
    public static DortarixHttpResponse tokenize(@NonNull SavedCardPayment savedCardPayment, @NonNull NetUtils netUtils)
        throws URISyntaxException, JSONException, IOException {
        Map<String, String> props = savedCardPayment.getProperties();
        // The endpoint takes the token as stored_card_token. card_token is not in the field list,
        // so it is never sent under its own name.
        String cardTokenProp = props.get("card_token");
        props.put("stored_card_token", cardTokenProp);
        return doTokenize(new String[]{"stored_card_token", "card_security_code"}, savedCardPayment.getProperties(), netUtils);
    }

    /**
     * A common method for making card-related API calls to tokenize the card.
     * @param fieldsList A list of fields to be extracted from <code>props</code>
     * @param props A Map of the card information
     * @param netUtils The {@link NetUtils} object to be used for the request
     * @return A non-null object of {@link DortarixHttpResponse}
     * @throws URISyntaxException if the given <code>URI</code> is invalid.
     * @throws JSONException if the response is not a valid JSON.
     * @throws IOException for any I/O related under-the-hood errors.
     */
    @WorkerThread
    private static DortarixHttpResponse doTokenize(@Size(min=1) String[] fieldsList,
                                         Map<String, String> props,
                                         @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException{
        Map<String, String> nvps = new HashMap<>();
        // Keys that are absent or map to null are skipped. With the list {card_number,
        // card_security_code} and only card_number set, the request sends card_number and
        // merchant_id.
        for (String s: fieldsList) {
            if (props.get(s) != null)
                nvps.put(s, props.get(s));
        }
        // Added after the loop, so the value always comes from Environment.MERCHANT_ID, even if
        // props held a merchant_id.
        nvps.put("merchant_id", Environment.MERCHANT_ID);
        // Optional, and forwarded whenever present regardless of fieldsList.
        if (props.get("name_on_card") != null)
            nvps.put("name_on_card", props.get("name_on_card"));

        return netUtils.postUrl(Environment.getUrl("/card/tokenize"), nvps);
    }

    /**
     * Initiates an asynchronous txn initialisation request.
     * This method makes use of the {@link android.os.AsyncTask} class to make an
     * asynchronous request to the API servers without blocking on the main user interface thread.
     * @param paymentObject Payment object with details regarding the payment.
     * @param callbacks TxnInitListener implementation to handle responses from the API.
     * @see StartPaymentTask
     */
    public void initializeTransaction(@NonNull AbstractPayment paymentObject,
                                      @NonNull TxnInitListener callbacks) {
        // The task shares this instance's NetUtils, so timeouts changed through the setters apply
        // to it.
        StartPaymentTask startPaymentTask = new StartPaymentTask(paymentObject, callbacks, netUtils);

        // Run the task using the thread pool executor where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, execute() queues tasks one at a time on a shared serial executor.
            // The thread pool lets this request run alongside other tasks.
            startPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Older versions have no executeOnExecutor, and execute() there already runs on a
            // pool.
            startPaymentTask.execute();
        }
    }

    /*
    private constants used for preference values.
     */
    private static final String EC_CONFIG = "ec-config-sync";
    /**
     * The keys become "ec-config-sync-sync" and "ec-stored-cards-sync-sync". Renaming them orphans
     * values already stored in preferences.
     */
    private static final String EC_CONFIG_LAST_SYNC = EC_CONFIG + "-sync";
    private static final String EC_CARDS = "ec-stored-cards-sync";
    private static final String EC_CARDS_LAST_SYNC = EC_CARDS + "-sync";

    /**
     * Fetches the payment methods of an order from Dortarix's server asynchronously via
     * a {@link AsyncTask}, and responds using a {@link ApiResponseHandler}.
     * If preferences were given and hold a cached configuration, that is returned instead.
     * @param configRef A non-null object which implements {@link ApiResponseHandler}
     * @param orderId The order whose payment methods are fetched.
     *
     * @see GetMerchantPaymentMethodsTask
     */
    public void fetchConfigs(@NonNull ApiResponseHandler configRef,
                             @NonNull String orderId)
    {
        if(prefs != null) {
            if (System.currentTimeMillis() - prefs.getLong(EC_CONFIG_LAST_SYNC, 0) > 0) {
                // A null string means nothing is cached yet, so control falls through to the
                // network fetch.
                String cachedConfigs = prefs.getString(EC_CONFIG, null);
                if (cachedConfigs != null) {
                    // A cache hit calls the handler synchronously on the calling thread, with code
                    // 304 and null headers. No request is made.
                    configRef.onResponseReceived(new DortarixHttpResponse(HttpURLConnection.HTTP_NOT_MODIFIED, cachedConfigs, null));
                    return;
                }
            } else {
                updateConfigs = true;
            }
        }

        // Reached when there are no prefs or no cached config. The handler is then called from the
        // background thread.
        GetMerchantPaymentMethodsTask task = new GetMerchantPaymentMethodsTask(orderId, netUtils, configRef);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * AsyncTask implementation for fetching the configurations. Used by the outer class to
     * fetch Dortarix configurations asynchronously.
     * Generics parameters
     * <ol start=0>
     *     <li>Params: Void</li>
     *     <li>Progress: Void</li>
     *     <li>Result: DortarixHttpResponse</li>
     * </ol>
     *
     * @see ApiResponseHandler
     * @see AsyncTask
     * @see NetUtils
     */
    private static class GetMerchantPaymentMethodsTask extends AsyncTask<Void, Void, DortarixHttpResponse> {
        private final NetUtils netUtils;
        private final String orderId;
        private final ApiResponseHandler configRef;

        /**
         * Constructs an AsyncTask with the order id and ApiResponseHandler object being passed
         * as a parameters.
         * @param orderId The order whose payment methods are fetched.
         * @param configRef ApiResponseHandler object to handle responses from the server
         */
        public GetMerchantPaymentMethodsTask(@NonNull String orderId,
                                             @NonNull NetUtils netUtils,
                                             @NonNull ApiResponseHandler configRef){
            this.netUtils = netUtils;
            this.orderId = orderId;
            this.configRef = configRef;
        }

        /**
         * Connects with the Dortarix API server to fetch the configurations and passes the
         * response to the {@link ApiResponseHandler}.
         * @param params Void params for an AsyncTask. There are no parameters in this case.
         * @return DortarixHttpResponse object with details of the result. <code>null</code> if
         * any errors occurred, and the {@link ApiResponseHandler} for this {@link AsyncTask}
         * was notified.
         */
        @Override
        protected DortarixHttpResponse doInBackground(Void... params) {

            DortarixHttpResponse response = null;
            try {
                // Handler methods run on the AsyncTask worker thread, not the UI thread. The
                // handler must post any UI updates itself.
                response = fetchConfigsFromAPI(orderId, netUtils);
                configRef.onResponseReceived(response);
            } catch (Exception e) {
                // This also catches exceptions thrown by onResponseReceived itself, so one request
                // can produce both onResponseReceived and onError.
                configRef.onError(e);
                response = null;
            }

            // This class has no onPostExecute, so the handler is the only channel for results.
            return response;
        }
    }

    /**
     * Runs initTxn off the main thread and reports through TxnInitListener. Every callback,
     * beforeInit included, runs on the worker thread.
     */
    private static class StartPaymentTask extends AsyncTask<Void, Void, ExpressCheckoutResponse> {

        private AbstractPayment payment;
        private TxnInitListener callbacks;
        private NetUtils netUtils;
        ArrayMap paramMap;

        public StartPaymentTask(@NonNull AbstractPayment paymentObject,
                                @NonNull TxnInitListener callbacks,
                                @NonNull NetUtils netUtils) {
            this.payment = paymentObject;
            this.callbacks = callbacks;
            this.netUtils = netUtils;
        }

        @Override
        protected ExpressCheckoutResponse doInBackground(Void... params) {
            // Stays null if initTxn throws, so initError then receives a null response.
            ExpressCheckoutResponse response = null;
            try {
                // Runs before validation and the request. An exception thrown here also ends up in
                // initError.
                callbacks.beforeInit();

                response = initTxn(payment, netUtils);
                // A server-side failure arrives with a null exception. A local failure arrives
                // with a non-null exception.
                if(!response.isSuccess){
                    // there was an error from the server side. Do failure handling.
                    callbacks.initError(null, response);
                } else {
                    // If this callback throws, the catch below calls initError with that exception
                    // and the already successful response.
                    callbacks.onTxnInitResponse(response);
                }
            } catch(Exception e){
                // an exception has occured on our end. Do exception handling.
                callbacks.initError(e, response);
            }
            // Always null. Results reach the caller only through the listener.
            return null;
        }
    }
}
