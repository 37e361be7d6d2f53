/*
 * Lets a user create or edit one guest's access schedule for a device and saves it through a web
 * service. A ScheduleAccess object comes from the launching Intent or is built fresh, and it is
 * the shared state that every radio group, spinner, checkbox and picker callback writes into
 * directly. On save, isValidate checks that object, callApiInsertOrUpdateSchedule copies it into
 * Attributes and sends request action 30, and onResponse hands the server's saved record back to
 * the caller as the activity result. A Realm instance lives from onCreate to onDestroy and is used
 * only to shift times between stored values and the device's local clock.
 */
package com.calralor.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is its own listener for every control, so all UI events land in the methods below.
 * The two onCheckedChanged overloads are kept apart by type: the RadioGroup version handles the
 * access-type and time-interval groups, and the CompoundButton version handles the seven weekday
 * checkboxes.
 */
public class ScheduleAccessActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, WebserviceWrapper.WebserviceResponse {

    //variable
    private String TAG = ScheduleAccessActivity.class.getName();
    /**
     * The record being edited. Listeners change it in place, so its fields always reflect the
     * latest UI choice, and it is what gets sent on save.
     */
    private ScheduleAccess scheduleAccess;
    /**
     * Local wall-clock hours and minutes shown in the time fields; the stored values in
     * scheduleAccess are derived from them through getUTCMillsFromHHMM.
     */
    int startHour, endHour;
    int startMinute, endMinute;
    /**
     * Labels of the currently checked weekday checkboxes; its toString() form becomes
     * schedule_date for weekly schedules.
     */
    private Set<String> weekDays = new HashSet<>();
    //view
    private LinearLayout idLlTimeContainer;
    private TextView idTvDate;
    private String guestName = "";
    /**
     * Opened in onCreate and closed in onDestroy, so any time conversion must happen while the
     * activity is alive.
     */
    private Realm realm;
    /**
     * month is 0-based as first set by initViews, but 1-based once a date has been picked or bound
     * from an existing record.
     */
    int year, month, day;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_access);
        // The Realm must be open before bindDataToView, which reads the time-zone offset through
        // it.
        realm = Realm.getDefaultInstance();
        guestName = getIntent().getStringExtra("user_name");
        // initViews must run before binding, because the listeners it registers fire when
        // bindDataToView checks radio buttons and checkboxes, and those listeners fill in
        // scheduleAccess fields.
        initViews();

        scheduleAccess = (ScheduleAccess) getIntent().getSerializableExtra("object_key");
        // With no "object_key" extra a new record is started, carrying only the device and guest
        // ids from the Intent.
        if (scheduleAccess == null) {
            scheduleAccess = new ScheduleAccess();
            scheduleAccess.setDevice_id(getIntent().getStringExtra("device_id"));
            scheduleAccess.setGuest_user_id(getIntent().getStringExtra("UID"));
        }

        // Only a record with a positive id counts as existing and has its values pushed into the
        // views; a parse failure is printed and the screen stays unbound.
        if (scheduleAccess.getId() > 0)
            try {
                bindDataToView();
            } catch (ParseException e) {
                e.printStackTrace();
            }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Restores the controls from a saved record. Because each setChecked call fires the registered
     * listeners, the record's fields are rewritten by the same code paths a user tap would use.
     */
    private void bindDataToView() throws ParseException {
        // One-time, monthly and yearly records keep a yyyy-MM-dd date, shown as dd-MMM-yyyy and
        // copied into year, month and day with month made 1-based.
        if (scheduleAccess.getFreq().equals(getString(R.string.one)) || scheduleAccess.getFreq().equals(getString(R.string.monthly)) || scheduleAccess.getFreq().equals(getString(R.string.yearly))) {
            idTvDate.setText(Utility.formatDate(scheduleAccess.getSchedule_date(), "yyyy-MM-dd", "dd-MMM-yyyy"));
            Calendar calendar = Utils.getDayMonthYearFromDateString(scheduleAccess.getSchedule_date(), "yyyy-MM-dd");
            if (calendar != null) {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

        }
        if (scheduleAccess.getRepeat() == 0) {
            RadioButton idRbOnetime = findViewById(R.id.idRbOnetime);
            idRbOnetime.setChecked(true);
        } else {
            RadioButton idRbRepeat = findViewById(R.id.idRbRepeat);
            idRbRepeat.setChecked(true);

        }
        // Weekly records store day names joined by commas, for example "Mon, Wed". Each trimmed
        // name checks its box, which also adds the box label back into weekDays.
        if (scheduleAccess.getFreq().equals(getString(R.string.weekly))) {
            String[] dayArray = scheduleAccess.getSchedule_date().split(",");
            for (String day : dayArray)
                switch (day.trim()) {
                    case "Mon":
                        CheckBox idCbMon = findViewById(R.id.idCbMon);
                        idCbMon.setChecked(true);
                        break;
                    case "Tue":
                        CheckBox idCbTue = findViewById(R.id.idCbTue);
                        idCbTue.setChecked(true);
                        break;
                    case "Wed":
                        CheckBox idCbWed = findViewById(R.id.idCbWed);
                        idCbWed.setChecked(true);
                        break;
                    case "Thu":
                        CheckBox idCbThu = findViewById(R.id.idCbThu);
                        idCbThu.setChecked(true);
                        break;
                    case "Fri":
                        CheckBox idCbFri = findViewById(R.id.idCbFri);
                        idCbFri.setChecked(true);
                        break;
                    case "Sat":
                        CheckBox idCbSat = findViewById(R.id.idCbSat);
                        idCbSat.setChecked(true);
                        break;
                    case "Sun":
                        CheckBox idCbSun = findViewById(R.id.idCbSun);
                        idCbSun.setChecked(true);
                        break;
                }

        }
        // Start and end both zero is how full-day access is stored, so that radio is chosen
        // instead of specific time.
        if (scheduleAccess.getStart_time_millis() == 0 && scheduleAccess.getEnd_time_millis() == 0) {
            RadioButton idRbRepeat = findViewById(R.id.idRbFullDay);
            idRbRepeat.setChecked(true);
        } else {
            int timeZoneDifferenceSeconds = Utility.getTimeZoneDifferenceSeconds(realm, scheduleAccess.getDevice_id());
            // Stored values are seconds into the day. For example, a start of 3600 with an offset
            // of 19800 gives 23400, which is shown as 06:30. A start of 80000 with the same offset
            // gives 99800, which wraps to 13400, shown as 03:43.
            int startSeconds = scheduleAccess.getStart_time_millis() + timeZoneDifferenceSeconds;
            // Sums above one day or below zero are wrapped. A sum of exactly 86400 stays and yields
            // hour 24, which onCreateTimeDialog maps back to 0 for the picker.
            if (startSeconds > 86400) {
                startSeconds = startSeconds - 86400;
            }
            if (startSeconds < 0) {
                startSeconds = startSeconds + 86400;
            }
            int endSeconds = scheduleAccess.getEnd_time_millis() + timeZoneDifferenceSeconds;
            if (endSeconds > 86400) {
                endSeconds = endSeconds - 86400;
            }
            if (endSeconds < 0) {
                endSeconds = endSeconds + 86400;
            }
            startHour = startSeconds / 3600;
            startMinute = (startSeconds % 3600) / 60;
            endHour = endSeconds / 3600;
            endMinute = (endSeconds % 3600) / 60;
            // The hours and minutes are set before this radio is checked, because its listener
            // converts startHour and endHour back into the record's stored times.
            RadioButton idRbRepeat = findViewById(R.id.idRbSpecificTime);
            idRbRepeat.setChecked(true);
            TextView idTvStartTime = findViewById(R.id.idTvStartTime);
            idTvStartTime.setText(Utility.formatDate(String.format("%02d:%02d", startHour, startMinute), "HH:mm", "hh:mm a"));
            TextView idTvEndTime = findViewById(R.id.idTvEndTime);
            idTvEndTime.setText(Utility.formatDate(String.format("%02d:%02d", endHour, endMinute), "HH:mm", "hh:mm a"));

        }

    }

    /**
     * Registers this activity on every control and seeds the date and time fields with the current
     * moment. Start and end therefore begin equal, and isValidate rejects that until one of them
     * is picked.
     */
    private void initViews() {

        idLlTimeContainer = findViewById(R.id.idLlTimeContainer);
        idTvDate = findViewById(R.id.idTvDate);
        idTvDate.setOnClickListener(this);
        findViewById(R.id.idTvStartTime).setOnClickListener(this);
        findViewById(R.id.idTvEndTime).setOnClickListener(this);
        Spinner spinner = findViewById(R.id.idSpSelectInterval);
        spinner.setOnItemSelectedListener(this);
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.schedule_access_title, guestName));
        ((TextView) findViewById(R.id.txt_title)).setTextSize(14);
        ((RadioGroup) findViewById(R.id.idRgTimeInterval)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.idRgAccessType)).setOnCheckedChangeListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.idBtnSaveSchedule).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.idCbSun)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbMon)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbTue)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbWed)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbThu)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbFri)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.idCbSat)).setOnCheckedChangeListener(this);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        startMinute = calendar.get(Calendar.MINUTE);
        endHour = calendar.get(Calendar.HOUR_OF_DAY);
        endMinute = calendar.get(Calendar.MINUTE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnSaveSchedule:
                if (isValidate())
                    callApiInsertOrUpdateSchedule();
                break;
            case R.id.idTvDate:
                showDatePickerDialog(idTvDate);
                break;
            case R.id.idTvEndTime:
                onCreateTimeDialog(findViewById(R.id.idTvEndTime), endHour, endMinute, false).show();
                break;
            case R.id.idTvStartTime:
                onCreateTimeDialog(findViewById(R.id.idTvStartTime), startHour, startMinute, true).show();
                break;
            case R.id.img_back:
                Utils.hideSoftKeyboard(this);
                ScheduleAccessActivity.this.onBackPressed();
                break;
        }
    }

    /**
     * Takes exactly five visibility values, in this order: interval label, date field, time label,
     * time-interval group, weekday container. Passing fewer throws ArrayIndexOutOfBoundsException.
     */
    public void hideOrShowControl(int... visibility) {

        findViewById(R.id.idTvSelectInterval).setVisibility(visibility[0]);
        idTvDate.setVisibility(visibility[1]);
        findViewById(R.id.idTvSelectTime).setVisibility(visibility[2]);
        findViewById(R.id.idRgTimeInterval).setVisibility(visibility[3]);
        findViewById(R.id.idWeekDays).setVisibility(visibility[4]);

    }

    /**
     * Shows a popup for the first rule broken and returns false, so callApiInsertOrUpdateSchedule
     * only runs on a complete record.
     */
    private boolean isValidate() {

        if (scheduleAccess.getRepeat() == 1) {
            if (scheduleAccess.getFreq().equalsIgnoreCase("one") || scheduleAccess.getFreq().equals("")) {
                Utils.showSingleButtonPopupWindow(this, getString(R.string.please_select_repeat_interval));
                return false;
            }
            // A repeating schedule needs at least three characters of date data. With no weekday
            // checked the value is "", which fails; a single "Mon" passes.
            if (scheduleAccess.getSchedule_date() == null || scheduleAccess.getSchedule_date().length() < 3) {
                Utils.showSingleButtonPopupWindow(this, getString(R.string.please_select_repeat_days));
                return false;
            }
        }
        if (scheduleAccess.getRepeat() == 0) {
            if (scheduleAccess.getSchedule_date() == null) {
                Utils.showSingleButtonPopupWindow(this, getString(R.string.please_select_date));
                return false;
            }

        }
        // The time check applies only while specific-time controls are visible. Equal start and
        // end, such as both untouched after initViews, count as no interval.
        if (idLlTimeContainer.getVisibility() == View.VISIBLE) {
            if (scheduleAccess.getEnd_time_millis() == scheduleAccess.getStart_time_millis()) {
                Utils.showSingleButtonPopupWindow(this, getString(R.string.please_select_time_interval));
                return false;
            }

        }
        return true;
    }

    /**
     * The lambda's year and month parameters shadow the fields, so the fields are set through
     * this. A picked month index of 2 is stored as month 3 and written as "-03-" in the yyyy-MM-dd
     * schedule_date.
     */
    public void showDatePickerDialog(final TextView view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(ScheduleAccessActivity.this, (view1, year, month, dayOfMonth) -> {
            Calendar c = Calendar.getInstance();
            c.set(view1.getYear(), view1.getMonth(), view1.getDayOfMonth(), 0, 0, 0);
            long startDate = c.getTimeInMillis();
            this.year = view1.getYear();
            this.month = view1.getMonth() + 1;
            this.day = view1.getDayOfMonth();
            view.setText(Utility.formatDate(new Date(startDate), "dd-MMM-yyyy"));
            scheduleAccess.setSchedule_date(String.format("%d-%02d-%02d", this.year, this.month, this.day));
        }, year, month - 1, day);
        // Dates before today cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());

        datePickerDialog.show();

    }

    /**
     * Builds the dialog but does not show it; onClick calls show(). The callback updates either
     * the start or the end pair, chosen by isStartTime, and stores the converted value in the
     * record.
     */
    public Dialog onCreateTimeDialog(final TextView view, int hour, int minute, final boolean isStartTime) {
        Log.e(TAG, "onCreateTimeDialog: " + hour + ":" + minute);
        int hourOfDay = hour == 24 ? 0 : hour;
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view1, hourOfDay1, minute1) -> {
            try {
                // Formatting runs first inside the try, so if it throws ParseException, neither
                // the fields nor the record change.
                view.setText(Utility.formatDate(String.format("%02d:%02d", hourOfDay1, minute1), "HH:mm", "hh:mm a"));
                if (isStartTime) {
                    this.startHour = hourOfDay1;
                    this.startMinute = minute1;
                    long starTimeMillis = Utils.getUTCMillsFromHHMM(realm, scheduleAccess.getDevice_id(), startHour, startMinute);
                    scheduleAccess.setStart_time_millis((int) starTimeMillis);
                } else {
                    this.endHour = hourOfDay1;
                    this.endMinute = minute1;
                    long endTimeMillis = Utils.getUTCMillsFromHHMM(realm, scheduleAccess.getDevice_id(), endHour, endMinute);
                    scheduleAccess.setEnd_time_millis((int) endTimeMillis);

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }, hourOfDay, minute, DateFormat.is24HourFormat(this));

        return timePickerDialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // Choosing repeat restores the saved interval position in the spinner. Until an
            // interval is chosen, only the interval label stays visible.
            case R.id.idRbRepeat:
                scheduleAccess.setRepeat(1);
                Spinner spinner = findViewById(R.id.idSpSelectInterval);
                spinner.setSelection(scheduleAccess.getInterval());
                hideOrShowControl(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                break;
            case R.id.idRbSpecificTime:
                idLlTimeContainer.setVisibility(View.VISIBLE);
                // Switching to specific time immediately stores the current start and end hours,
                // so the record never keeps the zeros left from full-day mode.
                long startTimeMillis = Utils.getUTCMillsFromHHMM(realm, scheduleAccess.getDevice_id(), startHour, startMinute);
                long endTimeMillis = Utils.getUTCMillsFromHHMM(realm, scheduleAccess.getDevice_id(), endHour, endMinute);
                scheduleAccess.setStart_time_millis((int) startTimeMillis);
                scheduleAccess.setEnd_time_millis((int) endTimeMillis);
                break;
            case R.id.idRbFullDay:
                idLlTimeContainer.setVisibility(View.GONE);
                scheduleAccess.setStart_time_millis(0);
                scheduleAccess.setEnd_time_millis(0);
                break;
            case R.id.idRbOnetime:
                scheduleAccess.setRepeat(0);
                scheduleAccess.setFreq(getString(R.string.one));
                // Any text other than "Select Date" means a date has been chosen, so the 1-based
                // year, month and day can be formatted; otherwise the date is cleared and
                // isValidate asks for one.
                if (!idTvDate.getText().toString().equals("Select Date")) {
                    scheduleAccess.setSchedule_date(String.format("%d-%02d-%02d", year, month, day));

                } else {
                    scheduleAccess.setSchedule_date(null);
                }
                hideOrShowControl(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
                break;
        }
    }

    /**
     * Copies every record field into an Attributes request, with the id sent as text, and runs it
     * as action 30, which onResponse listens for. If starting the call throws, the progress dialog
     * is dismissed and the error is only logged.
     */
    public void callApiInsertOrUpdateSchedule() {
        if (!Utility.isConnected(this)) {
            Utils.showSingleButtonPopupWindow(this, "Please check your internet connection.");
            return;
        }

        Attributes attributeObject = new Attributes();
        attributeObject.setGuest_user_id(scheduleAccess.getGuest_user_id());
        attributeObject.setDeviceId(scheduleAccess.getDevice_id());
        attributeObject.setIs_repeat(scheduleAccess.getRepeat());
        attributeObject.setSchedule_date(scheduleAccess.getSchedule_date());
        attributeObject.setStart_time_millis(scheduleAccess.getStart_time_millis());
        attributeObject.setEnd_time_millis(scheduleAccess.getEnd_time_millis());
        attributeObject.setFreq(scheduleAccess.getFreq());
        attributeObject.setId(scheduleAccess.getId() + "");
        attributeObject.setAction(scheduleAccess.getAction());
        attributeObject.setStatus(scheduleAccess.getStatus());

        if (Utility.isConnected(this)) {
            try {
                Utility.setProgressDialog(this, "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(this, attributeObject, this, true);
                webserviceWrapper.new WebserviceCaller().execute(30);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(ScheduleAccessActivity.class.getName(), e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");

        }
    }

    @Override
    public void onResponse(int action, Object response, Exception exception) {
        // Only action 30 is handled; an exception thrown while handling is logged and otherwise
        // swallowed.
        if (action == 30) {
            try {
                onResponseChangeGuestUserSetting(response, exception);
            } catch (Exception e) {
                Log.e(TAG, "onResponse Exception : " + e.toString());
            }
        }
    }

    /**
     * The progress dialog is dismissed first on every path. Status 0 shows the server's message.
     * Status 1 returns the first saved ScheduleAccess under "Add" with RESULT_OK and closes the
     * screen. A bad cast or an empty list ends in the catch and its popup.
     */
    private void onResponseChangeGuestUserSetting(Object response, Exception exception) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler responseObj = (ResponseHandler) response;
                if (responseObj.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(this, responseObj.getResponseMessage());
                } else if (responseObj.getStatus() == 1) {
                    ScheduleAccess scheduleAccess = responseObj.getScheduleAccesses().get(0);
                    Intent intent = new Intent();
                    intent.putExtra("Add", scheduleAccess);
                    setResult(RESULT_OK, intent);
                    finish();


                }
            } else if (exception != null) {

                // Transport failures are told apart by exception type; unknown-host errors are
                // also written to the app log.
                if (exception instanceof UnknownHostException) {
                    Utils.appendLog(this, TAG, TAG + " Server unreachable: " + exception.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
                } else if (exception instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(this, "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(this, "Something went wrong, please try again.");
                }
            }
            if (exception == null && response == null) {
                Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(this, " Authentication failed");
            e.printStackTrace();
        }


    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 4 map to no choice, daily, weekly, monthly and yearly. Each position sets
        // freq and the visible controls, and position 0 clears freq so isValidate refuses to save.
        switch (position) {
            case 0:   //Select Interval
                hideOrShowControl(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                scheduleAccess.setFreq("");
                break;
            case 1:   //Daily
                hideOrShowControl(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
                scheduleAccess.setFreq(getString(R.string.daily));
                // Daily schedules have no date or weekdays, so the freq string itself fills
                // schedule_date and passes the length check.
                scheduleAccess.setSchedule_date(getString(R.string.daily));
                break;
            case 2: // Weekly
                hideOrShowControl(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
                scheduleAccess.setFreq(getString(R.string.weekly));
                // Re-derives the weekday list from checkboxes already ticked, so switching back to
                // weekly keeps earlier choices.
                setScheduleDateFromDays(weekDays.toString());
                break;
            case 3: //Monthly
                hideOrShowControl(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
                scheduleAccess.setFreq(getString(R.string.monthly));

                // An existing date is kept. year, month and day are used only when no yyyy-MM-dd
                // date is stored yet.
                if (!idTvDate.getText().toString().equals("Select Date")) {
                    if (scheduleAccess.getSchedule_date() == null || !scheduleAccess.getSchedule_date().matches("\\d{4}-\\d{2}-\\d{2}")) {
                        scheduleAccess.setSchedule_date(String.format("%d-%02d-%02d", year, month, day));
                    }

                } else {
                    scheduleAccess.setSchedule_date(null);
                }
                break;
            case 4: //Yearly
                hideOrShowControl(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
                // Yearly uses the same date handling as monthly above.
                scheduleAccess.setFreq(getString(R.string.yearly));
                if (!idTvDate.getText().toString().equals("Select Date")) {
                    if (scheduleAccess.getSchedule_date() == null || !scheduleAccess.getSchedule_date().matches("\\d{4}-\\d{2}-\\d{2}")) {
                        scheduleAccess.setSchedule_date(String.format("%d-%02d-%02d", year, month, day));
                    }

                } else {
                    scheduleAccess.setSchedule_date(null);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the checkbox label, while bindDataToView recognizes only Mon to Sun, so the two
        // match only when the labels use those short names. A HashSet keeps no fixed order, so the
        // saved day order can vary.
        if (isChecked)
            weekDays.add(buttonView.getText().toString());
        else
            weekDays.remove(buttonView.getText().toString());
        Log.e(TAG, weekDays.toString());
        setScheduleDateFromDays(weekDays.toString());
    }

    // Strips the surrounding brackets from a Set's toString() form
    public void setScheduleDateFromDays(String weekDays) {
        // For example, [Mon, Fri] becomes "Mon, Fri" and an empty set becomes "". The ", " joins
        // match the split and trim in bindDataToView.
        scheduleAccess.setSchedule_date(weekDays.substring(1, weekDays.length() - 1));

    }


}
