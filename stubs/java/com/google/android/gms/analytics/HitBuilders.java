package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders, which no registry serves: an event hit as a map.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
