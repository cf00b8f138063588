/*
 * Hosts the transaction web-view fragment in one activity. onCreate reads the merchant id,
 * transaction, first-transaction flag and parameter map from the launching Intent's extras, builds
 * the fragment from them and places it in the layout's container. Every step runs through
 * SafeExecutor.runOrElse, so an exception finishes the activity instead of crashing it. Permission
 * results for request code 2003 are forwarded to permissionListener.
 */
package com.lansaro.android.sdk.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.lansaro.android.sdk.R;

import java.util.HashMap;

public class BaseSimplScreen extends FragmentActivity {

    Fragment currentFragment;
    private SimplTransaction transaction;
    private String merchantId;
    private boolean firstTransaction;
    private HashMap<String, String> params;
    /**
     * Read only in onRequestPermissionsResult. If it is still null when request 2003 answers, the
     * call throws inside the guarded task and the activity finishes.
     */
    PermissionCallback permissionListener;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SafeExecutor.runOrElse(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                setContentView(R.layout.__activity_simpl);
                // These extra keys must match the ones SimplTransactionRequest.execute puts on the
                // Intent. If the Intent carries no extras, getExtras() yields null, this line
                // throws, and the outer fallback finishes the activity.
                transaction = getIntent().getExtras().getParcelable("transaction");
                merchantId = getIntent().getExtras().getString("merchant_id");
                firstTransaction = getIntent().getExtras().getBoolean("first_transaction");
                params = (HashMap<String, String>) getIntent().getSerializableExtra("params");
                final Fragment fragment =
                        SimplTransactionWebViewFragment.newInstance(merchantId, transaction, params, firstTransaction);
                final int containerId = R.id.__simpl_fragment_container;

                final String tag = SimplTransactionWebViewFragment.TAG;

                SafeExecutor.runOrElse(new SafeExecutor.Task<Void>() {
                    @Override
                    public Void call() {
                        FragmentTransaction fragmentTransaction =
                                getSupportFragmentManager().beginTransaction();
                        if (null != currentFragment) {
                            fragmentTransaction.remove(fragment);
                        }
                        currentFragment = fragment;
                        // replace swaps out whatever fragment is in the container, and the tag
                        // lets the fragment be looked up later by
                        // SimplTransactionWebViewFragment.TAG.
                        fragmentTransaction.replace(containerId, fragment, tag);
                        // commitAllowingStateLoss lets the transaction go through even after the
                        // activity's state has been saved, where a plain commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                        return null;
                    }
                }, new SafeExecutor.Task<Void>() {
                    @Override
                    public Void call() {
                        finish();
                        return null;
                    }
                });
                return null;
            }
        }, new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                finish();
                return null;
            }
        });
    }

    @Override public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        com.lansaro.android.sdk.internal.SafeExecutor.runOrElse(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                switch (requestCode) {
                    case 2003:
                        // Only the first permission and its grant result are reported. An empty
                        // result array makes the index throw, which runOrElse turns into finish().
                        permissionListener.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED,
                                permissions[0]);
                        break;
                    default:
                        break;
                }
                return null;
            }
        }, new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                finish();
                return null;
            }
        });
    }

    public interface PermissionCallback {
        void onResult(boolean hasPermission, String permissionName);
    }
}
