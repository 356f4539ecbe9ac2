/*
 * Logs each request and response at verbose level through a logger taken from the application
 * property "LOGGER"; when that property is absent, both filter methods do nothing. For a request
 * it logs the client address and principal, the URI, the method, any path and query parameters,
 * the headers with postman-token and authorization values masked, and the body with whitespace
 * stripped. The request body is read into memory and replaced with an in-memory copy, so later
 * stages can still read it. For a response it logs the headers and the entity serialized to JSON.
 */
package com.callazo.green.restfoundation.filters;

import com.callazo.green.restfoundation.logging.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.ReaderWriter;

@Provider
@Priority(-1)
public class RestLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {

    @Context
    HttpServletRequest httpServletRequest;

    @Context
    Application application;

    /**
     * Filled on first use by setupLogging and left null when the application has no "LOGGER"
     * property.
     */
    private Logger logger;
    FilterHelper filterHelper;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // Must run first, because readEntityInputStream, extractHeader and extractEntity
        // dereference logger and filterHelper.
        setupLogging();

        if (logger != null) {
            // A request with no principal logs as "address, " with an empty name.
            String userPrincipalName = httpServletRequest.getUserPrincipal() == null ? "" : httpServletRequest.getUserPrincipal().getName();
            logger.logVerbose(String.format("%s, %s", httpServletRequest.getRemoteAddr(), userPrincipalName), "", null);

            logger.logVerbose("**********Request Info**********");
            logger.logVerbose(String.format("Request URL:  %s", containerRequestContext.getUriInfo().getRequestUri()));
            logger.logVerbose(String.format("Request Name:  %s", containerRequestContext.getRequest().getMethod()));

            if (null != containerRequestContext.getUriInfo().getPathParameters() && !containerRequestContext.getUriInfo().getPathParameters().isEmpty()) {
                logger.logVerbose(String.format("Path Parameters:  %s", containerRequestContext.getUriInfo().getPathParameters()));
            }

            if (null != containerRequestContext.getUriInfo().getQueryParameters() && !containerRequestContext.getUriInfo().getQueryParameters().isEmpty()) {
                logger.logVerbose(String.format("QueryParameters: %s", containerRequestContext.getUriInfo().getQueryParameters()));
            }

            extractHeader(containerRequestContext.getHeaders());

            // Reading consumes the original stream, and readEntityInputStream installs a copy so
            // the resource method still receives the body.
            String entity = readEntityInputStream(containerRequestContext);
            // Bodies that are blank after trim are skipped; otherwise every whitespace run is
            // removed, so { "a": "x y" } is logged as {"a":"xy"}.
            if (!isNullOrEmptyString((entity)))
                logger.logVerbose(String.format("Request Body : %s", entity.replace("\r", "").replace("\n", "").replaceAll("\\s+", "")));
        }

    }

    private boolean isNullOrEmptyString(String value) {
        return null == value || value.trim().isEmpty();
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException {
        setupLogging();
        if (logger != null) {
            logger.logVerbose("**********Response Info**********");
            logger.logVerbose(String.format("Response Header: %s", containerResponseContext.getHeaders()));
            if (containerResponseContext.hasEntity()) {
                logger.logVerbose(String.format("Response body: %s", extractEntity(containerResponseContext.getEntity())));
            }
        }
    }

    /**
     * If "LOGGER" is missing, the property lookup is repeated on every call.
     */
    private void setupLogging() {
        if (logger == null) {
            logger = (Logger) application.getProperties().get("LOGGER");
        }
        if (filterHelper == null) {
            filterHelper = new FilterHelper();
        }
    }


    /**
     * Uses a fresh ObjectMapper; on a serialization failure it logs an error and returns "", so
     * the body line reads "Response body: ".
     */
    private String extractEntity(Object entity) {
        ObjectMapper mapper = filterHelper.getObjectMapper();
        try {
            return mapper.writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            logger.logError(String.format("Exception occurred while reading output entity stream :{%s}", e.getMessage()));
            return "";
        }
    }

    /**
     * The body is decoded with the platform default charset. On IOException the entity stream is
     * not replaced and "" is returned.
     */
    private String readEntityInputStream(ContainerRequestContext requestContext) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream inputStream = requestContext.getEntityStream();
        StringBuilder builder = new StringBuilder();
        try {
            filterHelper.writeTo(inputStream, outStream);
            byte[] requestEntity = outStream.toByteArray();
            if (requestEntity.length == 0) {
                builder.append("");
            } else {
                builder.append(new String(requestEntity));
            }
            requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
        } catch (IOException ex) {
            logger.logError(String.format("Exception occurred while reading input entity stream :{%s}", ex.getMessage()));
        }

        return builder.toString();
    }

    /**
     * Only the first value of each header is logged, and HashMap gives no fixed order.
     */
    @SuppressWarnings("squid:S1192")
    private void extractHeader(MultivaluedMap<String, String> headerDetails) {
        Map<String, String> values = new HashMap<>();
        if (null != headerDetails && !headerDetails.isEmpty()) {
            for (String hName : headerDetails.keySet()) {
                if ("postman-token".equalsIgnoreCase(hName)) {
                    values.put(hName, maskPassword(headerDetails.getFirst("postman-token"), 0));
                } else if ("authorization".equalsIgnoreCase(hName)) {
                    String authTok = headerDetails.getFirst("authorization");
                    // The scheme and its space are kept: "Bearer abc" gives start 7 and logs
                    // "Bearer ****"; a value with no space gives start 0 and logs "****".
                    values.put(hName, maskPassword(authTok, authTok.indexOf(' ') + 1));
                } else {
                    values.put(hName, headerDetails.getFirst(hName));
                }
            }
        }
        logger.logVerbose(String.format("Request Header:  %s", values));
    }


    /**
     * Keeps the first start characters and replaces the rest with "****". The value is returned
     * unchanged when it is null or empty, when start is negative, or when start is not below its
     * length, e.g. "Bearer " with start 7.
     */
    String maskPassword(String valueToMask, int start) {
        if (start >= 0 && null != valueToMask && !valueToMask.isEmpty() && valueToMask.length() > start) {
            return valueToMask.substring(0, start) + "****";
        }
        return valueToMask;
    }

    /**
     * Helper for copying streams and creating the JSON mapper.
     */
    static class FilterHelper {

        void writeTo(InputStream is, OutputStream os) throws IOException {
            ReaderWriter.writeTo(is, os);
        }

        ObjectMapper getObjectMapper() {
            return new ObjectMapper();
        }
    }
}
