/*
 * Abstract result that a resource returns so the writer interceptor can read its status, messages,
 * payload and problem-details object and build the JSON envelope from them.
 */
package com.callazo.green.restfoundation.responses;

import java.util.List;

public abstract class BaseRestResponse<E> {

    E entity;

    PayloadErrorEntity payloadErrorEntity;

    public abstract Object entity();

    public abstract E directEntity();


    public PayloadErrorEntity rfc7807entity(){
        return payloadErrorEntity;
    }

    public abstract int getStatus();

    /**
     * Returns null by default, and the interceptor copies this value straight onto the envelope.
     */
    public List<String> getMessages() {
        return null;
    };
}
