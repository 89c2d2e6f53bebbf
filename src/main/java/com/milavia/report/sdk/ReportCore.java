package com.milavia.report.sdk;

import android.app.Application;

import java.util.Map;

/**
 * SDK 的共享状态与打点入口
 */
public class ReportCore {

    public static ReportConfig config;

    /**
     * ReportUploader only uploads while this is true; until then events are only stored.
     */
    public static boolean realtimeUpload;

    /**
     * Each call replaces the config and runs the heartbeat check and the config load again.
     */
    public static void init(Application application, ReportConfig reportConfig) {
        // CounterStore and UrlHelper read the config from here, so it is set before anything else.
        config = reportConfig;
        realtimeUpload = true;

        // 每天一次心跳
        ReportUtils.reportHeartbeat();
        // The retry budget spans launches, so the active config is loaded at every launch.
        ActiveConfigLoader.INSTANCE.loadConfig();
    }

    public static void reportEvent(String key, Map<String, Object> extras) {
        // handleActiveConfig reads this back through isEventHappened.
        ReportUtils.markEventHappened(key);
        ReportUploader.enqueue(key, System.currentTimeMillis(), extras);

        // An event reported after the active config came in still reaches Umeng.
        ActiveConfig activeConfig = ReportUtils.getActiveConfig();
        // Only the config's register and pay events are handed on. A null key throws here.
        if (activeConfig != null && (key.equals(activeConfig.registerEvent) || key.equals(activeConfig.payEvent))) {
            ActiveConfigLoader.INSTANCE.handleActiveConfig(activeConfig);
        }
    }
}
