/*
 * Models one device as read from and written to JSON and as stored locally in Realm. Jackson fills
 * and writes the annotated fields by their snake_case keys, while Realm persists every field not
 * marked @Ignore under the primary key id. Garages and versions arrive as nested JSON arrays held
 * in RealmLists, so a stored device carries its child records with it. device_key and setup_code
 * travel through JSON only and are gone once the object is stored and read back. No method derives
 * or checks one field from another; each accessor just reads or writes its own field.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Unknown keys in incoming JSON are skipped rather than failing the parse. On output, null strings
 * and lists are omitted, but primitive fields are always written, so an int or boolean that never
 * arrived still goes out as 0 or false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device extends RealmObject {
    /**
     * Stays null when the JSON has no "garages" key, so callers must null-check before iterating.
     */
    @JsonProperty("garages")
    private RealmList<Garage> garages;
    /**
     * Realm primary key, so two stored devices can never share an id.
     */
    @JsonProperty("id")
    @PrimaryKey
    private String id;
    @JsonProperty("firmware_link")
    private String firmwareLink;
    @JsonProperty("is_shared_device")
    private boolean is_shared_device;
    @JsonProperty("device_name")
    private String device_name;
    @JsonProperty("firmware_version")
    private String firmwareVersion;
    /**
     * Entry time is held both as this single int and as the separate enter_hours and enter_minutes
     * fields below. Each has its own JSON key, and nothing in this class keeps them in step.
     */
    @JsonProperty("enter_time")
    private int enterTime;
    @JsonProperty("user_id")
    private int user_id;
    @JsonProperty("device_type_id")
    private int device_type_id;
    @JsonProperty("device_type_title")
    private String device_type_title;
    @JsonProperty("modified_date")
    private String modifiedDate;
    /**
     * Kept as a String, unlike int flags such as isDelete and isNmode, so any test on it must be a
     * string comparison.
     */
    @JsonProperty("is_testdata")
    private String isTestdata;
    @JsonProperty("command")
    private String command;
    @JsonProperty("is_delete")
    private int isDelete;
    /**
     * Like enterTime, this sits apart from exit_hours and exit_minutes, with no syncing between
     * them.
     */
    @JsonProperty("exit_time")
    private int exitTime;
    @JsonProperty("garage_count")
    private int garage_count;
    @JsonProperty("is_nmode")
    private int isNmode;
    @JsonProperty("address")
    private String address;
    /**
     * Latitude and longitude are primitives, so a device with no coordinates in the JSON reads as
     * 0.0, 0.0 rather than as missing.
     */
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    /**
     * An int online flag alongside the boolean is_device_online. Each comes from its own JSON key,
     * and neither is derived from the other.
     */
    @JsonProperty("is_online")
    private int isOnline;
    @JsonProperty("is_device_online")
    private boolean is_device_online;
    @JsonProperty("created_date")
    private String createdDate;
    @JsonProperty("status")
    private String status;
    @JsonProperty("enter_hours")
    private int enter_hours;
    @JsonProperty("enter_minutes")
    private int enter_minutes;
    @JsonProperty("exit_hours")
    private int exit_hours;
    @JsonProperty("exit_minutes")
    private int exit_minutes;
    @JsonProperty("device_time_zone")
    private String device_time_zone;

    /**
     * The JSON key is the plural "versions", while the field and its accessors use the singular
     * name. A rename must keep the annotation value, or parsing silently drops the list because
     * unknown keys are ignored.
     */
    @JsonProperty("versions")
    private RealmList<Version> version;

    @Ignore
    @JsonProperty("device_key")
    private String device_key;
    @Ignore
    @JsonProperty("setup_code")
    private String setup_code;

    private int positionIndex;


    /**
     * Realm and Jackson both build instances through this no-argument constructor, so every field
     * starts at its Java default until parsing or the setters fill it.
     */
    public Device() {
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    public void setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
    }

    public boolean isIs_shared_device() {
        return is_shared_device;
    }

    public void setIs_shared_device(boolean is_shared_device) {
        this.is_shared_device = is_shared_device;
    }

    public int getDevice_type_id() {
        return device_type_id;
    }

    public void setDevice_type_id(int device_type_id) {
        this.device_type_id = device_type_id;
    }

    public String getDevice_type_title() {
        return device_type_title;
    }

    public void setDevice_type_title(String device_type_title) {
        this.device_type_title = device_type_title;
    }

    public String getDevice_time_zone() {
        return device_time_zone;
    }

    public void setDevice_time_zone(String device_time_zone) {
        this.device_time_zone = device_time_zone;
    }

    public void setFirmwareLink(String firmwareLink) {
        this.firmwareLink = firmwareLink;
    }

    public String getFirmwareLink() {
        return firmwareLink;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setEnterTime(int enterTime) {
        this.enterTime = enterTime;
    }

    public int getEnterTime() {
        return enterTime;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setIsTestdata(String isTestdata) {
        this.isTestdata = isTestdata;
    }

    public String getIsTestdata() {
        return isTestdata;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setExitTime(int exitTime) {
        this.exitTime = exitTime;
    }

    public int getExitTime() {
        return exitTime;
    }

    public void setIsNmode(int isNmode) {
        this.isNmode = isNmode;
    }

    public int getIsNmode() {
        return isNmode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getEnter_hours() {
        return enter_hours;
    }

    public void setEnter_hours(int enter_hours) {
        this.enter_hours = enter_hours;
    }

    public int getEnter_minutes() {
        return enter_minutes;
    }

    public void setEnter_minutes(int enter_minutes) {
        this.enter_minutes = enter_minutes;
    }

    public int getExit_hours() {
        return exit_hours;
    }

    public void setExit_hours(int exit_hours) {
        this.exit_hours = exit_hours;
    }

    public int getExit_minutes() {
        return exit_minutes;
    }

    public void setExit_minutes(int exit_minutes) {
        this.exit_minutes = exit_minutes;
    }

    /**
     * On an object managed by Realm the returned list is managed too, so adding or removing
     * garages must happen inside a write transaction.
     */
    public RealmList<Garage> getGarages() {
        return garages;
    }

    public void setGarages(RealmList<Garage> garages) {
        this.garages = garages;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public boolean is_device_online() {
        return is_device_online;
    }

    public void setIs_device_online(boolean is_device_online) {
        this.is_device_online = is_device_online;
    }

    public int getGarage_count() {
        return garage_count;
    }

    public void setGarage_count(int garage_count) {
        this.garage_count = garage_count;
    }

    public RealmList<Version> getVersion() {
        return version;
    }

    public void setVersion(RealmList<Version> version) {
        this.version = version;
    }

    public String getSetup_code() {
        return setup_code;
    }

    public void setSetup_code(String setup_code) {
        this.setup_code = setup_code;
    }

    public String getDevice_key() {
        return device_key;
    }

    public void setDevice_key(String device_key) {
        this.device_key = device_key;
    }

    /**
     * Lists every persisted field except is_shared_device and positionIndex, and leaves out
     * device_key and setup_code. garages and version print through their own toString, so the
     * output grows with the nested lists.
     */
    @Override
    public String toString() {
        return "Device{" +
                "firmwareLink='" + firmwareLink + '\'' +
                ", device_name='" + device_name + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", enterTime=" + enterTime +
                ", user_id=" + user_id +
                ", device_type_id=" + device_type_id +
                ", device_type_title='" + device_type_title + '\'' +
                ", modifiedDate='" + modifiedDate + '\'' +
                ", isTestdata='" + isTestdata + '\'' +
                ", command='" + command + '\'' +
                ", isDelete=" + isDelete +
                ", exitTime=" + exitTime +
                ", garage_count=" + garage_count +
                ", isNmode=" + isNmode +
                ", id='" + id + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", isOnline=" + isOnline +
                ", is_device_online=" + is_device_online +
                ", createdDate='" + createdDate + '\'' +
                ", status='" + status + '\'' +
                ", enter_hours=" + enter_hours +
                ", enter_minutes=" + enter_minutes +
                ", exit_hours=" + exit_hours +
                ", exit_minutes=" + exit_minutes +
                ", device_time_zone='" + device_time_zone + '\'' +
                ", garages=" + garages +
                ", version=" + version +
                '}';
    }
}
