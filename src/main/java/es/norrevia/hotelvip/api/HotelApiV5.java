/*
 * Client for the port-8080 API, in which each operation name is a path segment. Read operations go
 * through requestGet as GET requests with a URL-encoded query. saveCheckinData goes through
 * postMultipart, which sends a multipart/form-data body with text fields and image parts. Both
 * transports use 60-second timeouts, accept only HTTP 200, log any failure and return null instead
 * of throwing. Each public method sets lastRequestCode before its request. parseResultCode reads
 * the numeric result code from a JSON reply and returns -1 when it cannot find one.
 */
package es.norrevia.hotelvip.api;

import android.util.Log;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.hotelvip.utils.PayloadCodec;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("all")
public class HotelApiV5 {
    private static final String TAG = "b";
    private int lastRequestCode = 0;
    private static int baseId = 62000;

    /**
     * Same flow as the earlier GET helper, except that buildQuery here omits null-valued
     * parameters. Optional arguments such as lat and lon simply disappear from the URL.
     */
    private String requestGet(String op, Map<String, Object> params) {
        String apiResponse = null;
        HttpURLConnection urlConnection = null ;
        InputStream in = null;
        BufferedReader reader = null;
        URL url;

        try {
            // Construir la url con los parametros
            Map<String, Object> query = defaultParams();
            // Caller entries override defaults with the same key. checkUser("abc") sends token=abc
            // instead of the default token, and a null caller token replaces the default and is
            // then omitted by buildQuery, so no token is sent at all.
            query.putAll(params);
            String fullOp = "http://app.backend.example:8080/apiv5/" + op + "?" + buildQuery(query);
            url = new URL(fullOp);
            // The query carries access tokens, so only the operation is logged
            Log.i(TAG, op);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }

                apiResponse = buffer.toString();
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return apiResponse;
    }

    /**
     * Writes each non-null post field and then each file as a part separated by the fixed
     * boundary, and returns the body text of a 200 reply or null on any failure. defaultParams is
     * not used here, so only the caller's fields are sent.
     */
    private String postMultipart(String op, Map<String, Object> post, Map<String, Map<String, String>> files) {
        HttpURLConnection urlConnection = null;
        String apiResponse = null;
        InputStream in = null;
        String boundary = "*****";
        URL url;
        try {
            String fullOp = "http://app.backend.example:8080/apiv5/" + op;
            url = new URL(fullOp);
            // The URL has no query string, so the whole address is logged.
            Log.i(TAG, fullOp);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            // The boundary declared here must match every delimiter written below, or the server
            // cannot split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary + ";charset=utf-8");
            urlConnection.connect();

            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

            if (post != null && post.size() > 0) {
                for (String key : post.keySet()) {
                    Object objValue = post.get(key);
                    // Null values produce no part at all.
                    if (objValue != null) {
                        String value = objValue.toString();
                        // Together with the next replacement, every '\n' is removed from the
                        // value, so "line1\nline2" is sent as "line1line2"; '\r' characters are
                        // kept.
                        if (value.startsWith("\n")) {
                            value = value.replace("\n", "");
                        }
                        value = value.replaceAll("\n", "");
                        request.writeBytes("--" + boundary + "\r\n");
                        // writeBytes writes only the low byte of each char, so keys and filenames
                        // in part headers must be ASCII; field values are written as UTF-8 bytes
                        // instead.
                        request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
                        request.write(value.getBytes("UTF-8"));
                        request.writeBytes("\r\n");
                    }
                }
            }

            if (files != null && files.size() > 0) {
                for (String key : files.keySet()) {
                    // Each file map is read for the keys "filename", "mimetype" and "data". A
                    // missing filename or mimetype shows up as the text "null" in the header.
                    Map<String, String> file = files.get(key);

                    request.writeBytes("--" + boundary + "\r\n");
                    request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + file.get("filename") + "\"" + "\r\n");
                    request.writeBytes("Content-Type: " + file.get("mimetype") + "\r\n\r\n");
                    // The stored "data" string is passed through PayloadCodec.decode and then
                    // PayloadCodec.toBytes, and the resulting bytes are written raw as the part
                    // content.
                    request.write(PayloadCodec.toBytes(PayloadCodec.decode(file.get("data"))));
                    request.writeBytes("\r\n");
                }
            }

            // The closing delimiter "--*****--" must follow all parts, since it marks the end of
            // the multipart body.
            request.writeBytes("--" + boundary + "--" + "\r\n");
            request.flush();
            // The body has to be complete and closed before getResponseCode sends the request and
            // waits for the reply.
            request.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }

                apiResponse = buffer.toString();
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return apiResponse;
    }

    /**
     * Skips null values, and the first flag flips only when a pair is written, so {a=null, b=1}
     * gives "b=1" with no leading '&'.
     */
    private String buildQuery(Map<String, Object> query) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            if (entry.getValue() != null) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        }

        return result.toString();
    }

    /**
     * A new map per call. The Integer platform value is sent as "2" through toString in
     * buildQuery.
     */
    private Map<String, Object> defaultParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "YOUR_API_TOKEN");
        params.put("app", "YOUR_APP_ID");
        params.put("platform", 2);
        params.put("version", "5");

        return params;
    }

    /**
     * A null hotelid is omitted from the query instead of failing.
     */
    public String getHotelInformation(Long hotelid) {
        lastRequestCode = 5200;
        Map<String, Object> params = new HashMap<>();
        params.put("hotelid", hotelid);

        return requestGet("getHotelInformation", params);
    }

    /**
     * The token parameter replaces the default token entry of the same name.
     */
    public String checkUser(String token) {
        lastRequestCode = 6001;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);

        return requestGet("checkUser", params);
    }

    /**
     * Shares request code 6001 with checkUser.
     */
    public String updateUserToken(String token, String firid, String devicetoken) {
        lastRequestCode = 6001;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("firid", firid);
        params.put("devicetoken", devicetoken);

        return requestGet("updateUserToken", params);
    }

    public String queryFindHotel(String search) {
        lastRequestCode = 5102;
        Map<String, Object> params = new HashMap<>();
        params.put("search", search);

        return requestGet("queryFindHotel", params);
    }

    /**
     * Sends the text fields as form parts and the images as file parts in one multipart POST. Null
     * text fields are skipped by postMultipart. Each image map needs the filename, mimetype and
     * data keys that postMultipart reads.
     */
    public String saveCheckinData(String token, String xml, String doctype, String docexpeditor, String docid,
                                  String docnumber, String docmodel, String docexpiry, String nationality,
                                  String name, String surname1, String surname2, String birthdate, String sex,
                                  String address, String city, String state, String globalscore, String facescore,
                                  Map<String, String> image1, Map<String, String> image2, Map<String, String> imagephoto,
                                  Map<String, String> imagesignature, String guestCode) {
        lastRequestCode = 5900;

        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("xml", xml);
        params.put("doctype", doctype);
        params.put("docexpeditor", docexpeditor);
        params.put("docid", docid);
        params.put("docnumber", docnumber);
        params.put("docmodel", docmodel);
        params.put("docexpiry", docexpiry);
        params.put("nationality", nationality);
        params.put("name", name);
        params.put("surname1", surname1);
        params.put("surname2", surname2);
        params.put("birthdate", birthdate);
        params.put("sex", sex);
        params.put("address", address);
        params.put("city", city);
        params.put("state", state);
        params.put("globalscore", globalscore);
        params.put("facescore", facescore);
        params.put("guestcode", guestCode);

        Map<String, Map<String, String>> files = new HashMap<>();
        // A null image adds no part, so the server receives only the images that were supplied,
        // each under its fixed part name.
        if (image1 != null) {
            files.put("image1cut", image1);
        }
        if (image2 != null) {
            files.put("image2cut", image2);
        }
        if (imagephoto != null) {
            files.put("imagephoto", imagephoto);
        }
        if (imagesignature != null) {
            files.put("imagesignature", imagesignature);
        }

        return postMultipart("saveCheckinData", params, files);
    }

    /**
     * Unlike saveCheckinData this is a GET, so values and comments travel URL-encoded in the query
     * string.
     */
    public String savePolls(String token, String pollid, String values, String comments) {
        lastRequestCode = 5402;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("pollid", pollid);
        params.put("values", values);
        params.put("comments", comments);

        return requestGet("savePolls", params);
    }

    public String getInfoMarker(String markerid, String type, String hid) {
        lastRequestCode = 5241;
        Map<String, Object> params = new HashMap<>();
        params.put("markerid", markerid);
        params.put("hid", hid);
        params.put("type", type);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("getInfoMarker", params);
    }

    public String getOpenDoorOnityKey(String token, String firebaseid) {
        lastRequestCode = 5800;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("firid", firebaseid);

        return requestGet("getOpenDoorOnityKey", params);
    }

    /**
     * values must be non-null, since values.toString() throws NullPointerException before the
     * request. A null pollid is just omitted.
     */
    public String savePollsPersonal(String token, Long pollid, Long values, String comments) {
        lastRequestCode = 5401;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("pollid", pollid);
        params.put("values", values.toString());
        params.put("comments", comments);

        return requestGet("savePollsPersonal", params);
    }

    public String getPollsPersonal(String hid) {
        lastRequestCode = 5400;
        Map<String, Object> params = new HashMap<>();
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("getPollsPersonal", params);
    }

    /**
     * The code is sent to the guestCodeIn operation.
     */
    public String guestCheckIn(String code) {
        lastRequestCode = 5000;
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);

        return requestGet("guestCodeIn", params);
    }

    public String getHotelClub(String hid) {
        lastRequestCode = 5502;
        Map<String, Object> params = new HashMap<>();
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("getHotelClub", params);
    }

    public String getHotelDiary(String hid) {
        lastRequestCode = 5500;
        Map<String, Object> params = new HashMap<>();
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("getHotelDiary", params);
    }

    public String getCityDiary(String hid) {
        lastRequestCode = 5501;
        Map<String, Object> params = new HashMap<>();
        params.put("hid", hid);
        params.put("lang", HotelvipApp.getInstance().getSavedLanguage());

        return requestGet("getCityDiary", params);
    }

    public String getCheckins(String token) {
        lastRequestCode = 6003;
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);

        return requestGet("getCheckins", params);
    }

    /**
     * The search text is sent under the key "id". A null latitude or longitude is dropped on its
     * own, so one coordinate can be sent without the other.
     */
    public String getHotelsSearch(String type, String text, Double mylatitude, Double mylongitude) {
        lastRequestCode = 5103;
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("id", text);
        params.put("lat", mylatitude);
        params.put("lon", mylongitude);

        return requestGet("getHotelsSearch", params);
    }

    /**
     * Expects a reply shaped like {"r":{"c":0}} and returns c, 0 in that example. A null response
     * from a failed request, invalid JSON, or a missing "r" or "c" ends in the catch and yields
     * -1.
     */
    public int parseResultCode(String apiResponse) {
        try {
            JSONObject moduleResult = new JSONObject(apiResponse);
            JSONObject r = moduleResult.getJSONObject("r");
            return r.getInt("c");
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return -1;
    }

}
