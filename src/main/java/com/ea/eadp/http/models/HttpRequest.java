package com.ea.eadp.http.models;

import java.io.IOException;

/**
 * A request for one resource; get and post send it and wait for the response.
 */
public interface HttpRequest {
    /**
     * Setters return the request, so calls can be chained before get or post.
     */
    HttpRequest setHeader(String name, String value);

    HttpRequest setJsonBody(String jsonBody);

    HttpResponse get() throws IOException;

    HttpResponse post() throws IOException;
}
