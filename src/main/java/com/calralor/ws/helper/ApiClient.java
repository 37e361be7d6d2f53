package com.calralor.ws.helper;

import android.os.Handler;
import android.os.Looper;

import com.calralor.ws.WebserviceConnector;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit clients: one for the web service (replies read into ResponseHandler with the same mapper
 * as WebserviceConnector) and one per controller found on the LAN (plain text bodies).
 */
public class ApiClient {
    private static final String BASE_URL = "https://service.example/";
    private static Retrofit retrofit;
    /**
     * Callers touch their views in the callbacks: they run on the main thread, as Retrofit does on
     * Android by default (named here, since Retrofit picks its default by the VM's name).
     */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(JacksonConverterFactory.create(WebserviceConnector.getMapper()))
                    .build();
        }
        return retrofit;
    }

    /**
     * host is the controller's address as mDNS resolved it; the controller speaks plain http.
     */
    public static Retrofit getClientFormDNS(String host) {
        return new Retrofit.Builder()
                .baseUrl("http://" + host + "/")
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
