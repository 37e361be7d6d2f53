/*
 * Holds the details collected for a registration: account email, name and password; the device's
 * id, name, UUID, type, token and time zone; a garage count; a role number; and a location given
 * as latitude, longitude and address strings. It is stored by Realm only, with no JSON mapping,
 * and each field has a plain getter and setter. Some fields are public, so code may also read or
 * write them directly without the accessors.
 */
package com.calralor.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TmpRegistration extends RealmObject {
    /**
     * id is the Realm primary key, so each stored registration needs its own id. The constructor
     * does not set it, so it stays null until assigned.
     */
    @PrimaryKey
    public String id;
    private String device_id;
    private String email_id;
    private String user_full_name;
    private int garage_count;
    private String device_type;
    public String password;
    public String deviceUUID;
    public String device_name;
    private int role;
    private String device_time_zone;
    /**
     * Latitude and longitude are kept as text, so this class does no range or format check on
     * them.
     */
    public String latitude;
    public String longitude;
    public String address;
    private String device_token;

    /**
     * address starts as the text unknown, so a registration with no address set still has a
     * non-null address. Every other field starts as null or 0.
     */
    public TmpRegistration() {
        this.address = "unknown";
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail_id() {
        return email_id;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public String getUser_full_name() {
        return user_full_name;
    }

    public void setUser_full_name(String user_full_name) {
        this.user_full_name = user_full_name;
    }

    public int getGarage_count() {
        return garage_count;
    }

    public void setGarage_count(int garage_count) {
        this.garage_count = garage_count;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getDevice_time_zone() {
        return device_time_zone;
    }

    public void setDevice_time_zone(String device_time_zone) {
        this.device_time_zone = device_time_zone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDevice_token() {
        return device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }
}
