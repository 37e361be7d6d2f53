/*
 * Checks a device's firmware version over MQTT before registration finishes. The device id is
 * derived from the stored MAC into a static field, and every topic name here is built from it. On
 * resume or Try Again, a connected shared client subscribes to the device-details topic and
 * publishes "-3" to the device-command topic, while a disconnected client is only told to connect
 * and onConnected does the subscribe and publish later. Replies arrive through the Otto bus,
 * registered from onStart to onStop: a version below 9.05 gets "8" published back, otherwise the
 * back stack is cleared and the success step added. A 3-second timer shows Try Again unless a
 * qualifying reply cancels it first.
 */
package com.calralor.fragment.new_process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import javax.annotation.Nullable;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONObject;

public class SStep16_2CheckForceOTANeededFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SStep16_2CheckForceOTANeededFragment";
    /**
     * Set only by initMQTTConnection, so onConnected and getMessage use whatever client was last
     * fetched from the singleton.
     */
    private MqttAndroidClient client;
    private ProgressBar idIvProgressbar;
    private TextView idProgressLabel;
    private Button idBtnTryAgain;
    /**
     * One handler carries the single pending timeout; removeCallbacksAndMessages(null) is used
     * everywhere to cancel it.
     */
    private Handler handler = new Handler();
    private Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.new_check_force_ota_needed, container, false);
            realm = Realm.getDefaultInstance();
            initViews(view);

            // Must be set before onResume runs initMQTTConnection, because every topic below is
            // formatted from this static value.
            NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID = Utils.changeMacAddressToEspDeviceId(NewLinkDeviceRegistrationProcessActivity.MAC_ID);
            Log.e(TAG, "onCreateView: reformat_mac_id " + NewLinkDeviceRegistrationProcessActivity.MAC_ID + "," + NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID);

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initViews(View rootView) {
        rootView.findViewById(R.id.img_back).setOnClickListener(this);
        idBtnTryAgain = rootView.findViewById(R.id.idBtnTryAgain);
        idBtnTryAgain.setOnClickListener(this);

        idIvProgressbar = rootView.findViewById(R.id.idIvProgressbar);
        idProgressLabel = rootView.findViewById(R.id.idProgressLabel);

        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.check_firmware_update));

        // The stored user is only read for logging.
        User loginUser = realm.where(User.class).findFirst();
        if (loginUser != null) {
            Log.e(TAG, "initViews: " + loginUser);
        }else{
            Log.e(TAG, "initViews: null");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.idBtnTryAgain:
                idBtnTryAgain.setVisibility(View.INVISIBLE);
                idIvProgressbar.setVisibility(View.VISIBLE);
                idProgressLabel.setText(getString(R.string.checking_details));
                // Publishes "-3" on a connected client and restarts the 3 s "try again" timeout.
                initMQTTConnection();

                break;
            case R.id.img_back:
                // Under the link activity Back just finishes it; under the registration activity
                // it opens the user-functions screen first; under any other host it does nothing.
                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())){
                    getActivity().finish();
                }

                if(getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())){
                    startActivity(new Intent(getActivity(), UserSpecificFuctionsActivity.class));
                    getActivity().finish();
                }

                break;
        }
    }

    public void initMQTTConnection() {
        // Without a network there is no timer: Try Again and the connection message show at once.
        if (Utility.isConnected(getActivity())) {
            client = SingletonMQTTObject.getInstance(getActivity()).client;
            if (client != null) {
                if (!client.isConnected()) {
                    // A connect is only started here; the subscribe and the "-3" publish wait for
                    // the OnConnected event.
                    SingletonMQTTObject.getInstance(getActivity()).connectMQTT(Utils.getLoginUser());
                } else {
                    // Subscribing and publishing share one try block, so a subscribe failure also
                    // skips the publish and only logs.
                    SingletonMQTTObject.getInstance(getActivity()).subscribeTopics();
                    try {
                        Log.e(TAG, "initMQTTConnection: subscribe " + getString(R.string.device_details, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID));
                        client.subscribe(getString(R.string.device_details, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID), 0);
                        Utils.publish(getActivity(), client, getString(R.string.device_command, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID), "-3");
                    } catch (Exception ex) {
                        Log.e(TAG, "initMQTTConnection: subscribe failed " + ex.toString());
                    }
                }
                // Clears any earlier timeout so repeated calls leave one timer, firing 3000 ms
                // after the latest call unless a qualifying reply clears it.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    idBtnTryAgain.setVisibility(View.VISIBLE);
                    idIvProgressbar.setVisibility(View.INVISIBLE);
                    idProgressLabel.setText(getString(R.string.ota_try_again));
                }, 3000);
            } else {
                idBtnTryAgain.setVisibility(View.VISIBLE);
                idIvProgressbar.setVisibility(View.INVISIBLE);
                idProgressLabel.setText(getString(R.string.please_check_connection_try_again));
            }
        } else {
            idBtnTryAgain.setVisibility(View.VISIBLE);
            idIvProgressbar.setVisibility(View.INVISIBLE);
            idProgressLabel.setText(getString(R.string.please_check_connection_try_again));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initMQTTConnection();
    }

    @Override
    public void onDestroyView() {
        // The pending timeout is cancelled before the views go away, so it cannot update them
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events arrive only between onStart and onStop, so replies while stopped are not seen
        // here.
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
        Log.e(TAG, "getMessage: " + topic + "," + message);
        // Messages on other topics are ignored; the comparison ignores case.
        if (topic.equalsIgnoreCase(getString(R.string.device_details, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID))) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                // A missing key or non-JSON message throws and is only logged below.
                String jsonFwVersion = jsonObject.getString("fw_version");

                double espFwVersion = Double.parseDouble(jsonFwVersion);
                // Example: "9.04" parses to 9.04, below 9.05, so "8" is published; "9.10" parses
                // to 9.1, which passes and moves on.
                if (espFwVersion < 9.05) {
                    // The timeout is left running here, so Try Again still appears after 3 s
                    // unless a later reply passes the check.
                    Utils.publish(getActivity(), client, getString(R.string.device_command, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID), "8");
                } else {
                    handler.removeCallbacksAndMessages(null);
                    // The count is read once because pops are queued, and one pop per entry
                    // empties the stack before the success step is added.
                    int backStackCount = getFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < backStackCount; i++) {
                        getFragmentManager().popBackStack();
                    }
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep17SoftwareSetupSuccessFragment()).addToBackStack(SStep17SoftwareSetupSuccessFragment.class.getName()).commit();
                }
            } catch (Exception e) {
                Log.e(TAG, "onMessageArrived: " + e.toString());
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Subscribe
    public void onFailure(Events.OnFailure wtf) {

    }

    @Subscribe
    public void onConnected(Events.OnConnected event) {
        // If no client has been fetched yet, only the singleton's subscribeTopics runs.
        SingletonMQTTObject.getInstance(getActivity()).subscribeTopics();
        if (client != null) {
            try {
                Log.e(TAG, "initMQTTConnection: subscribe " + getString(R.string.device_details, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID));
                client.subscribe(getString(R.string.device_details, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID), 0);
            } catch (Exception ex) {
            }
            // Publishes even when the subscribe above failed, since that failure is swallowed.
            Utils.publish(getActivity(), client, getString(R.string.device_command, NewLinkDeviceRegistrationProcessActivity.REFROMAT_MAC_ID), "-3");
        }
    }
}
