/* Sign-in route of the API stand-in: POST /v1/auth (AppConstants.ENDPOINT_AUTH), as
 * ui.OtpSignUpActivity calls it. Each request makes a new random code for the mobile number,
 * records it in the user store (Users.verifyCode, which the init route checks through "otp") and
 * "sends" it: the SMS text (code plus the app hash the request gave, in the SMS Retriever format)
 * is kept per number, for the host or a test to hand to the app (lastSmsTo). */
package standin.api;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthRoutes {
    public static final String AUTH = "/v1/auth";
    /** Digits in a code. */
    public static final int CODE_LENGTH = 6;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Last SMS text per 10-digit mobile number, across every server of this process. */
    private static final Map<String, String> LAST_SMS = new ConcurrentHashMap<>();

    public static void register(final ApiServer server) {
        server.route("POST", AUTH, call -> auth(server, call));
    }

    /**
     * The text of the last sign-in SMS sent to mobile (any form: +91, spaces...), or null.
     * Starts with "<#> ", holds the code, and ends with the app hash on its own line when the
     * request gave one.
     */
    public static String lastSmsTo(String mobile) {
        String m = cleanMobile(mobile);
        return m == null ? null : LAST_SMS.get(m);
    }

    /**
     * Body: InitRequestBuilder fields with "phone_no" (or "mobileNumber") and "appHash".
     * Answer: status, the cleaned mobileNumber, codeLength. 400 for a missing or invalid number.
     */
    static ApiServer.Reply auth(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String typed = body.optString("phone_no", "");
        if (typed.isEmpty()) {
            typed = body.optString("mobileNumber", "");
        }
        String mobile = cleanMobile(typed);
        if (mobile == null) {
            return ApiServer.Reply.error(400, "a valid 10-digit mobile number is required");
        }
        String appHash = body.optString("appHash", "").trim();

        Users users = server.users();
        String code;
        synchronized (users) {
            // A code no other number holds, so a code names exactly one number.
            do {
                code = String.format("%0" + CODE_LENGTH + "d", RANDOM.nextInt(1000000));
            } while (users.mobileForCode(code) != null);
            users.verifyCode(code, mobile);
        }

        String sms = "<#> " + code + " is your Sydavel sign-in code. Do not share it with anyone."
                + (appHash.isEmpty() ? "" : "\n" + appHash);
        LAST_SMS.put(mobile, sms);

        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("mobileNumber", mobile);
        answer.put("codeLength", CODE_LENGTH);
        return ApiServer.Reply.ok(answer);
    }

    /** The 10-digit Indian mobile number (first digit 6-9) in s, or null. */
    static String cleanMobile(String s) {
        if (s == null) {
            return null;
        }
        String digits = s.replaceAll("[\\s\\-()]", "");
        if (digits.startsWith("+91")) {
            digits = digits.substring(3);
        } else if (digits.length() == 12 && digits.startsWith("91")) {
            digits = digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return digits.matches("[6-9]\\d{9}") ? digits : null;
    }
}
