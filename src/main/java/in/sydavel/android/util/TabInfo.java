/*
 * Immutable value naming a tab by title, category and subcategory, with equality and hashing over
 * all three fields so it can serve as a map key or set element; any field may be null.
 */
package in.sydavel.android.util;

public class TabInfo {
    public final String category;
    public final String subCategory;
    public final String title;

    public TabInfo(String title, String category, String subCategory) {
        this.title = title;
        this.category = category;
        this.subCategory = subCategory;
    }

    public int hashCode() {
        // Combines the three hashes with multiplier 31, a null field counting as 0; with all
        // fields null, (0 + 31) * 31 = 961, then 961 * 31 = 29791.
        int hashCode = (((((this.title == null ? 0 : this.title.hashCode()) + 31) * 31) + (this.category == null ? 0 : this.category.hashCode())) * 31) + (this.subCategory != null ? this.subCategory.hashCode() : 0);
        return hashCode;
    }

    /**
     * Equal objects have equal fields and so equal hashes; instanceof lets subclass instances
     * compare equal, and a null field matches only null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TabInfo)) {
            return false;
        }
        TabInfo other = (TabInfo) obj;
        if (this.title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!this.title.equals(other.title)) {
            return false;
        }
        if (this.category == null) {
            if (other.category != null) {
                return false;
            }
        } else if (!this.category.equals(other.category)) {
            return false;
        }
        if (this.subCategory == null) {
            if (other.subCategory != null) {
                return false;
            }
        } else if (!this.subCategory.equals(other.subCategory)) {
            return false;
        }
        return true;
    }
}
