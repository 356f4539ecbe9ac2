package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p/>
 * Handles changing LON program id and LON self doc strings. Both of these are instances of meta microblocks without
 * corresponding actual microblocks. The meaningful properties are held in the meta microblock.
 */
public class LonControlProgramProtocolMapperImpl implements ProtocolMapper
{
    /** Our control program context. */
    private ControlProgramContext controlProgramContext;

    /** A wrapper for the meta microblock. */
    private Microblock metaMicroblock;

    private MicroblockImplFactoryHelper microblockImplFactoryHelper;

    /** Property name for the LON program id. */
    public static final String PROGRAM_ID = "program id";

    /** Property name for the LON self doc string. */
    public static final String SELF_DOC_STRING = "self doc string";

    /**
     * <p/>
     * Creates a new LonControlProgramProtocolMapperImpl with all the necessary parameters..
     *
     * @param controlProgramContext     Our control program context.
     * @param metaMicroblock            The wrapper around the required meta microblock.
     * @param microblockImplFactoryHelper The helper for getting other microblock wrappers.
     */
    public LonControlProgramProtocolMapperImpl(ControlProgramContext controlProgramContext,
                                               Microblock metaMicroblock,
                                               MicroblockImplFactoryHelper microblockImplFactoryHelper)
    {
        this.controlProgramContext = controlProgramContext;
        this.metaMicroblock = metaMicroblock;
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
    }

    /**
     * <p/>
     * Creates a protocol mapper for the program id or self doc string.
     *
     * @param controlProgramContext The control program context.
     * @param microblockImplFactoryHelper
     *                              The helper for getting microblock wrappers.
     * @param type                  The type: either {@link #PROGRAM_ID} or {@link #SELF_DOC_STRING}, the other
     *                              types just return null.
     */
    public static ProtocolMapper createProtocolMapper(ControlProgramContext controlProgramContext,
                                                      MicroblockImplFactoryHelper microblockImplFactoryHelper, String type)
    {
        // Stays null for any type other than the two known property names, which makes the method
        // return null.
        MetaContextID context = null;

        if (PROGRAM_ID.equals(type))
        {
            context = MetaContextID.LON_PROG_ID;
        }

        else if (SELF_DOC_STRING.equals(type))
        {
            context = MetaContextID.LON_SELF_DOC_STR;
        }

        if (context == null)
        {
            return null;
        }

        List<MetaMicroblockInstance> metaMicroblocks = controlProgramContext.getControlProgram().getLogicBlock().getProgramMetaMicroblocks().getMetaMicroblocks(context);
        // No meta microblock of that context in the program means there is nothing to map, so null
        // is returned rather than an empty wrapper.
        if (metaMicroblocks.size() < 1)
        {
            return null;
        }

        // Only the first matching meta microblock is wrapped; any further ones are ignored.
        Microblock microblock = new MicroblockImpl(controlProgramContext, metaMicroblocks.get(0), controlProgramContext.getControlProgram().getLogicBlock(), microblockImplFactoryHelper);
        return new LonControlProgramProtocolMapperImpl(controlProgramContext, microblock, microblockImplFactoryHelper);
    }

    /**
     * <p/>
     * Gets the property value for the given propertyName. Obviously the possible properties are
     * specific to the protocol in question. There should be a way to retrieve this list.
     *
     * @param propertyName The name of the property to get.
     * @return The value of the property.
     * @throws UnknownPropertyException When the requested property is unknown.
     */
    @NotNull
    public String getPropertyValue(@NotNull String propertyName) throws UnknownPropertyException
    {
        return metaMicroblock.getPropertyValue(propertyName);
    }

    /**
     * <p/>
     * Set a property value.
     *
     * @param propertyName The name of the property to set.
     * @param value        The value of the property to set.
     * @throws com.callazo.addonsupport.logicbuilder.InvalidValueException
     *                               If the value is not correct for the property.
     * @throws UnknownPropertyException
     *                               If the property is unknown for this protocol mapper.
     */
    public void setPropertyValue(@NotNull String propertyName, @NotNull String value)
            throws UnknownPropertyException, InvalidValueException
    {
        // Checked before any write so that a non-editable program is never partly changed.
        controlProgramContext.verifyControlProgramIsEditable();

        metaMicroblock.setPropertyValue(propertyName, value);

        // A change to "value" (in any letter case) also rewrites "length", so the two stay in
        // step; setting "length" directly is not recomputed.
        if (propertyName.equalsIgnoreCase("value"))
        {
            int length = computeLength(value);
            metaMicroblock.setPropertyValue("length", Integer.toString(length));
        }
    }

    /**
     * Length is the string length plus one, rounded up to an even number; null gives 0. For
     * example "abc" gives 4, "abcd" gives 5 then 6, and "" gives 1 then 2.
     */
    public static int computeLength(String value)
    {
        if (value == null)
        {
            return 0;
        }

        int length = value.length() + 1;

        if ((length % 2) != 0)
        {
            length++;
        }

        return length;
    }
}
