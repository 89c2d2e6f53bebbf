// Stand-in for the Umeng SDK's UMConfigure (not served by any registry here): init only records
// that Umeng was initialised.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static boolean isInit;

    /**
     * Only logs and sets isInit, unlike Umeng's init, which starts its SDK.
     */
    public static void init(Context context, String appKey, String channel) {
        Log.i("UMConfigure", "init " + appKey + " " + channel);
        isInit = true;
    }
}
