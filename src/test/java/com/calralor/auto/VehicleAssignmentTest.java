/*
 * Walks one paired Bluetooth car through the device menu: from the hub to the device page, into
 * the assignment list, through the add dialogs to the assignment screen, then edit, delete from
 * the list and delete from the edit screen. The helpers share main and list. open takes the next
 * activity started by main and stops main. back restarts and resumes main and waits for the
 * listing's progress dialog to close. row clicks inside the first list row, and click presses a
 * button in the latest dialog. Realm is checked after each save or delete.
 */
package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.CarAndGarageAssignmentActivity;
import com.calralor.activities.MainActivity;
import com.calralor.fragment.CarAndGarageListingFragment;
import com.calralor.fragment.GarageOptionsFragment;
import com.calralor.model.BeaconConfig;
import com.calralor.service.MokoService;
import com.calralor.service.MovementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import io.realm.Realm;

@RunWith(HostRunner.class)
public class VehicleAssignmentTest {
    /**
     * The car's address becomes the uuid of the saved BeaconConfig, as the first save asserts.
     */
    private static final String CAR = "00:11:22:33:44:88";
    /**
     * Controller for the device page, kept so that the helpers can stop and restart it around each
     * assignment screen.
     */
    private ActivityController<MainActivity> main;
    /**
     * Root view of the listing fragment, found once and read again after every reload.
     */
    private View list;

    @Test
    public void pairedCarIsAssignedEditedAndDeletedFromTheDeviceMenu() throws Exception {
        // Auto.signedIn returns the hub activity; a click on its container opens the device page.
        Activity hub = Auto.signedIn();
        BluetoothAdapter adapter = Auto.radios();
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        shadowOf(car).setName("My car");
        shadowOf(adapter).setBondedDevices(Set.of(car));
        Auto.bindable(MokoService.class, new Intent(Auto.app(), MokoService.class));
        Auto.bindable(MovementService.class, new Intent(Auto.app(), MovementService.class));

        // Hub → device page → floating menu "assign car": the list (web service 36) is empty.
        hub.findViewById(R.id.idRlContainer).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        AppHost.idle();
        // The device page's first fragment is GarageOptionsFragment. Its menu is driven by the
        // item's title string, not by a view click.
        GarageOptionsFragment options = (GarageOptionsFragment) main.get().getSupportFragmentManager().getFragments().get(0);
        options.clickedMenuItem(main.get().getString(R.string.car_garage_assignment_list));
        AppHost.idle();
        // The listing lives in the options fragment's child manager under R.id.frame.
        list = options.getChildFragmentManager().findFragmentById(R.id.frame).getView();
        AppHost.waitFor(() -> list.findViewById(R.id.idTvNoContentFound).getVisibility() == View.VISIBLE);

        // Plus → video → "add" → notice → the assignment screen; the paired car is picked and saved (web service 37).
        list.findViewById(R.id.idIvMenuOne).performClick();
        // Each click acts on whichever dialog is latest, so the order matters: the video dialog,
        // then the option dialog, then the notice.
        click(R.id.idIbCancel);
        click(R.id.idBtnThird);
        click(R.id.idBtnDismiss);
        CarAndGarageAssignmentActivity screen = open();
        Auto.pick(screen, 1);
        ((EditText) screen.findViewById(R.id.idEtCarName)).setText("Blue car");
        save(screen);
        BeaconConfig config = Realm.getDefaultInstance().where(BeaconConfig.class).findFirst();
        assertEquals(CAR, config.getUuid());
        // The garage id is the device id followed by "1"; a device id "d" gives "d1".
        assertEquals(Auto.device().getId() + "1", config.getGarage_id());
        String text = back();
        // The page text is passed as the assertion message, so a failure prints what the page
        // showed.
        assertTrue(text, text.contains("Vehicle name:Blue car") && text.contains("Location based services DISABLED"));

        // Edit: the car (no sensor) offers no diagnostics; auto open at 300 ft is switched on.
        row(R.id.idIvEdit);
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.idBtnSensorDiagno).getVisibility());
        ((EditText) screen.findViewById(R.id.idEtCarName)).setText("Red car");
        // With the switch turned on, 300 feet lies within the range the screen accepts.
        screen.findViewById(R.id.idSwitchOpenDoor).performClick();
        ((EditText) screen.findViewById(R.id.idEtDistance)).setText("300");
        save(screen);
        assertEquals(300, Realm.getDefaultInstance().where(BeaconConfig.class).findFirst().getOpen_distance());
        text = back();
        assertTrue(text, text.contains("Vehicle name:Red car") && text.contains("Location based services ENABLED"));

        // The list's delete removes the assignment at the service too (web service 37): the list empties and
        // the next load (web service 36) does not bring it back. So does the edit screen's delete.
        row(R.id.idIvDelete);
        click(R.id.idBtnYes);
        AppHost.waitFor(() -> list.findViewById(R.id.idTvNoContentFound).getVisibility() == View.VISIBLE);
        // back restarts main, so main is first paused and stopped, as leaving the page would do.
        main.pause().stop();
        back();
        // After the reload Realm holds no assignment, so the deleted one did not come back.
        assertEquals(0, Realm.getDefaultInstance().where(BeaconConfig.class).findAll().size());
        // The car is assigned again directly through Auto, and the following reload is expected to
        // list it as "Blue car".
        Auto.assign(CAR, "0", "0", 0, 0);
        main.pause().stop();
        text = back();
        assertTrue(text, text.contains("Vehicle name:Blue car"));
        row(R.id.idIvEdit);
        screen = open();
        screen.findViewById(R.id.idBtnDeleteAssigment).performClick();
        click(R.id.idBtnYes);
        // Deleting from the edit screen finishes it, after which Realm is empty and the page shows
        // the no-content text again.
        AppHost.waitFor(screen::isFinishing);
        assertEquals(0, Realm.getDefaultInstance().where(BeaconConfig.class).findAll().size());
        back();
        assertEquals(View.VISIBLE, list.findViewById(R.id.idTvNoContentFound).getVisibility());
    }

    /**
     * Presses the view with this id in the most recent dialog, then idles so that any dialog or
     * screen it opens exists before the next step.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Acts only on the first row of the device list, which holds the single assignment this test
     * makes.
     */
    private void row(int id) {
        ((ListView) list.findViewById(R.id.deviceListView)).getChildAt(0).findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Must follow a click that starts the assignment screen. main is paused and stopped as if the
     * screen covered it, and the screen is then built from that intent.
     */
    private CarAndGarageAssignmentActivity open() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(CarAndGarageAssignmentActivity.class, intent).setup().get();
    }

    /**
     * Waits until the screen finishes, the sign that the save is done.
     */
    private static void save(CarAndGarageAssignmentActivity screen) throws Exception {
        screen.findViewById(R.id.idBtnAddCar).performClick();
        AppHost.waitFor(screen::isFinishing);
    }

    /** Back on the device page: the list is loaded again (web service 36). */
    private String back() throws Exception {
        // Waiting on the static progress dialog keeps the page from being read mid-load.
        main.restart().resume();
        AppHost.waitFor(() -> !CarAndGarageListingFragment.progressDialog.isShowing());
        return AppHost.screenText(main.get());
    }
}
