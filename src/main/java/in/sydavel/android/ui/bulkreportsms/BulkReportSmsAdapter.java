/*
 * Shows one row per distinct sender address in the list it is given. Each row holds a horizontal
 * BulkReportSmsSubAdapter of that sender's messages and a "report all" action. On each bind, the
 * row's list of copies is rebuilt from the full list. The click handler sends that row's list as a
 * JSON array through ReportSmsBgTask, using a shared progress dialog. When the request fails, the
 * same array is handed to ReportSmsBgTask.scheduleSelf.
 */
package in.sydavel.android.ui.bulkreportsms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.BulkReportSingleSms;
import in.sydavel.android.util.ReportSmsBgTask;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkReportSmsAdapter extends RecyclerView.Adapter<BulkReportSmsAdapter.ViewHolder> {

    private static final String LOG_TAG = "BulkReportAdapter";
    private static final boolean DEBUG = false;

    private Context context;
    /**
     * The full message list from the activity; it is scanned on every bind to collect the messages
     * for one sender.
     */
    private List<BulkReportSingleSms> bulkReportSingleSmsList;
    /**
     * Adapter positions index this list, so there is one row per distinct sender.
     */
    private List<String> uniqueAddressList;

    private String messageType;

    /**
     * A single dialog is shared by all rows; it is shown when a report starts and dismissed by
     * either response listener.
     */
    private ProgressDialog progressDialog;

    private static final String SMS_SENDER_ID = "senderId";
    private static final String SMS_SENDER_SERVICE = "service";
    private static final String SMS_SENDER_CIRCLE = "circle";
    private static final String SMS_BODY = "smsBody";

    /**
     * Sent as the "sub-type" of every reported message.
     */
    private static final String MISSING_DETECTION = "missing-detection";

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView addressTextView;
        public TextView reportAllTextView;
        public RecyclerView recyclerView;

        /**
         * Replaced on every bind with that sender's copied messages; the report click reads it at
         * click time, so it always matches the row's current address.
         */
        public List<BulkReportSingleSms> bulkReportSingleSmsListPass;

        public ViewHolder(View view) {
            super(view);

            addressTextView = (TextView) view.findViewById(R.id.addressTextView);
            reportAllTextView = (TextView) view.findViewById(R.id.reportAllTextView);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        }
    }

    public BulkReportSmsAdapter(Context context, String messageType, List<BulkReportSingleSms> bulkReportSingleSmsList) {
        this.context = context;
        this.bulkReportSingleSmsList = bulkReportSingleSmsList;

        this.messageType = messageType;

        uniqueAddressList = new ArrayList<>();

        List<String> tempAddressList = new ArrayList<>();
        for (BulkReportSingleSms b : bulkReportSingleSmsList) {
            tempAddressList.add(b.getAddress());
        }

        if (bulkReportSingleSmsList.size() > 0) {

            // Removes duplicates through a HashSet, so the row order follows the set's iteration
            // order rather than the inbox order.
            Set<String> tempSet = new HashSet<>(tempAddressList);
            for (String address : tempSet) {
                uniqueAddressList.add(address);
            }
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(this.context.getResources().getString(R.string.bulk_report_adapter_progress_message));
        progressDialog.setIndeterminate(true);
    }

    @Override
    public BulkReportSmsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_bulk_report_sms, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BulkReportSmsAdapter.ViewHolder holder, int position) {

        // The address is captured here for both the click handler and the message scan below.
        final String address = uniqueAddressList.get(position);
        holder.addressTextView.setText(address);

        holder.reportAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    final JSONArray array = new JSONArray();

                    // Builds one JSON object per message of this sender; senderId is always the
                    // row's address.
                    for (BulkReportSingleSms b : holder.bulkReportSingleSmsListPass) {

                        JSONObject json = new JSONObject();
                        json.put(SMS_SENDER_ID, address);
                        json.put(SMS_SENDER_SERVICE, b.getService());
                        json.put(SMS_SENDER_CIRCLE, b.getCircle());
                        json.put(SMS_BODY, b.getBody());
                        json.put("sub-type", MISSING_DETECTION);

                        array.put(json);
                    }

                    // Shown before the request starts; both listeners dismiss it.
                    progressDialog.show();

                    ReportSmsBgTask.reportSms(
                            context,
                            messageType,
                            array,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject responseObject) {

                                    // The toast appears only if the dialog is still showing, so a
                                    // response that arrives after the dialog is closed gives no
                                    // message.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "Reported. Thanks.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "No network. Will report later. Thanks.", Toast.LENGTH_SHORT).show();
                                    }

                                    // On error the request is rescheduled with the same message
                                    // type and array, whether or not the dialog was showing.
                                    ReportSmsBgTask.scheduleSelf(context, messageType, array);
                                }
                            },
                            5000, // 5 seconds
                            0
                    );
                } catch (JSONException e) {
                }

                ((MyApplication) context.getApplicationContext()).
                        trackEvent("Feature", "ReportSms", address, null);
            }
        });

        // A horizontal layout manager and a new sub-adapter are created on every bind, so a reused
        // holder never keeps the previous sender's adapter.
        RecyclerView recyclerView = holder.recyclerView;
        RecyclerView.LayoutManager recyclerViewLayoutManager = new NpaLinearLayoutManager(
                context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // A fresh list, so a recycled holder does not carry over another sender's messages.
        holder.bulkReportSingleSmsListPass = new ArrayList<>();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each message card gets 80% of the screen width; for example, a 1080-pixel-wide display
        // gives int(1080 * 0.80) = 864.
        int width = (int) (displayMetrics.widthPixels * 0.80);

        BulkReportSmsSubAdapter bulkReportSmsSubAdapter = new BulkReportSmsSubAdapter(
                context, holder.bulkReportSingleSmsListPass, width);
        recyclerView.setAdapter(bulkReportSmsSubAdapter);

        // Scans the whole list for this sender on each bind, keeping the messages in their
        // original order.
        for (BulkReportSingleSms b : bulkReportSingleSmsList) {
            if (address.equals(b.getAddress())) {

                // copy the sms so the sub list holds its own instances
                BulkReportSingleSms bNew = new BulkReportSingleSms(
                        address,
                        b.getBody(),
                        b.getTimeStamp(),
                        b.getService(),
                        b.getCircle()
                );

                holder.bulkReportSingleSmsListPass.add(bNew);
                // The sub-adapter is notified after each added message, because it holds the same
                // list instance.
                bulkReportSmsSubAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return uniqueAddressList.size();
    }
}
