/*
 * Mutable problem-details object holding a type, title, status, detail, language key, a list of
 * invalid-parameter details and a domain payload. Each field has a setter plus a fluent add method
 * that returns this for chaining. Shortcut methods set the status to common HTTP codes. Jackson
 * serializes the object through its getters, except for the domain payload, which
 * DomainRestResponse hands out separately as the envelope's payload.
 */
package com.callazo.green.restfoundation.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

public class PayloadErrorEntity<DP> {

    private String detail = "";

    /**
     * "about:blank" is the problem-details default type, used when no more specific type applies.
     */
    private String type = "about:blank";

    /**
     * A value of -1 marks a status that has not been set, and DomainRestResponse reports it
     * unchanged.
     */
    private int status = -1;

    private String title = "";

    private String langKey = "";

    private DP domainPayload = null;

    /**
     * The list starts as an empty, mutable list, so addInvalidParameterDetail can append without
     * any setup.
     */
    private List<InvalidParamDetail> invalidParamDetailList = new ArrayList<>();

    /**
     * One entry for each rejected request parameter, holding its name, reason, title and language
     * key. The constructor sets all four, and setters can change them later.
     */
    public static class InvalidParamDetail {

        private String name;

        private String reason;

        private String title;

        private String langKey;

        public InvalidParamDetail(String name, String reason, String title, String langKey) {
            this.name = name;
            this.reason = reason;
            this.title = title;
            this.langKey = langKey;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLangKey() {
            return langKey;
        }

        public void setLangKey(String langKey) {
            this.langKey = langKey;
        }
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The domain payload is left out of the JSON so it is not written twice; DomainRestResponse
     * exposes it through entity() instead.
     */
    @JsonIgnore
    public DP getDomainPayload() {
        return domainPayload;
    }

    public void setDomainPayload(DP domainPayload) {
        this.domainPayload = domainPayload;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLangKey() {
        return langKey;
    }

    public void setLangKey(String langKey) {
        this.langKey = langKey;
    }

    public List<InvalidParamDetail> getInvalidParamDetailList() {
        return invalidParamDetailList;
    }

    /**
     * Replaces the whole list. Later addInvalidParameterDetail calls append to this new list, so
     * passing an immutable list makes them throw UnsupportedOperationException.
     */
    public void setInvalidParamDetailList(List<InvalidParamDetail> invalidParamDetailList) {
        this.invalidParamDetailList = invalidParamDetailList;
    }

    /**
     * Fluent form of setDetail. The raw return type drops the DP parameter, so later calls in a
     * chain lose the payload type.
     */
    public PayloadErrorEntity addDetail(String detail) {
        setDetail(detail);
        return this;
    }

    public PayloadErrorEntity addType(String type) {
        setType(type);
        return this;
    }

    public PayloadErrorEntity addStatus(int status) {
        setStatus(status);
        return this;
    }

    public PayloadErrorEntity addLangKey(String langKey) {
        setLangKey(langKey);
        return this;
    }

    public PayloadErrorEntity addDomainPayload(DP domainPayload) {
        setDomainPayload(domainPayload);
        return this;
    }

    public PayloadErrorEntity addTitle(String title) {
        setTitle(title);
        return this;
    }

    /**
     * Each shortcut only sets the status code; for example, addOkAsSuccess sets 200 and
     * addNotFoundAsClientError sets 404. A later status call overwrites an earlier one.
     */
    public PayloadErrorEntity addOkAsSuccess() {
        addStatus(Response.Status.OK.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addCreatedAsSuccess() {
        addStatus(Response.Status.CREATED.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addAcceptedAsSuccess() {
        addStatus(Response.Status.ACCEPTED.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addNoContentAsSuccess() {
        addStatus(Response.Status.NO_CONTENT.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addMovedAsRedirect() {
        addStatus(Response.Status.MOVED_PERMANENTLY.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addFoundAsRedirect() {
        addStatus(Response.Status.FOUND.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addBadRequestAsClientError() {
        addStatus(Response.Status.BAD_REQUEST.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addUnauthorizedAsClientError() {
        addStatus(Response.Status.UNAUTHORIZED.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addForbiddenAsClientError() {
        addStatus(Response.Status.FORBIDDEN.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addNotFoundAsClientError() {
        addStatus(Response.Status.NOT_FOUND.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addServerErrorAsServerError() {
        addStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        return this;
    }

    public PayloadErrorEntity addNotImplementedAsServerError() {
        addStatus(Response.Status.NOT_IMPLEMENTED.getStatusCode());
        return this;
    }

    /**
     * Appends a new detail entry. Two entries with the same name are both kept as separate
     * entries.
     */
    public PayloadErrorEntity addInvalidParameterDetail(String name, String reason, String title, String langKey) {
        invalidParamDetailList.add(new InvalidParamDetail(name, reason, title, langKey));
        return this;
    }
    
}
