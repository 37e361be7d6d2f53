/*
 * Opens a POST connection whose Content-Type names a boundary, lets callers add request headers,
 * and then sends the body and reads the reply in finish(). finish() writes the closing delimiter
 * line, checks for status 200 and collects the reply lines. The connection is disconnected on
 * every path out of finish(), so each instance serves a single request.
 */
package com.calralor.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection. Headers are added first; finish() sends the
 * body and returns the reply's lines.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * The boundary is built from the clock: at a currentTimeMillis of 123456 it reads
     * "===123456===".
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Call this only before finish(), because getOutputStream there connects, and
     * HttpURLConnection rejects new request properties after that.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    /**
     * Closes the body and reads the reply; a status other than 200 throws.
     */
    public List<String> finish() throws IOException {
        OutputStream outputStream = httpConn.getOutputStream();
        // The closing delimiter is two dashes, the boundary, two dashes and CRLF, encoded in the
        // caller's charset; an unknown charset name throws UnsupportedEncodingException, which is
        // an IOException.
        outputStream.write(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
        outputStream.close();

        try {
            int status = httpConn.getResponseCode();
            // Only exactly 200 passes, so 201 or 204 also throw here.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            List<String> response = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            // readLine drops the line terminators, and an empty body gives an empty list.
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            return response;
        } finally {
            httpConn.disconnect();
        }
    }
}
