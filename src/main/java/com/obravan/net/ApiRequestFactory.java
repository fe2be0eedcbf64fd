package com.obravan.net;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the body of an API request.
 */
public class ApiRequestFactory {

    public static JSONObject getRequestParams(Context context, Map<String, Object> parameter) {
        return parameter == null ? new JSONObject() : new JSONObject(parameter);
    }
}
