package com.ea.eadp.pushnotification.listeners;

/**
 * Results of the push service's requests: the HTTP status and the response body or error message.
 */
public interface IPushListener {
    void onTrackingSuccess(int status, String message);

    void onRegistrationSuccess(int status, String message);

    void onGetInAppSuccess(int status, String message);

    /**
     * eventCode is the HTTP status, or 0 when no request was sent, as for a null config.
     */
    void onConnectionError(int eventCode, String message);
}
