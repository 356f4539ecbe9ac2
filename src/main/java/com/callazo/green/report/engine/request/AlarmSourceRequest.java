/*
 * Builds a report of alarm sources. doOutput walks the node tree from a start location with an
 * inner TreeWalker. Each node in category 1024 is wrapped in an EventAdapter and handed to
 * testAndOutput under the name "alarm-source". The constructor declares the report's fields, and
 * the public getters read each field's value from that adapter, with null standing for a value
 * that cannot be read. For fields that support fresh reads, makeFresh methods return what should
 * be refreshed, and comError methods pull the error out of the response node.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.utility.CentralValueUtil;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

public class AlarmSourceRequest extends Request
{
    /**
     * Only in-alarm has HIGH evaluation cost. The fourth argument true is given to alarm-enabled,
     * return-enabled, fault-enabled and in-alarm, which are exactly the fields with a makeFresh
     * method below.
     */
    public AlarmSourceRequest()
    {
        createField("source-name", STRING, EvaluationCost.MEDIUM);
        createField("alarm-category", I18N_STRING, EvaluationCost.MEDIUM);
        createField("alarm-template", I18N_STRING, EvaluationCost.MEDIUM);
        createField("potential-alarm-source", BOOLEAN, EvaluationCost.MEDIUM);
        createField("alarm-enabled", BOOLEAN, EvaluationCost.MEDIUM, true);
        createField("alarm-requires-ack", BOOLEAN, EvaluationCost.MEDIUM);
        createField("return-enabled", BOOLEAN, EvaluationCost.MEDIUM, true);
        createField("return-requires-ack", BOOLEAN, EvaluationCost.MEDIUM);
        createField("fault-enabled", BOOLEAN, EvaluationCost.MEDIUM, true);
        createField("critical", BOOLEAN, EvaluationCost.MEDIUM);
        createField("in-alarm", BOOLEAN, EvaluationCost.HIGH, true);
    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
        // A new walker is made for each call, so the context it holds belongs to this output pass
        // only.
        final TreeWalker finder = new AlarmSourceFinder(context);
        finder.start(location);
    }

    private class AlarmSourceFinder extends TreeWalker
    {
        private Context myContext;

        public AlarmSourceFinder(Context context)
        {
            super(true);
            myContext = context;
        }

        /**
         * An alarm-source node is output but not descended into, since that branch walks no
         * children. Other nodes only recurse into the chosen child list, ordered by CoreNode.sort,
         * so output order follows that sort.
         */
        protected void process(CoreNode node) throws Exception
        {
            if (node.isInCategory(1024))
            {
                EventAdapter adapter = EventAdapter.createAdapter(node);
                testAndOutput(myContext, "alarm-source", node, adapter);
            }
            else
            {
                // node types 302 and 306 are walked only through their type 309 children
                if (node.getNodeType() == 302 || node.getNodeType() == 306)
                    walkChildrenList(CoreNode.sort(node.getChildrenByType((short) 309)));
                else
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(48, true)));

            }
        }
    }


    /**
     * When the source's parent is a central value, the parent's display name is reported instead
     * of the adapter's report name.
     */
    public String getSourceName(EventAdapter adapter)
    {
        CoreNode parentNode = adapter.getAlarmSource().getParent();
        if (CentralValueUtil.isCentralValue(parentNode))
            return parentNode.getDisplayName();

        return adapter.getReportDisplayName();
    }

    public Boolean getAlarmEnabled(EventAdapter adapter) throws CJDataValueException
    {
        // A CJDataValueException from the adapter is swallowed here, so a source without this
        // field yields null rather than an error.
        Boolean retVal = null;
        try
        {
            retVal = adapter.isAlarmEnabled();
        }
        catch (CJDataValueException e)
        {
            // Unsupported fields return null
        }

        return retVal;
    }

    public Boolean getAlarmEnabled(EventAdapter adapter, CoreNode comDelegate) throws CJDataValueException
    {        
        // The comDelegate argument is not read; the value comes straight from the adapter.
        return adapter.isAlarmEnabled();
    }

    public Object makeFreshAlarmEnabled(EventAdapter adapter) throws Exception
    {
        return adapter.makeFreshAlarmEnabled();
    }

    public CJException comErrorAlarmEnabled(Object responseObj) throws Exception
    {
        // A non-null response must be a CoreNode, or the cast throws ClassCastException. A null
        // response means there is no error.
        return responseObj == null ? null : ((CoreNode)responseObj).getError();
    }

    public Boolean getPotentialAlarmSource(EventAdapter adapter) throws CJDataValueException
    {
        return adapter.isPotentialAlarmSource();
    }

    public Boolean getReturnEnabled(EventAdapter adapter) throws CJDataValueException
    {
        Boolean retVal = null;
        try
        {
            // As with alarm-enabled, an unsupported return-enabled field ends up as null.
            retVal = adapter.isReturnEnabled();
        }
        catch (CJDataValueException e)
        {
            // Unsupported fields return null
        }
        return retVal;
    }

    public Boolean getReturnEnabled(EventAdapter adapter, CoreNode comDelegate) throws CJDataValueException
    {
        // This delegates to the one-argument form, so it keeps that form's null-on-unsupported
        // behaviour and ignores comDelegate.
        return getReturnEnabled(adapter);
    }

    public Object makeFreshReturnEnabled(EventAdapter adapter) throws Exception
    {
        return adapter.makeFreshReturnEnabled();
    }

    public CJException comErrorReturnEnabled(Object responseObj) throws Exception
    {
        return responseObj == null ? null : ((CoreNode)responseObj).getError();
    }

    public Boolean getCritical(EventAdapter adapter)
    {
        return adapter.isCritical();
    }

    public Boolean getAlarmRequiresAck(EventAdapter adapter)
    {
        return adapter.doesAlarmNeedAck();
    }

    public Boolean getReturnRequiresAck(EventAdapter adapter)
    {
        return adapter.doesReturnNeedAck();
    }

    /**
     * The category is resolved in three steps. First, the EQ_EVENT_CATEGORY child's value string
     * is read as a key. Then the child's DEFINITION attribute is followed to a parent node.
     * Finally, the parent's child whose KEY attribute equals that key is found. A
     * CoreNotFoundException at any step makes the field null.
     */
    public I18NField.Values getAlarmCategory(EventAdapter adapter)
    {
        CoreNode alarmSource = adapter.getAlarmSource();
        CoreNode nodeEventCategory;
        try
        {
            CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_CATEGORY);
            CoreNode nodeCatParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
            nodeEventCategory = nodeCatParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);
            I18NField.Values holder = new I18NField.Values();
            // value holds the default display name, while testValue holds the name in the system
            // locale.
            holder.value = nodeEventCategory.getDisplayName();
            holder.testValue = nodeEventCategory.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * This works the same way as getAlarmCategory, but uses the EQ_EVENT_TEMPLATE child and its
     * definition.
     */
    public I18NField.Values getAlarmTemplate(EventAdapter adapter)
    {
        CoreNode alarmSource = adapter.getAlarmSource();
        CoreNode nodeEventTemplate;
        try
        {
            CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_TEMPLATE);
            CoreNode nodeETParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
            nodeEventTemplate = nodeETParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);
            I18NField.Values holder = new I18NField.Values();
            holder.value = nodeEventTemplate.getDisplayName();
            holder.testValue = nodeEventTemplate.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    public Boolean getFaultEnabled(EventAdapter adapter)
    {
        // Sources that do not support fault-enabled report FALSE, not null.
        if (adapter.doesSupportFaultEnabled())
            return adapter.getFaultEnabled();
        
        return Boolean.FALSE;
    }

    public Boolean getFaultEnabled(EventAdapter adapter, CoreNode comDelegate)
    {
        return getFaultEnabled(adapter);
    }

    public Object makeFreshFaultEnabled(EventAdapter adapter) throws Exception
    {
        return adapter.makeFreshFaultEnabled();
    }

    public CJException comErrorFaultEnabled(Object responseObj) throws Exception
    {
        return responseObj == null ? null : ((CoreNode)responseObj).getError();
    }

    /**
     * Returns the node whose refreshed value decides in-alarm, or null when there is nothing to
     * read. A non-modeled object with alarm disabled returns null at once, without looking for
     * status nodes.
     */
    public CoreNode makeFreshInAlarm(EventAdapter adapter) throws Exception
    {
        CoreNode alarmSource = adapter.getAlarmSource();
        if (alarmSource instanceof CoreObjectNode && !((CoreObjectNode)alarmSource).isModeledObject() && !adapter.isAlarmEnabled())
            return null;
            
        CoreNode alarmStatusNode = null;
        // For BACnet sources, a type 260 source with an event_state child uses that child. Any
        // other BACnet source with status_flags uses its in_alarm bit. If neither applies, the
        // result stays null.
        if (alarmSource.isInCategory(NodeType.PROTOCOL_BACNET))
        {
            // Check for alarm bit or alarm state depending on source type.
            // If neither are present, do nothing.
            if (alarmSource.getNodeType() == 260 && alarmSource.hasChild("event_state"))
                alarmStatusNode = alarmSource.getExpectedChild("event_state");
            else if (alarmSource.hasChild("status_flags"))
                // Check for alarm bit. If absent, no alarm present
                alarmStatusNode = alarmSource.evalToNode("status_flags/in_alarm");
        }
        else
        {
            // Check for alarm bit. If absent, no alarm present
            if (alarmSource.getNodeType() == 309)
            {
                // If the ~status/act path does not exist, evalToNode throws
                // CoreExpressionException, which leaves alarmStatusNode null.
                try
                {
                    alarmStatusNode = alarmSource.evalToNode("~status/act");
                }
                catch (CoreExpressionException e)
                {
                    // ~status/act point doesn't exist
                }
            }
        }

        if (alarmStatusNode != null)
        {
            // A refresh is requested on the status node before it is returned.
            alarmStatusNode.makeFresh(0);
            return alarmStatusNode;
        }

        return null;
    }

    public Boolean getInAlarm(EventAdapter adapter)
    {
        // With no response node, only values already held in the tree are used.
        return getInAlarm(adapter, null);
    }

    public Boolean getInAlarm(EventAdapter adapter, CoreNode comResponseNode)
    {
        if (comResponseNode != null)
        {
            // A type 409 response holds a numeric event state, and any value above zero counts as
            // in alarm. For example, "0" gives false and "3" gives true. A non-numeric string
            // would throw NumberFormatException.
            if (comResponseNode.getNodeType() == 409)
            {
                // Current value of alarm state nodes is always the event state enum.
                return Integer.parseInt(comResponseNode.getValueString()) > 0;
            }
            else
            {
                // Current value of alarm bits is always a boolean.
                return comResponseNode.getBooleanAttribute(CoreNode.VALUE);
            }
        }
        else
        {
            // Without a response, only modeled BACnet objects are evaluated, and every other
            // source yields null. When a source has both children, event_state is checked before
            // status_flags.
            CoreNode alarmSource = adapter.getAlarmSource();
            if (alarmSource instanceof CoreObjectNode && ((CoreObjectNode)alarmSource).isModeledObject() && alarmSource.isInCategory(NodeType.PROTOCOL_BACNET))
            {
                if (alarmSource.hasChild("event_state"))
                {
                    CoreNode eventStateNode = alarmSource.getExpectedChild("event_state");
                    // Check event state for nonzero value
                    return Integer.parseInt(eventStateNode.getValueString()) > 0;
                }
                else if (alarmSource.hasChild("status_flags"))
                {
                    CoreNode alarmStatusNode = alarmSource.getExpectedChild("status_flags").getExpectedChild("in_alarm");
                    try
                    {
                        // If the in_alarm bit cannot be read, the exception is swallowed and
                        // control falls through to the null return.
                        return alarmStatusNode.asBoolean().getValue();
                    }
                    catch (CJDataValueException e)
                    {
                        // Unreadable alarm bit is reported as null
                    }
                }
            }

            return null;
        }
    }

    /**
     * doOutput passes EventAdapter instances to testAndOutput, matching this declared target type.
     */
    @Override
    protected Class getTargetObjectClass()
    {
        return EventAdapter.class;
    }

    /**
     * Matches the CoreNode type taken by the two-argument getters and returned by
     * makeFreshInAlarm.
     */
    @Override
    protected Class getComResponseClass()
    {
        return CoreNode.class;
    }
}
