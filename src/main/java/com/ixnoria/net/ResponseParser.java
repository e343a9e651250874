/*
 * Performs the HTTP exchange behind HttpClient.request. A GET sends the parameters in the query
 * string, and every other method sends them as a form-encoded POST body. The body is read from the
 * input stream, or from the error stream when that fails.
 */
package com.ixnoria.net;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
    private static final String TAG = ResponseParser.class.getSimpleName();

    // The "data" parameter is always written last
    private static String buildQuery(final Bundle parameters) {
        // A null bundle yields an empty string, so a GET URL then ends in a bare "?".
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        boolean dataMoved = false;
        String dataTemp = "";
        String dataKeyTemp = "";
        for (String key : parameters.keySet()) {
            // Matched case-insensitively. When several keys match, only the last one seen is kept.
            // Parameters a=1, data=x and b=2 give "a=1&b=2&data=x", though the other keys follow
            // the bundle's own iteration order.
            if (key.equalsIgnoreCase("data")) {
                dataKeyTemp = key;
                dataTemp = parameters.getString(key);
                dataMoved = true;
            } else {
                if (first) first = false;
                else sb.append("&");
                // The one-argument URLEncoder.encode uses the platform default charset.
                sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.getString(key)));
            }
        }
        if (dataMoved) {
            // No separator is added when the data pair is the only parameter.
            if (!first) sb.append("&");
            sb.append(URLEncoder.encode(dataKeyTemp) + "=" + URLEncoder.encode(dataTemp));
        }
        return sb.toString();
    }

    public static String request(final String url, final String httpMethod,
                                 final Bundle parameters) throws MalformedURLException, IOException {
        HttpURLConnection conn = null;
        String response;
        String userAgent = System.getProperties().getProperty("http.agent");
        String urlStr = url;
        if (httpMethod.equals("GET")) {
            urlStr = urlStr + "?" + buildQuery(parameters);
        }
        URL urlObj = new URL(urlStr);
        conn = (HttpURLConnection) urlObj.openConnection();
        try {
            conn.setRequestProperty("User-Agent", userAgent);
            // Any method other than "GET", such as "PUT", is sent as POST. The timeouts below
            // apply only on this path.
            if (!httpMethod.equals("GET")) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setUseCaches(true);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.connect();
                BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
                bos.write(buildQuery(parameters).getBytes());
                bos.flush();
                bos.close();
            }

            try {
                // HttpURLConnection throws here for error statuses such as 404. The error body
                // read below is then returned like a normal response, so callers see no exception.
                InputStream instream = conn.getInputStream();
                response = readStream(instream);
            } catch (Exception e) {
                // Fall back to the body of the error stream
                try {
                    InputStream errorStream = conn.getErrorStream();
                    response = readStream(errorStream);
                } catch (Exception ex) {
                    // If reading the error stream also fails, for example when there is none, that
                    // exception's message becomes the response, which may be null.
                    response = ex.getMessage();
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return response;
    }

    private static String readStream(InputStream stream)
            throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream),
                1024);
        // readLine strips line terminators, so a multi-line body is joined with no separators.
        for (String str = reader.readLine(); str != null; str = reader.readLine()) {
            response.append(str);
        }
        stream.close();
        return response.toString();
    }

    public static JSONObject parseJson(final String response) throws JSONException {
        // Throws JSONException when the text is not a single JSON object, such as an error message
        // or an array.
        return new JSONObject(response);
    }
}
