package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Answers SDK's share event: holds the attributes that Answers logs.
 */
public class ShareEvent {
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public ShareEvent putMethod(String method) {
        mAttributes.put("method", method);
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        mAttributes.put("contentType", contentType);
        return this;
    }

    Map<String, Object> getAttributes() {
        return mAttributes;
    }
}
