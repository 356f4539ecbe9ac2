/*
 * Represents one COV multiple subscription: the recipient process, whether notifications are
 * confirmed, the remaining time, the maximum notification delay and the list of subscription
 * specifications. The constructor stores each reference as given, and the getters return those
 * same references. Equality, hashing and the string form all cover all five fields.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * This class represents a COV multiple subscription.
 */
public class BACnetCOVMultipleSubscription implements BACnetAny {
    private final BACnetRecipientProcess recipient;
    private final BACnetBoolean issueConfirmedNotifications;
    private final BACnetUnsigned timeRemaining;
    private final BACnetUnsigned maxNotificationDelay;
    private final BACnetList<CovSubscriptionSpecification> listOfCovSubscriptionSpecifications;

    /**
     * No argument is checked, so any of them may be null; equals, hashCode and toString still
     * handle a null field without throwing because they go through Objects methods and string
     * concatenation.
     */
    public BACnetCOVMultipleSubscription(BACnetRecipientProcess recipientProcess,
                                         BACnetBoolean issueConfirmed,
                                         BACnetUnsigned timeRemaining,
                                         BACnetUnsigned maxNotificationDelay,
                                         BACnetList<CovSubscriptionSpecification> listOfCovSubscriptionSpecifications) {
        this.recipient = recipientProcess;
        this.issueConfirmedNotifications = issueConfirmed;
        this.timeRemaining = timeRemaining;
        this.maxNotificationDelay = maxNotificationDelay;
        this.listOfCovSubscriptionSpecifications = listOfCovSubscriptionSpecifications;
    }

    public BACnetRecipientProcess getRecipient() {
        return recipient;
    }

    public BACnetBoolean getIssueConfirmedNotifications() {
        return issueConfirmedNotifications;
    }

    public BACnetUnsigned getTimeRemaining() {
        return timeRemaining;
    }

    public BACnetUnsigned getMaxNotificationDelay() {
        return maxNotificationDelay;
    }

    public BACnetList<CovSubscriptionSpecification> getListOfCovSubscriptionSpecifications() {
        return listOfCovSubscriptionSpecifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, unlike the instanceof checks in the sibling data types,
        // so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        BACnetCOVMultipleSubscription that = (BACnetCOVMultipleSubscription) o;
        return Objects.equals(recipient, that.recipient) &&
                Objects.equals(issueConfirmedNotifications, that.issueConfirmedNotifications) &&
                Objects.equals(timeRemaining, that.timeRemaining) &&
                Objects.equals(maxNotificationDelay, that.maxNotificationDelay) &&
                Objects.equals(listOfCovSubscriptionSpecifications, that.listOfCovSubscriptionSpecifications);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the five fields in the same order equals uses, so equal subscriptions
        // share a hash code.
        return Objects.hash(recipient, issueConfirmedNotifications, timeRemaining, maxNotificationDelay, listOfCovSubscriptionSpecifications);
    }

    @Override
    public String toString() {
        // Prints the recipient under the key recipientProcess, matching the constructor parameter
        // name rather than the field name.
        return "BACnetCOVMultipleSubscription {" +
                "recipientProcess=" + recipient +
                ", issueConfirmedNotifications=" + issueConfirmedNotifications +
                ", timeRemaining=" + timeRemaining +
                ", maxNotificationDelay=" + maxNotificationDelay +
                ", listOfCovSubscriptionSpecifications=" + listOfCovSubscriptionSpecifications +
                '}';
    }
}
