/*
 * Stand-in for PayU's PaymentPostParams: checks the payment params and, when they are complete
 * and the card details are valid (Luhn, expiry, CVV), builds the form post for the PayU payment
 * page with code 0; otherwise answers a non-zero code and the reason.
 */
package com.payu.india.PostParams;

import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PostData;
import com.payu.india.Payu.PayuUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class PaymentPostParams {

    private static final int MISSING_PARAMETER = 1;
    private static final int INVALID_PARAMETER = 2;

    private final PaymentParams params;
    private final String paymentMode;
    private final PayuUtils utils = new PayuUtils();

    public PaymentPostParams(PaymentParams params, String paymentMode) {
        this.params = params;
        this.paymentMode = paymentMode;
    }

    public PostData getPaymentPostParams() {
        if (params == null) {
            return error(MISSING_PARAMETER, "Payment params are missing");
        }
        if (isEmpty(paymentMode)) {
            return error(MISSING_PARAMETER, "Mandatory param payment mode is missing");
        }
        String[][] required = {
                {"key", params.getKey()}, {"txnid", params.getTxnId()}, {"amount", params.getAmount()},
                {"productinfo", params.getProductInfo()}, {"firstname", params.getFirstName()},
                {"email", params.getEmail()}, {"surl", params.getSurl()}, {"furl", params.getFurl()},
                {"hash", params.getHash()}};
        for (String[] pair : required) {
            if (isEmpty(pair[1])) {
                return error(MISSING_PARAMETER, "Mandatory param " + pair[0] + " is missing");
            }
        }
        try {
            if (Double.parseDouble(params.getAmount().trim()) <= 0) {
                return error(INVALID_PARAMETER, "Invalid amount");
            }
        } catch (NumberFormatException e) {
            return error(INVALID_PARAMETER, "Invalid amount");
        }

        StringBuilder sb = new StringBuilder();
        for (String[] pair : required) {
            add(sb, pair[0], pair[1]);
        }
        add(sb, "udf1", params.getUdf1());
        add(sb, "udf2", params.getUdf2());
        add(sb, "udf3", params.getUdf3());
        add(sb, "udf4", params.getUdf4());
        add(sb, "udf5", params.getUdf5());
        add(sb, "phone", params.getPhone());
        add(sb, "user_credentials", params.getUserCredentials());

        if (paymentMode.equals("CC")) {
            String cardError = addCard(sb);
            if (cardError != null) {
                return error(INVALID_PARAMETER, cardError);
            }
        } else if (paymentMode.equals("PAYU_MONEY")) {
            add(sb, "pg", "wallet");
            add(sb, "bankcode", "payuw");
        } else {
            add(sb, "pg", paymentMode);
        }
        PostData postData = new PostData();
        postData.setCode(0);
        postData.setResult(sb.toString());
        return postData;
    }

    /** Adds the card fields, or returns why the card details cannot be used. */
    private String addCard(StringBuilder sb) {
        add(sb, "pg", "CC");
        add(sb, "bankcode", "CC");
        String token = params.getCardToken();
        String cvv = params.getCvv();
        if (!isEmpty(token)) {
            if (isEmpty(params.getUserCredentials())) {
                return "User credentials are missing for the stored card";
            }
            add(sb, "store_card_token", token);
            add(sb, "ccvv", cvv);
            add(sb, "ccexpmon", params.getExpiryMonth());
            add(sb, "ccexpyr", params.getExpiryYear());
            return null;
        }
        String number = params.getCardNumber();
        if (!utils.validateCardNumber(number)) {
            return "Invalid card number";
        }
        boolean sbiMaestro = utils.getIssuer(number).equals("SMAE");
        if (!sbiMaestro) {
            if (!validExpiry(params.getExpiryMonth(), params.getExpiryYear())) {
                return "Invalid expiry date";
            }
            if (!utils.validateCvv(number, cvv == null ? "" : cvv)) {
                return "Invalid CVV";
            }
        }
        add(sb, "ccnum", number);
        add(sb, "ccname", params.getNameOnCard());
        add(sb, "ccvv", cvv);
        add(sb, "ccexpmon", params.getExpiryMonth());
        add(sb, "ccexpyr", params.getExpiryYear());
        if (params.getStoreCard() == 1) {
            add(sb, "store_card", "1");
            add(sb, "card_name", params.getCardName());
        }
        if (params.getEnableOneClickPayment() == 1) {
            add(sb, "one_click_checkout", "1");
        }
        return null;
    }

    /** Month 1-12 and a four-digit year, not before the current month. */
    private static boolean validExpiry(String month, String year) {
        try {
            int m = Integer.parseInt(month.trim());
            int y = Integer.parseInt(year.trim());
            if (m < 1 || m > 12 || year.trim().length() != 4) {
                return false;
            }
            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR);
            return y > thisYear || (y == thisYear && m >= now.get(Calendar.MONTH) + 1);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static PostData error(int code, String message) {
        PostData postData = new PostData();
        postData.setCode(code);
        postData.setResult(message);
        return postData;
    }

    private static void add(StringBuilder sb, String name, String value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        try {
            sb.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(name).append('=').append(value);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
