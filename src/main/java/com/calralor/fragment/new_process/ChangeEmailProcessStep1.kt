/*
 * First step of the change-email flow. It shows the signed-in user's current email and, when Next
 * passes validation, asks the web service (call 38) to email a verification code. A status 1 reply
 * stores globalPassword, and once the OTP view is filled in, the MD5 hash of the entered code is
 * compared with it. A match replaces this fragment with step two. A Realm instance is opened with
 * each view and closed in onDestroyView.
 */
package com.calralor.fragment.new_process

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.calralor.AppConstant
import com.calralor.R
import com.calralor.model.Attributes
import com.calralor.model.User
import com.calralor.utility.Utility
import com.calralor.utility.Utils
import com.calralor.utility.Validation
import com.calralor.ws.WebserviceWrapper
import com.calralor.ws.helper.ResponseHandler
import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView

import io.realm.Realm

import java.net.SocketTimeoutException
import java.net.UnknownHostException

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChangeEmailProcessStep1 : Fragment(), View.OnClickListener,
    WebserviceWrapper.WebserviceResponse {

    private var TAG = "ChangeEmailProcessStep1"
    private var param1: String? = null
    private var param2: String? = null
    private var idEtCurrentEmailAddress: EditText? = null
    private var idEtCurrentEmailAddressLabel: TextInputLayout? = null
    private var idLLCurrentEmailAddressVerify: LinearLayout? = null
    private var realm: Realm? = null

    private var pin_view: OtpView? = null


    private var user: User? = null
    /**
     * Set only by a status 1 reply to call 38, and compared against the hash of each completed
     * code in checkIsPinValid.
     */
    private var globalPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =
            inflater.inflate(R.layout.fragment_change_email_process_step_one, container, false)
        // Opened per created view and released in onDestroyView, so each view owns exactly one
        // instance.
        realm = Realm.getDefaultInstance()

        user = Utils.getLoginUserV2()
        // finish() does not end this method: the views below are still bound, and the email field
        // receives user?.email, which is null here.
        if (user == null) {
            activity?.finish()
        }

        val idBtnNext = rootView.findViewById(R.id.idBtnNext) as Button
        idEtCurrentEmailAddress = rootView.findViewById(R.id.idEtCurrentEmailAddress) as EditText
        idLLCurrentEmailAddressVerify =
            rootView.findViewById(R.id.idLLCurrentEmailAddressVerify) as LinearLayout
        pin_view = rootView.findViewById(R.id.idPinCurrentEmail) as OtpView
        idEtCurrentEmailAddressLabel =
            rootView.findViewById(R.id.idEtCurrentEmailAddressLabel) as TextInputLayout

        // Filling every OTP box starts the check on its own; no button press is needed.
        pin_view!!.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(s: String?) {
                checkIsPinValid(s)
            }
        })

        idEtCurrentEmailAddress!!.setText(user?.email)

        idBtnNext.setOnClickListener(this)
        return rootView
    }

    override fun onDestroyView() {
        realm?.close()
        realm = null
        super.onDestroyView()
    }

    /**
     * Passes the field, its label and its parent to Validation for error display, together with
     * the values 10 and 64.
     */
    private fun isValidate(): Boolean {
        return Validation.chkEmailAddressWithEditTextError(
            activity,
            idEtCurrentEmailAddress,
            idEtCurrentEmailAddressLabel,
            idEtCurrentEmailAddress?.parent as? ViewGroup,
            10,
            64
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.idBtnNext -> {
                if (isValidate()) {
                    // The code entry row is shown before the request is sent, so it stays visible
                    // even if sending fails or the device is offline.
                    idLLCurrentEmailAddressVerify?.visibility = View.VISIBLE
                    sendOTPToEmail(idEtCurrentEmailAddress?.text.toString())
                }

            }
        }
    }

    private fun sendOTPToEmail(email_address: String) {
        Utils.hideSoftKeyboard(activity)
        val webservicewrapper: WebserviceWrapper
        // 38: API code for sending the verification code to the email address
        val webserviceArray: Array<Int> = arrayOf(38)
        val attributes: Attributes = Attributes()
        attributes.email = email_address
        attributes.status = 0

        // When offline, no request is made and no progress dialog is shown; the user only sees the
        // network popup.
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(
                    activity, "Sending verification code to your email..."
                )
                webservicewrapper = WebserviceWrapper(
                    activity,
                    attributes,
                    this, true
                )
                webservicewrapper.WebserviceCaller().execute(*webserviceArray)
            } catch (e: Exception) {
                // If building or starting the call throws, the dialog is closed here, because no
                // response will arrive to close it.
                Utility.dismissProgressDialog()
                Log.e(TAG, "" + e.toString())
            }
        } else {
            Utils.showSingleButtonPopupWindow(
                activity,
                "Make sure network connection is ON."
            )
        }
    }

    /**
     * Routes by the request code given to execute: only 38 is handled and other codes are ignored.
     * Exceptions thrown while handling are logged so they do not reach the caller.
     */
    override fun onResponse(what: Int, obj: Any?, errorMessage: Exception?) {
        when (what) {
            38 -> {
                try {
                    onResponseEmailVerification(obj, errorMessage)
                } catch (error: Exception) {
                    Log.e(TAG, "onResponse Exception : " + error.toString())
                }
            }
        }
    }

    /**
     * Closes the progress dialog first. A reply object shows its message and stores globalPassword
     * only on status 1. A null reply with an error picks a message by exception type, and having
     * neither shows the network message. Any exception here, such as obj not being a
     * ResponseHandler, shows an authentication failure popup.
     */
    private fun onResponseEmailVerification(obj: Any?, error: Exception?) {
        Utility.dismissProgressDialog()
        try {
            if (obj != null) {
                var responseMessage = obj as ResponseHandler
                // Statuses other than 0 and 1 show no popup and leave globalPassword unchanged.
                if (responseMessage.status == 0) {
                    Utils.showSingleButtonPopupWindow(activity, responseMessage.responseMessage)
                } else if (responseMessage.status == 1) {
                    globalPassword = responseMessage.globalPassword
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        responseMessage.responseMessage
                    )
                }
            } else if (error != null) {
                // Only the unreachable-host case is also appended to the app log, besides the
                // popup.
                if (error is UnknownHostException) {
                    Utils.appendLog(
                        activity, TAG,
                        TAG + " Server unreachable: " + error.message, AppConstant.COLOR_BLUE
                    )
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Make sure network connection is ON."
                    )
                } else if (error is SocketTimeoutException)
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Connection time out, please try again."
                    )
                else
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Something went wrong, please try again."
                    )
            }
            // Covers a call that produced neither a reply nor an error.
            if (error == null && obj == null) {
                Utils.showSingleButtonPopupWindow(
                    activity,
                    "Make sure network connection is ON."
                )
            }
        } catch (e: Exception) {
            Utils.showSingleButtonPopupWindow(
                activity,
                " Authentication failed"
            )
            e.printStackTrace()
        }
    }

    private fun checkIsPinValid(s: String?) {
        // Letter case is ignored when globalPassword is compared with the hash of the entered
        // code.
        if (globalPassword.equals(Utils.MD5_Hash(s), true)) {
            Utils.hideSoftKeyboard(activity)
            // Uses replace without a back stack entry, so step one is removed and system Back does
            // not return to it.
            fragmentManager?.beginTransaction()
                ?.replace(
                    R.id.fragment_container, ChangeEmailProcessStep2(),
                    ChangeEmailProcessStep2::class.java.name
                )?.commit()
        } else {
            (activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
            // After the 100 ms vibration, a mismatch shows the wrong-code popup and is logged, and
            // the fragment stays on step one for another attempt.
            Utils.showSingleButtonPopupWindow(activity, getString(R.string.wrong_code))
            Utils.appendLog(
                activity, TAG, TAG + " Ver. code mismatch",
                AppConstant.COLOR_GREEN
            )
        }
    }
}
