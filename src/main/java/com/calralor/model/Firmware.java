/*
 * Jackson data class. Unknown keys are ignored when reading, and null fields are left out when
 * writing.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the firmware list of a device (JSON "versions" of app_get_firmware_version).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Firmware {

    @JsonProperty("name")
    private String name;
    /**
     * The version is read as a float, so JSON values 1.10 and 1.1 become the same number.
     */
    @JsonProperty("version")
    private float version;
    @JsonProperty("url")
    private String url;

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
