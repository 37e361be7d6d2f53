/*
 * Gson model for a time zone lookup reply, holding two offsets, a status text and the zone's id
 * and name. @SerializedName binds each m-prefixed field to its JSON key, and the accessors drop
 * the prefix.
 */
package com.calralor.ws.helper;

import com.google.gson.annotations.SerializedName;

public class ResponseTimeZoneAPI {

    /**
     * Offsets are boxed Long values, so a missing offset stays null instead of 0, and unboxing it
     * without a check throws.
     */
    @SerializedName("dstOffset")
    private Long mDstOffset;
    @SerializedName("rawOffset")
    private Long mRawOffset;
    /**
     * The status is text here, unlike the int status in ResponseParent.
     */
    @SerializedName("status")
    private String mStatus;
    @SerializedName("timeZoneId")
    private String mTimeZoneId;
    @SerializedName("timeZoneName")
    private String mTimeZoneName;

    public Long getDstOffset() {
        return mDstOffset;
    }

    public void setDstOffset(Long dstOffset) {
        mDstOffset = dstOffset;
    }

    public Long getRawOffset() {
        return mRawOffset;
    }

    public void setRawOffset(Long rawOffset) {
        mRawOffset = rawOffset;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public String getTimeZoneName() {
        return mTimeZoneName;
    }

    public void setTimeZoneName(String timeZoneName) {
        mTimeZoneName = timeZoneName;
    }

}
