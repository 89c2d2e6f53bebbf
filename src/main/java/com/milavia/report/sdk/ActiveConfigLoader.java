/*
 * Fetches the active config from a remote endpoint and stores it in shared preferences under
 * "key_active_config". It then checks whether the register and pay events named in it were already
 * marked as happened, and forwards each one found to MobclickAgent and ReportCore.reportEvent. A
 * failed or unusable response calls scheduleRetry, which posts loadConfig again on the main looper
 * after a back-off delay taken from a persisted retry count. Every step reads the context or debug
 * flag from ReportCore.config, so that must be set before loadConfig runs.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveConfigLoader {

    /**
     * The single shared instance; the retry count and saved config live in shared preferences, not
     * in this object.
     */
    public static final ActiveConfigLoader INSTANCE = new ActiveConfigLoader();

    /**
     * The delay grows with the stored count: counts 0–4 wait 40 s, 5–9 wait 60 s, 10–19 wait 2 min
     * and 20–99 wait 5 min. For example, count 7 waits 60 s and then stores 8. Once the count
     * reaches 100 nothing more is posted, and because the count is persisted it carries across app
     * restarts.
     */
    public final void scheduleRetry() {

        if (ReportUtils.prefs == null) {
            ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        int count = ReportUtils.prefs.getInt("key_active_config_load_retry_count", 0);

        if (count < 100) {
            long delay;
            if (count < 5) {  // 每40秒重试一次
                delay = 40 * 1000L;
            } else if (count < 10) { // 每一分钟重试一次
                delay = 60 * 1000L;
            } else if (count < 20) { // 每两分钟重试一次
                delay = 2 * 60 * 1000L;
            } else { // 每五分钟重试一次
                delay = 5 * 60 * 1000L;
            }
            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "=========Active Config retry load：已重试 " + count + " 次，" + delay / 1000 + " 秒后重试");
            }

            // Posting to the main looper means the next loadConfig starts on the main thread
            // whatever thread this method is called from.
            new Handler(Looper.getMainLooper()).postDelayed(this::loadConfig, delay);

            ++count;
            if (ReportUtils.prefs == null) {
                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            ReportUtils.prefs.edit().putInt("key_active_config_load_retry_count", count).apply();

        } else {
            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "=========Active Config retry load：重试次数已经用尽，后续不会再重试");
            }
        }
    }

    /**
     * Each event is checked on its own, so both can fire in one call, and each fires only if
     * markEventHappened stored true for "key_event_happened_" plus its name. The user token goes
     * out as "userid". Nothing here records that an event was forwarded, so every call with the
     * same config forwards again.
     */
    public void handleActiveConfig(ActiveConfig config) {

        if (ReportUtils.isEventHappened(config.registerEvent)) {
            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "=========Active Config 有值，且对应的event: " + config.registerEvent + "已经发生，可直接通知宿主做注册操作");
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("userid", ReportCore.config.getToken());
            MobclickAgent.onEventObject(ReportCore.config.getContext(), "__register", map);

            ReportCore.reportEvent("xh_um_reg", null);
        }
        if (ReportUtils.isEventHappened(config.payEvent)) {
            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "=========Active Config 有值，且对应的event: " + config.payEvent + "已经发生，可直接通知宿主做付费操作");
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("userid", ReportCore.config.getToken());
            MobclickAgent.onEventObject(ReportCore.config.getContext(), "__finish_payment", map);

            ReportCore.reportEvent("xh_um_fp", null);
        }
    }

    /**
     * Posts an empty JSON object to the URL built by UrlHelper. Success needs "ret" equal to 200
     * and a non-null "data" object; anything else, including 200 without "data", falls through to
     * scheduleRetry.
     */
    public final void loadConfig() {
        String url = UrlHelper.buildUrl(ReportCore.config.getContext(), "https://api.report.example/eventc");
        new HttpTask(url, new JSONObject(), new HttpTask.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ReportCore.config.isDebug()) {
                    Log.e("FunReportSdk", "=========ActiveConfigLoader onError errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
                scheduleRetry();
            }

            @Override
            public void onResponse(JSONObject response) {
                if (ReportCore.config.isDebug()) {
                    Log.e("FunReportSdk", "=========ActiveConfigLoader onResponse response = " + response);
                }

                if (response.optInt("ret") == 200) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        ActiveConfig config = ActiveConfig.parse(data);

                        if (config != null) {
                            // save config
                            if (ReportUtils.prefs == null) {
                                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
                            }
                            // The config is rebuilt from its two fields instead of storing "data"
                            // as received, so any other keys in the response are not saved.
                            JSONObject configJson = null;
                            try {
                                configJson = new JSONObject();
                                configJson.put("re", config.registerEvent);
                                configJson.put("pa", config.payEvent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                configJson = null;
                            }
                            if (configJson != null) {
                                // Read back later by ReportUtils.getActiveConfig, which parses the
                                // same "re" and "pa" keys.
                                ReportUtils.prefs.edit().putString("key_active_config", configJson.toString()).apply();
                            }
                        }

                        handleActiveConfig(config);
                        // Returning here skips the scheduleRetry call below, so a good response
                        // ends this retry chain.
                        return;
                    }
                }

                scheduleRetry();
            }
        }).execute();
    }

}
