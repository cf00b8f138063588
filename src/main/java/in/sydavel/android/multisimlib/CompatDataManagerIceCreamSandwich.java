/*
 * Detects the active data SIM on devices before 5.1 using reflection recipes read from the asset
 * "refm_data". The constructor loads one recipe per line, nine pipe-separated fields each.
 * getActiveDataSim tries the recipes in file order, calls the described method for every slot
 * index in the recipe's range, and reports the first slot whose answer is 1 or 2. An empty or
 * unreadable asset leaves the list empty, so the result is -1.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides compatibility support for all other phones for the data related
 * functionality.
 *
 */
class CompatDataManagerIceCreamSandwich implements CompatDataManager {
    private static final String LOG_TAG = "CompatDataManagerICS";
    private static final boolean DEBUG = false;

    private final Context mContext;
    private List<ReflectionInfo> dataSimReflectionMethods;

    public CompatDataManagerIceCreamSandwich(Context context) {
        // The application context is kept because CompatDataHelper caches this object in a static
        // field.
        mContext = context.getApplicationContext();
        dataSimReflectionMethods = new ArrayList<>();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(mContext.getAssets()
                    .open("refm_data")));
            String line = null;
            while ((line = in.readLine()) != null) {
                // regex to split using pipe symbol '|' with optional white
                // space
                String[] tokens = line.split(" *\\| *");
                ReflectionInfo methodInfo = new ReflectionInfo();
                // The type name is upper-cased with Locale.US to match an enum constant. An
                // unknown name throws, which ends loading.
                methodInfo.setMethodType(ReflectionInfo.MethodType
                        .valueOf(tokens[0].toUpperCase(Locale.US)));
                methodInfo.setDefaultAccessor(tokens[1]);
                methodInfo.setMethodName(tokens[2]);
                methodInfo.setSlotIndexMin(Integer.valueOf(tokens[3]));
                methodInfo.setSlotIndexMax(Integer.valueOf(tokens[4]));
                methodInfo.setSlotIndexValueType(tokens[5]);
                methodInfo.setClassName(tokens[6]);
                methodInfo.setMethodId(Integer.valueOf(tokens[7]));
                methodInfo.setApiVersion(Integer.valueOf(tokens[8]));
                dataSimReflectionMethods.add(methodInfo);
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Iterating through the possibilities and finding the active data SIM
     * by reflection.
     */
    @Override
    public int getActiveDataSim() {
        int defaultSimSlotNumber;
        int maxRetries;
        int tmpDefaultSimSlotNumber = -1;

        for (ReflectionInfo methodInfo : dataSimReflectionMethods) {
            tmpDefaultSimSlotNumber = -1;
            defaultSimSlotNumber = -1;
            maxRetries = 0;
            // A range may be written high-to-low. Scanning always runs from the smaller bound to
            // the larger bound, inclusive.
            if (methodInfo.getSlotIndexMin() > methodInfo.getSlotIndexMax()) {
                defaultSimSlotNumber = methodInfo.getSlotIndexMax();
                maxRetries = methodInfo.getSlotIndexMin();
            } else {
                defaultSimSlotNumber = methodInfo.getSlotIndexMin();
                maxRetries = methodInfo.getSlotIndexMax();
            }
            while (defaultSimSlotNumber <= maxRetries) {
                try {
                    Object response = ReflectionHelper.getValue(
                            methodInfo.getDefaultAccessor(),
                            methodInfo.getMethodName(), defaultSimSlotNumber,
                            methodInfo.getSlotIndexValueType(), mContext);
                    if (response != null && response instanceof Integer) {
                        // An Integer response of 1 or 2 marks the slot as the data SIM. Any other
                        // value moves on to the next index.
                        if ((Integer) response == 1 || (Integer) response == 2) {
                            tmpDefaultSimSlotNumber = defaultSimSlotNumber;
                            break;
                        }

                    }
                    defaultSimSlotNumber++;
                } catch (ReflectionHelper.GeminiMethodNotFoundException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            if (tmpDefaultSimSlotNumber != -1) {
                // For a reversed range, the answer is normalised to 0 or 1. For example, with min
                // 2 and max 1, finding index 2 gives 0 and finding index 1 gives 1. In ascending
                // ranges the raw index is returned.
                if (methodInfo.getSlotIndexMin() > methodInfo.getSlotIndexMax()) {
                    if (tmpDefaultSimSlotNumber == methodInfo.getSlotIndexMin()) {
                        tmpDefaultSimSlotNumber = 0;
                    } else {
                        tmpDefaultSimSlotNumber = 1;
                    }
                }
                return tmpDefaultSimSlotNumber;
            }
        }
        return -1;
    }
}
