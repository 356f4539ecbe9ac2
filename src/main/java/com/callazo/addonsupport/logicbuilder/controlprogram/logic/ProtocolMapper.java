/*
 * Gets and sets named string properties on a protocol mapping, the type Logic.getProtocolMapper
 * returns.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;

import org.jetbrains.annotations.NotNull;

public interface ProtocolMapper {
    /**
     * An unknown property name declares UnknownPropertyException; a rejected value declares
     * InvalidValueException.
     */
    void setPropertyValue(@NotNull String propertyName, @NotNull String propertyValue) throws UnknownPropertyException, InvalidValueException;

    @NotNull
    String getPropertyValue(@NotNull String propertyName) throws UnknownPropertyException;
}
