/*
 * Builds the request URL by appending the sender's identity as query parameters. Empty values are
 * skipped, and the install time and install code are also skipped while they are still 0.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 在 URL 上附加发送方的身份参数，上报的 body 中不含这些信息
 */
public class UrlHelper {

    public static String buildUrl(Context context, String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        appendParameter(builder, "pkg", context.getPackageName());
        appendParameter(builder, "token", ReportCore.config.getToken());
        appendParameter(builder, "channel", ReportCore.config.getChannel());
        appendParameter(builder, "device_id", ReportCore.config.getDeviceId());
        appendParameter(builder, "version_code", String.valueOf(ReportCore.config.getAppVersionCode()));
        // ReportSdk.init stores these after the first config load, so they are 0 (not set) on first launch.
        long installTime = ReportUtils.getInstallTime();
        // This reads ReportUtils.prefs without opening it, so prefs must already be set when
        // buildUrl runs.
        int installCode = ReportUtils.prefs.getInt("key_app_install_code", 0);
        // 0 is turned into null so that appendParameter drops it. For a config with version code 3
        // after its first launch, the URL ends in
        // &version_code=3&install_time=<ms>&install_code=3.
        appendParameter(builder, "install_time", installTime == 0 ? null : String.valueOf(installTime));
        appendParameter(builder, "install_code", installCode == 0 ? null : String.valueOf(installCode));
        return builder.build().toString();
    }

    private static void appendParameter(Uri.Builder builder, String name, String value) {
        // 空值不附加
        if (!TextUtils.isEmpty(value)) {
            // appendQueryParameter encodes the value, and parameters keep the order in which they
            // were appended.
            builder.appendQueryParameter(name, value);
        }
    }
}
