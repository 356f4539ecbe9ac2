/*
 * Exposes an equipment node's protocol mappings as N2, Modbus and LonWorks mapping lists and a
 * LonWorks configuration. makeAspect creates an instance only for a visible node of type 207 that
 * PMTUtility reports as having protocol mappings. Each getter first calls the matching contains
 * method and throws the checked ProtocolMappingsNotFoundException when that kind is absent. It
 * then reads the raw mappings from PMTUtility and converts them with PMTFactory. A null result or
 * any exception in that step becomes SystemRuntimeException, and lists are returned unmodifiable.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.aspect.ProtocolMapping;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.pmt.LonWorksConfiguration;
import com.callazo.green.addonsupport.access.pmt.LonWorksMapping;
import com.callazo.green.addonsupport.access.pmt.ModbusMapping;
import com.callazo.green.addonsupport.access.pmt.N2Mapping;
import com.callazo.green.addonsupport.access.pmt.PMTFactory;
import com.callazo.green.addonsupport.access.pmt.ProtocolMappingsNotFoundException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pmt.ILonworksConfiguration;
import com.callazo.green.core.pmt.ILonworksMapping;
import com.callazo.green.core.pmt.IModbusMapping;
import com.callazo.green.core.pmt.IN2Mapping;
import com.callazo.green.core.pmt.PMTUtility;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProtocolMappingImpl extends AspectBase implements ProtocolMapping
{
    public ProtocolMappingImpl()
    {
    }

    /**
     * Package-private; instances that hold a location come from makeAspect and cloneFor.
     */
    ProtocolMappingImpl(Context context, LocationBase location)
    {
        super(context, location);
    }

    @Override
    public ProtocolMappingImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        if (!isVisible(node))
            return null;

        // node type 207 is an equipment node
        if (node.getNodeType() == 207 && PMTUtility.hasProtocolMappings((CoreEquipmentNode) node))
            return new ProtocolMappingImpl(context, fromLocation);
        else
            return null;
    }

    @Override
    public AspectBase cloneFor(EquipmentImpl impl)
    {
        // Passes the target EquipmentImpl directly as the new location, unlike the other aspects
        // here, which translate their location.
        return new ProtocolMappingImpl(context, impl);
    }

    private CoreEquipmentNode eqNode()
    {
        // Casts without checking; makeAspect creates instances only on node type 207, which the
        // code treats as an equipment node.
        return (CoreEquipmentNode) location.getNode();
    }

    public boolean containsN2Mappings()
    {
        return PMTUtility.hasN2Mappings(eqNode());
    }

    @NotNull
    public List<? extends N2Mapping> getN2Mappings() throws ProtocolMappingsNotFoundException
    {
        // Checked before the try so that ProtocolMappingsNotFoundException reaches the caller
        // instead of being wrapped by the catch below.
        if (!containsN2Mappings())
            throw new ProtocolMappingsNotFoundException("N2 protocol mappings not found");

        try
        {
            List<IN2Mapping> n2Mappings = PMTUtility.getN2Mappings(eqNode());
            List<N2Mapping> mappingList = PMTFactory.createN2Mappings(context, n2Mappings);
            // This SystemRuntimeException is itself caught by the catch below and rethrown wrapped
            // in a second one with the same message.
            if (mappingList == null)
                throw new SystemRuntimeException("Error creating N2 protocol mappings");

            // The caller gets a read-only view of the factory's list; add and remove calls on it
            // throw UnsupportedOperationException.
            return Collections.unmodifiableList(mappingList);
        }
        catch (Exception e)
        {
            // we throw exception here since these cannot be retrieved
            throw new SystemRuntimeException("Error creating N2 protocol mappings", e);
        }
    }

    public boolean containsModbusMappings()
    {
        return PMTUtility.hasModbusMappings(eqNode());
    }

    @NotNull
    public List<? extends ModbusMapping> getModbusMappings() throws ProtocolMappingsNotFoundException
    {
        // Same pattern as getN2Mappings: absence is reported as ProtocolMappingsNotFoundException
        // and a conversion failure as SystemRuntimeException.
        if (!containsModbusMappings())
            throw new ProtocolMappingsNotFoundException("Modbus protocol mappings not found");

        try
        {
            List<IModbusMapping> modbusMappings = PMTUtility.getModbusMappings(eqNode());
            List<ModbusMapping> mappingList = PMTFactory.createModbusMappings(context, modbusMappings);
            if (mappingList == null)
                throw new SystemRuntimeException("Error creating Modbus protocol mappings");

            return Collections.unmodifiableList(mappingList);
        }
        catch (Exception e)
        {
            // we throw exception here since these cannot be retrieved
            throw new SystemRuntimeException("Error creating Modbus protocol mappings", e);
        }
    }

    public boolean containsLonWorksMappings()
    {
        return PMTUtility.hasLonworksMappings(eqNode());
    }

    @NotNull
    public List<? extends LonWorksMapping> getLonWorksMappings() throws ProtocolMappingsNotFoundException
    {
        if (!containsLonWorksMappings())
	    throw new ProtocolMappingsNotFoundException("LonWorks protocol mappings not found");

        try
        {
            List<ILonworksMapping> lonworksMappings = PMTUtility.getLonworksMappings(eqNode());
            List<LonWorksMapping> mappingList = PMTFactory.createLonWorksMappings(context, lonworksMappings);
            // A null list from the factory is treated like a failed conversion.
            if (mappingList == null)
                throw new SystemRuntimeException("Error creating LonWorks protocol mappings");

            return Collections.unmodifiableList(mappingList);
        }
        catch (Exception e)
        {
            // we throw exception here since these cannot be retrieved
            throw new SystemRuntimeException("Error creating LonWorks protocol mappings", e);
        }
    }

    @NotNull
    public LonWorksConfiguration getLonWorksConfiguration() throws ProtocolMappingsNotFoundException
    {
        // Guarded by the same containsLonWorksMappings check as the LonWorks list, so equipment
        // without LonWorks mappings gets ProtocolMappingsNotFoundException here too.
        if (!containsLonWorksMappings())
	    throw new ProtocolMappingsNotFoundException("LonWorks protocol mappings not found");

        CoreEquipmentNode node = eqNode();

        try
        {
            ILonworksConfiguration lonworksConfig = PMTUtility.getLonworksConfiguration(node);
            LonWorksConfiguration configObject = PMTFactory.createLonWorksConfiguration(context, lonworksConfig);
            // A null configuration from the factory is treated like a failed conversion and ends
            // up wrapped by the catch below.
            if (configObject == null)
                throw new SystemRuntimeException("Error creating LonWorks configuration object");

            return configObject;
        }
        catch (Exception e)
        {
            // we throw exception here since these cannot be retrieved
            throw new SystemRuntimeException("Error creating LonWorks configuration object", e);
        }
    }
}
