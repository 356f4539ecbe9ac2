/*
 * Holds one foreign device table entry as an immutable triple: an address octet string, a
 * time-to-live and a remaining time-to-live, each stored unchanged by the constructor. Equality
 * and hashing both depend on all three fields, so two entries match only when every field is
 * equal.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * Contains a BACnet foreign device table entry.
 */
public class BACnetFDTEntry implements BACnetAny {
    @NotNull
    private final BACnetOctetString bacnetipAddress;
    @NotNull
    private final BACnetUnsigned timeToLive;
    @NotNull
    private final BACnetUnsigned remainingTimeToLive;

    public BACnetFDTEntry(@NotNull BACnetOctetString bacnetipAddress, @NotNull BACnetUnsigned timeToLive, @NotNull BACnetUnsigned remainingTimeToLive) {
        this.bacnetipAddress = bacnetipAddress;
        this.timeToLive = timeToLive;
        this.remainingTimeToLive = remainingTimeToLive;
    }

    @NotNull
    public BACnetOctetString getBacnetIpAddress() {
        return bacnetipAddress;
    }
    @NotNull
    public BACnetUnsigned getTimeToLive() {
        return timeToLive;
    }
    @NotNull
    public BACnetUnsigned getRemainingTimeToLive() {
        return remainingTimeToLive;
    }

    public String toString() {
        return "BACnetFDTEntry{" +
               "bacnetipAddress=" + bacnetipAddress +
               ", timeToLive=" + timeToLive +
               ", remainingTimeToLive=" + remainingTimeToLive +
               '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof test, not the exact class match the sibling types use, so null fails here
        // and a subclass instance can pass.
        if (!(o instanceof BACnetFDTEntry)) return false;

        BACnetFDTEntry that = (BACnetFDTEntry) o;

        if (!bacnetipAddress.equals(that.bacnetipAddress)) return false;
        if (!timeToLive.equals(that.timeToLive)) return false;
        return remainingTimeToLive.equals(that.remainingTimeToLive);
    }

    public int hashCode() {
        // Fields are dereferenced without null checks, so the @NotNull contract must hold; the
        // 31-multiplier chain makes field order matter.
        int result = bacnetipAddress.hashCode();
        result = 31 * result + timeToLive.hashCode();
        result = 31 * result + remainingTimeToLive.hashCode();
        return result;
    }
}
