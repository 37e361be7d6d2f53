/*
 * Takes a device id, either typed into a field or returned by the QR scanner activity, checks its
 * format with Utils, and on connect looks it up in the local Realm store before asking the server
 * about it. An id with no local record, or whose lookup throws, goes to web request 43 behind a
 * progress dialog, and onResponse passes the result on: status 0 shows the server's message with a
 * choice to email support, and status 1 stores the id in
 * NewLinkDeviceRegistrationProcessActivity.MAC_ID and adds the next step's fragment. An id already
 * stored locally only shows an error, plus an offer to change its Wi-Fi settings when it isn't a
 * shared device. The Realm instance lives from onCreateView to onDestroyView. The nested static
 * classes chain five two-character hex fields through the package-level accessors: each watcher
 * moves focus forward and shows a colon, and each backspace listener moves it back and hides that
 * colon.
 */
package com.calralor.fragment.new_process;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.QRCodeDecoderActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Case;
import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Step0 check is the device firmware version is supported or not
 */
public class SStep0CheckDeviceFirmwareVersion extends Fragment implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {
    /**
     * Used as the log tag and as the prefix of the message Utils.appendLog records when the server
     * host can't be resolved.
     */
    private static final String TAG = SStep0CheckDeviceFirmwareVersion.class.getSimpleName();

    /**
     * Request code for the scanner activity; onActivityResult acts only on results that come back
     * with this code.
     */
    private static final int READ_QR_CODE = 104;
    /**
     * Errors for a badly formatted id, for an id already in the account and for a shared device
     * are all shown on this label, not on the field.
     */
    private TextInputLayout idEtManualDeviceIdLabel;
    /**
     * Read again at connect time and when the response arrives, for MAC_ID and for the email
     * subject and body, so it must still hold the id that was sent.
     */
    EditText idEtManualDeviceId;
    /**
     * Opened in onCreateView and closed in onDestroyView, so queries on it are only valid while
     * this fragment has a view.
     */
    private Realm realm;
    /**
     * Hex-pair entry of the device id used by the nested focus, watcher and backspace classes below,
     * which come from another version of this screen: this layout has no such fields, so nothing
     * sets or wires them.
     */
    private EditText[] idEtDeviceIdParts;
    /**
     * Four colons for five parts: colon n sits after part n and is shown when that part fills.
     */
    private TextView[] idTvDeviceIdColons;
    /**
     * Posted to by ScrollToNotFoundOnFocus and scrolled by ScrollToNotFound.
     */
    private ScrollView idSvDeviceId;
    /**
     * What a hex-pair field may hold; it accepts the empty text that clearing a field gives.
     */
    Pattern pattern = Pattern.compile("[0-9A-Fa-f]*");
    /**
     * Shared by all four part watchers and overwritten on every text change, so it only ever holds
     * the last field checked.
     */
    Matcher matcher;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure while inflating or wiring the views is shown as a toast and the method
        // returns null, which leaves the fragment with no view.
        try {
            final View view = inflater.inflate(R.layout.new_check_device_firmware_version_fragement, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);
            // Opened after inflation, so if inflation throws this stays null; onDestroyView checks
            // for that before closing.
            realm = Realm.getDefaultInstance();
            // The layout's done icon is turned into a visible cross; its click goes to the exit
            // branch of onClick.
            ImageView discardEdit = view.findViewById(R.id.idIvDoneProcess);
            discardEdit.setOnClickListener(this);
            discardEdit.setImageResource(R.drawable.ic_cross);
            discardEdit.setVisibility(View.VISIBLE);
            view.findViewById(R.id.idBtnScan).setOnClickListener(this);
            TextView title = view.findViewById(R.id.txt_title);
            title.setText(getString(R.string.scan_id_by_code));
            view.findViewById(R.id.idBtnConnect).setOnClickListener(this);
            idEtManualDeviceId = view.findViewById(R.id.idEtManualDeviceId);
            idEtManualDeviceIdLabel = view.findViewById(R.id.idEtManualDeviceIdLabel);
            // Rechecks the whole field on every edit so the error shows or clears while the user
            // types.
            idEtManualDeviceId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the field rather than s; both hold the new text at this point.
                    boolean isValidDeviceId = Utils.isDeviceIdFormatValid(idEtManualDeviceId.getText().toString());
                    if (isValidDeviceId) {
                        // setErrorEnabled(false) hides the message and also drops the space the
                        // label keeps for it.
                        idEtManualDeviceIdLabel.setErrorEnabled(false);
                    } else {
                        idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The same view is returned that every listener above was set on.
            return view;

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Reached only after the exception path above.
        return null;
    }

    // Accessors the nested classes below use for the hex-pair views.
    static EditText firstIdPart(SStep0CheckDeviceFirmwareVersion fragment) {
        // Each accessor reads a fixed slot, so the arrays must be set before any listener below
        // runs, with at least five parts and four colons.
        return fragment.idEtDeviceIdParts[0];
    }

    static EditText secondIdPart(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idEtDeviceIdParts[1];
    }

    static EditText thirdIdPart(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idEtDeviceIdParts[2];
    }

    static EditText fourthIdPart(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idEtDeviceIdParts[3];
    }

    static EditText fifthIdPart(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idEtDeviceIdParts[4];
    }

    /**
     * Gives the nested focus classes the scroll view to post and scroll on.
     */
    static ScrollView deviceIdScroll(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idSvDeviceId;
    }

    static TextView firstColon(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idTvDeviceIdColons[0];
    }

    static TextView secondColon(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idTvDeviceIdColons[1];
    }

    static TextView thirdColon(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idTvDeviceIdColons[2];
    }

    static TextView fourthColon(SStep0CheckDeviceFirmwareVersion fragment) {
        return fragment.idTvDeviceIdColons[3];
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; only the four views wired in onCreateView reach
        // here.
        switch (view.getId()) {
            case R.id.img_back: {
                // Pops this fragment's back stack, returning to whatever step added this one.
                getFragmentManager().popBackStack();
                break;
            }
            case R.id.idBtnScan: {
                checkCameraPermission();
                break;
            }
            case R.id.idIvDoneProcess: {
                // The host is matched by simple class name, ignoring case, and each match calls
                // its own exitConfirmation(true); the three checks are separate ifs, so a host of
                // any other class gets no reaction.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;
            }
            case R.id.idBtnConnect: {
                // Checked again here because the button can be pressed while the field still shows
                // a format error.
                boolean isValidDeviceId = Utils.isDeviceIdFormatValid(idEtManualDeviceId.getText().toString());
                if (isValidDeviceId) {
                    Attributes attributes = new Attributes();
                    // The id is sent to the server exactly as typed, while the lookup below uses
                    // the reformatted form.
                    attributes.setDeviceId(idEtManualDeviceId.getText().toString());
                    try {
                        // The match is case-insensitive, so an id typed in lower case finds a
                        // record stored in upper case.
                        Device device = realm.where(Device.class).equalTo("id", Utils.reformatEspDeviceId(idEtManualDeviceId.getText().toString()), Case.INSENSITIVE).findFirst();
                        // Only an id with no local record goes on to the server check.
                        if (device == null) {
                            checkDeviceFirmware(attributes);
                        } else {
                            // A shared device gets just the error; no request is sent and no
                            // dialog is shown.
                            if (device.isIs_shared_device()) {
                                idEtManualDeviceIdLabel.setError(getString(R.string.already_added_device_as_shared_device));
                            } else {
                                // A device already in the account gets the error plus a dialog
                                // whose ok button leads to the Wi-Fi edit screen.
                                idEtManualDeviceIdLabel.setError(getString(R.string.already_added_device_in_your_account));
                                Utils.showDoubleButtonPopupWindowHtmlWithListTagWithClickV2(getActivity(), getString(R.string.warning_same_device_add_wifi_config),
                                        getString(R.string.warning), getString(R.string.change_wifi),
                                        getString(R.string.cancel), false, new OnDoubleButtonDialogClickListener() {
                                            @Override
                                            public void onOkClick(Dialog dialog) {
                                                // Dismisses only a dialog still on screen and clears
                                                // the static Utils.dialog reference together with
                                                // it.
                                                if (dialog.isShowing()) {
                                                    dialog.dismiss();
                                                    Utils.dialog = null;
                                                }
                                                // The null check covers a fragment detached while
                                                // the dialog was open; the current activity is
                                                // finished and the Wi-Fi edit activity started from
                                                // it.
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                    startActivity(new Intent(getActivity(), NewEditDeviceWiFiConfigurationActivity.class));
                                                }
                                            }

                                            @Override
                                            public void onCancelClick(Dialog dialog) {
                                                if (dialog.isShowing()) {
                                                    dialog.dismiss();
                                                    Utils.dialog = null;
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception e) {
                        // A query that throws doesn't block the user: the id goes to the server as
                        // if there were no local record.
                        checkDeviceFirmware(attributes);
                    }
                } else {
                    // A bad format stops here with the error and sends nothing.
                    idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
                }
                break;
            }
        }
    }

    /**
     * Utils handles the camera permission: the ok callback opens the scanner for a result, and
     * cancel calls this method again, so the request is made anew.
     */
    public void checkCameraPermission() {
        Utils.checkDeviceRequestedPermission(getActivity(), new String[]{Manifest.permission.CAMERA}, getString(R.string.permisison_needed_camera), new OnDoubleButtonDialogClickListener() {
            @Override
            public void onOkClick(Dialog dialog) {
                Intent scanQRCode = new Intent(getActivity(), QRCodeDecoderActivity.class);
                // Started from the fragment, so the result arrives in this fragment's
                // onActivityResult with READ_QR_CODE.
                startActivityForResult(scanQRCode, READ_QR_CODE);
            }

            @Override
            public void onCancelClick(Dialog dialog) {
                checkCameraPermission();
            }
        });
    }

    /**
     * The progress dialog is shown before the call and dismissed in onResponseCheckDeviceFirmware;
     * if setting up the call throws, it is dismissed here and the error only logged.
     */
    private void checkDeviceFirmware(final Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.checking_details));
                // This fragment is passed as the listener, so the result comes back through
                // onResponse.
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // The 43 given to execute is the request code onResponse switches on.
                webserviceWrapper.new WebserviceCaller().execute(43);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            // With no connection only the popup shows; no request is made.
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only READ_QR_CODE is handled, and resultCode isn't checked, so any returned intent
        // carrying data is read.
        switch (requestCode) {
            case READ_QR_CODE:
                if (data != null) {
                    // The scanner returns the id in the "device_id" extra.
                    String scanned_device_ids = data.getStringExtra("device_id");
                    assert scanned_device_ids != null;
                    // All spaces are removed and then outer whitespace trimmed, so " AB CD EF\n"
                    // becomes "ABCDEF".
                    scanned_device_ids = scanned_device_ids.replaceAll(" ", "").trim();
                    boolean isValidDeviceId = Utils.isDeviceIdFormatValid(scanned_device_ids);
                    // The text is set even when invalid so the user can correct it by hand;
                    // setting it also runs the field's watcher.
                    idEtManualDeviceId.setText(scanned_device_ids);
                    if (!isValidDeviceId) {
                        idEtManualDeviceIdLabel.setError(getString(R.string.enter_valid_deviceid));
                    }
                }
        }
    }

    @Override
    public void onResponse(int request_code, Object object, Exception httpResponseException) {
        // Only request 43 is handled; any exception while handling it is logged and not passed on.
        switch (request_code) {
            case 43: {
                try {
                    onResponseCheckDeviceFirmware(object, httpResponseException);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
            }
        }
    }

    private void onResponseCheckDeviceFirmware(Object object, Exception httpResponseException) {
        // Dismissed first, whatever the outcome, since checkDeviceFirmware showed it before the
        // call.
        Utility.dismissProgressDialog();
        try {
            if (object != null) {
                // A response of any other type throws here, which the catch below turns into the
                // authentication popup.
                ResponseHandler resobj = (ResponseHandler) object;
                // Status 0 shows the server's own message as a warning, with sending an email as
                // the ok choice.
                if (resobj != null && resobj.getStatus() == 0) {
                    Utils.showDoubleButtonPopupWindowHtmlWithListTagWithClickV2(getActivity(), resobj.getResponseMessage(),
                            getString(R.string.warning), getString(R.string.send_email),
                            getString(R.string.cancel), false, new OnDoubleButtonDialogClickListener() {
                                @Override
                                public void onOkClick(Dialog dialog) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                        Utils.dialog = null;
                                    }
                                    // ACTION_SENDTO with a bare mailto: URI and the recipient set
                                    // by extra.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this

                                    // The recipient is fixed; subject and body are string
                                    // resources formatted with the id currently in the field.
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject, idEtManualDeviceId.getText().toString()));
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_body, idEtManualDeviceId.getText().toString()));

                                    startActivity(intent);
                                }

                                @Override
                                public void onCancelClick(Dialog dialog) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                        Utils.dialog = null;
                                    }
                                }
                            });

                } else if (resobj != null && resobj.getStatus() == 1) {
                    // Status 1 records the id in the static field of
                    // NewLinkDeviceRegistrationProcessActivity whichever activity hosts this
                    // fragment, and adds the next step.
                    NewLinkDeviceRegistrationProcessActivity.MAC_ID = idEtManualDeviceId.getText().toString();
                    // Added rather than replaced and put on the back stack, so this fragment stays
                    // beneath it and back returns here; any status other than 0 or 1 only
                    // dismisses the progress dialog.
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep3CheckPhoneSettingToConfigureDeviceFragment()).addToBackStack(SStep3CheckPhoneSettingToConfigureDeviceFragment.class.getName()).commit();
                }
            } else {
                // With no response object, the kind of exception decides the message.
                if (httpResponseException != null) {
                    // These two exception types get their own message, any other a general one.
                    if (httpResponseException instanceof UnknownHostException) {
                        // Only an unresolved host is also written to the app log, in blue.
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + httpResponseException.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (httpResponseException instanceof SocketTimeoutException)
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    else
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // Neither a response nor an exception is treated as having no network.
            if (httpResponseException == null && object == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "onResponseCheckDeviceFirmware: " + ex.toString());
            // Any exception while handling the response, including a failed cast, ends in this
            // popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The field takes no input while paused; onResume enables it again.
        super.onPause();
        if (idEtManualDeviceId != null) {
            idEtManualDeviceId.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (idEtManualDeviceId != null) {
            // Enabled again on every resume, matching the disable in onPause.
            idEtManualDeviceId.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView; the null check covers an onCreateView that
        // failed before opening it, and the isClosed check a second close.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * When a device id field gets the focus, scrolls the page (after the keyboard has opened) so that
     * the "Not Found" button below the fields stays in view.
     */
    static class ScrollToNotFoundOnFocus implements View.OnFocusChangeListener {
        /**
         * Must be set, with newUserFragment, before focus changes, since the post and the scroll
         * go through it.
         */
        SStep0CheckDeviceFirmwareVersion fragment;
        /**
         * The fragment's root view, which holds the "Not Found" button.
         */
        View newUserFragment;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus scrolls; losing it does nothing.
            if (hasFocus) {
                ScrollToNotFound scroll = new ScrollToNotFound();
                // The runnable reads fragment and root view through this listener when it runs,
                // not when it is posted.
                scroll.parent = this;
                // Posted with a 300 ms delay so it runs after the keyboard has had time to open
                // and shrink the layout.
                SStep0CheckDeviceFirmwareVersion.deviceIdScroll(fragment).postDelayed(scroll, 300);
            }
        }
    }

    /**
     * Posted by ScrollToNotFoundOnFocus; holds no state of its own beyond that parent.
     */
    static class ScrollToNotFound implements Runnable {
        ScrollToNotFoundOnFocus parent;
        /**
         * Scrolls down to the bottom of the "Not Found" button
         */
        @Override
        public void run() {
            // getBottom is read when the runnable runs and is measured in the button's parent, and
            // that value is used as the scroll position.
            SStep0CheckDeviceFirmwareVersion.deviceIdScroll(this.parent.fragment).smoothScrollTo(0, this.parent.newUserFragment.findViewById(R.id.idBtnNotFound).getBottom());
        }
    }

    /**
     * The first field in a chain; two valid characters lock it and move focus to the field from
     * secondIdPart.
     */
    static class FirstIdPartWatcher implements TextWatcher {
        /**
         * Must be set before the watcher is attached to the first field.
         */
        SStep0CheckDeviceFirmwareVersion fragment;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Characters allowed  A-F and 0-9
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checks the field's text rather than s; a bad character focuses the field, shows the
            // popup and clears it.
            fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).getText().toString());
            if (!fragment.matcher.matches()) {
                SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).requestFocus();
                Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
                // Clearing runs this watcher again with "", which matches the pattern and has
                // length 0, so that second pass changes nothing.
                SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).setText("");
                return;
            }
            // On exactly two characters, e.g. "A" then "AB", this field is locked and the view from
            // firstColon is shown.
            if (SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).getText().length() == 2) {
                // The next field is enabled before requestFocus because a disabled view won't take
                // focus; only then is this one disabled.
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.firstColon(fragment).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Undoes FirstIdPartWatcher's step when the user deletes past the start of the second field.
     */
    static class SecondIdPartBackspace implements View.OnKeyListener {
        SStep0CheckDeviceFirmwareVersion fragment;
        /**
         * Backspace on an empty field moves the focus to the previous edit text
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace in an empty second field reverses that step: the first field is re-enabled and
            // focused, and firstColon's view is hidden.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).getText().length() == 0) {
                SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.firstIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.firstColon(fragment).setVisibility(View.GONE);
            }
            // Returns false in every case, so the key still goes on to the field's default
            // handling.
            return false;
        }
    }

    /**
     * Second link in the chain: two valid characters lock this field and move focus to the field from
     * thirdIdPart.
     */
    static class SecondIdPartWatcher implements TextWatcher {
        /**
         * Must be set before the watcher is attached to the second field.
         */
        SStep0CheckDeviceFirmwareVersion fragment;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Characters allowed  A-F and 0-9
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same rule as the first field: a non-hex character clears only this field, and the
            // earlier parts keep their text.
            fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).getText().toString());
            if (!fragment.matcher.matches()) {
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).requestFocus();
                Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).setText("");
                return;
            }
            // On exactly two characters, e.g. "0" then "0F", this field is locked and the view from
            // secondColon is shown.
            if (SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).getText().length() == 2) {
                // Only exactly two characters advance; a longer valid paste stays in this field
                // without moving on.
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.secondColon(fragment).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Undoes SecondIdPartWatcher's step; acts only on key down so each press moves back once.
     */
    static class ThirdIdPartBackspace implements View.OnKeyListener {
        SStep0CheckDeviceFirmwareVersion fragment;
        /**
         * Backspace on an empty field moves the focus to the previous edit text
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace in an empty third field re-enables and focuses the second field and hides the
            // view from secondColon.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).getText().length() == 0) {
                // The second field keeps its two characters, so the next backspace there deletes
                // them normally.
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.secondIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.secondColon(fragment).setVisibility(View.GONE);
            }
            // Not consuming the key lets the field's own handling still run.
            return false;
        }
    }

    /**
     * Third link in the chain: two valid characters lock this field and move focus to the field from
     * fourthIdPart.
     */
    static class ThirdIdPartWatcher implements TextWatcher {
        /**
         * Must be set before the watcher is attached to the third field.
         */
        SStep0CheckDeviceFirmwareVersion fragment;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Characters allowed  A-F and 0-9
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same check as the earlier parts, on the third field's own text.
            fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).getText().toString());
            if (!fragment.matcher.matches()) {
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).requestFocus();
                Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).setText("");
                return;
            }
            // On exactly two characters, e.g. "C" then "C3", this field is locked and the view from
            // thirdColon is shown.
            if (SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).getText().length() == 2) {
                // Enables before focusing, as in the earlier watchers, then locks the third field.
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.thirdColon(fragment).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Undoes ThirdIdPartWatcher's step when backspace is pressed in an empty fourth field.
     */
    static class FourthIdPartBackspace implements View.OnKeyListener {
        SStep0CheckDeviceFirmwareVersion fragment;
        /**
         * Backspace on an empty field moves the focus to the previous edit text
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace in an empty fourth field re-enables and focuses the third field and hides the
            // view from thirdColon.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).getText().length() == 0) {
                // Re-enabled before requestFocus so the third field can take the focus.
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.thirdIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.thirdColon(fragment).setVisibility(View.GONE);
            }
            // Returns false, leaving the key event to the default handling.
            return false;
        }
    }

    /**
     * Fourth link in the chain: two valid characters lock this field and move focus to the field from
     * fifthIdPart.
     */
    static class FourthIdPartWatcher implements TextWatcher {
        /**
         * Must be set before the watcher is attached to the fourth field.
         */
        SStep0CheckDeviceFirmwareVersion fragment;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Characters allowed  A-F and 0-9
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same check as the earlier parts, on the fourth field's own text.
            fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).getText().toString());
            if (!fragment.matcher.matches()) {
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).requestFocus();
                Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).setText("");
                return;
            }
            // On exactly two characters, e.g. "9" then "9E", this field is locked and the view from
            // fourthColon is shown.
            if (SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).getText().length() == 2) {
                // Enables the fifth field and moves focus there; no watcher in this class chain
                // acts on the fifth field's own length.
                SStep0CheckDeviceFirmwareVersion.fifthIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.fifthIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.fourthColon(fragment).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Last backspace link: undoes FourthIdPartWatcher's step from an empty fifth field.
     */
    static class FifthIdPartBackspace implements View.OnKeyListener {
        SStep0CheckDeviceFirmwareVersion fragment;
        /**
         * Backspace on an empty field moves the focus to the previous edit text
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace in an empty fifth field re-enables and focuses the fourth field and hides the
            // view from fourthColon.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && SStep0CheckDeviceFirmwareVersion.fifthIdPart(fragment).getText().length() == 0) {
                // Re-enabled before requestFocus so the fourth field can take the focus back.
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).setEnabled(true);
                SStep0CheckDeviceFirmwareVersion.fourthIdPart(fragment).requestFocus();
                SStep0CheckDeviceFirmwareVersion.fifthIdPart(fragment).setEnabled(false);
                SStep0CheckDeviceFirmwareVersion.fourthColon(fragment).setVisibility(View.GONE);
            }
            // Returns false, so backspace also reaches the field's default handling.
            return false;
        }
    }
}
