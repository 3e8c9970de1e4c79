/*
 * Wraps each call of an OkHttp client. At level NONE it only passes the request on. At BODY it
 * prepares the request text, waits for the response, and only then writes every line. isEncoded
 * and isPlainText decide, for each body, whether its text is shown or replaced by an omission
 * note. setLevel picks the level and returns the interceptor so it can be chained into a client
 * builder. If the call throws, the request lines and a failure line are logged, the exception is
 * rethrown and no TimedRequest is posted.
 */
package app.net2;

import app.analytics.TimedRequest;

import android.util.Log;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

import org.greenrobot.eventbus.EventBus;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Logs each call's request and response at BODY level to Log.d, and posts the same text, joined by
 * newlines, as a TimedRequest to the EventBus.
 */
public class LoggingInterceptor implements Interceptor {

    /**
     * Starts out null, which is not NONE, so an interceptor whose setLevel was never called logs
     * at full detail.
     */
    private LogLevel level;
    /**
     * Used when a body has no content type, or its type names no charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum LogLevel {
        NONE,
        BODY
    }

    /**
     * True only for an encoding this class cannot read. A missing header, identity and gzip give
     * false, since gzip response bodies are inflated further down; a value such as br gives true.
     */
    private static boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity") && !contentEncoding.equalsIgnoreCase("gzip");
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // At most 64 bytes are copied, enough for 16 code points of up to four bytes each, so
            // the sample only runs short if the body itself is shorter. A 10-byte body copies all
            // 10 bytes, and the loop stops once they are exhausted.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                // Tabs, newlines and other whitespace controls pass; any other control character,
                // such as a NUL byte, marks the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Nothing is built or buffered at NONE, the level every client made by HttpUtils sets.
        if (level == LogLevel.NONE)
            return chain.proceed(request);

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;
        String requestStartMessage;

        Connection connection = chain.connection();
        // connection is null for application interceptors, which is how every client in HttpUtils
        // adds this one, so the protocol is then left out.
        requestStartMessage = "--> " + request.method() + ' ' + request.url() + (connection != null ? " " + connection.protocol() : "");
        if (hasRequestBody) {
            // contentLength reports -1 when the size is unknown, which shows here as "(-1-byte
            // body)".
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }

        String requestContentType = "";
        String requestContentLength = "";
        String requestEnd = "";
        if (hasRequestBody) {
            if (requestBody.contentType() != null) {
                requestContentType = ("Content-Type: " + requestBody.contentType());
            }
            // With an unknown length this line stays empty, yet it is still logged below as a
            // blank line.
            if (requestBody.contentLength() != -1) {
                requestContentLength = ("Content-Length: " + requestBody.contentLength());
            }
        }
        // When no body text is logged, the END line takes the body line's place and requestEnd stays empty.
        String requestBodyMsg = "";
        if (!hasRequestBody) {
            requestBodyMsg = "--> END " + request.method();
        } else if (isEncoded(request.headers())) {
            requestBodyMsg = "--> END " + request.method() + " (encoded body omitted)";
        } else if (requestBody.isDuplex()) {
            requestBodyMsg = "--> END " + request.method() + " (duplex request body omitted)";
        } else {
            Buffer buffer = new Buffer();
            // The body is written into a local buffer whose text is read below; the request passed
            // to proceed is the same object.
            requestBody.writeTo(buffer);

            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            // A binary body leaves requestBodyMsg empty, and only the END line notes the omitted
            // size.
            if (isPlainText(buffer)) {
                requestBodyMsg = buffer.readString(charset);
                requestEnd = "--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)";
            } else {
                requestEnd = "--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)";
            }
        }

        // Timing covers chain.proceed up to the point it returns the response, not the body
        // buffering further down.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            // Logged here because the logging after the response is never reached when proceed
            // throws.
            Log.d("OkHttpInterceptor", requestStartMessage);
            if (hasRequestBody) {
                Log.d("OkHttpInterceptor", requestContentType);
                Log.d("OkHttpInterceptor", requestContentLength);
            }
            if (hasRequestBody) {
                if (requestBodyMsg.length() != 0) {
                    Log.d("OkHttpInterceptor", requestBodyMsg);
                }
                Log.d("OkHttpInterceptor", requestEnd);
            }
            Log.d("OkHttpInterceptor", "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // -1 means the server sent no length and shows as unknown-length; a typical start line
        // reads "<-- 200 OK", the URL, then "(35ms, 120-byte body)".
        long contentLength = responseBody.contentLength();
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";

        // The message is dropped when empty, as it is for HTTP/2 responses, which carry no reason
        // phrase.
        String responseStartMessage = "<-- " + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message()) + ' ' + response.request().url() + " (" + tookMs + "ms, " + bodySize + " body" + ')';

        // When no body text is logged, the END line takes the body line's place and responseEnd stays empty.
        String responseBodyMsg = "";
        String responseEnd = "";
        Headers headers = response.headers();

        // promisesBody is false, for example, for a HEAD request, so no body is read.
        if (!HttpHeaders.promisesBody(response)) {
            responseBodyMsg = "<-- END HTTP";
        } else if (isEncoded(response.headers())) {
            responseBodyMsg = "<-- END HTTP (encoded body omitted)";
        } else {
            BufferedSource source = responseBody.source();
            // The whole body is pulled into the source's own buffer, and every read below works on
            // a copy, so the caller can still read the body from the returned response.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.getBuffer();

            Long gzippedLength = null;
            if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                // gzippedLength keeps the compressed size, and a copy is inflated into a new
                // buffer, so the sizes and text below are of the plain body; 300 compressed bytes
                // might log as "(1200-byte, 300-gzipped-byte body)".
                gzippedLength = buffer.size();
                try (GzipSource gzippedResponseBody = new GzipSource(buffer.clone())) {
                    buffer = new Buffer();
                    buffer.writeAll(gzippedResponseBody);
                }
            }

            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (!isPlainText(buffer)) {
                // Binary bodies put their omission note in the body line and leave responseEnd
                // empty, which is still logged as a blank line.
                responseBodyMsg = "<-- END HTTP (binary " + buffer.size() + "-byte body omitted)";
            } else {
                // A declared length of 0 skips reading, so no body line is written, while
                // responseEnd still reports the buffered size.
                if (contentLength != 0) {
                    Buffer clone = buffer.clone();
                    responseBodyMsg = clone.readString(charset);
                }
                if (gzippedLength != null) {
                    responseEnd = "<-- END HTTP (" + buffer.size() + "-byte, " + gzippedLength + "-gzipped-byte body)";
                } else {
                    responseEnd = "<-- END HTTP (" + buffer.size() + "-byte body)";
                }
            }
        }
        // Request lines are written only now, just before the response lines, so both appear
        // together even though the request text was built before the call.
        Log.d("OkHttpInterceptor", requestStartMessage);
        if (hasRequestBody) {
            Log.d("OkHttpInterceptor", requestContentType);
            Log.d("OkHttpInterceptor", requestContentLength);
            if (requestBodyMsg.length() != 0) {
                Log.d("OkHttpInterceptor", requestBodyMsg);
            }
            Log.d("OkHttpInterceptor", requestEnd);
        }


        Log.d("OkHttpInterceptor", responseStartMessage);
        if (responseBodyMsg.length() != 0) {
            Log.d("OkHttpInterceptor", responseBodyMsg);
        }
        Log.d("OkHttpInterceptor", responseEnd);
        // Unlike the Log.d calls, which skip only empty body lines, this text also keeps the blank
        // lines of unset values, each ending in a newline.
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(requestStartMessage + "\n");
        if (hasRequestBody) {
            logBuilder.append(requestContentType + "\n");
            logBuilder.append(requestContentLength + "\n");
            if (requestBodyMsg.length() != 0) {
                logBuilder.append(requestBodyMsg + "\n");
            }
            logBuilder.append(requestEnd + "\n");
        }
        logBuilder.append(responseStartMessage + "\n");
        if (responseBodyMsg.length() != 0) {
            logBuilder.append(responseBodyMsg + "\n");
        }
        logBuilder.append(responseEnd + "\n");
        EventBus.getDefault().post(new TimedRequest(logBuilder.toString()));
        return response;
    }

    public LoggingInterceptor setLevel(LogLevel level) {
        // null falls back to NONE instead of leaving the level unset; returning this lets the call
        // sit inside a client builder, as HttpUtils uses it.
        if (null == level) {
            this.level = LogLevel.NONE;
            return this;
        }
        this.level = level;
        return this;
    }


}
