package com.calralor.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.fragment.GarageOptionsFragment;
import com.calralor.model.Meta;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/** The per-device screens reached as a user does, and a second broker client of the account. */
final class DeviceScreens {

    /**
     * Taps the hub's device row at this position and builds the MainActivity it starts; the hub
     * goes to the background (paused, stopped) as under Android.
     */
    static ActivityController<MainActivity> openDevice(Activity hub, int position) throws Exception {
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idRlContainer).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(hub);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(hub, MainActivity.class)).setup();
        AppHost.idle();
        return main;
    }

    /** The next activity of this class started from the given one. */
    static Intent started(Activity from, Class<?> cls) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Taps this entry of the shown device page's floating menu; the screen shown (null: no such entry). */
    static Fragment openMenu(MainActivity main, int label) {
        GarageOptionsFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof GarageOptionsFragment && page == null)
                page = (GarageOptionsFragment) f;
        page.getView().findViewById(R.id.label_list_sample_rfab).performClick();
        AppHost.idle();
        View entry = find(page.getView(), main.getString(label));
        if (entry == null)
            return null;
        entry.performClick();
        AppHost.idle();
        return page.getChildFragmentManager().findFragmentById(R.id.frame);
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits until the request's progress dialog is gone. */
    static void settled() throws Exception {
        AppHost.waitFor(() -> Utility.progressDialog == null || !Utility.progressDialog.isShowing());
    }

    /** Does this and returns the text of the app's message popup that follows. */
    static String popup(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.idBtnDismiss) != null);
        return message(ShadowDialog.getLatestDialog());
    }

    static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.idTvMessage);
    }

    /** The value of the first meta row (Realm) whose key contains this. */
    static String meta(String key) {
        Meta meta = Realm.getDefaultInstance().where(Meta.class).contains("meta_key", key).findFirst();
        return meta == null ? null : meta.getMeta_value();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view that opens a time picker, and picks this time. */
    static void pickTime(View opener, int hour, int minute) {
        opener.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** A client of the broker signed in as the account, like the user's second phone. */
    static final class Probe implements AutoCloseable {
        private final MqttClient client;

        Probe(String email, String password) throws Exception {
            client = new MqttClient("ssl://broker.example:444", "probe" + System.nanoTime(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(email);
            options.setPassword(Utils.md5(password).toCharArray());
            client.connect(options);
        }

        /** What is published on this topic from now on. */
        BlockingQueue<String> listen(String topic) throws Exception {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            client.subscribe(topic, (t, message) -> queue.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            return queue;
        }

        static String next(BlockingQueue<String> queue) throws InterruptedException {
            return queue.poll(10, TimeUnit.SECONDS);
        }

        /** Sends a controller command as the app does. */
        void command(String deviceId, String command) throws Exception {
            client.publish(deviceId + "command", (command + "#1").getBytes(StandardCharsets.UTF_8), 0, false);
        }

        /** Asks the controller for its details (-3) and returns its reply. */
        JsonObject details(String deviceId) throws Exception {
            BlockingQueue<String> replies = listen(deviceId + "details");
            command(deviceId, "-3");
            String reply = next(replies);
            client.unsubscribe(deviceId + "details");
            return JsonParser.parseString(reply).getAsJsonObject();
        }

        @Override
        public void close() throws Exception {
            client.disconnect();
            client.close();
        }
    }
}
