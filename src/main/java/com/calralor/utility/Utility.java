/*
 * Static helpers for an Android app: network and service checks, one shared progress dialog,
 * geocoding, date and time-zone arithmetic, app version lookup, starting services, and reading
 * Device records from Realm. The progress dialog is the only shared state: setProgressDialog
 * stores a new dialog in the static field, and changeMessage and dismissProgressDialog act only on
 * the dialog stored last, and only while it is showing. The time helpers rely on
 * calculateTimeZone, which returns a millisecond correction that is nonzero only while the zone is
 * in daylight time. Most helpers catch failures and return a fallback such as false, 0, null or an
 * empty string.
 */
package com.calralor.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.calralor.AppConstant;
import com.calralor.model.Device;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();
    /**
     * Holds the dialog from the most recent setProgressDialog call; each new call replaces the
     * reference, so only the latest dialog can be changed or dismissed through this class.
     */
    public static ProgressDialog progressDialog;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null active network means no connection is available, so the method returns false
        // instead of dereferencing it.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isInternetAvailable() {

        try {
            // Comparing an InetAddress with a String is never equal, so this returns true whenever
            // the name resolves and false only on UnknownHostException; the lookup runs on the
            // calling thread.
            return !InetAddress.getByName("www.google.com").equals("");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Runs the same name lookup on an AsyncTask but then blocks on get(), so the caller still
     * waits for the result; an interrupt or an exception in the task yields false.
     */
    public static boolean isInternetAvailable_() {

        AsyncTask<String, Void, Boolean> checkHostAvailble = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                return checkHostReachable(params);
            }

            private Boolean checkHostReachable(String... params) {
                try {
                    return !InetAddress.getByName(params[0]).equals("");
                } catch (UnknownHostException e) {
                    return false;
                }
            }
        };
        try {
            String[] url = {"www.google.com"};
            return checkHostAvailble.execute(url).get();
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match is found wherever it sits
        // in the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always cancelable; the other overload lets the caller choose, and any exception from
     * creating or showing the dialog is printed and swallowed.
     */
    public static void setProgressDialog(Activity context, String message) {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setProgressDialog(Activity context, String message, boolean isCancelable) {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing if no dialog was created or the last one is no longer showing.
     */
    public static void changeMessage(String from) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(from);
        }
    }

    public static List<Address> getAddressFromLatLong(Context context, double latitude, double longitude) {
        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(context, Locale.getDefault());

        try {
            // Asks for at most one result; on an IOException the method returns null, while a
            // successful call may still return an empty list.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    public static Address getLocationFromAddress(String strAddress, Activity context) {
        Address location = null;
        int retryCount = 5;
        Geocoder coder = new Geocoder(context);
        List<Address> address;
        try {
            // The value 5 is passed as the maximum number of results, not as a retry count; only
            // the first result is used.
            address = coder.getFromLocationName(strAddress, retryCount);
            if (address == null) {
                return null;
            }
            // An empty list makes get(0) throw; the catch below turns that into a null return, as
            // it does for any geocoder failure.
            location = address.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public static void hideSoftKeyboard(Activity activity) {
        //Find the currently focused view, so we can grab the correct window token from it.
        try {

            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // With no focused view getCurrentFocus() is null, and the resulting exception is
            // caught and ignored, so the keyboard stays as it was.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
            String error = e.getMessage();
        }
    }

    // convert String to Desired Format
    public static String formatDate(String date, String oldFormat, String newFormat) throws ParseException {
        // Null input gives null, but an unparsable string throws ParseException to the caller;
        // both patterns use the default locale, e.g. "14:30" from "HH:mm" to "HHmm" gives "1430".
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat, Locale.getDefault());
        final Date dateObj = sdf.parse(date);
        SimpleDateFormat newSdf = new SimpleDateFormat(newFormat, Locale.getDefault());
        return newSdf.format(dateObj);
    }

    // convert date object to Desired Format
    public static String formatDate(Date date, String newFormat) {

        // A null date returns the literal text "no date", and an invalid pattern returns the
        // exception's text instead of throwing, so callers always get a displayable string.
        if (date == null)
            return "no date";

        try {
            SimpleDateFormat newSdf = new SimpleDateFormat(newFormat, Locale.getDefault());
            return newSdf.format(date);

        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    public static long convertDateToUtc(String os_date, String dateFormat, String timeZone) {

        try {

            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat(dateFormat);
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));

            // df has no time zone set, so the text is read in the device's default zone before the
            // daylight correction is added.
            Date os_Date = df.parse(os_date);

            // For a zone currently in a one-hour daylight period this is -3600000, moving the
            // result one hour earlier; outside daylight time it is 0.
            float gmt_offset = calculateTimeZone(timeZone);

            //time zone
            return (long) (os_Date.getTime() + gmt_offset);

        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date returns 0, which callers cannot tell apart from the epoch itself.
            return 0;
        }
    }

    public static long getUTCTime(int hour, int minutes, String timeZone) {
        // Time of day in milliseconds, e.g. 2:30 gives 9000000; the product is int arithmetic, so
        // hour must stay below 597 to fit before widening to long.
        long l = hour * 60 * 60 * 1000 + ((minutes * 60) * 1000);

        TimeZone tz1 = TimeZone.getTimeZone(timeZone);

        // The offset is taken at instant l, which lies close to the epoch, not at the current
        // date.
        long offset = tz1.getOffset(l);

        float gmt_offset = calculateTimeZone(timeZone);

        // For a negative zone the daylight correction is folded into the offset, e.g. an offset of
        // -18000000 with a correction of -3600000 becomes -14400000, and the return adds 14400000
        // to l.
        if (offset < 0)
            offset = -(Math.abs(offset) + (long) gmt_offset);
        // Positive offsets are subtracted less the correction, e.g. 19800000 with no daylight time
        // gives 9000000 - 19800000 = -10800000; a zero offset returns l unchanged.
        return l - (offset > 0 ? Math.abs(offset) - (long) gmt_offset : offset);
    }


    public static long localToGMT(String os_date, String dateFormat, String timeZone) {

        try {

            //input format
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            // Unlike convertDateToUtc, the input here is read as UTC, so only the daylight
            // correction shifts the result.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date os_Date = df.parse(os_date);

            float gmt_offset = calculateTimeZone(timeZone);

            //time zone
            return (long) (os_Date.getTime() + gmt_offset);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long localToGMT(int hour, int minutes, String timeZone) {
        // hour(hrs)=60*60*1000(ms); minute=60*1000ms
        long l = hour * 60 * 60 * 1000 + ((minutes * 60) * 1000);
        try {

            float gmt_offset = calculateTimeZone(timeZone);

            // Adds only the daylight correction to the time of day, not the zone's standard
            // offset; the same int-product range as in getUTCTime applies.
            return (long) (l + gmt_offset);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // to get the device timezone difference
    public static int getTimeZoneDifferenceSeconds(Realm mRealm, String deviceId) {
        int value = 0;

        // A missing device leaves the result at 0, and an unknown zone ID resolves to GMT, which
        // also gives 0.
        Device device = mRealm.where(Device.class).equalTo("id", deviceId).findFirst();
        if (device != null) {
            TimeZone tz = TimeZone.getTimeZone(device.getDevice_time_zone());
            int offset = tz.getOffset(new Date().getTime());
            // Converts milliseconds to seconds through hours, e.g. 19800000 ms is 5.5 h, which is
            // 19800 s.
            value = (int) ((offset / (60 * 60 * 1000f)) * 3600);
        }
        return value;
    }

    // to get the device timezone difference
    public static int getTimeZoneDifferenceSeconds(String deviceTimeZone) {
        int value = 0;

        TimeZone tz = TimeZone.getTimeZone(deviceTimeZone);

        // Returns Offset for full day, including DST
        int offset = tz.getOffset(new Date().getTime());

        // Same conversion as the Realm overload, applied to the current instant, so daylight time
        // in effect now is included.
        value = (int) ((offset / (60 * 60 * 1000f)) * 3600);
        return value;
    }

    public static float calculateTimeZone(String deviceTimeZone) {

        // Time zone of Device
        TimeZone tz = TimeZone.getTimeZone(deviceTimeZone);
        Date date = new Date();
        // Offset at the current date
        int offset = tz.getOffset(date.getTime());

        // Zones that never observe daylight time return 0 without further checks.
        if (tz.useDaylightTime()) {
            float mDSTSaving = tz.getDSTSavings() / (1000 * 60 * 60f);

            if (tz.inDaylightTime(date)) {

                Log.e(Utility.class.getName(), "in Daylight Time");
                // Converts the savings to hours and back to negative milliseconds, e.g. 3600000 ms
                // savings becomes 1.0 h and returns -3600000.
                return -(mDSTSaving * 3600000);

            } else {

                Log.e(Utility.class.getName(), "not in Daylight Time");
                return 0;

            }
        }
        return 0;
    }

    public static String convertUtcToLocal(String date, String dateFormat) {

        try {

            //input format
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            // The same formatter parses in UTC and then formats in the device zone, so the output
            // keeps the input pattern with only the clock shifted.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date mDate = simpleDateFormat.parse(date);

            simpleDateFormat.setTimeZone(TimeZone.getDefault());

            return simpleDateFormat.format(mDate);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns a fixed all-zero string, not null.
            return "0000-00-00 00:00:00";
        }
    }

    public static boolean isBluetoothEnabled() {
        try {
            // On a device without Bluetooth getDefaultAdapter() returns null, and the resulting
            // exception, like any other here, gives false.
            return BluetoothAdapter.getDefaultAdapter().isEnabled();

        } catch (Exception e) {
            return false;
        }
    }

    public static String appVersion(Context context) {

        String deviceVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        // Stays an empty string if the package lookup fails; appVersionCode below returns 0 in
        // that case.
        return deviceVersion;

    }

    public static int appVersionCode(Context context) {

        int deviceVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceVersion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        return deviceVersion;

    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static void startTailwindService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a background start must go through startForegroundService, and the
            // started service must then call startForeground promptly.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Requires an explicit intent, because getComponent() is dereferenced for the log text.
        Utils.appendLog(context, TAG, "Start " + intent.getComponent().getClassName() + "service...", AppConstant.COLOR_BLUE);
    }

    public static String createNightModeSubscribeValue(Realm mRealm, String device_id) {
        Device mDevice = mRealm.where(Device.class).equalTo("id", device_id).findFirst();

        String nmsub;
        if (mDevice != null) {
            int enterT = mDevice.getEnterTime();
            int exitT = mDevice.getExitTime();

            if (mDevice.getIsNmode() == 1) {
                // Night mode on gives "1#enter#exit", e.g. enter 22 and exit 6 give "1#22#6"; off
                // gives "0", and an unknown device gives an empty string.
                nmsub = "1#" + enterT + "#" + exitT;
            } else {
                nmsub = "0";
            }
        } else
            nmsub = "";

        return nmsub;
    }

    public static RealmResults<Device> getAllDevices(Realm mRealm) {
        return mRealm.where(Device.class).findAll();
    }

    public static Device getDeviceById(Realm mRealm, String deviceId) {
        // Returns null when no Device has this id.
        return mRealm.where(Device.class).equalTo("id", deviceId).findFirst();
    }

    // to get the actual battery level of device
    public static int getActualPercentageOfBattery(int battery_perc) {
        // Maps a raw reading onto 5-point steps, e.g. 93 gives 85, 82 gives 50 and 40 gives 15;
        // anything below 30, negative or above 100 reaches 0.
        if (battery_perc == 100)
            return 100;
        else if (battery_perc >= 96 && battery_perc <= 99)
            return 95;
        else if (battery_perc >= 94 && battery_perc <= 95)
            return 90;
        else if (battery_perc >= 92 && battery_perc <= 93)
            return 85;
        else if (battery_perc >= 90 && battery_perc <= 91)
            return 80;
        else if (battery_perc == 89)
            return 75;
        else if (battery_perc == 88)
            return 70;
        else if (battery_perc == 87)
            return 65;
        else if (battery_perc == 86)
            return 60;
        else if (battery_perc == 85)
            return 55;
        else if (battery_perc >= 80 && battery_perc <= 84)
            return 50;
        else if (battery_perc >= 77 && battery_perc <= 79)
            return 45;
        else if (battery_perc >= 75 && battery_perc <= 76)
            return 40;
        else if (battery_perc >= 71 && battery_perc <= 74)
            return 35;
        else if (battery_perc >= 65 && battery_perc <= 70)
            return 30;
        else if (battery_perc >= 59 && battery_perc <= 64)
            return 25;
        else if (battery_perc >= 51 && battery_perc <= 58)
            return 20;
        else if (battery_perc >= 36 && battery_perc <= 50)
            return 15;
        else if (battery_perc >= 30 && battery_perc <= 35)
            return 10;
        else if (battery_perc < 30)
            return 0;
        else
            return 0;
    }

    public static final int REQUEST_WRITE_STORAGE = 112;
}
