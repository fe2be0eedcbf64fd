/*
 * Builds event records for the reporting pipeline and chooses how they are sent. Each public entry
 * point places its payload under a key and adds the common header from getReportJson: a string map
 * goes under "pm", strings or a JSON array under "pa", a JSON object under "po". reportNow passes
 * the record to EventReporter.reportSync and reportLater to reportAsync. Nothing is built while
 * EventReporter reports itself disabled. reportEventExit is the exception: it posts directly,
 * without the enabled check or the file fallback.
 */
package com.obravan.report;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.GameStatistics;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.NetworkUtils;
import com.obravan.sdk.common.utils.UUIDUtils;
import com.obravan.updater.UpdateHelper;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reporter {
    private static final String TAG = "ENJOY_REPORT";
    /**
     * Values placed in the "eid" field. EVENT_EXIT is sent by reportEventExit and EVENT_AD by
     * reportAdEvent.
     */
    public static final int EVENT_LAUNCH = 1;     //启动
    public static final int EVENT_EXIT = 2;     //退出
    public static final int EVENT_LOGIN = 11;    //登录
    public static final int EVENT_LOGOUT = 12;    //登出
    public static final int EVENT_PAY = 100;    //支付
    public static final int EVENT_AD = 101;    //广告事件

    public static void reportNow(int eid, Map<String, String> param) {
        Reporter.report(true, eid, param);
    }

    public static void reportNow(int eid, String... param) {
        Reporter.report(true, eid, param);
    }

    public static void reportNow(int eid, JSONObject jo) {
        Reporter.report(true, eid, jo);
    }

    public static void reportNow(int eid, JSONArray ja) {
        Reporter.report(true, eid, ja);
    }

    public static void reportLater(int eid, Map<String, String> param) {
        Reporter.report(false, eid, param);
    }

    public static void reportLater(int eid, String... param) {
        Reporter.report(false, eid, param);
    }

    public static void reportLater(int eid, JSONObject jo) {
        Reporter.report(false, eid, jo);
    }

    public static void reportLater(int eid, JSONArray ja) {
        Reporter.report(false, eid, ja);
    }

    /**
     * Entries whose key or value is null or empty are dropped. If none remain, an empty "pm"
     * object is still sent.
     */
    private static void report(boolean sync, int eid, Map<String, String> param) {
        if (!EventReporter.isEnabled()) {
            return;
        }

        // Any failure while building the record is logged and the event is lost, with no retry.
        try {
            JSONObject report = getReportJson(eid);

            if (param != null && !param.isEmpty()) {
                JSONObject pm = new JSONObject();
                Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        pm.put(key, value);
                    }
                }

                report.put("pm", pm);
            }

            if (sync) {
                EventReporter.reportSync(report);
            } else {
                EventReporter.reportAsync(report);
            }
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    /**
     * Strings go into "pa" in argument order. With no arguments, only the header is sent.
     */
    public static void report(boolean sync, int eid, String... param) {
        if (!EventReporter.isEnabled()) {
            return;
        }

        try {
            JSONObject report = getReportJson(eid);

            if (param != null && param.length > 0) {
                JSONArray pa = new JSONArray();
                for (String str : param) {
                    pa.put(str);
                }

                report.put("pa", pa);
            }

            if (sync) {
                EventReporter.reportSync(report);
            } else {
                EventReporter.reportAsync(report);
            }
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    /**
     * A null object sends the header alone.
     */
    public static void report(boolean sync, int eid, JSONObject jo) {
        if (!EventReporter.isEnabled()) {
            return;
        }

        try {
            JSONObject report = getReportJson(eid);
            if (jo != null) {
                report.put("po", jo);
            }

            if (sync) {
                EventReporter.reportSync(report);
            } else {
                EventReporter.reportAsync(report);
            }
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    /**
     * Uses the same "pa" key as the varargs form, so the field name is the same whether strings or
     * an arbitrary array are passed.
     */
    public static void report(boolean sync, int eid, JSONArray ja) {
        if (!EventReporter.isEnabled()) {
            return;
        }

        try {
            JSONObject report = getReportJson(eid);
            if (ja != null) {
                report.put("pa", ja);
            }

            if (sync) {
                EventReporter.reportSync(report);
            } else {
                EventReporter.reportAsync(report);
            }
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    /**
     * Optional fields are left out when empty or not positive, so readers must treat them as
     * possibly absent. For example, a network type of 0 omits "nt" and a city code of 0 omits
     * "ct".
     */
    public static JSONObject getReportJson(int eid) throws JSONException {
        JSONObject reportData = new JSONObject();

        // 事件ID
        reportData.put("eid", eid);

        // CP ID
        reportData.put("cid", BaseUtils.getCPID(GameApplication.getInstance()));

        // 会话ID
        reportData.put("sid", App.getSessionId());

        // 设备唯一码
        String did = BaseUtils.getDid(GameApplication.getInstance());
        if (!TextUtils.isEmpty(did)) {
            reportData.put("did", did);
        }

        // UUID
        String uuid = UUIDUtils.getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            reportData.put("uuid", uuid);
        }

        // 操作系统版本
        reportData.put("osv", Build.VERSION.SDK_INT);

        // 手机品牌
        if (!TextUtils.isEmpty(Build.BRAND)) {
            reportData.put("mb", Build.BRAND);
        }

        // 手机型号
        if (!TextUtils.isEmpty(Build.MODEL)) {
            reportData.put("mm", Build.MODEL);
        }

        // 网络类型
        int ntype = NetworkUtils.getNetworkType();
        if (ntype > 0) {
            reportData.put("nt", ntype);
        }

        // 运营商名称
        String op = NetworkUtils.getNetworkOperatorName();
        if (!TextUtils.isEmpty(op)) {
            reportData.put("no", op);
        }

        // 地区城市编码
        GEOInfo geoInfo = GEOUtils.getLatestLocation(GameApplication.getInstance());
        if (geoInfo != null && geoInfo.getCityCode() > 0) {
            reportData.put("ct", geoInfo.getCityCode());
        }

        int cvc = BaseUtils.getVersionCode(GameApplication.getInstance());
        int ovc = BaseUtils.getOTAVersion(GameApplication.getInstance());
        reportData.put("vc", cvc);
        // Example: version code 120 with OTA version 125 sends "vc":120 and "vo":125; equal values
        // send only "vc".
        if (ovc != cvc) {
            reportData.put("vo", ovc);
        }

        int cvg = BaseUtils.getCurrentGameVersion(GameApplication.getInstance());
        int cvr = UpdateHelper.getGameResourceVersion();
        reportData.put("vg", cvg);
        // A resource version of 0, or one equal to "vg", is left out.
        if (cvr > 0 && cvr != cvg) {
            reportData.put("vr", cvr);
        }

        // The member id comes from GameActivity.s_uid when it parses as a positive long. Otherwise
        // the current profile's userId is used, and "mid" is written only if the result is
        // positive. Example: s_uid "abc" fails to parse, mid stays 0 and the profile is checked.
        long mid = 0;
        if (!TextUtils.isEmpty(GameActivity.s_uid)) {
            try {
                mid = Long.parseLong(GameActivity.s_uid);
            } catch (Exception ignored) {
            }
        }

        if (mid <= 0) {
            GameUserProfile up = GameUserProfile.getCurrentProfile();
            if (up != null) {
                mid = up.userId;
            }
        }

        if (mid > 0) {
            reportData.put("mid", mid);
        }

        return reportData;
    }

    /**
     * Skips the enabled check and the file fallback, so a failed post loses the exit record.
     */
    public static void reportEventExit() {
        try {
            JSONObject report = getReportJson(Reporter.EVENT_EXIT);
            JSONObject statisticsData = GameStatistics.getCurStatistics();
            if (statisticsData != null) {
                JSONArray pa = new JSONArray();
                // Example: statistics {"lc":3,"trt":125400} give "pa":[3,125], with trt divided
                // down to whole seconds. A missing "lc" counts as 1.
                pa.put(statisticsData.optLong("lc", 1));
                pa.put(statisticsData.optLong("trt", 0) / 1000); // 总游戏时间，秒

                report.put("pa", pa);
            }

            HttpUtils.doPost(Hosts.getEventReportUrl(), 3000, 3000, report);
        } catch (Exception e) {
            Log.e(TAG, "reportEventExit Error => " + e, e);
        }
    }

    /**
     * Sends adType, event, providerId and adId through reportNow as four strings in "pa", in that
     * order.
     */
    public static void reportAdEvent(int adType, int event, int providerId, String adId) {
        // Only these event types are reported
        if (event != 0 && event != 3 && event != 4 && event != 6) {
            return;
        }

        // A null or empty adId is sent as "", so the array always has four entries.
        reportNow(EVENT_AD,
                String.valueOf(adType),
                String.valueOf(event),
                String.valueOf(providerId),
                TextUtils.isEmpty(adId)? "" : adId);
    }
}
