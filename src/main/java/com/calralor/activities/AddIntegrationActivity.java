/*
 * Lets the signed-in user link a voice-assistant integration. Tapping the title field reads every
 * Meta row whose key contains "integration_", parses each value as JSON and lists the titles of
 * entries whose status is "1". The parallel lists options and optionsDetails share indexes, and
 * the chosen index is kept in selectedIntegrationIndex. The save button validates the fields,
 * takes the integration id from the chosen JSON as the role, adds the stored password and the
 * session device id, and sends request 15. onResponseAlexaAdded leaves the screen on success.
 */
package com.calralor.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddIntegrationActivity extends AppCompatActivity implements WebserviceWrapper.WebserviceResponse {
    private static final String TAG = AddIntegrationActivity.class.getName();
    private ImageView img_back;
    private TextView txt_title, integration_info;
    private Button btnAddAlexa;
    private Realm realm;
    private User user;
    /**
     * options holds the titles and optionsDetails the matching JSON objects; index i in both
     * always refers to the same Meta entry, and both are rebuilt on each tap.
     */
    private List<CharSequence> options = new ArrayList<>();
    private List<JSONObject> optionsDetails = new ArrayList<>();
    private EditText idEtUserFullName, idEtUserName;
    private LinearLayout idLLIntegration_details;
    /**
     * -1 means nothing has been picked yet, and the save button sends nothing until the dialog
     * sets an index.
     */
    private int selectedIntegrationIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_integration_fragment);
        realm = Realm.getDefaultInstance();
        // The first User row supplies the password sent with the request and the email used for
        // non-Alexa integrations.
        user = realm.where(User.class).findFirst();
        if (user == null) {
            finish();
        }
        idEtUserFullName = findViewById(R.id.idEtUserFullName);
        idLLIntegration_details = findViewById(R.id.idLLIntegration_details);
        idEtUserName = findViewById(R.id.idEtUserName);
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(AddIntegrationActivity.this);
                onBackPressed();
            }
        });

        txt_title = findViewById(R.id.txt_title);
        integration_info = findViewById(R.id.integration_info);
        txt_title.setText(getString(R.string.add_alexa_device));
        btnAddAlexa = findViewById(R.id.idBtnSaveAlexa);
        btnAddAlexa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utility.isConnected(getActivity())) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
                } else if (isValidate() && selectedIntegrationIndex > -1) {
                    String userAdminPassword = user.getPassword();
                    String userIntegrationTitle = idEtUserFullName.getText().toString();
                    String userName = idEtUserName.getText().toString();
                    String userIntegrationID = "";
                    try {
                        // A JSONException leaves the id empty, and the check below then reports
                        // invalid_integration_role.
                        userIntegrationID = optionsDetails.get(selectedIntegrationIndex).getString(AppConstant.INTEGRATION_ID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Attributes attributes = new Attributes();
                    attributes.setEmail(userName);
                    attributes.setUser_full_name(userIntegrationTitle);
                    attributes.setPassword(userAdminPassword);
                    if (userIntegrationID.equalsIgnoreCase("")) {
                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.invalid_integration_role));
                        return;
                    }
                    // The id string becomes the numeric role, so "3" is sent as 3.
                    attributes.setRole(Integer.parseInt(userIntegrationID));
                    // The progress dialog opened here is dismissed by registerUser on failure or
                    // when offline, and otherwise by onResponseAlexaAdded.
                    Utility.setProgressDialog(getActivity(), getString(R.string.adding_integration));
                    // The device id comes from session storage, with "" when no value is stored.
                    attributes.setDeviceId(SessionManagement.getStringValue(getApplicationContext(), "device_id", ""));
                    registerUser(attributes);
                }
            }
        });

        // The details area stays hidden until an integration is chosen.
        idLLIntegration_details.setVisibility(View.GONE);
        idEtUserFullName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                options.clear();
                optionsDetails.clear();
                // The key must contain "integration_" anywhere, ignoring case, so keys such as
                // "INTEGRATION_a" also match.
                RealmResults<Meta> metas = realm.where(Meta.class).contains(AppConstant.META_KEY, "integration_", Case.INSENSITIVE).findAll();
                if (metas != null) {
                    for (int i = 0; i < metas.size(); i++) {
                        try {
                            JSONObject jsonObject = new JSONObject(metas.get(i).getMeta_value());
                            // The title is read before either list is added to, so a row that
                            // lacks "status" or "integration_title" throws, is skipped, and leaves
                            // both lists aligned.
                            if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                                options.add(jsonObject.getString("integration_title"));
                                optionsDetails.add(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The titles are copied into an array for setItems, and the click listener below
                // captures that array.
                final CharSequence[] items = new CharSequence[options.size()];
                options.toArray(items);
                AlertDialog.Builder builder = new AlertDialog.Builder(AddIntegrationActivity.this);
                builder.setCancelable(true);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int deviceIndex) {
                        if (deviceIndex > -1) {
                            selectedIntegrationIndex = deviceIndex;
                            idLLIntegration_details.setVisibility(View.VISIBLE);
                            // Alexa needs a separate account email, so the field is shown and
                            // cleared. Any other title fills in the user's own email and hides the
                            // field, which still lets the email check in isValidate pass.
                            if (options.get(deviceIndex).toString().equalsIgnoreCase("Alexa")) {
                                integration_info.setText(getString(R.string.alexa_account_info));
                                integration_info.setVisibility(View.VISIBLE);
                                idEtUserName.setVisibility(View.VISIBLE);
                                idEtUserName.setText("");
                            } else {
                                idEtUserName.setText(user.getEmail());
                                integration_info.setText(getString(R.string.use_tailwind_account_details_while_linkup_integration));
                                idEtUserName.setVisibility(View.GONE);
                            }
                        }
                        // The chosen title fills the field that chkRequired later validates.
                        idEtUserFullName.setText(items[deviceIndex]);
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Sends request 15 with the application context. Both failure paths dismiss the progress
     * dialog opened by the save handler.
     */
    private void registerUser(Attributes attrs) {
        if (Utility.isConnected(getApplicationContext())) {
            try {
                new WebserviceWrapper(getApplicationContext(), attrs, this, true).new WebserviceCaller().execute(15);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utility.dismissProgressDialog();
            Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
        }
    }


    /**
     * Only request 15 is handled; any other type is ignored, and handler exceptions are only
     * logged.
     */
    @Override
    public void onResponse(int apiType, Object respObj, Exception ex) {
        try {
            switch (apiType) {
                case 15:
                    onResponseAlexaAdded(respObj, ex);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onResponse Exception : " + e.toString());
        }

    }

    /**
     * Status 0 shows the server message. Status 1 hides the keyboard, leaves the screen and shows
     * a toast through the application context, which outlives this activity. Any other status
     * changes nothing.
     */
    private void onResponseAlexaAdded(Object respObj, Exception ex) {
        Utility.dismissProgressDialog();
        try {
            if (respObj != null) {
                ResponseHandler respHandler = (ResponseHandler) respObj;
                if (respHandler != null && respHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(this, respHandler.getResponseMessage());
                } else if (respHandler != null && respHandler.getStatus() == 1) {
                    Utils.hideSoftKeyboard(this);
                    onBackPressed();
                    Toast.makeText(getApplicationContext(), "Voice assistant added successfully.", Toast.LENGTH_LONG).show();
                }
            } else if (ex != null) {
                // UnknownHostException is appended to the app log, and exceptions that are neither
                // this nor a timeout are logged before the generic popup.
                if (ex instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + ex.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
                } else if (ex instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(this, "Connection time out, please try again.");
                } else {
                    Log.e(TAG, "onResponseAlexaAdded Exception : " + ex.toString());
                    Utils.showSingleButtonPopupWindow(this, "Could not add voice assistant, please try again.");
                }
            }
            // When neither a response nor an exception arrives, the handler reports it as a
            // missing network connection.
            if (ex == null && respObj == null) {
                Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
            }
        } catch (Exception exception) {
            Utils.showSingleButtonPopupWindow(this, " Authentication failed");
            exception.printStackTrace();
        }

    }

    private boolean isValidate() {
        // The title is checked as required with the bounds 4 and 64. The email check then runs on
        // idEtUserName even when it is hidden and holds the user's own address.
        if (!Validation.chkRequired(getActivity(), idEtUserFullName, (ViewGroup) idEtUserFullName.getParent(), "Voice assistant type", 4, 64)) {
            return false;
        }

        if (!Validation.chkEmailAddress(getActivity(), idEtUserName, (ViewGroup) idEtUserName.getParent(), "Please enter valid email address.", "Please enter valid email account for voice assistant", 10, 64)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Realm opened in onCreate is closed here, after the superclass teardown.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Empties only the email field; the chosen integration and its title stay as they are.
     */
    public void clear() {
        idEtUserName.setText("");
    }

    /**
     * Returns this activity, so the listeners can pass it where a context or activity is expected.
     */
    private AppCompatActivity getActivity() {
        return this;
    }
}
