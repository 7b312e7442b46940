package com.sydavo.ble;

/**
 * Names used in the framework's error messages.
 */
final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The last path segment of the request's URL, without any query: ".../Sync?x=1" gives
     * "Sync". An empty string when there is no URL.
     */
    public static String extractEndpointName(HttpResponse response) {
        String url = response != null && response.getRequest() != null ? response.getRequest().getUrl() : null;
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
