/*
 * Stand-in for PayU's PayuUtils: card helpers worked out locally from the card number
 * (issuer from the number's prefix, Luhn check, CVV length) and grouping of stored cards.
 */
package com.payu.india.Payu;

import android.content.Context;

import com.payu.india.Model.StoredCard;

import java.util.ArrayList;
import java.util.HashMap;

public class PayuUtils {

    private static final String[] SBI_MAESTRO_PREFIXES =
            {"504435", "504645", "504775", "504809", "504993", "600206", "603845", "622018"};

    /**
     * Issuer code of a card number or BIN: VISA, MAST, AMEX, DINR, JCB, LASER, DISCOVER, RUPAY,
     * MAES, SMAE (SBI Maestro), or CC when the prefix is unknown. Never null.
     */
    public String getIssuer(String cardNumber) {
        String n = cardNumber == null ? "" : cardNumber.replaceAll("[^0-9]", "");
        if (n.isEmpty()) {
            return "CC";
        }
        for (String prefix : SBI_MAESTRO_PREFIXES) {
            if (n.startsWith(prefix)) {
                return "SMAE";
            }
        }
        int two = prefix(n, 2);
        int three = prefix(n, 3);
        int four = prefix(n, 4);
        int six = prefix(n, 6);
        if (two == 34 || two == 37) {
            return "AMEX";
        }
        if ((three >= 300 && three <= 305) || three == 309 || two == 36 || two == 38 || two == 39) {
            return "DINR";
        }
        if (four >= 3528 && four <= 3589) {
            return "JCB";
        }
        if (four == 6304 || four == 6706 || four == 6709 || four == 6771) {
            return "LASER";
        }
        if (n.charAt(0) == '4') {
            return "VISA";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MAST";
        }
        if (three == 508 || four == 6521 || four == 6522 || (two == 60 && four != 6011)) {
            return "RUPAY";
        }
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649) || (six >= 622126 && six <= 622925)) {
            return "DISCOVER";
        }
        if (two == 50 || (two >= 56 && two <= 58) || n.charAt(0) == '6') {
            return "MAES";
        }
        return "CC";
    }

    /** Luhn check on a 12 to 19 digit card number. */
    public boolean validateCardNumber(String cardNumber) {
        if (cardNumber == null || !cardNumber.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int d = cardNumber.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /** AMEX takes 4 digits, SBI Maestro may have no CVV (0 to 4 digits), all others take 3. */
    public boolean validateCvv(String cardNumber, String cvv) {
        if (cvv == null || !cvv.matches("[0-9]*")) {
            return false;
        }
        String issuer = getIssuer(cardNumber);
        if (issuer.equals("SMAE")) {
            return cvv.length() <= 4;
        }
        return cvv.length() == (issuer.equals("AMEX") ? 4 : 3);
    }

    /** Groups stored cards; every card here is a plain stored card, under "store_card". */
    public HashMap<String, ArrayList<StoredCard>> getStoredCard(Context context, ArrayList<StoredCard> storedCards) {
        HashMap<String, ArrayList<StoredCard>> groups = new HashMap<>();
        ArrayList<StoredCard> storeCard = new ArrayList<>();
        if (storedCards != null) {
            storeCard.addAll(storedCards);
        }
        groups.put("store_card", storeCard);
        groups.put("one_click_card", new ArrayList<StoredCard>());
        return groups;
    }

    private static int prefix(String digits, int length) {
        return digits.length() >= length ? Integer.parseInt(digits.substring(0, length)) : -1;
    }
}
