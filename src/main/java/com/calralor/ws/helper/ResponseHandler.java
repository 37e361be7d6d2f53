/*
 * Jackson model for the web service's JSON replies. It adds login tokens, a PIN, a version,
 * settings and lists of users, devices, garages, firmware, schedules, guests, history and beacon
 * data to the status fields inherited from ResponseParent. Unknown JSON keys are ignored when
 * reading, and null fields are left out when writing. Each @JsonProperty binds a JSON key, often
 * named differently from its field, and plain getters and setters expose the values. The class
 * holds no logic of its own.
 */
package com.calralor.ws.helper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.DoorHistory;
import com.calralor.model.Firmware;
import com.calralor.model.Garage;
import com.calralor.model.GuestUsers;
import com.calralor.model.Meta;
import com.calralor.model.NotificationSetting;
import com.calralor.model.ScheduleAccess;
import com.calralor.model.User;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseHandler extends ResponseParent{

    /**
     * This is a primitive int, so a reply without expire_time reads as 0 rather than null.
     */
    @JsonProperty("expire_time")
    private int expire_time;
    @JsonProperty("auth_pin")
    private String auth_pin;
    @JsonProperty("version")
    private String version;
    @JsonProperty("token")
    private String token;
    @JsonProperty("refresh_token")
    private String refresh_token;
    /**
     * This field is public, unlike the others. Its key is the singular "notification_setting",
     * while the field and its accessors use the plural.
     */
    @JsonProperty("notification_setting")
    public List<NotificationSetting> notificationSettings;
    @JsonProperty("access_schedule")
    private List<ScheduleAccess> scheduleAccesses;
    /**
     * The field shares its name with its element type, so in setGuestUsers the bare name
     * GuestUsers refers to this field.
     */
    @JsonProperty("guest_users")
    private List<GuestUsers> GuestUsers;
    private String userToken;
    /**
     * The key is camelCase, unlike most keys here, which are snake_case.
     */
    @JsonProperty("globalPassword")
    private String globalPassword;
    @JsonProperty("beacon_config")
    private List<BeaconConfig> beacon_config;
    /**
     * The key "DoorHistory" is capitalized like the field. As with GuestUsers, the bare name in
     * setDoorHistory means this field, not the type.
     */
    @JsonProperty("DoorHistory")
    private List<DoorHistory> DoorHistory;
    @JsonProperty("meta")
    private List<Meta> meta;
    @JsonProperty("user")
    private List<User> users;
    @JsonProperty("devices")
    private List<Device> devices;
    /**
     * The key "TempToken" is capitalized, while the field and its accessors use tempToken.
     */
    @JsonProperty("TempToken")
    private String tempToken;
    /**
     * Firmware entries come from "versions". This is separate from the single version string under
     * "version".
     */
    @JsonProperty("versions")
    private List<Firmware> versions;
    /**
     * The JSON key "garages" is read into garageDoors, so search by key rather than by field name
     * when tracing payloads.
     */
    @JsonProperty("garages")
    private List<Garage> garageDoors;
    /**
     * This is an int flag, not a boolean, and it reads as 0 when the key is absent.
     */
    @JsonProperty("isEULAAgreed")
    private int isEULAAgreed;

    public int getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(int expire_time) {
        this.expire_time = expire_time;
    }

    public String getAuth_pin() {
        return auth_pin;
    }

    public void setAuth_pin(String auth_pin) {
        this.auth_pin = auth_pin;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public List<NotificationSetting> getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(List<NotificationSetting> notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    public List<ScheduleAccess> getScheduleAccesses() {
        return scheduleAccesses;
    }

    public void setScheduleAccesses(List<ScheduleAccess> scheduleAccesses) {
        this.scheduleAccesses = scheduleAccesses;
    }

    public List<GuestUsers> getGuestUsers() {
        return GuestUsers;
    }

    public void setGuestUsers(List<GuestUsers> guestUsers) {
        GuestUsers = guestUsers;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getGlobalPassword() {
        return globalPassword;
    }

    public void setGlobalPassword(String globalPassword) {
        this.globalPassword = globalPassword;
    }

    public List<BeaconConfig> getBeacon_config() {
        return beacon_config;
    }

    public void setBeacon_config(List<BeaconConfig> beacon_config) {
        this.beacon_config = beacon_config;
    }

    public List<DoorHistory> getDoorHistory() {
        return DoorHistory;
    }

    public void setDoorHistory(List<DoorHistory> doorHistory) {
        DoorHistory = doorHistory;
    }

    public List<Meta> getMeta() {
        return meta;
    }

    public void setMeta(List<Meta> meta) {
        this.meta = meta;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public String getTempToken() {
        return tempToken;
    }

    public void setTempToken(String tempToken) {
        this.tempToken = tempToken;
    }

    public List<Firmware> getVersions() {
        return versions;
    }

    public void setVersions(List<Firmware> versions) {
        this.versions = versions;
    }

    /**
     * Returns the list read from the "garages" key.
     */
    public List<Garage> getGarageDoors() {
        return garageDoors;
    }

    public void setGarageDoors(List<Garage> garageDoors) {
        this.garageDoors = garageDoors;
    }

    public int getIsEULAAgreed() {
        return isEULAAgreed;
    }

    public void setIsEULAAgreed(int isEULAAgreed) {
        this.isEULAAgreed = isEULAAgreed;
    }
}
