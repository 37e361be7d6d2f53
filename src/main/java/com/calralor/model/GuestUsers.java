package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A user a device is shared with (JSON "guest_users" of app_get_guest_user), with the guest's
 * schedules and notification events for that device. status 1 = access enabled; is_accept tells
 * whether the invitation was accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GuestUsers {

    /**
     * The guest's user id as text, as the guest_user_id request fields and intent extras carry it.
     */
    @JsonProperty("guest_user_id")
    private String guest_user_id;
    @JsonProperty("device_id")
    private String device_id;
    @JsonProperty("user_full_name")
    private String user_full_name;
    @JsonProperty("email_id")
    private String email;
    @JsonProperty("status")
    private int status;
    @JsonProperty("is_accept")
    private boolean is_accept;
    @JsonProperty("modified_datetime")
    private String modified_datetime;
    @JsonProperty("access_schedule")
    private List<ScheduleAccess> scheduleAccesses = new ArrayList<>();
    @JsonProperty("notification_setting")
    private List<NotificationSetting> notificationSettings;

    public String getGuest_user_id() {
        return guest_user_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getUser_full_name() {
        return user_full_name;
    }

    public String getEmail() {
        return email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isIs_accept() {
        return is_accept;
    }

    public String getModified_datetime() {
        return modified_datetime;
    }

    public List<ScheduleAccess> getScheduleAccesses() {
        return scheduleAccesses;
    }

    public List<NotificationSetting> getNotificationSettings() {
        return notificationSettings;
    }
}
