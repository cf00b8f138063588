/*
 * Turns retrieved SMS broadcasts into one-time codes for an OtpListener. onReceive acts only on
 * the action SmsRetrieverHelper names as retrieved. On the success status it scans the message
 * text for a code, and on the timeout status it signals failure; any other status is ignored.
 */
package com.lansaro.android.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BroadcastReceiver that extracts OTP codes from retrieved SMS messages
 * and reports them to a listener.
 */
final class OtpSmsReceiver extends BroadcastReceiver {
  private static final Pattern otpIsPattern = Pattern.compile("OTP is ([\\d]+)");
  private static final Pattern otpColonPattern = Pattern.compile("OTP: ([\\d]+)");
  private OtpListener listener;

  public OtpSmsReceiver(OtpListener otpListener) {
    this.listener = otpListener;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (SmsRetrieverHelper.getRetrievedAction().equals(intent.getAction())) {
      final Bundle extras = intent.getExtras();
      final int exeStatus = SmsRetrieverHelper.getStatusCode(extras);

      if (exeStatus == SmsRetrieverHelper.getSuccessCode()) {
        final String smsMessage = SmsRetrieverHelper.getMessage(extras);

        String optVal = null;
        // The "OTP is" form is tried first, and "OTP: " only if the first finds nothing. For "Your
        // OTP is 482913", group 1 is "482913". A message matching neither form produces no
        // callback at all.
        Matcher matcher = otpIsPattern.matcher(smsMessage);
        if (matcher.find()) {
          optVal = matcher.group(1);
        } else {
          matcher = otpColonPattern.matcher(smsMessage);
          if (matcher.find()) {
            optVal = matcher.group(1);
          }
        }

        if (listener != null && optVal != null) {
          listener.onOtpReceived(optVal);
        }

      } else if (exeStatus == SmsRetrieverHelper.getTimeoutCode()) {
        // Waiting for the SMS timed out
        if (listener != null) {
          listener.onOtpFailure();
        }
      }
    }
  }

  interface OtpListener {
    void onOtpReceived(String otp);
    void onOtpFailure();
  }
}
