/*
 * Parses the "appkey" and "key" values of a JSON object into two strings, with a missing key
 * yielding an empty string through optString.
 */
package com.milavia.report.sdk;

import org.json.JSONObject;

public class InitConfig {

    public String appKey;

    public String key;

    public static InitConfig parse(JSONObject jsonObject) {
        InitConfig initConfig = new InitConfig();
        initConfig.appKey = jsonObject.optString("appkey");
        initConfig.key = jsonObject.optString("key");
        return initConfig;
    }
}
