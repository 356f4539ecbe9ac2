/*
 * Holds either a success value or a PayloadErrorEntity, together with a list of messages. The
 * no-argument constructor leaves both empty, and hasSuccess treats that empty state as a success.
 */
package com.callazo.green.restfoundation.responses;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DomainResponse<SUCCESS> {

    Optional<SUCCESS> successDomainResponse = Optional.empty();
    Optional<PayloadErrorEntity> errorDomainResponse = Optional.empty();
    List<String> messages = Collections.emptyList();

    public DomainResponse(SUCCESS successDemainEntity) {
        // Optional.of throws NullPointerException on null, so the success value must be non-null.
        successDomainResponse = Optional.of(successDemainEntity);
    }

    public DomainResponse(SUCCESS successDemainEntity, List<String> messagesArg) {
        successDomainResponse = Optional.of(successDemainEntity);
        messages = messagesArg;
    }

    public DomainResponse(PayloadErrorEntity errorDomainEntity) {
        errorDomainResponse = Optional.of(errorDomainEntity);
    }

    public DomainResponse() {
    }

    public boolean hasError() {
        return errorDomainResponse.isPresent();
    }

    public boolean hasSuccess() {
        // This reduces to "no error is present", which is true both for a success value and for an
        // empty response.
        return successDomainResponse.isPresent() || (!successDomainResponse.isPresent() && !errorDomainResponse.isPresent());
    }

    public SUCCESS getSuccess() {
        return successDomainResponse.isPresent() ? successDomainResponse.get() : null;
    }

    public PayloadErrorEntity getError() {
        // Throws NoSuchElementException when there is no error, so check hasError first.
        return errorDomainResponse.get();
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
