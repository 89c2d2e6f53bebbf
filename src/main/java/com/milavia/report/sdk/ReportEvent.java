/*
 * Holds one stored event row: its database id, key, millisecond timestamp and extras map, which is
 * null when no extras were stored.
 */
package com.milavia.report.sdk;

import java.util.Map;

public class ReportEvent {
    public long id;
    public String key;
    public long timestamp;
    public Map<String, Object> extras;

    public ReportEvent(long id, String key, long timestamp, Map<String, Object> extras) {
        this.id = id;
        this.key = key;
        this.timestamp = timestamp;
        this.extras = extras;
    }
}
