/*
 * Reads, and optionally writes, one attribute of the node that a reference node points to through
 * its TARGET attribute, where the reference node comes from a CoreAssociation. getValue yields
 * null when the node is not of type 3, has no TARGET, or its target cannot be found, and setValue
 * writes only when the binder was built with canWrite true.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * This class determines the value of a refering object.
 * It is the specified attribute from the target it refers to
 * or null if it does not refer to a valid object.
 */
public class RefDisplayValueBinder extends ValueBinder
{
    private static final CJTrace trace = new CJTrace(RefDisplayValueBinder.class);

    private NodeAttribute attribute;
    /**
     * When false, setValue returns without any change; both shorter constructors leave it false.
     */
    private boolean canWrite;

    public RefDisplayValueBinder()
    {
        this(CoreNode.DISPLAY_NAME);
    }

    public RefDisplayValueBinder(NodeAttribute attr)
    {
        this(attr, false);
    }

    public RefDisplayValueBinder(NodeAttribute attr, boolean canWrite)
    {
        this.attribute = attr;
        this.canWrite = canWrite;
    }


    public String getValue(Association assoc) throws CoreExpressionException
    {
        // The cast throws ClassCastException for any Association that is not a CoreAssociation.
        CoreNode refNode = ((CoreAssociation)assoc).getNode();
        String retVal = null;
        // node type 3 is a reference node
        if(refNode.getNodeType() == 3 && refNode.hasAttribute(CoreNode.TARGET))
        {
            try
            {
                retVal = refNode.getCoreNodeAttribute(CoreNode.TARGET).getAttribute(attribute);
            }
            catch(CoreNotFoundException e)
            {
                // A missing target is only traced, so the caller gets null just as if the node
                // held no reference.
                trace.error(e.toString());
            }
        }
        return retVal;
    }

    public void setValue(Association assoc, String value)
    {
        if(canWrite)
        {
            CoreNode refNode = ((CoreAssociation)assoc).getNode();
            if(refNode.getNodeType() == 3 && refNode.hasAttribute(CoreNode.TARGET))
            {
                try
                {
                    CoreNode target = refNode.getCoreNodeAttribute(CoreNode.TARGET);

                    // Failures to find the target or to accept the value are traced and swallowed,
                    // so the caller gets no sign that nothing was written.
                    target.setAttribute(attribute, value);
                }
                catch(CoreNotFoundException e)
                {
                    trace.error(e.toString());
                }
                catch (CJDataValueException e)
                {
                    trace.error(e.toString());
                }
            }
        }
    }
}
