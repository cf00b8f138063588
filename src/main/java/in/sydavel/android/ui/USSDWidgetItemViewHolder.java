/*
 * Holds one favorite row's views, looked up once by id, so bindFavorite can set the badge, title
 * and service text and a click on the whole row.
 */
package in.sydavel.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.sydavel.android.R;

public class USSDWidgetItemViewHolder extends RecyclerView.ViewHolder {
    View root;
    TextView callingOption;
    TextView title;
    TextView serviceCircle;

    public USSDWidgetItemViewHolder(View itemView) {
        super(itemView);

        root = itemView;
        callingOption = (TextView) itemView.findViewById(R.id.callingOption);
        title = (TextView) itemView.findViewById(R.id.title);
        serviceCircle = (TextView) itemView.findViewById(R.id.serviceCircle);
    }
}
