/*
 * One flat Jackson-mapped object whose fields span account, device, garage, beacon, schedule and
 * metadata values, each bound to a JSON key by its annotation. Parsing fills whichever fields the
 * payload names and leaves the rest at their initial values. Serialization writes non-null
 * references and every primitive. Getters and setters pass values straight through with no checks,
 * conversions or copies, and toString reports just three identifying fields.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Both annotations apply to the whole class. ignoreUnknown lets a payload carry keys with no
 * matching field without failing the parse. NON_NULL omits only null references on output;
 * primitives can never be null, so a fresh object still writes meta_id, version_code, is_nmode,
 * parent_id, is_active, role, user_id and the other numeric and boolean keys as 0 or false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Attributes {

    /**
     * token and refresh_token are kept as opaque strings; nothing in this class reads, splits or
     * validates them.
     */
    @JsonProperty("token")
    private String token;
    @JsonProperty("refresh_token")
    private String refresh_token;
    /**
     * meta_id is an int, so a payload without it parses to 0 and 0 is written back out, while
     * meta_key and meta_value stay null and are omitted.
     */
    @JsonProperty("meta_id")
    private int meta_id;
    @JsonProperty("deviceUUID")
    private String deviceUUID;
    /**
     * Starts as the string "0" rather than null. A payload without device_type therefore leaves it
     * at "0", and output always carries "device_type":"0" unless a JSON null or
     * setDeviceType(null) clears it.
     */
    @JsonProperty("device_type")
    private String deviceType = "0";
    /**
     * deviceId, espDeviceId and device_name are three independent keys; setting one never fills or
     * checks another.
     */
    @JsonProperty("device_id")
    private String deviceId;
    @JsonProperty("esp_device_id")
    private String espDeviceId;
    @JsonProperty("version_name")
    private String version_name;
    /**
     * Parsed as a float, so a JSON integer such as 42 becomes 42.0f, and whole numbers above 2^24
     * (16777216) can no longer all be held exactly.
     */
    @JsonProperty("version_code")
    private float version_code;
    /**
     * Absent from the payload means false, and false is always written because a boolean cannot be
     * null.
     */
    @JsonProperty("is_nmode")
    private boolean is_nmode;
    @JsonProperty("parent_id")
    private int parent_id;
    @JsonProperty("is_active")
    private boolean is_active;
    @JsonProperty("role")
    private int role;
    /**
     * garage_id and id are strings, while parent_id, user_id and role are ints, so callers must
     * not assume one id type across this object.
     */
    @JsonProperty("garage_id")
    private String garage_id;
    /**
     * password and old_password are plain strings, written out whenever non-null; toString leaves
     * them out.
     */
    @JsonProperty("password")
    private String password;
    @JsonProperty("old_password")
    private String old_password;
    /**
     * The JSON key differs from the Java name. Jackson pairs getFirstName and setFirstName with
     * this annotated field by its Java name, so they read and write "first_name". The same pairing
     * holds for lastName, email ("email_id"), carName ("vehicle_name"), blueToothName
     * ("vehicle_bluetooth") and the other camelCase fields.
     */
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    /**
     * latitude, longitude and datetime keep the raw JSON text; no number or date parsing and no
     * range check happens here.
     */
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("datetime")
    private String datetime;
    @JsonProperty("longitude")
    private String longitude;
    /**
     * email, new_email_id and current_user_email are three separate keys, and nothing copies one
     * into another.
     */
    @JsonProperty("email_id")
    private String email;
    @JsonProperty("user_full_name")
    private String user_full_name;
    @JsonProperty("id")
    private String id;
    @JsonProperty("user_id")
    private int user_id;
    @JsonProperty("url")
    private String url;
    /**
     * Enter and exit times are held twice: as longs in enter_time and exit_time, and as separate
     * hour and minute ints. Nothing keeps the two forms consistent, so setting one leaves the
     * other as it was.
     */
    @JsonProperty("enter_time")
    private long enter_time;
    @JsonProperty("exit_time")
    private long exit_time;
    @JsonProperty("enter_hours")
    private int enter_hours;
    @JsonProperty("enter_minutes")
    private int enter_minutes;
    @JsonProperty("exit_hours")
    private int exit_hours;
    @JsonProperty("exit_minutes")
    private int exit_minutes;
    @JsonProperty("device_name")
    private String device_name;
    /**
     * garage_count is a stored int, not derived from garageDoors, so the count and the list size
     * can disagree.
     */
    @JsonProperty("garage_count")
    private int garage_count;
    /**
     * Each element of the JSON array is bound to a Garage. A missing key leaves the list null, and
     * it is then omitted on output; an empty array gives an empty list, which NON_NULL still
     * writes as [].
     */
    @JsonProperty("garage_doors")
    private List<Garage> garageDoors;
    @JsonProperty("vehicle_name")
    private String carName;
    @JsonProperty("device_time_zone")
    private String device_time_zone;
    @JsonProperty("vehicle_bluetooth")
    private String blueToothName;
    @JsonProperty("bluetooth_address")
    private String blueToothAddress;
    /**
     * These four flags are strings, unlike is_active and is_nmode. Whatever text the JSON carries
     * is kept as is, so callers compare the text themselves.
     */
    @JsonProperty("is_allocated")
    private String allocated;
    @JsonProperty("beaconId")
    private String beaconId;
    @JsonProperty("action")
    private String action;
    @JsonProperty("ble_major")
    private String ble_major;
    @JsonProperty("ble_minor")
    private String ble_minor;
    @JsonProperty("meta_key")
    private String meta_key;
    @JsonProperty("meta_value")
    private String meta_value;
    @JsonProperty("is_enabled")
    private String enabled;
    @JsonProperty("is_auto_open")
    private String autoOpen;
    @JsonProperty("is_auto_close")
    private String autoClose;
    /**
     * Both distances are ints, so an absent key reads as 0 and 0 is always written.
     */
    @JsonProperty("distance_to_open")
    private int distanceToOpen;
    @JsonProperty("distance_to_close")
    private int distanceToClose;
    @JsonProperty("new_email_id")
    private String new_email_id;
    /**
     * Absent from the payload means false.
     */
    @JsonProperty("is_device_shared")
    private boolean isDeviceShared;
    @JsonProperty("guest_user_id")
    private String guest_user_id;
    @JsonProperty
    private int is_repeat;
    @JsonProperty
    private String freq;
    @JsonProperty
    private String schedule_date;
    @JsonProperty
    private long start_time_millis;
    @JsonProperty
    private long end_time_millis;
    @JsonProperty("current_user_email")
    private String current_user_email;
    @JsonProperty("status")
    private int status;
    /**
     * A single string under "event_type_id"; the plural Java name does not make it a collection.
     */
    @JsonProperty("event_type_id")
    private String eventTypesIds;
    /**
     * platform is an int; an absent key reads as 0 and 0 is always written.
     */
    @JsonProperty("platform")
    private int platform;


    /**
     * The accessors from here on store and return values unchanged, applying no validation,
     * trimming or defaults beyond the field initialisers.
     */
    public String getNew_email_id() {
        return new_email_id;
    }

    public void setNew_email_id(String new_email_id) {
        this.new_email_id = new_email_id;
    }

    public boolean isDeviceShared() {
        return isDeviceShared;
    }

    public void setDeviceShared(boolean deviceShared) {
        isDeviceShared = deviceShared;
    }

    public String getGarage_id() {
        return garage_id;
    }

    public void setGarage_id(String garage_id) {
        this.garage_id = garage_id;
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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getIs_repeat() {
        return is_repeat;
    }

    public void setIs_repeat(int is_repeat) {
        this.is_repeat = is_repeat;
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

    public long getStart_time_millis() {
        return start_time_millis;
    }

    public void setStart_time_millis(long start_time_millis) {
        this.start_time_millis = start_time_millis;
    }

    public long getEnd_time_millis() {
        return end_time_millis;
    }

    public void setEnd_time_millis(long end_time_millis) {
        this.end_time_millis = end_time_millis;
    }

    public String getCurrent_user_email() {
        return current_user_email;
    }

    public void setCurrent_user_email(String current_user_email) {
        this.current_user_email = current_user_email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getGuest_user_id() {
        return guest_user_id;
    }

    public void setGuest_user_id(String guest_user_id) {
        this.guest_user_id = guest_user_id;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDevice_time_zone() {
        return device_time_zone;
    }

    public void setDevice_time_zone(String device_time_zone) {
        this.device_time_zone = device_time_zone;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public int getMeta_id() {
        return meta_id;
    }

    public void setMeta_id(int meta_id) {
        this.meta_id = meta_id;
    }

    public String getMeta_key() {
        return meta_key;
    }

    public void setMeta_key(String meta_key) {
        this.meta_key = meta_key;
    }

    public String getMeta_value() {
        return meta_value;
    }

    public void setMeta_value(String meta_value) {
        this.meta_value = meta_value;
    }

    public String getBle_major() {
        return ble_major;
    }

    public void setBle_major(String ble_major) {
        this.ble_major = ble_major;
    }

    public String getBle_minor() {
        return ble_minor;
    }

    public void setBle_minor(String ble_minor) {
        this.ble_minor = ble_minor;
    }

    public String getGarage_name() {
        return garage_name;
    }

    public void setGarage_name(String garage_name) {
        this.garage_name = garage_name;
    }

    /**
     * Where a field is declared does not matter to Jackson; garage_name, address, isTestdata and
     * deviceToken sit among the methods but bind exactly like the fields above.
     */
    @JsonProperty("garage_name")
    private String garage_name;

    public String getOld_password() {
        return old_password;
    }

    public void setOld_password(String old_password) {
        this.old_password = old_password;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @JsonProperty("address")
    private String address;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setEspDeviceId(String espDeviceId) {
        this.espDeviceId = espDeviceId;
    }

    public String getEspDeviceId() {
        return this.espDeviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setIsTestdata(String isTestdata) {
        this.isTestdata = isTestdata;
    }

    public String getIsTestdata() {
        return this.isTestdata;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public boolean is_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    public String getUser_full_name() {
        return user_full_name;
    }

    public void setUser_full_name(String user_full_name) {
        this.user_full_name = user_full_name;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getEnter_time() {
        return enter_time;
    }

    public void setEnter_time(long enter_time) {
        this.enter_time = enter_time;
    }

    public long getExit_time() {
        return exit_time;
    }

    public void setExit_time(long exit_time) {
        this.exit_time = exit_time;
    }

    /**
     * isTestdata and deviceToken are strings, written only when non-null.
     */
    @JsonProperty("is_testdata")
    private String isTestdata;
    @JsonProperty("device_token")
    private String deviceToken;


    public boolean is_nmode() {
        return is_nmode;
    }

    public void setIs_nmode(boolean is_nmode) {
        this.is_nmode = is_nmode;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public float getVersion_code() {
        return version_code;
    }

    public void setVersion_code(float version_code) {
        this.version_code = version_code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
     * Returns the stored list itself, so adding to or removing from the result changes this
     * object.
     */
    public List<Garage> getGarageDoors() {
        return garageDoors;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
     * that list show up here.
     */
    public void setGarageDoors(List<Garage> garageDoors) {
        this.garageDoors = garageDoors;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getBlueToothName() {
        return blueToothName;
    }

    public void setBlueToothName(String blueToothName) {
        this.blueToothName = blueToothName;
    }

    public String getBlueToothAddress() {
        return blueToothAddress;
    }

    public void setBlueToothAddress(String blueToothAddress) {
        this.blueToothAddress = blueToothAddress;
    }

    public String getAllocated() {
        return allocated;
    }

    public void setAllocated(String allocated) {
        this.allocated = allocated;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(String autoOpen) {
        this.autoOpen = autoOpen;
    }

    public String getAutoClose() {
        return autoClose;
    }

    public void setAutoClose(String autoClose) {
        this.autoClose = autoClose;
    }

    public int getDistanceToOpen() {
        return distanceToOpen;
    }

    public void setDistanceToOpen(int distanceToOpen) {
        this.distanceToOpen = distanceToOpen;
    }

    public int getDistanceToClose() {
        return distanceToClose;
    }

    public void setDistanceToClose(int distanceToClose) {
        this.distanceToClose = distanceToClose;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public int getGarage_count() {
        return garage_count;
    }

    public void setGarage_count(int garage_count) {
        this.garage_count = garage_count;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }


    public String getEventTypesIds() {
        return eventTypesIds;
    }

    public void setEventTypesIds(String eventTypesIds) {
        this.eventTypesIds = eventTypesIds;
    }

    /**
     * Reports only espDeviceId, id and user_id. On a fresh object it yields
     * Attributes{espDeviceId='null', id='null', user_id=0}, because string concatenation prints a
     * null reference as null.
     */
    @Override
    public String toString() {
        return "Attributes{" +
                "espDeviceId='" + espDeviceId + '\'' +
                ", id='" + id + '\'' +
                ", user_id=" + user_id +
                '}';
    }

}
