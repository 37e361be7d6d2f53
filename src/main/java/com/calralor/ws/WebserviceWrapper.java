/*
 * Maps an integer API code to one backend service, runs that request off the main thread and
 * delivers the parsed reply to a listener the caller supplies. A caller builds the wrapper with a
 * Context, the Attributes request body and a WebserviceResponse, then starts an inner
 * WebserviceCaller with the API code as its first parameter. doInBackground creates a
 * WebserviceConnector for that code's URL and POSTs attributeR, expecting a ResponseHandler.
 * onPostExecute then either forces a logout when the reply status is 2 or hands the code, the
 * reply and any caught exception to the listener. All callers created from one wrapper share its
 * request body, context and listener.
 */
package com.calralor.ws;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.Attributes;
import com.calralor.utility.SessionManagement;
import com.calralor.ws.helper.ResponseHandler;

public class WebserviceWrapper {
    /**
     * Used by each WebserviceConnector for its token checks and by onPostExecute to start the
     * login activity; FLAG_ACTIVITY_NEW_TASK lets it be a non-Activity context.
     */
    private Context mContext;
    /**
     * Request body sent unchanged as JSON for every API code.
     */
    private Attributes attributeR;
    /**
     * Receives results on the main thread from onPostExecute; it is not called when a status-2
     * reply forces logout.
     */
    private WebserviceResponse webserviceResponse;
    private static final String TAG = "WebserviceWrapper";

    /**
     * Only stores the references each WebserviceCaller later uses; no request starts until a
     * caller is executed.
     */
    public WebserviceWrapper(Context mContext, Attributes r, WebserviceResponse response, boolean isCheckInternet) {
        this.attributeR = r;
        this.webserviceResponse = response;
        this.mContext = mContext;
    }

    /**
     * AsyncTask whose input is a single API code and whose result is the ResponseHandler, or null,
     * typed as Object. An AsyncTask instance can be executed only once, so each request needs a
     * new caller.
     */
    public class WebserviceCaller extends AsyncTask<Integer, Void, Object> {

        /**
         * Holds the exception caught in doInBackground so onPostExecute can pass it to the
         * listener; stays null on success.
         */
        private Exception exception;

        /**
         * Set from the first execute parameter in doInBackground and read in onPostExecute, which
         * runs afterwards, to tell the listener which call finished.
         */
        public int currentApiCode;
        private String daynamicUrl = null;

        public WebserviceCaller() {

        }

        public WebserviceCaller(String daynamicUrl) {
            this.daynamicUrl = daynamicUrl;

            Log.e(TAG, "====daynamicUrl====>" + this.daynamicUrl);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and reads only params[0]. Codes with no case, such as 1, 31 or
         * anything above 44, leave response null, which reaches the listener with a null
         * exception.
         */
        @Override
        protected Object doInBackground(Integer... params) {

            // An execute() call with no parameters throws here, outside the try, so that error is
            // not stored in exception.
            currentApiCode = params[0];

            Object response = null;

            // Each case builds a fresh connector for its URL; connectors share nothing between
            // calls except the static mapper.
            try {
                switch (currentApiCode) {
                    // Codes 2, 3, 4, 25 and 43 use services on the connector's no-token list, so
                    // they run even with no stored refresh token. Every other code needs one, or
                    // the connector opens the login screen and returns null.
                    case 2:
                        WebserviceConnector registerConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_register", mContext);
                        // Every case passes protocol type 2, so all requests are POSTs with
                        // attributeR as the JSON body and replies parsed by Jackson into
                        // ResponseHandler.
                        response = (ResponseHandler) registerConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 3:
                        // Login still goes through the expiry check: if the stored token counts as
                        // expired, the connector tries a refresh first, and a failed refresh
                        // returns null here.
                        WebserviceConnector loginConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_login", mContext);
                        response = (ResponseHandler) loginConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 4:
                        WebserviceConnector forgotConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_forgot_password", mContext);
                        response = (ResponseHandler) forgotConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 5:
                        WebserviceConnector linkGarageDeviceConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_link_device", mContext);
                        response = (ResponseHandler) linkGarageDeviceConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 6:
                        WebserviceConnector updateUserAddressProfileConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=updateAddress", mContext);
                        response = (ResponseHandler) updateUserAddressProfileConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 7:
                        WebserviceConnector getAppsConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_integrations", mContext);
                        response = (ResponseHandler) getAppsConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 8:
                        WebserviceConnector userDoorConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_user_status", mContext);
                        response = (ResponseHandler) userDoorConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 9:
                        WebserviceConnector integrationDeleteConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_delete_integration", mContext);
                        response = (ResponseHandler) integrationDeleteConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 10:
                        WebserviceConnector nightModeConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_night_mode", mContext);
                        response = (ResponseHandler) nightModeConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 11:
                        WebserviceConnector updatePasswordConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_password", mContext);
                        response = (ResponseHandler) updatePasswordConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 12:
                        WebserviceConnector getAppFirmwareConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_firmware_version", mContext);
                        response = (ResponseHandler) getAppFirmwareConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 13:
                        WebserviceConnector updateAppDeviceFirmwareConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_firmware_version", mContext);
                        response = (ResponseHandler) updateAppDeviceFirmwareConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 14:
                        WebserviceConnector appDoorConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_door_name", mContext);
                        response = (ResponseHandler) appDoorConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 15:
                        WebserviceConnector integrationAddConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_integration", mContext);
                        response = (ResponseHandler) integrationAddConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 16:
                        WebserviceConnector getUserConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=web_get_user_and_device_details", mContext);
                        response = (ResponseHandler) getUserConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 17:
                        // Code 17 gets no special handling here: its reply reaches the listener
                        // unless its status is 2.
                        WebserviceConnector logoutAppConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_logout", mContext);
                        response = (ResponseHandler) logoutAppConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    case 18:
                        WebserviceConnector garageDeviceDeleteConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_delete_garage_device", mContext);
                        response = (ResponseHandler) garageDeviceDeleteConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 19:
                        WebserviceConnector getContactsConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_user_meta", mContext);
                        response = (ResponseHandler) getContactsConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 20:
                        WebserviceConnector addContactConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_user_meta", mContext);
                        response = (ResponseHandler) addContactConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 21:
                        WebserviceConnector deleteContactConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_delete_user_meta", mContext);
                        response = (ResponseHandler) deleteContactConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 22:
                        WebserviceConnector getDeviceConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_device_history", mContext);
                        response = (ResponseHandler) getDeviceConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    // There is no case for 23, so that code yields a null response.
                    case 24:
                        WebserviceConnector profileUpdateConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_user_detail", mContext);
                        response = (ResponseHandler) profileUpdateConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 25:
                        WebserviceConnector verificationCodeConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_email_verification", mContext);
                        response = (ResponseHandler) verificationCodeConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 26:
                        WebserviceConnector shareDeviceConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_share_device", mContext);
                        response = (ResponseHandler) shareDeviceConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 27:
                        WebserviceConnector checkUserExistConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_check_user_exist", mContext);
                        response = (ResponseHandler) checkUserExistConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 28:
                        WebserviceConnector guestUserConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_guest_user", mContext);
                        response = (ResponseHandler) guestUserConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 29:
                        WebserviceConnector deleteGuestUserConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_crud_guest_user", mContext);
                        response = (ResponseHandler) deleteGuestUserConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    // Codes 30, 32 and 33 post to the same service with the same attributeR; only
                    // apiCode tells their replies apart in the listener.
                    case 30:
                    case 32:
                    case 33:
                        WebserviceConnector updateAccessScheduleConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_crud_access_schedule", mContext);
                        response = (ResponseHandler) updateAccessScheduleConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;

                    // Codes 34 and 35 likewise share one service and differ only in the apiCode
                    // the listener receives.
                    case 34:
                    case 35:
                        WebserviceConnector notificationConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_crud_notification_setting", mContext);
                        response = (ResponseHandler) notificationConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 36:
                        WebserviceConnector getBeaconsConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_beacon_config", mContext);
                        response = (ResponseHandler) getBeaconsConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 37:
                        WebserviceConnector crudBeaconsConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_crud_beacon_config", mContext);
                        response = (ResponseHandler) crudBeaconsConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 38:
                        WebserviceConnector emailVerificationConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_change_email_verification", mContext);
                        response = (ResponseHandler) emailVerificationConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 39:
                        WebserviceConnector getAuthPinConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_auth_pin", mContext);
                        response = (ResponseHandler) getAuthPinConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 40:
                        WebserviceConnector changeEmailConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_change_email_after_verification", mContext);
                        response = (ResponseHandler) changeEmailConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 41:
                        WebserviceConnector getSharedContactsConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_get_share_user_meta", mContext);
                        response = (ResponseHandler) getSharedContactsConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 42:
                        WebserviceConnector sharedIntegrationDeleteConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=web_integration_door_action", mContext);
                        response = (ResponseHandler) sharedIntegrationDeleteConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 43:
                        WebserviceConnector checkDeviceFirmwareConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_check_device_firmware", mContext);
                        response = (ResponseHandler) checkDeviceFirmwareConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                    case 44:
                        WebserviceConnector eulaConnector = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_update_eula", mContext);
                        response = (ResponseHandler) eulaConnector.execute(ResponseHandler.class, attributeR, 2);
                        break;
                }
            } catch (Exception e) {
                Log.i(TAG, " : " + e.toString());
                this.exception = e;
            }
            // Null is returned both after a caught exception and for codes with no case; exception
            // tells the two apart for the listener.
            return response;
        }

        @Override
        protected void onPostExecute(Object feed) {
            // The cast holds because every case stores a ResponseHandler or leaves null.
            ResponseHandler feeds = (ResponseHandler) feed;

            // Status 2 is the same forced-logout signal the connector checks on refresh replies.
            if (feeds != null && feeds.getStatus() == 2) {
                SessionManagement.logOut(mContext);
                Intent gotToLogin = new Intent(mContext, NewRegistrationProcessActivityActivity.class);
                gotToLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(gotToLogin);
            } else
                webserviceResponse.onResponse(currentApiCode, feed, exception);
            super.onPostExecute(feed);
        }
    }

    /**
     * Callback for finished requests. apiCode is the code passed to execute, response is a
     * ResponseHandler or null, and e is non-null only when doInBackground caught an exception.
     */
    public interface WebserviceResponse {
        public void onResponse(int apiCode, Object response, Exception e);
    }
}
