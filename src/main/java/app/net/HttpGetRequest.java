/*
 * Sends a blocking GET with HttpURLConnection to a base URL plus query parameters added through
 * addParam, and returns the response body as one string. execute opens a fresh connection on each
 * call, stores it and its stream on the object, and closes both before returning.
 */
package app.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HttpGetRequest {
    private static final String TAG = "d";
    String url;
    HashMap params;
    URL parsedUrl;
    HttpURLConnection connection;
    InputStream inputStream;
    int connectTimeout = 5000;
    int readTimeout = 15000;

    public HttpGetRequest(String url) {
        this.url = url;
        this.params = new HashMap();
    }

    /**
     * Joins pairs as key=value separated by &, in the HashMap's unspecified iteration order,
     * inserting keys and values as given, so {a=1,b=2} may give "b=2&a=1".
     */
    private String buildQuery(HashMap params)
    {
        String out = new String();
        boolean first = true;

        Set keyset = params.keySet();

        for (Iterator iterator = keyset.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            String value = (String) params.get(key);

            if (!first) {
                out += "&";
            }

            out += key + "=" + value;
            first = false;
        }
        return out;
    }

    public void addParam(String key, String value)
    {
        this.params.put(key, value);
    }

    /**
     * Unlike execute, this appends "?" even when there are no parameters.
     */
    public String getFullUrl() {
        String query = buildQuery(this.params);
        return this.url + "?" + query;
    }

    public String execute() throws IOException
    {
        String fullUrl = url;
        if (this.params.size() != 0) {
            String query = buildQuery(this.params);
            fullUrl += "?" + query;
        }

        Log.d(TAG, fullUrl);

        parsedUrl = new URL(app.net2.HttpUtils.toBackend(fullUrl));
        connection = (HttpURLConnection) parsedUrl.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        connection.connect();

        StringBuilder sb = new StringBuilder();
        // Only a 200 response has its body read; lines are concatenated without their line breaks,
        // and any other status that still opens a stream yields "". The finally block closes the
        // stream and disconnects whether or not reading succeeds.
        final int responseCode = connection.getResponseCode();
        inputStream = connection.getInputStream();
        try {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    sb.append(line);
                }
            }
        } finally {
            inputStream.close();
            connection.disconnect();
        }

        return sb.toString();
    }

}
