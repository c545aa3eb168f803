package com.ea.eadp.http.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Status code, status message and body of a response; on 4xx and 5xx the body is the error body.
 */
@AllArgsConstructor
@Getter
public class HttpResponse {
    private final int code;
    private final String message;
    /**
     * Null when the connection gave no stream to read.
     */
    private final String body;
}
