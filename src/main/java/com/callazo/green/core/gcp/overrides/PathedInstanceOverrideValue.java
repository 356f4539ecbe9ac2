/*
 * Applies one instance override by writing a value into the device node named by the override
 * node's expression. setOverrideValue first resolves that target node and lets applyOverride veto
 * the write for BACnet devices. It then writes either the override node's own preset value or the
 * result of getValueForPath, which subclasses replace to translate, encode or cache values. If
 * evaluating the value path fails, the target falls back to its definition value unless it was
 * already modified in the same pass.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class PathedInstanceOverrideValue implements InstanceOverrideValue
{
    private static final CJTrace trace = new CJTrace(PathedInstanceOverrideValue.class);
    /**
     * The expression whose evaluated result supplies the override value; subclasses read it
     * through getPathToValue.
     */
    String path;

    public PathedInstanceOverrideValue(String path)
    {
        this.path = path;
    }

    public String getPathToValue()
    {
        return path;
    }

    @Nullable
    public String getValueForPath(CoreNode device) throws CoreNotFoundException, CoreExpressionException
    {
        // Base lookup: evaluates the stored path against the device. Subclasses call this and
        // reshape the result, which may be null.
        String valuePath = getPathToValue();
        return device.eval(valuePath);
    }

    public void setOverrideValue(CoreNode overrideNode, CoreNode device,
                                 Collection<CoreNode> nodesAlreadyModified, boolean forceOverride)
    {
        try
        {
            // The override node's EXPRESSION attribute names the node to change, resolved relative
            // to the device. A failure here goes to the outer catch, so nothing is written.
            CoreNode chgNode = device.evalToNode(overrideNode.getAttribute(CoreNode.EXPRESSION));

            // Only BACnet devices are offered to applyOverride; other devices are always written.
            if (device instanceof CoreBACnetHWDevice)
            {
                if (!applyOverride((CoreBACnetHWDevice)device, overrideNode, chgNode, forceOverride))
                {
                    return;
                }
            }
            
            try
            {
                // Default instance override.  Just set the value on the device
                boolean isValue = overrideNode.getBooleanAttribute(CoreNode.IS_VALUE_USER_PRESET, false);
                String value;

                // A user-preset override supplies its own value and never evaluates the value
                // path.
                if (isValue)
                {
                    value = overrideNode.getValueString();
                }
                else
                {
                    value = getValueForPath(device);
                }
                chgNode.setValueString(value, 64);
                if (trace.verbose)
                    trace.info("Set: " + chgNode.getPath() + " value: " + value);

                // A null collection means the caller is not tracking changes: nothing is recorded,
                // and the definition fallback below is always allowed.
                if (nodesAlreadyModified != null)
                {
                    nodesAlreadyModified.add(chgNode);
                }
            }
            catch (CoreExpressionException ex)
            {
                // The expression was not found.  This can occur if the expression points
                // to a node that was removed.  If this happens, set this node to its
                // value in the definition instead.
                if (nodesAlreadyModified == null || !nodesAlreadyModified.contains(chgNode))
                {
                    // The fallback is skipped for a node already in nodesAlreadyModified, so a
                    // failed override does not undo a value set earlier in the same pass.
                    if (trace.general)
                    {
                        trace.info("Expression: " + getPathToValue() + " was not found.  Setting "
                                + chgNode.toString() + " from " + chgNode.getValueString() + " to definition default. ");
                    }
                    setDefinitionValue(chgNode);
                }
            }
        }
        catch (CJException e)
        {
            // Any other CJException, such as an unresolved target node, is only traced; nothing is
            // recorded as modified.
            String msg = "Could not process instance override (" + getPathToValue() + ") on device '" + device.toString() + "'";
            if (trace.on)
                trace.error(msg, e);
        }
    }

    /**
     * Hook for subclasses: returning false skips the write for this BACnet device. The base
     * version always allows the write.
     */
    protected boolean applyOverride(CoreBACnetHWDevice device, CoreNode overrideNode, CoreNode valueNode, boolean forceOverride)
    {
        return true;
    }

    /**
     * Called when the expression of the instance override could not be evaluated;
     * sets the node to its value in the definition.
     * @param chgnode the node being changed.
     */
    void setDefinitionValue(CoreNode chgnode)
    {
        CoreNode definitionNode;
        try
        {
            // Copies the value string of the matching definition node. If that lookup fails, the
            // node keeps its current value.
            definitionNode = chgnode.findMeInDefinition();
            String value = definitionNode.getValueString();
            chgnode.setValueString(value, 64);
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.info("Exception occurred while setting defaults during the instance_override process in the driver file: " + e.getMessage());
        }
    }
}
