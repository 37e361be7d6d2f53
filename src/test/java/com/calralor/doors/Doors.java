/*
 * Builds a signed-in screen for one controller the way a user reaches it. open registers a fresh
 * account with the given door count and signs in. enter then taps a row in the hub's device list,
 * launches MainActivity from the intent the hub fired and finds the door grid fragment inside it.
 * The later helpers all work on that same MainActivity controller, grid and Device; settings
 * pauses the device screen and back resumes it. A Watcher, subscribed before the row is tapped,
 * records the controller's broker traffic as topic-space-payload strings for tests to match.
 */
package com.calralor.doors;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.DoorSettingsActivity;
import com.calralor.activities.MainActivity;
import com.calralor.fragment.GarageOptionsFragment;
import com.calralor.fragment.ManageGarageDoorFragment;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/** Opens a new account's controller from the hub's device list, as a user does. */
class Doors {
    /**
     * Kept so settings and back can pause and resume the device screen.
     */
    final ActivityController<MainActivity> mainController;
    final MainActivity main;
    /**
     * The door grid fragment that owns the loading dialog and the GridView of doors.
     */
    final ManageGarageDoorFragment grid;
    final Device device;
    /**
     * Subscribed to this device's command, status, status_initial and setting topics.
     */
    final Watcher watcher;

    private Doors(ActivityController<MainActivity> mainController, ManageGarageDoorFragment grid, Device device, Watcher watcher) {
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
        // The account was registered with one device MAC, so its device is at position 0 of the
        // hub's list.
        return enter(AppHost.signIn(email, "secret12"), email, 0);
    }

    /** Opens the device at this position of the hub's list and waits for its doors. */
    static Doors enter(Activity hub, String email, int position) throws Exception {
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        // Waits until the row exists and its container has a click listener, since tapping earlier
        // would start nothing.
        AppHost.waitFor(() -> list.getChildCount() > position && list.getChildAt(position).findViewById(R.id.idRlContainer).hasOnClickListeners());
        Device device = ((MyAdapterRecyclerView) list.getAdapter()).getItem(position);
        // The watcher connects and subscribes before the tap, so requests the device screen sends
        // on start are already recorded.
        Watcher watcher = new Watcher(email, Utils.md5("secret12"), device.getId());
        list.getChildAt(position).findViewById(R.id.idRlContainer).performClick();
        // Robolectric only records the started Intent; the device screen is built from it below.
        Intent intent = Shadows.shadowOf(hub).getNextStartedActivity();
        // The device's screen covers the hub, which stops as it would on a phone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(hub);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppHost.idle();
        // The device screen's first fragment holds the door grid in its R.id.frame child.
        Fragment page = controller.get().getSupportFragmentManager().getFragments().get(0);
        ManageGarageDoorFragment grid = (ManageGarageDoorFragment) ((GarageOptionsFragment) page).getChildFragmentManager().findFragmentById(R.id.frame);
        // The door count comes from the Device row, so the grid must show exactly that many doors.
        waitForDoors(grid, device.getGarage_count());
        return new Doors(controller, grid, device, watcher);
    }

    private static void waitForDoors(ManageGarageDoorFragment grid, int doors) throws Exception {
        GridView view = grid.getView().findViewById(R.id.idGvGarageGrid);
        // Both the adapter count and the laid-out child count must match, so door(position) finds
        // a child view.
        AppHost.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == doors && view.getChildCount() == doors);
    }

    /** Opens a door's settings from its gear in the grid; returns once they were sent to the controller. */
    ActivityController<DoorSettingsActivity> settings(int position) throws Exception {
        // Cleared so the wait below matches only a setting message sent after the gear is tapped.
        watcher.seen.clear();
        gridView().getChildAt(position).findViewById(R.id.idIvDoorSetting).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // The settings screen covers the device screen, which is paused to match.
        mainController.pause();
        ActivityController<DoorSettingsActivity> settings = Robolectric.buildActivity(DoorSettingsActivity.class, intent).setup();
        // The pattern .* accepts any payload; the wait only needs one setting message on this
        // device's topic.
        AppHost.waitFor(() -> watcher.saw(device.getId() + "setting", ".*"));
        return settings;
    }

    /** Leaves the settings for the grid, which asks the controller for the doors again. */
    void back(ActivityController<DoorSettingsActivity> settings) throws Exception {
        // Runs the settings screen through its remaining lifecycle before the device screen
        // resumes.
        settings.pause().stop().destroy();
        mainController.resume();
        waitForDoors(grid, device.getGarage_count());
    }

    /** Cuts the app off the broker, as when the phone loses the cloud; the grid says so. */
    void dropBroker() throws Exception {
        // Disconnects the app's shared MQTT client, not the watcher, so the controller's traffic
        // is still seen.
        SingletonMQTTObject.getInstance(main).client.disconnect();
        TextView notice = grid.getView().findViewById(R.id.idTvNoContentFound);
        // Returns only once the grid shows the connection notice.
        AppHost.waitFor(() -> notice.isShown() && notice.getText().toString().equals(main.getString(R.string.please_check_connection)));
    }

    /** The door image of the given grid position. */
    ImageView door(int position) {
        return gridView().getChildAt(position).findViewById(R.id.idIvGarageImage);
    }

    Garage garage(int bit) {
        // bit is the Garage command_num: in these tests grid position 0 is command_num 1 and
        // position 1 is command_num 2. Realm's findFirst returns null when no row matches.
        return Realm.getDefaultInstance().where(Garage.class).equalTo("device_id", device.getId()).equalTo("command_num", bit).findFirst();
    }

    GridView gridView() {
        return grid.getView().findViewById(R.id.idGvGarageGrid);
    }

    /** The owner's other phone on the broker: sees the controller's traffic and can send to it. */
    static class Watcher {
        /**
         * A copy-on-write list because Paho calls the listener on its own thread while tests
         * iterate and clear it; entries read topic, a space, then the payload.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        private final MqttAsyncClient client;

        Watcher(String email, String password, String deviceId) throws Exception {
            // The nanoTime suffix gives each watcher its own client id, since an MQTT broker drops
            // an existing session when another client connects with the same id.
            client = new MqttAsyncClient("ssl://broker.example:444", "watcher" + System.nanoTime(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(email);
            // Callers pass Utils.md5 of the account password.
            options.setPassword(password.toCharArray());
            client.connect(options).waitForCompletion(10000);
            IMqttMessageListener note = (topic, message) -> seen.add(topic + " " + new String(message.getPayload()));
            String[] topics = {deviceId + "command", deviceId + "status", deviceId + "status_initial", deviceId + "setting"};
            // new int[4] asks for quality of service 0 on all four topics, each with the same
            // recording listener; subscribing waits up to 10 s.
            client.subscribe(topics, new int[4], new IMqttMessageListener[]{note, note, note, note}).waitForCompletion(10000);
        }

        /** Whether a message on the topic matched the pattern. */
        boolean saw(String topic, String pattern) {
            for (String message : seen)
                if (message.matches(Pattern.quote(topic + " ") + pattern))
                    return true;
            return false;
        }

        void publish(String topic, String payload) throws Exception {
            // Publishes at quality of service 0 without retaining and waits up to 10 s for
            // completion.
            client.publish(topic, payload.getBytes(), 0, false).waitForCompletion(10000);
        }
    }
}
