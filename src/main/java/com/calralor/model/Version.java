package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;

/**
 * A firmware version offered for a device (Device "versions"), stored by Realm with its device.
 * It has no primary key, so each stored device brings its own rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Version extends RealmObject {

    @JsonProperty("name")
    private String name;
    @JsonProperty("version")
    private float version;
    @JsonProperty("url")
    private String url;

    public Version() {
    }

    public String getName() {
        return name;
    }

    public float getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
