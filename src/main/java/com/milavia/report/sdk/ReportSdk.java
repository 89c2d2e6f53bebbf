/*
 * Public entry point of the SDK. init sets up ReportCore and records the first install time and
 * version code, while reportEvent, recordAdShow and recordAdClick pass their work to ReportCore or
 * CounterStore. Each method first checks that it runs in the process chosen by the config's
 * processSuffix and returns silently if not. The methods other than init read ReportCore.config,
 * so they depend on it having been set.
 */
package com.milavia.report.sdk;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 调用方式：
 * - 调用 init 方法进行初始化
 * - 调用 reportEvent(eventKey) 进行打点上报
 */
public class ReportSdk {

    private static final ReportSdk instance = new ReportSdk();

    private ReportSdk() {

    }

    /**
     * 获取 ReportSdk 的单例对象
     */
    public static ReportSdk getInstance() {
        return instance;
    }

    /**
     * 调用该方法进行打点初始化
     *
     * @param reportConfig 配置项，见 {@link ReportConfig}
     */
    public void init(@NonNull Application application, @NonNull ReportConfig reportConfig) {

        // Checked before ReportCore.init, so a process that does not match never sets up the core.
        if (!ReportUtils.isCurrentProcess(application, reportConfig.getProcessSuffix())) {
            return;
        }

        ReportCore.init(application, reportConfig);

        // initial
        if (ReportUtils.getInstallTime() == 0) {
            // This block runs only while no install time is stored, that is, on the first init
            // after the preferences were created or cleared. Later inits keep the first time and
            // version code, so the stored code is the version first set up with.
            long nowMills = System.currentTimeMillis();
            // init install time
            if (ReportUtils.prefs == null) {
                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            ReportUtils.prefs.edit().putLong("key_app_install_time", nowMills).apply();
            // init install code
            int appVersionCode = reportConfig.getAppVersionCode();
            if (ReportUtils.prefs == null) {
                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            ReportUtils.prefs.edit().putInt("key_app_install_code", appVersionCode).apply();
        }
    }

    /**
     * 打点上报
     */
    public void reportEvent(@NonNull String key) {

        if (!ReportUtils.isCurrentProcess(ReportCore.config.getContext(), ReportCore.config.getProcessSuffix())) {
            return;
        }

        ReportCore.reportEvent(key, null);
    }

    /**
     * 广告流水打点
     * 每次在广告显示时调用
     *
     * @param adType 广告类型
     * @param adId   广告 id
     */
    public void recordAdShow(@NonNull String adType, @NonNull String adId) {

        if (!ReportUtils.isCurrentProcess(ReportCore.config.getContext(), ReportCore.config.getProcessSuffix())) {
            return;
        }

        // Counts go under "key_ad_show_counter_map", which ReportUploader reads and attaches to
        // every uploaded event as "ad_s".
        CounterStore.instance.increment("key_ad_show_counter_map", adType, adId);
    }

    /**
     * 广告流水打点
     * 每次在广告被点击时调用
     *
     * @param adType 广告类型
     * @param adId   广告 id
     */
    public void recordAdClick(@NonNull String adType, @NonNull String adId) {

        if (!ReportUtils.isCurrentProcess(ReportCore.config.getContext(), ReportCore.config.getProcessSuffix())) {
            return;
        }

        // Counts go under "key_ad_click_counter_map", which ReportUploader attaches to every
        // uploaded event as "ad_c".
        CounterStore.instance.increment("key_ad_click_counter_map", adType, adId);
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        return "3.0.1";
    }
}
