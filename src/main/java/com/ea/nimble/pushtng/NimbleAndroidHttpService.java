/*
 * Creates a NimbleAndroidHttpRequest for a URL string; throws MalformedURLException for a bad URL,
 * or IOException when the Nimble network is unavailable.
 */
package com.ea.nimble.pushtng;

import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.services.HttpService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class NimbleAndroidHttpService implements HttpService {

    @Override
    public HttpRequest getResource(String url) throws MalformedURLException, IOException {
        HttpRequest req = new NimbleAndroidHttpRequest();
        req.setResource(new URL(url));
        return req;
    }
}
