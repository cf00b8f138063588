/*
 * Renders one access code of an AccessInfo as a row made of an optional "or" separator, an
 * optional SMS instruction and a tappable number whose action depends on the device. setData
 * chooses the action. With a calling SIM slot and telephony it wires a call, dial or SMS handler;
 * otherwise it wires a share handler that sends every code of the entry as text. Each handler logs
 * an analytics event. Only the call and SMS handlers notify the registered AccessCodeListener, and
 * the call, dial and SMS handlers set the stored flag that keeps the feature hint from animating
 * again.
 */
package in.sydavel.android.ui.accessinfo;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.util.GrowShrinkView;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SmsUtil;
import in.sydavel.android.util.TelephonyUtil;

public class AccessCodeWidget extends LinearLayout {
    private TextView orText;
    private TextView message;
    private View numberLayout;
    private TextView number;
    private TextView simNumber;
    /**
     * Animated hint around the number; it starts only while the stored flag shows no earlier call,
     * dial or SMS tap.
     */
    private GrowShrinkView featureHighlighter;
    /**
     * Read at click time, so it may be set before or after setData; while null, no one is
     * notified.
     */
    private AccessCodeListener accessCodeListener;

    public AccessCodeWidget(Context context) {
        this(context, null);
    }

    public AccessCodeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children direct children of this LinearLayout,
        // so the findViewById calls below search them.
        inflater.inflate(R.layout.access_code_widget, this, true);

        orText = (TextView) findViewById(R.id.orText);
        message = (TextView) findViewById(R.id.message);
        numberLayout = findViewById(R.id.numberLayout);
        number = (TextView) findViewById(R.id.number);
        simNumber = (TextView) findViewById(R.id.simNumber);
        featureHighlighter = (GrowShrinkView) findViewById(R.id.highlight);

        // Every optional part starts hidden and setData reveals what the given code needs; the SIM
        // badge uses INVISIBLE so it keeps its space.
        orText.setVisibility(GONE);
        message.setVisibility(GONE);
        numberLayout.setVisibility(GONE);
        simNumber.setVisibility(INVISIBLE);
        featureHighlighter.setVisibility(GONE);
    }

    /**
     * Same as the full setData, with the feature hint turned off.
     */
    public void setData(AccessInfo accessInfo, int position, String callingSimSlot, String accessInfoTabName) {
        setData(accessInfo, position, callingSimSlot, accessInfoTabName, false);
    }

    /**
     * position indexes accessInfo.getAccessCodes(), so it must be within that list's bounds;
     * callingSimSlot is a slot index as a string, or null, which forces the share action.
     */
    public void setData(AccessInfo accessInfo, int position, String callingSimSlot, String accessInfoTabName, boolean highlightFeature) {
        // Only the first code omits the separator: with three codes, rows 1 and 2 show the "or"
        // text above them.
        if (position == 0) {
            orText.setVisibility(GONE);
        } else {
            orText.setVisibility(VISIBLE);
        }

        // Reset on each call, so a badge from an earlier setData on this widget doesn't linger
        // when the slot below maps to nothing.
        simNumber.setVisibility(INVISIBLE);
        final AccessInfo.AccessCode code = accessInfo.getAccessCodes().get(position);
        // An SMS code gets an instruction line from its trimmed message (message " BAL " gives
        // "SMS 'BAL' TO"), and its number is shown as stored; other codes show the trimmed number
        // and no instruction line.
        if (code.type.equals(AccessInfo.AccessCode.TYPE_SMS)) {
            message.setText(String.format("SMS '%s' TO", code.message.trim()));
            message.setTextColor(getContext().getResources().getColor(R.color.accent));
            this.number.setText(code.number);
            message.setVisibility(VISIBLE);
        } else {
            message.setVisibility(GONE);
            this.number.setText(code.number.trim());
        }

        // Acting on the code needs both a chosen SIM slot and telephony support; without either,
        // the number becomes a share button.
        if (callingSimSlot != null && TelephonyUtil.getInstance(getContext()).hasTelephony()) {
            // The hint animates only when the caller asks for it and the stored flag is still
            // false, its default; stopHighlighter sets the flag after the first call, dial or SMS
            // tap.
            if (highlightFeature && !SharedPref.read(getContext(), "bcfu", false)) {
                featureHighlighter.startAnimating();
            }

            CompatTelephonyManager tm = CompatTelephonyHelper.getDefaultTelephonyManager(MyApplication.getAppContext());
            // The badge turns the zero-based slot into the SIM number the user sees: "0" shows 1
            // and "1" shows 2, while any other value leaves the badge invisible.
            if (tm.hasDualInterface()) {
                if (callingSimSlot.equals("0")) {
                    simNumber.setText("1");
                    simNumber.setVisibility(VISIBLE);
                } else if (callingSimSlot.equals("1")) {
                    simNumber.setText("2");
                    simNumber.setVisibility(VISIBLE);
                }
            }

            if (code.type.equals(AccessInfo.AccessCode.TYPE_SMS)) {
                showMessageButton(code, callingSimSlot, accessInfoTabName);
            } else {
                // Auto dial counts as on when the preference was never saved. With it on, the tap
                // places the call, through the slot's dial intent on dual-SIM devices or the plain
                // call path otherwise; with it off, the number only opens in the dialer.
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getResources().getString(R.string.pref_key_auto_dial), true)) {
                    showCallButton(code, callingSimSlot, tm.hasDualInterface() ? tm.getDialIntent(Integer.valueOf(callingSimSlot)) : null, accessInfoTabName);
                } else {
                    showDialButton(code, accessInfoTabName);
                }
            }

        } else {
            showShareButton(accessInfo);
        }

        // Revealed last, after the text, colours and click handler are in place.
        this.numberLayout.setVisibility(VISIBLE);
    }

    public void setAccessCodeListener(AccessCodeListener accessCodeListener) {
        this.accessCodeListener = accessCodeListener;
    }

    /**
     * Green number on the call background; a non-null dialIntent targets the chosen SIM, and null
     * falls back to the single-SIM call.
     */
    private void showCallButton(final AccessInfo.AccessCode code, final String callingSimSlot, final Intent dialIntent, final String accessInfoTabName) {
        number.setTextColor(getContext().getResources().getColor(R.color.green_100));
        numberLayout.setBackgroundResource(R.drawable.button_call_selector);
        this.numberLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (dialIntent != null) {
                    TelephonyUtil.callNumber(getContext(), dialIntent, code.number);
                } else {
                    TelephonyUtil.callNumber(getContext(), code.number);
                }

                if (accessCodeListener != null) {
                    accessCodeListener.onAccessCodeClicked();
                }
                ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", accessInfoTabName, code.id, null);
                // Records that the hint was used, so later setData calls with highlightFeature no
                // longer start it.
                stopHighlighter();
            }
        });
    }

    private void showMessageButton(final AccessInfo.AccessCode code, final String callingSimSlot, final String accessInfoTabName) {
        number.setTextColor(getContext().getResources().getColor(R.color.accent));
        numberLayout.setBackgroundResource(R.drawable.button_message_selector);
        this.numberLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The slot string is parsed into the SIM index for sending, so it must be numeric;
                // the listener and tracking run after the send request.
                SmsUtil.sendSMS(getContext(), code.number, code.message, Integer.valueOf(callingSimSlot));

                if (accessCodeListener != null) {
                    accessCodeListener.onAccessCodeClicked();
                }
                ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", accessInfoTabName, code.id, null);
                stopHighlighter();
            }
        });
    }

    /**
     * Used when no call is possible. The tap shares every code of the entry, not just this row's,
     * and neither notifies the listener nor touches the hint flag.
     */
    private void showShareButton(final AccessInfo accessInfo) {
        number.setTextColor(getContext().getResources().getColor(R.color.accent));
        numberLayout.setBackgroundResource(R.drawable.button_share_selector);
        this.numberLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                share(accessInfo);
                ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", "Share", accessInfo.getId(), null);
            }
        });
    }

    /**
     * Manual mode opens the dialer with the number and logs the event with " (Manual)" added to
     * the tab name; the listener isn't notified.
     */
    private void showDialButton(final AccessInfo.AccessCode code, final String accessInfoTabName) {
        number.setTextColor(getContext().getResources().getColor(R.color.green_100));
        numberLayout.setBackgroundResource(R.drawable.button_dial_selector);
        this.numberLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TelephonyUtil.dialNumber(getContext(), code.number);
                ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", accessInfoTabName + " (Manual)", code.id, null);
                stopHighlighter();
            }
        });
    }

    /**
     * The flag write is what keeps future rows from starting the hint; clearAnimation acts only on
     * this widget's highlighter.
     */
    private void stopHighlighter() {
        SharedPref.write(getContext(), "bcfu", true);
        featureHighlighter.clearAnimation();
    }

    private void share(AccessInfo accessInfo) {
        StringBuilder codesSb = new StringBuilder();
        for (AccessInfo.AccessCode code : accessInfo.getAccessCodes()) {
            // The separator goes before every code but the first, so codes A and B give "A OR B"
            // and a single code gives just its text.
            if (codesSb.length() > 0) {
                codesSb.append(" OR ");
            }
            codesSb.append(code.toString());
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // The subject and the chooser title both depend on whether the entry is self care or
        // customer care.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, accessInfo.getType().equals(AccessInfo.TYPE_SELF_CARE) ? "USSD code" : "Customer care number");

        // The text holds the title, the joined codes, the selected service's long name and the
        // circle's short name, then a link built from the entry id.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s: %s (%s / %s). Find more at %s",
                        accessInfo.getTitle(),
                        codesSb.toString(),
                        PrefsHelper.getService(getContext()).getLongName(),
                        PrefsHelper.getCircle(getContext()).getShortName(),
                        String.format("http://www.tariffs.example/help/fbshare/%s", accessInfo.getId())
                )
        );

        // The chooser lets the user pick any app that accepts a plain-text send.
        getContext().startActivity(Intent.createChooser(sendIntent, accessInfo.getType().equals(AccessInfo.TYPE_SELF_CARE) ? "Share USSD Code" : "Share customer care number"));
    }
}
