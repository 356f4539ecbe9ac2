/*
 * Describes one router table row: a network number, a MAC address octet string, an enumerated
 * status and an optional performance index. The three-argument constructor leaves the index null,
 * and hasPerformanceIndex, getPerformanceIndex, toString, equals and hashCode all branch on that
 * null. getStatusChoice reads the raw status as a position in StatusChoice.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public class BACnetRouterEntry implements BACnetAny
{

    @NotNull
    private final BACnetUnsigned networkNumber;
    @NotNull
    private final BACnetOctetString macAddress;
    @NotNull
    private final BACnetEnumerated status;
    /**
     * A null index means it was not specified; every method that uses it checks for null first.
     */
    private final BACnetUnsigned performanceIndex;

    /**
     * Positions matter: getStatusChoice indexes this enum by the status number, so available is 0,
     * busy is 1 and disconnected is 2.
     */
    public enum StatusChoice
    {
        available,
        busy,
        disconnected
    }

    public BACnetRouterEntry(@NotNull BACnetUnsigned networkNumber,
                             @NotNull BACnetOctetString macAddress,
                             @NotNull BACnetEnumerated status  )
    {
        this.networkNumber = networkNumber;
        this.macAddress = macAddress;
        this.status = status;
        // Set to null explicitly, which marks the index as absent for the rest of the object's
        // life.
        this.performanceIndex = null;
    }

    public BACnetRouterEntry(@NotNull BACnetUnsigned networkNumber,
                             @NotNull BACnetOctetString macAddress,
                             @NotNull BACnetEnumerated status,
                             @NotNull BACnetUnsigned performanceIndex )
    {
        this.networkNumber = networkNumber;
        this.macAddress = macAddress;
        this.status = status;
        this.performanceIndex = performanceIndex;
    }

    @NotNull
    public BACnetUnsigned getNetworkNumber()
    {
        return networkNumber;
    }

    @NotNull
    public BACnetOctetString getMacAddress()
    {
        return macAddress;
    }

    @NotNull
    public BACnetEnumerated getStatus()
    {
        return status;
    }

    public StatusChoice getStatusChoice()
    {
        // Status numbers outside 0 to 2, such as 3, go past the three-entry array and throw
        // ArrayIndexOutOfBoundsException, so callers with unvalidated data should handle that.
        return StatusChoice.values()[status.asInt()];
    }

    public boolean hasPerformanceIndex()
    {
        return performanceIndex != null;
    }

    /**
     * Callers must check hasPerformanceIndex first; an entry built without an index throws
     * IllegalStateException here instead of returning null.
     */
    @NotNull
    public BACnetUnsigned getPerformanceIndex()
    {
        if (performanceIndex != null)
        {
            return performanceIndex;
        }
        else
        {
            throw new IllegalStateException("Performance Index has not been specified.");
        }
    }

    @Override
    public String toString()
    {
        return "BACnetRouterEntry{" +
            "networkNumber" + networkNumber +
            "macAddress" + macAddress +
            "status" + status +
            "performanceIndex" + (hasPerformanceIndex() ? performanceIndex : "none") +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetRouterEntry that = (BACnetRouterEntry) o;
        if (!networkNumber.equals(that.networkNumber))
        {
            return false;
        }
        if (!macAddress.equals(that.macAddress))
        {
            return false;
        }
        if (!status.equals(that.status))
        {
            return false;
        }
        // Both indexes missing is equal, exactly one missing is unequal, and both present compares
        // by value.
        if (performanceIndex != null && that.performanceIndex != null)
        {
            return performanceIndex.equals(that.performanceIndex);
        }
        else if (performanceIndex == null && that.performanceIndex == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int result = networkNumber.hashCode();
        result = 31 * result + macAddress.hashCode();
        result = 31 * result + status.hashCode();
        // Leaving out a missing index keeps equal entries, including entries that both lack an
        // index, hashing alike.
        if (performanceIndex != null)
        {
            result = 31 * result + performanceIndex.hashCode();
        }

        return result;
    }
}
