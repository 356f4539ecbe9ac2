/*
 * Holds one change-of-value subscription: the recipient process, the monitored property reference,
 * an expiration time in seconds, a confirmed flag and an optional COV increment. The two
 * constructors differ only in whether the increment is supplied. Without it the field holds an
 * empty Optional rather than null. Getters return the wrapped BACnet values, and
 * getExpirationTimeInSecsAsInt and isConfirmed unwrap them to Java primitives.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class BACnetCOVSubscription implements BACnetAny {
    private final BACnetRecipientProcess bacnetRecipientProcess;
    private final BACnetObjectPropertyReference propertyReference;
    private final BACnetUnsigned expirationTimeInSecs;
    private final BACnetBoolean confirmed;
    /**
     * Never null: empty when built by the four-argument constructor, present when built by the
     * five-argument one.
     */
    private final Optional<BACnetReal> covIncrement;

    public BACnetCOVSubscription(@NotNull BACnetRecipientProcess bacnetRecipientProcess,
                                 @NotNull BACnetObjectPropertyReference propertyReference,
                                 @NotNull BACnetUnsigned expirationTimeInSecs,
                                 @NotNull BACnetBoolean confirmed) {

        this.bacnetRecipientProcess = bacnetRecipientProcess;
        this.propertyReference = propertyReference;
        this.expirationTimeInSecs = expirationTimeInSecs;
        this.confirmed = confirmed;
        // An empty Optional lets getCovIncrement and toString map over the increment without a
        // null check.
        this.covIncrement = Optional.empty();
    }

    public BACnetCOVSubscription(@NotNull BACnetRecipientProcess bacnetRecipientProcess,
                                 @NotNull BACnetObjectPropertyReference propertyReference,
                                 @NotNull BACnetUnsigned expirationTimeInSecs,
                                 @NotNull BACnetBoolean confirmed,
                                 @NotNull BACnetReal covIncrement) {

        this.bacnetRecipientProcess = bacnetRecipientProcess;
        this.propertyReference = propertyReference;
        this.expirationTimeInSecs = expirationTimeInSecs;
        this.confirmed = confirmed;
        this.covIncrement = Optional.of(covIncrement);
    }

    /**
     * Only the recipient process, the confirmed flag and the property reference take part here, so
     * two subscriptions that differ just in expiration time or COV increment compare equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        BACnetCOVSubscription that = (BACnetCOVSubscription) o;

        return Objects.equals(this.bacnetRecipientProcess, that.bacnetRecipientProcess)
                && this.confirmed == that.confirmed
                && Objects.equals(this.propertyReference, that.propertyReference);
    }

    /**
     * Hashes the same three fields that equals compares, so subscriptions that compare equal also
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.bacnetRecipientProcess, this.confirmed, this.propertyReference);
    }

    public BACnetRecipientProcess getBacnetRecipientProcess() {
        return bacnetRecipientProcess;
    }

    public BACnetObjectPropertyReference getPropertyReference() {
        return propertyReference;
    }

    public BACnetUnsigned getExpirationTimeInSecs() {
        return expirationTimeInSecs;
    }

    /**
     * Unwraps the expiration through BACnetUnsigned.asInt for callers that need a plain int.
     */
    public int getExpirationTimeInSecsAsInt() {
        return expirationTimeInSecs.asInt();
    }

    public BACnetBoolean getConfirmed() {
        return confirmed;
    }

    /**
     * Reads the primitive boolean out of the wrapped BACnetBoolean.
     */
    public boolean isConfirmed() {
        return confirmed.getValue();
    }

    public Optional<BACnetReal> getCovIncrement() {
        return covIncrement;
    }

    /**
     * Prints "none" for the increment when the Optional is empty, and the BACnetReal's own text
     * otherwise.
     */
    @Override
    public String toString() {
        return "BACnetCOVSubscription {" + "bacnetRecipientProcess=" + bacnetRecipientProcess +
                ", propertyReference=" + propertyReference +
                ", expirationTimeInSecs=" + expirationTimeInSecs +
                ", confirmed=" + confirmed +
                ", covIncrement" + covIncrement.map(BACnetReal::toString).orElse("none") + "}";
    }
}
