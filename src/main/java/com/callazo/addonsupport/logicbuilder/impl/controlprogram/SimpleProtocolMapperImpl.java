package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * A class that implements the simple protocol mapper. Property access is delegated to the first
 * meta microblock, if there is one.
 */
public class SimpleProtocolMapperImpl implements ProtocolMapper {
    private MicroblockImpl parentMicroblock;
    private Microblock metaMicroblock;

    public SimpleProtocolMapperImpl(MicroblockImpl parentMicroblock, List<Microblock> metaMicroblocks) {
        this.parentMicroblock = parentMicroblock;
        // Only the first meta microblock is used; any others in the list are ignored. With an
        // empty list the field stays null and both property methods become no-ops.
        if (!metaMicroblocks.isEmpty()) {
            this.metaMicroblock = metaMicroblocks.get(0);
        }
    }

    @NotNull
    @Override
    public String getPropertyValue(@NotNull String propertyName) throws UnknownPropertyException {
        // Without a meta microblock every property reads as empty, and no UnknownPropertyException
        // is thrown even for unknown names.
        if (metaMicroblock == null) {
            // No meta microblock available. We have no choice but to return empty string.
            return "";
        }
        return metaMicroblock.getPropertyValue(propertyName);
    }

    @Override
    public void setPropertyValue(@NotNull String propertyName, @NotNull String value)
        throws UnknownPropertyException, InvalidValueException {
        // Without a meta microblock the write is dropped silently: no exception, and the value is
        // not stored anywhere.
        if (metaMicroblock == null) {
            // No meta microblock available. We cannot do anything.
            return;
        }
        metaMicroblock.setPropertyValue(propertyName, value);
    }

    @Override
    public boolean equals(Object that) { return EqualsBuilder.reflectionEquals(this, that); }
    @Override
    public int hashCode() { return HashCodeBuilder.reflectionHashCode(this); }
    @Override
    public String toString() { return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE); }
}
