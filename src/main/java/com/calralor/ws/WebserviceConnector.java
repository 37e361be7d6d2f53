/*
 * Sends one JSON request to the endpoint URL held by each instance and turns the reply into a
 * response class the caller supplies. execute first checks for a stored refresh token, skipping
 * that check for five public services. When the access token has expired it renews it through a
 * synchronous Retrofit refresh call. Only then does it open an HttpURLConnection and hand it to
 * performGetReQuest or performPostCall. One lazily built Jackson ObjectMapper, shared by all
 * instances, serializes POST bodies and parses POST and upload replies, while GET replies go
 * through Gson. uploadMedia is a separate path that posts through MultipartUtility and parses the
 * last line returned.
 */
package com.calralor.ws;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.gson.Gson;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.ApiClient;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.RestInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

public class WebserviceConnector {
    private static final String LOG_TAG = "WebserviceConnector";

    /**
     * Full endpoint URL, compared verbatim against the no-token list in execute and opened as is
     * for the request.
     */
    private String url;
    /**
     * Stays null until getMapper first builds it, then is reused by every instance.
     */
    private static ObjectMapper mapper = null;
    private Context context;
    private String TAG = WebserviceConnector.class.getSimpleName();

    public WebserviceConnector(final String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /**
     * Guards the second null check inside getMapper, which is also synchronized on the class.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Returns the shared mapper, creating it once. It leaves null map values out of written JSON
     * and allows raw control characters inside parsed JSON strings. If setup throws, the error is
     * only logged and the field is returned as it stands, which can still be null.
     */
    public static synchronized ObjectMapper getMapper() {
        if (mapper != null) {
            return mapper;
        }
        try {
            lock.lock();
            if (mapper == null) {
                mapper = new ObjectMapper();
                mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            }
            lock.unlock();
        } catch (Exception ex) {
            Log.e(WebserviceConnector.LOG_TAG, "Mapper Initialization Failed. Exception :: " + ex.getMessage());
        }
        return mapper;
    }

    /**
     * Runs the token gate and then the HTTP call. procotolType 1 sends GET and parses with Gson,
     * and 2 sends POST with the request object as JSON and parses with Jackson. Any other value
     * sends nothing and returns null. Returns null when the login screen is opened, when the
     * refresh fails or yields no token, or when any exception hits the token stage. Exceptions
     * from the HTTP stage propagate to the caller.
     */
    public <Request, Response> Response execute(Class<Response> responseClass, Request requestObject, int procotolType)
            throws Exception {
        Response response = null;
        String result = null;
        try {
            // Services that may be called without a stored refresh token
            List<String> noTokenCheckList = new ArrayList<>();
            noTokenCheckList.add("https://service.example/garage_app_ws/WebPortalService.php?Service=app_login");
            noTokenCheckList.add("https://service.example/garage_app_ws/WebPortalService.php?Service=app_check_device_firmware");
            noTokenCheckList.add("https://service.example/garage_app_ws/WebPortalService.php?Service=app_forgot_password");
            noTokenCheckList.add("https://service.example/garage_app_ws/WebPortalService.php?Service=app_email_verification");
            noTokenCheckList.add("https://service.example/garage_app_ws/WebPortalService.php?Service=app_register");

            // Matching is exact string equality, so a URL with extra or reordered query parameters
            // is not treated as public.
            if (!noTokenCheckList.contains(url)) {
                if (Utils.getRefreshToken(context) == null) {
                    // The login screen opens in a fresh task that clears the back stack;
                    // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                    Intent gotToLogin = new Intent(context, NewRegistrationProcessActivityActivity.class);
                    gotToLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(gotToLogin);
                    return null;
                }
            }

            // This expiry check also runs for the public services, so login and register also
            // attempt a refresh when the stored token counts as expired.
            if (Utils.isTokenExpired(context)) {
                Log.e(TAG, "Retrofit called.........");
                // Retrofit's execute is synchronous, so this method must run off the main thread,
                // as the wrapper's AsyncTask does.
                Call<ResponseHandler> call = ApiClient.getClient().create(RestInterface.class).refreshToken(Utils.getRefreshToken(context));
                retrofit2.Response<ResponseHandler> newToken = call.execute();
                Log.e(TAG, "execute: " + newToken.code());

                // Any HTTP status other than 200 from the refresh endpoint ends the call with
                // null.
                if (newToken.code() != 200) {
                    return null;
                }

                // Status 2 in the refresh reply clears the session and opens the login screen,
                // after which control still falls through to the expiry check below.
                if (newToken.body().getStatus() == 2) {
                    SessionManagement.logOut(context);
                    Intent gotToLogin = new Intent(context, NewRegistrationProcessActivityActivity.class);
                    gotToLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(gotToLogin);
                } else {
                    if (newToken.body().getToken() == null) {
                        return null;
                    }

                    Log.e(TAG, "Retrofit response => token received");
                    // Stored under the session key tkn; the expiry check that follows decides
                    // whether the request goes ahead.
                    SessionManagement.setStringValue(context, "tkn", newToken.body().getToken());
                }
            } else {
                Log.e(TAG, "execute: Token valid");
            }
        } catch (Exception e) {
            Log.e(TAG, "execute: catch=>" + e.toString());
            return null;
        }

        // Re-checked after a possible refresh: if the token still counts as expired, no request is
        // sent and null is returned.
        if (!Utils.isTokenExpired(context)) {
            Log.e(TAG, "The url is:::" + url);
            HttpURLConnection httpConnectionRequest = null;

            httpConnectionRequest = (HttpURLConnection) new URL(url).openConnection();
            // Both connect and read time out after 20 seconds.
            httpConnectionRequest.setReadTimeout(20000);
            httpConnectionRequest.setConnectTimeout(20000);

            switch (procotolType) {
                case 1: // For GET request
                    Log.e(TAG, "The method is::: GET");
                    result = performGetReQuest(httpConnectionRequest);
                    response = new Gson().fromJson(result, responseClass);
                    break;
                case 2: // For POST request
                    Log.e(TAG, "The method is::: METHOD_POST");
                    ObjectWriter objectWriter = getMapper().writer();
                    String requestJson = "";
                    if (requestObject != null) {
                        requestJson = objectWriter.writeValueAsString(requestObject);
                    }
                    result = performPostCall(httpConnectionRequest, requestJson);
                    // POST replies are parsed with the shared Jackson mapper, unlike GET replies,
                    // which use Gson.
                    response = getMapper().readValue(result, responseClass);
                    break;
            }
        } else {
            Log.e(TAG, "execute: New token expired");
        }

        return response;
    }

    /**
     * Sends a GET on the given connection and returns the whole body as one UTF-8 string with line
     * breaks dropped. For status 400 or above it reads the error stream instead, so the caller
     * gets the server's error body rather than an exception.
     */
    public String performGetReQuest(HttpURLConnection httpConnectionRequest) throws Exception {

        httpConnectionRequest.setRequestMethod("GET");

        httpConnectionRequest.connect();

        BufferedReader reader = null;
        InputStream inputStream;
        if (httpConnectionRequest.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            inputStream = httpConnectionRequest.getErrorStream();
        } else {
            inputStream = httpConnectionRequest.getInputStream();
        }

        reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            inputStream.close();
        }
        String responseJSON = sb.toString();

        return responseJSON;
    }

    /**
     * Posts data as a JSON body with the stored token as the Authorization header and returns the
     * reply body as one string. For status 400 or above the body comes from the error stream.
     * Content-Length is the byte count of data in the platform default charset, the same bytes
     * that are written. The connection is disconnected once reading ends.
     */
    public String performPostCall(HttpURLConnection con, String data
    ) throws Exception {
        String response = "";

        int responseCode;
        InputStream is;
        Log.e(TAG + "Response", "performPostCall");

        con.setRequestMethod("POST");

        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

        con.setRequestProperty("User-Agent", "Android");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("Authorization", Utils.getToken(context));
        con.setDoInput(true);
        con.setDoOutput(true);
        Log.e(TAG, "Auth header set");

        // The body must be written and the stream closed before getResponseCode, which sends the
        // request and waits for the reply.
        OutputStream os = con.getOutputStream();
        os.write(data.getBytes());
        os.close();

        responseCode = con.getResponseCode();

        if (con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            is = con.getErrorStream();
        } else {
            is = con.getInputStream();
        }
        Log.e(TAG, "responseCode====>" + responseCode);

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                response += line;
            }
        } finally {
            br.close();
            con.disconnect();
        }
        return response;
    }

    /**
     * Posts a multipart request to url through MultipartUtility and parses only the last line of
     * its reply list into responseClass. An IOException is printed and gives a null result, and an
     * empty reply list passes null to readValue.
     */
    public <Response> Response uploadMedia(Class<Response> responseClass) {
        Response response = null;
        try {
            String charset = "UTF-8";

            MultipartUtility multipart = new MultipartUtility(url, charset);
            multipart.addHeaderField("User-Agent", "android");
            List<String> serverResp = multipart.finish();// response is from server

            String responseString = null;
            Log.e(TAG, "SERVER REPLIED:");
            // Each line overwrites the previous one, so only the final line is kept.
            for (String line : serverResp) {
                responseString = line;
            }
            response = getMapper().readValue(responseString, responseClass);
        } catch (IOException ex) {
            System.err.println(ex);
        }

        return response;
    }
}
