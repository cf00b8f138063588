/*
 * Applies a coupon code to an order with a GET request and parses the JSON reply into public
 * fields, which the caller reads after a true return. When the server reports errorapplying, its
 * error messages are joined into message. Otherwise the call stores the order amount, payment hash
 * fields, the cashback amount and the ola_only flag with its details. Fields keep their values
 * between calls on the same instance, so a false return can leave values from an earlier call or a
 * partial parse.
 */
package com.pelviria.rechargesdk.network;

import android.util.Log;

import com.pelviria.rechargesdk.SharedVariables;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponValidator {

	public String message="Error in connection";
	public String result="";
	public String amount="0";
	public int cashback_amount=0;
	public String Hash="";
	public boolean errorapplying=false;

	public boolean ola_only=false;
	public String ola_message="";
	public String ola_orderdetail="";
	public String txnid="";
	public String user_credentials="";
	public String stored_card_hash="";
	public String deleted_stored_card_hash="";
	public String get_stored_card_hash="";
	private static final String TAG = "CouponValidator";

	public boolean ValidateCoupon(String orderid,String couponcode,String token){
		JSONObject jResponse;
		HTTPConnectionMaker con=new HTTPConnectionMaker();
		// Removes every space, so "AB 12" becomes "AB12"; trim then only strips other leading or
		// trailing whitespace such as tabs or newlines.
		couponcode=couponcode.replace(" ", "");
		couponcode=couponcode.trim();
		HttpResponse response= con.doGetRequest(SharedVariables.url+"/coupons/apply.json?couponorderid="+orderid+"&couponcode="+couponcode+"&auth_token="+token);
		// A null response means the request failed; the method returns false and leaves every
		// field as it was.
		if(response!=null){
			
			try {
				result=con.getResult(response.getEntity().getContent());
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				jResponse = new JSONObject(result);
				this.errorapplying=jResponse.getBoolean("errorapplying");
				if(errorapplying==true)
				{
					JSONArray errormessage=jResponse.getJSONArray("errormessage");
					// message is reset before joining, and each entry gets a leading space, so
					// ["Expired","Invalid"] becomes " Expired Invalid".
					this.message="";
					for(int i=0;i<errormessage.length();i++)
					{
						this.message=this.message+" "+errormessage.getString(i);
					}
				}
				else
				{
					JSONObject orderdetail=jResponse.getJSONObject("orderdetail");
					amount=orderdetail.getString("amount");
					// The first missing key ends this block: keys read after it keep their earlier
					// values, and cashback_amount becomes 0.
					try
					{
						Hash=orderdetail.getString("Hash");
						txnid=orderdetail.getString("txnid");
						user_credentials=orderdetail.getString("user_credentials");
						stored_card_hash=orderdetail.getString("stored_card_hash");
						deleted_stored_card_hash=orderdetail.getString("deleted_stored_card_hash");
						get_stored_card_hash=orderdetail.getString("get_stored_card_hash");

						cashback_amount=jResponse.getInt("cashback_amount");
					}
					catch(JSONException e){
						this.cashback_amount=0;
						Log.e(TAG, "NoCashback");
					}
					
					if(jResponse.has("ola_only"))
					{
						this.ola_only=jResponse.getBoolean("ola_only");
						if(this.ola_only)
						{
							this.ola_message=jResponse.getString("message");
							this.ola_orderdetail=jResponse.getString("ola_orderdetail");
							// Turns each backslash-slash pair into a plain slash.
							this.ola_orderdetail=this.ola_orderdetail.replaceAll("\\\\\\/", "\\/");
						}
					}
					else
					{
						this.ola_only=false;
						this.ola_message="";
						this.ola_orderdetail="";
					}
				}
				// True means the reply parsed, even when errorapplying is true, so callers must
				// also check errorapplying.
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			
			
		}
		else
		{
			return false;
		}
	}
	

}
