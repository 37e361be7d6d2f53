/*
 * Holds shared constants in an interface, so each field is implicitly public, static and final:
 * service endpoints, numeric API request IDs, HTTP method codes, message codes, preference keys,
 * discovery keys and screen tags. Each value is a compile-time constant that javac copies into the
 * classes that read it, so a changed value reaches them only after they are recompiled.
 */
package com.calralor.utility;

public interface Constants {

    /**
     * Ends with the Service query parameter, so each endpoint below is this base followed by a
     * service name; LOGIN_URL, for example, is this base with app_login appended as that
     * parameter's value.
     */
    String BASE_URL = "https://api.vendor.example/garage_app_ws/WebPortalService.php?Service=";
    /**
     * Host root only, with no path or query, for endpoints that add their own path instead of a
     * Service value.
     */
    String BASE_URL_WS = "https://api.vendor.example";
    String LOGIN_URL = BASE_URL + "app_login";
    String REGISTRATION_URL = BASE_URL + "app_register";
    String FORGOT_PASSWORD_URL = BASE_URL + "app_forgot_password";
    String LINK_NEW_DEVICE_URL = BASE_URL + "app_link_device";
    String UPDATE_PROFILE_URL = BASE_URL + "app_update_user_detail";
    String GET_CHECK_EMAIL_EXIST = BASE_URL + "app_check_user_exist";
    String GET_SHARE_DEVICE = BASE_URL + "app_add_share_device";
    String GET_CRUD_SHARE_DEVICE = BASE_URL + "app_crud_guest_user";
    String GET_ALL_GUEST_USERS = BASE_URL + "app_get_guest_user";
    String POST_DOOR_ACTION = BASE_URL + "web_integration_door_action";
    String GET_CHANGE_EMAIL_VERIFICATION = BASE_URL + "app_change_email_verification";
    String GET_CHANGE_EMAIL_AFTER_VERIFICATION = BASE_URL + "app_change_email_after_verification";
    String GET_AUTH_PIN = BASE_URL + "app_get_auth_pin";
    String CRUD_BEACON_CONFIG = BASE_URL + "app_crud_beacon_config";
    String GET_ALL_BEACON_CONFIG = BASE_URL + "app_get_beacon_config";
    String CRUD_NOTIFICATION_ACCESS = BASE_URL + "app_crud_notification_setting";
    String CRUD_SCHEDULE_ACCESS = BASE_URL + "app_crud_access_schedule";
    String GET_MY_DEVICES_URL = BASE_URL + "web_get_user_and_device_details";
    String UPDATE_GARAGE_URL = BASE_URL + "app_update_door_name";
    String CHILD_REGISTRATION_URL = BASE_URL + "app_add_integration";
    String GET_ALL_USER_URL = BASE_URL + "app_get_integrations";
    String GET_EMAIL_VERIFICATION = BASE_URL + "app_email_verification";
    String UPDATE_USER_STATUS_URL = BASE_URL + "app_update_user_status";
    String DELETE_USER_URL = BASE_URL + "app_delete_integration";
    String UPDATE_ADDRESS_URL = BASE_URL + "updateAddress";
    String USER_LOGOUT = BASE_URL + "app_logout";
    String DEVICE_DELETE = BASE_URL + "app_delete_garage_device";
    String GET_FIRMWARE_VERSIONS_URL = BASE_URL + "app_get_firmware_version";
    String CHECK_DEVICE_FIRMWARE = BASE_URL + "app_check_device_firmware";
    String FIRMWARE_UPDATE_URL = BASE_URL + "app_update_firmware_version";
    /**
     * Unlike its neighbours, this appends a path to the host root rather than a service name to
     * BASE_URL.
     */
    String SENSOR_FRM_UPDATE_URL = BASE_URL_WS + "/garage_app_ws/firmware_bcon";
    String READ_USER_META_SETTING = BASE_URL + "app_get_user_meta";
    String GET_READ_SHARE_USER_META_SETTING = BASE_URL + "app_get_share_user_meta";
    String CHANGE_META_SETTING = BASE_URL + "app_add_user_meta";
    String REMOVE_META_SETTING = BASE_URL + "app_delete_user_meta";
    String DOOR_HISTORY = BASE_URL + "app_get_device_history";
    String UPDATE_EULA_URL = BASE_URL + "app_update_eula";
    String SET_DEVICE_MODE_URL = BASE_URL + "app_add_night_mode";
    String CHANGE_PASSWORD_URL = BASE_URL + "app_update_password";
    String HTTP = "http";
    String WS = "connect";
    String WEB_URL = "https://web.vendor.example";
    String QUESTION_MARK_URL = "https://support.vendor.example";
    String HELP_URL = "https://www.vendor.example/pages/INSTALLATION";
    String PRIVACY_POLICY_URL = "https://www.vendor.example/pages/privacy-policy";
    /**
     * Status codes 0, 1 and 2 form one set and must stay distinct from each other.
     */
    int FAILURE = 0;
    int SUCCESS = 1;
    int WARNING = 2;
    /**
     * Both flags are compile-time true, so any branch on them in a reading class is fixed when
     * that class is compiled.
     */
    boolean DARK_MODE = true;
    boolean IS_DEBUG_ENABLE = true;
    String LOG_CREATED = "log_created";
    String DEEP_LINK = "deepLink";
    String TOAST = "toast";
    String SSL_BROKER_URL = "ssl://api.vendor.example:444";

    //API IDs
    int API_LOGIN = 3;
    /**
     * Request IDs are unique but neither ordered nor contiguous, with 1, 23 and 31 unused; a new
     * ID must not reuse any listed value, including API_LOGIN's 3.
     */
    int API_REGISTRATION = 2;
    int API_FORGOT_PASSWORD = 4;
    int API_LINK_NEW_DEVICE = 5;
    int API_UPDATE_PROFILE = 24;
    int API_UPDATE_ADDRESS = 6;
    int API_GET_ALL_USER = 7;
    int API_UPDATE_USER_STATUS = 8;
    int API_DELETE_USER = 9;
    int API_SET_DEVICE_MODE = 10;
    int API_CHANGE_PASSWORD = 11;
    int API_GET_FIRMWARE_VERSIONS = 12;
    int API_UPDATE_FIRMWARE = 13;
    int API_UPDATE_DOOR_NAME = 14;
    int API_CHILD_REGISTRATION = 15;
    int API_GET_MY_DEVICES = 16;
    int API_USER_LOGOUT = 17;
    int API_DEVICE_DELETE = 18;
    int API_READ_USER_META_SETTING = 19;
    int API_REMOVE_META_SETTING = 21;
    int API_DOOR_HISTORY = 22;
    int API_EMAIL_VERIFICATION = 25;
    int API_ALL_GUEST_USERS = 28;
    int API_CRUD_SHARE_DEVICE = 29;
    int API_INSERT_SCHEDULE_ACCESS = 30;
    int API_DELETE_SCHEDULE_ACCESS = 32;
    int API_INSERT_NOTIFICATION_SETTING = 35;
    int API_CRUD_BEACON_CONFIG = 37;
    int API_GET_BEACON_CONFIG = 36;
    int API_READ_SHARE_USER_META_SETTING = 41;
    int API_UPDATE_EULA = 44;
    int API_CHANGE_META_SETTING = 20;
    int API_CHANGE_EMAIL_AFTER_VERIFICATION = 40;
    int API_CHANGE_EMAIL_VERIFICATION = 38;
    int API_GET_AUTH_PIN = 39;
    int API_LIST_SCHEDULE_ACCESS = 33;
    int API_GET_NOTIFICATION_LIST = 34;
    int API_SHARE_DEVICE = 26;
    int API_DOOR_ACTION = 42;
    int API_CHECK_EMAIL_EXIST = 27;
    int API_CHECK_DEVICE_FIRMWARE = 43;



    /**
     * HTTP verb codes 1 to 4 are numbered apart from the API IDs and share values with them, so a
     * code's meaning depends on which group it is read against.
     */
    int METHOD_GET = 1;
    int METHOD_POST = 2;
    int METHOD_PUT = 3;
    int METHOD_DELETE = 4;

    String DEVICE_MAC = "DEVICE_MAC";
    /**
     * Message codes 1 to 5 reuse the small integers already taken by METHOD_GET to METHOD_DELETE,
     * so they mean something only within this group.
     */
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    String DEVICE_NAME = "device_name";

    /**
     * Preference file name followed by two keys stored under it; each key repeats the file name as
     * its prefix.
     */
    String PREF_SETTINGS_NAME = "esp_settings";
    String PREF_SETTINGS_KEY_BLE_PREFIX = "esp_settings_ble_prefix";
    String PREF_SETTINGS_KEY_MTU_LENGTH = "esp_settings_mtu_length";


    String mDNS_CMD = "cmd";
    String mDNS_STATUS = "status";
    /**
     * Follows the DNS-SD service type form, service name then transport protocol, each with a
     * leading underscore and ending in a dot.
     */
    String SERVICE_TYPE = "_http._tcp.";


    /**
     * Each tag's value is its constant name without the SCREEN_ or FRAGMENT_ prefix, and all
     * values in this group are distinct.
     */
    String SCREEN_LOGIN = "LOGIN";
    String SCREEN_REGISTRATION = "REGISTRATION";
    String SCREEN_NIGHT_MODE = "NIGHT_MODE";
    String SCREEN_DIAGNOSTIC_TOOL = "DIAGNOSTIC_TOOL";
    String SCREEN_GARAGE_CONTROL = "GARAGE_CONTROL";
    String SCREEN_ADD_DEVICE = "ADD_DEVICE";
    String SCREEN_VEHICLE = "VEHICLE";
    String SCREEN_DOOR_SETTINGS = "DOOR_SETTINGS";
    String FRAGMENT_HELP = "HELP";
    String FRAGMENT_EDIT_PROFILE = "EDIT_PROFILE";
    String FRAGMENT_DEVICE_SETTING = "DEVICE_SETTING";
    String FRAGMENT_APP_SETTING = "APP_SETTING";
    String FRAGMENT_WHATS_NEW = "WHATS_NEW";
    String FRAGMENT_SEND_ERROR_REPORT = "SEND_ERROR_REPORT";
    String SCREEN_UPDATE_VERSION = "UPDATE_VERSION";
    String FRAGMENT_INTEGRATION = "INTEGRATION";
    String SCREEN_SHARE_DEVICE = "SHARE_DEVICE";
    String SCREEN_MANAGE_SCHEDULE_ACCESS_DEVICE = "MANAGE_SCHEDULE_ACCESS_DEVICE";
    String SCREEN_HISTORY = "HISTORY";
    String SCREEN_LEARN_GARAGE_LOCATION = "LEARN_GARAGE_LOCATION";
    String SCREEN_MY_NOTIFICATION = "MY_NOTIFICATION";
}
