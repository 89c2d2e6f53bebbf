/*
 * SQLite storage for queued report events. There is one table, and each row holds an
 * auto-increment id, a non-null event key, optional extras as JSON text and a millisecond
 * timestamp. ReportUploader gets the shared instance from getInstance, inserts rows, and deletes
 * them by id once an upload gets a response.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 上报数据存储的数据库
 */
public class ReportDbHelper extends SQLiteOpenHelper {

    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "fun_report_sdk_v2.db";

    /**
     * 数据库版本号
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 上报事件
     */
    static final String TABLE_EVENT = "report_event";
    /**
     * 上报事件 Key
     */
    static final String TABLE_FIELD_EVENT_KEY = "event_key";
    /**
     * 上报事件时的额外事件
     */
    static final String TABLE_FIELD_EVENT_EXTRA_EVENTS = "event_extra_events";
    /**
     * 上报事件时的毫秒级时间戳
     */
    static final String TABLE_FIELD_EVENT_TIMESTAMP = "event_timestamp";

    public static volatile ReportDbHelper instance;

    /**
     * Double-checked locking on the volatile field creates one helper per process; any context
     * passed on a later call is ignored.
     */
    public static ReportDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportDbHelper.class) {
                if (instance == null) {
                    instance = new ReportDbHelper(context);
                }
            }
        }
        return instance;
    }

    public ReportDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENT +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                "," +
                TABLE_FIELD_EVENT_KEY + " TEXT NOT NULL " +
                "," +
                TABLE_FIELD_EVENT_EXTRA_EVENTS + " TEXT " +
                "," +
                TABLE_FIELD_EVENT_TIMESTAMP + " LONG" +
                ")");
    }

    /**
     * Empty, so raising DATABASE_VERSION would leave the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
