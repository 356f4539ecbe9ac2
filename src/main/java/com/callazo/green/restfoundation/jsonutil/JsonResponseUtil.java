/*
 * Builds JsonResponse envelopes and the JsonContext attached to each one, for use by the writer
 * interceptor. Both the success and the error builders store the status code as a decimal string
 * and attach a context with the version, request date, response date and request URL. Only the
 * error builders mark success false and set messages.
 */
package com.callazo.green.restfoundation.jsonutil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.core.Response;

public class JsonResponseUtil {

    private JsonResponseUtil() {
    }

    public static JsonResponse createJsonResponse(int code, Date requestDate, String requestURL, String version) {
        JsonResponse jsonResponse = new JsonResponse();
        // The code is stored as text, so 204 becomes "204". The success flag is left at whatever
        // JsonResponse defaults to.
        jsonResponse.setCode(code + "");
        jsonResponse.setContext(createJsonContext(requestDate,requestURL, version));
        return jsonResponse;
    }

    public static JsonResponse createJsonErrorResponse(Response.Status status, String message, String version, Date requestDate, String requestURL) {
        // The single message is wrapped in a fixed-size list, so callers must not add to that list
        // later.
        return createJsonErrorResponse(status, Arrays.asList(new String[]{message}), version, requestDate, requestURL);
    }

    public static JsonResponse createJsonErrorResponse(Response.Status status, List<String> messages, String version, Date requestDate, String requestURL) {
        JsonResponse jsonResponse = new JsonResponse();
        jsonResponse.setSuccess(false);
        jsonResponse.setCode(status.getStatusCode() + "");
        jsonResponse.setMessages(messages);
        jsonResponse.setContext(createJsonContext(requestDate, requestURL, version));
        return jsonResponse;
    }

    private static JsonContext createJsonContext(Date requestDate, String requestURL, String version){
        JsonContext jsonContext = new JsonContext();
        // some basic DateFormatting for the date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        // In Java, "EST" is a fixed -05:00 zone, so every timestamp carries that offset all year
        // with no daylight-saving shift.
        sdf.setTimeZone(TimeZone.getTimeZone("EST"));
        if (version != null) {
            jsonContext.setVersion(version);
        }
        // A null argument leaves the matching field unset, while the response date is always
        // filled with the current time.
        if (requestDate != null) {
            jsonContext.setRequestDate(sdf.format(requestDate));
        }
        jsonContext.setResponseDate(sdf.format(new Date()));
        if (requestURL != null) {
            jsonContext.setRequestURL(requestURL);
        }
        return jsonContext;
    }
}
