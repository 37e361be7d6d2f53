/*
 * Shows a bug-report form whose reason choices are radio buttons built from locally stored meta
 * records, then uploads the cached device log with the chosen reason and a free-text description.
 * A click on the send button runs checkValidation, then sendBugReport reads the first stored user
 * and device, copies the log to a temporary file and, if the access token has expired, refreshes
 * it before calling uploadFileToServer. The upload drives the shared progress dialog, and a status
 * of 1 in the reply leads to clearForm, which empties both log files and resets the form. The
 * Realm instance opened in onCreateView is used by every query and closed in onDestroyView.
 */
package com.calralor.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.Constants;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.ApiClient;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.RestInterface;
import com.koushikdutta.ion.Ion;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendErrorReport extends Fragment implements View.OnClickListener, Constants {

    private static final String TAG = "SendErrorReport";
    private TextView screenLabel;
    private RadioGroup idRbtnBugReason;
    private Button idBtnSendErrorReport;
    private EditText idEtOtherDetails;
    /**
     * Holds the view id of the checked radio button, which fillofflineData sets to the meta id, so
     * it equals the chosen reason's meta id; 0 means no reason chosen.
     */
    private int selectedReasonId = 0;
    /**
     * logFile is the live log named after the device UUID; tempLogFile is the snapshot that is
     * uploaded. Both are set in sendBugReport, so uploadFileToServer and clearForm must only run
     * after it.
     */
    File logFile, tempLogFile;
    private ProgressDialog progressDialog;
    private Realm realm;
    /**
     * Assigned in sendBugReport; uploadFileToServer reads device.getId(), which relies on
     * sendBugReport having found a non-null device first.
     */
    private Device device;
    private User user;

    /**
     * Returns a new fragment with an empty argument bundle; neither parameter is put into it.
     */
    public static SendErrorReport newInstance(String param1, String param2) {
        SendErrorReport myFragment = new SendErrorReport();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_error_report, container, false);
        // Opened before initViews because fillofflineData queries it while the views are built.
        realm = Realm.getDefaultInstance();
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isClosed check keeps a second close from being attempted on an already closed
        // instance.
        if (realm != null && !realm.isClosed())
            realm.close();
    }

    private void initViews(View view) {
        // Horizontal style with a maximum of 100 lets the upload handler set a whole percentage
        // directly.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage("Sending bug report ...");

        screenLabel = view.findViewById(R.id.screenLabel);
        idRbtnBugReason = view.findViewById(R.id.idRbtnBugReason);
        idBtnSendErrorReport = view.findViewById(R.id.idBtnSendErrorReport);
        idEtOtherDetails = view.findViewById(R.id.idEtOtherDetails);


        // Reason buttons are added before the listener is attached, so building them fires no
        // selection.
        fillofflineData();
        idBtnSendErrorReport.setOnClickListener(this);
        idRbtnBugReason.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // clearCheck reports id -1, for which findViewById returns null, so rb.getId()
                // throws and the catch leaves selectedReasonId untouched; clearForm then sets it
                // to 0 itself.
                try {
                    RadioButton rb = view.findViewById(i);
                    selectedReasonId = rb.getId();
                } catch (Exception e) {

                }
            }
        });
    }

    private void fillofflineData() {
        // The key match is a case-insensitive substring, so any key containing bug_report in any
        // case qualifies. Each record becomes one radio button with its value as text and its meta
        // id as view id; with no records the group stays empty and only a description can pass
        // validation.
        RealmResults<Meta> results = realm.where(Meta.class).contains(AppConstant.META_KEY, "bug_report", Case.INSENSITIVE).findAll();
        for (int i = 0; i < results.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setText(results.get(i).getMeta_value());
            rb.setId(results.get(i).getMeta_id());
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            idRbtnBugReason.addView(rb, layoutParams);
        }
    }

    private void sendBugReport() {
        // Takes the first stored User and Device; if either is missing nothing is sent and the
        // user is asked to log in again.
        user = realm.where(User.class).findFirst();
        device = realm.where(Device.class).findFirst();
        if (user != null && device != null) {
            // These details are only passed to Utils.appendLog; they are not one of the upload
            // parameters.
            String deviceDetails =
                    "UserId = " + user.getId() + ",Role=" + user.getRole() + "<br/>" +
                            "App Version: " + Utility.appVersion(getActivity()) + "(" + Utility.appVersionCode(getActivity()) + ") " +
                            "SERIAL: " + Build.SERIAL +
                            " MODEL: " + Build.MODEL +
                            " ID: " + Build.ID +
                            " Manufacture: " + Build.MANUFACTURER +
                            " brand: " + Build.BRAND +
                            " type: " + Build.TYPE +
                            " user: " + Build.USER +
                            " BASE: " + 1 +
                            " INCREMENTAL " + Build.VERSION.INCREMENTAL +
                            " SDK  " + Build.VERSION.SDK +
                            " BOARD: " + Build.BOARD +
                            " BRAND " + Build.BRAND +
                            " HOST " + Build.HOST +
                            " FINGERPRINT: " + Build.FINGERPRINT +
                            " Version Code: " + Build.VERSION.RELEASE;
            Utils.appendLog(getActivity(), "TAG", "Device Details=" + deviceDetails, AppConstant.COLOR_GREEN);
            // Shown before any asynchronous work; each failure path below dismisses it again.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            File cacheDir = getActivity().getCacheDir();
            logFile = new File(cacheDir.getPath() + "/" + MyApplication.deviceUUID);
            tempLogFile = new File(cacheDir.getPath() + "/" + MyApplication.deviceUUID + "_tmp");
            try {
                // Copying to a separate file means the upload reads a fixed snapshot; an
                // IOException here skips the upload and is reported by the outer catch.
                Utils.copy(logFile, tempLogFile);
                try {
                    // An expired token is refreshed asynchronously and the upload starts only from
                    // the success callback; a valid token uploads at once.
                    if (Utils.isTokenExpired(getActivity())) {
                        // Regeneration
                        Log.e(TAG, "Retrofit called.........");
                        Call<ResponseHandler> resp = ApiClient.getClient().create(RestInterface.class).refreshToken(Utils.getRefreshToken(getActivity()));
                        resp.enqueue(new Callback<ResponseHandler>() {
                            @Override
                            public void onResponse(Call<ResponseHandler> call, Response<ResponseHandler> response) {
                                // Retrofit leaves the body null for unsuccessful HTTP responses,
                                // so this also covers server errors.
                                if (response.body() == null) {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_something_wrong_while_upload_error_report));
                                    return;
                                }
                                Log.e(TAG, "execute: status=" + response.body().getStatus());
                                // Status 2 logs the user out and restarts registration in a new
                                // task that clears the current one, so nothing is uploaded.
                                if (response.body().getStatus() == 2) {
                                    SessionManagement.logOut(getActivity());
                                    Intent firstActivityAgain = new Intent(getActivity(), NewRegistrationProcessActivityActivity.class);
                                    firstActivityAgain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getActivity().startActivity(firstActivityAgain);
                                } else if (response.body().getToken() != null) {
                                    Log.e(TAG, "Retrofit response => token received");
                                    // The new token is stored under the key tkn before the upload
                                    // starts.
                                    SessionManagement.setStringValue(getActivity(), "tkn", response.body().getToken());
                                    uploadFileToServer();
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_something_wrong_while_upload_error_report));
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseHandler> call, Throwable t) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // The callback can arrive after the activity is gone, so the popup
                                // is only shown while it is alive.
                                if (getActivity() != null && !getActivity().isDestroyed())
                                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.please_check_connection));
                                return;
                            }
                        });

                    } else {
                        Log.e(TAG, "execute: Token valid");
                        uploadFileToServer();
                    }
                } catch (Exception exp) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.appendLog(getActivity(),TAG,"SendErrorReport:=>" + exp.toString(),AppConstant.COLOR_RED);
                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_something_wrong_while_upload_error_report));
                }
            } catch (IOException e) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Utils.appendLog(getActivity(),TAG,"SendErrorReport IOException:=>" + e.toString(),AppConstant.COLOR_RED);
                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_something_wrong_while_upload_error_report));
            }
        } else
            Utils.showSingleButtonPopupWindow(getActivity(), "Something problem in this session. Device log will not be removed. Please login again");

    }

    private void uploadFileToServer() {
        // Posts a multipart form with the device id, fixed log type and source values, the reason,
        // the description and the snapshot file, with the stored token as Authorization header.
        Ion.with(getActivity())
                .load("POST", "https://connect.vendor.example/garage_app_ws/WebPortalService.php?Service=app_send_error_report")
                .uploadProgressHandler((long uploaded, long total) -> {
                    Log.e(TAG, "uploadFileToServer: uploaded " + (int) uploaded + " Total: " + total);
                    if (progressDialog != null)
                        progressDialog.setProgress((int) ((uploaded * 100L) / total));
                })
                .setHeader("Authorization", Utils.getToken(getActivity()))
                .setMultipartParameter("device_id", device.getId())
                .setMultipartParameter("log_type", "1")
                .setMultipartParameter("log_source", "1")
                .setMultipartParameter("type_of_error", "LOG_FILE***" + selectedReasonId)
                .setMultipartParameter("description", idEtOtherDetails.getText().toString())
                .setMultipartFile("log_file", tempLogFile)
                .asString()

                .setCallback((e, result) -> {
                    // Dismissed first so every outcome below, including a parse error, leaves no
                    // dialog open.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        // A null result means the request failed; the error value is not inspected
                        // and a generic connection message is shown.
                        if (result != null) {
                            JSONObject jsonRootObject = new JSONObject(result);
                            Log.i(TAG, "result : " + jsonRootObject.toString());
                            // getString throws JSONException when status or message is absent;
                            // that case is only printed and the user sees no popup.
                            String status = jsonRootObject.getString("status");
                            String message = jsonRootObject.getString("message");
                            // Only a status of 1 counts as success and clears the form; any other
                            // status shows the server's message and keeps the log.
                            if (status.equalsIgnoreCase("1")) {
                                Utils.showSingleButtonPopupWindowHtml(getActivity(), getString(R.string.send_error_report_message));
                                clearForm();
                            } else {
                                Utils.showSingleButtonPopupWindow(getActivity(), message);
                            }
                        } else {
                            Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong with connection. Please check connection and try again");
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    Log.i("TAG", "onCompleted: " + result);
                });
    }

    private void clearForm() {
        PrintWriter writer = null;
        try {
            // Opening a PrintWriter on a file truncates it to zero length, so the snapshot is
            // emptied by opening and closing it, and the live log is emptied the same way below.
            writer = new PrintWriter(tempLogFile);
            writer.close();
            writer = new PrintWriter(logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        writer.print("");
        writer.close();

        // Save log created datetime into session
        Date date = Calendar.getInstance().getTime();
        // Records the time the new log started as today's date with a midnight time, in the form
        // yyyy-MM-dd 00:00:00, under the session key log_created.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = dateFormat.format(date);
        String logCreatedDatetime = strDate + " 00:00:00";
        SessionManagement.setStringValue(getActivity(), "log_created", logCreatedDatetime);
        // clearCheck fires the change listener with -1, which it ignores, so the reason id is
        // reset explicitly on the next line.
        idRbtnBugReason.clearCheck();
        selectedReasonId = 0;
        idEtOtherDetails.setText("");

    }

    @Override
    public void onClick(View view) {
        // Only the send button is handled; sending happens only after validation passes.
        switch (view.getId()) {
            case R.id.idBtnSendErrorReport:
                if (checkValidation()) {
                    sendBugReport();
                }
                break;
        }
    }

    private boolean checkValidation() {
        // Reason id 7051 needs a description of at least 10 characters. With no reason chosen the
        // description must exceed 10 characters, so 10 characters are rejected there but accepted
        // for 7051. Any other chosen reason passes even with an empty description.
        if (selectedReasonId == 7051 && idEtOtherDetails.getText().length() < 10) {
            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.add_description));
            return false;
        } else if (selectedReasonId <= 0 && idEtOtherDetails.getText().length() <= 10) {
            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.add_valid_description));
            return false;
        }
        return true;
    }
}
