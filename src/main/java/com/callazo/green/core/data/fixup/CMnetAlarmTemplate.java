package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.List;

/**
 * This class is being used replace the potentially bad event templates found
 * under a CMnet Group or Device equipment definition with the correct
 * event template that is specified in /trees/config/system/cmnet_settings.
 */
public class CMnetAlarmTemplate implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetAlarmTemplate.class);
    private static final String TEXT_TEMPLATE_NAME = "alert_auto";
    /**
     * Both fields are written by hasCmnetSettingsNode and then read by fixupDefinition, so one
     * instance must not run two definitions at once.
     */
    private boolean useAlertAuto;
    private String alarmPrefix = null;

    /**
     * This fixup code will make sure that all the event templates within a CMnet equipment
     * definition or an equipment definition using the CMnet driver will have the correct
     * event declaration.
     *
     * @param serverRevision current revision of the server
     *
     * @return true if the fix is valid for the server revision being passed in
     */
    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 9;
    }

    /**
     * The method will adjust all children event templates found within CMnet equipment (or equipment driver)
     * definitions.  If the "use single alarm template" option is enabled within the system's alarm settings, then
     * replace all the appropriate children's alarm event declarations with the alert_auto reference name.  Otherwise,
     * make sure that each alarm template is prepended with the alarm settings' alarm template prepend string.
     *
     * @param eqDef equipment definition
     * @param context fixup context
     * @throws Exception if something bad happens
     */
    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        short type = eqDef.getNodeType();
        // Only node types 303 and 307 are handled; everything else returns unchanged.
        if (type == 303 || type == 307)
        {
            // we need the cmnet settings in order to proceed
            if (hasCmnetSettingsNode(eqDef))
            {
                // Children of type 309 are the alert nodes whose ~event_template child gets
                // rewritten.
                List cAlerts = eqDef.getChildrenByType((short) 309);
                Iterator cAlertIterator = cAlerts.iterator();
                CoreNode curTemplate;
                CoreNode cAlertNode;

                while (cAlertIterator.hasNext())
                {
                    cAlertNode = (CoreNode) cAlertIterator.next();
                    try
                    {
                        curTemplate = cAlertNode.getChild("~event_template");
                        // When the single template setting is on, every template is overwritten,
                        // whatever its value was before.
                        if (useAlertAuto)
                        {
                            curTemplate.setValueString(TEXT_TEMPLATE_NAME);
                        }
                        else if (alarmPrefix != null && alarmPrefix.length() > 0)
                        {
                            String curValue = curTemplate.getValueString();
                            // since we read from the node, it is possible the event template is not set.
                            // we need to check for this before setting the new value.
                            if (curValue != null && !curValue.startsWith(alarmPrefix + "_"))
                            {
                                curTemplate.setValueString(alarmPrefix + "_" + curValue);
                            }
                        }
                    }

                    catch (CoreNotFoundException e)
                    {
                        // An alert with no template child is logged and skipped, and the remaining
                        // alerts are still processed.
                        if (trace.on) trace.error("Event template child for " + cAlertNode.getDisplayName() + " not found. " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * This method will look for the cmnet_settings node (path is /trees/config/system/cmnet_settings).  If the settings node
     * can be found, "this.useAlertAuto" will be set to the user's preference of whether or not to use the alert automatic
     * event template.  If the node can't be found, the expected CJException will be caught and "false" will be returned.
     * @param node Equipment node being queried for the CMnet settings
     * @return whether or not the cmnet_settings node exists in the database
     */
    private boolean hasCmnetSettingsNode(CoreNode node)
    {
        // Returns false, and leaves the fields as they were, when the settings node or either of
        // its children is missing.
        try
        {
            CoreNode settingsNode = node.evalToNode("/trees/config/system/cmnet_settings");
            useAlertAuto = settingsNode.getChild("use_single_alarm_template").getBooleanAttribute(CoreNode.VALUE);
            alarmPrefix = settingsNode.getChild("alarm_template_prefix").getValueString();
            if (alarmPrefix == null)
            {
                // A null prefix is stored as an empty string, which fixupDefinition then treats as
                // having no prefix.
                alarmPrefix = "";
            }
            return true;
        }
        catch (CJException e)
        {
            // Unfortunately an exception gets thrown if a node is not found, there's no other way to tell if it's there
            // since the node returned in the functions above can't be null, so catch the expected exception.
            trace.error("Expected exception if database doesn't have cmnet_settings node.", e);
            return false;
        }
    }
}
