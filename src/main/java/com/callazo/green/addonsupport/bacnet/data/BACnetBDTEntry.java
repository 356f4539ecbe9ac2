/*
 * Holds a BBMD host-and-port address plus an optional broadcast mask, where a null mask field
 * means the mask is absent. Callers must check hasBroadcastMask before calling getBroadcastMask,
 * which throws IllegalStateException when no mask is present.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public class BACnetBDTEntry implements BACnetAny {
    private final @NotNull BACnetHostNPort bbmdAddress;
    private final BACnetOctetString broadcastMask; // note that the broadcast mask is optional

    /**
     * A null mask passed here is kept and behaves exactly like the one-argument form.
     */
    public BACnetBDTEntry(@NotNull BACnetHostNPort bbmdAddress, @NotNull BACnetOctetString broadcastMask) {
        this.bbmdAddress = bbmdAddress;
        this.broadcastMask = broadcastMask;
    }

    public BACnetBDTEntry(@NotNull BACnetHostNPort bbmdAddress) {
        this.bbmdAddress = bbmdAddress;
        this.broadcastMask = null;
    }

    public @NotNull BACnetHostNPort getBbmdAddress() {
        return bbmdAddress;
    }

    public boolean hasBroadcastMask() {
        return broadcastMask != null;
    }

    public @NotNull BACnetOctetString getBroadcastMask() {
        if (hasBroadcastMask()) {
            return broadcastMask;
        }
        throw new IllegalStateException("Broadcast Mask is not available.");
    }

    @Override
    public String toString() {
        return "BACnetBDTEntry{" +
                "bbmdAddress=" + bbmdAddress +
                ", broadcastMask=" + (hasBroadcastMask() ? broadcastMask : "none") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetBDTEntry)) return false;

        BACnetBDTEntry that = (BACnetBDTEntry) o;

        if (!bbmdAddress.equals(that.bbmdAddress)) return false;
        // When both masks are present they are compared; otherwise the entries are equal only when
        // both masks are absent, so an entry with a mask never equals one without.
        if (this.hasBroadcastMask() && that.hasBroadcastMask()) {
            return broadcastMask.equals(that.broadcastMask);
        } else return !this.hasBroadcastMask() && !that.hasBroadcastMask();
    }

    @Override
    public int hashCode() {
        int result = bbmdAddress.hashCode();
        // An absent mask adds nothing, so an entry without a mask hashes to its address hash
        // alone.
        if (hasBroadcastMask())
            result = 31 * result + broadcastMask.hashCode();
        return result;
    }
}
