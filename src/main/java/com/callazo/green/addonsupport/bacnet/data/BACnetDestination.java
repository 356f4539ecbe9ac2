/*
 * Holds a notification destination: the valid days and a from/to time window, the recipient and
 * its process identifier, whether notifications are confirmed, and the transitions bit string. The
 * fields are public and final and are set once by the constructor, and each also has a getter.
 * Equality, hashing and the text form cover all seven fields.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public class BACnetDestination implements BACnetAny {

    /**
     * Takes all seven parts at once, with no partial form, so every field is set before the object
     * can be used.
     */
    public BACnetDestination(
            @NotNull BACnetBitString validDays,
            @NotNull BACnetTime fromTime,
            @NotNull BACnetTime toTime,
            @NotNull BACnetRecipient recipient,
            @NotNull BACnetUnsigned processIdentifier,
            @NotNull BACnetBoolean issueConfirmedNotifications,
            @NotNull BACnetBitString transitions) {
        this.validDays = validDays;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.recipient = recipient;
        this.processIdentifier = processIdentifier;
        this.issueConfirmedNotifications = issueConfirmedNotifications;
        this.transitions = transitions;
    }

    /**
     * Public final field, readable directly or through getValidDays. The remaining fields are
     * declared after the getters but follow the same pattern.
     */
    @NotNull
    public final BACnetBitString validDays;

    @NotNull
    public BACnetBitString getValidDays() {
        return validDays;
    }

    @NotNull
    public BACnetTime getFromTime() {
        return fromTime;
    }

    @NotNull
    public BACnetTime getToTime() {
        return toTime;
    }

    @NotNull
    public BACnetRecipient getRecipient() {
        return recipient;
    }

    @NotNull
    public BACnetUnsigned getProcessIdentifier() {
        return processIdentifier;
    }

    @NotNull
    public BACnetBoolean getIssueConfirmedNotifications() {
        return issueConfirmedNotifications;
    }

    @NotNull
    public BACnetBitString getTransitions() {
        return transitions;
    }

    /**
     * fromTime and toTime bound the time window. This class stores them as given, without
     * comparing them.
     */
    @NotNull
    public final BACnetTime fromTime;

    @NotNull
    public final BACnetTime toTime;

    @NotNull
    public final BACnetRecipient recipient;

    @NotNull
    public final BACnetUnsigned processIdentifier;

    @NotNull
    public final BACnetBoolean issueConfirmedNotifications;

    @NotNull
    public final BACnetBitString transitions;

    @Override
    public String toString() {
        return "BACnetDestination{" +
                "validDays=" + validDays +
                ", fromTime=" + fromTime +
                ", toTime=" + toTime +
                ", recipient=" + recipient +
                ", processIdentifier=" + processIdentifier +
                ", issueConfirmedNotifications=" + issueConfirmedNotifications +
                ", transitions=" + transitions +
                '}';
    }

    /**
     * Uses instanceof, so a subclass instance can compare equal. The checks run field by field and
     * return false at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetDestination)) return false;

        BACnetDestination that = (BACnetDestination) o;

        if (!validDays.equals(that.validDays)) return false;
        if (!fromTime.equals(that.fromTime)) return false;
        if (!toTime.equals(that.toTime)) return false;
        if (!recipient.equals(that.recipient)) return false;
        if (!processIdentifier.equals(that.processIdentifier)) return false;
        if (!issueConfirmedNotifications.equals(that.issueConfirmedNotifications)) return false;
        return transitions.equals(that.transitions);
    }

    /**
     * Folds the seven field hashes in the same order that equals checks them, multiplying by 31 at
     * each step, so equal destinations hash alike.
     */
    @Override
    public int hashCode() {
        int result = validDays.hashCode();
        result = 31 * result + fromTime.hashCode();
        result = 31 * result + toTime.hashCode();
        result = 31 * result + recipient.hashCode();
        result = 31 * result + processIdentifier.hashCode();
        result = 31 * result + issueConfirmedNotifications.hashCode();
        result = 31 * result + transitions.hashCode();
        return result;
    }
}
