package com.calralor.model.sub_model;

import java.util.List;

/**
 * The JSON value of the admin alert meta, read with Gson (field names are the JSON keys): the
 * alert for Android, shown once per id until expiryMillis (epoch ms), with a web page under the
 * service's base URL and one or two buttons.
 */
public class MetaAlert {

    private Alert android;

    public Alert getAndroid() {
        return android;
    }

    public static class Alert {

        private String id;
        private long expiryMillis;
        private String webURL;
        private List<AlertButton> alertButton;

        public String getId() {
            return id;
        }

        public long getExpiryMillis() {
            return expiryMillis;
        }

        public String getWebURL() {
            return webURL;
        }

        public List<AlertButton> getAlertButton() {
            return alertButton;
        }
    }
}
