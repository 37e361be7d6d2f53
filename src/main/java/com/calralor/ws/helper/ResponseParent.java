/*
 * Base model for the status fields shared by web service replies: a numeric status, a message,
 * whether the user exists, door state, door count and device id. Jackson reads every field. The
 * status and message fields also carry Gson annotations, so a Gson parser maps them too, including
 * one that only accepts fields marked with @Expose.
 */
package com.calralor.ws.helper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseParent {

    /**
     * Primitive fields default to false or 0 when their key is missing, so an absent value looks
     * the same as a real false or 0.
     */
    @JsonProperty("is_user_exist")
    private boolean is_user_exist;

    @JsonProperty("door_status")
    private int door_status;

    @JsonProperty("no_of_doors")
    private int no_of_doors;

    @SerializedName("status")
    @Expose
    @JsonProperty("status")
    private int status;

    /**
     * The JSON "message" value lands in responseMessage.
     */
    @SerializedName("message")
    @Expose
    @JsonProperty("message")
    private String responseMessage;

    /**
     * Only Jackson maps "device_id" here. A default Gson parse would look for the key "deviceId"
     * instead.
     */
    @JsonProperty("device_id")
    private String deviceId;

    public boolean isIs_user_exist() {
        return is_user_exist;
    }

    public void setIs_user_exist(boolean is_user_exist) {
        this.is_user_exist = is_user_exist;
    }

    public int getDoor_status() {
        return door_status;
    }

    public void setDoor_status(int door_status) {
        this.door_status = door_status;
    }

    public int getNo_of_doors() {
        return no_of_doors;
    }

    public void setNo_of_doors(int no_of_doors) {
        this.no_of_doors = no_of_doors;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
