/*
 * Declares read-only accessors for a column's index, name and type string.
 */
package in.sydavel.android.data.provider.util;

public interface ColumnMetadata {

    int getIndex();

    String getName();

    String getType();
}
