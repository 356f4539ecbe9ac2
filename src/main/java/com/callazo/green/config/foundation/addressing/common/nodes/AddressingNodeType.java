/*
 * Lists the kinds of node in the addressing trees and maps lowercase type text back to a constant.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

public enum AddressingNodeType
{
    Area,
    Equipment,
    Site,
    Network,
    Device,
    Port;

    public static AddressingNodeType find(String typeInLowerCase)
    {
        for (AddressingNodeType value : values())
        {
            // The comparison is exact against the lowercased constant name, so "device" finds
            // Device but "Device" does not match.
            if (value.name().toLowerCase().equals(typeInLowerCase))
            {
                return value;
            }
        }

        // Text that matches no constant ends the lookup with a RuntimeException instead of
        // returning null.
        throw new RuntimeException("Unknown type: '" + typeInLowerCase + "'");
    }
}
