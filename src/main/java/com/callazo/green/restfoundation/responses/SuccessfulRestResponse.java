/*
 * Response whose status is always 200 and whose payload is the wrapped entity, returned unchanged.
 */
package com.callazo.green.restfoundation.responses;

import javax.ws.rs.core.Response;

public class SuccessfulRestResponse<E> extends BaseRestResponse<E> {

    public SuccessfulRestResponse(E entity) {
        this.entity = entity;
    }

    @Override
    public Object entity() {
        return entity;
    }

    @Override
    public E directEntity() {
        return entity;
    }

    @Override
    public int getStatus() {
        return Response.Status.OK.getStatusCode();
    }
}
