/*
 * Runs the second step of changing the signed-in user's email. Next validates the typed address
 * and asks the server to mail a code (request 38). The hash in that reply is kept and checked
 * locally against the PIN once it is fully entered. A match sends request 40, and its success
 * writes the new address into the stored Realm user. The fields globalPassword and pendingEmail
 * carry state between these steps, so a code request must come before the PIN check.
 */
package com.calralor.fragment.new_process

import android.app.Dialog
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
import com.calralor.interfaces.OnDoubleButtonDialogClickListener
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

/**
 * Bundle keys under which onCreate reads the two optional string arguments into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChangeEmailProcessStep2 : Fragment(), View.OnClickListener, WebserviceWrapper.WebserviceResponse {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Opened in onCreateView and closed in onDestroyView; the success handler writes the new
     * address through it.
     */
    private var realm: Realm? = null
    /**
     * Logged-in user from Utils.getLoginUserV2; its current email is sent as the account
     * identifier in both requests.
     */
    private var user: User? = null
    private var TAG = "ChangeEmailProcessStep2"
    /**
     * Section made visible only after a code request reply with status 1.
     */
    private var idLLNewEmailAddressVerify: LinearLayout? = null
    private var idEtEmailAddressLabel: TextInputLayout? = null
    private var idEtNewEmailAddress: EditText? = null

    private var pin_view: OtpView? = null

    /**
     * Hash returned with the code request reply; it is cleared before each new request and
     * compared with the hashed PIN in checkIsPinValid.
     */
    private var globalPassword: String? = null

    /**
     * Address captured when the code is requested and reused for the confirm request and the Realm
     * update, so later edits to the field do not change what gets confirmed.
     */
    private var pendingEmail: String? = null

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

        val view = inflater.inflate(
            R.layout.fragment_change_email_process_step_two,
            container, false
        )

        // Paired with the close in onDestroyView.
        realm = Realm.getDefaultInstance()
        user = Utils.getLoginUserV2()

        // Without a signed-in user there is no current email to send, so the host activity is
        // closed.
        if (user == null) {
            activity?.finish()
        }

        idLLNewEmailAddressVerify = view.findViewById<View>(com.calralor.R.id.idLLNewEmailAddressVerify) as LinearLayout
        idEtEmailAddressLabel = view.findViewById<View>(com.calralor.R.id.idEtEmailAddressLabel) as TextInputLayout
        idEtNewEmailAddress = view.findViewById<View>(com.calralor.R.id.idEtNewEmailAddress) as EditText

        pin_view = view.findViewById<View>(R.id.idPinNewEmail) as OtpView

        val idBtnNext: Button = view.findViewById<View>(R.id.idBtnNext) as Button
        // Filling every PIN digit triggers the local check directly; no button press is involved
        // in this step.
        pin_view!!.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otp: String?) {
                checkIsPinValid(otp)
            }
        })

        idBtnNext.setOnClickListener(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the instance opened in onCreateView and nulls the reference so it is not reused
        // after closing.
        realm?.close()
        realm = null
    }

    /**
     * Delegates to Validation with the field, its label and its parent for showing errors, plus
     * the limits 10 and 64 passed through; returns true only when the address passes.
     */
    private fun isValidate(): Boolean {
        return Validation.chkEmailAddressWithEditTextError(
            activity,
            idEtNewEmailAddress,
            idEtEmailAddressLabel,
            idEtNewEmailAddress?.parent as? ViewGroup,
            10, 64
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.idBtnNext -> {
                if (isValidate()) {
                    // Only a validated address is sent, read from the field at click time.
                    sendOTPToEmail(idEtNewEmailAddress?.text.toString())
                }
            }
        }
    }

    /**
     * Builds a request with the current address, the new address and status 1, then runs request
     * 38 if connected; the reply arrives in onResponse, whose handler dismisses the progress
     * dialog.
     */
    private fun sendOTPToEmail(email_address: String) {
        Utils.hideSoftKeyboard(activity)
        val attributes = Attributes()
        attributes.email = user!!.email
        attributes.new_email_id = email_address
        attributes.status = 1
        // Discards the hash from any earlier request before asking for a new code.
        globalPassword = null
        pendingEmail = email_address
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(activity, "Sending verification code to your email...") //show progress dialog
                //Call server API
                WebserviceWrapper(activity, attributes, this, true).WebserviceCaller().execute(38)
            }catch (e: Exception) {
                Utility.dismissProgressDialog() //hide progress dialog
                Log.e(TAG, e.toString())
            }
        } else {
            Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
        }
    }

    /**
     * Sends the confirmed change as request 40 with the current and new addresses; it is called
     * only from checkIsPinValid after the PIN matched.
     */
    private fun callAPIAppChangeEmailVerification(email_address: String) {
        Utils.hideSoftKeyboard(activity)
        val attributes = Attributes()
        attributes.email = user!!.email
        attributes.new_email_id = email_address
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(activity, getString(R.string.updating_email_address)) //show progress dialog
                //Call server API
                WebserviceWrapper(activity, attributes, this, true).WebserviceCaller().execute(40)
            }catch (e: Exception) {
                Utility.dismissProgressDialog() //hide progress dialog
                Log.e(TAG, e.toString())
            }
        } else {
            Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
        }
    }

    /**
     * Callback from WebserviceWrapper: the request code picks the handler and other codes are
     * ignored. Exceptions a handler throws are logged here rather than propagated.
     */
    override fun onResponse(apiCode: Int, obj: Any?, error: Exception?) {
        try {
            when (apiCode) {
                38 -> {
                    onResponseEmailVerification(obj, error)
                }
                40 -> {
                    onResponseEmailAfterVerification(obj, error)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onResponse Exception : $e")
        }
    }

    /**
     * Handles the code request reply; the progress dialog is hidden first. Status 0 shows the
     * server message. Status 1 stores the returned hash and reveals the PIN section. With no body,
     * the exception type selects one of three messages.
     */
    private fun onResponseEmailVerification(obj: Any?, error: Exception?) {
        Utility.dismissProgressDialog() //hide progress dialog
        try {
            if (obj != null) {
                val handler = obj as ResponseHandler? //get http response object
                if (handler!!.status == 0) { //Error

                    Utils.showSingleButtonPopupWindow(
                        activity,
                        handler.responseMessage
                    )

                }

                //Verification code sent
                else if (handler.status == 1) {
                    globalPassword = handler.globalPassword

                    // Any value other than an empty string, null included, reveals the PIN
                    // section.
                    if (globalPassword != "") {
                        idLLNewEmailAddressVerify?.visibility = View.VISIBLE
                    }
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        handler.responseMessage
                    )
                }
            } else if (error != null) {
                if (error is UnknownHostException) {
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Make sure network connection is ON."
                    )
                } else if (error is SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Connection time out, please try again."
                    )
                } else {
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Something went wrong, please try again."
                    )
                }
            }

            // A reply with neither a body nor an exception is reported as a connection problem.
            if (error == null && obj == null) {
                Utils.showSingleButtonPopupWindow(
                    activity,
                    "Make sure network connection is ON."
                )
            }

        } catch (e: Exception) {
            // Covers a failed cast or any other exception raised while reading the reply.
            Utils.showSingleButtonPopupWindow(
                activity, " Authentication failed"
            )
            e.printStackTrace()
        }
    }

    /**
     * Handles the confirm reply. On status 1 it writes pendingEmail into the stored user and shows
     * a dialog whose OK button closes the activity. Status 0 shows the server message.
     */
    private fun onResponseEmailAfterVerification(obj: Any?, error: Exception?) {
        Utility.dismissProgressDialog() //hide progress dialog
        try {
            if (obj != null) {
                val handler = obj as ResponseHandler? //get http response object
                if (handler!!.status == 0) { //Error
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        handler.responseMessage
                    )

                } else if (handler.status == 1) {
                    //Success: the stored user takes the new address
                    realm!!.beginTransaction()
                    // Changes the first User object found in Realm; Realm rejects writes made
                    // outside a transaction, so this write must stay between begin and commit.
                    realm!!.where(User::class.java).findFirst()!!.email = pendingEmail!!
                    realm!!.commitTransaction()
                    Utils.showSingleButtonPopupWindowWithClick(
                        activity,
                        handler.responseMessage,
                        object : OnDoubleButtonDialogClickListener {
                            override fun onOkClick(builder: Dialog?) {
                                if (builder!!.isShowing) builder.dismiss()
                                // Closing the activity ends the change-email flow once the user
                                // acknowledges success.
                                activity!!.finish()
                            }

                            override fun onCancelClick(builder: Dialog?) {
                                // Cancel only dismisses the dialog and leaves the screen open.
                                if (builder!!.isShowing) builder.dismiss()
                            }
                        })
                }
            } else if (error != null) {

                // An unreachable server is also written to the app log before the message is
                // shown.
                if (error is UnknownHostException) {
                    Utils.appendLog(
                        activity,
                        TAG,
                        "$TAG Server unreachable: " + error.message,
                        AppConstant.COLOR_BLUE
                    )
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Make sure network connection is ON."
                    )
                }

                if (error is SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(
                        activity,
                        "Connection time out, please try again."
                    )
                }
            }

            if (error == null && obj == null) {
                Utils.showSingleButtonPopupWindow(
                    activity,
                    "Make sure network connection is ON."
                )
            }

        } catch (e: Exception) {
            Utils.showSingleButtonPopupWindow(
                activity, " Authentication failed"
            )
            e.printStackTrace()
        }
    }

    /**
     * Hashes the entered PIN with Utils.MD5_Hash and compares it case-insensitively with the
     * stored hash. The typed code itself is never sent. A match sends the confirm request for
     * pendingEmail.
     */
    private fun checkIsPinValid(otp: String?) {
        if (globalPassword.equals(Utils.MD5_Hash(otp), ignoreCase = true)) {
            Utils.hideSoftKeyboard(activity)
            callAPIAppChangeEmailVerification(pendingEmail!!)
        } else {

            // On a mismatch the device vibrates for 100 ms, shows the wrong-code message and logs
            // the mismatch; the PIN view is left as it is.
            val vibe = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibe.vibrate(100)
            Utils.showSingleButtonPopupWindow(
                activity,
                getString(R.string.wrong_code)
            )
            Utils.appendLog(
                activity,
                TAG,
                "$TAG Ver. code mismatch",
                AppConstant.COLOR_GREEN
            )
        }
    }
}
