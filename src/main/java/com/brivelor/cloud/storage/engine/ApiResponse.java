package com.brivelor.cloud.storage.engine;

/**
 * What a server answered to one request. Fields the response does not carry stay null.
 */
public class ApiResponse {

    /** HTTP status code. */
    public int status;

    /** Response body as text (empty when there is none). */
    public String body;

    /** Value of the ETag header. */
    public String eTag;

    /** Value of the Content-Type header. */
    public String contentType;

    /** Value of the Content-Length header. */
    public String contentLength;
}
