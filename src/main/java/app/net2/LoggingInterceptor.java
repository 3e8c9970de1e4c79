package app.net2;

import app.analytics.TimedRequest;

import android.util.Log;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.E_2;
import M8.j_2;
import M8.u_2;
import M8.w_2;
import M8.x_2;

import Z8.e_2;
import Z8.g_2;
import Z8.l_2;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Logs each call's request and response at BODY level to Log.d, and posts the same text, joined by
 * newlines, as a TimedRequest to b9.c_2.c().
 */
public class LoggingInterceptor implements w_2 {

    /**
     * Starts as null, which is not NONE, so an instance whose setLevel was never called logs
     * bodies.
     */
    private LogLevel level;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum LogLevel {
        NONE,
        BODY
    }

    /**
     * Only a Content-Encoding other than identity or gzip (any case) counts as encoded, and a
     * missing header counts as not encoded. gzip stays readable because the response path inflates
     * it before logging.
     */
    private static boolean isEncoded(u_2 headers) {
        String contentEncoding = headers.c("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity") && !contentEncoding.equalsIgnoreCase("gzip");
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlainText(e_2 buffer) {
        try {
            e_2 prefix = new e_2();
            // At most 64 bytes are sampled and at most 16 code points of them are checked, so a
            // long body costs the same as a short one.
            long byteCount = buffer.N0() < 64 ? buffer.N0() : 64;
            buffer.M(prefix, 0, byteCount);
            // Stops early when the sample runs out, so an empty body counts as text.
            for (int i = 0; i < 16; i++) {
                if (prefix.O()) {
                    break;
                }
                int codePoint = prefix.C0();
                // Tab, newline and other whitespace controls are allowed. Any other ISO control
                // character marks the body as binary.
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
    public D_2 a(w_2.a_2 chain) throws IOException {
        B_2 request = chain.b();

        // NONE returns before any body is read or buffered.
        if (level == LogLevel.NONE)
            return chain.a(request);

        C_2 requestBody = request.a();
        boolean hasRequestBody = requestBody != null;
        String requestStartMessage;

        j_2 connection = chain.c();
        requestStartMessage = "--> " + request.g() + ' ' + request.i() + (connection != null ? " " + connection.a() : "");
        if (hasRequestBody) {
            requestStartMessage += " (" + requestBody.a() + "-byte body)";
        }

        String requestContentType = "";
        String requestContentLength = "";
        String requestEnd = "";
        if (hasRequestBody) {
            if (requestBody.b() != null) {
                requestContentType = ("Content-Type: " + requestBody.b());
            }
            // An unknown length (-1) leaves this empty, and an empty line is still logged for it.
            if (requestBody.a() != -1) {
                requestContentLength = ("Content-Length: " + requestBody.a());
            }
        }
        // When no body text is logged, the END line takes the body line's place and requestEnd stays empty.
        String requestBodyMsg = "";
        if (!hasRequestBody) {
            requestBodyMsg = "--> END " + request.g();
        } else if (isEncoded(request.e())) {
            requestBodyMsg = "--> END " + request.g() + " (encoded body omitted)";
        } else if (requestBody.f()) {
            requestBodyMsg = "--> END " + request.g() + " (duplex request body omitted)";
        } else {
            e_2 buffer = new e_2();
            // The whole request body is copied into memory here, before the request is sent.
            requestBody.h(buffer);

            Charset charset = UTF8;
            x_2 contentType = requestBody.b();
            if (contentType != null) {
                // UTF-8 is used when there is no content type or it declares no charset.
                charset = contentType.c(UTF8);
            }
            if (isPlainText(buffer)) {
                requestBodyMsg = buffer.L0(charset);
                requestEnd = "--> END " + request.g() + " (" + requestBody.a() + "-byte body)";
            } else {
                requestEnd = "--> END " + request.g() + " (binary " + requestBody.a() + "-byte body omitted)";
            }
        }

        // The timing covers only the rest of the chain, not building the log text.
        long startNs = System.nanoTime();
        D_2 response;
        try {
            response = chain.a(request);
        } catch (Exception e) {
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

        E_2 responseBody = response.b();
        long contentLength = responseBody.e();
        // -1 means the length is unknown, e.g. "<-- 200 OK <url> (120ms, unknown-length body)".
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";

        String responseStartMessage = "<-- " + response.j() + (response.M().isEmpty() ? "" : ' ' + response.M()) + ' ' + response.c0().i() + " (" + tookMs + "ms, " + bodySize + " body" + ')';

        // When no body text is logged, the END line takes the body line's place and responseEnd stays empty.
        String responseBodyMsg = "";
        String responseEnd = "";
        u_2 headers = response.I();

        if (!S8.e_2.a(response)) {
            responseBodyMsg = "<-- END HTTP";
        } else if (isEncoded(response.I())) {
            responseBodyMsg = "<-- END HTTP (encoded body omitted)";
        } else {
            g_2 source = responseBody.j();
            // The body is read into the source's own buffer so it can be logged.
            source.x(Long.MAX_VALUE); // Buffer the entire body.
            e_2 buffer = source.d();

            Long gzippedLength = null;
            // Records the compressed size, then inflates a clone into a fresh buffer, so the
            // caller still gets the gzipped bytes. Example: "<-- END HTTP (2048-byte,
            // 512-gzipped-byte body)".
            if ("gzip".equalsIgnoreCase(headers.c("Content-Encoding"))) {
                gzippedLength = buffer.N0();
                try (l_2 gzippedResponseBody = new l_2(buffer.clone())) {
                    buffer = new e_2();
                    buffer.Y(gzippedResponseBody);
                }
            }

            Charset charset = UTF8;
            x_2 contentType = responseBody.f();
            if (contentType != null) {
                charset = contentType.c(UTF8);
            }
            if (!isPlainText(buffer)) {
                // With gzip this is the inflated size.
                responseBodyMsg = "<-- END HTTP (binary " + buffer.N0() + "-byte body omitted)";
            } else {
                // A declared length of 0 skips the text. An unknown length (-1) still logs it.
                if (contentLength != 0) {
                    // Reads from a clone so the buffered bytes stay in place for whoever reads the
                    // response body next.
                    e_2 clone = buffer.clone();
                    responseBodyMsg = clone.L0(charset);
                }
                if (gzippedLength != null) {
                    responseEnd = "<-- END HTTP (" + buffer.N0() + "-byte, " + gzippedLength + "-gzipped-byte body)";
                } else {
                    responseEnd = "<-- END HTTP (" + buffer.N0() + "-byte body)";
                }
            }
        }
        // Everything is logged only after the response arrives, so the request and response lines
        // of one call stay together.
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
        b9.c_2.c().i(new TimedRequest(logBuilder.toString()));
        return response;
    }

    /**
     * null maps to NONE. Returns this for chaining.
     */
    public LoggingInterceptor setLevel(LogLevel level) {
        if (null == level) {
            this.level = LogLevel.NONE;
            return this;
        }
        this.level = level;
        return this;
    }


}
