/*
 * Holds two event names read from keys "re" and "pa" of a JSON object; a missing key becomes an
 * empty string through optString.
 */
package com.milavia.report.sdk;

import org.json.JSONObject;

public class ActiveConfig {

    /**
     * 需要监测是否发生注册（或激活）事件的事件名称
     */
    public String registerEvent;

    /**
     * 需要监测是否发生付费事件的事件名称
     */
    public String payEvent;

    public static ActiveConfig parse(JSONObject jsonObject) {
        ActiveConfig config = new ActiveConfig();
        config.registerEvent = jsonObject.optString("re");
        config.payEvent = jsonObject.optString("pa");
        return config;
    }
}
