package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds one generator per protocol child of the table, keyed by reference name; every operation is
 * forwarded to all of them.
 */
public class ProtocolMappingRulesProcessor
{
    public static final String MODBUS = "modbus";
    public static final String N2 = "n2";
    public static final String LONWORKS = "lonworks";
    /**
     * Hashtable does not allow null values, so an unknown protocol name under the table makes the
     * constructor throw when it tries to store null.
     */
    Hashtable localGenerators = new Hashtable();

    /**
     * Create a list of generators for this translation table.  This assumes that the rules
     * do not change over the life time of this table.
     *
     * @param translationTableNode  This is the translation table.
     */
    public ProtocolMappingRulesProcessor(CoreNode translationTableNode)
    {
        Iterator iter = translationTableNode.getChildren().iterator();
        while (iter.hasNext())
        {
            CoreNode protocolNode = (CoreNode)iter.next();
            String protocolRefName = protocolNode.getReferenceName();
            // The "bacnet" child and the "~reports" child have no generator.
            if (!"bacnet".equalsIgnoreCase(protocolRefName) &&
                !"~reports".equalsIgnoreCase(protocolRefName))
                localGenerators.put(protocolRefName, ProtocolMappingRulesProcessor.getGeneratorForProtocol(protocolRefName));
        }
    }

    public void resetAllGenerators()
    {
        Enumeration enumerator = localGenerators.elements();
        while (enumerator.hasMoreElements())
        {
            ProtocolMappingGenerator generator = (ProtocolMappingGenerator)enumerator.nextElement();
            generator.reset();
        }
    }

    /**
     * This methods used correct any parameter settings.  This is used when fetching a new list of points
     * from the translation table.
     *
     * @param bacnetMappingNode This can be a bacnet mapping node of the bacnet_object_reference.
     * @return True if and update is needed, false otherwise.
     */
    public boolean updateMappingParameters(CoreNode bacnetMappingNode)
    {
        boolean needsCommit = false;
        Enumeration enumerator = localGenerators.elements();
        while (enumerator.hasMoreElements())
        {
            ProtocolMappingGenerator generator = (ProtocolMappingGenerator)enumerator.nextElement();
            boolean flag = generator.updateParameters(bacnetMappingNode);
            // Every generator still runs even once one has asked for a commit, so each one gets to
            // correct its parameters.
            if (!needsCommit && flag)
                needsCommit = true;
        }
        return needsCommit;
    }

    /**
     * Clear the protocol specific mapping for this point.
     *
     * @param bacnetMappingNode  This can be a bacnet mapping node of the bacnet_object_reference.
     */
    public void clearMappingParameters(CoreNode bacnetMappingNode)
    {
        Enumeration enumerator = localGenerators.elements();
        while (enumerator.hasMoreElements())
        {
            ProtocolMappingGenerator generator = (ProtocolMappingGenerator)enumerator.nextElement();
            generator.clearMappings(bacnetMappingNode);
        }
    }

    /**
     * Create all the needed parameters for a mapping when a new list of points is request.
     *
     * @param bacnetMapping  The new mapping object.
     */
    public void generateNewParameters(Mapping bacnetMapping)
    {
        // Hashtable order is not defined, so generators must not depend on running in a set order.
        Enumeration enumerator = localGenerators.elements();
        while (enumerator.hasMoreElements())
        {
            ProtocolMappingGenerator generator = (ProtocolMappingGenerator)enumerator.nextElement();
            generator.generateParameters(bacnetMapping);
        }
    }

    /**
     * Create the correct type of generator for this protocol.
     *
     * @param refName  The protocol reference name.
     * @return  The correct generator, or null for an unknown protocol.
     */
    public static ProtocolMappingGenerator getGeneratorForProtocol(String refName)
    {
        if (MODBUS.equalsIgnoreCase(refName))
            return new ModbusGenerator();
        else if (N2.equalsIgnoreCase(refName))
            return new N2Generator();
        else if (LONWORKS.equalsIgnoreCase(refName))
            return new LonworksGenerator();
        return null;
    }

    /**
     * Get the generator for this protocol from the list of local generators.
     *
     * @param refName  The protocol reference name.
     * @return  The correct generator.
     */
    public ProtocolMappingGenerator getLocalGenerator(String refName)
    {
        return (ProtocolMappingGenerator)localGenerators.get(refName);
    }
}
