/*
 * Turns a URL string into a request builder that gathers headers and an optional JSON body, then
 * sends them over a fresh HttpURLConnection on each get or post call. The builder keeps its
 * headers and body after sending, so the same request can be sent again. Each send writes the body
 * as UTF-8 when one is set and reads the normal or the error stream, chosen by status code, into a
 * String.
 */
package com.ea.eadp.http.services;

import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.models.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpService over HttpURLConnection; each request is sent synchronously on the calling thread.
 */
public class AndroidHttpService implements HttpService {

    @Override
    public HttpRequest getResource(String url) throws MalformedURLException {
        // A malformed string fails here with MalformedURLException, before any connection is
        // opened.
        return new AndroidHttpRequest(new URL(url));
    }

    private static class AndroidHttpRequest implements HttpRequest {
        private final URL resource;
        /**
         * A second setHeader with the same name replaces the first value; HashMap gives the
         * headers no fixed order on the wire.
         */
        private final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Stays null until setJsonBody is called; while it is null, send writes no body, as for a
         * plain GET.
         */
        private String body;

        AndroidHttpRequest(URL resource) {
            this.resource = resource;
        }

        @Override
        public HttpRequest setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        @Override
        public HttpRequest setJsonBody(String jsonBody) {
            body = jsonBody;
            // Returns setHeader's result so calls chain; a later setHeader("Content-Type", ...)
            // would override this value.
            return setHeader("Content-Type", "application/json");
        }

        @Override
        public HttpResponse get() throws IOException {
            return send("GET");
        }

        @Override
        public HttpResponse post() throws IOException {
            return send("POST");
        }

        private HttpResponse send(String method) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) resource.openConnection();
            try {
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Output is enabled only when there is a body to write; the stream is closed
                // before the response is read.
                if (body != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                // getResponseCode sends the request if it has not gone yet and blocks until the
                // status line arrives.
                int code = connection.getResponseCode();
                // HTTP_BAD_REQUEST is 400, so a 201 reads the input stream and a 503 reads the
                // error stream, which can be null.
                InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                return new HttpResponse(code, connection.getResponseMessage(), read(in));
            } finally {
                // Runs even when writing or reading throws, so the connection is released on every
                // path.
                connection.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            // A missing error stream gives a null body rather than an exception.
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1, so a body of any length is
                // read whole.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
