package app.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.net2.HttpUtils;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP call: a GET of the url, or, once params or file parts are set, a POST of them as
 * multipart/form-data. execute returns the response text, which getResponse keeps; a failed call
 * throws unchecked.
 */
public class MultipartRequest {

    public static class FilePart {
        final String fileName;
        final File file;
        final String mimeType;

        public FilePart(String fileName, File file, String mimeType) {
            this.fileName = fileName;
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    private String url;
    private Map<String, String> params;
    private Map<String, FilePart> fileParts;
    private boolean multipart = false;
    private String response;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(Map<String, String> params, Map<String, FilePart> fileParts) {
        this.params = params;
        this.fileParts = fileParts;
        this.multipart = true;
    }

    public void post(Map<String, String> params, Map<String, FilePart> fileParts) {
        setParams(params, fileParts);
    }

    public String execute() {
        Request.Builder builder = new Request.Builder().url(url);
        if (multipart) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> p : params.entrySet()) {
                    body.addFormDataPart(p.getKey(), p.getValue());
                }
            }
            if (fileParts != null) {
                for (Map.Entry<String, FilePart> f : fileParts.entrySet()) {
                    FilePart part = f.getValue();
                    body.addFormDataPart(f.getKey(), part.fileName,
                            RequestBody.create(part.file, MediaType.parse(part.mimeType)));
                }
            }
            builder.post(body.build());
        }
        try (Response r = HttpUtils.getClient().newCall(builder.build()).execute()) {
            response = r.body() != null ? r.body().string() : "";
            return response;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getResponse() {
        return response;
    }
}
