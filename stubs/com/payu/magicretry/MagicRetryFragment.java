/* Stand-in for PayU's MagicRetryFragment: an empty fragment; ActivityCallback lets the host show or hide it. */
package com.payu.magicretry;

import android.support.v4.app.Fragment;

public class MagicRetryFragment extends Fragment {

    public MagicRetryFragment() {
    }

    public interface ActivityCallback {
        void showMagicRetry();

        void hideMagicRetry();
    }
}
