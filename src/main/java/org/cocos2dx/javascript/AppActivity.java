package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

import org.cocos2dx.javascript.service.UMeng;

/**
 * The game's start: initialises Umeng and hands this activity to the UMeng service, whose static
 * methods the game's scripts call.
 */
public class AppActivity extends Activity {

    static final String UMENG_APP_KEY = "umeng_app_key";
    static final String UMENG_CHANNEL = "Umeng";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UMConfigure.init comes before the service's init: until it has run, UMeng drops the
        // game's level and item events and only forwards its pass-through calls.
        UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL);
        new UMeng().init(this);
    }
}
