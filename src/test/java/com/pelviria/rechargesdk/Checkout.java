package com.pelviria.rechargesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelviria.rechargesdk.recharge.RechargeConnectorTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test help for the recharge SDK: orders built as the app's screens build them (RechargeConnectorTask
 * against the recharge service stand-in) and the SDK's screens followed as Android would.
 */
public final class Checkout {
    public static final String TOKEN = "standin-token-asha";

    private Checkout() {
    }

    /** The session token of a recharge account, as its login gives it. */
    public static String login(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SharedVariables.url + "/login.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("auth_token");
    }

    /** The RechargePaymentActivity intent RechargeConnectorTask starts for an Airtel recharge. */
    public static Intent order(String token, String value) {
        Application app = RuntimeEnvironment.getApplication();
        new RechargeConnectorTask("Recharge", app, token, "Airtel", "1", "9876543210", "5", value, "mobile",
                "R", "", "true", "", 1, "", "", "", "").execute();
        return waitFor(() -> shadowOf(app).getNextStartedActivity());
    }

    /** Idles the main looper until the value is there (non-null, not false): the stand-ins answer on loopback. */
    public static <T> T waitFor(Supplier<T> value) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("nothing came");
        return null;
    }

    /** Sets up the activity that from started last. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Hands the finished child's result to the parent that started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
