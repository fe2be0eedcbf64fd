/*
 * Sends a JSON body by HTTP POST and reads the reply as UTF-8 text. Every failure becomes null, so
 * callers only need to check for null.
 */
package com.obravan.sdk.common.net;

import android.util.Log;

import com.obravan.sdk.common.utils.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpUtils {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Posts the JSON and returns the reply body on HTTP 200, otherwise null.
     */
    public static String doPost(String url, int connectTimeout, int readTimeout, JSONObject json) {
        HttpURLConnection urlConn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            urlConn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds; for HttpURLConnection, 0 means no timeout.
            urlConn.setConnectTimeout(connectTimeout);
            urlConn.setReadTimeout(readTimeout);
            urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, which opens the connection to send
            // the body.
            urlConn.setDoOutput(true);

            outputStream = urlConn.getOutputStream();
            outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            // getResponseCode completes the request. Any status but 200, including other 2xx codes
            // such as 204, returns null without reading a body.
            int code = urlConn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "doPost response : " + code + " => " + url);
                return null;
            }

            inputStream = urlConn.getInputStream();
            return IOUtils.readString(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "doPost Error => " + url + " : " + e);
            return null;
        } finally {
            IOUtils.close(outputStream);
            IOUtils.close(inputStream);
            IOUtils.disconnect(urlConn);
        }
    }
}
