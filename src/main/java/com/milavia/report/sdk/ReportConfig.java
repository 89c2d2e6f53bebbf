/*
 * Configuration for the reporting SDK. The constructor is private, so instances come from Builder:
 * the builder collects the values, and build validates the context, token and version code before
 * copying every value into a fresh ReportConfig through the static setters. The getters only read.
 * The public static setters can still overwrite the fields of an instance that already exists.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * 打点上传 config 配置
 */
public class ReportConfig {

    private Context context;       // Application 级别的 Context 引用
    private String token;          // 用户 id
    private String channel;        // 渠道
    private String deviceId;       // 设备ID
    private boolean debug;         // 是否是调试模式
    private String processSuffix;  // 进程后缀，该 SDK 支持多进程初始化
    private int appVersionCode;    // 父 app 的 versionCode


    /**
     * Private, so code outside this class gets instances only through Builder.build.
     */
    private ReportConfig() {

    }

    public Context getContext() {
        return context;
    }

    public String getToken() {
        return token;
    }

    public String getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getProcessSuffix() {
        return processSuffix;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class Builder {

        private final Context context;
        private String token;
        private String channel;
        private String deviceId;
        private boolean debug;
        private String processSuffix;
        private int appVersionCode;

        /**
         * Keeps the application context rather than the one passed in, so holding the config does
         * not hold an activity. A null argument throws NullPointerException here, before build's
         * own null check runs.
         */
        public Builder(@NonNull Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * 设置父 app 的 versionCode
         */
        public Builder setAppVersionCode(int appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        /**
         * 设置用户 id。非空
         *
         * @param token 用户id
         */
        public Builder setToken(@NonNull String token) {
            this.token = token;
            return this;
        }

        /**
         * 构造 ReportConfig
         */
        public ReportConfig build() {

            // Checks run in order: context, then token (null or empty is rejected by
            // TextUtils.isEmpty), then appVersionCode, where 0 counts as unset. Any failure throws
            // RuntimeException and returns no config. Negative version codes pass.
            if (context == null) {
                throw new RuntimeException("Context 不能为空");
            }
            if (TextUtils.isEmpty(token)) {
                throw new RuntimeException("token 不能为空");
            }
            if (appVersionCode == 0) {
                throw new RuntimeException("appVersionCode 不能为空");
            }

            // Every builder value is copied, including ones still null or false.
            ReportConfig config = new ReportConfig();
            setContext(config, context);
            ReportConfig.setToken(config, token);
            setChannel(config, channel);
            setDeviceId(config, deviceId);
            setProcessSuffix(config, processSuffix);
            ReportConfig.setAppVersionCode(config, appVersionCode);
            setDebug(config, debug);
            return config;
        }

    }

    /**
     * Each static setter assigns the field and returns the assigned value. Because they are
     * public, any caller can change a built config this way.
     */
    public static Context setContext(ReportConfig config, Context context) {
        return config.context = context;
    }

    public static String setToken(ReportConfig config, String token) {
        return config.token = token;
    }

    public static boolean setDebug(ReportConfig config, boolean debug) {
        return config.debug = debug;
    }

    public static String setChannel(ReportConfig config, String channel) {
        return config.channel = channel;
    }

    public static String setDeviceId(ReportConfig config, String deviceId) {
        return config.deviceId = deviceId;
    }

    public static String setProcessSuffix(ReportConfig config, String processSuffix) {
        return config.processSuffix = processSuffix;
    }

    public static int setAppVersionCode(ReportConfig config, int appVersionCode) {
        return config.appVersionCode = appVersionCode;
    }
}
