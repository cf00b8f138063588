/* Stand-in for Fabric: with() records and logs the kits it is given; nothing is sent anywhere. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Object> kits;

    private Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(kits))));
            for (Object kit : kits) {
                Log.i("Fabric", "kit " + kit.getClass().getName() + " (stand-in)");
            }
        }
        return singleton;
    }
}
