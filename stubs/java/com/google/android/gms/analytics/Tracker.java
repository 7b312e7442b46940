// Stand-in for Play services' analytics Tracker, under the short names the SDK calls: keeps its settings, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    boolean exceptionReporting;
    boolean verbose;
    String appVersion;

    Tracker() {
    }

    /** enableExceptionReporting */
    public void a(boolean enable) {
        exceptionReporting = enable;
    }

    /** the verbose-log flag */
    public void b(boolean enable) {
        verbose = enable;
    }

    /** setAppVersion */
    public void a(String version) {
        appVersion = version;
    }

    /** send: no analytics host is reached, the hit is dropped. */
    public void a(Map<String, String> hit) {
    }
}
