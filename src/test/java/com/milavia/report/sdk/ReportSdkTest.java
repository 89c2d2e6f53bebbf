/*
 * Tests the report SDK end to end under Robolectric against the local report server. Each test
 * resets the SDK's static state, drives it through ReportSdk's public calls, and checks the
 * results through the event table, the prefs, the SDK's and Umeng's log lines and the main
 * looper's scheduled tasks. HTTP requests really go out on AsyncTask's pool and on the report
 * thread, while the main looper runs on Robolectric's fake clock. So runUntil alternates between
 * moving that clock and sleeping in real time. A server that can't be reached is imitated by
 * pointing the HTTPS proxy at a closed local port.
 */
package com.milavia.report.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK as a host calls it, against the report servers' stand-in (stubs/report-server.sh), whose
 * active config (stubs/eventc.json) names user_register and user_pay.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSdkTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * This is a singleton shared by all tests; resetSdkState clears the statics behind it before
     * each one.
     */
    private final ReportSdk sdk = ReportSdk.getInstance();

    @Before
    public void resetSdkState() {
        // Robolectric keeps static fields from one test to the next.
        if (ReportUploader.handler != null) {
            // Quitting the looper behind the previous handler stops its thread, so the next call
            // has to build a new one.
            ReportUploader.handler.getLooper().quit();
        }
        // Nulling these makes the next call re-create them, as on a fresh launch.
        ReportUploader.handler = null;
        ReportCore.config = null;
        ReportCore.realtimeUpload = false;
        ReportUtils.prefs = null;
        ReportUtils.processName = null;
        ReportDbHelper.instance = null;
    }

    @After
    public void finishRequests() throws InterruptedException {
        // A request still in flight would answer into the next test.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the pool has no running or queued task.
        runUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        // System properties are JVM-wide, so a proxy left set by cutNetwork would break every
        // later test.
        restoreNetwork();
    }

    private static void restoreNetwork() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private ReportConfig config(int versionCode) {
        ReportConfig config = new ReportConfig.Builder(application).setToken("user-7").setAppVersionCode(versionCode).build();
        // Every test config has debug on; the tests read the SDK's log lines under the
        // FunReportSdk tag.
        ReportConfig.setDebug(config, true);
        return config;
    }

    /** Sends the SDK's HTTPS requests to a closed port, as when the servers can't be reached. */
    private static void cutNetwork() {
        // Every HTTPS connect goes through this proxy, so it fails at once and HttpTask reports
        // errorCode -1.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /** Runs the main looper on the fake clock while the report thread and HttpTask run for real. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds, and each round moves the fake clock 100 ms and sleeps
        // 20 ms. A condition therefore gets 20 s of fake time and at least 4 s of real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The condition is evaluated once more, so a timeout fails here rather than passing
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private List<String> storedKeys() {
        List<String> keys = new ArrayList<>();
        // Rows are ordered by _id, which is the insertion order, so the lists compare in the order
        // the events were stored.
        try (Cursor cursor = ReportDbHelper.getInstance(application).getReadableDatabase()
                .query(ReportDbHelper.TABLE_EVENT, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(cursor.getColumnIndexOrThrow(ReportDbHelper.TABLE_FIELD_EVENT_KEY)));
            }
        }
        return keys;
    }

    /** The first line that the SDK logged with the given part, or null. */
    private static String sdkLogLine(String part) {
        // Log entries come back in the order they were logged, so this is the earliest match.
        return ShadowLog.getLogsForTag("FunReportSdk").stream().map(item -> item.msg).filter(msg -> msg.contains(part)).findFirst().orElse(null);
    }

    private static boolean umengLogged(String message) {
        // The match is exact, so the text of the map must also be the same.
        return ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void builderRefusesEmptyTokenAndZeroVersionCode() {
        // There are three rejections: no token, an empty token, and no version code.
        assertThrows(RuntimeException.class, () -> new ReportConfig.Builder(application).setAppVersionCode(1).build());
        assertThrows(RuntimeException.class, () -> new ReportConfig.Builder(application).setToken("").setAppVersionCode(1).build());
        assertThrows(RuntimeException.class, () -> new ReportConfig.Builder(application).setToken("user-7").build());
        assertEquals("user-7", config(1).getToken());
    }

    @Test
    public void initStoresInstallTimeAndVersionCodeOnlyAtFirstLaunch() {
        assertEquals("3.0.1", sdk.getVersion());
        // The first init stores the install time and version code 5 as the install code.
        sdk.init(application, config(5));
        long installTime = ReportUtils.getInstallTime();
        assertTrue(installTime > 0);

        // A later init with version code 6 keeps both stored values, while the live config reports
        // 6.
        sdk.init(application, config(6));
        assertEquals(installTime, ReportUtils.getInstallTime());
        assertEquals(5, ReportUtils.prefs.getInt("key_app_install_code", 0));
        assertEquals(6, ReportCore.config.getAppVersionCode());
    }

    @Test
    public void anotherProcessMakesInitAndCallsDoNothing() throws InterruptedException {
        ReportConfig pushConfig = config(1);
        // The suffix names a process other than the one the test runs in, so init returns early
        // and config stays null.
        ReportConfig.setProcessSuffix(pushConfig, "push");
        sdk.init(application, pushConfig);
        assertNull(ReportCore.config);

        cutNetwork();
        ReportConfig config = config(1);
        sdk.init(application, config);
        // The network is cut, so the heartbeat stays in the table and the row count is stable.
        runUntil(() -> storedKeys().equals(List.of("xh_heartbeat")));
        // The suffix is set after init, so the later calls also do nothing: no row is added and no
        // ad counter is written.
        ReportConfig.setProcessSuffix(config, "push");
        sdk.reportEvent("level_start");
        sdk.recordAdShow("banner", "b-1");
        // This is a check that nothing happens, so there is nothing to wait for; a fixed real-time
        // sleep gives any stray work time to show.
        Thread.sleep(200);
        assertEquals(List.of("xh_heartbeat"), storedKeys());
        assertNull(ReportUtils.prefs.getString("key_ad_show_counter_map", null));
    }

    @Test
    public void reportedEventIsStoredThenUploadedAndDeleted() throws InterruptedException {
        ReportConfig config = config(3);
        ReportConfig.setChannel(config, "store");
        sdk.init(application, config);
        sdk.reportEvent("level_start");
        // The heartbeat from init is stored before level_start.
        runUntil(() -> storedKeys().equals(List.of("xh_heartbeat", "level_start")));

        // The server's answer deletes the sent rows.
        runUntil(() -> storedKeys().isEmpty());
        // The URL is read from the SDK's own log line.
        String url = sdkLogLine("requestUrl = ");
        // No device_id appears because this config sets none and buildUrl skips empty values.
        // install_code is 3 because that was the version code at the first launch.
        assertTrue(url, url.endsWith("/adtrack?pkg=org.cocos2dx.javascript&token=user-7&channel=store&version_code=3&install_time="
                + ReportUtils.getInstallTime() + "&install_code=3"));
    }

    @Test
    public void firstCallsFromTwoThreadsShareOneReportThread() throws Exception {
        Set<Thread> before = reportThreads();
        // The barrier releases both threads together so that both race to create the report
        // thread.
        CyclicBarrier together = new CyclicBarrier(2);
        Thread other = new Thread(() -> {
            try {
                together.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ReportUploader.scheduleUpload();
        });
        other.start();
        together.await();
        ReportUploader.scheduleUpload();
        other.join();
        Set<Thread> started = reportThreads();
        // Only threads that appeared during this test are counted, not "report" threads left from
        // earlier tests.
        started.removeAll(before);
        assertEquals(1, started.size());
    }

    private static Set<Thread> reportThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("report")).collect(Collectors.toSet());
    }

    @Test
    public void failedUploadKeepsEventsAndRetriesAMinuteLater() throws InterruptedException {
        cutNetwork();
        sdk.init(application, config(1));
        sdk.reportEvent("level_start");
        // The log line shows that the upload has failed.
        runUntil(() -> sdkLogLine("===onError errorCode = -1") != null);
        // Both events are still stored after the failure.
        assertEquals(List.of("xh_heartbeat", "level_start"), storedKeys());

        restoreNetwork();
        // Moving the fake clock 60 s fires the retry; the network is back, so the retry empties
        // the table.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        runUntil(() -> storedKeys().isEmpty());
    }

    @Test
    public void uploadedEventsCarryTheAdCounters() throws InterruptedException {
        sdk.init(application, config(1));
        sdk.recordAdShow("banner", "b-1");
        sdk.recordAdShow("banner", "b-1");
        sdk.recordAdClick("banner", "b-1");
        sdk.reportEvent("level_start");
        runUntil(() -> sdkLogLine("key=level_start") != null);

        String body = sdkLogLine("key=level_start");
        // Two shows of b-1 give ad_s {banner={b-1=2}} with ad_s_count 2. The one click gives ad_c
        // {banner={b-1=1}} with ad_c_count 1.
        assertTrue(body, body.contains("ad_s={banner={b-1=2}}") && body.contains("ad_s_count=2"));
        assertTrue(body, body.contains("ad_c={banner={b-1=1}}") && body.contains("ad_c_count=1"));
    }

    @Test
    public void heartbeatIsReportedOncePerCalendarDay() throws InterruptedException {
        cutNetwork();
        sdk.init(application, config(1));
        // A second init on the same day adds no heartbeat.
        sdk.init(application, config(1));
        runUntil(() -> storedKeys().equals(List.of("xh_heartbeat")));

        // The last heartbeat was yesterday.
        ReportUtils.prefs.edit().putLong("key_heartbeat_trigger_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).apply();
        sdk.init(application, config(1));
        // The day has changed, so one more heartbeat row is stored.
        runUntil(() -> storedKeys().equals(List.of("xh_heartbeat", "xh_heartbeat")));
    }

    @Test
    public void activeConfigTurnsItsEventsIntoUmengRegisterAndPayment() throws Exception {
        sdk.init(application, config(1));
        // The config arrives from /eventc after init; the register and pay event names come from
        // that server's data.
        runUntil(() -> ReportUtils.getActiveConfig() != null);
        assertEquals("user_register", ReportUtils.getActiveConfig().registerEvent);
        // Loading the config alone sends nothing, because user_register has not happened yet.
        assertFalse(umengLogged("onEventObject __register {userid=user-7}"));

        // reportEvent calls handleActiveConfig before it returns, so the Umeng line can be checked
        // with no waiting.
        sdk.reportEvent("user_register");
        assertTrue(umengLogged("onEventObject __register {userid=user-7}"));
        // Each flag is set as its Umeng event goes out, and the pay flag stays unset until
        // user_pay.
        assertTrue(ReportUtils.isEventHappened("xh_um_reg"));
        assertFalse(ReportUtils.isEventHappened("xh_um_fp"));

        sdk.reportEvent("user_pay");
        assertTrue(umengLogged("onEventObject __finish_payment {userid=user-7}"));
        assertTrue(ReportUtils.isEventHappened("xh_um_fp"));
    }

    @Test
    public void failedConfigLoadIsRetried40SecondsLater() throws InterruptedException {
        cutNetwork();
        sdk.init(application, config(1));
        // The first failed load raises the stored retry count to 1.
        runUntil(() -> ReportUtils.prefs.getInt("key_active_config_load_retry_count", 0) == 1);
        assertNull(ReportUtils.getActiveConfig());

        restoreNetwork();
        // At 39 s of fake time the 40 s retry is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(39, TimeUnit.SECONDS);
        // A real-time pause gives a wrongly fired request time to land before the null check.
        Thread.sleep(300);
        assertNull(ReportUtils.getActiveConfig());
        // The 40th second runs the retry, and the load succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        runUntil(() -> ReportUtils.getActiveConfig() != null);
    }

    @Test
    public void retryDelaysGrowWithTheRetriesDoneAndStopAfter100() {
        // The statics are set directly rather than through init, so no config load or heartbeat
        // runs here.
        ReportCore.config = config(1);
        ReportUtils.prefs = application.getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // {retries done before, seconds to wait}; the count is kept across launches.
        int[][] delays = {{0, 40}, {4, 40}, {5, 60}, {9, 60}, {10, 120}, {19, 120}, {20, 300}, {99, 300}};
        // Each row is {retries done, delay in seconds}: fewer than 5 retries give 40 s, 5 to 9
        // give 60 s, 10 to 19 give 120 s, and 20 to 99 give 300 s.
        for (int[] delay : delays) {
            ReportUtils.prefs.edit().putInt("key_active_config_load_retry_count", delay[0]).apply();
            ActiveConfigLoader.INSTANCE.scheduleRetry();
            // The newest task's time minus now is the delay that was scheduled.
            assertEquals(delay[1] * 1000L, mainLooper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // Every scheduled retry raises the stored count by one.
            assertEquals(delay[0] + 1, ReportUtils.prefs.getInt("key_active_config_load_retry_count", 0));
        }

        Duration lastRetry = mainLooper.getLastScheduledTaskTime();
        // Moving the clock 1 ms means any newly posted 300 s task would get a later time than
        // lastRetry.
        mainLooper.idleFor(1, TimeUnit.MILLISECONDS);
        ActiveConfigLoader.INSTANCE.scheduleRetry();
        // An unchanged last time shows that nothing was posted once the count reached 100.
        assertEquals(lastRetry, mainLooper.getLastScheduledTaskTime());
        // The count stays at 100 and does not go past it.
        assertEquals(100, ReportUtils.prefs.getInt("key_active_config_load_retry_count", 0));
    }
}
