/*
 * Tests the UMeng service that the game's scripts call. Launching the game's launcher activity
 * initialises Umeng and gives the service its context. Each game call is then checked by the exact
 * line MobclickAgent logs under its own tag, in call order. UMConfigure.isInit is reset before
 * each test, so a test that does not launch the game sees Umeng as not initialised.
 */
package org.cocos2dx.javascript.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMengTest {

    @Before
    public void resetUmeng() {
        // Robolectric keeps static fields from one test to the next.
        UMConfigure.isInit = false;
    }

    /** Starts the activity that the manifest names as the launcher, as Android does. */
    private static Activity launchGame() throws ClassNotFoundException {
        // The activity is found through the manifest's launcher entry, so the test also covers
        // which class the manifest names.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // get(0) throws if no launcher activity is declared.
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
    }

    private static List<String> umengEvents() {
        // Returns every MobclickAgent message logged so far, in order.
        return ShadowLog.getLogsForTag("MobclickAgent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchingTheGameInitialisesUmengAndHandsTheServiceTheActivity() throws Exception {
        Activity activity = launchGame();
        assertTrue(UMeng.isInit());
        // The service keeps the launched activity itself as its context.
        assertSame(activity, UMeng.Instance.getContext());
    }

    @Test
    public void gameEventsReachUmengWithTheirKeys() throws Exception {
        launchGame();
        UMeng.startLevel("3");
        UMeng.finishLevel("3");
        UMeng.failLevel("4");
        UMeng.startTutorialLevel("1");
        UMeng.finishTutorialLevel("1");
        UMeng.levels_replay("4");
        UMeng.levels_skip("4");
        UMeng.enterGame();
        UMeng.getvideoreward();
        UMeng.goldX3();
        UMeng.skin_unlock();
        UMeng.itmes_use("hint", 2, 1.5f);
        // Level calls all send the id "level" with a single key holding the level, for example
        // startLevel("3") gives lvBegin=3. itmes_use sends only the item type; its count and
        // amount do not appear.
        assertEquals(List.of("onEvent level {lvBegin=3}", "onEvent level {lvEnd=3}", "onEvent level {lvFail=4}",
                "onEvent level {tutorialLvBegin=1}", "onEvent level {tutorialLvEnd=1}", "onEvent level {lvReplay=4}",
                "onEvent level {lvSkip=4}", "onEvent enterGame", "onEvent getVideoReward", "onEvent goldX3",
                "onEvent skinUnlock", "onEvent itmeUse {type=hint}"), umengEvents());
    }

    @Test
    public void beforeUmengIsInitialisedGameEventsAreDroppedButPassThroughsForwarded() {
        // The game is not launched, so isInit is false.
        UMeng.startLevel("3");
        UMeng.itmes_use("hint", 2, 1.5f);
        UMeng.onEvent("shop_open");
        // Game events are dropped while isInit is false, but onEvent is forwarded anyway.
        assertEquals(List.of("onEvent shop_open"), umengEvents());
    }

    @Test
    public void passThroughEventsReachUmengAsGiven() throws Exception {
        launchGame();
        HashMap<String, String> map = new HashMap<>();
        map.put("from", "menu");
        UMeng.onEvent("share");
        UMeng.onEvent("share", "menu");
        UMeng.onEvent("share", map);
        UMeng.onEventObject("buy", new HashMap<>(map));
        UMeng.onEventValue("play", map, 30);
        UMeng.onProfileSignIn("user-7");
        UMeng.onProfileSignIn("wechat", "user-7");
        UMeng.onProfileSignOff();
        // Every pass-through call reaches Umeng with its arguments unchanged.
        assertEquals(List.of("onEvent share", "onEvent share menu", "onEvent share {from=menu}",
                "onEventObject buy {from=menu}", "onEventValue play {from=menu} 30", "onProfileSignIn user-7",
                "onProfileSignIn wechat user-7", "onProfileSignOff"), umengEvents());
    }

    @Test
    public void deviceInfoIsTwoSlotsAndTwoNullsWithoutAContext() throws Exception {
        // With a context, slot 1 holds a value.
        String[] deviceInfo = UMeng.getTestDeviceInfo(launchGame());
        assertEquals(2, deviceInfo.length);
        assertNotNull(deviceInfo[1]);
        // A null context gives two nulls rather than an exception.
        assertArrayEquals(new String[]{null, null}, UMeng.getTestDeviceInfo(null));
    }

    @Test
    public void arrayToStringBracketsTheElements() {
        assertEquals("[a, b, c]", UMeng.arrayToString(new String[]{"a", "b", "c"}));
        assertEquals("[a]", UMeng.arrayToString(new String[]{"a"}));
        // An empty array gives "[]".
        assertEquals("[]", UMeng.arrayToString(new String[0]));
    }
}
