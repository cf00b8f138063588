/*
 * Feeds the circle list to a ListView, showing each circle's long name and bolding the row at the
 * highlight position. A tap reads the service name from the hosting activity's intent, so the
 * context must be that Activity. Most taps return the service and circle at once. Idea, Docomo or
 * Indicom with Chennai first offers Tamil Nadu in a dialog, and BSNL with NorthEast first asks for
 * NorthEast1 or NorthEast2.
 */
package in.sydavel.android.ui.changeservice.browsecircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;

import java.util.List;

public class BrowseCircleListViewAdapter extends BaseAdapter {
    private List<CircleEnum> circleEnumList;
    private Context context;
    /**
     * Index of the row to bold; -1 bolds none.
     */
    private int highlightPosition;

    public BrowseCircleListViewAdapter(Context mContext, List<CircleEnum> circleEnumList, int highlightPosition) {
        this.context = mContext;
        this.circleEnumList = circleEnumList;
        this.highlightPosition = highlightPosition;
    }

    @Override
    public int getCount() {
        return circleEnumList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position, not the circle, so callers needing the circle must index
        // circleEnumList themselves.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Rows are recycled, so everything below is reset on every call rather than only on
            // inflation.
            view = LayoutInflater.from(context).inflate(R.layout.browse_circle_item, viewGroup, false);
        }

        // The listener is replaced on each bind so the captured position matches the row now
        // shown, not the row this view held before.
        view.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing service extra leaves this null, and the equals calls below would then
                // throw.
                final String string = ((Activity) context).getIntent().getStringExtra("in.sydavel.android.extras.service");
                final String selectedCircle = circleEnumList.get(position).name();
                // For example, service "Idea" with "Chennai" opens the dialog, while "Idea" with
                // "Delhi" falls through to the direct return.
                if (((string.equals(ServiceEnum.Idea.name()) || (string.equals(ServiceEnum.Docomo.name()) || (string.equals(ServiceEnum.Indicom.name())))) && selectedCircle.equals(CircleEnum.Chennai.name()))) {
                    //These services have no separate Chennai plans, offer Tamil Nadu instead
                    final String message = String.format("%s does not have separate plans for Chennai. Please change to %s, Tamil Nadu.",string,string);
                    final String title = "Change Circle";
                    final String positive = String.format("Change to %s, Tamil Nadu",string);

                    // Only the positive button returns a result, with TamilNadu as the circle;
                    // Cancel just closes the dialog and leaves the list open.
                    new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            processServiceChange(string, CircleEnum.TamilNadu.name());
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).create().show();
                } else if (string.equals(ServiceEnum.BSNL.name()) && selectedCircle.equals(CircleEnum.NorthEast.name())) {
                    //User selected BSNL North East
                    //We need to show a dialog asking to select NE1 or NE2

                    LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                    // Inflated without a parent because the AlertDialog supplies the container.
                    View dialogView = inflater.inflate(R.layout.dialog_ne_selection,null);
                    // The dialog is built before the listeners so they can capture and dismiss it.
                    final AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
                    dialogView.findViewById(R.id.ne1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processServiceChange(string, CircleEnum.NorthEast1.name());
                            // Dismissed explicitly because the buttons in a custom dialog view do
                            // not close it on their own.
                            dialog.dismiss();
                        }
                    });

                    dialogView.findViewById(R.id.ne2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processServiceChange(string, CircleEnum.NorthEast2.name());
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    processServiceChange(string, selectedCircle);
                }
            }
        });

        ((TextView) view.findViewById(R.id.textView)).setText(circleEnumList.get(position).getLongName());

        // The NORMAL branch is needed so a recycled row that was once bold loses the bold style.
        if (position == highlightPosition) {
            ((TextView) view.findViewById(R.id.textView)).setTypeface(null, Typeface.BOLD);
        } else {
            ((TextView) view.findViewById(R.id.textView)).setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }

    /**
     * Logs CircleSelect, puts the service and circle names in the result under the same service
     * key the activity was started with, and finishes the host with RESULT_OK.
     */
    private void processServiceChange(String service, String circle) {
        ((MyApplication)context.getApplicationContext()).trackEvent("Feature","ChangeService","CircleSelect",null);
        Intent intent = new Intent();
        intent.putExtra("in.sydavel.android.extras.service",service);
        intent.putExtra("in.sydavel.android.extras.circle",circle);
        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }
}
