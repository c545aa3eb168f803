package com.ea.eadp.http.services;

import com.ea.eadp.http.models.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Makes requests for resources on a server.
 */
public interface HttpService {
    /**
     * This returns a request object only; the caller sets headers and a body, then sends it.
     */
    HttpRequest getResource(String url) throws MalformedURLException, IOException;
}
