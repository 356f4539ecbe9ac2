/*
 * Reads and writes protocol properties of a microblock through a matching LON SNVT meta microblock
 * held in the control program's root logic block. The meta microblocks given at construction each
 * carry an "identifier" property. Its numeric value is matched against the unique IDs of the
 * program's LON_SNVT meta microblocks, and every match is wrapped as a MicroblockImpl. The index
 * then picks one of those wrappers, either by "nv index" or by "nv name". The SNVT is looked up
 * again on every get or set. Setting "direction" is turned into two boolean properties, and every
 * other property goes straight to the SNVT.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class LonMicroblockProtocolMapperImpl implements ProtocolMapper
{
    private MicroblockImplFactoryHelper microblockImplFactoryHelper;
    private MicroblockImpl parentMicroblock;
    private ControlProgramContext controlProgramContext;
    /**
     * Meta microblocks whose "identifier" property links them to SNVT unique IDs in the root logic
     * block.
     */
    private List<Microblock> metaMicroblocks;
    /**
     * Selects one SNVT: a numeric string is compared with "nv index", anything else with "nv
     * name". When it is null, a lookup only succeeds if exactly one SNVT is found.
     */
    private String index;

    public LonMicroblockProtocolMapperImpl(MicroblockImplFactoryHelper microblockImplFactoryHelper,
                                           MicroblockImpl parentMicroblock,
                                           ControlProgramContext controlProgramContext,
                                           List<Microblock> metaMicroblocks, String index)
    {
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
        this.parentMicroblock = parentMicroblock;
        this.controlProgramContext = controlProgramContext;
        this.metaMicroblocks = metaMicroblocks;
        this.index = index;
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
        // No result is cached, so every call sees the current contents of the program.
        Microblock snvt = getSNVT();

        if (snvt == null)
        {
            // Both "no SNVT found" and "index matched nothing" end up here.
            throw new UnknownPropertyException("Failed to find SNVT");
        }

        return snvt.getPropertyValue(propertyName);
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
        // The editability check runs before the lookup, so a non-editable program fails even when
        // no SNVT exists.
        controlProgramContext.verifyControlProgramIsEditable();

        Microblock snvt = getSNVT();

        if (snvt == null)
        {
            throw new UnknownPropertyException("Failed to find SNVT");
        }

        // Returning here keeps "direction" itself from also being written to the SNVT.
        if (handleSpecialProperties(snvt, propertyName, value))
        {
            return;
        }

        snvt.setPropertyValue(propertyName, value);
    }

    private boolean handleSpecialProperties(Microblock snvt, String propertyName, String value)
            throws UnknownPropertyException, InvalidValueException
    {
        // Property names and values are compared ignoring case. Mapping to (direction0,
        // direction1): output active gives (true, false), output passive gives (true, true), input
        // passive gives (false, false), and input active gives (false, true). Any other value
        // leaves both flags false.
        if ("direction".equalsIgnoreCase(propertyName))
        {
            boolean direction0Value = false;
            boolean direction1Value = false;

            if ("output active".equalsIgnoreCase(value))
            {
                direction0Value = true;
                direction1Value = false;
            }

            if ("output passive".equalsIgnoreCase(value))
            {
                direction0Value = true;
                direction1Value = true;
            }

            if ("input passive".equalsIgnoreCase(value))
            {
                direction0Value = false;
                direction1Value = false;
            }

            if ("input active".equalsIgnoreCase(value))
            {
                direction0Value = false;
                direction1Value = true;
            }

            snvt.setPropertyValue("direction0", Boolean.toString(direction0Value));
            snvt.setPropertyValue("direction1", Boolean.toString(direction1Value));

            return true;
        }

        return false;
    }

    /**
     * Returns null when no SNVT is found. Otherwise it takes the single-SNVT shortcut or searches
     * the SNVTs for one whose "nv index" or "nv name" equals the index.
     */
    private Microblock getSNVT()
    {
        List<Microblock> snvts = getLonSNVTMicroblocks();
        if (snvts.isEmpty())
        {
            return null;
        }

        // The shortcut applies only to a null index. With a non-null index, even a single SNVT
        // must still match it.
        if (index == null && snvts.size() == 1)
        {
            return snvts.get(0);
        }

        // Computed once, outside the criteria. With index "3", each SNVT's "nv index" is compared
        // with "3". With index "temp", its "nv name" is compared instead. A null index gives false
        // here, and no candidate can match it.
        final boolean isNumber = isNumber(index);

        return ListUtil.find(snvts, new ListUtil.Criteria<Microblock>()
        {
            public boolean matches(Microblock microblock)
            {
                try
                {
                    String value;

                    if (isNumber)
                    {
                        value = microblock.getPropertyValue("nv index");
                    }

                    else
                    {
                        value = microblock.getPropertyValue("nv name");
                    }

                    // Exact string equality, so an index of "03" does not match an "nv index" of
                    // "3".
                    return index != null && index.equals(value);
                }

                catch (UnknownPropertyException e)
                {
                    // An SNVT that lacks the property is counted as a non-match.
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Integer.parseInt accepts a leading sign, so "-1" counts as a number. It throws
     * NumberFormatException for null and for values beyond the int range, such as "9999999999", so
     * those are compared by name.
     */
    private boolean isNumber(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        }

        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * <p/>
     * Gets the real microblocks for the meta microblocks we were provided with.
     *
     * @return The LON SNVT microblocks that represent us, or possibly multiple microblocks.
     */
    private List<Microblock> getLonSNVTMicroblocks()
    {
        List<Microblock> results = new ArrayList<Microblock>();

        LogicBlock rootLogicBlock = controlProgramContext.getControlProgram().getLogicBlock();
        ControlProgramMetaMicroblocks programMetaMicroblocks = rootLogicBlock.getProgramMetaMicroblocks();

        List<MetaMicroblockInstance> snvtMicroblocks = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
        // A program with no SNVT list yields an empty result.
        if (snvtMicroblocks == null)
        {
            return results;
        }

        // Works on a copy, so removing matches leaves the program's own list untouched. Because
        // matches are removed, each SNVT is used once. If two meta microblocks share an
        // identifier, only the first one gets a wrapper.
        snvtMicroblocks = new ArrayList<MetaMicroblockInstance>(snvtMicroblocks);
        for (Microblock microblock : metaMicroblocks)
        {
            try
            {
                String identifier = microblock.getPropertyValue("identifier");
                MetaMicroblockInstance snvt = getSNVTFromControlProgram(identifier, snvtMicroblocks);

                if (snvt != null)
                {
                    snvtMicroblocks.remove(snvt);
                    results.add(new MicroblockImpl(controlProgramContext, snvt, rootLogicBlock, microblockImplFactoryHelper));
                }
            }
            catch (UnknownPropertyException e)
            {
                // A meta microblock without an "identifier" property is skipped, and the rest are
                // still processed.
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Parses the identifier as a long and returns the first SNVT with that unique ID. It returns
     * null when the identifier is not numeric or when nothing matches.
     */
    private MetaMicroblockInstance getSNVTFromControlProgram(String identifier, List<MetaMicroblockInstance> snvtMicroblocks)
    {
        long id = 0;
        try
        {
            id = Long.parseLong(identifier);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return null;
        }

        for (MetaMicroblockInstance metaMicroblock : snvtMicroblocks)
        {
            if (metaMicroblock.getUniqueID() == id)
            {
                return metaMicroblock;
            }
        }

        return null;
    }

    /**
     * Reflection over every field, including index and the meta microblock list.
     */
    @Override public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override public String toString()
    {
        // Lists the field values by reflection in Commons Lang's simple style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
