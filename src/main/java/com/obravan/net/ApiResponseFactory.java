/*
 * Turns a raw API reply into the key/value map that ApiAsyncTask hands to listeners.
 * getStringResponse reads the outer JSON, records its rc in the map and, only for rc 100, decrypts
 * the data field through DESUtil; getResponse then picks a parser by action code, and each parser
 * copies fields from the decrypted JSON into the same map. A parser that cannot read a required
 * field overwrites rc with RESULT_ERR_DECODE, which turns the reply into an error downstream. A
 * null return tells the caller that no usable reply arrived.
 */
package com.obravan.net;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.sdk.common.utils.DESUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理API请求返回工具
 *
 */
public class ApiResponseFactory {

    private static final String TAG = "ENJOY_GAME";
    // 错误码
    private static final int RESULT_OK = 100;

    /**
     * 返回相应的Map
     *
     * @param requestAction 请求Action
     * @param body          response的body
     * @return Map
     */
    public static Map<String, Object> getResponse(int requestAction, String body) {
        Map<String, Object> data = new HashMap<>();
        body = getStringResponse(body, data);
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "URS Response => " + body);
        }
        // Besides refusals, an OK reply with no data, an unreadable outer JSON and a missing rc
        // all end here: with rc absent or equal to 100 the result is null, which ApiAsyncTask
        // reports as BUSINESS_ERROR.
        if (TextUtils.isEmpty(body)) {
            // A refusal keeps its rc, which the caller hands on as the error code.
            return data.containsKey("rc") && RESULT_OK != (Integer) data.get("rc") ? data : null;
        }
        // Action codes match the indexes of the URL table in Hosts. A code with no case, such as
        // 6, skips parsing, so the map holds only rc 100 and is delivered as a success.
        switch (requestAction) {
            case 0: // 登录接口
                parseLogin(data, body);
                break;
            case 13:
                parseGetAlipayOrder(data, body);
                break;
            case 15:
                parseGetQQOrder(data, body);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // Order-style replies also keep the whole decrypted object under data, in addition
                // to oid.
                parseGetOrder(data, body);
                break;
        }
        return data;
    }

    private static void parseGetOrder(Map<String, Object> data, String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            // getString throws when oid is missing, so rc becomes 102 and the reply turns into an
            // error; data is then never stored because it comes after oid.
            data.put("oid", json.getString("oid"));
            data.put("data", json);
        } catch (JSONException e) {
            Log.e(TAG, "ApiResponseFactory parseGetOrder Error => " + e, e);
            data.put("rc", ApiAsyncTask.RESULT_ERR_DECODE);
        }
    }

    private static void parseGetQQOrder(Map<String, Object> data, String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            data.put("oid", json.getString("oid"));
            data.put("url_params", json.getString("url_params"));
            data.put("token", json.getString("token"));
        } catch (JSONException e) {
            Log.e(TAG, "ApiResponseFactory parseGetQQOrder Error => " + e, e);
            data.put("rc", ApiAsyncTask.RESULT_ERR_DECODE);
        }
    }

    /**
     * Four fields are required; a missing one throws and sets rc 102, leaving any fields already
     * copied in the map. All other fields are copied only when present.
     */
    private static void parseLogin(Map<String, Object> data, String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            data.put("uid", json.getString("uid"));
            data.put("u", json.getString("u"));
            data.put("access_token", json.getString("access_token"));
            data.put("refresh_token", json.getString("refresh_token"));
            if (json.has("isreg")) {
                data.put("isreg", json.getString("isreg"));
            }
            if (json.has("t_uid")) {
                data.put("t_uid", json.getString("t_uid"));
            }
            if (json.has("t_uname")) {
                data.put("t_uname", json.getString("t_uname"));
            }
            if (json.has("t_uavatar")) {
                data.put("t_uavatar", json.getString("t_uavatar"));
            }
            if (json.has("t_unick")) {
                data.put("t_unick", json.getString("t_unick"));
            }
            if (json.has("t_uaudit")) {
                data.put("t_uaudit", json.getString("t_uaudit"));
            }
            if (json.has("t_usex")) {
                data.put("t_usex", json.getString("t_usex"));
            }
            if (json.has("freeday")) {
                data.put("freeday", json.getString("freeday"));
            }
            if (json.has("ext")) {
                // ext and config must be JSON objects and are stored as their serialized text; a
                // value of any other type fails the whole parse with 102.
                data.put("ext", json.getJSONObject("ext").toString());
            }
            if (json.has("config")) {
                data.put("config", json.getJSONObject("config").toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "ApiResponseFactory parseLogin Error => " + e, e);
            data.put("rc", ApiAsyncTask.RESULT_ERR_DECODE);
        }
    }

    private static void parseGetAlipayOrder(Map<String, Object> data, String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            data.put("ap", json.getString("ap"));
            data.put("oid", json.getString("oid"));
        } catch (JSONException e) {
            Log.e(TAG, "ApiResponseFactory parseGetAlipayOrder Error => " + e, e);
            data.put("rc", ApiAsyncTask.RESULT_ERR_DECODE);
        }
    }

    /**
     * Returns the decrypted data text, or null for an empty body, a non-OK rc, a missing or empty
     * data field, or an outer JSON that cannot be read. rc is put into the map only after getInt
     * succeeds, so a reply without a numeric rc leaves the map empty.
     */
    private static String getStringResponse(String body, Map<String, Object> data) {
        String result = null;
        if (TextUtils.isEmpty(body)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(body);
            int rc = jsonObject.getInt("rc");
            data.put("rc", rc);
            if (RESULT_OK == rc) {
                if (jsonObject.has("data")) {
                    body = jsonObject.getString("data");
                    if (!TextUtils.isEmpty(body)) {
                        result = DESUtil.getInstance().getDesAndBase64String(body);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ApiResponseFactory getStringResponse Error => " + e, e);
        }

        return result;
    }
}
