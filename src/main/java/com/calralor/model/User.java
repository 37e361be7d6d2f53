package com.calralor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in account (JSON "user", stored by Realm; the first stored User is the login user)
 * and the sub-users of the integrations list. password is the stored MD5 the MQTT login sends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User extends RealmObject {

    @PrimaryKey
    @JsonProperty("id")
    private int id;
    @JsonProperty("email_id")
    private String email;
    @JsonProperty("password")
    private String password;
    /**
     * 3 and 4 are account holders (DeviceSettingsFragment.isActiveSubUser), 5 and above are
     * integrations (IntegrationFragment).
     */
    @JsonProperty("role")
    private int role;
    @JsonProperty("is_active")
    private int isActive;
    @JsonProperty("user_full_name")
    private String user_full_name;

    public User() {
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRole() {
        return role;
    }

    public int getIsActive() {
        return isActive;
    }

    public String getUser_full_name() {
        return user_full_name;
    }

    public void setUser_full_name(String user_full_name) {
        this.user_full_name = user_full_name;
    }
}
