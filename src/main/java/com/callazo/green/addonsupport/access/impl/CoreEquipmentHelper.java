package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class used for interrogating information about Equipment nodes in the Core data layer.
 */
public class CoreEquipmentHelper
{
    private static final CJTrace trace = new CJTrace(CoreEquipmentHelper.class);

    public static final String CMNET_LFB_NAME = "legacy_fb";
    private static final String CMNET_PARAM_NAME = "parameters";
    private static final String CMNET_OSPACE_NAME = "ospace";

    /**
     * Retrieves the OSpace node that contains all of the OSpace points.
     * @param equipmentNode the CMnet Equipment node that contains the OSpace.
     * @return the {@link com.callazo.green.core.data.CoreNode} that contains all of the OSpace points, or null if there is none.
     */
    @Nullable
    public static CoreNode getOspaceNodeForCMnetEquipment(@NotNull CoreNode equipmentNode)
    {
        // The equipment category check comes before the CMnet check, so a node that is not
        // equipment at all is reported as such rather than as non-CMnet.
        if(!equipmentNode.isInCategory(2105344)) throw new IllegalArgumentException("Node " + equipmentNode + " must be an equipment");
        if(!equipmentNode.isInCategory(524288)) throw new IllegalArgumentException("Node " + equipmentNode + " must be a CMnet equipment");

        // getExpectedChild is used for the legacy block because every CMnet equipment is assumed
        // to have one; only the ospace child below is optional.
        CoreNode lfbNode = equipmentNode.getExpectedChild(CMNET_LFB_NAME);
        // The hasChild test turns a missing ospace into a null return instead of the exception
        // getExpectedChild would raise.
        if(lfbNode.hasChild(CMNET_OSPACE_NAME))
            return lfbNode.getExpectedChild(CMNET_OSPACE_NAME);
        return null;
    }
    /**
     * Retrieves the node that contains all of the parameters (points) for a CMnet Equipment.
     * @param equipmentNode the CMnet Equipment node that contains the parameters.
     * @return a non-null {@link com.callazo.green.core.data.CoreNode} that contains all of the parameters (points).
     */
    @NotNull
    public static CoreNode getParameterNodeForCMnetEquipment(@NotNull CoreNode equipmentNode)
    {
        if(!equipmentNode.isInCategory(2105344)) throw new IllegalArgumentException("Node " + equipmentNode + " must be an equipment");
        if(!equipmentNode.isInCategory(524288)) throw new IllegalArgumentException("Node " + equipmentNode + " must be a CMnet equipment");

        CoreNode lfbNode = equipmentNode.getExpectedChild(CMNET_LFB_NAME);
        // Unlike the ospace lookup, a missing parameters node is treated as corrupt data and
        // raised as an integrity exception, which is why this method is declared non-null.
        if(lfbNode.hasChild(CMNET_PARAM_NAME))
            return lfbNode.getExpectedChild(CMNET_PARAM_NAME);

        throw new CoreIntegrityException("Can't find parameter node for a CMnet Equipment at:" + equipmentNode);
    }

    /**
     * Returns true if the provided microblock is for a CMnet controller.
     * @param mbNode the Microblock node to check
     * @return true if the microblock node is for a CMnet controller.
     */
    public static boolean isCMnet(CoreNode mbNode)
    {
        try
        {
            // Only the owning equipment's category decides the answer; the microblock's own
            // categories are never consulted.
            CoreNode eq = mbNode.findMyEquipment();
            if(!eq.isInCategory(524288)) return false;
        }
        catch(CoreNotFoundException e)
        {
            // A microblock without equipment is treated as corrupt data rather than as non-CMnet,
            // so callers such as the navigation strategy choice see an exception, not false.
            throw new CoreIntegrityException("Can't find equipment for microblock " + mbNode.getPath());
        }
        return true;
    }

    /**
     * Retrieve the Macroblock name associated with the specified microblock node.
     * <p>
     * A Macroblock is a grouping of similar microblocks and is used throughout the system.
     * It is the macroblock that points to what is intended to be monitored or controlled.
     * </p>
     * <p>
     * NOTE: this method is largely untenable.
     * Unfortunately, there is no DIRECT correlation between a Microblock in a logic diagram, and its definition within the Controller.
     * To accomplish this, this method effectively attempts to reverse engineer the controller logic.
     * There is no way to guarantee that this method will work consistently.
     * </p>
     * @param mbNode          the Microblock node to get the Macroblock definition for.
     * @return the MacroBlock name; null if a reliable MacroBlock could not be determined.
     */
    @Nullable
    public static String getMicroblockDefinition(@NotNull CoreNode mbNode)
    {
        if(isCMnet(mbNode))
        {
            return getCMnetMicroblockDefinition(mbNode);
        }

        String rawDefinition = mbNode.getAttribute(CoreNode.DEFINITION);
        if(rawDefinition != null)
        {
            // The name is taken between the first and second slash; for "a/b/c" startIndex is 2,
            // endIndex is 3 and the result is "b".
            int startIndex = rawDefinition.indexOf("/") + 1;
            int endIndex = rawDefinition.indexOf("/", startIndex);
            // With no first slash startIndex is 0; with no second slash endIndex is -1, and an
            // empty segment gives endIndex equal to startIndex, so all of these fall through to
            // null.
            if(endIndex > startIndex && endIndex > 0)
            {
                return rawDefinition.substring(startIndex, endIndex);
            }
        }
        return null;
    }

    /**
     * Retrieve the Macroblock name associated with the specified CMnet Microblock node.
     * <p>
     * A Macroblock is a grouping of similar microblocks and is used throughout the system.
     * It is the macroblock that points to what is intended to be monitored or controlled.
     * </p>
     * <p>
     * NOTE: this method is largely untenable.
     * Unfortunately, there is no DIRECT correlation between a Microblock in a logic diagram, and its definition within the Controller.
     * To accomplish this, this method effectively attempts to reverse engineer the controller logic.
     * There is no way to guarantee that this method will work consistently.
     * </p>
     * @param mbNode          the Microblock node to get the Macroblock definition for.
     * @return the MacroBlock name; or null if the CMnet macroblock could not be determined
     */
    @Nullable
    public static String getCMnetMicroblockDefinition(@NotNull CoreNode mbNode)
    {
        String definition = null;
        try
        {
            CoreNode eq = mbNode.findMyEquipment();
            if(eq.hasAttribute(CoreNode.DEFINITION))
            {
                CoreNode mbDef = eq.getCoreNodeAttribute(CoreNode.DEFINITION);
                if(mbDef.hasChild(RefName.LOGIC_INFO))
                {
                    // Any missing step in this chain raises CoreNotFoundException, which the catch
                    // below turns into a null result.
                    CoreNode mbLogicInfo = mbDef.getChild(RefName.LOGIC_INFO).getChild("blocks").getChild(mbNode.getReferenceName());
                    String rawDefinition = mbLogicInfo.getAttribute(CoreNode.DEFINITION);
                    if(rawDefinition != null)
                    {
                        // The kept suffix includes the slash, so a raw value ending in "/x"
                        // becomes "cmnet/x".
                        int index = rawDefinition.lastIndexOf("/");
                        if(index >= 0)
                        {
                            definition = "cmnet" + rawDefinition.substring(index);
                        }
                    }
                }
            }
        }
        catch(CoreNotFoundException ignore) {}

        return definition;
    }
}
