package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.EquipmentColor;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinition;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the equipment information of an object.
 */
public interface AttachedEquipment extends Aspect
{
    /**
     * @return the device containing this equipment.
     */
    @NotNull Device getDevice();

    /**
     * @return the equipment definition this {@link AttachedEquipment} uses.
     */
    @NotNull EquipmentDefinition getDefinition();

    /**
     * @return the equipment color, the colors that this {@link AttachedEquipment} has at the current point in time.
     * @throws InvalidValueException when it doesn't make sense to ask for the color.
     */
    @NotNull EquipmentColor getColor() throws InvalidValueException;

    /**
     * @return the prime value of this {@link AttachedEquipment}.
     * @throws InvalidValueException when it doesn't make sense to ask for the prime value.
     */
    float getPrime() throws InvalidValueException;

    /**
     * @return true if this {@link AttachedEquipment} requires a change reason.
     */
    boolean getRequiresChangeReason();
}
