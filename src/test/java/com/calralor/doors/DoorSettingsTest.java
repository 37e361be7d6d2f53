/*
 * Walks one door's settings screen end to end: renaming, choosing open pulses and disabling the
 * door. Each change is checked either in the door's Garage row and title or in the setting message
 * the watcher sees on the broker. Last, a tap on the disabled door gets status 5 and the disabled
 * message.
 */
package com.calralor.doors;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.DoorSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DoorSettingsTest {
    @Test
    public void renamePulsesAndDisableReachTheCloudAndTheController() throws Exception {
        Doors doors = Doors.open(2);
        String id = doors.device.getId();
        ActivityController<DoorSettingsActivity> controller = doors.settings(0);
        DoorSettingsActivity settings = controller.get();

        // Rename (web service 14): another door's name is refused, a new one is saved.
        settings.findViewById(R.id.idTvEditDoorName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.idEtGarageDoorName);
        // door 2 is the other door's name, so the rename is refused with an error on the field.
        name.setText("door 2");
        rename.findViewById(R.id.idBtnYes).performClick();
        assertEquals(settings.getString(R.string.PLEASE_ENTER_VALID_DOOR_NAME), String.valueOf(name.getError()));
        // Surrounding spaces are dropped, so the saved name is Side Door.
        name.setText("  Side Door ");
        rename.findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> "Side Door".equals(doors.garage(1).getGarageName()));
        assertTrue(((TextView) settings.findViewById(R.id.txt_title)).getText().toString().contains("Side Door"));

        // Open pulses (web service 20), then the settings go to the controller.
        settings.findViewById(R.id.idTvSetOpenDoorPulses).performClick();
        // The list item at index 1 is sent as a pulse value of 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.waitFor(() -> doors.watcher.saw(id + "setting", ".*\"Open_Door_Settings_Pulses_1\":2.*"));

        // Disabled door: the controller refuses it and the grid says so.
        settings.findViewById(R.id.idChkDoorDisable).performClick();
        // The disabled flag goes out as the string 1, unlike the numeric pulse value.
        AppHost.waitFor(() -> doors.watcher.saw(id + "setting", ".*\"Door_Disabled_1\":\"1\".*"));
        // back tears down the settings and waits for the grid to show both doors again before the
        // name is checked on screen.
        doors.back(controller);
        assertTrue(AppHost.screenText(doors.main).contains("Side Door"));
        doors.door(0).performClick();
        // The controller answers a command for the disabled door with status 5.
        AppHost.waitFor(() -> doors.watcher.saw(id + "status", "5") && !doors.grid.doorStatusLoading.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage);
        assertEquals(settings.getString(R.string.msg_door_disabled), message.getText().toString());
    }
}
