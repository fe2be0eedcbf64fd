/*
 * Holds the server host names and builds every API endpoint URL from them. init replaces the
 * built-in defaults with the SERVER section of ConfigManager's config. The action-code URL table
 * used by ApiAsyncTask is built lazily from whatever hosts are set at its first use and then kept,
 * whereas the other getters rebuild their URL from the current host on each call. preheat resolves
 * the game host ahead of use.
 */
package com.obravan.net;

import android.content.Context;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.config.ConfigManager;

import java.net.InetAddress;

import org.json.JSONObject;

/**
 * 主机地址配置
 *
 */
public class Hosts {

    private static final String TAG = "ENJOY_GAME";

    // 线上服务器地址
    public static String API_SERVER = "api.vendor.example";
    public static String PAY_SERVER = "pay.vendor.example";
    private static String GAME_SERVER = "game.vendor.example";
    private static String PATCH_SERVER = "patch.vendor.example";
    public static String SERVICE_SERVER = "service.vendor.example";

    /**
     * Built once by initUrls and never rebuilt, so init must run before the first getApiUrls call
     * for the table to use configured hosts.
     */
    private static String[] API_URLS;

    /**
     * 初始化服务器地址配置
     */
    public static void init(Context context) {
        // Fields are assigned one by one, so a config missing a later key leaves the earlier hosts
        // already replaced when the IllegalArgumentException is thrown.
        try {
            JSONObject server = ConfigManager.getConfig(context).getJSONObject("SERVER");
            API_SERVER = server.getString("API");
            PAY_SERVER = server.getString("PAY");
            GAME_SERVER = server.getString("GAME");
            PATCH_SERVER = server.getString("PATCH");
            SERVICE_SERVER = server.getString("SERVICE");
        } catch (Exception e) {
            Log.e(TAG, "Server Config Error : " + e, e);
            throw new IllegalArgumentException("Config Not Found : SERVER");
        }
    }

    /**
     * 根据请求动作获取请求的地址
     *
     * @param requestAction Action动作码
     * @return 对应接口地址
     */
    static String getApiUrls(int requestAction) {
        if (API_URLS == null) {
            initUrls();
        }
        // Valid indexes are 0 to 29; any other action code throws ArrayIndexOutOfBoundsException.
        return API_URLS[requestAction];
    }

    /**
     * 实名验证api
     */
    public static String getRealnameCheckUrl() {
        return "https://" + API_SERVER + "/zxb/check";
    }

    /**
     * 实名查询api
     */
    public static String getRealnameQueryUrl() {
        return "https://" + API_SERVER + "/zxb/query";
    }

    public static String getOrderQueryUrl() {
        return "https://" + PAY_SERVER + "/platform/orderquery";
    }

    /**
     * Like the other single-URL getters, this reads the host field at call time, so it reflects
     * init whenever init ran.
     */
    public static String getEventReportUrl() {
        return "http://" + SERVICE_SERVER + "/report/event.do";
    }

    public static String getUserBindUrl() {
        return "https://" + API_SERVER + "/service/userBind";
    }

    public static String getDeregisterAccountUrl() {
        return "https://" + API_SERVER + "/account/deregister";
    }

    public static String getEventLogUploadUrl() {
        return "http://" + SERVICE_SERVER + "/report/upload.do";
    }

    public static String getAvatarUploadUrl() {
        return "http://" + SERVICE_SERVER + "/avatar";
    }

    // 初始化主机地址, 数组下标即请求动作码
    private static void initUrls() {
        String apiHost = "https://" + API_SERVER + "/";
        String payServer = "https://" + PAY_SERVER + "/";

        // Order matters: each entry's position is its action code. Entry 0 is on the API host and
        // entries 1 to 29 are on the pay host; ApiResponseFactory parses 0, 13 and 15 with their
        // own parsers.
        API_URLS = new String[]{
                apiHost + "validate",
                payServer + "getMmyOrder",
                payServer + "getKekeOrder",
                payServer + "getSkyOrder",
                payServer + "getPopOrder",
                payServer + "getPadaOrder",
                payServer + "getEluOrder",
                payServer + "getLetvOrder",
                payServer + "getMmOrder",
                payServer + "getWipayOrder",
                payServer + "getDdydjdOrder",
                payServer + "getDdMmOrder",
                payServer + "getDdDxayxOrder",
                payServer + "getAliPayOrderV2",
                payServer + "getUpayOrder",
                payServer + "getAiWanQQOrder",
                payServer + "getCarrierOrder",
                payServer + "getQH360Order",
                payServer + "getTuyooOrder",
                payServer + "getSOHUOrder",
                payServer + "getJINLIOrder",
                payServer + "getBaiduOrder",
                payServer + "getVivoOrder",
                payServer + "getNubiaOrder",
                payServer + "getQQOrder",
                payServer + "getIPayNowOrder",
                payServer + "getUCOrder",
                payServer + "getVivoOrderV2",
                payServer + "getTTVoiceOrder",
                payServer + "getMMOrderV2"};
    }

    /**
     * Performs a blocking DNS lookup of the game host and only logs failures; the resolved address
     * is discarded, so the only effect is the lookup result that InetAddress caches.
     */
    public static void preheat() {
        try {
            long t = System.currentTimeMillis();
            InetAddress address = InetAddress.getByName(GAME_SERVER);
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "DNS Preheat : " + address + " in " + (System.currentTimeMillis() - t));
            }
        } catch (Exception e) {
            Log.e(TAG, "Hosts Preheat Error => " + e);
        }
    }
}
