/*
 * Adapts a DomainResponse to BaseRestResponse. A success gives status 200 with the success value
 * as the payload. An error gives the error's own status, its domain payload as the payload, and
 * the error itself as the problem-details object.
 */
package com.callazo.green.restfoundation.responses;

import java.util.List;

import javax.ws.rs.core.Response;

public class DomainRestResponse extends BaseRestResponse<DomainResponse> {

    public DomainRestResponse(DomainResponse entity) {
        this.entity = entity;
    }

    @Override
    public Object entity() {
        // In the error case, the error's domain payload becomes the envelope's payload.
        return entity.hasSuccess() ? entity.getSuccess() :  entity.getError().getDomainPayload();
    }

    @Override
    public PayloadErrorEntity rfc7807entity() {
        return entity.hasError() ? entity.getError(): null;
    }

    @Override
    public DomainResponse directEntity() {
        return entity;
    }

    @Override
    public int getStatus() {
        if(entity.hasSuccess()) {
            return Response.Status.OK.getStatusCode();
        }
        // An error whose status was never set reports -1.
        return entity.getError().getStatus();
    }

    @Override
    public List<String> getMessages() {
        return entity.getMessages();
    }
}
