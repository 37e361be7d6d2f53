/*
 * Callback pair reporting whether a flow succeeded or was cancelled.
 */
package com.calralor.interfaces;

public interface OnAgreementSuccessListner {
    void onSuccess();

    void onCancel();

}
