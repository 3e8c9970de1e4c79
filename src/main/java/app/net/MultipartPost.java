/*
 * Posts the fields added through addParam as a multipart/form-data body with HttpURLConnection and
 * returns the response text. upload writes one text/plain part per field between time-based
 * boundaries, reads the body only on status 200, and throws otherwise; streams and the connection
 * are released in its finally block.
 */
package app.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MultipartPost {

    HashMap formParams;

    public MultipartPost() {
        this.formParams = new HashMap();
    }

    public String upload(String urlString) throws Exception {

        String response = null;
        // The boundary is the current epoch milliseconds between five asterisks on each side, so
        // it differs between calls made in different milliseconds.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        DataOutputStream request;
        HttpURLConnection con;

        URL requestURL = new URL(urlString);
        con = (HttpURLConnection) requestURL.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        request = new DataOutputStream(con.getOutputStream());
        InputStream is = null;

        try {
            Set keyset = this.formParams.keySet();
            final String lineFeed = "\r\n";
            final String twoHyphens = "--";

            for (Iterator iterator = keyset.iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                Object value = this.formParams.get(key);

                // Each part is "--boundary", its headers, a blank line, the value and CRLF;
                // writeBytes writes only the low byte of each char, one byte per character.
                request.writeBytes(twoHyphens + boundary + lineFeed);
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineFeed);
                request.writeBytes("Content-Type: text/plain" + lineFeed);
                request.writeBytes(lineFeed);
                request.writeBytes((String)value);

                request.writeBytes(lineFeed);
            }
            // The closing delimiter adds "--" after the boundary to end the body.
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineFeed);

            // Asking for the response code sends the request body and waits for the reply.
            int responseCode = con.getResponseCode();
            is = con.getInputStream();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer stringBuffer = new StringBuffer();
                String line = "";
                String data = null;

                while ((line = input.readLine()) != null) {
                    stringBuffer.append(line);
                }
                data = stringBuffer.toString();
                is.close();
                con.disconnect();
                response = data;
            } else {
                // Any status other than 200 throws here, after which the finally block still
                // closes the streams.
                throw new Exception("Non ok response returned");
            }
            request.flush();
            request.close();
        } finally {
            // The nested finally makes disconnect run even if closing a stream throws.
            try {
                request.close();
                if (is != null) {
                    is.close();
                }
            } finally {
                con.disconnect();
            }
        }
        return response;
    }

    public void addParam(String key, String value) {
        this.formParams.put(key, value);
    }

}
