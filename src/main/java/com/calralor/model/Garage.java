/*
 * Describes one garage door as both a Realm-persisted row and a JSON object whose keys are the
 * snake_case names in the @JsonProperty annotations, so the same instance can be read from JSON,
 * sent as JSON and stored locally. It carries the door's open flag alongside a command flag and
 * command number, names for the garage and vehicle, a Bluetooth name and address, auto-open and
 * auto-close switches with their distances, and device, allocation, lock, enablement and
 * ble_major/ble_minor values. Every field is reached through a plain getter and setter pair, and
 * getStaticDoors builds a fixed trio of doors that are not yet stored.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are skipped when reading instead of causing a failure, and null references are
 * left out when writing. The boolean and int fields can never be null, so they are always written;
 * for example, an is_open of false still appears as is_open: false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Garage extends RealmObject {
    /**
     * id is the Realm primary key, so it must be unique among stored Garage rows. Objects made by
     * either constructor leave it null until setId is called.
     */
    @PrimaryKey
    @JsonProperty("id")
    private String id;
    @JsonProperty("command")
    private boolean command;
    @JsonProperty("command_num")
    private int command_num;
    @JsonProperty("is_open")
    private boolean isOpen;
    @JsonProperty("garage_name")
    private String garageName;
    @Ignore
    private String bettery_status;
    @JsonProperty("vehicle_name")
    private String carName;
    @JsonProperty("vehicle_bluetooth")
    private String blueToothName;
    @JsonProperty("bluetooth_address")
    private String blueToothAddress;
    @JsonProperty("is_auto_open")
    private boolean isAutoOpen;
    @JsonProperty("is_auto_close")
    private boolean isAutoClose;
    @JsonProperty("distance_to_open")
    private int distanceToOpen;
    @JsonProperty("distance_to_close")
    private int distanceToClose;
    @JsonProperty("device_id")
    private String device_id;
    @JsonProperty("is_allocated")
    private boolean is_allocated;
    /**
     * The Java field is_blocked is read from and written to the JSON key is_locked. It holds an
     * int rather than a boolean, so any integer in the JSON is kept as it is.
     */
    @JsonProperty("is_locked")
    private int is_blocked;
    @JsonProperty("is_enabled")
    private boolean is_enabled;
    @JsonProperty("ble_major")
    private String ble_major;
    @JsonProperty("ble_minor")
    private String ble_minor;
    @JsonProperty("start_open")
    private boolean start_open;


    public Garage() {

    }

    /**
     * Sets command to the same value as isOpen, so a new door starts with its command flag
     * matching its open state. Every other field keeps its Java default of null, false or 0.
     */
    public Garage(String garageName, boolean isOpen, int command_num) {
        this.garageName = garageName;
        this.isOpen = isOpen;
        this.command = isOpen;
        this.command_num = command_num;
    }

    public String getBettery_status() {
        return bettery_status;
    }

    public void setBettery_status(String bettery_status) {
        this.bettery_status = bettery_status;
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

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public String getGarageName() {
        return garageName;
    }

    public void setGarageName(String garageName) {
        this.garageName = garageName;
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

    public boolean isAutoOpen() {
        return isAutoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        isAutoOpen = autoOpen;
    }

    public boolean isAutoClose() {
        return isAutoClose;
    }

    public void setAutoClose(boolean autoClose) {
        isAutoClose = autoClose;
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

    public boolean isCommand() {
        return command;
    }

    public void setCommand(boolean command) {
        this.command = command;
    }

    public int getCommand_num() {
        return command_num;
    }

    public void setCommand_num(int command_num) {
        this.command_num = command_num;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean is_allocated() {
        return is_allocated;
    }

    public void setIs_allocated(boolean is_allocated) {
        this.is_allocated = is_allocated;
    }

    public boolean is_enabled() {
        return is_enabled;
    }

    public void setIs_enabled(boolean is_enabled) {
        this.is_enabled = is_enabled;
    }

    public int getIs_blocked() {
        return is_blocked;
    }

    public void setIs_blocked(int is_blocked) {
        this.is_blocked = is_blocked;
    }

    /**
     * Returns a new list of three doors named Garage A, Garage B and Garage C with command numbers
     * 1, 2 and 4. Each door's open flag and command flag come from the matching argument; for
     * example, getStaticDoors(true, false, false) gives Garage A open with command true, and
     * Garage B and C closed with command false. None of the three has an id set.
     */
    public static List<Garage> getStaticDoors(boolean garageA_isOpen, boolean garageB_isOpen, boolean garageC_isOpen) {
        List<Garage> doors = new ArrayList<Garage>();
        doors.add(new Garage("Garage A", garageA_isOpen, 1));
        doors.add(new Garage("Garage B", garageB_isOpen, 2));
        doors.add(new Garage("Garage C", garageC_isOpen, 4));
        return doors;
    }

    public boolean isStart_open() {
        return start_open;
    }

    public void setStart_open(boolean start_open) {
        this.start_open = start_open;
    }
}
