package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;

import java.awt.Rectangle;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A microblock has a definition, a type and named string properties. Unknown property names throw
 * UnknownPropertyException.
 */
public interface Microblock extends LogicItem
{
    /**
     * Gets the definition of this microblock
     *
     * @return this microblock's definition
     */
    @NotNull
    MicroblockDefinition getMicroblockDefinition();

    /**
     * Gets the type of this microblock
     *
     * @return this microblock's type
     */
    @NotNull
    MicroblockType getType();

    /**
     * Throws InvalidValueException if the new name is refused.
     */
    void setReferenceName(@NotNull final String newReferenceName) throws InvalidValueException;

    /**
     * Gets this microblock's unique ID.
     *
     * @return this microblock's unique ID
     */
    long getUniqueId();

    /**
     * Returns the names of all the properties of this microblock.
     * @return a list of property names for this microblock.
     */
    @NotNull
    List<String> getPropertyNames();

    /**
     * Check this first to avoid UnknownPropertyException from the get and set methods.
     */
    boolean hasProperty(final String name);

    @NotNull
    String getPropertyValue(@NotNull final String name) throws UnknownPropertyException;

    /**
     * Values are plain strings; a value the property refuses causes InvalidValueException.
     */
    void setPropertyValue(@NotNull final String name, @NotNull final String newValue) throws UnknownPropertyException, InvalidValueException;

    /**
     * Only custom microblocks have inner logic.
     */
    boolean isCustom();

    /**
     * Throws UnsupportedOperationException for microblocks that have no inner logic.
     */
    @NotNull
    Logic getInnerLogic() throws UnsupportedOperationException;

    /**
     * Updates this custom microblock to reflect its current definition.
     */
    void refreshCustomMicroblock();

    /**
     * Returns null when no mapper matches the given port parts.
     */
    @Nullable
    ProtocolMapper getProtocolMapper(@NotNull final String... inputOutputPortParts);

    /**
     * Receptacles are split by direction; the input list matches Receptacle.isInput being true.
     */
    List<Receptacle> getInputReceptacles();

    List<Receptacle> getOutputReceptacles();

    /**
     * Gets the bounding rectangle of this microblock.
     *
     * @return this microblock's bounding rectangle.
     */
    @Override
    Rectangle getBounds();
}
