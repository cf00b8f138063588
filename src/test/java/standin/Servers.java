package standin;

import standin.api.ApiServer;
import standin.recharge.RechargeServer;
import standin.survey.SurveyServer;

/**
 * Starts the stand-in servers on loopback and points the app's settings at them, once per JVM (the
 * app reads its endpoints into constants when it first loads them). Used by Start and by the tests
 * before the app starts.
 */
public final class Servers {
    private static ApiServer api;
    private static RechargeServer recharge;
    private static SurveyServer survey;

    private Servers() {
    }

    /** The recharge service stand-in (after start). */
    public static RechargeServer recharge() {
        return recharge;
    }

    /** The running API stand-in, for tests that check what the app sent. */
    public static synchronized ApiServer api() {
        return api;
    }

    public static synchronized void start() throws java.io.IOException {
        if (api == null) {
            // the key that the libnative-lib stand-in returns and the remote-config stand-in encrypts with
            if (System.getProperty("sydavel.native.key") == null) {
                System.setProperty("sydavel.native.key", "standin-native-key");
            }
            api = ApiServer.start();
            System.setProperty("sydavel.api.url", api.baseUrl());
            recharge = RechargeServer.start();
            System.setProperty("sydavel.recharge.url", recharge.baseUrl());
            // the merchant salt that PayU keeps for the service's key (the PayU stand-in's response hash)
            System.setProperty("standin.payu.salt", recharge.data().payuSalt());
            survey = SurveyServer.start();
            System.setProperty("jaldevel.api.url", survey.baseUrl());
        }
    }

    /** The survey SDK's server stand-in (after start). */
    public static SurveyServer survey() {
        return survey;
    }
}
