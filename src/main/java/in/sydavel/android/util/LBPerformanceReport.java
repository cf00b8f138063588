/*
 * Records one-time live balance diagnostics as analytics user properties through
 * MyApplication.setAnalyticsUserProperty. A single instance per process holds a nullable Boolean
 * for each metric, where null means it has not been reported yet. Each setter records and sends
 * its metric only on its first call and ignores any later value. The value is sent as the string
 * "true" or "false". Because the state is held only in memory, a new process starts with every
 * metric unreported again.
 */
package in.sydavel.android.util;

import android.content.Context;

import in.sydavel.android.MyApplication;

public class LBPerformanceReport {

    private static LBPerformanceReport instance = null;
    /**
     * Holds the application context rather than the context passed in, so the singleton does not
     * keep a passed Activity alive.
     */
    private Context mContext;

    /**
     * These work as three-state flags: null until the matching setter first runs, then the first
     * value that setter received. Later calls cannot change them.
     */
    private Boolean liveBalanceIntroViewVisible = null;
    private Boolean simOneBalanceInitAttempt = null;
    private Boolean simTwoBalanceInitAttempt = null;
    private Boolean simOneBalanceVisible = null;
    private Boolean simTwoBalanceVisible = null;
    private Boolean accessibilityEnabled = null;
    private Boolean liveBalanceViewVisible = null;
    private Boolean accessibilityServiceRunning = null;

    private LBPerformanceReport(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads cannot each create an instance. Only the context from the first
     * call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized LBPerformanceReport getInstance(Context context) {
        return instance == null ? instance = new LBPerformanceReport(context) : instance;
    }

    public void setLiveBalanceIntroViewVisible(boolean liveBalanceIntroViewVisible) {
        //record only once; 1st value is what we want.
        if (this.liveBalanceIntroViewVisible == null) {
            this.liveBalanceIntroViewVisible = liveBalanceIntroViewVisible;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_intro_visible", String.valueOf(liveBalanceIntroViewVisible));
        }
    }

    /**
     * Follows the same first-call-wins rule as setLiveBalanceIntroViewVisible. Each setter reports
     * under its own lb_ property key.
     */
    public void setSimOneBalanceInitAttempt(boolean simOneBalanceInitAttempt) {
        if (this.simOneBalanceInitAttempt == null) {
            this.simOneBalanceInitAttempt = simOneBalanceInitAttempt;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_sim1_bal_init_attempt", String.valueOf(simOneBalanceInitAttempt));
        }
    }

    public void setSimTwoBalanceInitAttempt(boolean simTwoBalanceInitAttempt) {
        if (this.simTwoBalanceInitAttempt == null) {
            this.simTwoBalanceInitAttempt = simTwoBalanceInitAttempt;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_sim2_bal_init_attempt", String.valueOf(simTwoBalanceInitAttempt));
        }
    }

    public void setSimOneBalanceVisible(boolean simOneBalanceVisible) {
        if (this.simOneBalanceVisible == null) {
            this.simOneBalanceVisible = simOneBalanceVisible;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_sim1_bal_visible", String.valueOf(simOneBalanceVisible));
        }
    }

    public void setSimTwoBalanceVisible(boolean simTwoBalanceVisible) {
        if (this.simTwoBalanceVisible == null) {
            this.simTwoBalanceVisible = simTwoBalanceVisible;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_sim2_bal_visible", String.valueOf(simTwoBalanceVisible));
        }
    }

    public void setAccessibilityEnabled(boolean accessibilityEnabled) {
        if (this.accessibilityEnabled == null) {
            this.accessibilityEnabled = accessibilityEnabled;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_accessibility_enabled", String.valueOf(accessibilityEnabled));
        }
    }

    public void setLiveBalanceViewVisible(boolean liveBalanceViewVisible) {
        if (this.liveBalanceViewVisible == null) {
            this.liveBalanceViewVisible = liveBalanceViewVisible;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_bal_view_visible", String.valueOf(liveBalanceViewVisible));
        }
    }

    public void setAccessibilityServiceRunning(boolean accessibilityServiceRunning) {
        if (this.accessibilityServiceRunning == null) {
            this.accessibilityServiceRunning = accessibilityServiceRunning;
            ((MyApplication) mContext.getApplicationContext()).setAnalyticsUserProperty("lb_accessibility_running", String.valueOf(accessibilityServiceRunning));
        }
    }

}
