/*
 * Shows the firmware versions for one device and lets the user request an update to one of them.
 * onCreateView reads the device id and name from the arguments and sets up the title, back and
 * help buttons. Each onResume refreshes the MQTT client and the stored user, then sends request 12
 * to fetch versions. onResponse sends code 12 results to a list whose "update now" clicks send
 * request 13. A successful update publishes "8" to the device's command topic. The Realm instance
 * opened in onCreateView serves onResume and bus messages until onDestroyView closes it.
 */
package com.calralor.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.FirmwareAdapter;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Firmware;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class UpdateVersionFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {

    /**
     * Log tag, also used as the source label in appendLog entries.
     */
    private static final String TAG = UpdateVersionFragment.class.getName();
    /**
     * Set in onResume from the shared MQTT singleton; the update handler publishes through it, so
     * it is null until the first resume.
     */
    private MqttAndroidClient client;
    /**
     * The initial value is replaced in onCreateView; this field is the topic that receives the "8"
     * message after a successful update.
     */
    public String DOOR_COMMAND = "_18_15_df_da_f_command";
    /**
     * Opened in onCreateView and closed in onDestroyView; onResume and getMessage both query it,
     * so they rely on it being open.
     */
    private Realm realm;
    /**
     * First stored User, reloaded on each resume; getMessage passes its id to the command handler.
     */
    private User user;
    private ListView idLvVersions;
    private FirmwareAdapter firmwareAdapter;
    private ImageView idIvMenu;
    private TextView titleTextView;
    private ImageView idIvHelp;
    private String deviceId;
    private String deviceName;
    private TextView idTvNoContentFound;


    public UpdateVersionFragment() {
    }

    /**
     * onCreateView reads the "device_id" and "device_name" keys, so the fragment is meant to be
     * created through this factory with both values set.
     */
    public static UpdateVersionFragment newInstance(final String deviceId, final String deviceName) {
        UpdateVersionFragment fragment = new UpdateVersionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_id", deviceId);
        bundle.putString("device_name", deviceName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_version_fragment, container, false);
        realm = Realm.getDefaultInstance();
        idLvVersions = view.findViewById(R.id.idLvVersions);
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");
        // The topic is the device id with "command" appended, e.g. id "abc" gives "abccommand".
        DOOR_COMMAND = deviceId + "command";
        idTvNoContentFound = view.findViewById(R.id.idTvNoContentFound);
        titleTextView = view.findViewById(R.id.txt_title);
        // The title string resource is formatted with the device name, and the smaller text size
        // makes room for it.
        titleTextView.setText(getString(R.string.update_firmware, deviceName));
        titleTextView.setTextSize(14);
        idIvMenu = view.findViewById(R.id.idIvMenu);
        // The menu icon is reused as a back arrow; its click hides the soft keyboard first, then
        // triggers the activity's back handling.
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
        idIvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });
        idIvHelp = view.findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example"));
                startActivity(browserIntent);
            }
        });
        return view;
    }

    /**
     * Copies the chosen firmware's version, name and URL, plus this device id, into the request.
     * The reply arrives later in onResponse as code 13. Offline, only a popup is shown and no
     * dialog is opened.
     */
    public void callApiUpdateFirmware(final Firmware firmware) {
        Attributes attributes = new Attributes();
        attributes.setDeviceId(deviceId);
        attributes.setVersion_code(firmware.getVersion());
        attributes.setVersion_name(firmware.getName());
        attributes.setUrl(firmware.getUrl());
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // 13: update firmware request
                webserviceWrapper.new WebserviceCaller().execute(new Integer[]{Integer.valueOf(13)});
            } catch (Exception e) {
                // If building or starting the call throws, no response will ever dismiss the
                // progress dialog, so it is closed here.
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Both buttons, relabelled Postpone and Try Again, only dismiss the dialog; neither starts
     * another request.
     */
    public void showDoubleButtonPopupWindow(final AppCompatActivity activityContext, final String message) {
        try {
            final Dialog dialog = new Dialog(activityContext, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.double_button_dialog);
            final TextView txtPopupText = dialog.findViewById(R.id.idTvMessage);
            txtPopupText.setText(message);
            final TextView btnRefresh = dialog.findViewById(R.id.idBtnYes);
            btnRefresh.setText("Postpone");
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            final TextView btnLater = dialog.findViewById(R.id.idBtnNo);
            btnLater.setText("Try Again");
            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the device id with code 12; because onResume calls this, the list is refetched
     * every time the fragment resumes.
     */
    public void callApiGetAllVersion() {
        Attributes attributes = new Attributes();
        attributes.setDeviceId(deviceId);
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                // 12: fetch available firmware versions
                webserviceWrapper.new WebserviceCaller().execute(new Integer[]{Integer.valueOf(12)});
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Routes the result by request code: 12 goes to the version list and 13 to the update result.
     * Other codes are ignored, and exceptions thrown by either handler are only logged.
     */
    @Override
    public void onResponse(int apiName, Object response, final Exception error) {
        try {
            switch (apiName) {
                case 12:
                    onResponseVersionFound(response, error);
                    break;
                case 13:
                    onResponseVersionUpdate(response, error);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onResponse Exception : " + e.toString());
        }
    }

    /**
     * Dismisses the progress dialog first on every path. Status 0 shows the server's message.
     * Status 1 shows the message and also sends "8" over MQTT. Any other status shows nothing.
     */
    private void onResponseVersionUpdate(Object response, final Exception error) {
        ResponseHandler grantResponse;
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                grantResponse = (ResponseHandler) response;
                if (grantResponse != null && grantResponse.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), grantResponse.getResponseMessage());
                }
                if (grantResponse != null && grantResponse.getStatus() == 1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), grantResponse.getResponseMessage());
                    // Uses the client and topic set during onResume and onCreateView.
                    Utils.publish(getActivity(), client, DOOR_COMMAND, "8");
                }
            } else if (error != null) {
                // Unknown host is also written to the app log; timeouts and all other errors get
                // their own popup text.
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // No response and no error is treated as lost connectivity.
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            // Any exception here, including a response that is not a ResponseHandler, ends in this
            // generic popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog, then turns a status 1 reply into the version list. A status 0
     * reply shows the server message. Errors and empty replies are handled as in the update
     * handler.
     */
    private void onResponseVersionFound(Object response, final Exception error) {
        ResponseHandler responseHandler;
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                responseHandler = (ResponseHandler) response;
                // A non-null response casts to a non-null handler, so this branch runs whenever
                // the status is not 0; inside it only status 1 fills the list, and other statuses
                // show nothing.
                if (responseHandler == null || responseHandler.getStatus() != 0) {
                    if (responseHandler.getStatus() == 1) {
                        loadCarAndGarage(responseHandler.getVersions());
                    }
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                }
            } else if (error != null) {
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }



    /**
     * A non-empty list gets a new adapter on each call. A null or empty list sets
     * idTvNoContentFound as the ListView's empty view, which the ListView shows while it has no
     * items.
     */
    public void loadCarAndGarage(List<Firmware> firmwareList) {

        if (firmwareList != null && firmwareList.size() > 0) {
            firmwareAdapter = new FirmwareAdapter(firmwareList, new OnClickListener() {
                @Override
                public void onClick(int position, boolean isSelected, final View view) {
                    // Only taps on the row's "update now" view start an update, using the firmware
                    // at the tapped position; other clicks are ignored.
                    if (view.getId() == R.id.idTvUpdateNow) {
                        callApiUpdateFirmware(firmwareAdapter.getItem(position));
                    }
                }
            }, getActivity());
            idLvVersions.setAdapter(firmwareAdapter);
        } else {
            idLvVersions.setEmptyView(idTvNoContentFound);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client and user are refreshed before the fetch, so a later update publish and bus
        // messages use current values.
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        user = realm.where(User.class).findFirst();
        callApiGetAllVersion();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView; each new view opens its own instance again.
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // While registered, getMessage, onConnected and onFailure receive bus events; registration
        // is paired with onStop, so events arrive only while the fragment is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void getMessage(Events.MessageReceived event) {
        String topic = event.getTopic();
        String message = event.getMessage();
        if (Utils.m2mCommandHandle(getActivity(), realm, topic, message, user.getId())) {
            getActivity().finish();
        }
    }

    @Subscribe
    public void onConnected(Events.OnConnected message) {
    }

    @Subscribe
    public void onFailure(Events.OnFailure message) {
    }

}
