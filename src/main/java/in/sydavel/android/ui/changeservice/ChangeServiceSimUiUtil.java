package in.sydavel.android.ui.changeservice;

import android.view.View;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.SimUtil;

/**
 * Fills the sim1 and sim2 operator and circle rows of the change-service screen from the SIM
 * cards. A SIM that cannot be resolved gets fixed fallback values instead.
 */
public class ChangeServiceSimUiUtil {
    /**
     * Sim1 fields are cleared first so a re-run never shows values from an earlier setup. A count
     * other than 0, 1 or 2 matches no case, so both rows are left as they were.
     */
    public static void setupSimUi(final ChangeServiceActivity activity) {

        CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(activity);

        activity.serviceEnumSim1 = null;
        activity.circleEnumSim1 = null;

        switch (SimUtil.getActualSimCountForView(activity)) {
            case 0:
                //No sim found
                noSimSetup(activity);
                break;

            case 1:
                //Single sim
                singleSimSetup(telephonyManager, activity);
                break;

            case 2:
                dualSimSetup(telephonyManager, activity);
                break;
        }
    }

    /**
     * Each slot is resolved on its own. A break anywhere in the chain leaves that field null for
     * the fallback below: no subscription, blank serial, unknown SIM, or missing service or
     * circle. Only this path makes row 2 visible.
     */
    private static void dualSimSetup(CompatTelephonyManager telephonyManager, final ChangeServiceActivity activity) {
        //Here we have two sim slots
        //So we get the sim serial numbers for sim in both slots
        {
            // A result of -1 is treated as an empty slot, so no serial lookup is made for it.
            int firstSubId = telephonyManager.getSubIdForSlot(0);
            if (firstSubId != -1) {
                String simSerial = telephonyManager.getSimSerialNumber(firstSubId);
                // A whitespace-only serial counts as absent; "  " trims to length 0.
                if (simSerial != null && simSerial.trim().length() > 0) {
                    SimInfo simInfo = SimInfo.fromSimSerial(simSerial, activity);
                    if (simInfo != null) {
                        //Yay we got the sim details for our user
                        ServiceEnum serviceEnum = simInfo.getService();
                        CircleEnum circleEnum = simInfo.getCircle();
                        // Service and circle are kept independently. A SIM with a known service
                        // but no circle keeps its service and only the circle falls back.
                        if (serviceEnum != null) {
                            //Yay we got the service for our user
                            activity.serviceEnumSim1 = serviceEnum;
                        }
                        if (circleEnum != null) {
                            //Yay we got the circle for our user
                            activity.circleEnumSim1 = circleEnum;
                        }
                    }
                }
            }
        }

        // Both fallbacks must run before the text views and click listener read these fields.
        // getShortName(), getMediumName() and name() would throw on null.
        if (activity.serviceEnumSim1 == null) {
            //TODO change this to default
            activity.serviceEnumSim1 = ServiceEnum.Airtel;
        }

        if (activity.circleEnumSim1 == null) {
            //TODO change this to default
            activity.circleEnumSim1 = CircleEnum.AndhraPradesh;
        }

        ((TextView) activity.findViewById(R.id.sim1operatorCircleLayout).findViewById(R.id.serviceTextView)).setText(activity.serviceEnumSim1.getShortName());
        ((TextView) activity.findViewById(R.id.sim1operatorCircleLayout).findViewById(R.id.circleTextView)).setText(activity.circleEnumSim1.getMediumName());

        // The listener reads the activity fields at click time, not the values shown now. Any
        // later change to them is what gets returned.
        activity.findViewById(R.id.sim1operatorCircleLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Send the data back to parent activity
                ((MyApplication) activity.getApplicationContext()).trackEvent("Feature", "ChangeService", "Sim1", null);
                ChangeServiceResultIntentUtil.returnResult(activity, activity.serviceEnumSim1.name(), activity.circleEnumSim1.name(), false);
            }
        });

        // For sim2 below.
        activity.serviceEnumSim2 = null;
        activity.circleEnumSim2 = null;
        {
            // Same chain as slot 0, for slot 1. The sim2 fields were cleared just above, so a
            // failed lookup falls back instead of keeping old values.
            int secondSubId = telephonyManager.getSubIdForSlot(1);
            if (secondSubId != -1) {
                String simSerial = telephonyManager.getSimSerialNumber(secondSubId);
                if (simSerial != null && simSerial.trim().length() > 0) {
                    SimInfo simInfo = SimInfo.fromSimSerial(simSerial, activity);
                    if (simInfo != null) {
                        //Yay we got the sim details for our user
                        ServiceEnum serviceEnum = simInfo.getService();
                        CircleEnum circleEnum = simInfo.getCircle();
                        if (serviceEnum != null) {
                            //Yay we got the service for our user
                            activity.serviceEnumSim2 = serviceEnum;
                        }
                        if (circleEnum != null) {
                            //Yay we got the circle for our user
                            activity.circleEnumSim2 = circleEnum;
                        }
                    }
                }
            }
        }

        if (activity.serviceEnumSim2 == null) {
            //TODO change this to default
            activity.serviceEnumSim2 = ServiceEnum.Airtel;
        }

        if (activity.circleEnumSim2 == null) {
            //TODO change this to default
            activity.circleEnumSim2 = CircleEnum.AndhraPradesh;
        }

        ((TextView) activity.findViewById(R.id.sim2operatorCircleLayout).findViewById(R.id.serviceTextView)).setText(activity.serviceEnumSim2.getShortName());
        ((TextView) activity.findViewById(R.id.sim2operatorCircleLayout).findViewById(R.id.circleTextView)).setText(activity.circleEnumSim2.getMediumName());

        activity.findViewById(R.id.sim2operatorCircleLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Send the data back to parent activity
                ((MyApplication) activity.getApplicationContext()).trackEvent("Feature", "ChangeService", "Sim2", null);
                ChangeServiceResultIntentUtil.returnResult(activity, activity.serviceEnumSim2.name(), activity.circleEnumSim2.name(), false);
            }
        });
        // Single-SIM setup hides this row, so it must be shown again here.
        activity.findViewById(R.id.sim2operatorCircleLayout).setVisibility(View.VISIBLE);
    }

    private static void singleSimSetup(CompatTelephonyManager telephonyManager, final ChangeServiceActivity activity) {
        //Here we only have one sim slot
        //So we get just the one sim serial number
        {
            activity.serviceEnumSim1 = null;
            activity.circleEnumSim1 = null;
            // Only one SIM is counted, so the default serial is used rather than a per-slot
            // lookup.
            String simSerial = telephonyManager.getSimSerialNumber();
            if (simSerial != null && simSerial.trim().length() > 0) {
                SimInfo simInfo = SimInfo.fromSimSerial(simSerial, activity);
                if (simInfo != null) {
                    //Yay we got the sim details for our user
                    ServiceEnum serviceEnum = simInfo.getService();
                    CircleEnum circleEnum = simInfo.getCircle();
                    if (serviceEnum != null) {
                        //Yay we got the service for our user
                        activity.serviceEnumSim1 = serviceEnum;
                    }
                    if (circleEnum != null) {
                        //Yay we got the circle for our user
                        activity.circleEnumSim1 = circleEnum;
                    }
                }
            }
        }

        if (activity.serviceEnumSim1 == null) {
            //TODO change this to default
            activity.serviceEnumSim1 = ServiceEnum.Airtel;
        }

        if (activity.circleEnumSim1 == null) {
            //TODO change this to default
            activity.circleEnumSim1 = CircleEnum.AndhraPradesh;
        }

        ((TextView) activity.findViewById(R.id.sim1operatorCircleLayout).findViewById(R.id.serviceTextView)).setText(activity.serviceEnumSim1.getShortName());
        ((TextView) activity.findViewById(R.id.sim1operatorCircleLayout).findViewById(R.id.circleTextView)).setText(activity.circleEnumSim1.getMediumName());

        activity.findViewById(R.id.sim1operatorCircleLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Send the data back to parent activity
                ((MyApplication) activity.getApplicationContext()).trackEvent("Feature", "ChangeService", "Sim1", null);
                ChangeServiceResultIntentUtil.returnResult(activity, activity.serviceEnumSim1.name(), activity.circleEnumSim1.name(), false);
            }
        });

        // Hides the sim2 row in case an earlier dual-SIM setup showed it.
        activity.findViewById(R.id.sim2operatorCircleLayout).setVisibility(View.GONE);
    }

    /**
     * No click listener is set here. The sim1 fields stay null as setupSimUi left them.
     */
    private static void noSimSetup(ChangeServiceActivity activity) {
        activity.findViewById(R.id.sim1operatorCircleLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.sim2operatorCircleLayout).setVisibility(View.GONE);
    }
}
