/*
 * Enumerates four authentication states, two of them anonymous variants.
 */
package in.sydavel.android.data.model;

public enum AuthStatusEnum {
    AUTH,
    UNAUTH,
    ANON_WITH_DATA,
    ANON_WITHOUT_DATA
}
