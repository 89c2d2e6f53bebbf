/*
 * Counts ad events per ad type and ad id in one JSON object, which is kept as a string in shared
 * preferences under the key the caller passes. Each increment reads the whole object, raises one
 * counter and writes the object back.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告流水计数，以 JSON {adType: {adId: count}} 存在 prefs 中，由 ReportUploader.upload 读出
 */
public class CounterStore {

    public static final CounterStore instance = new CounterStore();

    public void increment(String prefKey, String adType, String adId) {
        if (ReportUtils.prefs == null) {
            // The prefs are opened lazily from the configured context, so ReportCore.config must
            // be set when prefs is still null.
            ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String json = ReportUtils.prefs.getString(prefKey, null);
        try {
            JSONObject counters = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            JSONObject typeCounters = counters.optJSONObject(adType);
            if (typeCounters == null) {
                typeCounters = new JSONObject();
                counters.put(adType, typeCounters);
            }
            // optInt gives 0 for an id not seen yet, so a first show stores 1;
            // {"banner":{"b-1":2}} becomes {"banner":{"b-1":3}}.
            typeCounters.put(adId, typeCounters.optInt(adId) + 1);
            ReportUtils.prefs.edit().putString(prefKey, counters.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
