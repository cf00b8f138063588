/*
 * Shows one sender's messages as fixed-width cards in a horizontal list. Each card shows the
 * message body and the received time, and a tap shows the full body in a dialog. The list it gets
 * is the same instance that BulkReportSmsAdapter fills after creating it, so the count and
 * contents follow that list.
 */
package in.sydavel.android.ui.bulkreportsms;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.BulkReportSingleSms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BulkReportSmsSubAdapter extends RecyclerView.Adapter<BulkReportSmsSubAdapter.ViewHolder> {

    private Context context;
    private List<BulkReportSingleSms> bulkReportSingleSmsListPass;
    /**
     * A pixel width applied to every card's parent layout.
     */
    private int width;

    /**
     * The pattern gives an unpadded day, short month name, full year, 12-hour hour, minutes and an
     * AM/PM marker.
     */
    private static final String VIEW_SMS_DATE_FORMAT = "d MMM yyyy, h:mm a";

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout parentLayout;
        public TextView bodyTextView;
        public TextView timeStampTextView;
        public TextView viewFullTextView;

        public ViewHolder(View view) {
            super(view);

            bodyTextView = (TextView) view.findViewById(R.id.bodyTextView);
            timeStampTextView = (TextView) view.findViewById(R.id.timeStampTextView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            viewFullTextView = (TextView) view.findViewById(R.id.viewFullTextView);
        }
    }

    public BulkReportSmsSubAdapter(Context context, List<BulkReportSingleSms> bulkReportSingleSmsListPass, int width) {
        this.context = context;
        this.bulkReportSingleSmsListPass = bulkReportSingleSmsListPass;
        this.width = width;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.sub_item_bulk_report_sms, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        ViewGroup.LayoutParams layoutParams = viewHolder.parentLayout.getLayoutParams();
        // Overrides the layout's own width with the given width, for example 864 pixels.
        layoutParams.width = width;
        viewHolder.parentLayout.setLayoutParams(layoutParams);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.bodyTextView.setText(bulkReportSingleSmsListPass.get(position).getBody());

        String timeStamp = bulkReportSingleSmsListPass.get(position).getTimeStamp();

        // The stored string is read as epoch milliseconds; a non-numeric value throws
        // NumberFormatException.
        Date date = new Date(Long.parseLong(timeStamp));
        // Uses the US locale for month names and the AM/PM marker, and the device's default time
        // zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(VIEW_SMS_DATE_FORMAT, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = simpleDateFormat.format(date);
        holder.timeStampTextView.setText(dateString);

        holder.viewFullTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time, so the dialog shows the body at that
                // position in the list when clicked.
                new AlertDialog.Builder(context)
                        .setMessage(bulkReportSingleSmsListPass.get(position).getBody())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the shared list's current size, which grows as BulkReportSmsAdapter adds copies
        // and notifies.
        return bulkReportSingleSmsListPass.size();
    }
}
