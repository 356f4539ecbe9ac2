package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used to set the tilde-parameter-path attributes for a cmnet equipment definition
 */
public class CMnetEquipmentAlerts implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetEquipmentAlerts.class);
    // This regular expression matches reference names that start with an underscore followed by a digit. Such an alert
    // reference name is assumed to point to a parameter of the same reference name under legacy_fb/parameters.
    private final static String REFERENCE_NAME_REGEX = "_\\d.*";

    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 7;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {

        // Only node type 303 is handled.
        if (eqDef.getNodeType() != 303)
            return; // nothing to do if not a cmnet equipment definition

        // add the ~parameter-path attribute for those alerts that need them
        // get the /legacy_fb/parameters node
        CoreNode parNode = eqDef.getChild("legacy_fb").getChild("parameters");
        // get all the alerts
        List calertchildren = eqDef.getChildrenByType((short) 309);
        CoreNode alertMB;
        Iterator it = calertchildren.iterator();
        while(it.hasNext())
        {
            alertMB = (CoreNode)it.next();
            // Only names matching the regex, such as "_1abc", get a path. Their path is the
            // alert's own reference name.
            if(alertMB.getReferenceName().matches(REFERENCE_NAME_REGEX))
            {
                // there should be a parameter under legacy_fb with a refname being the alarm micro-block's refname
                if(parNode.hasChild(alertMB.getReferenceName()))
                {
                    if(trace.general) trace.info("Setting tilde-parameter-path for " + alertMB.getFullPath());
                    alertMB.setAttribute(CoreNode.TILDE_PARAMETER_PATH, alertMB.getReferenceName());
                }
                else
				{
                    // A matching alert with no parameter of the same name aborts the whole fixup.
                    throw new CJException("Integrity error: cannot find " + alertMB.getReferenceName() + " node under legacy_fb/parameters");
				}
            }
        }
    }

}
