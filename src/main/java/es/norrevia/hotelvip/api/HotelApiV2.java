/*
 * Builds GET requests against one PHP endpoint on the backend, with a separate public method for
 * each operation, and returns the raw response body as text. Each public method records a code in
 * lastRequestCode and fills an operation-specific parameter map. It then passes that map to
 * requestGet, which merges it over defaultParams, encodes it with buildQuery and reads the reply.
 * Any network, status or encoding failure inside requestGet is logged and turned into a null
 * result rather than thrown. The three static helpers only build image addresses and do no network
 * work.
 */
package es.norrevia.hotelvip.api;

import android.util.Log;

import es.norrevia.hotelvip.HotelvipApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all")
public class HotelApiV2 {
    private static final String TAG = "a";
    /**
     * Per-instance marker that each public request method overwrites before calling requestGet; it
     * stays 0 until the first such call.
     */
    private int lastRequestCode = 0;

    /**
     * Returns null for a null or empty hid; otherwise hid is inserted into the path as given,
     * without URL encoding.
     */
    public static String getHotelImageUrl(String hid) {
        return (hid != null && !hid.isEmpty()) ? "http://app.backend.example/app/img/hotels/" + hid + "/myhotel/myhotel.jpg" : null;
    }

    public static String getHotelLogoUrl(String hid) {
        return (hid != null && !hid.isEmpty()) ? "http://app.backend.example/app/img/hotels/" + hid + "/logo.png" : null;
    }

    public static String getBookRoomImageUrl(String hid) {
        return (hid != null && !hid.isEmpty()) ? "http://app.backend.example/app/img/hotels/" + hid + "/bookroom.jpg" : null;
    }

    /**
     * Only the query string is URL-encoded; service is appended to the base path as given. The
     * result is null for an exception, a non-200 status or an encoding error, because all of them
     * are caught below. On success it is the body text.
     */
    private String requestGet(String service, Map<String, Object> params) {
        String apiResponse = null;
        HttpURLConnection urlConnection = null ;
        InputStream in = null;
        BufferedReader reader = null;
        URL url;

        try {
            // Construir la url con los parametros
            Map<String, Object> query = defaultParams();
            // putAll runs after the defaults are created, so a caller key with the same name as a
            // default replaces that default value.
            query.putAll(params);
            String fullService = "http://app.backend.example/app/" + service + "?" + buildQuery(query);
            url = new URL(fullService);
            // The query carries access tokens, so only the service is logged
            Log.i(TAG, service);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Each timeout is 3000 ms, so a slow backend makes the request fail and return null
            // after about three seconds per phase.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Only status 200 is accepted; any other code, including other 2xx codes, raises the
            // IOException below, which the catch turns into a null result.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops each line terminator and a '\n' is appended in its place, so a
                // body "a\r\nb" comes back as "a\nb\n". An empty body yields "".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }

                apiResponse = buffer.toString();
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is released even when the status
            // check throws.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return apiResponse;
    }

    /**
     * Joins key=value pairs with '&' and UTF-8 URL-encodes both sides, so a hid of "a b" is sent
     * as hid=a+b. Pair order follows HashMap iteration, not insertion order. A null value makes
     * toString throw, which requestGet catches and turns into a null result.
     */
    private String buildQuery(Map<String, Object> query) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * A new map on every call keeps each request's parameters from leaking into the next request.
     */
    private Map<String, Object> defaultParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "YOUR_API_TOKEN");
        params.put("app", "YOUR_APP_ID");
        params.put("version", "2");

        return params;
    }

    /**
     * zoneId and op must be non-null: zoneId.toString() and the string switch both throw
     * NullPointerException here, before requestGet, so that exception reaches the caller instead
     * of becoming null.
     */
    public String getTourist(String op, Long zoneId, Double mylatitude, Double mylongitude) {
        // Any category the switch below does not match keeps this value.
        lastRequestCode = 221;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getTourist");
        params.put("category", op);
        params.put("id_zone", zoneId.toString());
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());
        if (mylatitude != null && mylongitude != null) {
            // Built only when both coordinates are present. For 40.4 and -3.7 it gives
            // {"mylatitude": 40.4, "mylongitude": -3.7}, which buildQuery then URL-encodes.
            String pos = "{\"mylatitude\": " + mylatitude.toString() + ", \"mylongitude\": " + mylongitude.toString() + "}";
            params.put("myposition", pos);
        }
        // Known categories get their own request code
        switch (op) {
            case "places":
                lastRequestCode = 230;
                break;
            case "museums":
                lastRequestCode = 231;
                break;
            case "curiosidades":
                lastRequestCode = 232;
                break;
            case "alrededores":
                lastRequestCode = 233;
                break;
        }

        return requestGet("apiv2.php", params);
    }

    public String getPlace(String placeId, Long zoneId) {
        lastRequestCode = 234;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getPlace");
        params.put("placeId", placeId);
        // A null zoneId throws NullPointerException here, before any request is made.
        params.put("id_zone", zoneId.toString());
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getRoomServices(String hid) {
        lastRequestCode = 610;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getRoomServices");
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getShop(String hid) {
        lastRequestCode = 600;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getShop");
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getRating(String hid) {
        lastRequestCode = 500;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getRating");
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getMyhotel(String hid) {
        lastRequestCode = 110;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getMyhotel");
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getMyhotelSub(String hid, String idmyhotel) {
        lastRequestCode = 111;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getMyhotelSub");
        params.put("hid", hid);
        params.put("idmyhotel", idmyhotel);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getAroundPlace(String placeId) { // id, lang
        lastRequestCode = 212;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getAroundPlace");
        params.put("id", placeId);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    /**
     * A null hid throws NullPointerException from toString() before the request.
     */
    public String updateUserHotel(Long hid, String fuid) {
        lastRequestCode = 102;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "updateUserHotel");
        params.put("id_hotel", hid.toString());
        params.put("uid_firebase", fuid);

        return requestGet("apiv2.php", params);
    }

    /**
     * The Long arguments are stored unconverted and stringified in buildQuery. A null hid, zoneId
     * or section therefore yields a null return, not an exception.
     */
    public String getAround(Long section, Long hid, Long zoneId, Double mylatitude, Double mylongitude) {
        lastRequestCode = 211;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getAround");
        params.put("idmyhotel", hid);
        params.put("id_zone", zoneId);
        params.put("section", section);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());
        if (mylatitude != null && mylongitude != null) {
            String pos = "{\"mylatitude\": " + mylatitude.toString() + ", \"mylongitude\": " + mylongitude.toString() + "}";
            params.put("myposition", pos);
        }

        return requestGet("apiv2.php", params);
    }

    /**
     * Uses the same request code as getTourist.
     */
    public String getInterestings(Long zoneId) {
        lastRequestCode = 221;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getInterestings2");
        params.put("id_zone", zoneId.toString());
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

    public String getMarkers(Long hotelId, String hid, Long zoneId) {
        lastRequestCode = 240;
        Map<String, Object> params = new HashMap<>();
        params.put("op", "getMarkers");
        params.put("id_hotel", hotelId);
        params.put("hid", hid);
        // The Integer 1 is sent as "1".
        params.put("around", 1);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("apiv2.php", params);
    }

}
