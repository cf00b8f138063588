/*
 * Fetches the wallet balance for the token stored in default shared preferences and returns it as
 * a decimal string, or null when the request, the read or the parse fails. When
 * SharedMethods.isStringOk accepts the stored fallback_url, that URL replaces the shared
 * SharedVariables.url for this request and for later ones.
 */
package com.pelviria.rechargesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletBalRetriver {

	private String result="";

	public String getWalletBal(Context ctx){
		JSONObject jResponse;
		HTTPConnectionMaker con=new HTTPConnectionMaker();
		SharedPreferences settings=null;
		try	{
			// A null context falls back to the shared application context.
			if(ctx==null)
				ctx=SharedVariables.appcontext;
			settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		}catch(Exception e){
			e.printStackTrace();
		}
		String token=settings.getString("token", "");

		String ftb = settings.getString("fallback_url", "");

		if (SharedMethods.isStringOk(ftb))
		{
			SharedVariables.url = settings.getString("fallback_url", "");
		}
		HttpResponse response= con.doGetRequest(SharedVariables.url+"/wallet.json?auth_token="+token);
		if(response!=null){
			result=null;

			try {
				result=con.getResult(response.getEntity().getContent());

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If reading fails, result stays null and no balance is parsed.
			if(result!=null)
			try {
				jResponse = new JSONObject(result);
				// The balance is read as an int, so a reply of {"balance":150} returns "150".
				int balance=jResponse.getInt("balance");
				return Integer.toString(balance);

			} catch (JSONException e) {
				e.printStackTrace();
				
			}



		}

		return null;
	}


}
