/*
 * Adapts the HttpRequest interface onto the Nimble network component. Chained setters collect a
 * URL, headers and a body in fields. getAsync and postAsync hand these to the component, whose
 * callback turns the connection handle into a NimbleAndroidHttpResponse for the listener. Every
 * synchronous method, and both PUT and DELETE, throw UnsupportedOperationException. Set the
 * resource, and for POST a body, before sending.
 */
package com.ea.nimble.pushtng;

import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.models.HttpRequestListener;
import com.ea.eadp.http.models.HttpResponse;
import com.ea.nimble.INetwork;
import com.ea.nimble.Log;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.Utility;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class NimbleAndroidHttpRequest implements HttpRequest {
    
    private static final String LOG_TAG = "NimbleAndroidHttpRequest";

    private URL            resource;
    private String         body;
    /**
     * One value per header name: setting a name again replaces its value, which the Content-Type
     * overrides rely on.
     */
    private HashMap<String, String> headers;
    
    private INetwork nimbleNetwork;
    
    /**
     * Fails fast with IOException when the network component cannot be obtained, so a created
     * request always has a component to send through.
     */
    public NimbleAndroidHttpRequest() throws IOException{
        try {
            this.nimbleNetwork = Network.getComponent();
        } catch (Exception e) {
            Log.Helper.LOGES(LOG_TAG, e.toString());
            throw new IOException("NimbleNetwork unavailble at this time.");
        }

        headers = new HashMap<String, String>();
    }

    @Override
    public HttpRequest setResource(URL resource) {
        this.resource = resource;
        return this;
    }

    @Override
    public URL getResource() {
        return this.resource;
    }

    @Override
    public HttpRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public String getValueForHeader(String name) {
        return headers.get(name);
    }

    @Override
    public HttpRequest setBody(String body) {
        this.body = body;
        // Form encoding is the default type; any earlier Content-Type, including one set by
        // setJsonBody, is replaced.
        this.setHeader("Content-Type", "application/x-www-form-urlencoded");
        return this;
    }
    
    @Override
    public HttpRequest setBody(String body, String contentTypeOverride) {
        // Order matters: setBody first writes the form type, then the override replaces it. For
        // example, setBody("a=1", "text/plain") leaves Content-Type as text/plain.
        return this.setBody(body).setHeader("Content-Type", contentTypeOverride);
    }

    @Override
    public HttpRequest setJsonBody(String jsonBody) {
        this.body = jsonBody;
        this.setHeader("Content-Type", "application/json");
        return this;
    }
    
    @Override
    public HttpRequest setJsonBody(String jsonBody, String contentTypeOverride) {
        return this.setJsonBody(jsonBody).setHeader("Content-Type", contentTypeOverride);
    }

    @Override
    public HttpResponse get() {
        // This implementation doesn't currently support synchronous communication.
        throw new UnsupportedOperationException("Synchronous communication not supported.");
    }

    @Override
    public void getAsync(final HttpRequestListener listener) {
        // Sends only the URL and headers; any stored body is ignored for GET.
        this.nimbleNetwork.sendGetRequest(this.resource, 
                this.headers, 
                new NetworkConnectionCallback() {
                    public void callback(NetworkConnectionHandle connHandle) {
                        sendResponseCallback(connHandle, listener);
                    }
        });
    }

    @Override
    public HttpResponse post() {
     // This implementation doesn't currently support synchronous communication.
        throw new UnsupportedOperationException("Synchronous communication not supported.");
    }

    @Override
    public void postAsync(final HttpRequestListener listener) {
        // The body is read here with getBytes in the platform default charset, so setBody or
        // setJsonBody must have been called before postAsync.
        this.nimbleNetwork.sendPostRequest(this.resource, 
                this.headers, 
                this.body.getBytes(),
                new NetworkConnectionCallback() {
                    public void callback(NetworkConnectionHandle connHandle) {
                        sendResponseCallback(connHandle, listener);
                }
        });
    }

    @Override
    public HttpResponse put() {
        // This implementation doesn't currently support synchronous communication.
        throw new UnsupportedOperationException("Synchronous communication not supported.");
    }

    @Override
    public void putAsync(final HttpRequestListener listener) {
        throw new UnsupportedOperationException("Put requests not supported.");
    }

    @Override
    public HttpResponse delete() {
        // This implementation doesn't currently support synchronous communication.
        throw new UnsupportedOperationException("Synchronous communication not supported.");
    }

    @Override
    public void deleteAsync(final HttpRequestListener listener) {
        throw new UnsupportedOperationException("Delete requests not supported.");
    }

    /**
     * Copies status, final URL, body and headers from the connection's response. If reading the
     * body throws IOException, the error is logged and the body is left unset, but the headers are
     * still copied and the listener is still called.
     */
    private void sendResponseCallback(NetworkConnectionHandle connHandle, HttpRequestListener listener) {
        HttpResponse response = new NimbleAndroidHttpResponse();
        
        response.setCode(connHandle.getResponse().getStatusCode());
        response.setUrl(connHandle.getResponse().getUrl().toString());
        try {
            response.setBody(Utility.readStringFromStream(connHandle.getResponse().getDataStream()));
        } catch (IOException e) {
            Log.Helper.LOGES(LOG_TAG, "IOException reading response body: " + e.toString());
        }
        response.setHeaders(connHandle.getResponse().getHeaders());
        
        listener.onComplete(response);
    }
}
