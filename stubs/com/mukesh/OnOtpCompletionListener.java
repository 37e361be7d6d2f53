package com.mukesh;

/**
 * Stands in for the OtpView library's listener (com.mukesh:otpview, on no registry here).
 */
public interface OnOtpCompletionListener {

    void onOtpCompleted(String otp);
}
