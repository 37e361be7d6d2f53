/*
 * Holds one beacon's settings in a form used by both Jackson and Realm: JSON keys map onto public
 * fields, and the same object persists as a Realm row keyed by beaconId. Parsing skips unknown
 * keys and output leaves out null fields, while the int fields are always written. bettery_status
 * is kept out of Realm storage. The uuid accessors normalise case, and toString dumps every field.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BeaconConfig extends RealmObject {

    /**
     * beaconId is both the JSON key and the Realm primary key, so Realm holds at most one row per
     * id. Being an int, it reads as 0 when the key is missing, which gives every such record the
     * same id.
     */
    @JsonProperty("beaconId")
    @PrimaryKey
    public int beaconId;

    @JsonProperty("device_id")
    public String device_id;

    @JsonProperty("garage_id")
    public String garage_id;

    /**
     * user_id is a String here, whereas Attributes keeps user_id as an int.
     */
    @JsonProperty("user_id")
    public String user_id;

    @JsonProperty("bluetooth_name")
    public String bluetooth_name;

    /**
     * The public field can be written directly, which skips the lowercasing in setUuid. getUuid
     * still returns lowercase, but toString prints the raw field. For example, assigning uuid =
     * "AB" directly gives getUuid() "ab" while toString shows uuid='AB'.
     */
    @JsonProperty("uuid")
    public String uuid;

    @JsonProperty("major")
    public String major;


    @JsonProperty("minor")
    public String minor;

    @JsonProperty("tx")
    public String tx;

    @JsonProperty("password")
    public String password;

    @JsonProperty("vehicle_name")
    public String vehicle_name;

    /**
     * open_distance and close_distance are ints, so absent keys read as 0 and are always written.
     */
    @JsonProperty("open_distance")
    public int open_distance;

    @JsonProperty("close_distance")
    public int close_distance;

    @Ignore
    private String bettery_status;

    public String getBluetooth_name() {
        return bluetooth_name;
    }

    public void setBluetooth_name(String bluetooth_name) {
        this.bluetooth_name = bluetooth_name;
    }

    public String getBettery_status() {
        return bettery_status;
    }

    public void setBettery_status(String bettery_status) {
        this.bettery_status = bettery_status;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getVehicle_name() {
        return vehicle_name;
    }

    public void setVehicle_name(String vehicle_name) {
        this.vehicle_name = vehicle_name;
    }

    public int getOpen_distance() {
        return open_distance;
    }

    public void setOpen_distance(int open_distance) {
        this.open_distance = open_distance;
    }

    public int getClose_distance() {
        return close_distance;
    }

    public void setClose_distance(int close_distance) {
        this.close_distance = close_distance;
    }



    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public String getGarage_id() {
        return garage_id;
    }

    public void setGarage_id(String garage_id) {
        this.garage_id = garage_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Both accessors lowercase the value and pass a null uuid through. Jackson deserializes
     * through the setter, so parsed uuids are stored lowercase.
     */
    public String getUuid() {
        return uuid == null ? null : uuid.toLowerCase();
    }

    public void setUuid(String uuid) {
        this.uuid = uuid == null ? null : uuid.toLowerCase();
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getTx() {
        return tx;
    }

    public void setTx(String tx) {
        this.tx = tx;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Prints every field, including password and bettery_status. It reads uuid straight from the
     * field rather than through getUuid, and null values appear as the text null.
     */
    @Override
    public String toString() {
        return "BeaconConfig{" +
                "beaconId=" + beaconId +
                ", device_id='" + device_id + '\'' +
                ", garage_id='" + garage_id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", bluetooth_name='" + bluetooth_name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", major='" + major + '\'' +
                ", minor='" + minor + '\'' +
                ", tx='" + tx + '\'' +
                ", password='" + password + '\'' +
                ", vehicle_name='" + vehicle_name + '\'' +
                ", open_distance=" + open_distance +
                ", close_distance=" + close_distance +
                ", bettery_status='" + bettery_status + '\'' +
                '}';
    }
}
