package com.weldero.mobile.android.models;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * One notification from the gateway, received by push or by the notifications poll. Its Bundle
 * form (keys "seqNo" as a numeric string, "title", "body", "message", "appName", "target",
 * "read") travels in broadcasts and as the "notify_bundle" extra.
 */
public class NotificationDataModel {

    public Long seqNo = null;
    public String title = null;
    public String body = null;
    /** JSON text, e.g. {"url":"..."} or an admin action {"action":"wipe",...}. */
    public String message = null;
    public String appName = null;
    public String target = null;
    public boolean read = false;

    public NotificationDataModel(Bundle bundle) {
        seqNo = parseSeqNo(bundle.get("seqNo"));
        title = bundle.getString("title");
        body = bundle.getString("body");
        message = bundle.getString("message");
        appName = bundle.getString("appName");
        target = bundle.getString("target");
        Object isRead = bundle.get("read");
        read = isRead != null && Boolean.parseBoolean(isRead.toString());
    }

    /** Reads one item of the GET /v3/admin/notifications array. */
    public NotificationDataModel(JSONObject json) {
        seqNo = parseSeqNo(json.opt("seqNo"));
        title = optString(json, "title");
        body = optString(json, "body");
        message = optString(json, "message");
        appName = optString(json, "appName");
        target = optString(json, "target");
        read = json.optBoolean("read", false);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (seqNo != null) {
            bundle.putString("seqNo", seqNo.toString());
        }
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putString("message", message);
        bundle.putString("appName", appName);
        bundle.putString("target", target);
        bundle.putString("read", String.valueOf(read));
        return bundle;
    }

    private static Long parseSeqNo(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String optString(JSONObject json, String key) {
        // A nested object (e.g. "message" sent as JSON rather than text) is kept as its text.
        return json.isNull(key) ? null : json.opt(key).toString();
    }
}
