/*
 * Lets the signed-in user share one device, named by the "device_id" intent extra, with another
 * person by email address. onCreate loads the first stored User and that device from Realm, and
 * closes the screen if either is missing. The find icon validates the typed address, rejects the
 * user's own address, and then sends request 27 to look the address up. onResponse routes that
 * reply to onResponseCheckUserExist, which shows the status text and the share button and stores
 * the returned message as the button's tag. The share button then sends request 26, either
 * directly when the tag equals AppConstant.registered or after a confirmation dialog; a successful
 * reply resets the form.
 */
package com.calralor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Implements WebserviceResponse so that both requests report back through onResponse, told apart
 * by the integer passed to execute.
 */
public class AddGuestUserActivity extends AppCompatActivity implements WebserviceWrapper.WebserviceResponse {
    private static final String TAG = AddGuestUserActivity.class.getName();
    private ImageView img_back;
    private TextView txt_title;
    private Realm realm;
    private User user;
    private Device deviceDetails;
    /**
     * Stays null when the intent has no extras or no "device_id" key, and onCreate then finishes
     * at once.
     */
    private String deviceId = null;
    private EditText idEtGuestEmail;
    private ImageView idIvFindGuestUser;
    private Button idBtnShareLink;
    private TextView idTvUserStaus;
    private ImageView idIvSuccessfullyShared;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_guest_user_fragment);
        // The instance opened here serves the user and device queries and is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            deviceId = arguments.getString("device_id");
        }
        // The first User row is treated as the current account: its email blocks self-sharing and
        // is sent as current_user_email with request 26.
        user = realm.where(User.class).findFirst();
        if (user == null || deviceId == null) {
            finish();
            return;
        }

        // Any exception from the lookup is swallowed and leaves deviceDetails null, which the
        // check below turns into finish().
        try {
            deviceDetails = Utility.getDeviceById(realm, deviceId);
        } catch (Exception e) {
        }
        if (deviceDetails == null) {
            finish();
            return;
        }
        idEtGuestEmail = findViewById(R.id.idEtGuestEmail);
        img_back = findViewById(R.id.img_back);
        idIvFindGuestUser = findViewById(R.id.idIvFindGuestUser);
        idTvUserStaus = findViewById(R.id.idTvUserStaus);
        idIvSuccessfullyShared = findViewById(R.id.idIvSuccessfullyShared);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(AddGuestUserActivity.this);
                onBackPressed();
            }
        });

        idIvFindGuestUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
                if (isValidate()) {
                    if (idEtGuestEmail.getText().toString().equalsIgnoreCase(user.getEmail())) {
                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.usr_another_address));
                        return;
                    }
                    callApiCheckUserExist();
                }
            }
        });

        idEtGuestEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit hides the lookup result and the success icon, so a share can only
                // follow a lookup of the address now in the field; the button's tag keeps the old
                // status until the next lookup overwrites it.
                if (idBtnShareLink.getVisibility() == View.VISIBLE) {
                    idBtnShareLink.setVisibility(View.GONE);
                }
                if (idTvUserStaus.getVisibility() == View.VISIBLE) {
                    idTvUserStaus.setVisibility(View.GONE);
                }
                if (idIvSuccessfullyShared.getVisibility() == View.VISIBLE) {
                    idIvSuccessfullyShared.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        txt_title = findViewById(R.id.txt_title);
        txt_title.setText(getString(R.string.share_garage, deviceDetails.getDevice_name()));


        // This view is looked up only here, after the text watcher that reads it has been
        // registered.
        idBtnShareLink = findViewById(R.id.idBtnShareLink);
        idBtnShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the account status returned by the user lookup
                if (view.getTag().equals(AppConstant.registered)) {
                    callApiShareDeviceLink();
                } else {
                    showConfirmationBeforeSendInvitation();
                }

            }
        });
    }

    /**
     * Sends only the typed email as request 27. The progress dialog is shown before execute and is
     * dismissed either in the catch here or in onResponseCheckUserExist. When offline, only a
     * popup appears and no dialog is shown.
     */
    public void callApiCheckUserExist() {
        Attributes attributes = new Attributes();
        attributes.setEmail(idEtGuestEmail.getText().toString());
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                new WebserviceWrapper(getActivity(), attributes, this, true).new WebserviceCaller().execute(27);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    public void showConfirmationBeforeSendInvitation() {
        try {
            // Builds a two-button dialog whose message is confirmation_share_device with the typed
            // address inserted through String.format.
            final Dialog fbDialogue = new Dialog(getActivity(), R.style.CustomDialogTheme);
            fbDialogue.setContentView(R.layout.double_button_dialog);
            TextView txt_message = fbDialogue.findViewById(R.id.idTvMessage);
            txt_message.setText(String.format(getString(R.string.confirmation_share_device), idEtGuestEmail.getText().toString()));

            TextView idBtnYes = fbDialogue.findViewById(R.id.idBtnYes);
            idBtnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fbDialogue.dismiss();
                    // Yes closes the dialog and sends the share request; No only closes it.
                    callApiShareDeviceLink();
                }
            });

            TextView idBtnNo = fbDialogue.findViewById(R.id.idBtnNo);
            idBtnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fbDialogue.dismiss();
                }
            });
            fbDialogue.show();
        } catch (Exception e) {
            // If building the dialog throws, the trace is printed, no dialog appears and nothing
            // is sent.
            e.printStackTrace();
        }
    }

    /**
     * Sends request 26 with the guest email, the device id from the intent and the current user's
     * email. Progress and offline handling match callApiCheckUserExist.
     */
    public void callApiShareDeviceLink() {
        Attributes attributes = new Attributes();
        attributes.setEmail(idEtGuestEmail.getText().toString());
        attributes.setDeviceId(deviceId);
        attributes.setCurrent_user_email(user.getEmail());
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                new WebserviceWrapper(getActivity(), attributes, this, true).new WebserviceCaller().execute(26);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Dispatches on the type the request was started with: 26 is the share and 27 is the lookup.
     * Other types are ignored, and exceptions thrown by the handlers are only logged.
     */
    @Override
    public void onResponse(int apiType, Object respObj, Exception ex) {
        try {
            switch (apiType) {
                case 26:
                    onResponseSendInvitationLink(respObj, ex);
                    break;
                case 27:
                    onResponseCheckUserExist(respObj, ex);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onResponse Exception : " + e.toString());
        }

    }

    /**
     * Status 0 shows the server message in a popup. Status 1 shows the message in parentheses, so
     * message M reads "(M)", and saves it as the share button's tag for the registered check. Any
     * other status changes nothing.
     */
    private void onResponseCheckUserExist(Object respObj, Exception ex) {
        Utility.dismissProgressDialog();
        try {
            if (respObj != null) {
                ResponseHandler respHandler = (ResponseHandler) respObj;
                if (respHandler != null && respHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), respHandler.getResponseMessage());
                } else if (respHandler != null && respHandler.getStatus() == 1) {
                    idTvUserStaus.setText("(" + ((ResponseHandler) respObj).getResponseMessage() + ")");
                    idTvUserStaus.setVisibility(View.VISIBLE);
                    idBtnShareLink.setVisibility(View.VISIBLE);
                    idBtnShareLink.setTag(((ResponseHandler) respObj).getResponseMessage());
                }
            } else if (ex != null) {
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    if (ex instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + ex.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (ex instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            // When neither a response nor an exception arrives, the handler reports it as a
            // missing network connection.
            if (ex == null && respObj == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception exception) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            exception.printStackTrace();
        }

    }

    /**
     * Error handling matches onResponseCheckUserExist; only the status 1 branch differs.
     */
    private void onResponseSendInvitationLink(Object respObj, Exception ex) {
        Utility.dismissProgressDialog();
        try {
            if (respObj != null) {
                ResponseHandler respHandler = (ResponseHandler) respObj;
                if (respHandler != null && respHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), respHandler.getResponseMessage());
                } else if (respHandler != null && respHandler.getStatus() == 1) {
                    // Clearing the text fires the text watcher, which hides the status, the button
                    // and the success icon. The success icon is therefore shown last, after the
                    // clear, or the watcher would hide it again.
                    idEtGuestEmail.setText("");
                    idBtnShareLink.setTag("");
                    idTvUserStaus.setVisibility(View.GONE);
                    idBtnShareLink.setVisibility(View.GONE);
                    idIvSuccessfullyShared.setVisibility(View.VISIBLE);
                }
            } else if (ex != null) {
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    if (ex instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + ex.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (ex instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            if (ex == null && respObj == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception exception) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            exception.printStackTrace();
        }

    }

    private boolean isValidate() {
        // Delegates to Validation.chkEmailAddress with the field, its parent group, two messages
        // and the bounds 10 and 64, and returns its verdict unchanged.
        if (!Validation.chkEmailAddress(getActivity(), idEtGuestEmail, (ViewGroup) idEtGuestEmail.getParent(), "Please enter valid email address.", "Email Address", 10, 64)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the instance opened in onCreate before the superclass teardown.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }

    /**
     * Returns this activity, so code inside the anonymous listeners can pass it as a context.
     */
    public Activity getActivity() {
        return this;
    }
}
