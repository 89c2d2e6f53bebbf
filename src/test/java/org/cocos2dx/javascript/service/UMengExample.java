package org.cocos2dx.javascript.service;

import java.util.HashMap;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's activity, then makes the calls that the game's scripts make through the
 * engine's bridge. Run it with: mvn -B test -Dtest=UMengExample
 */
@RunWith(RobolectricTestRunner.class)
public class UMengExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // setup() runs onCreate, so Umeng is initialised before the static calls below; without
        // that, the game events would be dropped.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        UMeng.enterGame();
        UMeng.startLevel("1");
        // Only the type reaches Umeng, as {type=hint}; the count and the value are not logged.
        UMeng.itmes_use("hint", 1, 0.5f);
        UMeng.finishLevel("1");
        UMeng.onEvent("shop_open");
        HashMap<String, String> map = new HashMap<>();
        map.put("from", "menu");
        UMeng.onEvent("share", map);

        String[] deviceInfo = UMeng.getTestDeviceInfo(activity);
        System.out.println("getTestDeviceInfo: " + UMeng.arrayToString(deviceInfo));
        // An empty array prints as "[]".
        System.out.println("arrayToString of none: " + UMeng.arrayToString(new String[0]));
    }
}
