/*
 * Shared helpers built around one lazily opened SharedPreferences file, "report_ad_counter", kept
 * in the static prefs field and reused by the other classes. They handle per-event "happened"
 * flags, the install time, a heartbeat sent once per calendar day, and the stored init and active
 * configs. They also check permissions, read streams, and match the current process name against a
 * suffix, caching the name in processName. Methods that open prefs read the context from
 * ReportCore.config, so they depend on it being set.
 */
package com.milavia.report.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {

    /**
     * Opened on first use by whichever method needs it; each caller repeats the null check before
     * using it.
     */
    public static SharedPreferences prefs;

    /**
     * Cached after a successful lookup. It stays empty when the pre-P lookup finds no matching pid
     * or gets an empty list, so later calls look it up again.
     */
    public static String processName;

    /**
     * 将流读取为字符串返回
     */
    public static String readStream(InputStream is) throws IOException {
        // Copies in 4 KB chunks until the end of the stream, decoding with the platform default
        // charset. It does not close the stream; that is left to the caller.
        StringWriter writer = new StringWriter();
        Reader reader = new InputStreamReader(is);

        char[] buff = new char[4 * 1024];
        int n;
        while ((n = reader.read(buff)) != -1) {
            writer.write(buff, 0, n);
        }

        return writer.toString();
    }

    /**
     * 每天上报一次心跳
     */
    public static void reportHeartbeat() {
        // A heartbeat is queued only when no time is stored or the stored time is on a different
        // local calendar day. The new time is saved before queueing, so another call on the same
        // day does nothing. For example, a last time of 23:50 and now 00:05 the next day sends a
        // heartbeat even though only 15 minutes passed.
        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        long lastTime = prefs.getLong("key_heartbeat_trigger_time", 0);
        long nowMills = System.currentTimeMillis();

        if (ReportCore.config.isDebug()) {
            Log.e("FunReportSdk", "check heartbeat");
        }
        if (lastTime == 0 || !isSameDay(lastTime, nowMills)) {
            if (prefs == null) {
                prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            prefs.edit().putLong("key_heartbeat_trigger_time", nowMills).apply();

            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "report heartbeat");
            }
            ReportUploader.enqueue("xh_heartbeat", nowMills, null);
        }
    }

    /**
     * Compares era, year and day of year in the default time zone and locale calendar, so it
     * matches on calendar days, not on 24-hour spans.
     */
    public static boolean isSameDay(long timeMillis1, long timeMills2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeMillis1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeMills2);

        return calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean hasPermission(Context context, String permission) {
        // On API 23 and up it calls Context.checkSelfPermission through reflection and returns
        // false if the call throws. Below 23 it asks PackageManager about this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> contextClass = Class.forName("android.content.Context");
                Method method = contextClass.getMethod("checkSelfPermission", String.class);
                return (int) method.invoke(context, permission) == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable ignore) {
                // ignore
            }
            return false;
        } else {
            return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * True only after markEventHappened stored the flag for the same name. A null name uses the
     * key "key_event_happened_null".
     */
    public static boolean isEventHappened(String eventName) {
        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean("key_event_happened_" + eventName, false);
    }

    /**
     * 0 means no install time is stored; ReportSdk.init treats that as the first run.
     */
    public static long getInstallTime() {
        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        return prefs.getLong("key_app_install_time", 0);
    }

    public static void markEventHappened(String eventName) {
        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("key_event_happened_" + eventName, true).apply();
    }

    /**
     * 判断当前进程名是否与给定的进程后缀对应
     *
     * @return true 为对应进程
     */
    public static boolean isCurrentProcess(Context context, String processSuffix) {

        // Before API 28 the name is found among running processes by pid; from API 28
        // Application.getProcessName is used. For package "com.app", suffix "push" matches only
        // "com.app:push", and a null suffix matches only "com.app". A name that is empty or does
        // not start with the package name returns true.
        String currentProcess;
        if (TextUtils.isEmpty(processName)) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // 1)、通过当前进程的ID和进程管理器来找当前进程的名字，只缓存找到的进程名
                int pid = android.os.Process.myPid();
                String process = "unknown";
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
                    if (infos != null && !infos.isEmpty()) {
                        for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
                            if (appProcess.pid == pid) {
                                process = appProcess.processName;
                                processName = process;
                                break;
                            }
                        }
                    } else {
                        // Falls back to the package name without caching it, so processName stays
                        // empty.
                        process = context.getPackageName();
                    }
                }
                currentProcess = process;
            } else {
                // 2)、直接通过 Application.getProcessName() 拿到当前进程名
                processName = Application.getProcessName();
                currentProcess = processName;
            }
        } else {
            currentProcess = processName;
        }

        String packageName = context.getPackageName();

        if (!TextUtils.isEmpty(currentProcess) && currentProcess.startsWith(packageName)) {
            if (processSuffix == null) {
                // 无后缀，默认是以包名命名进程
                return packageName.equals(currentProcess);
            } else {
                return (packageName + ":" + processSuffix).equals(currentProcess);
            }
        }
        // 如果 processName 没获取到，即返回 true，确保正常流程
        return true;
    }

    /**
     * Returns null when nothing is stored under "key_init_config" or the stored text is not valid
     * JSON.
     */
    public static InitConfig getInitConfig() {

        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String json = prefs.getString("key_init_config", null);

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return InitConfig.parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when "key_active_config", written by ActiveConfigLoader, is missing, empty or
     * not valid JSON.
     */
    public static ActiveConfig getActiveConfig() {

        if (prefs == null) {
            prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String json = prefs.getString("key_active_config", null);

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return ActiveConfig.parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
