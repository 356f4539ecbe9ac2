/*
 * Pairs a recipient with an unsigned process id as one immutable value. Both fields are set only
 * by the constructor and are compared together for equality and hashing.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetRecipientProcess implements BACnetAny
{

    private final BACnetRecipient recipient;
    private final BACnetUnsigned processId;

    public BACnetRecipientProcess(@NotNull BACnetRecipient recipient, @NotNull BACnetUnsigned processId)
    {
        this.recipient = recipient;
        this.processId = processId;
    }

    public BACnetRecipient getRecipient()
    {
        return recipient;
    }

    public BACnetUnsigned getProcessId()
    {
        return processId;
    }

    @Override
    public String toString()
    {
        return "BACnetRecipientProcess {" +
            "recipient=" + recipient +
            ", processId=" + processId +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetRecipientProcess that = (BACnetRecipientProcess) o;
        // Objects.equals is used for both fields, so equality holds even if a field is null
        // despite the annotations.
        return Objects.equals(processId, that.processId) && Objects.equals(recipient, that.recipient);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, keeping the hash consistent with it.
        return Objects.hash(processId, recipient);
    }
}
