/*
 * Builds a lock aspect for a point. makeAspect searches the point's node tree for a boolean lock
 * flag and for a node holding the value used while locked, and it returns an instance only when
 * both are found and the flag is BooleanData; otherwise it returns null. There are two search
 * paths. For nodes that CoreEquipmentHelper.isCMnet accepts, it looks in the equipment's parameter
 * node for a boolset child named after the point. For other nodes, it uses the locked and
 * locked_value children. The instance keeps the two nodes, wraps them in getLockActive and
 * getLockedValue, and cloneFor maps both onto other equipment.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.Lockable;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.addonsupport.access.value.impl.BinaryCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.BoolValueImpl;
import com.callazo.green.addonsupport.access.value.impl.ValueFactory;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class LockableImpl extends AspectBase implements Lockable
{
    private static final String LOCKED_REFNAME = "locked";
    private static final String LOCKED_VALUE_REFNAME = "locked_value";
    private static final String LOCKED_SUPPORT = "locked_support";

    /**
     * Wrapper around the boolean lock flag; cloneFor unwraps it with getUnderlyingNode so the
     * plain node can be translated.
     */
    private BinaryCoreNodeWrapper lockedNode;
    /**
     * Node whose value applies while locked; it need not be boolean, so it is read through
     * ValueFactory.
     */
    private CoreNode lockedValueNode;

    /**
     * Leaves both nodes null; instances that hold nodes come only from makeAspect and cloneFor
     * through the private constructor.
     */
    public LockableImpl()
    {
    }

    private LockableImpl(Context context, LocationBase location, BinaryCoreNodeWrapper lockedNode, CoreNode lockedValueNode)
    {
        super(context, location);
        this.lockedNode = lockedNode;
        this.lockedValueNode = lockedValueNode;
    }

    public BoolValue getLockActive()
    {
        // The flag was checked to be BooleanData in makeAspect before this wrapper was built.
        return new BoolValueImpl(lockedNode);
    }

    public Value getLockedValue()
    {
        return ValueFactory.createValue(context, lockedValueNode);
    }

    @Override
    public AspectBase makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        // Hidden nodes get no aspect.
        if (!isVisible(node))
            return null;
        
        CoreNode locked = null;
        CoreNode locked_value = null;
        if (CoreEquipmentHelper.isCMnet(node))
        {
            // Any CoreNotFoundException in this lookup, such as a missing parameter node or no
            // parameter child named after the point, ends the search with both results null, so no
            // aspect is made.
            try
            {
                // try to get boolset field from CMnet parameters
                CoreNode parNode = CoreEquipmentHelper.getParameterNodeForCMnetEquipment(node.findMyEquipment());
                String refName = node.getReferenceName();
                CoreNode mbPar = parNode.getChild(refName);
                // Example: a point whose reference name is sp is looked up as sp_boolset1 under
                // the parameter child sp.
                String boolsetName = refName+"_boolset1";
                if (mbPar.hasChild(boolsetName))
                {
                    // can be a BoolSet
                    CoreNode boolSet = mbPar.getExpectedChild(boolsetName);
                    // If a boolset has ovr but none of the four value children is found, locked is
                    // set while locked_value stays null, and the check below then returns no
                    // aspect.
                    if (boolSet.hasChild("ovr"))
                    {
                        // BoolSet has ovr (Override lock), so let's use that
                        locked = boolSet.getExpectedChild("ovr");

                        // if the boolSet has ovs (Override Value), then use it...
                        if (boolSet.hasChild("ovs"))
                            locked_value = boolSet.getExpectedChild("ovs");
                        // otherwise we use any ovs, dval or def that we may have in the parent of the boolset
                        else if (mbPar.hasChild("ovs"))
                            locked_value = mbPar.getExpectedChild("ovs");
                        else if (mbPar.hasChild("dval"))
                            locked_value = mbPar.getExpectedChild("dval");
                        else if (mbPar.hasChild("def"))
                            locked_value = mbPar.getExpectedChild("def");
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
                // leave locked & lockedValue null
            }
        }
        else
        {
            // A node that supports locking itself wins over its input child. The locked_value node
            // is always read from the node itself, even when the flag came from input.
            if (isLockedSupported(node))
                locked = node.getExpectedChild(LOCKED_REFNAME);
            else if (node.hasChild("input"))
            {
                // grab from input child if input child supports locked
                CoreNode input = node.getExpectedChild("input");
                if (isLockedSupported(input))
                    locked = input.getExpectedChild(LOCKED_REFNAME);
            }
            if (node.hasChild(LOCKED_VALUE_REFNAME))
                locked_value = node.getExpectedChild(LOCKED_VALUE_REFNAME);
        }

        // Both nodes are required; a flag without a value, or a value without a flag, yields null.
        if (locked != null && locked_value != null)
        {
            // A flag that exists but is not BooleanData also falls through to null.
            if (locked instanceof BooleanData)
                return new LockableImpl(context, fromLocation, new BinaryCoreNodeWrapper(context,locked), locked_value);
        }

        return null;
    }

    /**
     * With locked_support present, its boolean value decides, and a value that cannot be read as
     * boolean counts as false; without it, the presence of locked decides. Callers then fetch
     * locked with getExpectedChild, relying on a true result here.
     */
    private boolean isLockedSupported(CoreNode microblock)
    {
        boolean retVal = false;
        if (microblock.hasChild(LOCKED_SUPPORT))
        {
            // microblocks with locked_support will have a locked data field only if locked_support has a value of true
            CoreNode lockedSupportNode = microblock.getExpectedChild(LOCKED_SUPPORT);
            try
            {
                retVal = lockedSupportNode.asBoolean().getValue();
            }
            catch (CJDataValueException e)
            {
                retVal = false;
            }
        }
        // for microblocks without LOCKED_SUPPORT we check for the presence of the locked field itself
        else
            retVal = microblock.hasChild(LOCKED_REFNAME);
        return retVal;
    }

    @Override
    public LockableImpl cloneFor(EquipmentImpl impl)
    {
        // Both nodes are translated onto the target equipment, and the lock node is re-wrapped
        // around its translated plain node.
        return new LockableImpl(context, location.translateToNewEquipment(impl), new BinaryCoreNodeWrapper(context, context.translateNodeToEquipment(lockedNode.getUnderlyingNode(), impl)), context.translateNodeToEquipment(lockedValueNode, impl));
    }
}
