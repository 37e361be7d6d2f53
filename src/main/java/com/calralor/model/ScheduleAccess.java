/*
 * Represents one scheduled access slot for a guest user on a device, readable from JSON, storable
 * in Realm and Serializable. Most fields pass through plain accessors, but getAction and getStatus
 * derive their results from id, treating any id above 0 as an already saved entry. getInterval
 * turns the freq text into a number.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleAccess extends RealmObject implements Serializable {
    @JsonProperty
    private String device_id;
    @PrimaryKey
    @JsonProperty
    private long id;
    @JsonProperty
    private String guest_user_id;
    @JsonProperty("is_repeat")
    private int repeat;
    @JsonProperty
    private String freq; //one, daily, weekly, monthly or yearly
    @JsonProperty
    private String schedule_date;
    @JsonProperty
    private int status;
    @JsonProperty
    private int start_time_millis;
    @JsonProperty
    private int end_time_millis;
    @JsonProperty
    @Ignore
    private String action; //update/insert

    /**
     * freq starts as one, so getInterval returns 0 for a schedule whose frequency was never set.
     */
    public ScheduleAccess() {
        this.freq = "one";
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuest_user_id() {
        return guest_user_id;
    }

    public void setGuest_user_id(String guest_user_id) {
        this.guest_user_id = guest_user_id;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public String getFreq() {
        return freq;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }

    public String getSchedule_date() {
        return schedule_date;
    }

    public void setSchedule_date(String schedule_date) {
        this.schedule_date = schedule_date;
    }

    public int getStart_time_millis() {
        return start_time_millis;
    }

    public void setStart_time_millis(int start_time_millis) {
        this.start_time_millis = start_time_millis;
    }

    public int getEnd_time_millis() {
        return end_time_millis;
    }

    public void setEnd_time_millis(int end_time_millis) {
        this.end_time_millis = end_time_millis;
    }

    /**
     * Does not read the stored action field. An id of 12 gives update, and an id of 0 or any
     * negative id gives insert, whatever setAction stored.
     */
    public String getAction() {
        return id > 0 ? "update" : "insert";
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * For an id of 0 or below, the result is 1 regardless of the stored status, so an unsaved
     * entry reports 1. With id 5 and status 3, it returns 3.
     */
    public int getStatus() {
        return id > 0 ? status : 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps one, daily, weekly, monthly and yearly to 0 through 4. Any other text, including
     * different capitalization such as Daily, falls through to 0, and a null freq makes the String
     * switch throw NullPointerException.
     */
    public int getInterval() {
        switch (getFreq()) {
            case "one":
                return 0;
            case "daily":
                return 1;
            case "weekly":
                return 2;
            case "monthly":
                return 3;
            case "yearly":
                return 4;
        }
        return 0;
    }

    /**
     * Prints the raw status and action fields rather than the values from getStatus and getAction,
     * so an unsaved entry may show status=0 and action=null.
     */
    @Override
    public String toString() {
        return "ScheduleAccess{" +
                "device_id='" + device_id + '\'' +
                ", id=" + id +
                ", guest_user_id='" + guest_user_id + '\'' +
                ", repeat=" + repeat +
                ", freq='" + freq + '\'' +
                ", schedule_date='" + schedule_date + '\'' +
                ", status=" + status +
                ", start_time_millis=" + start_time_millis +
                ", end_time_millis=" + end_time_millis +
                ", action='" + action + '\'' +
                '}';
    }
}
