package com.sydavo.ble;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One reply of the sync server, with the request it answers. Header names are matched without
 * regard to case. The body is the raw bytes, or null when the reply had none.
 */
final class HttpResponse {

    static final class Request {
        private final String method;
        private final String url;

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Request request;
    private final int statusCode;
    private final HashMap<String, String> headers = new HashMap<>();
    private final byte[] body;

    HttpResponse(Request request, int statusCode, Map<String, String> headers, byte[] body) {
        this.request = request;
        this.statusCode = statusCode;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null) {
                this.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue());
            }
        }
        this.body = body;
    }

    public Request getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public Object getBody() {
        return body;
    }
}
