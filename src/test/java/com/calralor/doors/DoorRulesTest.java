/*
 * Tests three Utils rules directly against the default Realm, without opening any screen. The
 * first decodes a door status bitmask into per-door flags. The second handles m2m messages that
 * revoke a shared device from a guest or delete a device. The third decides from a ScheduleAccess
 * row whether a guest may use a device now.
 */
package com.calralor.doors;

import android.content.Context;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class DoorRulesTest {
    @Test
    public void statusBitmaskGivesOneFlagPerDoorUpToTheDoorCount() {
        AppHost.start();
        // 5 is binary 101, so doors 1 and 3 are set; the result has three flags here even when the
        // door count is 2 or 1.
        assertArrayEquals(new boolean[]{true, false, true}, Utils.getDoorStatusFrom0To7(5, 3));
        // 6 is binary 110; with a door count of 2 only bit 1 shows, and bit 2 stays false past the
        // door count.
        assertArrayEquals(new boolean[]{false, true, false}, Utils.getDoorStatusFrom0To7(6, 2));
        // 7 sets all three bits, but a door count of 1 keeps only the first.
        assertArrayEquals(new boolean[]{true, false, false}, Utils.getDoorStatusFrom0To7(7, 1));
        // 9 yields no flags at all, although its lowest bit is set.
        assertArrayEquals(new boolean[]{false, false, false}, Utils.getDoorStatusFrom0To7(9, 3));
    }

    @Test
    public void m2mRemovesADeletedDeviceOrASharedOneRevokedFromThisGuest() {
        AppHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(device("shared", true));
        realm.copyToRealmOrUpdate(device("own", false));
        BeaconConfig beacon = new BeaconConfig();
        beacon.setDevice_id("shared");
        realm.copyToRealmOrUpdate(beacon);
        realm.commitTransaction();

        // The payload is a JSON object followed by # and a number, the same shape the m2m handler
        // receives.
        String revoke = "{\"revoke_device\":\"%s\",\"guest_user_id\":\"%d\"}#1797000000000";
        // Refused: the topic ends in status rather than m2m.
        assertFalse(Utils.m2mCommandHandle(context, realm, "sharedstatus", String.format(revoke, "shared", 7), 7));
        // Refused: guest id 8 differs from the logged-in guest 7.
        assertFalse(Utils.m2mCommandHandle(context, realm, "sharedm2m", String.format(revoke, "shared", 8), 7));
        // Refused: the device own is not shared, so revoking it removes nothing.
        assertFalse(Utils.m2mCommandHandle(context, realm, "ownm2m", String.format(revoke, "own", 7), 7));
        assertNotNull(realm.where(Device.class).equalTo("id", "shared").findFirst());
        // Only a matching m2m topic, guest id and shared device removes the device, along with its
        // BeaconConfig.
        assertTrue(Utils.m2mCommandHandle(context, realm, "sharedm2m", String.format(revoke, "shared", 7), 7));
        assertNull(realm.where(Device.class).equalTo("id", "shared").findFirst());
        assertEquals(0, realm.where(BeaconConfig.class).equalTo("device_id", "shared").findAll().size());

        // A deleted_device message removes a device even when it is not shared.
        assertTrue(Utils.m2mCommandHandle(context, realm, "ownm2m", "{\"deleted_device\":\"own\"}#1797000000000", 7));
        assertNull(realm.where(Device.class).equalTo("id", "own").findFirst());
    }

    @Test
    public void aGuestScheduleOpensOnItsOwnDateAndWeekdayOnly() {
        AppHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        Device device = device("guest", true);
        // The device time zone and today's date both use UTC, so the date comparison does not
        // depend on the test machine's zone.
        device.setDevice_time_zone("UTC");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // All day (0 to 0), once, yesterday: not today.
        ScheduleAccess schedule = new ScheduleAccess();
        schedule.setId(1);
        schedule.setDevice_id("guest");
        schedule.setStatus(1);
        schedule.setFreq("one");
        schedule.setSchedule_date(today.minusDays(1).toString());
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(device);
        // The managed copy is kept so the later changes made inside a transaction update the
        // stored row.
        schedule = realm.copyToRealmOrUpdate(schedule);
        realm.commitTransaction();
        assertFalse(Utils.checkAccessibilityOfGuestUser(context, realm, "guest"));

        // Weekly on today's weekday, on a phone set to German.
        Locale phone = Locale.getDefault();
        // With a German default locale the stored English weekday still matches, so the check does
        // not depend on the phone's language.
        Locale.setDefault(Locale.GERMANY);
        try {
            realm.beginTransaction();
            schedule.setFreq("weekly");
            schedule.setSchedule_date(today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            realm.commitTransaction();
            assertTrue(Utils.checkAccessibilityOfGuestUser(context, realm, "guest"));
        } finally {
            // Restores the default locale so later tests run under it.
            Locale.setDefault(phone);
        }
    }

    private static Device device(String id, boolean shared) {
        Device device = new Device();
        device.setId(id);
        device.setIs_shared_device(shared);
        return device;
    }
}
