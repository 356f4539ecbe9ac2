/*
 * Turns one event record into a flat set of named string attributes for the web client. create()
 * first resolves the alarm's source node, then fills category, time, state, to-do, link and
 * incident values through addValue, and callers read them back with getValue. State texts come
 * from a static list that is loaded once from the session's event-state nodes and shared by every
 * entry under a lock. Dates and times are built by hand from locale field positions and a
 * 12/24-hour flag. Links depend on the resolved source node; without one, only record type 6 still
 * gets links, pointing at the system location.
 */
package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.data.GenericDataAttribute;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class encapsulates an {@link GenericDataEntry} object that represents an event record.
 */
public class AlarmDataEntry extends GenericDataEntry
{
    /**
     * Used to log a failed source-node lookup as an error, and a failed parent lookup at detail
     * level.
     */
    private static final CJTrace trace = new CJTrace(AlarmDataEntry.class);

    /**
     * Instances come only from create(), which passes ids of the form "evt_" plus the record id;
     * the other two superclass arguments are always null.
     */
    private AlarmDataEntry(Object id)
    {
        super(id, null, null);
    }

    /**
     * Descriptors for every attribute create() fills with addValue, published through
     * getAttributes(); "alarm_source" is set on each entry too but is not listed here.
     */
    private static final HashMap ALARM_ATTRIBUTES = new HashMap();

    static
    {
        ALARM_ATTRIBUTES.put("category_refname", GenericDataAttribute.create("category_refname"));
        ALARM_ATTRIBUTES.put("category_name", GenericDataAttribute.create("category_name"));
        ALARM_ATTRIBUTES.put("category_icon", GenericDataAttribute.create("category_icon"));
        ALARM_ATTRIBUTES.put("source_name", GenericDataAttribute.create("source_name"));
        ALARM_ATTRIBUTES.put("generation_millis", GenericDataAttribute.create("generation_millis"));
        ALARM_ATTRIBUTES.put("generation_date", GenericDataAttribute.create("generation_date"));
        ALARM_ATTRIBUTES.put("generation_time", GenericDataAttribute.create("generation_time"));
        ALARM_ATTRIBUTES.put("todo", GenericDataAttribute.create("todo"));
        ALARM_ATTRIBUTES.put("todo_display", GenericDataAttribute.create("todo_display"));
        ALARM_ATTRIBUTES.put("short_text", GenericDataAttribute.create("short_text"));
        ALARM_ATTRIBUTES.put("link", GenericDataAttribute.create("link"));
        ALARM_ATTRIBUTES.put("link_display", GenericDataAttribute.create("link_display"));
        ALARM_ATTRIBUTES.put("link_parent", GenericDataAttribute.create("link_parent"));
        ALARM_ATTRIBUTES.put("link_parent_display", GenericDataAttribute.create("link_parent_display"));
        ALARM_ATTRIBUTES.put("template_name", GenericDataAttribute.create("template_name"));
        ALARM_ATTRIBUTES.put("template_refname", GenericDataAttribute.create("template_refname"));
        ALARM_ATTRIBUTES.put("previous_state", GenericDataAttribute.create("previous_state"));
        ALARM_ATTRIBUTES.put("acknowledged_by", GenericDataAttribute.create("acknowledged_by"));
        ALARM_ATTRIBUTES.put("acknowledged_time", GenericDataAttribute.create("acknowledged_time"));
        ALARM_ATTRIBUTES.put("returned_to_normal_time", GenericDataAttribute.create("returned_to_normal_time"));
        ALARM_ATTRIBUTES.put("long_text", GenericDataAttribute.create("long_text"));
        ALARM_ATTRIBUTES.put("return_pending", GenericDataAttribute.create("return_pending"));
        ALARM_ATTRIBUTES.put("record_id", GenericDataAttribute.create("record_id"));
        ALARM_ATTRIBUTES.put("incidents", GenericDataAttribute.create("incidents"));
        ALARM_ATTRIBUTES.put("critical_state", GenericDataAttribute.create("critical_state"));
        ALARM_ATTRIBUTES.put("return_to_normal_required", GenericDataAttribute.create("return_to_normal_required"));
        ALARM_ATTRIBUTES.put("todo_sort", GenericDataAttribute.create("todo_sort"));
        ALARM_ATTRIBUTES.put("incident_start_id", GenericDataAttribute.create("incident_start_id"));
        ALARM_ATTRIBUTES.put("to_state", GenericDataAttribute.create("to_state"));
        ALARM_ATTRIBUTES.put("to_state_text", GenericDataAttribute.create("to_state_text"));
        ALARM_ATTRIBUTES.put("tree", GenericDataAttribute.create("tree"));
        ALARM_ATTRIBUTES.put("source_path", GenericDataAttribute.create("source_path"));
        ALARM_ATTRIBUTES.put("source_parent_path", GenericDataAttribute.create("source_parent_path"));
        ALARM_ATTRIBUTES.put("is_hierarchical", GenericDataAttribute.create("is_hierarchical"));
        ALARM_ATTRIBUTES.put("comments", GenericDataAttribute.create("comments"));
        ALARM_ATTRIBUTES.put("req_change_reason", GenericDataAttribute.create("req_change_reason"));
    }

    /**
     * Read-only view over the map's values, so callers cannot change the shared registry;
     * iteration order follows the HashMap and is not the insertion order.
     */
    public static Collection getAttributes()
    {
        return Collections.unmodifiableCollection(ALARM_ATTRIBUTES.values());
    }

    /**
     * State display names indexed by event state number, filled lazily by the first create() call
     * and shared by all entries and threads; every read and write synchronizes on the list itself.
     */
    private static final List<String> stateTextArray = new ArrayList<String>();

    public static AlarmDataEntry create(CoreEventRecordUnmodifiable eventRecord,
                                        CoreDataSession cs, PropertyResource pr,
                                        LocaleSpecificInfo lsi, boolean incidents)
    {
        // Allow for easy lookup of the state text
        synchronized(stateTextArray)
        {
            // The emptiness check and the fill run under one lock, so only one thread loads the
            // list; if the state node has no children the list stays empty and the load is retried
            // on the next call.
            if (stateTextArray.size() == 0)
            {
                List stateTextNodes = cs.getExpectedNode("$dbad/BACnetEventState").getChildren();
                // Sorting by key makes list position line up with the numeric state that
                // getStateText uses as an index.
                CoreNode.sortByAttribute(stateTextNodes, CoreNode.KEY);

                for (Iterator iter = stateTextNodes.iterator(); iter.hasNext();) {
                    CoreNode state = (CoreNode) iter.next();
                    stateTextArray.add(state.getDisplayName());
                }

            }
        }

        // For example, record id 1234 gives the entry id "evt_1234".
        AlarmDataEntry entry = new AlarmDataEntry("evt_" + eventRecord.getRecordID());

        // Check to see if its necessary to convert times to 12 hour format
        boolean timeFormat = cs.getUserSession().uses12HourTimeFormat();

        // Set source for alarm
        String sourcePath = eventRecord.getSourcePath();

        // Null when the record has no equipment id, the node is gone, the node is not in category
        // 16 or 32, or the source path cannot be evaluated; later steps all handle the null case.
        CoreNode alarmSource = entry.getAlarmSource(cs, eventRecord.getEquipmentDbid(), sourcePath);

        // Add the source alarm as an attribute.
        entry.setAttribute(GenericDataAttribute.create("alarm_source"), alarmSource);

        // Only a resolved source whose node type is 68 counts as hierarchical; a missing source
        // gives "false".
        entry.addValue("is_hierarchical", alarmSource == null ? "false" :
                (alarmSource.getNodeType() == 68 ? "true" : "false"));

        String categoryReferenceName = eventRecord.getCategory();
        String categoryName = eventRecord.getCategoryDisplayName(cs);

        // A reference name with no node under #eventcategories is replaced by "unknown" so the
        // icon lookup and client have a known category; category_name keeps the record's own
        // display name.
        if (!doesCategoryExists(categoryReferenceName, cs)) 
        	categoryReferenceName = "unknown"; 
        	
        entry.addValue("category_refname",  categoryReferenceName);
        entry.addValue("category_name", categoryName);
        // getCategoryIcon falls back to the "unknown" category's icon if this lookup fails anyway.
        entry.addValue("category_icon", entry.getCategoryIcon(categoryReferenceName, cs));

        // get source name
        entry.addValue("source_name", entry.getSourceName(alarmSource, pr));

        // The calendar is only used to split the generation time into fields; the millis value
        // below equals the record's Date.
        GregorianCalendar genTime = new GregorianCalendar();
        genTime.setTime(eventRecord.getGenerationTime());

        // Sets the generation time in millis and timestamp.
        entry.addValue("generation_millis", String.valueOf(genTime.getTimeInMillis()));
        // Date and time are stored separately here, while ack and return times below use the
        // combined timestamp form.
        entry.addValue("generation_date", entry.getDateString(genTime, lsi));
        entry.addValue("generation_time", entry.getTimeString(genTime, pr, timeFormat));

        // Add property ToDo and the values
        entry.addValue("todo", entry.createToDoString(eventRecord));
        // Both values follow the same priority order (ack pending, return pending, closed), so
        // they always describe the same state.
        entry.addValue("todo_display", entry.createToDoDisplay(eventRecord, pr));

        entry.addValue("short_text", eventRecord.getShortText());
        entry.addValue("long_text", eventRecord.getLongText());
        entry.addValue("comments", eventRecord.getComments());
        // Yields "false" when there is no source node.
        entry.addValue("req_change_reason", getReqChangeReason(alarmSource));

        // Either the upper-cased state name, null for a null entry, or localized "Unknown"
        // followed by the number for a state outside the list.
        entry.addValue("to_state_text", entry.getStateText(pr, eventRecord.getToState()));

        // record type 6 is a system event
        if (alarmSource != null)
            entry.makeLinks(alarmSource, pr);
        else if (eventRecord.getRecordType() == 6)
        {
            // A system event without a source node is linked to the system location instead, so it
            // still gets tree and path values.
            CoreNode systemRoot = cs.getSystemLocation();
            entry.makeLinks(systemRoot, pr);
        }

        String templateName = eventRecord.getTemplateDisplayName(cs);
        String templateReferenceName = eventRecord.getTemplate();
        // The display name is hidden from operators lacking privilege 206, while the reference
        // name is always sent.
        if (cs.getUserSession().getOperator().hasFunctionalPrivilege(206))
            entry.addValue("template_name", templateName);
        entry.addValue("template_refname", templateReferenceName);

        // Set the previous state string....system events don't have a "from" state
        if (eventRecord.getRecordType() == 6)
            entry.addValue("previous_state", null);
        else
            entry.addValue("previous_state", entry.getStateText(pr, eventRecord.getFromState()));

        // Add the ack time, by, return time and time to be returned to group
        if (eventRecord.getAckTime() != null && eventRecord.getAckTime().getTime() != 0)
        {
            // Kept as the shown name when the acknowledging operator's node no longer exists; an
            // ack time of zero is treated the same as no acknowledgement.
            String operator = "Unknown";

            try
            {
                CoreNode operatorNode = cs.getNode(eventRecord.getAckOperatorDbid());
                operator = operatorNode.getDisplayName();
            } catch (CoreNotFoundException cnfe)
            {
               //ignore
            }
            // The ack and return times use getTimestamp, giving one "date time" string each.
            GregorianCalendar  date = new GregorianCalendar();
            date.setTime(eventRecord.getAckTime());
            entry.addValue("acknowledged_by", operator);
            entry.addValue("acknowledged_time", entry.getTimestamp(date, pr, lsi, timeFormat));
        }

        // A zero or null return time leaves returned_to_normal_time unset; the same test drives
        // return_to_normal_required below.
        if (eventRecord.getReturnTime() != null && eventRecord.getReturnTime().getTime() != 0)
        {
            GregorianCalendar date = new GregorianCalendar();
            date.setTime(eventRecord.getReturnTime());
            entry.addValue("returned_to_normal_time", entry.getTimestamp(date, pr, lsi, timeFormat));
        }

        // Stored as "true" or "false".
        entry.addValue("return_pending", String.valueOf(eventRecord.getReturnPending()));

        // Set the record id
        long recordId = eventRecord.getRecordID();
        entry.addValue("record_id", Long.toString(recordId));

        // Set the incidents counters
        String incident = "0";
        // These ids bound the incident this record belongs to and decide the incident marker
        // below.
        long startId = eventRecord.getIncidentStartRecordID();
        long endId = eventRecord.getIncidentEndRecordID();

        // if the "incidents" flag is not set, set to no incident
        if (!incidents)
            incident = "0";
        else
        {
            // Example with start 10 and end 15: record 10 gives "1", record 15 gives "3", record
            // 12 gives "2"; start, end and record all equal 10 gives "4". When incidents is false
            // the marker is "0" whatever the ids.
            if (startId == recordId)
            {
                if (startId == endId)
                    incident = "4";  //single incident
                else
                    incident = "1";    //Start of incident
            } else if (recordId == endId)
                incident = "3"; //end incident
            else
                incident = "2"; //middle of incident
        }
        // Only the marker code is sent; the incident bounds go out separately as
        // incident_start_id.
        entry.addValue("incidents", incident);

        // Stored as "true" or "false".
        entry.addValue("critical_state", String.valueOf(eventRecord.getCritical()));


        // Set the return to normal required if there is no return time.
        entry.addValue("return_to_normal_required", (eventRecord.getReturnTime() == null
                || eventRecord.getReturnTime().getTime() == 0 ? "true" : "false"));

        // Sent as the decimal text of the record's sort value.
        entry.addValue("todo_sort", String.valueOf(eventRecord.getToDoSort()));

        entry.addValue("incident_start_id", String.valueOf(eventRecord.getIncidentStartRecordID()));

        // to state value
        entry.addValue("to_state", String.valueOf(eventRecord.getToState()));


        // The entry now holds every attribute in the registry that applies, plus the source node
        // under "alarm_source".
        return entry;
    }

    /**
     * Without a source node no change reason can be required, so the answer is "false".
     */
    private static String getReqChangeReason(CoreNode alarmSource) {
    	if (alarmSource == null) 
        	return "false";
    	return Boolean.toString(alarmSource.getRequiresChangeReason());
	}

	/**
	 * Any CoreExpressionException from evaluating the path is taken to mean the category does not
	 * exist.
	 */
	private static boolean doesCategoryExists(String name, CoreDataSession session) {
		 try {
	         session.getRoot().evalToNode("#eventcategories/" + name);
	         return true;
		 }
	     catch (CoreExpressionException ex) {
	        return false;
	     }
	}

	/**
	 * A new descriptor is created per call and the value stored under it, so attributes are
	 * matched by id.
	 */
	private void addValue(String id, String value)
    {
        setAttribute(GenericDataAttribute.create(id), value);
    }

    /**
     * Meant for values stored by addValue; "alarm_source" holds a CoreNode, not a String, so it
     * cannot be read back here.
     */
    public String getValue(String id)
    {
        return (String) getAttribute(GenericDataAttribute.create(id));
    }

    /**
     * Any CJException while finding the category or its icon child switches to the "unknown"
     * category's icon.
     */
    private String getCategoryIcon(String name, CoreDataSession session)
    {
        try
        {
            CoreNode alarmCategory =
                session.getRoot().evalToNode("#eventcategories/" + name);
            // Now get the url icon
            return alarmCategory.getChild("normaliconurl").getAttribute(CoreNode.URL);
        }
        catch (CJException ex)
        {
            return session.getExpectedNode("#eventcategories/unknown/normaliconurl")
                    .getAttribute(CoreNode.URL);
        }
    }

    /**
     * Indexes the shared list by state number under its lock, so it cannot race with the first
     * load in create(); a negative or too-large state, or an empty list, lands in the catch.
     */
    private String getStateText(PropertyResource pr, int value)
    {
        synchronized (stateTextArray)
        {
            try
            {
                String text = stateTextArray.get(value);
                if (text == null)
                    return null;
                return text.toUpperCase(pr.getLocale());
            }
            catch (IndexOutOfBoundsException ex)
            {
                // if the string can't be found, return "Unknown" in the user's locale
                // with the event state appended to it.  Examples:
                // (2) "Desconocido 2"  {spanish}
                // (2) "Unbekannt 2"    {german}
                return pr.lookup("UNKNOWN") + " " + value;
            }
        }
    }

    /**
     * Positions from the locale decide the field order; for example month position 0, day position
     * 1, year position 2 with "/" put month 3 and day 5 out as "03/05/" followed by the four-digit
     * year.
     */
    private String getDateString(Calendar indate, LocaleSpecificInfo lsi)
    {
        StringBuffer buff = new StringBuffer();
        int monthPos      = lsi.getMonthPos();
        int datePos       = lsi.getDatePos();
        int yearPos       = lsi.getYearPos();
        String dateSep    = lsi.getMediumDateDilimiter();
        String[] dateArray = new String[3];
        //Store the month as MM
        int month = indate.get(Calendar.MONTH)+1;
        buff.append((month < 10 ? "0" : ""));
        buff.append(month);
        dateArray[monthPos] = buff.toString();
        // Month and day are always exactly two characters after padding, so deleting two
        // characters empties the buffer for the next field.
        buff.delete(0, 2);

        //Store the date as DD
        int date = indate.get(Calendar.DATE);
        buff.append((date < 10 ? "0" :""));
        buff.append(date);
        dateArray[datePos]  = buff.toString();
        buff.delete(0, 2);

        // Store the year as YYYY
        dateArray[yearPos] = Integer.toString(indate.get(Calendar.YEAR));
        // Joining by array index applies the locale order; each of the three positions must be
        // filled or a "null" part is printed.
        buff.append(dateArray[0]);
        buff.append(dateSep);
        buff.append(dateArray[1]);
        buff.append(dateSep);
        buff.append(dateArray[2]);
        return buff.toString();
    }

    /**
     * Example at 13:05:09: in 12-hour mode Calendar.HOUR gives 1, producing "01:05:09" followed
     * directly by the localized PM text; in 24-hour mode it gives "13:05:09".
     */
    private String getTimeString(Calendar indate, PropertyResource pr, boolean timeFormat)
    {
        StringBuffer buff = new StringBuffer();
        int hour;
        if (timeFormat)
            hour = indate.get(Calendar.HOUR);
        else
            hour = indate.get(Calendar.HOUR_OF_DAY);
        // Calendar.HOUR is 0 at both midnight and noon, and the 12-hour clock shows these as 12
        // with AM or PM.
        if (hour == 0 && timeFormat)
            hour = 12;
        int ampm = indate.get(Calendar.AM_PM);
        if (hour < 10)
            buff.append("0");
        buff.append(hour);
        buff.append(":");
        int minute = indate.get(Calendar.MINUTE);
        if (minute < 10)
            buff.append("0");
        buff.append(minute);
        buff.append(":");
        int second = indate.get(Calendar.SECOND);
        if (second < 10)
            buff.append("0");
        buff.append(second);

        //the 12 hour clock shows AM/PM
        if (timeFormat)
        {
            if (ampm == Calendar.PM)
                buff.append(pr.lookup("PM"));
            else
                buff.append(pr.lookup("AM"));
        }
        return buff.toString();
    }

    /**
     * Joins the date and time strings with a single space.
     */
    private String getTimestamp(Calendar indate, PropertyResource pr, LocaleSpecificInfo lsi, boolean timeFormat)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(getDateString(indate, lsi));
        buff.append(" ");
        buff.append(getTimeString(indate, pr, timeFormat));
        return buff.toString();
    }

    /**
     * Sets tree and path values, parent links for the equipment or device above the source, and
     * the source's own link unless the source is in category 524288.
     */
    private void makeLinks(CoreNode alarmSource, PropertyResource pr)
    {
        // See if alarm source is in net or geo tree. The tree type is
        // used to determine icon in client.
        try
        {
            // Tree 2 is reported as "netTree" and anything else as "geoTree"; the client uses this
            // to pick an icon.
            if (alarmSource.isInTree(2))
            {
                addValue("tree", "netTree");
            }
            else
            {
                addValue("tree", "geoTree");
            }

            addValue("source_path", alarmSource.getPath());

            //Find the parent equipment if in GeoTree, net device node if in NetTree.
            CoreNode node = null;

            // In tree 1 the parent is the owning equipment, in tree 2 the owning device; other
            // nodes get no parent values.
            if (alarmSource.isInTree(1))
                node = alarmSource.findMyEquipment();
            else if (alarmSource.isInTree(2))
                node = alarmSource.findMyDevice();
            // The parent's display path and path are set even when its link is not enabled; if the
            // lookup throws, values already added stay and the parent values are skipped.
            if (node != null)
            {
                // Set the parent equipment name.
                if (isLinkEnabled(node))
                {
                    addValue("link_parent", LocationRequest.encodeLocationUri(node,
                            "action-set", "graphics", null, null, null));
                }
                addValue("link_parent_display", node.getDisplayPath());
                addValue("source_parent_path", node.getPath());
            }
        }
        catch (CoreNotFoundException e)
        {
            // in the NetTree it is possible to find no parent device
            if (trace.detail)
                trace.info("Cannot find parent equipment/device node for alarm source. ", e);
        }

        // System category does not get any links; just the source name
        if (!alarmSource.isInCategory(524288))
        {
            // An enabled source gets a properties link and its display name; otherwise a
            // "disabled" link marker with a localized text naming its device number.
            if (isLinkEnabled(alarmSource))
            {
                addValue("link", LocationRequest.encodeLocationUri(alarmSource,
                        "action-set",
                        "properties", null, null, null));
                addValue("link_display", alarmSource.getDisplayName());
            }
            else
            {
                // Show a disabled link naming the device.
                // Leave it out if the search for the device fails.
                try
                {
                    // If no device is found, no link values are added at all for this source.
                    CoreHWDevice node =
                            (CoreHWDevice)alarmSource.findMyDevice();
                    Object[] params = { Integer.toString(node.getDeviceNumber()) };
                    String disabledText = pr.lookup("Alarm_at_device", params);
                    addValue("link", "disabled");
                    addValue("link_display", disabledText);
                }
                catch (CoreNotFoundException e)
                {
                }
            }
        }
    }

    /**
     * A node is linkable only if the user may view it, and for tree 2 nodes only if the NetTree
     * feature is supported too.
     */
    private boolean isLinkEnabled(CoreNode currentNode)
    {
        // Check if properties can be viewed for this node
        if (!currentNode.hasViewPriv())
            return false;
        // NetTree nodes are only linkable if the NetTree feature is supported
        if (currentNode.getTreeType() == 2)
            return Feature.NetTree.isSupported();
        return true;
    }

    /**
     * An equipment id of 0 means the record has no source node.
     */
    private CoreNode getAlarmSource(CoreDataSession cs, long equipmentDbid, String sourcePath)
    {
        if (equipmentDbid == 0)
            return null;

        CoreNode alarmNode = null;
        try
        {
            // A missing node is logged and yields null so the rest of the record can still be
            // shown.
            alarmNode = cs.getNode(new Long(equipmentDbid));
        } catch (CoreNotFoundException ex)
        {
            trace.error(ex.getMessage());
            // the source node may no longer exist but other
            // information in the event log might be displayed
            return null;
        }

        // only GeoTree or NetTree equipment can be an alarm source
        if (!(alarmNode.isInCategory(16) ||
                alarmNode.isInCategory(32)))
            return null;

        // An empty source path means the equipment node itself is the source; otherwise the path
        // is evaluated relative to it.
        if (sourcePath == null || sourcePath.length() == 0)
            return alarmNode;
        else
        {
            try
            {
                return alarmNode.evalToNode(sourcePath);
            } catch (CoreExpressionException ex)
            {
                trace.error(ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Records without a source node get the localized "Unknown_source" text.
     */
    private String getSourceName(CoreNode alarmSource, PropertyResource pr)
    {
        if (alarmSource == null)
            return pr.lookup("Unknown_source");
        else
            return CJIO.js(alarmSource.getDisplayName());
    }

    /**
     * Codes in priority order: "ack" wins over "waiting", which wins over "closed"; none of them
     * gives an empty string.
     */
    public String createToDoString(CoreEventRecordUnmodifiable eventRecord)
    {
        if (eventRecord.getAckPending())
            return "ack";
        else if (eventRecord.getReturnPending())
            return "waiting";
        else if (eventRecord.getClosed())
            return "closed";
        else
            return "";
    }

    /**
     * Same priority as createToDoString, but closed records yield an image path instead of
     * localized text.
     */
    public String createToDoDisplay(CoreEventRecordUnmodifiable eventRecord, PropertyResource pr)
    {
        if (eventRecord.getAckPending())
            return pr.lookup("Acknowledge");
        else if (eventRecord.getReturnPending())
            return pr.lookup("Waiting_for_Normal");
        else if (eventRecord.getClosed())
            return "/_common/lvl5/events/graphics/completed.gif";
        else
            return "";
    }
}
