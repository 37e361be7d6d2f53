/*
 * Models one history record that Jackson reads from JSON and Realm stores, keyed by gtrack_id. The
 * public fields carry @JsonProperty with no value, so their JSON key comes from the field name.
 * garage_id is mapped from JSON but marked @Ignore, so Realm never stores it. The accessors only
 * read and write the fields.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Unknown JSON keys are skipped, and null strings are left out when writing, while the int ids are
 * always written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoorHistory extends RealmObject {

    public String getGarage_id() {
        return garage_id;
    }

    public void setGarage_id(String garage_id) {
        this.garage_id = garage_id;
    }

    /**
     * Realm primary key, so no two stored records share a gtrack_id. A JSON record without this
     * key gets 0, so every such record collides on that value.
     */
    @PrimaryKey
    @JsonProperty
    public int gtrack_id;
    @JsonProperty
    public int user_id;
    @JsonProperty
    public String device_id;
    @JsonProperty
    public String message;
    @JsonProperty
    public String status;
    @JsonProperty
    public String garage_name;
    @JsonProperty
    public String datetime;
    @JsonProperty
    public String FullName;
    /**
     * Not persisted, so it reads null on any record loaded back from Realm; toString also leaves
     * it out.
     */
    @Ignore
    @JsonProperty
    public String garage_id;



    public String getGarage_name() {
        return garage_name;
    }

    public void setGarage_name(String garage_name) {
        this.garage_name = garage_name;
    }

    public int getGtrack_id() {
        return gtrack_id;
    }

    public void setGtrack_id(int gtrack_id) {
        this.gtrack_id = gtrack_id;
    }

    /**
     * Realm and Jackson both use this no-argument constructor, so every field starts null or 0
     * until filled.
     */
    public DoorHistory()
    {

    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getDevice_id()
    {
        return device_id;
    }

    public void setDevice_id(String device_id)
    {
        this.device_id = device_id;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getFullName()
    {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    @Override
    public String toString() {
        return "DoorHistory{" +
                "gtrack_id=" + gtrack_id +
                ", user_id=" + user_id +
                ", device_id='" + device_id + '\'' +
                ", message='" + message + '\'' +
                ", status='" + status + '\'' +
                ", garage_name='" + garage_name + '\'' +
                ", datetime='" + datetime + '\'' +
                ", FullName='" + FullName + '\'' +
                '}';
    }
}
