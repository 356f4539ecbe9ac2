/*
 * Turns an ordered list of schedule nodes into BACnet-encoded weekly and exception schedule
 * buffers, then writes those buffers to a SCHEDULE object on a device. resolveScheduleData gives
 * each non-weekly schedule a BACnet priority, encodes seven daily schedules and the special
 * events, and returns a ResolvedBACnetSchedule. applyResolvedSchedule later takes that object as
 * input. It works out which array-write features the device or modeled object supports and raises
 * the stored size limits when the new data needs more room. It then writes WEEKLY_SCHEDULE,
 * EXCEPTION_SCHEDULE and, when supported, the exception descriptions, in that order.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.WPMUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.DatedSchedule;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolvers are the final point in resolving a schedule node.  They are device protocol aware
 *  and thus can handle the device specific differences in how schedules are encoded and anything
 *  additional that the schedule needs at the protocol level to be updated correctly.
 */
public class BACnetResolver implements Resolver
{
    /**
     * Shared tracer; its general, verbose, detail and on flags gate every log call in this class,
     * so messages and the enumerateSchedules dump are only built when the matching level is
     * enabled.
     */
    private static final CJTrace trace = new CJTrace(BACnetResolver.class);


    /**
     * Builds the result in three passes over orderedSchedules: a priority for each entry, then the
     * seven weekly days, then the special events walked from the last entry back to the first.
     * Node type 20 entries are the weekly default and keep priority 16; every other entry is asked
     * for its grandparent. Encoding failures become a ScheduleException with code 4912, and
     * running out of priorities raises code 4913.
     */
    @Override
    public Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory cat) throws ScheduleException {
        // True only when there are no schedules at all; with an empty list the priority and
        // special-event loops do nothing and only the weekly loop runs.
        final boolean encodeBlankWeekly = (orderedSchedules.size() == 0);
        ResolvedBACnetSchedule schedules = new ResolvedBACnetSchedule(cat, encodeBlankWeekly);


        /*
         * Automatic priority optimization code - attempt to give every special event and dated
         * schedule their own priority by decrementing the priority value; for long lists it is only
         * decremented when two schedules might conflict with each other.
         */
        int[] priorityArray = new int[orderedSchedules.size()];

        // Running state of the priority pass: the grandparent and PRIORITY attribute of the
        // current group, the first index still to be checked for conflicts, and the last priority
        // handed out.
        CoreNode lastGrandparent = null;
        int lastCheckPosition = 0;
        // Priorities count down from 16, which the weekly default keeps, so the first special
        // event gets 15; a value below 1 means no BACnet priority is left.
        int lastPriority = 16;
        int lastSchedPriority = -1;
        // Fewer than 15 entries fit into priorities 15 down to 2 even if each gets its own, so
        // conflict checks are only needed from 15 entries upward.
        final boolean needToCheckPriority = (orderedSchedules.size() >= 15);

        for(int i = 0; i < orderedSchedules.size(); i++)
        {
            final CoreNode node = (CoreNode) orderedSchedules.get(i);
            switch(node.getNodeType())
            {
                // The weekly default takes priority 16 without using one up, and moves the
                // conflict window start just past itself.
                case 20:    // weekly default
                    priorityArray[i] = 16;
                    lastCheckPosition = (i + 1);
                    break;

                default:
                    // Schedules under the same grandparent with the same priority are grouped together;
                    // any other schedule always gets the next lower priority.
                    final CoreNode myGrandparent = node.getParent().getParent();
                    // Example with fewer than 15 entries: weekly default, A and B under one
                    // grandparent with PRIORITY 5, then C under another grandparent. The weekly
                    // gets 16; A starts a group and gets 15; B joins A's group and, with no checks
                    // needed, gets 14; C starts a new group and gets 13.
                    if ( (myGrandparent == lastGrandparent) &&
                         (node.getIntAttribute(CoreNode.PRIORITY) == lastSchedPriority) )
                    {
                        // In a short list, or while the last priority is still 16, a grouped entry
                        // always takes the next lower priority and opens a new conflict window at
                        // itself.
                        if ( !needToCheckPriority || (lastPriority == 16) )
                        {   // either we don't need to check for conflicts, or the priority
                            // has guaranteed a conflict
                            lastCheckPosition = i;
                            --lastPriority;
                        }
                        else if ( needToCheckPriority && (lastCheckPosition < i) )
                        {
                            final CoreScheduleNode currSchedNode = (CoreScheduleNode) node;
                            // In a long list a grouped entry is tested against each entry from the
                            // window start up to just before it; only a possible conflict costs a
                            // new priority, otherwise it shares the current one. Example: window
                            // start 3 and i of 6 tests entries 3, 4 and 5, and the first hit moves
                            // the window to 6.
                            for(int k = lastCheckPosition; k < i; ++k)
                            {
                                final CoreScheduleNode testSchedNode = (CoreScheduleNode) orderedSchedules.get(k);
                                if ( currSchedNode.mightConflict(testSchedNode) )
                                {
                                    lastCheckPosition = i;
                                    --lastPriority;
                                    break;
                                }
                            }
                        }
                        // More than 15 priority steps cannot be encoded, so the whole resolve
                        // stops with code 4913.
                        if ( lastPriority < 1 )
                        {
                            lastPriority = 1;
                            if ( trace.general )
                                trace.error("Too many Special Event schedules for this target node... Can't encode anymore. " + targetNode);
                            throw new ScheduleException("Too many Special Event schedules. ", 4913);
                        }
                        priorityArray[i] = lastPriority;
                    }
                    else
                    {
                        // A different grandparent or PRIORITY starts a new group, which always
                        // takes the next lower priority and becomes the start of the next conflict
                        // window.
                        lastGrandparent = myGrandparent;
                        lastSchedPriority = node.getIntAttribute(CoreNode.PRIORITY);
                        --lastPriority;
                        lastCheckPosition = i;
                        if ( lastPriority < 1 )
                        {
                            lastPriority = 1;   // never go less than 1
                            if(trace.general) trace.error("Too many Special Event schedules for this target node... " +
                                                          "Can't encode anymore. " + targetNode);
                            throw new ScheduleException("Too many Special Event schedules. ",
                                                        4913);
                        }
                        priorityArray[i] = lastPriority;
                    }
                    break;
            }
        }
      /*
       * Beginning of weekly schedule encoding, which is straight-forward although we do have
       * to make sure that we set the correct default value node.
       */
        CoreNode defValue = null;
        // The category's default value node is looked up before any day is encoded; if it cannot
        // be found the resolve fails with code 4912.
        try
        {
            defValue = cat.getDefaultValueNode();
        }
        catch(CoreNotFoundException e)
        {
            String msg = "Cannot determine default value for schedule category \"" + cat.getDisplayName() + "\"";
            if(trace.general)
            {
                trace.error(msg, e);
            }
            throw new ScheduleException(msg + " : " + e.getMessage(), 4912);
        }

        // Days are numbered 1 to 7, the same numbering applyResolvedSchedule uses when it reads
        // the days back with getWeeklySchedule.
        for(int j = 1; j <= 7; ++j)
        {
            // A day that raises CoreNotFoundException is skipped and stores no buffer; any other
            // CJException aborts the resolve with code 4912 naming the day.
            try
            {
                // Merges all ordered schedules into one daily schedule for this day; any null
                // values are then replaced with the category default so every transition carries a
                // value.
                DailyScheduleEntry ds = ScheduleUtility.resolveScheduleForDayOfWeek(orderedSchedules, // list to resolve
                                                                                    j, // day of week
                                                                                    true);
                if (defValue != null)
                {
                    // Replace any nulls in this daily schedule with the right default value!
                    ds.replaceNulls(defValue);
                }
                // The transition count is handed over with the encoded day so the resolved
                // schedule can track how many weekly transitions the device must hold.
                ASNBuffer buffer = BACnetBaseTypeEncoder.encodeDailySchedule(ds);
                schedules.addWeeklySchedule(j, buffer, ds.getTransitions().size());
            }
            catch(CoreNotFoundException e)
            {
                // this is normal and expected...
            }
            catch(CJException e)
            {
                String msg = "Encoding of weekly node failed for day of week: " + j;
                if(trace.general)
                {
                    trace.error(msg, e);
                }
                throw new ScheduleException(msg + " : " + e.getMessage(), 4912);
            }
        }// end of for all 7 days of weekly

        /*
        * Encode all schedules which do not apply to a particular day of week, but instead
        * have dates or even a continuous special event.
        */
        for(int j1 = (orderedSchedules.size() - 1); j1 >= 0; j1--)
        {
            // Special events are added in reverse order of orderedSchedules, each one using the
            // priority computed for its own index j1.
            final CoreNode node = (CoreNode) orderedSchedules.get(j1);

            List transNodes = ((CoreScheduleNode) node).getTransitionNodes();
            int transSize = transNodes.size();

            // A trailing transition that carries a DEFINITION attribute counts one extra; for
            // example three transition nodes whose last has DEFINITION give transSize 4, and an
            // empty list gives 0.
            if(transNodes.size() > 0)
            {
                CoreNode mynode = (CoreNode) transNodes.get(transNodes.size() - 1);
                if(mynode.hasAttribute(CoreNode.DEFINITION))
                {
                    transSize++;
                }
            }

            if(trace.verbose)
            {
                trace.info("Number of Transitions is " + transSize + " for " + node);
            }

            switch(node.getNodeType())
            {
                case 20:
                    break; // already taken care of above...

                case 24:    // schedule with a list of dates
                    try
                    {
                        CoreScheduleListNode listNode = (CoreScheduleListNode) node;
                        int sizeDates = listNode.getDates().size();
                        // Each date becomes its own special event at the entry's priority, and the
                        // display name is added once per date; every path in this switch adds one
                        // description per buffer, keeping the two lists aligned index for index.
                        for(int i = 0; i < sizeDates; i++)
                        {
                            // A null from getNextDate skips that date without adding a buffer or
                            // description.
                            CoreDateNode date = listNode.getNextDate(i);
                            if(date != null)
                            {
                                ASNBuffer buffer = BACnetBaseTypeEncoder.encodeSpecialEvent(date, priorityArray[j1]);
                                schedules.addExceptionSchedule(buffer);
                                schedules.addExceptionDescription(node.getDisplayName());
                            }
                        }
                        // The transition count is recorded once for the whole list, not once per
                        // date.
                        schedules.recordMaxExceptionTrans(transSize);
                        break;
                    }
                    catch(CJException e)
                    {
                        if(trace.general)
                        {
                            trace.error("Encoding of special schedule failed: " + node, e);
                        }
                        throw new ScheduleException("Encoding of special schedule failed. " + e.getMessage(), 4912);
                    }

                case 50:    // continuous schedule, split into start day, middle range and end day
                    try
                    {
                        // The range is split by comparing calendars: the same day gives one event
                        // from startDate, the next day gives a start-day event and an end-day
                        // event, and anything longer adds a middle event spanning startDate to
                        // endDate, so a range of days D to D+5 becomes three events.
                        CJDateContent startDate = ((DatedSchedule) node).getStartDate();
                        CJDateContent endDate = ((DatedSchedule) node).getEndDate();
                        Calendar start = startDate.toCalendar();
                        Calendar end = endDate.toCalendar();
                        // startPlusOne comes from its own toCalendar call before one day is added,
                        // and serves only to detect a range that ends on the following day.
                        Calendar startPlusOne = startDate.toCalendar();
                        startPlusOne.add(Calendar.DATE, 1);
                        if(end.equals(start))
                        {
                            ASNBuffer buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1],
                                                                                           startDate, null);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                        }
                        else if(end.equals(startPlusOne))
                        {
                            ASNBuffer buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1],
                                                                                           startDate, null);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                            buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1], null, endDate);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                        }
                        else
                        {
                            ASNBuffer buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1],
                                                                                           startDate, null);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                            buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1], startDate,
                                                                                 endDate);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                            buffer = BACnetBaseTypeEncoder.encodeContinuousEvent(node, priorityArray[j1], null, endDate);
                            schedules.addExceptionSchedule(buffer);
                            schedules.addExceptionDescription(node.getDisplayName());
                        }
                        // Continuous events are recorded as needing 3 exception transitions
                        // whatever their transition nodes hold.
                        schedules.recordMaxExceptionTrans(3);
                        break;
                    }
                    catch(CJException e)
                    {
                        if(trace.general)
                        {
                            trace.error("Encoding of continous schedule failed: " + node, e);
                        }
                        throw new ScheduleException("Continuous Schedule failed to encode. " + e.getMessage(), 4912);
                    }

                case 51:    // dated weekly schedule, encoded like any other special event
                    // Marking the result lets applyResolvedSchedule refuse targets without dated
                    // weekly support; the entry then falls through and is encoded like any special
                    // event.
                    schedules.containsDatedWeeklys = true;
                    // fall through

                default:
                    try
                    {
                        // Any other node type becomes one special event at its computed priority,
                        // recording the transition count found above.
                        ASNBuffer buffer = BACnetBaseTypeEncoder.encodeSpecialEvent(node, priorityArray[j1]);
                        schedules.addExceptionSchedule(buffer);
                        schedules.addExceptionDescription(node.getDisplayName());
                        schedules.recordMaxExceptionTrans(transSize);
                    }
                    catch(CJException e)
                    {
                        if(trace.general)
                        {
                            trace.error("Encoding of special schedule failed: " + node, e);
                        }
                        throw new ScheduleException("Special schedule encode failed with error: " + e.getMessage(),
                                                    4912);
                    }
                    break;
            }

        } // end of for all schedules size


        // The returned ResolvedBACnetSchedule is the type applyResolvedSchedule casts its sched
        // argument to.
        return schedules;
    }

    /**
     * Writes the schedule value for a particular BACnet object to a device.
     *
     * @param conn
     * @param devid
     * @param objid
     * @param propid
     * @param schedules
     * @throws com.callazo.green.common.CJException
     */
    private void writeModuleSchedules(Connection conn,
                                      String devid,
                                      String objid,
                                      int propid,
                                      Map<Integer, ASNBuffer> schedules) throws CJException
    {
        // Both ids arrive as strings and are converted with BACnet.stringToInt; the object type is
        // taken from the numeric object id and must be SCHEDULE, otherwise a CJRuntimeException is
        // thrown before the device information is fetched.
        int deviceId = BACnet.stringToInt(devid);

        int objscid = BACnet.stringToInt(objid);
        int objtype = BACnet.getObjidType(objscid);

        if(objtype != BACnet.OBJTYPE_SCHEDULE)   // SCHEDULE object type
        {
            throw new CJRuntimeException("Object submitted must be of type SCHEDULE. ");
        }
        // WEEKLY_SCHEDULE (123), EXCEPTION_SCHEDULE (38) and the two exception description properties
        if(propid != BACnet.PROPID_WEEKLY_SCHEDULE)
        {
            // Only the weekly schedule, exception schedule and the two exception description
            // properties may be written; any other property id is rejected with a
            // CJRuntimeException.
            if(propid != BACnet.PROPID_EXCEPTION_SCHEDULE)
            {
                if(propid != BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION)
                {
                    if(propid != BACnet.PROPID_EXCEPTION_SCHEDULE_DESC_OLD)
                    {
                        throw new CJRuntimeException("Property Identifier submitted must be either WEEKLY_SCHEDULE or EXCEPTION_SCHEDULE");
                    }
                }
            }
        }

        // getting the device information, including the table if any, will get everything
        // needed to do a WPM correctly...
        DeviceInfo myDeviceInfo = ObjectDiscovery.getDeviceInformation(conn, deviceId);

        // The map keys are array indexes, so callers pass days 1 to 7 or exception positions
        // starting at 1; WPMUtility performs the write and raises its errors.
        new WPMUtility(conn).writeArrayProperty(myDeviceInfo, devid, objid, propid, schedules);
    }

    /**
     * Only a CoreBACnetHWDevice can report exception description support; any other device counts
     * as not supporting it.
     */
    private boolean getSupportsExceptionDescription(CoreNode device)
    {
        if(device instanceof CoreBACnetHWDevice)
        {
            return ((CoreBACnetHWDevice) device).supportsExceptionDescriptions();
        }
        return false;
    }

    /**
     * Reads the modeled exception_schedule_description_support child; a missing child or a
     * non-boolean value is logged and treated as false.
     */
    private boolean getModeledSupportsExceptionDescriptions(CoreNode node)
    {
        try
        {
            CoreNode valuenode = node.getChild("exception_schedule_description_support");
            return valuenode.asBoolean().getValue();
        }
        catch(CJDataValueException e)
        {
            if(trace.on)
            {
                trace.error("Value of exception_schedule_description_support is not boolean as it is supposed to be.");
            }
        }
        catch(CoreNotFoundException e1)
        {
            if(trace.on)
            {
                trace.info("Could not determine if schedule supports exception schedule descriptions.  Default to off.");
            }
        }
        return false;
    }

    /**
     * Reads the modeled dated_weekly_schedules child; a missing child or a non-boolean value is
     * logged and treated as false.
     */
    private boolean getModeledSupportsDatedWeeklySchedules(CoreNode node)
    {
        try
        {
            CoreNode valuenode = node.getChild("dated_weekly_schedules");
            return valuenode.asBoolean().getValue();
        }
        catch(CJDataValueException e)
        {
            if(trace.on)
            {
                trace.error("Value of dated_weekly_schedules is not boolean as it is supposed to be.");
            }
        }
        catch(CoreNotFoundException e1)
        {
            if(trace.on)
            {
                trace.info("Could not determine if schedule supports dated weekly schedules.  Default to off.");
            }
        }
        return false;
    }

    /**
     * Reads the modeled array_resize_write_past_end child and falls back to false, whereas the
     * device helper supportsWritePastEnd returns true for non-BACnet devices.
     */
    private boolean getModeledSupportsWritePastEnd(CoreNode node)
    {
        try
        {
            CoreNode valuenode = node.getChild("array_resize_write_past_end");
            return valuenode.asBoolean().getValue();
        }
        catch(CJDataValueException e)
        {
            if(trace.on)
            {
                trace.error("Value of resize array with write past end is not boolean as it is supposed to be.");
            }
        }
        catch(CoreNotFoundException e1)
        {
            if(trace.on)
            {
                trace.info("Could not determine if schedule supports write past end schedules.  Default to false.");
            }
        }
        return false;
    }

    /**
     * Reads the modeled array_resize_write_index child; unlike the other modeled flags, a missing
     * or non-boolean value gives true, while the device helper supportsWriteIndex defaults to
     * false.
     */
    private boolean getModeledSupportsWriteIndex(CoreNode node)
    {
        try
        {
            CoreNode valuenode = node.getChild("array_resize_write_index");
            return valuenode.asBoolean().getValue();
        }
        catch(CJDataValueException e)
        {
            if(trace.on)
            {
                trace.error("Value of array resize write index is not boolean as it is supposed to be.");
            }
        }
        catch(CoreNotFoundException e1)
        {
            if(trace.on)
            {
                trace.info("Could not determine if schedule supports write Index.  Default to on.");
            }
        }
        return true;
    }


    /**
     * Writes a ResolvedBACnetSchedule in a fixed order: capability lookup, the dated weekly check,
     * size limit updates, all seven weekly days, an exception array resize, the exception list and
     * finally the descriptions. Write failures become a ScheduleException, code 4918 for the
     * weekly write and 4917 for the exception and description writes.
     */
    @Override
    public void applyResolvedSchedule(Connection conn, CoreNode node, Object sched) throws CJException {
        final ResolvedBACnetSchedule rbs = (ResolvedBACnetSchedule) sched;

        if(trace.general)
        {
            enumerateSchedules(node, rbs);
        }

        // The device id string is used for every write and to pick the character set of the
        // descriptions.
        final String devid = ((CoreObjectNode) node).findMyDeviceId(false);
        String objid = "";
        boolean supportsDatedWeeklySchedules = false;
        boolean supportsWriteIndex = false;
        // Start values for a target that is neither modeled nor backed by a device; write past end
        // starts true while the others start false.
        boolean supportsWritePastEnd = true;   // this is always true unless we find out otherwise...
        boolean supportsExceptionScheduleDescriptions = false;

        // A type 266 node keeps its object id and capability flags as its own children; other
        // nodes keep the object id under their type 229 child and take capabilities from the
        // device.
        final boolean isModeledSchedule = node.getNodeType() == 266;   // modeled schedule object

        CoreNode device = ((CoreObjectNode) node).findMyDevice();

        if(isModeledSchedule)
        {
            objid = node.getChild("object_identifier").getValueString();

            supportsDatedWeeklySchedules = getModeledSupportsDatedWeeklySchedules(node);
            supportsWriteIndex = getModeledSupportsWriteIndex(node);
            supportsWritePastEnd = getModeledSupportsWritePastEnd(node);
            supportsExceptionScheduleDescriptions = getModeledSupportsExceptionDescriptions(node);

            // For a modeled schedule on an MPX or Gen5 access-type device the device is dropped,
            // so the modeled flags read above stay in force.
            if((((CoreHWDevice) device).isAccessTypeMpx() || ((CoreHWDevice) device).isAccessTypeGen5()))
            {
                // if it is a modeled schedule, with an MPX or Gen5 device then there is no device
                device = null;
            }
        }
        else
        {   // non-modeled BACnet schedules
            objid = node.getChildByType((short) 229).getChild("object_identifier").getValueString();
        }

        // If we have a device, its settings override the modeled ones
        if(device != null)
        {
            // Any remaining device replaces every modeled flag with its own answer.
            supportsDatedWeeklySchedules = supportsDatedWeekly(device);
            supportsWriteIndex = supportsWriteIndex(device);
            supportsWritePastEnd = supportsWritePastEnd(device);
            supportsExceptionScheduleDescriptions = getSupportsExceptionDescription(device);
        }

        // Dated weekly entries are rejected before the size check and before any write, so nothing
        // on the device changes when the target lacks support.
        if(rbs.containsDatedWeeklys && !supportsDatedWeeklySchedules)
        {
            if(trace.general)
            {
                trace.error("Can not encode a DATEWEEK type into device " + devid);
            }
            throw new ScheduleException("Dated Weekly schedules are not supported by device (" + devid + ").",
                                        4912);
        }

        // check and possibly auto-resize schedule params
        verifyAndUpdateMaxScheduleSizes(rbs, node);


        /*
        * Write weekly schedule first.  For weekly schedule, we always default send
        * all 7 days, for empty days, we send empty schedules.
        */
        Map<Integer, ASNBuffer> weeklySchedules = new TreeMap<>();
        // All seven days are always sent; a day with no stored buffer gets an encoded empty daily
        // schedule, so days left out of the resolve are written as empty.
        for(int dayOfWeek = 1; dayOfWeek < 8; ++dayOfWeek)
        {
            ASNBuffer buffer = null;
            final ASNBuffer origBuffer = rbs.getWeeklySchedule(dayOfWeek);
            if(origBuffer == null)
            { // if a null buffer is sent for a particular day, just enter an empty schedule
              // for that day
                buffer = BACnetBaseTypeEncoder.encodeEmptyDailySchedule();
            }
            else
            {
                // Buffers are cloned before sending so the resolved schedule's own buffers are not
                // handed to the writer.
                buffer = (ASNBuffer)origBuffer.clone();
            }
            weeklySchedules.put(dayOfWeek, buffer);
        }
        // The weekly write comes first; any BACnetException here ends the apply before the
        // exception schedule is touched.
        try
        {
            // write the weekly schedules now (WEEKLY_SCHEDULE)...
            writeModuleSchedules(conn, devid, objid, BACnet.PROPID_WEEKLY_SCHEDULE,
                                 weeklySchedules);
        }
        catch(BACnetException e)
        {
            // A resource-class error quotes the largest weekly transition count needed as a hint
            // for the size parameter; other BACnet errors get a generic message.
            if(BACnetErrorException.getErrorClassEnum(e.getReason()) ==
               BACnetErrorException.ERROR_RESOURCE)
            {
                String msg = "Weekly schedule failed to apply.  Weekly transitions parameter must be >= " +
                             rbs.getMaxWeeklyTransitionNeeded() + " for \"" + node.getDisplayPath() + "\". ";
                if(trace.general)
                {
                    trace.error(msg, e);
                }
                throw new ScheduleException(msg + e.getMessage(), 4918);
            }
            String msg = " Weekly schedule failed to apply.";
            throw new ScheduleException(msg + e.getMessage(), 4918);

        }   // end of write weekly schedule section


        try
        {   // reset the exception schedule list size to the number of exceptions being written
            // The exception array is resized to the number of exceptions being written, 0 when
            // there are none, so the device array length matches the new list.
            final int newsize = (rbs.exceptions == null) ? 0 : rbs.exceptions.size();
            new WPMUtility(conn).resetArraySize(supportsWritePastEnd, supportsWriteIndex, devid, objid,
                                                BACnet.PROPID_EXCEPTION_SCHEDULE, newsize);   // EXCEPTION_SCHEDULE
        }
        catch(CJException e)
        {
            // A failed resize is only logged; the exception write below still runs.
            if(trace.on)
            {
                trace.error("Reset schedule array failed.  Will try to download exception schedules anyway.");
            }
        }

        // With no exception list nothing more is written, even though the array was resized to 0
        // above.
        if(rbs.exceptions != null)
        {
            Map<Integer, ASNBuffer> exceptionSchedules = new TreeMap<>();
            for(int index = 0; index < rbs.exceptions.size(); ++index)
            {
                ASNBuffer buffer = null;
                final ASNBuffer origBuffer = rbs.getExceptionSchedule(index);
                if(origBuffer == null)
                {
                    throw new CJException("Exception schedule is null.  Should never happen.");
                }
                else
                {
                    buffer = (ASNBuffer)origBuffer.clone();
                }
                // Array indexes start at 1, so exception i of the list goes to index i + 1.
                exceptionSchedules.put(index + 1, buffer);
            }
            try
            {
                writeModuleSchedules(conn, devid, objid,
                                     BACnet.PROPID_EXCEPTION_SCHEDULE,   // EXCEPTION_SCHEDULE
                                     exceptionSchedules);
            }
            catch(BACnetException ex)
            {
                // Only the exact resource / no-space-to-write-property reason gets the hint about
                // the Exception Schedules parameter; every BACnetException is then rethrown with
                // code 4917.
                if(ex.getReason() ==
                   BACnetErrorException.buildReason(BACnetErrorException.ERROR_RESOURCE,
                                                    BACnetErrorException.ERROR_NO_SPACE_TO_WRITE_PROPERTY))
                {
                    ex.addInfo(" Hardware limit could have been exceeded.  " +
                               "Exception Schedules parameter must be >= " + rbs.exceptions.size() +
                               " for \"" + node.getDisplayPath() + "\"");
                }
                if(trace.general)
                {
                    trace.error(ex.getMessage(), ex);
                }
                throw new ScheduleException(ex.getMessage(), 4917);
            }
            catch(CJException e)
            {
                // Other failures point at the exception transitions parameter instead, quoting the
                // largest exception transition count needed.
                StringBuffer msg = new StringBuffer();
                msg.append("Error occurred while trying to download Exception Schedules.  " + e.getMessage() +
                           ". Exception transitions parameter must be >= " + rbs.getMaxExceptionTransitionNeeded() +
                           " for \"" + node.getDisplayPath() + "\"");
                if(trace.general)
                {
                    trace.error(msg.toString(), e);
                }
                throw new ScheduleException(msg.toString(), 4917);
            }

            // Descriptions are sent only when the target supports them and the product property
            // bacnet.disable_schedule_descriptions is not true.
            if(supportsExceptionScheduleDescriptions &&
               !CJProduct.getBooleanProperty("bacnet.disable_schedule_descriptions", false))
            {
                try
                {
                    List<String> descriptions = rbs.getExceptionDescriptions();
                    Map<Integer, ASNBuffer> buf_descriptions = new TreeMap<>();
                    // second set for the alternate description property
                    Map<Integer, ASNBuffer> buf_descriptions2 = new TreeMap<>();
                    int i = 1;
                    for(String desc : descriptions)
                    {
                        // Descriptions longer than 50 characters are cut to their first 50, the
                        // same 50 passed as the buffer's size argument.
                        if(desc != null && desc.length() > 50)
                            desc = desc.substring(0, 50);

                        ASNBuffer buf = new ASNBuffer(50);
                        // encode the description with the character set used by the device
                        final byte encoding = FileCoder.findCharacterEncoding(devid, desc);

                        // Each string is encoded with the character set FileCoder reports for this
                        // device; map keys start at 1 like the exception indexes.
                        buf.encodeCharacterString(-1, desc, encoding);
                        buf_descriptions.put(i, buf);
                        // An independent copy goes into the second map so the fallback write to
                        // the older description property has buffers of its own.
                        buf_descriptions2.put(i, (ASNBuffer)buf.clone());

                        // i starts at 1, so the loop stops once key 16 is filled and at most 16
                        // descriptions are sent.
                        if(++i == 17)
                            break;   // write at most 16 descriptions
                    }
                    try
                    {
                        final int newsize = (rbs.exceptions == null) ? 0 : rbs.exceptions.size();
                        // The description array is resized to the exception count and then
                        // written; success returns at once.
                        new WPMUtility(conn).resetArraySize(supportsWritePastEnd, supportsWriteIndex,
                                                            devid, objid,
                                                            BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION,
                                                            newsize);
                        writeModuleSchedules(conn, devid, objid,
                                             BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION,
                                             buf_descriptions);
                        return;
                    }
                    catch(CJException e)
                    {
                        // switch over to the alternate description property
                        final int newsize = (rbs.exceptions == null) ? 0 : rbs.exceptions.size();
                        // Any CJException from the newer description property moves both the
                        // resize and the write to the older property; a failure there reaches the
                        // catches below.
                        new WPMUtility(conn).resetArraySize(supportsWritePastEnd, supportsWriteIndex, devid, objid,
                                                            BACnet.PROPID_EXCEPTION_SCHEDULE_DESC_OLD,
                                                            newsize);
                        writeModuleSchedules(conn, devid, objid,
                                             BACnet.PROPID_EXCEPTION_SCHEDULE_DESC_OLD,
                                             buf_descriptions2);
                        return;
                    }
                }
                catch(BACnetErrorException e)
                {
                    StringBuffer msg = new StringBuffer();
                    // A value-out-of-range error is reported as descriptions that are too long;
                    // other BACnet errors and any other CJException get a general download
                    // message, all with code 4917.
                    if(BACnetErrorException.getErrorCodeEnum(e.getReason()) ==
                       BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE)
                    {
                        msg.append(" One or more of the Exception Schedule Descriptions are too long.  " +
                                   "Please edit the schedules to reduce the length of the description.  " +
                                   e.getMessage() + " for \"" + node.getDisplayPath() + "\".");
                    }
                    else
                    {
                        msg.append("Error occurred while trying to download Exception Schedule Descriptions.  " +
                                   e.getMessage() + " for \"" + node.getDisplayPath() + "\".");
                    }
                    if(trace.general)
                    {
                        trace.error(msg.toString(), e);
                    }
                    throw new ScheduleException(msg.toString(), 4917);
                }
                catch(CJException e)
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Error occurred while trying to download Exception Schedule Descriptions.  " +
                               e.getMessage() + " for \"" + node.getDisplayPath() + "\".");
                    if(trace.general)
                    {
                        trace.error(msg.toString(), e);
                    }
                    throw new ScheduleException(msg.toString(), 4917);
                }
            }
        }
    }

    /**
     * While performing resolve and apply, we have enough information about the current schedule device
     * to determine if we need to update the default maximum number of transitions because the
     * new or modified schedule is larger than our space provides us.  We perform a just in time update
     * by changing the children of the schedule's schedule data node.
     *
     * @param rbs the resolved schedule for this operation
     * @param node the CoreSchedule (or modeled object) node that is being resolved
     * @throws CJException
     */
    private void verifyAndUpdateMaxScheduleSizes(ResolvedBACnetSchedule rbs, CoreNode node)
        throws CJException
    {
        // Only raises limits, never lowers them: max_daily_pairs, max_special_pairs and, when
        // exceptions exist, max_special_events are each compared with the resolved need and raised
        // if smaller. Changes go through a separate session that is committed to the field and
        // waited on, then recorded in the audit log, so the device has room before any schedule
        // write.
        CoreNode schedNode = null;
        CoreDataSession session = null;
        try
        {
            // Modeled schedule objects (type 266) skip the whole check.
            if(node.getNodeType() != 266)   // modeled schedules are not auto-resized
            {
                boolean changed = false;
                StringBuffer auditText = new StringBuffer();
                auditText.append("Schedule sizing changed. ");

                schedNode = node.getChildByType((short) 229);

                // A new session is opened over the schedule node's session and switched to field
                // data so commitAndWait can attach its request monitor; the node is then
                // re-fetched in that session so edits go through it.
                session = CoreDataSession.open(schedNode.getSession());
                session.useFieldDataSession();  // !!! session has to be field based for commitAndWait
                CoreNode mySessionSchedNode = session.getCorrespondingCoreNode(schedNode);

                // first lets check the weekly size...
                CoreUnsignedNode dailyPairs = (CoreUnsignedNode) mySessionSchedNode.getChild("max_daily_pairs");
                // Example: max_daily_pairs of 6 and a resolved need of 8 sets it to 8 and adds
                // "Updated max daily transition pairs to 8." to the audit text; a need of 6 or
                // less leaves it alone.
                if(dailyPairs.getValue() < rbs.maxWeeklyTransitionNeeded)
                {
                    dailyPairs.setValue(rbs.maxWeeklyTransitionNeeded);
                    auditText.append("Updated max daily transition pairs to " + rbs.maxWeeklyTransitionNeeded + ". ");
                    changed = true;
                }
                CoreUnsignedNode specialPairs = (CoreUnsignedNode) mySessionSchedNode.getChild("max_special_pairs");
                if(specialPairs.getValue() < rbs.maxExcepTransitionNeeded)
                {
                    specialPairs.setValue(rbs.maxExcepTransitionNeeded);
                    auditText.append(
                            "Updated max exception transition pairs to " + rbs.maxExcepTransitionNeeded + ". ");
                    changed = true;
                }
                if(rbs.exceptions != null)
                {
                    CoreUnsignedNode specialEvents = (CoreUnsignedNode) mySessionSchedNode.getChild("max_special_events");
                    if(specialEvents.getValue() < rbs.exceptions.size())
                    {
                        specialEvents.setValue(rbs.exceptions.size());
                        auditText.append("Updated max number of exception schedules allowed to " + rbs.exceptions.size() + ". ");
                        changed = true;
                    }
                }
                // Nothing is committed or logged unless at least one limit was raised.
                if(changed)
                {
                    try
                    {
                        if(trace.on)
                        {
                            trace.info("Before commit and wait");
                        }
                        commitAndWait(mySessionSchedNode.getSession());
                        try
                        { // add a little sleep just to make sure device knows what has happened
                            // After the commit completes, a 3 second pause runs before the
                            // schedule writes start; an interrupt just ends the pause early.
                            Thread.sleep(3000);
                        }
                        catch(InterruptedException e1)
                        {   // ignore
                        }
                        // add audit log info...
                        AuditLog.logComment(session.getUserSession().getOperator(),
                                            mySessionSchedNode, auditText.toString(), "");
                    }
                    catch(CJException e)
                    {
                        // A commit failure or timeout is tagged and rethrown, which stops
                        // applyResolvedSchedule before any schedule write.
                        e.addInfo("Could not resize schedules in the field.");
                        throw e;
                    }
                }
            }
        }
        catch(CoreNotFoundException e)
        {
            // If a lookup throws CoreNotFoundException the check is abandoned without error and
            // the apply continues with the current limits.
            if(trace.on)
            {
                trace.error("Could not find one of the max_... children of schedule node " + schedNode, e);
            }
            return;
        }
        catch(CJDataValueException e)
        {
            if(trace.on)
            {
                trace.error("Could not set a value on one of the max_... children of schedule node " + schedNode, e);
            }
            // An unsettable limit value is logged and rethrown, which also stops the apply.
            throw e;
        }
        finally
        {
            // The working session is closed on every path, including the early return above.
            if(session != null)
                session.close();
        }
    }

    /**
     * Internal routine to commit and wait until results come back.  This forces us to wait until
     * the schedule size is updated before moving on to the actual schedule updates.
     *
     * @param workSession
     * @throws com.callazo.green.common.CJException
     */
    private void commitAndWait(CoreDataSession workSession) throws CJException
    {
        // The monitor is attached to the field data session before commit so the requests the
        // commit sends are counted as they complete.
        ServiceRequestCountMonitor monitor = new ServiceRequestCountMonitor();
        // Set the monitor to get called back as the requests complete.
        workSession.getFieldDataSession().setRequestMonitor(monitor);
        workSession.commit();
        // If not every request finishes within 60000 ms, a CJException reports the timeout and the
        // caller adds its own info.
        if(!monitor.waitForAllDone(60000))
        {   // 60 seconds....
            throw new CJException("Schedule size update timed out");
        }
    }

    /**
     * Non-BACnet devices report false, the opposite of the modeled default in
     * getModeledSupportsWriteIndex.
     */
    private boolean supportsWriteIndex(CoreNode device)
    {
        if(device instanceof CoreBACnetHWDevice)
        {
            return ((CoreBACnetHWDevice) device).supportsWriteIndex();
        }

        return false;
    }

    /**
     * Non-BACnet devices report true, matching the start value used in applyResolvedSchedule.
     */
    private boolean supportsWritePastEnd(CoreNode device)
    {
        if(device instanceof CoreBACnetHWDevice)
        {
            return ((CoreBACnetHWDevice) device).supportsWritePastEnd();
        }

        return true;
    }

    /**
     * Reads the VALUE attribute of the device's dated_weekly_schedules protocol item with false as
     * its default; a device that is not a CoreBACnetHWDevice, or a missing item, also gives false.
     */
    private boolean supportsDatedWeekly(CoreNode device)
    {
        try
        {
            boolean status = false;
            if(device instanceof CoreBACnetHWDevice)
            {
                status =
                        ((CoreBACnetHWDevice) device).getBacnetProtocolItem("dated_weekly_schedules")
                                                     .getBooleanAttribute(CoreNode.VALUE,
                                                                          false);
            }
            return status;
        }
        catch(CoreNotFoundException e)
        {
            if(trace.on)
            {
                trace.error("Dated weekly support status could not be determined for " + device, e);
            }
            return false;
        }
    }

    /**
     * Trace-only dump of the resolved buffers: counts at general level and each buffer at detail
     * level, encoding an empty daily schedule for a missing weekly day just to print it; an encode
     * failure is logged and skipped.
     */
    private void enumerateSchedules(CoreNode node, ResolvedBACnetSchedule rbs)
    {
        if(rbs.weekly != null)
        {
            if(trace.general)
            {
                trace.info("ApplyResolvedSchedule: For node " + node.getDbid() + "  weekly sched has " +
                           rbs.weekly.length + " items:");
            }
            for(int i = 1; i < rbs.weekly.length; i++)
            {
                ASNBuffer buffer = (ASNBuffer) rbs.weekly[i];
                try
                {
                    if(buffer == null)
                    {
                        buffer = BACnetBaseTypeEncoder.encodeEmptyDailySchedule();
                    }
                    if(trace.detail)
                    {
                        trace.info("Buffer:  " + buffer.toString());
                    }
                }
                catch(CJException e)
                {
                    if(trace.on)
                    {
                        trace.error("Empty daily schedule failed to encode. ", e);
                    }
                }
            }
        }

        if(rbs.exceptions != null)
        {
            if(trace.general)
            {
                trace.info("ApplyResolvedSchedule for node " + node.getDbid() + "  exception sched has " +
                           rbs.exceptions.size() + " items:");
            }
            // Every exception buffer is printed in stored order; the list itself is left
            // unchanged.
            for(Iterator iter = rbs.exceptions.iterator(); iter.hasNext(); )
            {
                ASNBuffer buffer = (ASNBuffer) iter.next();
                if(trace.detail)
                {
                    trace.info("Buffer:  " + buffer.toString());
                }
            }
        }
    }
}
