/*
 * A plain mutable holder with no checks. Each getter returns exactly what its setter stored, and
 * each field stays null until it is set, so any context value a caller skips stays null.
 */
package com.callazo.green.restfoundation.jsonutil;

/**
 * Request context of a JsonResponse: API version, request and response dates (ISO 8601 text) and
 * the requested URL.
 */
public class JsonContext {

    private String version;

    /**
     * Dates are kept as plain strings, and nothing here parses them or checks their format.
     */
    private String requestDate;

    private String responseDate;

    private String requestURL;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getResponseDate() {
        return responseDate;
    }

    public void setResponseDate(String responseDate) {
        this.responseDate = responseDate;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }
}
