package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.milavia.report.sdk.ReportConfig;
import com.milavia.report.sdk.ReportSdk;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part: configures and starts the report SDK, then reports ad counters and events.
 * Run it with the report servers' stand-in: stubs/report-server.sh mvn -B test -Dtest=ReportSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSdkExample {

    @Test
    public void run() throws InterruptedException {
        // Prints the SDK's and Umeng's log lines to standard output.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();

        ReportConfig config = new ReportConfig.Builder(application)
                .setToken("user-1001")
                .setAppVersionCode(12)
                .build();
        ReportConfig.setDebug(config, true);
        ReportConfig.setChannel(config, "example");

        ReportSdk sdk = ReportSdk.getInstance();
        System.out.println("report SDK " + sdk.getVersion());
        sdk.init(application, config);
        // Three seconds of the fake clock give the heartbeat and the config load time to finish.
        runMainLooper(3);

        // Gives the show counters {banner={b-1=2}, reward={r-7=1}} and the click counter
        // {banner={b-1=1}}.
        sdk.recordAdShow("banner", "b-1");
        sdk.recordAdShow("banner", "b-1");
        sdk.recordAdShow("reward", "r-7");
        sdk.recordAdClick("banner", "b-1");
        sdk.reportEvent("level_start");
        // If the config has loaded and names user_register, this also sends a register to Umeng.
        sdk.reportEvent("user_register");

        // The upload goes out 2 s after the last event.
        runMainLooper(4);
    }

    private static void runMainLooper(int seconds) throws InterruptedException {
        // seconds × 10 rounds of 100 ms on the fake clock, each with 50 ms of real sleep: 4 s here
        // take about 2 s.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
