package com.calralor.doors;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.DoorSettingsActivity;
import com.calralor.activities.MainActivity;
import com.calralor.fragment.GarageOptionsFragment;
import com.calralor.fragment.ManageGarageDoorFragment;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.utility.Utils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Opens a new account's controller from the hub's device list, as a user does. */
class Doors {
    final Activity hub;
    final ActivityController<MainActivity> mainController;
    final MainActivity main;
    final ManageGarageDoorFragment grid;
    final Device device;
    final Watcher watcher;

    private Doors(Activity hub, ActivityController<MainActivity> mainController, ManageGarageDoorFragment grid, Device device, Watcher watcher) {
        this.hub = hub;
        this.mainController = mainController;
        this.main = mainController.get();
        this.grid = grid;
        this.device = device;
        this.watcher = watcher;
    }

    static Doors open(int doors) throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), doors);
        Activity hub = AppHost.signIn(email, "secret12");
        Device device = Realm.getDefaultInstance().where(Device.class).findFirst();
        Watcher watcher = new Watcher(email, Utils.md5("secret12"), device.getId());
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        AppHost.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.idRlContainer).hasOnClickListeners());
        list.getChildAt(0).findViewById(R.id.idRlContainer).performClick();
        Intent intent = Shadows.shadowOf(hub).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        AppHost.idle();
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        ManageGarageDoorFragment grid = (ManageGarageDoorFragment) ((GarageOptionsFragment) page).getChildFragmentManager().findFragmentById(R.id.frame);
        waitForDoors(grid, doors);
        return new Doors(hub, controller, grid, device, watcher);
    }

    private static void waitForDoors(ManageGarageDoorFragment grid, int doors) throws Exception {
        GridView view = grid.getView().findViewById(R.id.idGvGarageGrid);
        AppHost.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == doors && view.getChildCount() == doors);
    }

    /** Opens a door's settings from its gear in the grid; returns once they were sent to the controller. */
    ActivityController<DoorSettingsActivity> settings(int position) throws Exception {
        watcher.seen.clear();
        gridView().getChildAt(position).findViewById(R.id.idIvDoorSetting).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        mainController.pause();
        ActivityController<DoorSettingsActivity> settings = Robolectric.buildActivity(DoorSettingsActivity.class, intent).setup();
        AppHost.waitFor(() -> watcher.saw(device.getId() + "setting", ".*"));
        return settings;
    }

    /** Leaves the settings for the grid, which asks the controller for the doors again. */
    void back(ActivityController<DoorSettingsActivity> settings) throws Exception {
        settings.pause().stop().destroy();
        mainController.resume();
        waitForDoors(grid, device.getGarage_count());
    }

    /** The door image of the given grid position. */
    ImageView door(int position) {
        return gridView().getChildAt(position).findViewById(R.id.idIvGarageImage);
    }

    Garage garage(int bit) {
        return Realm.getDefaultInstance().where(Garage.class).equalTo("device_id", device.getId()).equalTo("command_num", bit).findFirst();
    }

    GridView gridView() {
        return grid.getView().findViewById(R.id.idGvGarageGrid);
    }

    /** The owner's other phone on the broker: sees the controller's traffic and can send to it. */
    static class Watcher implements MqttCallback {
        final List<String> seen = new CopyOnWriteArrayList<>();
        private final MqttAsyncClient client;

        Watcher(String email, String password, String deviceId) throws Exception {
            client = new MqttAsyncClient("ssl://broker.example:444", "watcher" + System.nanoTime(), new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(email);
            options.setPassword(password.toCharArray());
            client.connect(options).waitForCompletion(10000);
            client.subscribe(new String[]{deviceId + "command", deviceId + "status", deviceId + "status_initial", deviceId + "setting"},
                    new int[]{0, 0, 0, 0}).waitForCompletion(10000);
        }

        /** Whether a message on the topic matched the pattern. */
        boolean saw(String topic, String pattern) {
            for (String message : seen)
                if (message.matches(java.util.regex.Pattern.quote(topic + " ") + pattern))
                    return true;
            return false;
        }

        void publish(String topic, String payload) throws Exception {
            client.publish(topic, payload.getBytes(), 0, false).waitForCompletion(10000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            seen.add(topic + " " + new String(message.getPayload()));
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
