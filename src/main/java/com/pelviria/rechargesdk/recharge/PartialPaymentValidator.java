/*
 * Posts a partial-wallet-balance request to the server and keeps the parsed reply in its fields
 * for PartialPaymentTask to read. validatePayment sends four form fields and reads the body
 * through HTTPConnectionMaker. It then fills payment_amount, orderDetail, olaOrderDetail and
 * olaHash from the JSON.
 */
package com.pelviria.rechargesdk.recharge;

import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.HTTPConnectionMaker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PartialPaymentValidator {

    /**
     * These defaults remain when the request or parsing fails, so readers see 0, an empty object
     * or empty strings rather than null.
     */
    public int payment_amount = 0;
    JSONObject orderDetail = new JSONObject();
    String olaOrderDetail = "";
    String olaHash = "";
    boolean succeeded = false;
    private static final String TAG = "PartialPaymentValidator";

    /**
     * Returns true only when the request completed and both orderdetail and ola_orderdetail
     * parsed; network and JSON errors are printed and yield false.
     */
    public boolean validatePayment(String orderid, String use_balance, String balance, String auth_token) {
        String url = SharedVariables.url + "/wallet/use_partial_balance.json";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        InputStream inputStream = null;
        String result;


        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("orderid", orderid));
            nameValuePairs.add(new BasicNameValuePair("use_balance", use_balance));
            nameValuePairs.add(new BasicNameValuePair("balance", balance));
            nameValuePairs.add(new BasicNameValuePair("auth_token", auth_token));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            inputStream = httpResponse.getEntity().getContent();


            result = new HTTPConnectionMaker().getResult(inputStream);


            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(result);
                // Keys are read in order, so a reply lacking orderdetail still updates
                // payment_amount before getJSONObject throws, and succeeded stays false.
                payment_amount = jsonObject.optInt("payment_amount", 0);
                orderDetail = jsonObject.getJSONObject("orderdetail");
                olaOrderDetail = jsonObject.getString("ola_orderdetail");
                olaHash = jsonObject.optString("ola_hash", "");
                succeeded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return succeeded;
    }


}
