/*
 * Works out the mobile circle (CircleEnum) for a SIM from the device's location and stores it both
 * in a cache keyed by SIM serial and in the SIM table. getCircleFromLocation answers from the
 * cache; on a miss it runs setCircleFromLocation and returns null, so the caller gets the value on
 * a later call. setCircleFromLocation reverse-geocodes the last known network location. When there
 * is none, it posts the GSM cell tower to the Google Geolocation API through Volley and geocodes
 * the returned coordinates in an AsyncTask. The state name from the address is matched against a
 * line table read from Firebase Remote Config. The static mContext, set only by
 * getCircleFromLocation, is used for debug event tracking.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {

    private static final String LOG_TAG = "LocationUtil";
    private static final boolean DEBUG = false;
    private static Context mContext;

    /**
     * Synchronized because it is written both on the caller's thread and on the AsyncTask worker
     * thread.
     */
    private static Map<String, CircleEnum> mLocationToCircleMap =
            Collections.synchronizedMap(new HashMap<String, CircleEnum>());

    private static String GEOLOCATION_API_URL = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY";

    public static CircleEnum getCircleFromLocation(Context context, String simSerial) {

        mContext = context;
        //try to get it from cache.
        if (mLocationToCircleMap != null && mLocationToCircleMap.containsKey(simSerial)) {
            return mLocationToCircleMap.get(simSerial);
        } else {
            // On a miss the lookup runs here, on this thread, including a blocking geocode. Even
            // when that lookup fills the cache right away, this call still returns null. The cell
            // tower path finishes later.
            setCircleFromLocation(mContext, simSerial);
            return null;
        }


    }

    public static void setCircleFromLocation(Context context, String simSerial) {
        try {

            // A value of 0.0 for both coordinates means no fix. A last known location at exactly
            // 0,0 is treated the same way and falls through to the cell tower lookup.
            double lat = 0.0D;
            double lon = 0.0D;

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location;

            // Reads only the cached network-provider fix; no new location update is requested.
            // Without location permission this call throws SecurityException, which the outer
            // catch swallows, so nothing is cached.
            if (locationManager != null && (location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }

            if (lat != 0.0D || lon != 0.0D) {
                Address address = getAddress(lat, lon, context);

                if (address != null && address.getAdminArea() != null) {
                    CircleEnum circle = getCircleEnum(address);

                    if (circle != null) {

                        if (mLocationToCircleMap == null) {
                            mLocationToCircleMap = new HashMap<>();
                        }

                        mLocationToCircleMap.put(simSerial, circle);
                        updateSimTable(simSerial, context, circle);
                    }
                }

            } else {

                //Obtains the cell tower information.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // Only GSM cell locations are sent. Other types, such as CDMA, leave the circle
                // unresolved until a later call.
                CellLocation mCellLocation = telephonyManager.getCellLocation();
                if (mCellLocation != null) {
                    if (mCellLocation instanceof GsmCellLocation) {
                        GsmCellLocation gsm = (GsmCellLocation) mCellLocation;
                        String networkOperator = telephonyManager.getNetworkOperator();
                        RequestLocationInfo(gsm, networkOperator, context, simSerial);
                    }
                }
            }

        } catch (Exception e) {
            //nothing
        }


    }

    private static CircleEnum getCircleEnum(Address address) {
        if (address == null)
            return null;

        try {
            String state = address.getAdminArea();

            if (state == null) {
                return null;
            }

            CircleEnum circleEnum = null;

            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            String key = "location_circle_lookup";

            String value = firebaseRemoteConfig.getString(key);

            // The Remote Config value is Base64 text that CryptoUtil.decrypt turns into lines of
            // pipe-separated fields. Any failure here falls to the outer catch, which returns
            // null.
            byte[] decoded = Base64.decode(value.getBytes(), Base64.DEFAULT);
            String decrypted = CryptoUtil.decrypt(decoded);

            BufferedReader reader = null;
            boolean circleMatch = false;

            try {
                reader = new BufferedReader(new StringReader(decrypted));
                String line;
                String[] parts;

                while ((line = reader.readLine()) != null) {
                    // Splits on a pipe with any spaces around it, so "A | B" gives ["A", "B"].
                    // Only the first field is used, both for matching and as the name of the
                    // CircleEnum constant.
                    parts = line.split(" *\\| *");
                    // The first matching line wins, so table order decides between lines whose
                    // first fields both contain the state.
                    if ((circleMatch = findMatch(parts, state))) {
                        // If the first field is not a CircleEnum constant, valueOf throws
                        // IllegalArgumentException. The inner catch swallows it and the method
                        // returns null.
                        circleEnum = CircleEnum.valueOf(parts[0]);
                        break;
                    }

                }
                // A state with no matching line is sent as a Debug event. This goes through
                // mContext, so getCircleFromLocation must have run first; otherwise the call
                // throws and the exception is swallowed.
                if (!circleMatch) {
                    ((MyApplication) mContext.getApplicationContext()).trackEvent("Debug", LOG_TAG,
                            "CircleEnum No match: " + state, null);
                }
            } catch (Exception e) {
                //nothing
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        //nothing
                    }
                }
            }
            return circleEnum;
        } catch (Exception e) {
            //nothing
        }
        return null;

    }

    /**
     * Case-insensitive substring test: the state "east" matches a first field of "NORTH_EAST". A
     * short state name can therefore match a longer field.
     */
    private static boolean findMatch(String[] parts, String state) {
        String states = (parts[0]);
        return states.toLowerCase().contains(state.toLowerCase());
    }

    /**
     * Persists the circle for the SIM with the source tag "location". Does nothing when no SimInfo
     * exists for the serial.
     */
    private static void updateSimTable(String simSerial, Context context, CircleEnum circle) {
        SimInfo simInfo = SimInfo.fromSimSerial(simSerial, context);
        if (simInfo == null)
            return;
        SimInfo.updateCircle(context, simInfo.getSimId(), circle, "location");
    }

    /**
     * Reads location.lat and location.lng from a geolocation response into a Location with no
     * provider. An error object is logged with its code and message, and any other shape or cast
     * failure returns null.
     */
    private static Location getCoordinates(JSONObject response) {
        try {
            JSONObject m, err;
            if ((m = (JSONObject) response.opt("location")) != null) {
                double lat = (double) m.opt("lat");
                double lon = (double) m.opt("lng");
                Location location = new Location("");
                location.setLongitude(lon);
                location.setLatitude(lat);
                return location;
            } else if ((err = (JSONObject) response.opt("error")) != null) {

                String code = err.optString("code");
                String message = err.optString("message");

                ((MyApplication) mContext.getApplicationContext()).trackEvent("Debug", LOG_TAG,
                        "LocationAPI Error: code: " + code + " message: " + message, null);

            }
        } catch (Exception e) {
            //nothing
        }

        return null;
    }

    private static Address getAddress(double lat, double lon, Context context) {

        List<Address> addressList = null;
        try {

            if (!Geocoder.isPresent()) { //No Geocoder Present
                ((MyApplication) context.getApplicationContext()).trackEvent("Debug", LOG_TAG, "NoGeocoder", null);
                return null;
            }

            // Uses the English locale so the state name compared in getCircleEnum does not depend
            // on the device language.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            // getFromLocation blocks and asks for at most one result. IOException, such as when
            // the service is unreachable, or IllegalArgumentException for out-of-range coordinates
            // leaves addressList null, so the method returns null.
            addressList = geocoder.getFromLocation(lat, lon, 1);

        } catch (IOException | IllegalArgumentException e) {
            //nothing
        } catch (Exception e) {
            //nothing
        }
        if (addressList != null && addressList.size() != 0)
            return addressList.get(0);

        return null;
    }

    private static void RequestLocationInfo(GsmCellLocation location, String networkOperator,
                                            final Context context, final String simSerial) {
        if (location != null) {
            try {

                // new URL can throw MalformedURLException, which is the IOException that the outer
                // catch handles.
                URL url = new URL(GEOLOCATION_API_URL);

                // The request body is a single cellTowers entry built from the cell id, the
                // location area code, and the MCC and MNC split out of the operator string.
                JSONObject cellRequest = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject tower = new JSONObject();
                    tower.put("cellId", location.getCid());
                    tower.put("locationAreaCode", location.getLac());
                    tower.put("mobileCountryCode", getMcc(networkOperator));
                    tower.put("mobileNetworkCode", getMnc(networkOperator));
                    jsonArray.put(tower);
                    cellRequest.put("cellTowers", jsonArray);
                } catch (JSONException e) {
                    //nothing
                }

                // A successful response is handed to an AsyncTask, so the parse, the blocking
                // geocode and the cache and SIM table update run on a background thread. These
                // steps mirror setCircleFromLocation.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url.toString(),
                        cellRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        if (response != null) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Location location = getCoordinates(response);
                                    if (location != null) {
                                        Address address = getAddress(location.getLatitude(), location.getLongitude(), context);

                                        if (address != null && address.getAdminArea() != null) {
                                            CircleEnum circle = getCircleEnum(address);

                                            if (circle != null) {

                                                if (mLocationToCircleMap == null) {
                                                    mLocationToCircleMap = new HashMap<>();
                                                }

                                                mLocationToCircleMap.put(simSerial, circle);
                                                updateSimTable(simSerial, context, circle);
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }.execute();

                        }

                    }
                }, new Response.ErrorListener() {
                    // A network or HTTP failure is only reported as a Debug event. Nothing is
                    // cached, so the next getCircleFromLocation for this SIM tries again.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        ((MyApplication) context.getApplicationContext()).trackEvent("Debug", LOG_TAG, "Volley:" + error.toString(), null);

                    }
                });
                // With caching off, every call reaches the API. The retry policy starts with a
                // 10000 ms timeout and allows up to two retries, each with its timeout grown by
                // the 2.0 backoff multiplier.
                request.setShouldCache(false);
                request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
                VolleyManager volleyManager = VolleyManager.getInstance(context);
                volleyManager.addToGenericRequestQueue(request);

            } catch (IOException e) {
                //Nothing.
            }
        }
    }

    /**
     * The operator string is the MCC followed by the MNC, so "12345" gives MCC "123" and MNC "45".
     * A string shorter than three characters throws; the exception reaches setCircleFromLocation's
     * catch, which abandons the lookup.
     */
    private static String getMnc(String networkOperator) {
        return networkOperator.trim().substring(3, networkOperator.length());
    }

    private static String getMcc(String networkOperator) {
        return networkOperator.trim().substring(0, 3);
    }

}
