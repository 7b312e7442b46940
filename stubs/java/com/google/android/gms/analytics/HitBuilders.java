// Stand-in for Play services' analytics HitBuilders: the event builder under the short names the SDK calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        /** setCategory */
        public EventBuilder a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** setAction */
        public EventBuilder b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** setLabel */
        public EventBuilder c(String label) {
            hit.put("&el", label);
            return this;
        }

        /** setValue */
        public EventBuilder a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
