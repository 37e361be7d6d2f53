package com.calralor.model.sub_model;

/**
 * A button of an admin alert: its caption and the link it opens (may be empty).
 */
public class AlertButton {

    private String text;
    private String actionURL;

    public String getText() {
        return text;
    }

    public String getActionURL() {
        return actionURL;
    }
}
