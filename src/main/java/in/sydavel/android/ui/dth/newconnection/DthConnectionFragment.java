/*
 * Loads DTH devices for the user's region and lists them, switching among four panels: progress,
 * content, no content and network error. onActivityCreated hides every panel, builds the adapter
 * over a static device list and, if no region is saved, opens a modal region picker. Once a region
 * exists, a spinner is shown, and its selection listener saves the region and calls LoadData.
 * LoadData checks connectivity; fetchNewConnectionData then clears the list, shows progress and
 * sends an authorized, cached GET, keeping only devices whose region matches the saved one. onStop
 * cancels the request and onStart reissues it if it was cut off mid-load.
 */
package in.sydavel.android.ui.dth.newconnection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.VolleyManager;
import in.sydavel.android.util.npalayoutmanager.NpaStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DthConnectionFragment extends Fragment {

    /**
     * JSON keys read from each device object in the response; ATTR_DEVICES names the top-level
     * array.
     */
    private static final String ATTR_DTH_SERVICE = "dthService";
    private static final String ATTR_REGION = "region";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_THUMB_URL = "thumbUrl";
    private static final String ATTR_IMAGE_URL = "imageUrl";
    private static final String ATTR_PACK_LIST_URL = "packListUrl";
    private static final String ATTR_BOX_INFO_URL = "boxInfoUrl";
    private static final String ATTR_MRP = "mrp";
    private static final String ATTR_DISCOUNTED_MRP = "discountedMrp";
    private static final String ATTR_HD = "hd";
    private static final String ATTR_RECORDER = "recorder";
    private static final String ATTR_DEVICE_ID = "deviceId";
    private static final String ATTR_DEVICES = "devices";

    private DthConnectionAdapter mAdapter;
    /**
     * Kept so onStop can cancel it and onStart can tell whether it was cancelled.
     */
    private JsonObjectRequest dthDevicesVolleyRequest;
    /**
     * Set in onAttach and used as the Context for dialogs, the adapter, preferences and Volley; it
     * stays null if the attached context is not an Activity.
     */
    private Activity mActivity;
    private View rootView;

    /**
     * Static, so one list is shared by every instance of this class. onActivityCreated replaces it
     * with a fresh list and hands that same object to the adapter, and the response handler adds
     * to it through the class name.
     */
    private static ArrayList<DthDevices> dthDevices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dth_connection, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cancelled in onStop while still in progress is started again here.
        if (dthDevicesVolleyRequest != null && dthDevicesVolleyRequest.isCanceled()
                && rootView.findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE) {
            LoadData();
        }
    }

    @Override
    public void onStop() {
        if (dthDevicesVolleyRequest != null) {
            // Once cancelled, Volley does not deliver the response, so the panels are not changed
            // while the fragment is stopped. The progress panel stays visible, which is what
            // onStart checks to decide on reloading.
            dthDevicesVolleyRequest.cancel();
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every panel starts hidden; the first show call picks one, and the region layout appears
        // only once a region is known.
        rootView.findViewById(R.id.regionLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.noContentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.networkErrorLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

        // Retry goes through LoadData, so connectivity is checked again before fetching.
        rootView.findViewById(R.id.networkErrorRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadData();
            }
        });

        TextView noContentMessage = (TextView) rootView.findViewById(R.id.noContentMessage);
        noContentMessage.setText(getResources().getString(R.string.dth_connection_no_content_message));

        dthDevices = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The size is not fixed because the item count changes with each load.
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        // One span, vertical, so the cards stack in a single column.
        NpaStaggeredGridLayoutManager layoutManager = new NpaStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new DthConnectionAdapter(mActivity, dthDevices);
        recyclerView.setAdapter(mAdapter);

        // With no saved region, the picker must be answered before anything loads.
        if (PrefsHelper.getDthRegion(mActivity) == null) {
            showRegionSelector();
        } else {
            setPreferredRegion();
        }
    }

    /**
     * A single-choice dialog over every DthRegionEnum value. Picking a region saves it and
     * continues with setPreferredRegion. Cancel, Back or any other cancel finishes the host
     * activity, since the screen cannot load without a region.
     */
    private void showRegionSelector() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
        builderSingle.setTitle("Select DTH Region");
        // List all DTH regions
        List<DthRegionEnum> regionList = new ArrayList<>();
        for (DthRegionEnum e : DthRegionEnum.values()) {
            regionList.add(e);
        }
        // Build list view
        final ArrayAdapter<DthRegionEnum> arrayAdapter = new ArrayAdapter<DthRegionEnum>(mActivity, android.R.layout.simple_list_item_single_choice, regionList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mActivity.finish();
            }
        });
        // Index -1 leaves no item checked, so the user must tap one.
        builderSingle.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DthRegionEnum region = arrayAdapter.getItem(which);
                PrefsHelper.saveDthRegion(mActivity, region);
                dialog.dismiss();
                setPreferredRegion();
            }
        });
        AlertDialog alert = builderSingle.create();
        // Outside taps no longer dismiss the dialog; Back still cancels it, and the cancel
        // listener turns that into finishing the activity.
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mActivity.finish();
            }
        });
        alert.show();
    }

    /**
     * Shows the region spinner with every region and selects the saved one. The listener is
     * attached after setSelection. The spinner reports its current selection to the listener once
     * laid out, which starts the first load; each later change saves the new region and reloads.
     */
    private void setPreferredRegion() {
        rootView.findViewById(R.id.regionLayout).setVisibility(View.VISIBLE);
        Spinner dthRegionSelector = (Spinner) rootView.findViewById(R.id.dthRegionSelector);
        // List all DTH regions
        List<DthRegionEnum> regionList = new ArrayList<>();
        for (DthRegionEnum e : DthRegionEnum.values()) {
            regionList.add(e);
        }
        // Build spinner view
        ArrayAdapter<DthRegionEnum> arrayAdapter = new ArrayAdapter<DthRegionEnum>(mActivity, android.R.layout.simple_spinner_item, regionList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dthRegionSelector.setAdapter(arrayAdapter);

        DthRegionEnum region = PrefsHelper.getDthRegion(mActivity);
        // Linear scan for the saved region; if none matches, the spinner keeps position 0.
        for (int i = 0; i < regionList.size(); i++) {
            if (regionList.get(i).equals(region)) {
                dthRegionSelector.setSelection(i);
            }
        }
        dthRegionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DthRegionEnum region = (DthRegionEnum) parent.getItemAtPosition(position);
                PrefsHelper.saveDthRegion(mActivity, region);
                LoadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Checking connectivity first shows the error panel at once when offline, instead of waiting
     * through the request's timeouts.
     */
    private void LoadData() {
        if (!((MyApplication) mActivity.getApplicationContext()).isNetworkAvailable()) {
            showNetworkError();
        } else {
            fetchNewConnectionData();
        }
    }

    /**
     * Fetch new connection data from server.
     */
    private void fetchNewConnectionData() {
        // Clearing before the request means a reload never appends to the previous region's
        // devices; the adapter is notified only when matching items arrive.
        dthDevices.clear();
        // The region name is read from preferences under this key, defaulting to South's name. A
        // device object is kept only when its region string equals it exactly.
        String savedRegion = SharedPref.read(mActivity, "pdthr", DthRegionEnum.South.name());
        showProgress();
        // Build URL
        final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_DTH_NEW_CONNECTION);
        // Prepare Request
        dthDevicesVolleyRequest = new JsonObjectRequest(Request.Method.GET, authenticator.getUri(), null,
                // Response Handler
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // optJSONArray returns null when the key is missing; the length call
                            // then throws, and the catch below shows the empty panel.
                            JSONArray deviceList = response.optJSONArray(ATTR_DEVICES);
                            for (int i = 0; i < deviceList.length(); i++) {
                                JSONObject obj = deviceList.optJSONObject(i);
                                // getString, getBoolean and getInt throw on missing or wrongly
                                // typed keys, and valueOf throws on an unknown service or region
                                // name. Any such throw ends the loop and shows the empty panel;
                                // devices already added stay in the list but hidden.
                                if (obj.getString(ATTR_REGION).equals(savedRegion)) {
                                    DthConnectionFragment.dthDevices.add(new DthDevices(DthServiceEnum.valueOf(obj.getString(ATTR_DTH_SERVICE)),
                                            DthRegionEnum.valueOf(obj.getString(ATTR_REGION)),
                                            obj.getString(ATTR_NAME),
                                            obj.getString(ATTR_THUMB_URL),
                                            obj.getString(ATTR_IMAGE_URL),
                                            obj.getString(ATTR_PACK_LIST_URL),
                                            obj.getString(ATTR_BOX_INFO_URL),
                                            obj.getString(ATTR_MRP),
                                            obj.getString(ATTR_DISCOUNTED_MRP),
                                            obj.getBoolean(ATTR_HD),
                                            obj.getBoolean(ATTR_RECORDER),
                                            obj.getInt(ATTR_DEVICE_ID)));
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            // If nothing is left after filtering, e.g. no device for the saved
                            // region, the no-content message is shown rather than an empty list.
                            if (DthConnectionFragment.dthDevices.size() == 0) {
                                showEmptyLayout();
                            } else {
                                showContent();
                            }
                        } catch (Exception e) {
                            showEmptyLayout();
                        }
                    }
                },
                // Error Handler
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports timeouts and HTTP failures here once retries run out;
                        // showNetworkError then picks its message by checking connectivity again.
                        showNetworkError();
                    }
                }) {
            // Add proper authorization headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };
        // Set cache, retry policy
        dthDevicesVolleyRequest.setShouldCache(true);
        // Timeout 10000 ms, 2 retries, backoff 2.0. Volley adds the current timeout times the
        // multiplier on each retry, so the three attempts wait 10 s, 30 s and 90 s.
        dthDevicesVolleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0f));
        // Add to request queue
        VolleyManager.getInstance(mActivity).addToSydavelRequestQueue(dthDevicesVolleyRequest);
    }

    /**
     * Display no content message.
     */
    private void showEmptyLayout() {
        // Each show method sets all four panels, so only one is visible whatever was shown before.
        rootView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.noContentLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.networkErrorLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }

    /**
     * Display new connection.
     */
    private void showContent() {
        rootView.findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.noContentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.networkErrorLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }

    /**
     * Display progress bar until new connection data arrive.
     */
    private void showProgress() {
        rootView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.noContentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.networkErrorLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Display network error message, if there is no network or the server is unreachable.
     */
    private void showNetworkError() {
        String message;
        // Connectivity is checked again here, so the same panel reads "No network connection" when
        // offline and "Connection error" when the network is up but the request failed.
        if (!((MyApplication) mActivity.getApplication()).isNetworkAvailable()) {
            message = "No network connection";
        } else {
            message = "Connection error";
        }
        TextView networkError = (TextView) rootView.findViewById(R.id.networkError);
        networkError.setText(message);

        rootView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.noContentLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.networkErrorLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }
}
