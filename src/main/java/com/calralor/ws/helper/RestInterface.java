/*
 * Retrofit contract for the app's HTTP calls. Three POSTs go to a PHP portal service, each chosen
 * by its Service query parameter; they send a token in the Authorization header and parse the
 * reply into ResponseHandler. Two more calls hit a path given at call time, send a TOKEN header
 * and return the raw body as a String.
 */
package com.calralor.ws.helper;

import com.calralor.model.Attributes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RestInterface {

    @POST("/garage_app_ws/WebPortalService.php?Service=widget_door_status")
    Call<ResponseHandler> getDeviceStatusForWidget(@Header("Authorization") String token,
                                         @Body Attributes objAttribute);


    @POST("/garage_app_ws/WebPortalService.php?Service=widget_door_action")
    Call<ResponseHandler> sendCommandForChangeDoorStatus(@Header("Authorization") String token,
                                         @Body Attributes objAttribute);

    /**
     * This call sends no body, only the Authorization header.
     */
    @POST("/garage_app_ws/WebPortalService.php?Service=web_refresh_token")
    Call<ResponseHandler> refreshToken(@Header("Authorization") String token);

    @POST("/{action}")
    Call<String> callAPISendCommandmUsingDNS(@Path("action") String url, @Body String action, @Header("TOKEN") String token);

    @GET("/{action}")
    Call<String> callAPIGetStatusUsingDNS(@Path("action") String url, @Header("TOKEN") String token);


}
