/*
 * Builds and describes event records for alarm sources. A static factory picks the concrete
 * adapter either from an alarm-source node (its category or node type) or from a stored record's
 * type. The record constructor looks up the source node by device and object id, and that node may
 * be null. The node constructor leaves the record null, so getters fall back to reading template
 * and category from the source. setEventRecordParameters fills the record's ack flag, template,
 * category, location and texts in that order. Many methods branch on whether the template node has
 * type 52, which keeps ack and critical flags on the alarm source, or use the older template
 * layout, where they sit on the shared template node.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.util.Iterator;

/**
 Objects of this class are used to set fields in the event table
 and to design event texts.
 */
public abstract class EventAdapter
{
    /**
     * The shared tracer's general, verbose and detail flags decide which of the messages below are
     * written at all.
     */
    private static final CJTrace trace = new CJTrace(EventAdapter.class);

    protected CoreDataSession session;
    protected CoreNode alarmSource;
    /**
     * Null when the adapter was built from a node; setEventRecordParameters then throws, and
     * getTemplate, getCategory and getTemplateNode read from the alarm source instead.
     */
    protected CoreEventRecord eventRecord;

    /**
     * The alarm source is resolved from the record's device and object ids. When no node matches,
     * alarmSource stays null; setEquipment, getTemplateFromAlarmSource and
     * getCategoryFromAlarmSource handle that case.
     */
    protected EventAdapter(CoreDataSession cds, CoreEventRecord record)
    {
        session = cds;
        eventRecord = record;
        alarmSource = getAlarmSource(session, record.getDevice(), record.getObject());

    }
    /**
     * The session is taken from the node itself, and eventRecord remains null.
     */
    protected EventAdapter(CoreNode alarmSourceNode)
    {
        alarmSource = alarmSourceNode;
        session = alarmSource.getSession();
    }
    /**
     Creates an EventAdapter for alarmSource. The category and node type of the alarm source
     decide which type of EventAdapter is created.
     @param alarmSource the alarmSource which will be adapted.
     @return an EventAdapter for alarmSource
     @throws CoreEventManagerException if no adapter exists for the node type
     */
    static public EventAdapter createAdapter(CoreNode alarmSource) throws CoreEventManagerException
    {
        // The category test runs first, so a node in category 256 gets a BACnetEventAdapter even
        // if its type is 309; any other node is logged as an error and rejected.
        if(alarmSource.isInCategory(256))
            return new BACnetEventAdapter(alarmSource);
        else if (alarmSource.getNodeType() == 309)
            return new CMnetAlertAdapter(alarmSource);
        else
        {
            String msg = "Can't create EventAdapter for node " + alarmSource.getFullPath() + ". "
                    + "Reason: no case for node type " + alarmSource.getNodeType();

            alarmSource.getSession().logError(0, msg);
            throw new CoreEventManagerException(msg);
        }
    }

    /**
     * Maps a stored record's type to an adapter: 0 BACnet, 4 and 5 the two CMnet adapters, 6
     * system, 7 PropServ. Any other value, such as 1, 2 or 3, throws.
     */
    static public EventAdapter createAdapter(CoreDataSession session, CoreEventRecord record) throws CoreEventManagerException
    {
        int recordType = record.getRecordType();
        switch(recordType)
        {
            case 5:
                return new CMnetBitAdapter(session, record);
            case 0:
                return new BACnetEventAdapter(session, record);
            case 7:
                return new PropServEventAdapter(session, record);
            case 6:
                return new SystemEventAdapter(session, record);
            case 4:
                return new CMnetAlertAdapter(session, record);
        }

        throw new CoreEventManagerException("Unknown record type: " + recordType);
    }

    public CoreDataSession getSession()
    {
        return session;
    }

    public CoreNode getAlarmSource()
    {
        return alarmSource;
    }

    public abstract String getSourceName();

    /**
     * Defaults to getSourceName so a subclass overrides this only where the filter or report name
     * must differ.
     */
    public String getSourceNameForRAFilter()
    {
        return getSourceName();
    }

    public String getReportDisplayName()
    {
        return getSourceName();
    }

    protected abstract String getDefaultTemplate();

    /**
     * Needs the record constructor. The template name is re-read from the alarm source here rather
     * than taken from the record, so the record's stored template is replaced. The text is built
     * last, after template, category and location are already on the record, because the text
     * resolver is handed the record.
     */
    public void setEventRecordParameters()
    {
        if(eventRecord == null)
            throw new CJRuntimeException("Event record not set. Cannot set event parameters.");

        String templateRefName = getTemplateFromAlarmSource();
        CoreNode eventTemplate = getTemplateNode(templateRefName);
        // For type 52 templates a fault transition (to-state 1) always needs ack. To-state 0 reads
        // the source's return-acked flag and any other state reads the alarm-acked flag. Older
        // templates defer to isAckRequired. Example: to-state 3 with a type 52 template reads
        // EQ_EVENT_ALARM_ACKED.
        if (eventTemplate.getNodeType() == 52)
        {
            boolean ackRequired;
            if(eventRecord.getToState() == 1)
                ackRequired = true;
            else
            {
                Constant ackReqChildRefName;
                if(eventRecord.getToState() == 0)
                    ackReqChildRefName =  RefName.EQ_EVENT_RETURN_ACKED;
                else
                    ackReqChildRefName =  RefName.EQ_EVENT_ALARM_ACKED;
                ackRequired = alarmSource.getExpectedChild(ackReqChildRefName).getBooleanAttribute(CoreNode.VALUE, true);
            }
            eventRecord.setAckRequired(ackRequired);
        }
        else
            eventRecord.setAckRequired(isAckRequired(eventRecord.getToState(), eventTemplate));

        // Stores the name of the node actually found, which is the default template when the
        // lookup in getTemplateNode fell back.
        eventRecord.setTemplate(eventTemplate.getReferenceName());
        eventRecord.setCategory(getCategoryFromAlarmSource());

        setEquipment();

        setEventText(eventTemplate);

    }

    /**
     * With a source, the record gets the equipment's dbid and the source's path relative to that
     * equipment. Without one, a null path becomes "" so readers of the record get a non-null
     * string.
     */
    private void setEquipment()
    {
        if(alarmSource != null)
        {
            try
            {
                // When the equipment can't be found, the record gets dbid 0 and an empty source
                // path instead of an error.
                CoreNode nodeEquipment = alarmSource.findMyEquipment();
                eventRecord.setEquipmentDbid(nodeEquipment.getDbid());
                eventRecord.setSourcePath(alarmSource.getRelativePath(nodeEquipment));
                // Joins the equipment's full path and the stored relative path to show the whole
                // location.
                if(trace.verbose) trace.info("Location path: " + nodeEquipment.getFullPath() + "/" + eventRecord.getSourcePath());
            }
            catch (CJException e)
            {
                if(trace.general) trace.info("Alarm source not found in database", e);
                eventRecord.setEquipmentDbid(0L);
                eventRecord.setSourcePath("");
            }
        }
        else
        {
            // an event without an alarm source (a system or propagated event) keeps the location
            // it was given
            if(eventRecord.getSourcePath() == null)
                eventRecord.setSourcePath("");
        }
    }

    /**
     * New templates hold one designer text per state (0 return, 1 fault, anything else alarm). It
     * is resolved once and used for both texts. Older templates give separate short and long
     * texts. A missing designer child is logged and treated as "".
     */
    private void setEventText(CoreNode eventTemplate)
    {
        CoreNode eventValues = getEventValuesNode(eventRecord);
        String shortText, longText;
        if (eventTemplate.getNodeType() == 52)
        {
            String designerText;
            try
            {
                if (eventRecord.getToState() == 0)
                    designerText = eventTemplate.getChild("returntext").getValueString();
                else if (eventRecord.getToState() == 1)
                    designerText = eventTemplate.getChild("faulttext").getValueString();
                else
                    designerText = eventTemplate.getChild("alarmtext").getValueString();
                        
            }
            catch (CoreNotFoundException e)
            {
                CJProduct.logFault("Designer notes not found for event template: " + eventTemplate.getFullPath(), e);
                designerText = "";
            }
            // Field codes are resolved against the session, the record, the subclass's
            // event-values node and the alarm source; the result is trimmed before it is copied to
            // the short text.
            longText = EventRequestProcessor.resolveFieldCodes(designerText, session, eventRecord, eventValues, alarmSource);
            longText = longText.trim();
            shortText = longText;
        }
        else
        {
            shortText = getEventText(eventValues, eventTemplate, true).trim();
            longText = getEventText(eventValues, eventTemplate, false).trim();
        }
        // Only the short text is cut down; the long text is stored at its full trimmed length.
        shortText = normalizeShortText(shortText);

        eventRecord.setShortText(shortText);
        eventRecord.setLongText(longText);
    }

    /**
     * Cuts to at most 150 characters first, then to before the first newline. Example: 200
     * characters with a newline at index 40 gives 40 characters; a newline at index 170 is already
     * cut off, giving 150. A short single-line text is returned unchanged. A null argument throws
     * NullPointerException on length().
     */
    public static final String normalizeShortText(String shortText)
    {
        int  shortTextLength = shortText.length() > 150 ? 150 : shortText.length();
        shortText = shortText.substring(0, shortTextLength);
        int index = shortText.indexOf("\n");
        if(index != -1)
            shortText = shortText.substring(0, index);
        return shortText;
    }

    /**
     * Reads the older template's Acked_Transitions flag that matches the to-state: 0 normal, 1
     * fault, 2 to 4 offnormal. Any other state, or a failing expression, yields false.
     */
    static boolean isAckRequired(int toState, CoreNode nodeEventTemplate)
    {
        try
        {
            switch (toState)
            {
            case 0:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
            case 1:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_fault").getBooleanAttribute(CoreNode.VALUE);
            case 2:
            case 3:
            case 4:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
            }
        }
        catch (CoreExpressionException ex) {return false;}

        return false;
    }

    /**
     * Supplies the node whose values the field codes in event texts are resolved against.
     */
    public abstract CoreNode getEventValuesNode(CoreEventRecord eventRecord);

    public abstract String getDesignerAlarmNotes();

    public abstract String getDesignerReturnNotes();

    /**
     * Reads the source's is-alarm-source flag through getExpectedChild, with no fallback if the
     * child is missing.
     */
    public boolean isPotentialAlarmSource()
    {
        return alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).getBooleanAttribute(CoreNode.VALUE);
    }

    /**
     * No-op here; adapters that support the setting override it.
     */
    public void setNetworkVisible(boolean val) {}

    /**
     * Uses getTemplateNode, so a record's template wins over the alarm source's.
     */
    public boolean usesNewEventTemplate()
    {
        CoreNode eventTemplate = getTemplateNode();
        return eventTemplate.getNodeType() == 52;
    }

    public abstract boolean isAlarmEnabled() throws CJDataValueException;

    /**
     * Returns null here; adapters that can provide a fresh alarm-enabled value override it.
     */
    public Object makeFreshAlarmEnabled() throws Exception
    {
        return null;
    }

    public abstract boolean isReturnEnabled() throws CJDataValueException;

    /**
     * Returns null here; adapters that can provide a fresh return-enabled value override it.
     */
    public Object makeFreshReturnEnabled() throws Exception
    {
        return null;
    }

    public abstract boolean isCritical();

    /**
     * No-op unless a subclass overrides it.
     */
    protected void refreshFromField(CoreDataSession session) {}

    /**
     * For type 52 templates the flag is per source; otherwise it comes from the template node that
     * all sources using it share. A failing expression is logged and reported as false.
     */
    public boolean doesAlarmNeedAck()
    {
        CoreNode templateNode = getTemplateNode();
        try
        {
            if (templateNode.getNodeType() == 52)
                return alarmSource.getExpectedChild(RefName.EQ_EVENT_ALARM_ACKED).getBooleanAttribute(CoreNode.VALUE);
            else
                return templateNode.evalToNode("acked_transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
        }
        catch(CoreExpressionException e)
        {
            CJProduct.logFault("Cannot determine if event needs ack for: " + alarmSource.getFullPath(), e);
        }
        return false;
    }

    /**
     * Same split as doesAlarmNeedAck, but for the return-to-normal transition.
     */
    public boolean doesReturnNeedAck()
    {
        CoreNode templateNode = getTemplateNode();
        try
        {
            if (templateNode.getNodeType() == 52)
                return alarmSource.getExpectedChild(RefName.EQ_EVENT_RETURN_ACKED).getBooleanAttribute(CoreNode.VALUE);
            else
                return templateNode.evalToNode("acked_transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
        }
        catch(CoreExpressionException e)
        {
            CJProduct.logFault("Cannot determine if event needs ack for: " + alarmSource.getFullPath(), e);
        }
        return false;
    }

    public abstract boolean isAlarmEnabledConfigurable();

    public abstract void setAlarmEnabled(boolean val);

    public abstract boolean isReturnEnabledConfigurable();

    public abstract void setReturnEnabled(boolean val);

    /**
     * Throws unless a subclass overrides it; callers should check doesSupportFaultEnabled first.
     */
    public void setFaultEnabled(boolean value)
    {
        throw new UnsupportedOperationException("Cannot enable/disable fault events for " + alarmSource.getFullPath());
    }

    public boolean doesSupportFaultEnabled()
    {
        return false;
    }

    /**
     * Throws unless overridden; pairs with doesSupportFaultEnabled returning false here.
     */
    public boolean getFaultEnabled()
    {
        throw new UnsupportedOperationException("Cannot determine if fault events enabled for " + alarmSource.getFullPath());
    }

    /**
     * Returns null here; only overriding adapters supply a value.
     */
    public Object makeFreshFaultEnabled() throws Exception
    {
        return null;
    }

    public abstract boolean isCriticalConfigurable();

    public abstract boolean setCritical(boolean val);

    /**
     * A type 52 template lets the flag be written on the source, and the method returns true. An
     * older template is never written. The result only says whether the requested value already
     * matches the template. Example: template to_offnormal true and value false gives false. A
     * failing expression also gives false.
     */
    public boolean setAlarmNeedsAck(boolean value)
    {
        CoreNode templateNode = getTemplateNode();
        if(templateNode.getNodeType() == 52)
        {
            alarmSource.getExpectedChild(RefName.EQ_EVENT_ALARM_ACKED).setBooleanAttribute(CoreNode.VALUE, value);
            return true;
        }
        else
        {
            try
            {
                boolean currVal = templateNode.evalToNode("acked_transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
                return value == currVal; // returns true if they are the same false if not.
            }
            catch(CoreExpressionException ignore) {}
        }

        return false;
    }

    /**
     * Same contract as setAlarmNeedsAck, using the return-acked flag or
     * acked_transitions/to_normal.
     */
    public boolean setReturnNeedsAck(boolean value)
    {
        CoreNode templateNode = getTemplateNode();
        if(templateNode.getNodeType() == 52)
        {
            alarmSource.getExpectedChild(RefName.EQ_EVENT_RETURN_ACKED).setBooleanAttribute(CoreNode.VALUE, value);
            return true;
        }
        else
        {
            try
            {
                boolean currVal = templateNode.evalToNode("acked_transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
                return value == currVal; // returns true if they are the same false if not.
            }
            catch(CoreExpressionException ignore) {}
        }

        return false;
    }


    /**
     * The string written here is later matched against the KEY attribute of the children of the
     * property's definition node in getTemplateFromAlarmSource.
     */
    public void setTemplate(String templateRefName)
    {
        final CoreNode nodePropChild = alarmSource.getExpectedChild(RefName.EQ_EVENT_TEMPLATE);
        nodePropChild.setValueString(templateRefName);
    }

    /**
     * Stored the same way as the template; getCategoryFromAlarmSource later matches it against
     * KEY.
     */
    public void setCategory(String categoryRefName)
    {
        final CoreNode nodePropChild = alarmSource.getExpectedChild(RefName.EQ_EVENT_CATEGORY);
        nodePropChild.setValueString(categoryRefName);
    }

    /**
     * Prefers the record's template name; without a record the name is resolved from the alarm
     * source.
     */
    public CoreNode getTemplateNode()
    {
        String templateRefName;
        if(eventRecord != null)
            templateRefName = eventRecord.getTemplate();
        else
            templateRefName = getTemplateFromAlarmSource();

        return getTemplateNode(templateRefName);
   }

    /**
     * Same precedence as getTemplateNode, but returns the name only.
     */
    protected String getTemplate()
    {
        if(eventRecord != null)
            return eventRecord.getTemplate();
        else
            return getTemplateFromAlarmSource();
    }

    /**
     * Follows the source's template property to its DEFINITION node, then to the child whose KEY
     * equals the property's value, and returns that child's reference name. A null source or any
     * not-found step falls back to the subclass's default template name.
     */
    protected String getTemplateFromAlarmSource()
    {
        if(alarmSource != null)
        {
            try
            {
                final CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_TEMPLATE);
                final CoreNode nodeETParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
                final CoreNode nodeEventTemplate = nodeETParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);

                return nodeEventTemplate.getReferenceName();
            }
            catch(CoreNotFoundException ex)
            {
                if(trace.general) trace.error("Event template not found - using default template. Exception: ", ex);
            }
        }
        return getDefaultTemplate();
    }

    /**
     * Templates are always looked up under #eventtemplates/bacnet/. A name that does not evaluate,
     * for example an unknown one, is replaced by the default template. A failure of that second
     * lookup is not caught here.
     */
    protected CoreNode getTemplateNode(String templateRefName)
    {
        CoreNode nodeEventTemplate;
        try
        {
            nodeEventTemplate = session.getRoot().evalToNode("#eventtemplates/bacnet/" + templateRefName);
        }
        catch(CoreExpressionException ignore)
        {
            nodeEventTemplate = session.getExpectedNode("#eventtemplates/bacnet/" + getDefaultTemplate());
        }
        return nodeEventTemplate;

    }

    /**
     * Same precedence as getTemplate: the record's category first, else the alarm source's.
     */
    protected String getCategory()
    {
        if(eventRecord != null)
            return eventRecord.getCategory();
        else
            return getCategoryFromAlarmSource();
    }


    /**
     * Uses the same property to DEFINITION to KEY chain as the template lookup. The record's own
     * category is used only when there is no alarm source. A source whose lookup fails yields
     * "unknown", as does a missing source with no category on the record.
     */
    protected String getCategoryFromAlarmSource()
    {
        if(alarmSource != null)
        {
            try
            {
                final CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_CATEGORY);
                final CoreNode nodeCatParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
                final CoreNode nodeEventCategory = nodeCatParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);

                return nodeEventCategory.getReferenceName();
            }
            catch(CoreNotFoundException ex)
            {
                if(trace.general) trace.error("Exception: Event category not found in database: ", ex);
            }
        }
        // an event without an alarm source keeps the category it was given
        else if (eventRecord != null && eventRecord.getCategory() != null)
            return eventRecord.getCategory();
        return "unknown";
    }

    /**
     * Returns null rather than throwing when the cache has no node for the pair; that miss is
     * logged only under detail tracing.
     */
    private CoreNode getAlarmSource(CoreDataSession session, long deviceId, long objectId)
    {
        // The long ids are narrowed to int before conversion, which keeps only their low 32 bits.
        String strDeviceID = BACnet.intToString((int)deviceId);
        String strObjectID = BACnet.intToString((int)objectId);

        if(trace.verbose) trace.info("Getting alarm Source for " + strDeviceID + "-" + strObjectID);

        CoreNode nodeAlarmSource; 
        try
        {
            nodeAlarmSource = DeviceAndObjectCache.findObjectNode(session, strDeviceID, strObjectID);
            return nodeAlarmSource;
        }
        catch(CoreNotFoundException ex)
        {
            String msg = "Cannot find point corresponding to " + "(DeviceID:" + strDeviceID + ", ObjectID: " + strObjectID + ") in database.";
            if(trace.detail) trace.info(msg, ex);
            return null;
        }
    }

    // Event types 0, 2-6 have their own template sections; every other type uses change_of_state.
    // To-states: 0 normal, 1 fault, 2-4 offnormal.
    private String getEventText(CoreNode nodeEventValues, CoreNode nodeEventTemplate, boolean getShortText)
    {
        // Stays "" for to-states outside 0 to 4, and the empty text is still passed to the
        // resolver.
        String rawText = "";

        switch (eventRecord.getEventType())
        {
            // Example: event type 2, to-state 3, short text selects
            // "change_of_value/offnormalshort"; type 0 uses the change_of_bitstring section.
            case 0:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_bitstring/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_bitstring/normallong");
                        break;
                    // Fault texts are top-level template fields shared by every event type, so
                    // they are read as direct children rather than as paths.
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_bitstring/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_bitstring/offnormallong");
                        break;
                }
                break;
            case 2:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_value/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_value/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_value/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_value/offnormallong");
                        break;
                }
                break;
            case 3:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "command_failure/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "command_failure/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "command_failure/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "command_failure/offnormallong");
                        break;
                }
                break;
            case 4:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "floating_limit/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "floating_limit/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "floating_limit/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "floating_limit/offnormallong");
                        break;
                }
                break;
            case 5:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "out_of_range/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "out_of_range/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    // Out-of-range events split the offnormal states: 2 and 3 read the high-limit
                    // texts, 4 the low-limit texts.
                    case 2:
                    case 3:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "out_of_range/highlimitshort");
                        else
                            rawText = getString(nodeEventTemplate, "out_of_range/highlimitlong");
                        break;
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "out_of_range/lowlimitshort");
                        else
                            rawText = getString(nodeEventTemplate, "out_of_range/lowlimitlong");
                        break;
                }
                break;
            case 6:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "complex/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "complex/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "complex/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "complex/offnormallong");
                        break;
                }
                break;
            default:
                switch (eventRecord.getToState())
                {
                    case 0:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_state/normalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_state/normallong");
                        break;
                    case 1:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "faultshort");
                        else
                            rawText = getString(nodeEventTemplate, "faultlong");
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if(getShortText)
                            rawText = getString(nodeEventTemplate, "change_of_state/offnormalshort");
                        else
                            rawText = getString(nodeEventTemplate, "change_of_state/offnormallong");
                        break;
                }
                break;
        }
        // The session comes from the template node rather than the adapter's field.
        return EventRequestProcessor.resolveFieldCodes(rawText, nodeEventTemplate.getSession(), eventRecord, nodeEventValues, alarmSource);

    }

    /**
     * A name without "/" is read as a direct child's value; anything with "/" is evaluated as an
     * expression from the node. Any CJException yields "", so a missing text field leaves an empty
     * text instead of stopping event creation.
     */
    private static String getString(CoreNode node, String strField)
    {
        try
        {
            if(strField.indexOf("/") == -1)
                return node.getChild(strField).getValueString();
            else
                return node.eval(strField);
        }
        catch(CJException ex)
        {
            if(trace.general) trace.error("Exception: ", ex);
            return "";
        }
    }

    /**
     * With type 52 templates the critical flag sits on the alarm source; otherwise it sits on the
     * template node, so the block is that node's path.
     */
    public String getAlarmCriticalBlockname()
    {
        return usesNewEventTemplate() ? alarmSource.getPath() : getTemplateNode().getPath();
    }

    /**
     * Primitive name that goes with getAlarmCriticalBlockname for the same template style.
     */
    public String getAlarmCriticalPrimname()
    {
        return usesNewEventTemplate() ? "~event_is_critical" : "critical";
    }

    /**
     * The older name is a path under the template, matching what doesAlarmNeedAck evaluates.
     */
    public String getAlarmAckedPrimname()
    {
        return usesNewEventTemplate() ? "~event_alarm_acked" : "acked_transitions/to_offnormal";
    }

    /**
     * The older name matches the path doesReturnNeedAck evaluates.
     */
    public String getRtnAckedPrimname()
    {
        return usesNewEventTemplate() ? "~event_return_acked" : "acked_transitions/to_normal";
    }


    /**
     * Older templates get a key; new templates return "", since their flags are set per source.
     */
    public String getHoverTextKey()
    {
        return usesNewEventTemplate() ? "" : "Set_by_Alarm_Template";
    }

    /**
     Tracks back the reference from an alarm source to find the monitored
     point.  If not found, the alarm source and the monitored point are the
     same.
     @return CoreNode the monitored point
     */
    public CoreNode getMonitoredPoint()
    {
        // Only node type 260 is traced. Its object_property_reference gives an object id and a
        // device id, each refreshed before reading. A null object id value keeps the alarm source.
        // Any CJException on the way also returns the alarm source itself.
        CoreNode retVal = alarmSource;

        if ( alarmSource.getNodeType() == 260 )
        {
            try
            {
                final CoreNode objPropRefNode = alarmSource.getExpectedChild( "object_property_reference" );
                final CoreObjIdNode objIdNode = (CoreObjIdNode) objPropRefNode.getExpectedChild( "object_identifier" );
                objIdNode.makeFresh( 1 );

                if ( objIdNode.getValueString() != null )
                {
                    CoreObjIdNode  devIdNode = (CoreObjIdNode) objPropRefNode.getExpectedChild( "device_identifier" );
                    devIdNode.makeFresh( 1 );

                    final int devIdInstance = devIdNode.getInstance();
                    final CoreNode monitoredNode;
                    // A negative device instance is replaced by the device object identifier under
                    // the driver of the source's own device.
                    if (devIdInstance < 0)
                    {
                        devIdNode = (CoreObjIdNode) alarmSource.findMyDevice().findMyDriver().getExpectedChild( "device" ).getExpectedChild( "object_identifier" );
                    }
                    // The cache lookup takes the device and object ids as strings, as in
                    // getAlarmSource.
                    monitoredNode = DeviceAndObjectCache.findObjectNode( alarmSource.getSession(), devIdNode.getValueString(), objIdNode.getValueString() );
                    retVal = monitoredNode;
                }
            }
            catch( CJException e )
            {
                retVal = alarmSource;
            }
        }
        return retVal;
    }

    /**
     Flags the alarm source as having a complex condition or not 
     @return boolean true if the alarm source's conditionType is complex or cannot be determined.  false if the conditionType can be determined but is not complex.
     */
    public boolean hasComplexCondition()
    {
        // Non-260 nodes report false. The event_parameters value parsed as an int decides the
        // result: 1 scans the change_of_state values, 5 is never complex, and any other type is
        // complex. Any exception, including a failed parse, gives true.
        boolean retVal = false;
        if ( alarmSource.getNodeType() == 260 )
        {
            try
            {
                final CoreNode eventParametersNode = alarmSource.getChild( "event_parameters" );
                eventParametersNode.makeFresh( 1 );
                final int eventParametersType = Integer.parseInt( eventParametersNode.getValueString() );

                switch( eventParametersType )
                {
                    case 1:
                        final CoreNode changeOfStateNode = eventParametersNode.getExpectedChild( "change_of_state" );
                        final CoreNode listOfValuesNode = changeOfStateNode.getExpectedChild( "list_of_values" );
                        final Iterator listOfValues = listOfValuesNode.getChildren().iterator();

                        // any value type other than 0 or 11 makes the condition complex
                        while (listOfValues.hasNext())
                        {
                            // Example: values 0, 11, 0 leave false; values 0, 3 set true at 3 and
                            // stop. An empty list leaves false.
                            final CoreNode listItem = (CoreNode) listOfValues.next();
                            final int listItemType = Integer.parseInt( listItem.getValueString() );
                            if ( listItemType != 0 )
                            {
                                if ( listItemType != 11 )
                                {
                                    retVal = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        retVal = false;
                        break;
                    default:
                        retVal = true;
                        break;
                }
            }
            catch ( Exception e )
            {
                retVal = true;
            }
        }
        return retVal;
    }

}
