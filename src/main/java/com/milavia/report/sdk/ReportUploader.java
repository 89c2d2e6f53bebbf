/*
 * Queues report events in SQLite and uploads them in batches on one "report" HandlerThread.
 * enqueue posts the insert to that thread and, when ReportCore.realtimeUpload is set, restarts a
 * 2-second wait before upload. Both tasks run on the same single thread, so an insert always
 * finishes before a later upload reads the table. upload reads every stored row and builds one
 * item per event, adding the current ad show and click counters from shared preferences. It posts
 * the batch, then deletes the sent rows by id after a response, or tries again about a minute
 * later on error.
 */
package com.milavia.report.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUploader {

    /**
     * Created lazily by ensureHandler; volatile so a handler created on one thread is visible to
     * others.
     */
    public static volatile Handler handler;

    /**
     * Synchronized, so two threads calling it at the same time start only one HandlerThread.
     */
    public static synchronized void ensureHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("report");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * 记录一条上报事件
     */
    public static void enqueue(String key, long timestamp, Map<String, Object> extras) {
        // Must run before any use of handler, which stays null until the first call.
        ensureHandler();

        // 存储到数据库中
        handler.post(() -> insertEvent(key, timestamp, extras));

        // 开始上传
        if (ReportCore.realtimeUpload) {
            // Removing and then re-posting the same Runnable spreads nothing out: a burst of
            // events gives one upload 2 s after the last one. For example, events at 0 s, 1 s and
            // 1.5 s lead to a single upload at about 3.5 s.
            handler.removeCallbacks(uploadTask);
            handler.postDelayed(uploadTask, 2000);
        }
    }

    /**
     * 调用一次，等待闲置时间进行一次上传
     */
    public static final Runnable scheduleTask = ReportUploader::scheduleUpload;

    /**
     * The same wait as enqueue but with no insert. It is reached through scheduleTask after a
     * failed upload, so a retry also needs realtimeUpload to be true at that moment, or it is
     * skipped.
     */
    public static void scheduleUpload() {
        ensureHandler();

        // 开始上传
        if (ReportCore.realtimeUpload) {
            handler.removeCallbacks(uploadTask);
            handler.postDelayed(uploadTask, 2000);
        }
    }

    /**
     * Runs on the handler thread. Extras are stored as JSON text built by JSONObject from the map;
     * null extras leave the column NULL, and upload reads that back as null extras.
     */
    public static void insertEvent(String key, long timestamp, Map<String, Object> extras) {
        SQLiteDatabase database = ReportDbHelper.getInstance(ReportCore.config.getContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ReportDbHelper.TABLE_FIELD_EVENT_KEY, key);
        values.put(ReportDbHelper.TABLE_FIELD_EVENT_TIMESTAMP, timestamp);
        if (extras != null) {
            values.put(ReportDbHelper.TABLE_FIELD_EVENT_EXTRA_EVENTS, new JSONObject(extras).toString());
        }
        database.insert(ReportDbHelper.TABLE_EVENT, null, values);
    }

    /**
     * One shared Runnable instance, so removeCallbacks in enqueue and scheduleUpload can find and
     * cancel the upload already waiting.
     */
    public static final Runnable uploadTask = ReportUploader::upload;

    public static void upload() {
        ArrayList<ReportEvent> events = new ArrayList<>();
        // Reads every row with no limit or ordering clause, so one request carries all pending
        // events.
        try (
                Cursor cursor = ReportDbHelper.getInstance(ReportCore.config.getContext()).getReadableDatabase().query(ReportDbHelper.TABLE_EVENT, null, null, null, null, null, null)
        ) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String key = cursor.getString(cursor.getColumnIndex(ReportDbHelper.TABLE_FIELD_EVENT_KEY));
                        long timestamp = cursor.getLong(cursor.getColumnIndex(ReportDbHelper.TABLE_FIELD_EVENT_TIMESTAMP));
                        String extraJson = cursor.getString(cursor.getColumnIndex(ReportDbHelper.TABLE_FIELD_EVENT_EXTRA_EVENTS));
                        ReportEvent reportEvent;
                        // An empty or NULL extras column gives null extras, so that event's item
                        // has no "ext" key.
                        if (TextUtils.isEmpty(extraJson)) {
                            reportEvent = new ReportEvent(id, key, timestamp, null);
                        } else {
                            // opt keeps nested values as org.json objects or arrays instead of
                            // converting them to maps.
                            JSONObject extraJsonObject = new JSONObject(extraJson);
                            HashMap<String, Object> extras = new HashMap<>();
                            Iterator<String> keyIterator = extraJsonObject.keys();
                            while (keyIterator.hasNext()) {
                                String nextKey = keyIterator.next();
                                extras.put(nextKey, extraJsonObject.opt(nextKey));
                            }
                            reportEvent = new ReportEvent(id, key, timestamp, extras);
                        }
                        events.add(reportEvent);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ignore) {
            // 读取出错时只上传已读出的事件
        }

        // With no rows, the method returns without any network request.
        if (events.isEmpty()) {
            if (ReportCore.config.isDebug()) {
                Log.e("FunReportSdk", "The report data is empty");
            }
            return;
        }

        String requestUrl = UrlHelper.buildUrl(ReportCore.config.getContext(), "https://track.report.example/adtrack");

        if (ReportCore.config.isDebug()) {
            Log.i("FunReportSdk", "============requestUrl = " + requestUrl);
        }

        // ids holds exactly the rows put in this request. The later delete therefore removes only
        // those rows and keeps events inserted while the request was in flight.
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Map<String, Object>> requestBody = new ArrayList<>();
        for (ReportEvent reportEvent : events) {
            Map<String, Object> item = new HashMap<>();

            // 事件 key
            item.put("key", reportEvent.key);
            // 时间戳
            item.put("ts", reportEvent.timestamp);
            // 事件额外参数
            if (reportEvent.extras != null) {
                item.put("ext", reportEvent.extras);
            }

            // 上报广告流水打点
            if (ReportUtils.prefs == null) {
                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            // The counter maps are read again for each event, so every item carries the counters
            // as stored at that moment, not values tied to its own event.
            String adShowCounterJson = ReportUtils.prefs.getString("key_ad_show_counter_map", null);
            Map<String, Map<String, Integer>> adShowCounterMap = null;
            // The expected shape is {adType: {adId: count}}. An adType whose value is not an
            // object gets an empty inner map. Malformed JSON throws in the constructor and leaves
            // the map null, so "ad_s" is left out.
            if (!TextUtils.isEmpty(adShowCounterJson)) {
                try {
                    JSONObject adShowCounterJsonObject = new JSONObject(adShowCounterJson);
                    adShowCounterMap = new HashMap<>();
                    for (Iterator<String> adNameIterator = adShowCounterJsonObject.keys(); adNameIterator.hasNext(); ) {
                        String adName = adNameIterator.next();
                        Map<String, Integer> adContent = new HashMap<>();
                        JSONObject adContentJsonObject = adShowCounterJsonObject.optJSONObject(adName);
                        if (adContentJsonObject != null) {
                            for (Iterator<String> adIdItemIterator = adContentJsonObject.keys(); adIdItemIterator.hasNext(); ) {
                                String adId = adIdItemIterator.next();
                                adContent.put(adId, adContentJsonObject.optInt(adId));
                            }
                        }
                        adShowCounterMap.put(adName, adContent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (adShowCounterMap != null) {
                item.put("ad_s", adShowCounterMap);
                // Sums all counts across ad types and ids. For example,
                // {"banner":{"a":2,"b":1},"video":{"c":4}} gives ad_s_count 7.
                int showCount = 0;
                for (Map<String, Integer> value : adShowCounterMap.values()) {
                    for (Integer v : value.values()) {
                        showCount += v;
                    }
                }
                item.put("ad_s_count", showCount);
            }

            if (ReportUtils.prefs == null) {
                ReportUtils.prefs = ReportCore.config.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            String adClickCounterJson = ReportUtils.prefs.getString("key_ad_click_counter_map", null);
            Map<String, Map<String, Integer>> adClickCounterMap = null;
            // Same parsing as the show counters, producing "ad_c" and "ad_c_count"; a malformed
            // value leaves both out.
            if (!TextUtils.isEmpty(adClickCounterJson)) {
                try {
                    JSONObject adClickCounterJsonObject = new JSONObject(adClickCounterJson);
                    adClickCounterMap = new HashMap<>();
                    for (Iterator<String> adNameIterator = adClickCounterJsonObject.keys(); adNameIterator.hasNext(); ) {
                        String adName = adNameIterator.next();
                        Map<String, Integer> adContent = new HashMap<>();
                        JSONObject adContentJsonObject = adClickCounterJsonObject.optJSONObject(adName);
                        if (adContentJsonObject != null) {
                            for (Iterator<String> adIdItemIterator = adContentJsonObject.keys(); adIdItemIterator.hasNext(); ) {
                                String adId = adIdItemIterator.next();
                                adContent.put(adId, adContentJsonObject.optInt(adId));
                            }
                        }
                        adClickCounterMap.put(adName, adContent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (adClickCounterMap != null) {
                item.put("ad_c", adClickCounterMap);
                int clickCount = 0;
                for (Map<String, Integer> value : adClickCounterMap.values()) {
                    for (Integer v : value.values()) {
                        clickCount += v;
                    }
                }
                item.put("ad_c_count", clickCount);
            }

            requestBody.add(item);

            ids.add(reportEvent.id);
        }

        if (ReportCore.config.isDebug()) {
            Log.i("FunReportSdk", "==========requestBody = " + requestBody);
        }
        // The request body is a JSON array with one item per event, in the order the cursor
        // returned the rows.
        JSONArray jsonArray = new JSONArray(requestBody);
        new HttpTask(requestUrl, jsonArray, new HttpTask.HttpCallback() {
            // On error the rows stay in the table. scheduleTask runs after 60 s and then waits the
            // usual 2 s, so the next attempt starts about 62 s later and resends these rows along
            // with any newer ones.
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ReportCore.config.isDebug()) {
                    Log.i("FunReportSdk", "===============onError errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
                // 请求失败，1 分钟后重试
                handler.postDelayed(scheduleTask, 60 * 1000);
            }

            @Override
            public void onResponse(JSONObject response) {
                //清理本地缓存数据
                SQLiteDatabase database = ReportDbHelper.getInstance(ReportCore.config.getContext()).getWritableDatabase();
                // All deletes share one transaction so the sent rows are removed together. Any
                // response that reaches onResponse counts as delivered, whatever its content.
                database.beginTransaction();
                for (Long id : ids) {
                    database.delete(ReportDbHelper.TABLE_EVENT, "_id = ?", new String[]{String.valueOf(id)});
                }
                database.setTransactionSuccessful();
                database.endTransaction();

                if (ReportCore.config.isDebug()) {
                    Log.i("FunReportSdk", "===============onResponse response = " + response);
                }
            }
        }).execute();
    }
}
