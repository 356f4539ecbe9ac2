/*
 * Keeps the LonWorks side of a BACnet protocol mapping consistent. Each mapping has a LonWorks
 * node, reached through the inherited lookupByProtocol, whose children hold an SNVT index and an
 * element number. updateParameters reads the index and relinks the index node's definition and
 * target to the SNVT row the index encodes when they disagree; if the value is unreadable, it
 * resets it to 0 and clears the link. It reports whether a commit is needed. generateParameters
 * zeroes index and element for new mappings, clearMappings does so for any mapping, and
 * getObjectTypeFromMicroblock picks an object type code from a point's node type and units.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class LonworksGenerator extends ProtocolMappingGenerator
{
    /**
     * Logger for failed reads and link clears.
     */
    private static final CJTrace trace = new CJTrace(LonworksGenerator.class);

    // Object ID values for LONWorks requests
    public static final int LON_OBJECT_TYPE_TEMPERATURE = 0x27;
    /**
     * Object type codes returned by getObjectTypeFromMicroblock.
     */
    public static final int LON_OBJECT_TYPE_TEMPERATURE_F = 0x3F;
    public static final int LON_OBJECT_TYPE_SWITCH = 0x5F;
    public static final int LON_OBJECT_TYPE_REL_HUMIDITY = 0x51;
    public static final int LON_OBJECT_TYPE_AMPS = 0x01;
    public static final int LON_OBJECT_TYPE_ENTHALPY = 0x99;
    public static final int LON_OBJECT_TYPE_FLOW = 0x0F;
    public static final int LON_OBJECT_TYPE_FLOW_F = 0x35;
    public static final int LON_OBJECT_TYPE_FREQ_F = 0x4B;
    public static final int LON_OBJECT_TYPE_COUNT = 0x09;
    public static final int LON_OBJECT_TYPE_POWER = 0x1B;
    public static final int LON_OBJECT_TYPE_POWER_KILO = 0x1C;
    public static final int LON_OBJECT_TYPE_POWER_FACTOR = 0x0C;
    public static final int LON_OBJECT_TYPE_PRESSURE = 0x3B;
    public static final int LON_OBJECT_TYPE_RPM = 0x66;
    public static final int LON_OBJECT_TYPE_VOLTS = 0x2C;
    public static final int LON_OBJECT_TYPE_KILOVOLTS = 0x10;

    // LONWorks Node Type References
    public static final String LON_OBJECT_INDEX_REFERENCE = "lonw_snvt_index";
    /**
     * Child names on the LonWorks mapping node for the SNVT index and the element number; both are
     * read and written as unsigned values.
     */
    public static final String LON_ELEMENT_REFERENCE = "lonw_snvt_element";

    // Other LONWorks reference names
    public static final String LON_OBJECT_TYPE_REFERENCE = "bSnvtType";
    public static final String LON_INDEX_REFERENCE = "uNvIndex";
    public static final String LON_FLAGS_REFERENCE = "bFlags";
    public static final String LON_INPUT_REFERENCE = "nvinput";
    public static final String LIST_REF_NAME_PREFIX = "ipd_lonw_snvt";
    public static final String LON_NAME_REFERENCE = "achnvname";
    public static final String SNVT_TYPE = "bsnvttype";
    public static final String REC_REF_NAME_PREFIX = "rec";


    /**
     * reset has an empty body here, so construction only sets the protocol reference name.
     */
    public LonworksGenerator()
    {
        protocolRefName = "lonworks";
        reset();
    }

    public void reset()
    {
    }

    /**
     * Returns true when the index value or its link was changed and the caller must commit.
     */
    public boolean updateParameters(CoreNode bacnetMappingNode)
    {
        CoreNode lonworksMappingNode = lookupByProtocol(bacnetMappingNode);

        CoreNode indexNode = lonworksMappingNode.getExpectedChild(LON_OBJECT_INDEX_REFERENCE);

        boolean needsCommit = false;
        try
        {
            // Reading the index as unsigned throws CJDataValueException when the stored value is
            // not a number.
            int index = indexNode.asUnsigned().getValue();
            needsCommit = validateAndFixLinkIndex(indexNode, index);
        }
        catch (CJDataValueException e)
        {
            // An unreadable index is replaced by 0, its link is restored by clearLink, and a
            // commit is requested.
            trace.error("Index is not a number, setting to 0",e);
            indexNode.asUnsigned().setValue(0);
            clearLink(lonworksMappingNode, indexNode);
            needsCommit = true;
        }
        return needsCommit;
    }

    /**
     * Compares the list and row encoded in the index with those parsed from the node's current
     * definition, and relinks both definition and target when they differ or a link is missing.
     */
    private boolean validateAndFixLinkIndex(CoreNode indexNode, int index)
    {
        boolean needsCommit = false;
        // targetedList and targetedRow start at -1, and they keep that value whenever the
        // definition lookup fails.
        int expectedList = SNVTValueBinderHelper.getListIndex(index);
        int expectedRow = SNVTValueBinderHelper.getRowIndex(index);
        int targetedList = -1;
        int targetedRow = -1;
        CoreNode defNode = null;

        try
        {
            defNode = indexNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            targetedList = SNVTValueBinderHelper.parseOutListIndex(defNode);
            targetedRow = SNVTValueBinderHelper.parseOutRowIndex(defNode);
        }
        catch (CoreNotFoundException e)
        {
            // A missing definition leaves defNode null, which forces a relink below.
            defNode = null;
        }

        CoreNode target = null;
        try
        {
            target = indexNode.getCoreNodeAttribute(CoreNode.TARGET);
            // The target only counts when its path equals the definition path, ignoring case; a
            // diverging target is treated as missing.
            if (! indexNode.getAttribute(CoreNode.DEFINITION).equalsIgnoreCase(indexNode.getAttribute(CoreNode.TARGET)))
            {
                target = null;
            }
        }
        catch (CoreNotFoundException e)
        {
            target = null;
        }


        // For example, if the index gives list 2 row 5 but the definition parses to list 2 row 4,
        // the link is rebuilt.
        if (defNode == null || target == null ||
                expectedList != targetedList ||
                expectedRow != targetedRow)
        {
            // The SNVT search starts at the session's current tree location; the cast requires the
            // user session to be a WebBrowserSession.
            CoreNode location = ((WebBrowserSession)indexNode.getSession().getUserSession()).getCurrentTreeLocation();
            // List and row are passed as decimal strings, and both attributes are set to the found
            // node, so the equality check above passes on the next run.
            CoreNode realSnvtNode = SNVTValueBinderHelper.findSNVTNode(location, "" + expectedList, "" + expectedRow);
            indexNode.setCoreNodeAttribute(CoreNode.DEFINITION, realSnvtNode);
            indexNode.setCoreNodeAttribute(CoreNode.TARGET, realSnvtNode);
            needsCommit = true;
        }
        return needsCommit;
    }

    /**
     * Only new mappings get a zero index and element; existing mappings keep their values.
     */
    public void generateParameters(Mapping bacnetMapping)
    {
        if (bacnetMapping.isNew())
        {
            CoreNode lonworksMappingNode = lookupByProtocol(bacnetMapping.getMappedNode());

            setIndex(lonworksMappingNode, 0);
            setElement(lonworksMappingNode, 0);
        }
    }

    /**
     * Binary node types and any type outside 211–216 map to SWITCH; analog types are mapped by
     * their units value.
     */
    protected int getObjectTypeFromMicroblock(BACnetMicroblockAdapter targetMb)
    {
        CoreNode pointNode = targetMb.getNode();

        switch (pointNode.getNodeType())
        {
            case 211: // Analog Inputs
            case 212: // Analog Outputs
            case 213: // Analog Values
            {
                // An unreadable units value stays 0, which matches no branch below and so ends as
                // COUNT.
                CoreEnumeratedNode unitsNode = (CoreEnumeratedNode) pointNode.getExpectedChild("units");

                int unitValue = 0;
                try
                {
                    unitValue = unitsNode.getValue();
                }
                catch (CJDataValueException e)
                {
                    // keep the default of 0
                }

                // map the units value to the closest LONWorks object type
                if (unitValue >= 62 && unitValue <= 64)
                {
                    // Branches are tested in order and the first match wins; for example, unit 63
                    // returns LON_OBJECT_TYPE_TEMPERATURE_F and unit 55 returns
                    // LON_OBJECT_TYPE_PRESSURE.
                    return LON_OBJECT_TYPE_TEMPERATURE_F;
                }
                else if ((unitValue >= 53 && unitValue<= 61) || unitValue == 133 || unitValue == 134)
                {
                    return LON_OBJECT_TYPE_PRESSURE;
                }
                else if (unitValue == 28 || unitValue == 29)
                {
                    return LON_OBJECT_TYPE_REL_HUMIDITY;
                }
                else if (unitValue == 98)
                {
                    return LON_OBJECT_TYPE_SWITCH;
                }
                else if (unitValue == 117)
                {
                    return LON_OBJECT_TYPE_ENTHALPY;
                }
                else if (unitValue == 3)
                {
                    return LON_OBJECT_TYPE_AMPS;
                }
                else if (unitValue == 84)
                {
                    return LON_OBJECT_TYPE_FLOW;
                }
                else if (unitValue == 89)
                {
                    return LON_OBJECT_TYPE_FLOW_F;
                }
                else if (unitValue == 27) // hertz
                {
                    return LON_OBJECT_TYPE_FREQ_F;
                }
                else if (unitValue == 47)
                {
                    return LON_OBJECT_TYPE_POWER;
                }
                else if (unitValue == 48)
                {
                    return LON_OBJECT_TYPE_POWER_KILO;
                }
                else if (unitValue == 15)
                {
                    return LON_OBJECT_TYPE_POWER_FACTOR; // powerfactor
                }
                else if (unitValue == 104)
                {
                    return LON_OBJECT_TYPE_RPM; // rpm
                }
                else if (unitValue == 5)
                {
                    return LON_OBJECT_TYPE_VOLTS; // vlts
                }
                else if (unitValue == 6)
                {
                    return LON_OBJECT_TYPE_KILOVOLTS; // kilovlts
                }

                // Any unit value without a branch, such as 7, falls through to COUNT.
                return LON_OBJECT_TYPE_COUNT; // all other units are reported as a count
            }
            case 214: // Binary Inputs
            case 215: // Binary Outputs
            case 216: // Binary Values
            {
                return LON_OBJECT_TYPE_SWITCH;
            }
            default:
                return LON_OBJECT_TYPE_SWITCH;
        }
    }

    /**
     * Resets index and element to 0 whether or not the mapping is new; the zero index also clears
     * its link.
     */
    public void clearMappings(CoreNode bacnetMappingNode)
    {
        CoreNode lonworksMappingNode = lookupByProtocol(bacnetMappingNode);
        setIndex(lonworksMappingNode, 0);
        setElement(lonworksMappingNode, 0);
    }

    /**
     * Writing 0 also restores the link through clearLink; a nonzero value leaves the current link
     * untouched.
     */
    private void setIndex(CoreNode lonworksMappingNode, int value)
    {
        CoreNode indexNode = lonworksMappingNode.getExpectedChild(LON_OBJECT_INDEX_REFERENCE);
        indexNode.asUnsigned().setValue(value);

        if (value == 0)
        {
            clearLink(lonworksMappingNode, indexNode);
        }
    }

    /**
     * Points the index node's definition and target at the path that the parent's definition node
     * declares for its own index child. If any lookup fails, the error is logged and the node
     * keeps its previous link.
     */
    public static void clearLink(CoreNode lonworksMappingNode, CoreNode indexNode)
    {
        try
        {
            String indexLinkDefinitionPath =
                    lonworksMappingNode.getParent().getCoreNodeAttribute(CoreNode.DEFINITION).
                            getChild(LON_OBJECT_INDEX_REFERENCE).getAttribute(CoreNode.DEFINITION);

            // Setting both attributes to the same path keeps definition and target equal, which is
            // what validateAndFixLinkIndex checks.
            indexNode.setAttribute(CoreNode.DEFINITION, indexLinkDefinitionPath);
            indexNode.setAttribute(CoreNode.TARGET, indexLinkDefinitionPath);
        }
        catch (CoreNotFoundException e)
        {
            trace.error("could not clear link",e);
        }
        catch (CJDataValueException e)
        {
            trace.error("could not clear link",e);
        }
    }

    private void setElement(CoreNode lonworksMappingNode, int value)
    {
        CoreNode elementNode = lonworksMappingNode.getExpectedChild(LON_ELEMENT_REFERENCE);
        elementNode.asUnsigned().setValue(value);
    }
}
