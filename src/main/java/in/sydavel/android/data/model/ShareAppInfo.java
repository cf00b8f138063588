/*
 * Wraps a resolved activity, or just a package name, so share targets can be compared and
 * deduplicated by package. Equality and hash code use packageName alone, so two entries for
 * different activities of the same package are equal.
 */
package in.sydavel.android.data.model;

import android.content.pm.ResolveInfo;

/**
 * Model POJO that holds temporary {@link ResolveInfo} object.
 */
public class ShareAppInfo extends ResolveInfo {

    private String packageName;

    private ResolveInfo resolveInfo;

    /**
     * resolveInfo and its activityInfo must be non-null, since the package name is read from them.
     */
    public ShareAppInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
        this.packageName = this.resolveInfo.activityInfo.packageName;
    }

    /**
     * Creates an entry without a ResolveInfo, so getResolveInfo returns null for it.
     */
    public ShareAppInfo(String packageName) {
        this.resolveInfo = null;
        this.packageName = packageName;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ShareAppInfo))
            return false;
        ShareAppInfo other = (ShareAppInfo) obj;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }
}
