package com.callazo.green.restfoundation.jsonutil;

import com.callazo.green.restfoundation.responses.PayloadErrorEntity;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON envelope of every REST answer: success flag, HTTP code (as text), messages, the
 * payload, an RFC 7807 error when there is one, and the request context (see JsonResponseUtil).
 */
public class JsonResponse {

    /**
     * Starts as true, so a response counts as a success until it is set to false.
     */
    private boolean success = true;

    /**
     * The HTTP code is held as text, for example "200".
     */
    private String code;

    private List<String> messages = new ArrayList<>();

    private Object payload;

    /**
     * Left out of the JSON when null, so answers without an error carry no such field.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private PayloadErrorEntity rfc7807Error;

    private JsonContext context;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the live list, so callers add to it directly; it is never null.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Null is kept as an empty list.
     */
    public void setMessages(List<String> messages) {
        this.messages = messages == null ? new ArrayList<>() : messages;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public PayloadErrorEntity getRfc7807Error() {
        return rfc7807Error;
    }

    public void setRfc7807Error(PayloadErrorEntity rfc7807Error) {
        this.rfc7807Error = rfc7807Error;
    }

    public JsonContext getContext() {
        return context;
    }

    public void setContext(JsonContext context) {
        this.context = context;
    }
}
