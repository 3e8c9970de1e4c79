/*
 * Uploads one image file as a multipart POST and passes the server's reply text to a
 * PhoneListener. The constructor puts a JSON object of type, ids, wid and stop into the query
 * string of the upload URL. doInBackground opens the file and calls postMultipart, which writes a
 * single form part and reads the reply. Any failure becomes an empty string, so the callback
 * receives "" on error.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.GlobalState;

public class PhotoUploadTask extends AsyncTask<String, Void, String> {
    private PhoneListener callback;
    private File f;

    String url;

    /**
     * Uri.encode escapes the JSON text so that its braces, quotes and commas travel as one query
     * parameter value. The GlobalState values are captured when the task is built, not when it
     * runs.
     */
    public PhotoUploadTask(File f, PhoneListener callback, String wid, String stop) throws JSONException {
        this.callback = callback;
        this.f = f;
        JSONObject sendJson = new JSONObject();
        sendJson.put("type", "receipt");
        sendJson.put("id", GlobalState.gprsNo);
        sendJson.put("wid", wid);
        sendJson.put("stop", stop);
        sendJson.put("mvpn", GlobalState.driverMvpn);
        url = "http://apppic.upload.example:8002/uploadapi/api/photo/uploadpic?json=" + Uri.encode(sendJson.toString());
    }

    /**
     * The file stream is closed in finally whether the upload succeeds or throws. Any exception
     * from postMultipart, including a non-OK status, is printed and turns into "".
     */
    protected String uploadFile(String... args) {
        FileInputStream fs = null;
        try {

            fs = new FileInputStream(f);

            return postMultipart(url, fs);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    /**
     * Builds the multipart body by hand: an opening boundary line, the part headers, a blank line,
     * the raw file bytes, a CRLF and then the closing boundary. It throws for any status other
     * than 200 or 201.
     */
    public String postMultipart(String url, FileInputStream fis) throws Exception {

        // 1' parameter értékek letárolása
        String attachmentName = "img_upload";
        String attachmentFileName = "1.png";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The timestamp makes the boundary differ from one upload to the next. The server splits
        // the body on this string, so it has to be absent from the file bytes.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        // 2' fájl tartalmának beolvasása
        int bytesAvailable = (int) fis.getChannel().size();
        byte[] bufferData = new byte[bytesAvailable];
        BufferedInputStream bis = new BufferedInputStream(fis);
        bis.read(bufferData, 0, bytesAvailable);

        // 3' http kapcsolat előkészítése
        URL urlObject = new URL(app.net2.HttpUtils.toBackend(url));
        HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // 4' data küldése
        DataOutputStream dos = null;
        InputStream is = null;
        try {
        dos = new DataOutputStream(conn.getOutputStream());
        dos.writeBytes(twoHyphens + boundary + crlf);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
        dos.writeBytes("Content-Type: image/jpeg" + crlf);
        dos.writeBytes("Content-Transfer-Encoding: binary" + crlf);
        dos.writeBytes(crlf);
        dos.write(bufferData, 0, bytesAvailable);
        dos.writeBytes(crlf);
        // The closing delimiter is the boundary with two hyphens on both sides, which tells the
        // server that no parts follow.
        dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

        // 5' válasz
        is = conn.getInputStream();
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
            throw new Exception("Non ok response returned");
        }

        // 6' válasz szöveges beolvasása
        String line;
        StringBuffer response = new StringBuffer();
        // readLine strips the line endings and the lines are appended with nothing between them,
        // so line breaks in the reply are lost.
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        while ((line = rd.readLine()) != null) {
            response.append(line);
        }

        // 8' jöjjön vissza a válasz
        return response.toString();
        } finally {
            // 7' kész, takarítás, zárás
            try {
                // The streams are closed first, and disconnect sits in an inner finally so it
                // still runs if closing throws.
                if (is != null) is.close();
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            } finally {
                conn.disconnect();
            }
        }
    }

    @Override
    protected String doInBackground(String... args) {
        return uploadFile(args);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

}
