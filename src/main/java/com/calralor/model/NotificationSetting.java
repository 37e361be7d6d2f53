package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One notification event (JSON "notification_setting"). A heading row has id == event_type; its
 * events carry the heading's id as event_type. status is the saved choice (1 = on); tempStatus is
 * the choice being edited in a dialog, and starts equal to status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationSetting {

    @JsonProperty("id")
    private int id;
    @JsonProperty("event_type")
    private int event_type;
    @JsonProperty("title")
    private String title;
    @JsonProperty("status")
    private int status;
    @JsonIgnore
    private int tempStatus;

    public int getId() {
        return id;
    }

    public int getEvent_type() {
        return event_type;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Jackson fills status through this setter, so a parsed setting starts with the dialog showing
     * its saved state.
     */
    public void setStatus(int status) {
        this.status = status;
        this.tempStatus = status;
    }

    public int getTempStatus() {
        return tempStatus;
    }

    public void setTempStatus(int tempStatus) {
        this.tempStatus = tempStatus;
    }
}
