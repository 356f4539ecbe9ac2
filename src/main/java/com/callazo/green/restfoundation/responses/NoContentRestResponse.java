/*
 * Response whose status is always 204, with the given entity, which may be null, passed through as
 * the payload.
 */
package com.callazo.green.restfoundation.responses;

import javax.ws.rs.core.Response;

public class NoContentRestResponse<E> extends BaseRestResponse<E> {

    public NoContentRestResponse(E entity) {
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
        return Response.Status.NO_CONTENT.getStatusCode();
    }
}
