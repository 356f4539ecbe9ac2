/*
 * Wraps each entity written by a JAX-RS response into a JsonResponse envelope before it is
 * serialized. Entities whose class name ends in "Swagger" pass through untouched. It reads the
 * request time from RestContext, the version strings from the Application properties and the
 * request URL from the servlet request, then chooses how to build the envelope from the entity's
 * type. BaseRestResponse subclasses supply their own status, messages, payload and problem-details
 * object, while any other object becomes the payload of a 200 envelope.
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
        // The request context must already hold a Long under this key, because the cast unboxes
        // it. A missing entry fails here, even for Swagger entities, since the passthrough check
        // comes after this read.
        long payloadRequestDate = (long) restContext.get("Payload-Request-Date");
        String payloadFullVersion = (String) application.getProperties().get("FULL_VERSION");
        String payloadMajorVersion = (String) application.getProperties().get("MAJOR_VERSION");
        JsonResponse jsonResponse;
        if(entity.getClass().getName().endsWith("Swagger")) {
            context.proceed();
            return;
        }
        // A CodedException becomes an error envelope carrying the exception's status and messages
        // and the full version string.
        if(entity instanceof CodedException) {
            CodedException codedException = (CodedException) entity;
            jsonResponse = JsonResponseUtil.createJsonErrorResponse(codedException.getStatus(), codedException.getMessages(), payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString());
        }
        else if(entity instanceof JsonResponse) {
            jsonResponse = (JsonResponse) entity;
        }
        else if (entity instanceof BaseRestResponse) {
            BaseRestResponse baseRestResponse = (BaseRestResponse) entity;
            // The status family decides the envelope. 200 and 204 count as SUCCESSFUL and use the
            // major version; 404 falls in CLIENT_ERROR and gets an error envelope with success
            // false, code "404" and the full version.
            if(Response.Status.Family.familyOf(baseRestResponse.getStatus())==Response.Status.Family.SUCCESSFUL) {
                jsonResponse = JsonResponseUtil.createJsonResponse(baseRestResponse.getStatus(), new Date(payloadRequestDate), servletRequest.getRequestURL().toString(), payloadMajorVersion);
            }
            else {
                jsonResponse = JsonResponseUtil.createJsonErrorResponse(Response.Status.fromStatusCode(baseRestResponse.getStatus()), Collections.emptyList(), payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString());
            }
            // These setters overwrite what the builder produced. The messages become whatever
            // getMessages returns, which is null by default in BaseRestResponse, replacing the
            // empty list set just above.
            jsonResponse.setMessages(baseRestResponse.getMessages());
            jsonResponse.setPayload(baseRestResponse.entity());
            jsonResponse.setRfc7807Error(baseRestResponse.rfc7807entity());
        } else {
            // Any other object is treated as a plain 200 success, with the object itself as the
            // payload.
            jsonResponse = JsonResponseUtil.createJsonResponse(Response.Status.OK.getStatusCode(), new Date(payloadRequestDate), servletRequest.getRequestURL().toString(), payloadMajorVersion);
            jsonResponse.setPayload(entity);
        }
        // The type and generic type are changed along with the entity, so the next writer
        // serializes a JsonResponse rather than the resource's declared return type.
        context.setEntity(jsonResponse);
        context.setType(JsonResponse.class);
        context.setGenericType(JsonResponse.class);
        context.proceed();
    }
}
