/*
 * Holds the PropertyDefinition constants that commandable objects share: the command-time pair
 * and, for each of the three present-value types real, binaryPV and unsigned, a priority array
 * plus a relinquish default. Every pair uses the same two identifiers, priorityArray and
 * relinquishDefault, and differs only in value type, so which constant to use depends on the
 * object's present-value type; BinaryPropertyDefinitions, for example, aliases priorityArrayBinary
 * and relinquishDefaultBinary.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.binaryPV;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.real;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.timeStamp;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * Property definitions shared by commandable BACnet objects: command times, priority arrays
 * and relinquish defaults for analog, binary and unsigned present values.
 *
 * @see BACnetObjectDefinition
 */
public final class CommandedPropertyDefinitions
{
    /**
     * Private and empty so no instance can exist; callers use only the static constants.
     */
    private CommandedPropertyDefinitions()
    {
    }

    @NotNull
    public static final ArrayPropertyDefinition<BACnetTimeStamp> commandTimeArray =
            createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.commandTimeArray);

    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> lastCommandTime =
            createDefinition(timeStamp, BACnetPropertyIdentifiers.lastCommandTime);

    /**
     * Analog pair: the priority array and the relinquish default both use real, so entries and the
     * default read back as BACnetReal.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetReal> priorityArrayAnalog =
            createArrayDefinition(real, BACnetPropertyIdentifiers.priorityArray);

    @NotNull
    public static final PropertyDefinition<BACnetReal> relinquishDefaultAnalog =
            createDefinition(real, BACnetPropertyIdentifiers.relinquishDefault);

    @NotNull
    public static final ArrayPropertyDefinition<BACnetBinaryPV> priorityArrayBinary =
            createArrayDefinition(binaryPV, BACnetPropertyIdentifiers.priorityArray);

    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> relinquishDefaultBinary =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.relinquishDefault);

    /**
     * Unsigned pair, built like the analog and binary ones with the same identifiers, so three
     * separate definitions exist for priorityArray and three for relinquishDefault.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetUnsigned> priorityArrayUnsigned =
            createArrayDefinition(unsigned, BACnetPropertyIdentifiers.priorityArray);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> relinquishDefaultUnsigned =
            createDefinition(unsigned, BACnetPropertyIdentifiers.relinquishDefault);
}
