/*
 * Holds one key/value entry tied to a user, with a datetime string and a numeric meta_id, mapped
 * to JSON by the snake_case keys in its annotations and stored by Realm. Its fields are public and
 * are also exposed through plain getters and setters, and unknown JSON keys are skipped when
 * reading.
 */
package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta extends RealmObject {

    @JsonProperty("datetime")
    public String datetime;

    @JsonProperty("user_id")
    public int user_id;

    /**
     * meta_id is the Realm primary key, so each stored entry needs a distinct value. A Meta built
     * with the no-argument constructor has meta_id 0 until it is set.
     */
    @PrimaryKey
    @JsonProperty("meta_id")
    public int meta_id;

    @JsonProperty("meta_key")
    public String meta_key;

    @JsonProperty("meta_value")
    public String meta_value;

    public Meta() {

    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getMeta_id() {
        return meta_id;
    }

    public void setMeta_id(int meta_id) {
        this.meta_id = meta_id;
    }

    public String getMeta_key() {
        return meta_key;
    }

    public void setMeta_key(String meta_key) {
        this.meta_key = meta_key;
    }

    public String getMeta_value() {
        return meta_value;
    }

    public void setMeta_value(String meta_value) {
        this.meta_value = meta_value;
    }
  }
