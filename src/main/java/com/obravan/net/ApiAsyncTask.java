/*
 * Sends one API request per action code and routes the outcome to an ApiRequestListener. execute
 * queues a task through App.executeInQueue; run posts the parameters built by ApiRequestFactory to
 * the URL that Hosts maps to the action, and ApiResponseFactory turns the reply into a map. Every
 * outcome becomes either a success map or one error code: transport failures and thrown exceptions
 * give NETWORK_ERROR, an unusable reply gives BUSINESS_ERROR, and a server refusal gives its own
 * rc. A successful login (action 0) is stored in GameUserProfile before the listener hears of it.
 */
package com.obravan.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.HttpUtils;

import java.util.Map;

/**
 * API异步请求工具
 *
 */
public class ApiAsyncTask implements Runnable {

    private static final String TAG = "ENJOY_GAME";
    /**
     * When this is an Activity that is finishing, neither callback reaches the listener; otherwise
     * the context is only passed on to ApiRequestFactory.
     */
    private final Context mContext;
    /**
     * Action code; it indexes the URL table in Hosts and picks the reply parser in
     * ApiResponseFactory, so the two must agree.
     */
    private final int mRequestAction;
    private final ApiRequestListener mHandler;
    private final Map<String, Object> mParameter;

    // 错误码
    public static final int RESULT_HTTP_OK = 200;                          // 网络请求返回了HTTP_OK
    public static final int RESULT_OK = 100;                               // 后台数据返回服务是OK
    public static final int RESULT_ERR_APP_KEY = 101;                      // AppKey不匹配
    public static final int RESULT_ERR_DECODE = 102;                       // 解码返回数据失败
    public static final int RESULT_ERR_ACCESS_TOKEN = 104;                 // AccessToken不存在
    public static final int RESULT_INVALID_ACCESS_TOKEN = 105;             // AccessToken已经失效
    public static final int RESULT_USER_NOT_EXIST = 106;                   // 用户不存在
    public static final int RESULT_ERR_PWD = 107;                          // 用户密码不正确
    public static final int RESULT_ERR_NAME = 108;                         // 用户名不正确
    public static final int RESULT_INVALID_NAME = 109;                     // 用户名无效
    public static final int RESULT_ERR_EMAIL = 110;                        // 邮件地址不正确
    public static final int RESULT_INVALID_EMAIL = 111;                    // 邮件地址无效
    public static final int RESULT_INVALID_PWD = 112;                      // 密码无效
    public static final int RESULT_CANNOT_MODIFY = 125;                    // 不能修改
    public static final int RESULT_INVALID_REFRESH_TOKEN = 128;            // RefreshToken失效

    /**
     * These two are produced locally, not by the server, yet reach the listener through the same
     * errCode argument as server rc values.
     */
    public static final int NETWORK_ERROR = 600; // 网络错误
    public static final int BUSINESS_ERROR = 610; // 业务错误

    ApiAsyncTask(Context context, int requestAction, ApiRequestListener handler, Map<String, Object> parameter) {
        this.mContext = context;
        this.mRequestAction = requestAction;
        this.mHandler = handler;
        this.mParameter = parameter;
    }

    /**
     * Runs the request on the app's background worker; the listener is called there.
     */
    public static void execute(Context context, int requestAction, ApiRequestListener handler, Map<String, Object> parameter) {
        App.executeInQueue(new ApiAsyncTask(context, requestAction, handler, parameter));
    }

    @Override
    public void run() {
        try {
            int connectTimeout = 3 * 1000;
            int readTimeout = 5 * 1000;
            // An action code outside the URL table throws here and, like any exception in this
            // block, is reported as NETWORK_ERROR.
            String url = Hosts.getApiUrls(mRequestAction);
            String body = HttpUtils.doPost(url, connectTimeout, readTimeout, ApiRequestFactory.getRequestParams(mContext, mParameter));
            if (body == null) {
                onError(NETWORK_ERROR);
            } else {
                Map<String, Object> dataMap = ApiResponseFactory.getResponse(mRequestAction, body);
                // Null means the reply had no usable rc, or was an OK reply with no decodable
                // data.
                if (null == dataMap) {
                    onError(BUSINESS_ERROR);
                } else {
                    // Integer.equals yields false instead of throwing when rc is absent. The
                    // profile is updated before onSuccess, so the listener's callback already sees
                    // the logged-in state.
                    if (mRequestAction == 0 && Integer.valueOf(RESULT_OK).equals(dataMap.get("rc"))) {
                        GameUserProfile.onLogin(dataMap);
                    }
                    onSuccess(dataMap);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ApiAsyncTask Error => " + e, e);
            onError(NETWORK_ERROR);
        }
    }

    protected void onError(int errCode) {
        if (mHandler == null) {
            return;
        }

        if (null != mContext && mContext instanceof Activity) {
            final Activity act = (Activity) mContext;
            if (act.isFinishing()) {
                return;
            }
        }
        mHandler.onError(mRequestAction, errCode);
    }

    protected void onSuccess(Map<String, Object> dataMap) {
        if (mHandler == null) {
            return;
        }

        if (null != mContext && mContext instanceof Activity) {
            final Activity act = (Activity) mContext;
            if (act.isFinishing()) {
                return;
            }
        }

        // A non-null map can still be an error: a refused login with rc 107 reaches the listener
        // as onError(0, 107), and a parser's decode failure as onError(action, 102). A map without
        // rc is reported as BUSINESS_ERROR.
        if (dataMap.containsKey("rc")) {
            int rc = (Integer) dataMap.get("rc");
            if (rc == RESULT_OK || rc == RESULT_HTTP_OK) {
                mHandler.onSuccess(mRequestAction, dataMap);
            } else {
                mHandler.onError(mRequestAction, rc);
            }
        } else {
            mHandler.onError(mRequestAction, BUSINESS_ERROR);
        }
    }
}
