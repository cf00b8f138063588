package in.sydavel.android.otplogin;

/**
 * Callback interface for asynchronous SMS detection by receiving OTP SMS.
 *
 */
public interface OtpReceivedInterface {

    /**
     * Called when the OTP has been received.
     * @param otp verification code
     */
    void onOtpReceived(String otp);

    /**
     * Called when waiting to receive the OTP has timed out.
     */
    void onOtpTimeout();
}
