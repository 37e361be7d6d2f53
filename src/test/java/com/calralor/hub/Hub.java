package com.calralor.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.model.Device;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

import standin.StandIns;

/** What the hub tests share: an account with its controller, the signed-in hub, the other phone's calls. */
class Hub {
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    final String email, token, deviceId, mac;
    Activity hub;

    private Hub(String email, String token, String deviceId, String mac) {
        this.email = email;
        this.token = token;
        this.deviceId = deviceId;
        this.mac = mac;
    }

    /** A new account with one controller of the given doors, registered from another phone. */
    static Hub account(int doors) throws Exception {
        AppHost.start();
        String email = AppHost.newEmail(), mac = AppHost.newDeviceMac();
        com.calralor.ws.helper.ResponseHandler reply = AppHost.register(email, "secret12", mac, doors);
        return new Hub(email, reply.getToken(), reply.getDevices().get(0).getId(), mac);
    }

    /** Marks the privacy policy and what's new as seen on this phone, as for a returning user. */
    Hub seen() {
        Context app = RuntimeEnvironment.getApplication();
        SessionManagement.setBoolean(app, "privacy_policy" + Utility.appVersionCode(app), true);
        SessionManagement.setBoolean(app, "whats_new_" + Utility.appVersionCode(app), true);
        return this;
    }

    /**
     * Signs in as AppHost.signIn does, but keeps the hub's lifecycle, to stop it when another
     * screen covers it.
     */
    Activity signIn() throws Exception {
        Activity launcher = AppHost.launch();
        launcher.findViewById(R.id.idLLGoToLogin).performClick();
        AppHost.idle();
        ((EditText) launcher.findViewById(R.id.idEtEmailAddress)).setText(email);
        ((EditText) launcher.findViewById(R.id.idEtPassword)).setText("secret12");
        launcher.findViewById(R.id.idBtnLogin).performClick();
        Intent[] start = new Intent[1];
        AppHost.waitFor(() -> {
            for (Intent next; (next = Shadows.shadowOf(launcher).getNextStartedActivity()) != null; )
                if (UserSpecificFuctionsActivity.class.getName().equals(next.getComponent().getClassName()))
                    start[0] = next;
            if (start[0] == null && dialog() != null && dialog().findViewById(R.id.btn_agreement_accept) != null)
                dialog().findViewById(R.id.btn_agreement_accept).performClick();
            return start[0] != null;
        });
        hub = open(UserSpecificFuctionsActivity.class, start[0]);
        return hub;
    }

    /** Signs in and waits until the list shows the controller online. */
    Activity online() throws Exception {
        seen().signIn();
        AppHost.waitFor(() -> row(0) != null && "done".equals(device(deviceId).getIsTestdata()));
        return hub;
    }

    /** The device list's row at a position, once bound; null before. */
    View row(int position) {
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null || !holder.itemView.hasOnClickListeners() ? null : holder.itemView;
    }

    String name(int position) {
        return ((TextView) row(position).findViewById(R.id.idTvDeviceName)).getText().toString();
    }

    /** Pulls the list down, as the user's swipe does, and waits for the server's list. */
    void refresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(hub.findViewById(R.id.swiperefresh))).onRefresh();
        AppHost.waitFor(() -> !Utility.progressDialog.isShowing());
    }

    /** Another screen covers the hub: it is paused and stopped, as Android does. */
    void leave() {
        for (ActivityController<?> screen : screens)
            if (screen.get() == hub)
                stop(screen);
    }

    static Device device(String id) {
        return Realm.getDefaultInstance().where(Device.class).equalTo("id", id).findFirst();
    }

    /** The dialog on top, if one is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a showing dialog that holds the view and returns it. */
    static Dialog dialogWith(int viewId) throws Exception {
        AppHost.waitFor(() -> dialog() != null && dialog().findViewById(viewId) != null);
        return dialog();
    }

    /** Waits for a message popup and returns its text; closes it unless kept for its button. */
    static String message(boolean close) throws Exception {
        Dialog popup = dialogWith(R.id.idTvMessage);
        if (close)
            popup.dismiss();
        return ((TextView) popup.findViewById(R.id.idTvMessage)).getText().toString();
    }

    /** Lets the main looper's clock run on, for the app's delayed steps. */
    static void later(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the screen started. */
    static Intent started(Activity from) throws Exception {
        AppHost.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** Starts an activity as Android would, to follow the app from screen to screen. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        AppHost.idle();
        return screen.get();
    }

    /** After a test its screens stop, so none hears the next test's messages. */
    static void closeAll() {
        for (ActivityController<?> screen : screens)
            stop(screen);
        screens.clear();
    }

    private static void stop(ActivityController<?> screen) {
        Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED))
            screen.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED))
            screen.stop();
    }

    /** The controller leaves the broker (its Internet link drops) but stays on the home Wi-Fi. */
    static void cutFromBroker(String deviceId) throws Exception {
        Field controllers = StandIns.class.getDeclaredField("controllers");
        controllers.setAccessible(true);
        Object controller = ((Map<?, ?>) controllers.get(null)).get(deviceId);
        Field client = controller.getClass().getDeclaredField("client");
        client.setAccessible(true);
        Object mqtt = client.get(controller);
        Object token = mqtt.getClass().getMethod("disconnect").invoke(mqtt);
        token.getClass().getMethod("waitForCompletion").invoke(token);
    }

    /** A call of the cloud web service from this account's other phone. */
    JsonObject cloud(String service, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(
                "https://service.example/garage_app_ws/WebPortalService.php?Service=" + service).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", token);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
