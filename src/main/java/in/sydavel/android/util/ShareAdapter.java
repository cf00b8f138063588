/*
 * Binds share targets to grid cells: getView inflates share_app_item only when no recycled cell is
 * given, caches that cell's icon and label views in a ViewHolder tag, then fills them on every
 * bind from the item's ResolveInfo through the PackageManager.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.ShareAppInfo;

import java.util.List;

/**
 * Grid adapter of the in-app share chooser: one cell per share target, showing the target's icon
 * and label. Every item must have been built from a ResolveInfo.
 */
public class ShareAdapter extends BaseAdapter {

    private static final String LOG_TAG = ShareAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final LayoutInflater inflater;
    private final PackageManager packageManager;
    /**
     * The caller's list itself is kept, not copied, so the count and items follow later changes to
     * it.
     */
    private final List<ShareAppInfo> shareApps;

    public ShareAdapter(Context context, List<ShareAppInfo> shareApps) {
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
        this.shareApps = shareApps;
    }

    @Override
    public int getCount() {
        return shareApps.size();
    }

    @Override
    public Object getItem(int position) {
        return shareApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a slot rather than a target once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot false leaves adding the cell to the grid.
            convertView = inflater.inflate(R.layout.share_app_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.shareAppIcon);
            holder.label = (TextView) convertView.findViewById(R.id.shareAppLabel);
            convertView.setTag(holder);
        } else {
            // Recycled cells carry the holder set at inflation, so findViewById runs once per
            // cell.
            holder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo resolveInfo = shareApps.get(position).getResolveInfo();
        // The icon and label are loaded again on each bind, on the calling thread.
        holder.icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
        holder.label.setText(resolveInfo.loadLabel(packageManager));
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
