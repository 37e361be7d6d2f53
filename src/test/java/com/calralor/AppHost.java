package com.calralor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.calralor.model.Attributes;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;

import io.realm.Realm;

import standin.StandIns;

/**
 * The host's part under Robolectric: the stand-in services on this machine, the MQTT service
 * binding Android would make, the launcher start, and reading the screen back.
 */
public class AppHost {

    /** Starts the stand-ins and lets the app bind the MQTT service, as Android would. */
    public static void start() {
        StandIns.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application; what a new process would also forget:
        // the stored data, the open dialog, the set-up's device id and the MQTT connection.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        com.calralor.utility.Utils.dialog = null;
        com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity.MAC_ID = "";
        try {
            Field mqtt = SingletonMQTTObject.class.getDeclaredField("instance");
            mqtt.setAccessible(true);
            mqtt.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent(app, MqttService.class)));
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, the way the home screen does. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network replies arrive on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    private static final AtomicInteger accounts = new AtomicInteger();

    /**
     * Signs in through the launcher's login screen (web services 3 and 44) and returns the hub
     * that the login starts.
     */
    public static Activity signIn(String email, String password) throws Exception {
        // A stored session starts the hub at launch: the previous user logs out first.
        if (Utils.getLoginUser() != null)
            com.calralor.utility.SessionManagement.logOut(RuntimeEnvironment.getApplication());
        Activity launcher = launch();
        launcher.findViewById(com.calralor.R.id.idLLGoToLogin).performClick();
        idle();
        ((android.widget.EditText) launcher.findViewById(com.calralor.R.id.idEtEmailAddress)).setText(email);
        ((android.widget.EditText) launcher.findViewById(com.calralor.R.id.idEtPassword)).setText(password);
        launcher.findViewById(com.calralor.R.id.idBtnLogin).performClick();
        Intent[] hub = new Intent[1];
        waitFor(() -> {
            // Other starts (such as the saved-credential picker) are passed over.
            for (Intent next; (next = Shadows.shadowOf(launcher).getNextStartedActivity()) != null; )
                if (com.calralor.activities.UserSpecificFuctionsActivity.class.getName().equals(next.getComponent().getClassName()))
                    hub[0] = next;
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A new account has not agreed to the EULA yet: accepting it sends web service 44.
            if (hub[0] == null && dialog != null && dialog.isShowing() && dialog.findViewById(com.calralor.R.id.btn_agreement_accept) != null)
                dialog.findViewById(com.calralor.R.id.btn_agreement_accept).performClick();
            return hub[0] != null;
        });
        Activity activity = Robolectric.buildActivity(com.calralor.activities.UserSpecificFuctionsActivity.class, hub[0]).setup().get();
        idle();
        return activity;
    }

    /** A new e-mail address for a test's own account. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "_" + accounts.incrementAndGet() + "@mail.example";
    }

    /** A new controller id in the form the app reads from the device ("aa:bb:cc:dd:ee:ff"). */
    public static String newDeviceMac() {
        long n = System.nanoTime() & 0xffffffL;
        return String.format("24:0a:c4:%02x:%02x:%02x", (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff);
    }

    /** Registers an account and its controller with the cloud, as the app's sign-up does (web service 2). */
    public static ResponseHandler register(String email, String password, String mac, int doors) throws Exception {
        Attributes attributes = new Attributes();
        attributes.setEmail(email);
        attributes.setPassword(Utils.md5(password));
        attributes.setUser_full_name("Test User");
        attributes.setRole(3);
        attributes.setPlatform(2);
        attributes.setDeviceId(mac);
        attributes.setDevice_name("Home");
        attributes.setGarage_count(doors);
        attributes.setAddress("1 Main Street");
        attributes.setLatitude("40.0");
        attributes.setLongitude("-75.0");
        attributes.setDevice_time_zone("UTC");
        attributes.setDeviceUUID("test-install");
        attributes.setDeviceToken("test-token");
        return new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_register",
                RuntimeEnvironment.getApplication()).execute(ResponseHandler.class, attributes, 2);
    }

    /** The texts of the views that are shown, top to bottom. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Draws the window into a PNG file under target/ and returns it. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
