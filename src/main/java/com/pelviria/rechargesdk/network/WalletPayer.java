/*
 * Redeems wallet funds against an order with a form POST, reads the reply into a string and parses
 * it into public fields. The request carries the token, order id, amount and two device ids, plus
 * an otp when one is supplied. The method returns the error flag. Only a reply with error false
 * fills number, ordersuccess, opname, amount and the status fields. Each call creates its own
 * DefaultHttpClient and shuts down its connection manager at the end. Fields are not reset at the
 * start, so on a reused instance a reply with error true leaves the values from the previous call.
 */
package com.pelviria.rechargesdk.network;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletPayer {
	 
	private static final String TAG = "WalletPayer";

	public boolean error=false;
	public boolean ordersuccess=false;
	public String number="";
	public String opname="";
	public String orderid="";
	public String amount="";
	public String statusmessage="";
	public String statusdesc="";
	public String statuscode="2";
	
	/**
	 * Returns the parsed error flag, where true means the server reported an error. A missing
	 * body (the request failed) or one that is not JSON counts as an error. Check ordersuccess as
	 * well.
	 */
	public boolean getJSON(String token,String orderid,String amount,String androidid,String deviceid,String otp){
	    
	    HttpPost httppost;
	    HttpEntity entityObj;
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    httppost = new HttpPost(SharedVariables.url + "/wallet/mobileredeem");

	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("auth_token", token));
	    nameValuePairs.add(new BasicNameValuePair("orderid", orderid));
	    nameValuePairs.add(new BasicNameValuePair("amount", amount));
	    nameValuePairs.add(new BasicNameValuePair("androidid", androidid));
	    nameValuePairs.add(new BasicNameValuePair("deviceid", deviceid));

	    // The otp parameter is sent only when SharedMethods.isStringOk accepts it.
	    if (SharedMethods.isStringOk(otp))
	    {
	    	nameValuePairs.add(new BasicNameValuePair("otp", otp));
	    }
	    
	    try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
	    
	    httppost.setHeader("Accept","*/*");
	    
	    
	    InputStream inputStream = null;
	    try {
	    	 // Any failure here leaves inputStream null. ClientProtocolException has to be caught
	    	 // before IOException because it is a subclass of it.
	    	 HttpResponse response = httpclient.execute(httppost);           
	         entityObj = response.getEntity();
	         inputStream = entityObj.getContent();

	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
		}
	    catch (Exception e) {
	    	e.printStackTrace();
	    	// Only exceptions outside the IO family reach this branch and call getFallbackUrl.
	    	SharedMethods.getFallbackUrl();
		}
	    // With no stream, result stays "". new JSONObject rejects an empty string, so the parse
	    // below falls into its catch and reports an error.
	    String result = "";
	    if(inputStream!=null) {
	    try {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(
	        		inputStream));
	        StringBuilder sb = new StringBuilder();

	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            // A newline is appended after every line, including the last; the JSON parser
	            // ignores this whitespace.
	            sb.append(line + "\n");
	        }
	        inputStream.close();
	        result = sb.toString();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		// Closing here also covers the path where readLine throws before the close inside
	    		// the try.
	    		inputStream.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    }
	    
	    
	    JSONObject jResponse;
	    try {
			jResponse=new JSONObject(result);
			
			// A reply without an "error" key throws, and the catch then counts it as an error.
			error=jResponse.getBoolean("error");
			if(error==false){
				number=jResponse.getString("number");
				ordersuccess=jResponse.getBoolean("ordersuccess");
				opname=jResponse.getString("opname");
				// orderid is copied from the argument, while amount comes from the reply.
				this.orderid=orderid;
				this.amount=jResponse.getString("amount");
				
	        	statusmessage=jResponse.getString("statusmessage");
	        	statusdesc=jResponse.getString("statusdescription");
				
				
			}
			
		} catch (JSONException e) {
			// Any parse failure forces error true and ordersuccess false. Fields that were set
			// before the failing key keep their new values.
			e.printStackTrace();
			error=true;
			ordersuccess=false;
		}
	    // Shutdown runs after parsing whether it succeeded or not, releasing this call's
	    // connections.
	    httpclient.getConnectionManager().shutdown();
	    
	
	   return error; 
	}
	   
}
