/*
 * Wraps a MicroblockImpl so a test can use it wherever a Microblock is expected while still
 * reaching the underlying foundation microblock. Every interface method forwards unchanged to the
 * delegate. The added methods read the foundation microblock returned by the delegate's getSource
 * to build nib lists and a center point. The wrapper holds no state besides the delegate.
 */
package com.callazo.logicbuilder.userinterface.test.control;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockDefinition;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtendedMicroblock implements Microblock {

    private MicroblockImpl delegate;

    public ExtendedMicroblock(MicroblockImpl delegate) {
        this.delegate = delegate;
    }

    /**
     * The delegate's source is the foundation-level microblock, which carries the receptacles and
     * bounds that the nib and center methods need.
     */
    public com.callazo.logicbuilder.foundation.microblock.Microblock getRootMicroblock() {
        return delegate.getSource();
    }

    /**
     * Builds a new NibList on each call from the foundation microblock's input receptacles, not
     * from the add-on Receptacle objects returned by getInputReceptacles.
     */
    public NibList getInputNibs() {
        return new NibList(getRootMicroblock().getInputReceptacles());
    }

    public NibList getOutputNibs() {
        return new NibList(getRootMicroblock().getOutputReceptacles());
    }

    /**
     * Casting the double center to int truncates: bounds at x 10, y 20 with width 5 and height 4
     * give a center of 12.5, 22.0, returned as 12, 22.
     */
    public Point getCenter() {
        Rectangle bounds = getRootMicroblock().getBounds();
        return new Point((int)bounds.getCenterX(), (int)bounds.getCenterY());
    }

    @NotNull
    public MicroblockDefinition getMicroblockDefinition() {
        return delegate.getMicroblockDefinition();
    }

    @NotNull
    public MicroblockType getType() {
        return delegate.getType();
    }

    @NotNull
    public String getReferenceName() {
        return delegate.getReferenceName();
    }

    public long getUniqueId() {
        return delegate.getUniqueId();
    }

    public void setReferenceName(@NotNull String referenceName) throws InvalidValueException {
        delegate.setReferenceName(referenceName);
    }

    @NotNull
    public List<String> getPropertyNames() {
        return delegate.getPropertyNames();
    }

    public boolean hasProperty(String name) {
        return delegate.hasProperty(name);
    }

    @NotNull
    @Override
    public String getPropertyValue(@NotNull String name) throws UnknownPropertyException {
        return delegate.getPropertyValue(name);
    }

    @Override
    public void setPropertyValue(@NotNull String name, @NotNull String value) throws UnknownPropertyException, InvalidValueException {
        delegate.setPropertyValue(name, value);
    }

    public boolean isCustom() {
        return delegate.isCustom();
    }

    @NotNull
    public Logic getInnerLogic() throws UnsupportedOperationException {
        return delegate.getInnerLogic();
    }

    public void refreshCustomMicroblock() {
        delegate.refreshCustomMicroblock();
    }

    @Nullable
    public ProtocolMapper getProtocolMapper(@NotNull String... protocolAndOption) {
        return delegate.getProtocolMapper(protocolAndOption);
    }

    /**
     * Returns the add-on support receptacles; the nib lists above use the foundation receptacles
     * instead.
     */
    public List<Receptacle> getInputReceptacles() {
        return delegate.getInputReceptacles();
    }

    public List<Receptacle> getOutputReceptacles() {
        return delegate.getOutputReceptacles();
    }

    public boolean setCoordinates(@NotNull Point coords) {
        return delegate.setCoordinates(coords);
    }

    public Point getCoordinates() {
        return delegate.getCoordinates();
    }

    public Rectangle getBounds() {
        return delegate.getBounds();
    }

    @Override
    public boolean equals(Object that) {
        // Equality is reflective over the single delegate field, so two wrappers of equal
        // delegates are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // Prints only the reference name instead of a field dump.
        return delegate.getReferenceName();
    }

    public LogicItemType getItemType() {
        return delegate.getItemType();
    }

    /**
     * Returns the same object as getRootMicroblock, only typed as Object.
     */
    public Object getSource() {
        return delegate.getSource();
    }

    public void delete() {
        delegate.delete();
    }
}
