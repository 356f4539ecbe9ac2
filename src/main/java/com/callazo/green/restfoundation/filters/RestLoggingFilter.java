/*
 * Logs each request and response at verbose level through a Logger read from the LOGGER
 * application property, and logs nothing while that property is absent. The request side logs
 * client address and principal, URL, method, non-empty path and query parameters, headers with two
 * masked, and the body. Reading the body consumes the entity stream, so the bytes are buffered and
 * put back for the resource. The response side logs headers and the entity serialized to JSON.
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

/**
 * Request filters run in ascending priority, so -1 runs this before PayloadWrapperRequestFilter at
 * 0.
 */
@Provider
@Priority(-1)
public class RestLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {

	@Context
	HttpServletRequest httpServletRequest;

	@Context
	Application application;

	private Logger logger;
	FilterHelper filterHelper;

	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		setupLogging();

		if (logger != null) {
			String userPrincipalName = httpServletRequest.getUserPrincipal() == null ? ""
					: httpServletRequest.getUserPrincipal().getName();

			logger.logVerbose(String.format("%s, %s", httpServletRequest.getRemoteAddr(), userPrincipalName), "",
					null);
			logger.logVerbose("**********Request Info**********");
			logger.logVerbose(String.format("Request URL:  %s", containerRequestContext.getUriInfo().getRequestUri()));

			logger.logVerbose(String.format("Request Name:  %s", containerRequestContext.getRequest().getMethod()));

			if (null != containerRequestContext.getUriInfo().getPathParameters()
					&& !containerRequestContext.getUriInfo().getPathParameters().isEmpty())
				logger.logVerbose(
						String.format("Path Parameters:  %s", containerRequestContext.getUriInfo().getPathParameters()));

			if (null != containerRequestContext.getUriInfo().getQueryParameters()
					&& !containerRequestContext.getUriInfo().getQueryParameters().isEmpty())
				logger.logVerbose(
						String.format("QueryParameters: %s", containerRequestContext.getUriInfo().getQueryParameters()));

			extractHeader(containerRequestContext.getHeaders());

			String entity = readEntityInputStream(containerRequestContext);
			// Every whitespace run is removed, including inside JSON strings, so {"a": "b c"} logs
			// as {"a":"bc"}.
			if (!isNullOrEmptyString(entity))
				logger.logVerbose(String.format("Request Body : %s",
						entity.replace("\r", "").replace("\n", "").replaceAll("\\s+", "")));

		}
	}

	private boolean isNullOrEmptyString(String string) {
		return null == string || string.trim().isEmpty();
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		setupLogging();

		if (logger != null) {
			logger.logVerbose("**********Response Info**********");
			logger.logVerbose(String.format("Response Header: %s", responseContext.getHeaders()));

			if (responseContext.hasEntity())
				logger.logVerbose(String.format("Response body: %s", extractEntity(responseContext.getEntity())));
		}
	}

	/**
	 * Runs on first use, after field injection, and while LOGGER is missing the field stays null,
	 * so the lookup repeats on every call.
	 */
	private void setupLogging() {
		if (logger == null) {
			logger = (Logger) application.getProperties().get("LOGGER");
		}
		if (filterHelper == null) {
			filterHelper = new FilterHelper();
		}
	}

	private String extractEntity(Object object) {
		ObjectMapper mapper = filterHelper.getObjectMapper();
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// After a serialization failure the body is logged as an empty string and the response
			// still proceeds.
			logger.logError(String.format("Exception occurred while reading output entity stream :{%s}", e.getMessage()));
		}
		return "";
	}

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
				// new String(byte[]) decodes with the platform default charset.
				builder.append(new String(requestEntity));
			}
			// Without this reset the resource would read an already drained stream, and after an
			// IOException the stream is not replaced and an empty string is returned.
			requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));

		} catch (IOException ex) {
			logger.logError(String.format("Exception occurred while reading input entity stream :{%s}", ex.getMessage()));
		}
		return builder.toString();
	}

	private void extractHeader(MultivaluedMap<String, String> headerDetails) {
		Map<String, String> values = new HashMap<>();
		if (null != headerDetails && !headerDetails.isEmpty()) {
			String hName = null;
			for (String key : headerDetails.keySet()) {
				hName = key;
				// Names match case-insensitively, and only the first value of each header is
				// logged.
				if ("postman-token".equalsIgnoreCase(hName)) {
					values.put(hName, maskPassword(headerDetails.getFirst("postman-token"), 0));
				} else if ("authorization".equalsIgnoreCase(hName)) {
					values.put(hName,
							maskPassword(headerDetails.getFirst("authorization"), ("Bearer ").length()));
				} else
					values.put(hName, headerDetails.getFirst(hName));
			}
		}
		logger.logVerbose(String.format("Request Header:  %s", values));
	}

	// Keeps the first characters after the offset and the last four; values too short are fully masked
	private String maskPassword(String valueToMask, int offset) {
		// Values of 9 characters or fewer keep the defaults 2 and 2, so startIndex >= endIndex
		// holds, while null or empty values come back unchanged.
		int startIndex = 2, endIndex = 2;
		if (null != valueToMask && !valueToMask.isEmpty()) {

			if (valueToMask.length() > 9) {
				startIndex = offset + 4;
				endIndex = valueToMask.length() - 4;
			}
			if (startIndex >= endIndex)
				return "****";
			return valueToMask.substring(0, startIndex) + "****" + valueToMask.substring(endIndex);

		} else
			return valueToMask;
	}


    /**
     * writeTo copies the whole input into the output through Jersey's ReaderWriter, and
     * getObjectMapper builds a new ObjectMapper on each call.
     */
    static class FilterHelper
	{
    	void writeTo(InputStream is,  OutputStream os) throws IOException {
    		ReaderWriter.writeTo(is, os);
		}
    	
    	ObjectMapper getObjectMapper()
		{
			return new ObjectMapper();
		}
	}

}
