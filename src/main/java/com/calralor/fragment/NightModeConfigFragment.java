/*
 * Lets the user turn a device's night mode on or off and pick its enter and exit times, then sends
 * the choice to a web service and over MQTT. The view is built from the Realm device record and
 * from hour#minute#seconds strings kept in SessionManagement under device-scoped keys. The picked
 * hours and minutes live in four int fields that the time-picker callback updates and the save
 * handler reads. The MQTT client is fetched in onResume, so saving relies on onResume having run.
 * Incoming bus messages are watched between onStart and onStop and can close the hosting activity.
 */
package com.calralor.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Receives the web service result through onResponse, with service code 10 marking the night-mode
 * update request sent by callApiUpdateDeviceMode.
 */
public class NightModeConfigFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {
    private static final String TAG = NightModeConfigFragment.class.getName();
    /**
     * Read from the arguments in onCreateView; it is used as the Realm lookup key and as the
     * prefix of every preference key and MQTT topic built here.
     */
    private String deviceId;
    private String deviceName;
    private User user;
    /**
     * Opened in onCreateView and closed in onDestroyView; the Device record, Meta lookups and
     * response writes all go through this instance.
     */
    private Realm realm;
    private Device device;
    private ImageView idIvMenu;
    private ImageView idIvHelp;
    private TextView titleTextView;
    private EditText idEtEnterTime;
    private EditText idEtExitTime;
    private LinearLayout idLlTimeContainer;
    /**
     * Picked times in 24-hour form, first loaded from the device record and then overwritten by
     * each picker selection; a value of -1 stands for "not set".
     */
    private int enterHours;
    private int enterMinutes;
    private int exitHours;
    private int exitMinutes;
    private Switch idSwActiveNightMode;
    private Button idBtnSave;
    /**
     * Stays null until onResume assigns the shared MQTT client; callApiUpdateDeviceMode and the
     * publishes on save depend on it.
     */
    private MqttAndroidClient client;
    /**
     * The initial literal is replaced in onCreateView by deviceId plus "night_mode", so every
     * publish goes to a per-device topic.
     */
    public String NIGHT_MODE = "_18_15_df_da_f_night_mode";
    public String OTHER_SETTING;

    /**
     * Packs the id and display name into arguments so onCreateView can read them back.
     */
    public static NightModeConfigFragment newInstance(String deviceId, String deviceName) {
        NightModeConfigFragment dialogFragment = new NightModeConfigFragment();

        Bundle bundle = new Bundle();
        bundle.putString("device_id", deviceId);
        bundle.putString("device_name", deviceName);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_night_mode_config, container, false);

        // getArguments() is assumed non-null, which holds only when the fragment was built through
        // newInstance.
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");
        NIGHT_MODE = deviceId+"night_mode";
        OTHER_SETTING = deviceId+"setting";

        realm = Realm.getDefaultInstance();
        // findFirst returns null when no Device has this id; the check below then closes the
        // screen before any view wiring that dereferences device.
        device = realm.where(Device.class).equalTo("id", deviceId).findFirst();

        if (device == null) {
            getActivity().finish();
            return rootView;
        }
        initViews(rootView);

        titleTextView = rootView.findViewById(R.id.txt_title);
        titleTextView.setText(getString(R.string.night_mode_title, deviceName));
        titleTextView.setTextSize(14f);

        idIvMenu = rootView.findViewById(R.id.idIvMenu);
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
        idIvMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });
        idIvHelp = rootView.findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                startActivity(browserIntent);
            }
        });

        return rootView;
    }

    /**
     * Prints the text and shows it in a long Snackbar; any failure, such as a detached activity,
     * is caught and only printed.
     */
    private void addToHistory(String logText) {
        System.out.println("LOG: " + logText);
        try {
            Snackbar
                    .make(getActivity().findViewById(android.R.id.content), logText, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills both time fields and the switch from the device record and stored preferences, and
     * wires the pickers and the save button.
     */
    private void initViews(View rootView) {
        this.enterHours = device.getEnter_hours();
        this.enterMinutes = device.getEnter_minutes();
        this.exitHours = device.getExit_hours();
        this.exitMinutes = device.getExit_minutes();

        idEtEnterTime = rootView.findViewById(R.id.idEtEnterTime);
        // TYPE_NULL keeps the soft keyboard from editing the field, so its text changes only
        // through the time picker.
        idEtEnterTime.setInputType(InputType.TYPE_NULL);


        // Each stored value has the form hours#minutes#utcSeconds as written by the save handler,
        // e.g. "22#30#77400"; an empty string means nothing has been saved for this device.
        String storedEnterValue = SessionManagement.getStringValue(getActivity(), deviceId+"night_mode_enter_hhmm", "");
        String storedExitValue = SessionManagement.getStringValue(getActivity(), deviceId+"night_mode_exit_hhmm", "");


        // A stored preference, when present, takes priority over the device's own hours and
        // minutes; the device values are shown only when both are non-negative and nothing is
        // stored.
        if (this.enterHours > -1 && this.enterMinutes > -1) {
            if (!storedEnterValue.equalsIgnoreCase("")) {
                String[] changeValue = storedEnterValue.split("#");

                // Only a three-part value is shown; any other split leaves the field empty, and a
                // non-numeric part would throw NumberFormatException, which the ParseException
                // catch does not handle.
                if (changeValue.length == 3) {
                    try {
                        // The two stored parts are padded to an HH:mm string and handed to
                        // formatDate with the output pattern hh:mm a, e.g. 22 and 30 become
                        // "22:30" before conversion.
                        idEtEnterTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", Integer.parseInt(changeValue[0]), Integer.parseInt(changeValue[1])), "HH:mm", "hh:mm a"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    idEtEnterTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", this.enterHours, this.enterMinutes), "HH:mm", "hh:mm a"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (!storedEnterValue.equalsIgnoreCase("")) {
                String[] changeValue = storedEnterValue.split("#");

                if (changeValue.length == 3) {
                    try {
                        idEtEnterTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", Integer.parseInt(changeValue[0]), Integer.parseInt(changeValue[1])), "HH:mm", "hh:mm a"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        idEtEnterTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the current picked time, or on the current local clock time
                // when either part is still negative.
                if (enterHours > -1 && enterMinutes > -1) {
                    onCreateTimeDialog(idEtEnterTime, enterHours, enterMinutes).show();
                } else {
                    onCreateTimeDialog(idEtEnterTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).show();
                }
            }
        });

        idEtExitTime = rootView.findViewById(R.id.idEtExitTime);
        idEtExitTime.setInputType(InputType.TYPE_NULL);

        // The exit branch checks != -1 rather than > -1, so a value below -1 counts as set here
        // although the enter branch would treat it as unset.
        if (this.exitHours != -1 && this.exitMinutes != -1) {
            if (!storedExitValue.equalsIgnoreCase("")) {
                String[] changeValue = storedExitValue.split("#");

                if (changeValue.length == 3) {
                    try {
                        idEtExitTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", Integer.parseInt(changeValue[0]), Integer.parseInt(changeValue[1])), "HH:mm", "hh:mm a"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    idEtExitTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", this.exitHours, this.exitMinutes), "HH:mm", "hh:mm a"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!storedExitValue.equalsIgnoreCase("")) {
                String[] changeValue = storedExitValue.split("#");

                if (changeValue.length == 3) {
                    try {
                        idEtExitTime.setText(com.calralor.utility.Utility.formatDate(String.format("%02d:%02d", Integer.parseInt(changeValue[0]), Integer.parseInt(changeValue[1])), "HH:mm", "hh:mm a"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        idEtExitTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (exitHours != -1 && exitMinutes != -1) {
                    onCreateTimeDialog(idEtExitTime, exitHours, exitMinutes).show();
                } else {
                    onCreateTimeDialog(idEtExitTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).show();
                }
            }
        });

        idLlTimeContainer = rootView.findViewById(R.id.idLlTimeContainer);

        idSwActiveNightMode = rootView.findViewById(R.id.idSwActiveNightMode);
        // The switch mirrors the device's night-mode flag, where only 1 means active.
        boolean isActiveNightMode = device.getIsNmode() == 1 ? true : false;
        // The listener is registered before setChecked below so that restoring a checked state
        // shows the time container through it.
        idSwActiveNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    idLlTimeContainer.setVisibility(View.VISIBLE);
                } else {
                    idLlTimeContainer.setVisibility(View.GONE);
                }
            }
        });

        idSwActiveNightMode.setChecked(isActiveNightMode);

        idBtnSave = rootView.findViewById(R.id.idBtnSave);
        idBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container's visibility, driven by the switch, selects the path: visible
                // saves times and enables night mode, hidden sends a bare update and publishes
                // "0".
                if (idLlTimeContainer.getVisibility() == View.VISIBLE) {
                    if (isValidate()) {
                        long enter_hours_utc;
                        long exit_hours_utc;

                        // The device's own zone is preferred for converting the picked local
                        // times; the phone's default zone is used only when none is recorded.
                        String deviceTimeZone = device.getDevice_time_zone();
                        if (deviceTimeZone == null) {
                            deviceTimeZone = TimeZone.getDefault().getID();
                        }

                        // Each result is treated as milliseconds within a day; the checks below
                        // bring it into range by one day's worth, 86,400,000.
                        enter_hours_utc = com.calralor.utility.Utility.getUTCTime(enterHours, enterMinutes, deviceTimeZone);
                        exit_hours_utc = com.calralor.utility.Utility.getUTCTime(exitHours, exitMinutes, deviceTimeZone);

                        // Example: a result of -3,600,000 becomes 82,800,000, which is 82,800
                        // seconds after the division below; a result of exactly 86,400,000 is left
                        // as is, since only larger values are reduced.
                        if (enter_hours_utc < 0) {
                            enter_hours_utc += (1000 * 60 * 60 * 24);
                        }
                        if (enter_hours_utc > (1000 * 60 * 60 * 24)) {
                            enter_hours_utc -= (1000 * 60 * 60 * 24);
                        }
                        if (exit_hours_utc < 0) {
                            exit_hours_utc += (1000 * 60 * 60 * 24);
                        }
                        if (exit_hours_utc > (1000 * 60 * 60 * 24)) {
                            exit_hours_utc -= (1000 * 60 * 60 * 24);
                        }

                        Attributes attributes = new Attributes();
                        // The division by 1000 turns milliseconds into seconds, the unit used by
                        // the API attributes, the stored preference and the MQTT payloads.
                        attributes.setEnter_time(enter_hours_utc / 1000);
                        attributes.setExit_time(exit_hours_utc / 1000);
                        attributes.setIs_nmode(true);
                        attributes.setEnter_hours(enterHours);
                        attributes.setEnter_minutes(enterMinutes);
                        attributes.setExit_hours(exitHours);
                        attributes.setExit_minutes(exitMinutes);
                        attributes.setDeviceId(deviceId);

                        // These strings are read back by initViews on the next visit, so the
                        // three-part hours#minutes#seconds order must match its length check of 3.
                        SessionManagement.setStringValue(getActivity(), deviceId+"night_mode_enter_hhmm", enterHours + "#" + enterMinutes + "#" + (enter_hours_utc / 1000));
                        SessionManagement.setStringValue(getActivity(), deviceId+"night_mode_exit_hhmm", exitHours + "#" + exitMinutes + "#" + (exit_hours_utc / 1000));

                        callApiUpdateDeviceMode(attributes);


                        // The optional Meta entry supplies the fourth field of the night-mode
                        // payload; "0" is sent in its place when the entry is missing.
                        Meta tmpMeta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_NIGHTMODE_STATUS).findFirst();
                        if (tmpMeta == null) {
                            // Payload layout is flag#enterSeconds#exitSeconds#notificationValue,
                            // e.g. "1#82800#21600#0".
                            Utils.publish(getActivity(), client, NIGHT_MODE, "1" + "#" + (enter_hours_utc / 1000) + "#" + (exit_hours_utc / 1000) + "#" + "0");
                        } else {
                            Utils.publish(getActivity(), client, NIGHT_MODE, "1" + "#" + (enter_hours_utc / 1000) + "#" + (exit_hours_utc / 1000) + "#" + tmpMeta.getMeta_value());
                        }

                        // Only when the Meta entry is missing are the same settings also published
                        // as JSON under device_details on the settings topic.
                        if (tmpMeta == null) {
                            try {
                                JsonObject jsonValue = new JsonObject();
                                JsonObject deviceObj = new JsonObject();
                                deviceObj.addProperty(AppConstant.is_nightmode_enable, 1);
                                deviceObj.addProperty(AppConstant.nightmode_entertime, (enter_hours_utc / 1000));
                                deviceObj.addProperty(AppConstant.nightmode_exittime, (exit_hours_utc / 1000));
                                jsonValue.add("device_details", deviceObj);
                                String incoming_message = (new Gson()).toJson(jsonValue);

                                Utils.publish(getActivity(), client, OTHER_SETTING, incoming_message);
                            } catch (Exception ex) {
                                Utils.appendLog(getActivity(), TAG, "NightModeConfigFragment->" + ex.toString(), AppConstant.COLOR_RED);
                                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.something_wrong_send_error_report));
                            }
                        }
                    }
                } else {
                    // An Attributes object carrying only the device id is sent when night mode is
                    // switched off, with none of the time or flag setters called.
                    Attributes attributes = new Attributes();
                    attributes.setDeviceId(deviceId);

                    callApiUpdateDeviceMode(attributes);
                    Utils.publish(getActivity(), client, NIGHT_MODE, "0");

                }
            }
        });
    }

    /**
     * Sends the request only when the MQTT client exists and is connected and the phone has
     * network; a missing client or no network shows a popup, while a client that exists but is not
     * connected does nothing.
     */
    private void callApiUpdateDeviceMode(Attributes attributes) {
        if (client != null) {
            if (client.isConnected()) {
                if (Utility.isConnected(getActivity())) {
                    try {
                        Utility.setProgressDialog(getActivity(), "Please wait...");
                        WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                        // Code 10 is the service code onResponse checks, so the two values must
                        // stay the same.
                        webserviceWrapper.new WebserviceCaller().execute(10);
                    } catch (Exception e) {
                        Utility.dismissProgressDialog();
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                }
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int serviceCode, Object result, Exception e) {
        // Any other service code is ignored; exceptions from handling the result are only logged.
        if (serviceCode == 10) {
            try {
                onResponseModeChanged(result, e);
            } catch (Exception e2) {
                Log.e(TAG, "onResponse Exception : " + e2.toString());
            }
        }
    }

    /**
     * Dismisses the progress dialog in every case, then handles a ResponseHandler result by
     * status: 1 saves the returned devices to Realm and shows the message, 0 shows the message
     * only, and any other status shows nothing.
     */
    private void onResponseModeChanged(Object result, Exception e) {
        Utility.dismissProgressDialog();
        try {
            if (result != null) {
                ResponseHandler response = (ResponseHandler) result;
                // The first branch catches every status other than 0 and 1; the second then holds
                // only for status 1, and the final else for status 0.
                if ((response == null || response.getStatus() != 0) && (response == null || response.getStatus() != 1)) {
                    // unknown status
                } else if (response == null || response.getStatus() != 0) {
                    if (response != null && response.getStatus() == 1) {
                        realm.beginTransaction();
                        realm.commitTransaction();
                        realm.beginTransaction();
                        // copyToRealmOrUpdate inserts or replaces the returned devices by primary
                        // key, so later screens read the server's version.
                        realm.copyToRealmOrUpdate(response.getDevices());
                        realm.commitTransaction();

                        Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                    }
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }
            } else if (e != null) {
                // Without a result, the exception type picks the message: unknown host also writes
                // a log entry, a timeout asks for a retry, and anything else shows a generic
                // error.
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // With neither a result nor an exception, a network message is shown.
            if (e == null && result == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The user is read on every resume because getMessage needs its id; a missing User would
        // cause a NullPointerException there.
        user = realm.where(User.class).findFirst();
        client = SingletonMQTTObject.getInstance(getActivity()).client;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing here pairs with the getDefaultInstance call in onCreateView, so Realm objects
        // such as device must not be used after the view is destroyed.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Requires both time fields to pass chkRequired with bounds 3 and 64, stopping at the first
     * field that fails.
     */
    private boolean isValidate() {
        if (!Validation.chkRequired(getActivity(), idEtEnterTime, (ViewGroup) idEtEnterTime.getParent(), getString(R.string.night_mode_enter_time), 3, 64)) {
            return false;
        }

        if (!Validation.chkRequired(getActivity(), idEtExitTime, (ViewGroup) idEtExitTime.getParent(), getString(R.string.night_mode_exit_time), 3, 64)) {
            return false;
        }

        return true;
    }

    /**
     * Builds a picker that starts at the given time and uses 12 or 24-hour mode to match the
     * system setting.
     */
    public Dialog onCreateTimeDialog(final EditText et, int hour, int minute) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minuteOfHour) -> {
            try {
                et.setText(Utility.formatDate(String.format("%02d:%02d", hourOfDay, minuteOfHour), "HH:mm", "hh:mm a"));
                // The target field is told apart by view id, so the enter fields are set only for
                // the enter box and any other field updates the exit pair.
                if (et.getId() == idEtEnterTime.getId()) {
                    enterHours = hourOfDay;
                    enterMinutes = minuteOfHour;
                } else {
                    exitHours = hourOfDay;
                    exitMinutes = minuteOfHour;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
        return timePickerDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart and unregistration in onStop keeps the bus handlers active only
        // while the fragment is visible.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void onConnected(Events.OnConnected event) {

    }

    @Subscribe
    public void getMessage(Events.MessageReceived event) {

        String topic = event.getTopic();
        String incoming_message = event.getMessage();

        // When the shared command handler returns true for an incoming topic and message, the
        // hosting activity is closed.
        if (Utils.m2mCommandHandle(getActivity(), realm, topic, incoming_message, user.getId())) {
            getActivity().finish();
        }
    }

    @Subscribe
    public void onFailure(Events.OnFailure event) {

    }
}
