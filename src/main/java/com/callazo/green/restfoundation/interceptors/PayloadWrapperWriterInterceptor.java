/*
 * Wraps outgoing entities in a JsonResponse envelope before serialization. The envelope carries a
 * status, the request date stored in RestContext, the request URL and a version read from
 * application properties. Swagger-named entities and octet-stream bodies pass through unwrapped.
 * Coded exceptions become error envelopes, existing envelopes pass unchanged, and BaseRestResponse
 * status, messages, payload and RFC 7807 error are copied in. Any other entity becomes a 200
 * payload.
 */
package com.callazo.green.restfoundation.interceptors;

import com.callazo.green.restfoundation.context.RestContext;
import com.callazo.green.restfoundation.exception.CodedException;
import com.callazo.green.restfoundation.jsonutil.JsonResponse;
import com.callazo.green.restfoundation.jsonutil.JsonResponseUtil;
import com.callazo.green.restfoundation.responses.BaseRestResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

@Provider
@Priority(6000)
public class PayloadWrapperWriterInterceptor implements WriterInterceptor {

    @Context
    RestContext restContext;

    @Context
    HttpServletRequest servletRequest;

    @Context
    Application application;

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        Object entity = context.getEntity();
        JsonResponse jsonResponse;
        // Unboxed into millis since the epoch for every Date built below.
        long payloadRequestDate = (Long) restContext.get("Payload-Request-Date");
        String payloadFullVersion = (String) application.getProperties().get("FULL_VERSION");
        String payloadMajorVersion = (String) application.getProperties().get("MAJOR_VERSION");
        // Matched by class-name suffix, so any class whose name ends in "Swagger" bypasses
        // wrapping.
        if (entity.getClass().getName().endsWith("Swagger")) {
            context.proceed();
            return;
        }
        if (context.getMediaType().equals(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
            context.proceed();
            return;
        }
        if (entity instanceof CodedException) {
            CodedException exception = (CodedException) entity;
            jsonResponse = JsonResponseUtil.createJsonErrorResponse(exception.getStatus(), exception.getMessages(), payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString());
        } else if (entity instanceof JsonResponse) {
            jsonResponse = (JsonResponse) entity;
        } else if (entity instanceof BaseRestResponse) {
            BaseRestResponse baseRestResponse = (BaseRestResponse) entity;
            // A 2xx status gets a success envelope with the major version. Any other status gets
            // an error envelope with the full version; for example, 404 maps to NOT_FOUND.
            if (Response.Status.Family.familyOf(baseRestResponse.getStatus()) == Response.Status.Family.SUCCESSFUL) {
                jsonResponse = JsonResponseUtil.createJsonResponse(baseRestResponse.getStatus(), new Date(payloadRequestDate), servletRequest.getRequestURL().toString(), payloadMajorVersion);
            } else {
                jsonResponse = JsonResponseUtil.createJsonErrorResponse(Response.Status.fromStatusCode(baseRestResponse.getStatus()), Collections.emptyList(), payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString());
            }
            // Applies to both branches, so the empty message list set just above is replaced.
            jsonResponse.setMessages(baseRestResponse.getMessages());
            jsonResponse.setPayload(baseRestResponse.entity());
            jsonResponse.setRfc7807Error(baseRestResponse.rfc7807entity());
        } else {
            // The envelope status is fixed at 200 here and never comes from the entity.
            jsonResponse = JsonResponseUtil.createJsonResponse(Response.Status.OK.getStatusCode(), new Date(payloadRequestDate), servletRequest.getRequestURL().toString(), payloadMajorVersion);
            jsonResponse.setPayload(entity);
        }
        context.setEntity(jsonResponse);
        // Changing type and generic type makes the runtime serialize the envelope instead of the
        // original entity class.
        context.setType(JsonResponse.class);
        context.setGenericType(JsonResponse.class);
        context.proceed();
    }

}
