/*
 * Alarm-source aspect for a location, backed by a CoreNode that is in category 1024 and has an
 * event-category child. makeAspect accepts either the location's own node or its category-1024
 * child. Alarm flags are read through an EventAdapter, and a new adapter is created for each
 * query. cloneFor rebuilds the aspect for other equipment by translating both the location and the
 * node.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;

import org.jetbrains.annotations.NotNull;

public class AlarmSourceImpl extends AspectBase implements AlarmSource
{
    /**
     * This is the node that holds the alarm settings. It may be the location's node or one of its
     * children.
     */
    protected CoreNode node;

    /**
     * The no-argument instance leaves the context, location and node unset. Only makeAspect, which
     * works from its parameters alone, is meaningful on such an instance.
     */
    public AlarmSourceImpl()
    {
    }

    public AlarmSourceImpl(Context context, LocationBase location, CoreNode node)
    {
        super(context, location);
        this.node = node;
    }

    /**
     * The event-manager checked exception is rethrown as an unchecked SystemRuntimeException, so
     * the callers below declare no checked exceptions.
     */
    protected EventAdapter getAdapter()
    {
        try
        {
            return EventAdapter.createAdapter(node);
        }
        catch (CoreEventManagerException e)
        {
            throw new SystemRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isPotential()
    {
        return getAdapter().isPotentialAlarmSource();
    }

    /**
     * If the stored value cannot be read, this reports false instead of throwing. isReturnEnabled
     * does the same.
     */
    public boolean isAlarmEnabled()
    {
        try
        {
            return getAdapter().isAlarmEnabled();
        } catch (CJDataValueException e)
        {
        	return false;
        }
    }

    public boolean isReturnEnabled()
    {
        try
        {
            return getAdapter().isReturnEnabled();
        } catch (CJDataValueException e)
        {
        	return false;
        }
    }

    public boolean doesAlarmNeedAck()
    {
        return getAdapter().doesAlarmNeedAck();
    }

    public boolean doesReturnNeedAck()
    {
        return getAdapter().doesReturnNeedAck();
    }

    public boolean isCritical()
    {
        return getAdapter().isCritical();
    }

    @NotNull
    public String getCategoryReferenceName()
    {
        // The category reference name is the string value of the event-category child.
        final CoreNode catChild = node.getExpectedChild(RefName.EQ_EVENT_CATEGORY);
        return catChild.getValueString();
    }

    @Override
    public AlarmSourceImpl makeAspect(Context context, LocationBase fromLocation)
    {
        final CoreNode tryNode = fromLocation.getNode();
        // The location's own node is tried first; its category-1024 child is used only when the
        // node itself does not qualify.
        if (isAlarmNode(tryNode))
            return new AlarmSourceImpl(context, fromLocation, tryNode);

        try{
            // If there is no such child, CoreNotFoundException is caught below and null is
            // returned, meaning the location has no alarm-source aspect.
            final CoreNode child = tryNode.getChildByCategory(1024);
            if (!isAlarmNode(child))
                return null;

            return new AlarmSourceImpl(context, fromLocation, child);
        } catch (CoreNotFoundException e){
            return null;
        }   
    }

    /**
     * All three checks are needed: the node must be visible, in category 1024, and have an
     * event-category child.
     */
    private boolean isAlarmNode(CoreNode node)
    {
        return isVisible(node) && node.isInCategory(1024)
                && node.hasChild(RefName.EQ_EVENT_CATEGORY);
    }

    @Override
    public AlarmSourceImpl cloneFor(EquipmentImpl impl)
    {
        // The node is translated too, so the clone reads settings from the matching node on the
        // other equipment and not from the original.
        return new AlarmSourceImpl(context, location.translateToNewEquipment(impl),
                                   context.translateNodeToEquipment(node, impl));
    }
}
