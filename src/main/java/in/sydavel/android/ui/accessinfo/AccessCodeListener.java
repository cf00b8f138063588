/*
 * Callback that the code widget fires after a call or SMS tap.
 */
package in.sydavel.android.ui.accessinfo;

public interface AccessCodeListener {
    void onAccessCodeClicked();
}
