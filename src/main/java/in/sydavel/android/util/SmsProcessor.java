package in.sydavel.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.data.model.RechargeHistory;
import in.sydavel.android.data.model.SMSPatternInfo;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.LiveBalanceConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches operator messages against the patterns kept in Firebase under "smsPatterns" (one
 * SMSPatternInfo per child; the child key, when numeric, is the pattern id) and acts on the first
 * pattern that fits:
 * <ul>
 * <li>type "recharge": the message becomes a RechargeHistory under
 * users/{uid}/rechargeMessages/{UniqueHashGenerator hash of the text};</li>
 * <li>type "balance": the balances it reports are handed to SmsBalanceProcessingService (live SMS
 * only). USSD replies go through the same patterns, see parseBalance.</li>
 * </ul>
 * senderPattern and messagePattern are regular expressions, searched case-insensitively (find, not
 * matches) in the sender address and the text. An empty senderPattern fits any sender, including a
 * USSD reply, which has none. The values are taken from named groups of messagePattern:
 * recharge: amount, validity, validityUnit, rechargeDate, expiryDate (dates in a form DateUtil
 * knows), service (an operator name, used when the SIM is unknown); balance: talktimeBalance,
 * dataBalance, dataBalanceUnit, smsBalance. Every group is optional.
 * <p/>
 * Reading the patterns waits for Firebase, so call this off the main thread.
 */
public class SmsProcessor {
    private static final String LOG_TAG = SmsProcessor.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String PATTERN_TYPE_RECHARGE = "recharge";
    public static final String PATTERN_TYPE_BALANCE = "balance";

    private static final String GROUP_AMOUNT = "amount";
    private static final String GROUP_VALIDITY = "validity";
    private static final String GROUP_VALIDITY_UNIT = "validityUnit";
    private static final String GROUP_RECHARGE_DATE = "rechargeDate";
    private static final String GROUP_EXPIRY_DATE = "expiryDate";
    private static final String GROUP_SERVICE = "service";
    private static final String GROUP_TALKTIME_BALANCE = "talktimeBalance";
    private static final String GROUP_DATA_BALANCE = "dataBalance";
    private static final String GROUP_DATA_BALANCE_UNIT = "dataBalanceUnit";
    private static final String GROUP_SMS_BALANCE = "smsBalance";

    /**
     * Extras SmsBalanceProcessingService reads.
     */
    public static final String EXTRA_SERVICE = "in.sydavel.android.extras.service";
    public static final String EXTRA_CIRCLE = "in.sydavel.android.extras.circle";
    public static final String EXTRA_DATA_BALANCE = "in.sydavel.extras.dataBalance";
    public static final String EXTRA_DATA_BALANCE_UNIT = "in.sydavel.extras.dataBalanceUnit";
    public static final String EXTRA_TALKTIME_BALANCE = "in.sydavel.extras.talktimeBalance";
    public static final String EXTRA_TALKTIME_BALANCE_UNIT = "in.sydavel.extras.talktimeBalanceUnit";
    public static final String EXTRA_SMS_BALANCE = "in.sydavel.extras.smsBalance";

    private static final String VALIDITY_UNIT_DAYS = "days";
    private static final String VALIDITY_UNIT_HOURS = "hours";
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

    private static final long FIREBASE_READ_TIMEOUT_SECS = 15;
    /**
     * Loaded patterns are reused for an hour; after a failed load the next try waits a minute, so
     * an inbox scan without a connection does not wait on every message.
     */
    private static final long PATTERNS_MAX_AGE_MS = 60 * 60 * 1000L;
    private static final long PATTERNS_RETRY_MS = 60 * 1000L;

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(?:\\.\\d+)?");
    private static final Pattern TIME_FIELDS = Pattern.compile("[HhKk]");

    private static List<SmsPattern> sPatterns = Collections.emptyList();
    private static long sPatternsLoadedAt;
    private static long sPatternsFailedAt;

    /**
     * One compiled smsPatterns entry.
     */
    private static class SmsPattern {
        int id;
        String type;
        Pattern senderPattern;
        Pattern messagePattern;

        boolean fitsSender(String address) {
            if (senderPattern == null) {
                return true;
            }
            return address != null && senderPattern.matcher(address).find();
        }
    }

    /**
     * Handles one message. simId is the SimInfo id of the receiving SIM (null when unknown),
     * timestampMs the message time in epoch milliseconds as text, fromInbox true for messages read
     * from the inbox rather than just received. Returns true when the message matched a recharge
     * pattern and was stored in the user's recharge history.
     */
    public static boolean process(Context context, String simId, String address, String body,
                                  String timestampMs, boolean fromInbox) {
        if (body == null || body.trim().isEmpty()) {
            return false;
        }
        long smsTime = parseTimestamp(timestampMs);

        for (SmsPattern pattern : getPatterns()) {
            if (!pattern.fitsSender(address)) {
                continue;
            }
            Matcher matcher = pattern.messagePattern.matcher(body);
            if (!matcher.find()) {
                continue;
            }
            if (PATTERN_TYPE_RECHARGE.equalsIgnoreCase(pattern.type)) {
                return saveRechargeHistory(context, simId, address, body, smsTime, matcher);
            }
            if (PATTERN_TYPE_BALANCE.equalsIgnoreCase(pattern.type)) {
                // An old balance SMS in the inbox says nothing about the balance now.
                if (!fromInbox) {
                    Bundle balance = readBalance(matcher);
                    if (balance != null) {
                        forwardBalance(context, simId, balance);
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the balances from a balance reply, SMS or USSD (address null), with the "balance"
     * patterns. Returns the SmsBalanceProcessingService extras found (talktime, data, SMS balance)
     * plus LiveBalanceConstants.PATTERN_ID, or null when no balance pattern matched.
     */
    public static Bundle parseBalance(Context context, String address, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (SmsPattern pattern : getPatterns()) {
            if (!PATTERN_TYPE_BALANCE.equalsIgnoreCase(pattern.type) || !pattern.fitsSender(address)) {
                continue;
            }
            Matcher matcher = pattern.messagePattern.matcher(text);
            if (matcher.find()) {
                Bundle balance = readBalance(matcher);
                if (balance != null) {
                    balance.putInt(LiveBalanceConstants.PATTERN_ID, pattern.id);
                    return balance;
                }
            }
        }
        return null;
    }

    private static Bundle readBalance(Matcher matcher) {
        Bundle balance = new Bundle();
        Double talktime = parseAmount(optGroup(matcher, GROUP_TALKTIME_BALANCE));
        if (talktime != null) {
            balance.putDouble(EXTRA_TALKTIME_BALANCE, talktime);
            balance.putString(EXTRA_TALKTIME_BALANCE_UNIT, "INR");
        }
        Double data = parseAmount(optGroup(matcher, GROUP_DATA_BALANCE));
        if (data != null) {
            String unit = optGroup(matcher, GROUP_DATA_BALANCE_UNIT);
            balance.putDouble(EXTRA_DATA_BALANCE, data);
            balance.putString(EXTRA_DATA_BALANCE_UNIT, unit != null ? unit.trim() : "MB");
        }
        Double sms = parseAmount(optGroup(matcher, GROUP_SMS_BALANCE));
        if (sms != null) {
            balance.putDouble(EXTRA_SMS_BALANCE, sms);
        }
        return balance.isEmpty() ? null : balance;
    }

    private static void forwardBalance(Context context, String simId, Bundle balance) {
        Intent intent = new Intent(context, SmsBalanceProcessingService.class);
        intent.putExtras(balance);
        SimInfo simInfo = simId != null ? SimInfo.fromSimId(simId, context) : null;
        if (simInfo != null) {
            if (simInfo.getService() != null) {
                intent.putExtra(EXTRA_SERVICE, simInfo.getService().name());
            }
            if (simInfo.getCircle() != null) {
                intent.putExtra(EXTRA_CIRCLE, simInfo.getCircle().name());
            }
        }
        try {
            context.startService(intent);
        } catch (Exception e) {
            // Background start not allowed; the balance is simply not updated.
            Logger.getInstance().saveException("SP forwardBalance " + e.getMessage());
        }
    }

    private static boolean saveRechargeHistory(Context context, String simId, String address,
                                               String body, long smsTime, Matcher matcher) {
        try {
            // Recharge history lives under the signed-in user only.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        RechargeHistory history = new RechargeHistory();
        history.smsText = body;
        history.senderId = address;
        history.simId = simId;
        history.creationDate = System.currentTimeMillis();

        SimInfo simInfo = simId != null ? SimInfo.fromSimId(simId, context) : null;
        if (simInfo != null) {
            history.service = simInfo.getService() != null ? simInfo.getService().name() : null;
            history.circle = simInfo.getCircle() != null ? simInfo.getCircle().name() : null;
        }
        if (history.service == null) {
            ServiceEnum service = SimUtil.getInstance(context).getService(optGroup(matcher, GROUP_SERVICE));
            if (service != null) {
                history.service = service.name();
            }
        }

        Double amount = parseAmount(optGroup(matcher, GROUP_AMOUNT));
        if (amount != null) {
            history.rechargeAmount = amount;
        }

        long rechargeDate = parseDate(optGroup(matcher, GROUP_RECHARGE_DATE), smsTime, false);
        history.rechargeDate = rechargeDate != 0 ? rechargeDate : smsTime;

        Double validity = parseAmount(optGroup(matcher, GROUP_VALIDITY));
        String validityUnit = optGroup(matcher, GROUP_VALIDITY_UNIT);
        if (validity != null) {
            if (validityUnit != null && validityUnit.trim().toLowerCase(Locale.ENGLISH).matches("(?:hour|hr)s?\\.?")) {
                history.validity = validity;
                history.validityUnit = VALIDITY_UNIT_HOURS;
            } else {
                // Weeks, months and years are counted in days, as the history screen shows days.
                Double days = validityUnit != null
                        ? new ValidityDaysUtil().getValidityDays(validity + " " + validityUnit.trim())
                        : validity;
                if (days != null) {
                    history.validity = days;
                    history.validityUnit = VALIDITY_UNIT_DAYS;
                }
            }
        }

        long expiryDate = parseDate(optGroup(matcher, GROUP_EXPIRY_DATE), history.rechargeDate, true);
        if (expiryDate != 0) {
            history.expiryDate = expiryDate;
        } else if (VALIDITY_UNIT_HOURS.equals(history.validityUnit)) {
            history.expiryDate = history.rechargeDate + Math.round(history.validity * HOUR_IN_MILLIS);
        } else if (VALIDITY_UNIT_DAYS.equals(history.validityUnit) && history.validity >= 1) {
            // The recharge day counts as the first day: 28 days from the 1st expire at the end of
            // the 28th.
            history.expiryDate = startOfDay(history.rechargeDate)
                    + Math.round(history.validity) * DAY_IN_MILLIS - 1000;
        }
        // The history screen reads validityUnit whenever there is an expiry date.
        if (history.expiryDate != 0 && history.validityUnit == null) {
            history.validityUnit = VALIDITY_UNIT_DAYS;
        }

        try {
            String key = UniqueHashGenerator.generate(body);
            final DatabaseReference ref = FirebaseManager.getInstance().getFirebaseUserRef()
                    .child("rechargeMessages").child(key);

            // A message seen again keeps the reminder choice the user made for it; the stored choice
            // is read before the record is written.
            final RechargeHistory record = history;
            ref.child("reminderEnabled").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot stored) {
                    Object reminder = stored.getValue();
                    record.reminderEnabled = reminder instanceof Boolean ? (Boolean) reminder : true;
                    // The history screen orders by priority, so the newest recharge comes first.
                    ref.setValue(record, -record.rechargeDate);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Logger.getInstance().saveException("SP saveRechargeHistory " + error.getMessage());
                }
            });
            FirebaseManager.getInstance().setPendingWrite();
            return true;
        } catch (Exception e) {
            if (DEBUG) Log.e(LOG_TAG, "saveRechargeHistory() failed", e);
            Logger.getInstance().saveException("SP saveRechargeHistory " + e.getMessage());
            return false;
        }
    }

    /**
     * The compiled smsPatterns, in key order; empty when they cannot be read.
     */
    private static synchronized List<SmsPattern> getPatterns() {
        long now = System.currentTimeMillis();
        if (!sPatterns.isEmpty() && now - sPatternsLoadedAt < PATTERNS_MAX_AGE_MS) {
            return sPatterns;
        }
        // On the main thread nothing can be loaded (see readOnce), so that is not a failure.
        if (now - sPatternsFailedAt < PATTERNS_RETRY_MS || Looper.myLooper() == Looper.getMainLooper()) {
            return sPatterns;
        }

        DataSnapshot snapshot = null;
        try {
            snapshot = readOnce(FirebaseManager.getInstance().getFirebase().child("smsPatterns"));
        } catch (Exception e) {
            // Firebase is not set up in this process.
        }
        if (snapshot == null || !snapshot.exists()) {
            sPatternsFailedAt = now;
            Logger.getInstance().saveInfo("SP smsPatterns not available");
            return sPatterns;
        }

        List<SmsPattern> patterns = new ArrayList<>();
        int index = 0;
        for (DataSnapshot child : snapshot.getChildren()) {
            int id = index++;
            try {
                id = Integer.parseInt(child.getKey());
            } catch (NumberFormatException e) {
                // Named keys are numbered by position.
            }
            try {
                SMSPatternInfo info = child.getValue(SMSPatternInfo.class);
                if (info == null || info.getMessagePattern() == null || info.getMessagePattern().isEmpty()) {
                    continue;
                }
                SmsPattern pattern = new SmsPattern();
                pattern.id = id;
                pattern.type = info.getType();
                pattern.messagePattern = Pattern.compile(info.getMessagePattern(), Pattern.CASE_INSENSITIVE);
                if (info.getSenderPattern() != null && !info.getSenderPattern().isEmpty()) {
                    pattern.senderPattern = Pattern.compile(info.getSenderPattern(), Pattern.CASE_INSENSITIVE);
                }
                patterns.add(pattern);
            } catch (PatternSyntaxException e) {
                Logger.getInstance().saveError("SP bad pattern " + id);
            } catch (Exception e) {
                Logger.getInstance().saveError("SP bad smsPatterns entry " + id);
            }
        }
        sPatterns = Collections.unmodifiableList(patterns);
        sPatternsLoadedAt = now;
        sPatternsFailedAt = patterns.isEmpty() ? now : 0;
        return sPatterns;
    }

    /**
     * Reads a location once and waits for the answer. Firebase answers on the main thread, so on
     * the main thread this cannot wait and returns null, as it does on a timeout or cancel.
     */
    private static DataSnapshot readOnce(Query query) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<DataSnapshot> result = new AtomicReference<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result.set(dataSnapshot);
                latch.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                latch.countDown();
            }
        });
        try {
            latch.await(FIREBASE_READ_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    private static String optGroup(Matcher matcher, String name) {
        try {
            String value = matcher.group(name);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (IllegalArgumentException e) {
            // The pattern has no group of that name.
            return null;
        }
    }

    /**
     * "1,499.00" gives 1499.0, "Rs.49" gives 49.0, "zero" gives 0.0; no number gives null.
     */
    private static Double parseAmount(String text) {
        if (text == null) {
            return null;
        }
        if ("zero".equalsIgnoreCase(text.trim())) {
            return 0.0;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(text.replace(",", ""));
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static long parseTimestamp(String timestampMs) {
        try {
            return Long.parseLong(timestampMs.trim());
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Parses a date from a message with the format DateUtil finds for it; 0 when none fits. A date
     * without a year takes the year of reference, moved by a year when that puts a recharge date
     * after the message or an expiry date before the recharge. A date without a time is taken at
     * the start of the day, or at its end for an expiry date.
     */
    private static long parseDate(String text, long reference, boolean isExpiry) {
        if (text == null) {
            return 0;
        }
        String format = DateUtil.getDateFormat(text);
        if (format == null) {
            return 0;
        }
        Date date;
        try {
            date = new SimpleDateFormat(format, Locale.ENGLISH).parse(text);
        } catch (ParseException | IllegalArgumentException e) {
            return 0;
        }
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (!TIME_FIELDS.matcher(format).find() && isExpiry) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (!format.contains("y")) {
            Calendar ref = Calendar.getInstance();
            ref.setTimeInMillis(reference);
            calendar.set(Calendar.YEAR, ref.get(Calendar.YEAR));
            if (isExpiry && calendar.getTimeInMillis() < reference - DAY_IN_MILLIS) {
                calendar.add(Calendar.YEAR, 1);
            } else if (!isExpiry && calendar.getTimeInMillis() > reference + DAY_IN_MILLIS) {
                calendar.add(Calendar.YEAR, -1);
            }
        }
        return calendar.getTimeInMillis();
    }

    private static long startOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
