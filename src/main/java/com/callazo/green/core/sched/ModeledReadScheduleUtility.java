package com.callazo.green.core.sched;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleCalendarNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for uploading Modeled schedules from a field device to 
 * the database.
 */
public class ModeledReadScheduleUtility
{
    private static final CJTrace trace = new CJTrace(ModeledReadScheduleUtility.class);

    static CJTimeContent END_OF_DAY = new CJTimeContent(23, 59, 59, 99);
    static CJTimeContent START_OF_PATTERN = new CJTimeContent(0, 0, 255, 255);
    static CJTimeContent START_OF_DAY = new CJTimeContent(0, 0, 255, 255);

    private CoreNode tildeSched = null;
    private CoreDataSession session = null;
    private ScheduleCategory cat = null;
    private CoreScheduleNode schedNode = null;

    private static final String ALLOWED_VALUE_PATTERN_PATH = "/_common/lvl5/graphics/patterns/";


    private ModeledReadScheduleUtility() { }


     /**
      * Uploads the schedule of the given equipment.
      *
      * @param eqNode  equipment node selected for operation
     * @param checkCanWriteToField true if the schedule status should be checked in the while uploading since the call is interactive
      */
    public static void loadModeledSchedule(CoreEquipmentNode eqNode, boolean checkCanWriteToField)
        throws CJException
    {
        ConnectionSession cs = ConnectionManager.connectTo(eqNode);
        new ModeledReadScheduleUtility().loadModeledScheduleHelper(cs.getConnection(), eqNode, checkCanWriteToField);
    }

    /**
     * Uploads the schedule which is not disabled.
     *
     * @param eqNode
     * @throws CJException
     */
    public static void loadModeledSchedule(CoreEquipmentNode eqNode)
    throws CJException
    {
        ConnectionSession cs = ConnectionManager.connectTo(eqNode);
        new ModeledReadScheduleUtility().loadModeledScheduleHelper(cs.getConnection(), eqNode, true);
    }


    private int getModeledScheduleType(CoreNode mbsched) throws CJException{
        if(mbsched.hasChild("present_value")){
           int val=mbsched.getChild("present_value").getNodeType();
            // Returns the tag type used for this point's values: 3 pairs with the multi-state
            // category and "0" defaults, and 9 pairs with the boolean category.
            if(val==402)
                return 3;
            else if(val==409)
                return 9;
        }
         // Also reached when there is no present_value child, so such a point cannot be uploaded.
         throw new CJException(4927, "Unexpected type of schedule object ("+ mbsched.getNodeType()+"). Can upload only Boolean and Multi-State types");
    }
    
    /**
     * Reads the field schedules of the modeled module into the database.
     *
     * @param conn
     * @param eqNode
     * @throws CJException
     */
    private void loadModeledScheduleHelper(Connection conn, CoreEquipmentNode eqNode, boolean checkCanWriteToField)
        throws CJException

    {
        session = eqNode.getSession();


        // Exactly one schedulable point is required; zero points and several points are each
        // rejected with their own error code.
        List schedNodes = ScheduleUtility.getSchedulablePointList(eqNode);
        if( schedNodes.isEmpty() )
        {
            throw new CJException(4925);
        }
        else if( schedNodes.size() > 1 )
        {
            // Cannot handle multiple schedule nodes for a single equipment node
            throw new CJException(4926,null,
                    new String[]{String.valueOf(schedNodes.size())});
        }

        CoreNode mbsched = (CoreNode)schedNodes.get(0);

        CoreNode schedObjNode = mbsched;
        if( mbsched.hasChild("schedule") )
        {
            // Use the schedule child object if there is one
            schedObjNode = mbsched.getChild("schedule");
        }

        // When checking is requested and the point cannot be written to the field, the upload
        // stops before anything in the database is changed.
        if(checkCanWriteToField && !mbsched.canWriteToField())
        {
            if( trace.general )
                trace.info("Can not write to field. Ignoring readSchedules request for :" + mbsched);
            return;
        }

        String catId = ScheduleUtility.getScheduleCategory(mbsched);


        CoreNode schedCatBase = ScheduleCategory.getScheduleCategoryBase(session);

        // Holiday/override categories are removed before the existence check, so a leftover
        // category with the same id is recreated with the boolean or multi-state layout.
        deleteALCOccupancyCategory(schedCatBase);

        if( !schedCatBase.hasChild(catId) )
        {
            // The category is created only when missing. Node types 216 and 219 select directly,
            // and type 266 is resolved from its present_value type.
            if(mbsched.getNodeType()== 216)
            	createBooleanSchedCat(catId, schedCatBase);
            else if(mbsched.getNodeType()== 219)
            	createMultiStateSchedCat(catId, schedCatBase);
            else if(mbsched.getNodeType()== 266) {
            	int val=getModeledScheduleType(mbsched);
            	if(val==9)
            		createBooleanSchedCat(catId, schedCatBase);
            	else if(val==3)
            		createMultiStateSchedCat(catId, schedCatBase);
            	else
            		throw new CJException(4927, "Unexpected type of schedule object ("+ mbsched.getNodeType()+"). Can upload only Boolean and Multi-State types");
            }
            else
                throw new CJException(4927, "Unexpected type of schedule object ("+ mbsched.getNodeType()+"). Can upload only Boolean and Multi-State types");
        }

        cat = new ScheduleCategory(session, catId);
        String devid = eqNode.findMyDevice().eval("driver/device/object_identifier");
        String objid = schedObjNode.eval("object_identifier");


        ASNBuffer buffer = null;
        try
        {
            // The category default comes from schedule_default on the schedule object. If the
            // device rejects that read, relinquish_default on the parent point is read instead. If
            // both fail, a type-based default is used.
            buffer = RPUtility.readProperty(conn, devid, objid, BACnet.PROPID_SCHEDULE_DEFAULT, -1);
        }
        catch(BACnetErrorException ex)
        {
            try
            {
                String parent_objstr = mbsched.eval("object_identifier");
                buffer = RPUtility.readProperty(conn, devid, parent_objstr, BACnet.PROPID_RELINQUISH_DEFAULT, -1);
            }
            catch(BACnetErrorException ex2)
            {
                CJProduct.logFault("Could not read a schedule_default or relinquish_default value for this schedule: "
                        + mbsched + ". Defaulting to 0", ex2);
            }
        }

        if( buffer != null )
        {
            buffer.peekTag();
            // Tag 0 (Null) gives no value, so the default is chosen by schedule type: "0" for
            // multi-state, "false" otherwise. Tag 9 (Enumerated) means boolean and tag 2
            // (Unsigned) means multi-state.
            if(buffer.isTagType((byte) 0))
            {
                String defaultValue="false";
                if(getModeledScheduleType(mbsched)==3)
                    defaultValue="0";
                setDefaultValueInSchedCategory(defaultValue);
            }
            else if(buffer.isTagType((byte) 9)){
                setDefaultValueInSchedCategory("false");
            }
            else if(buffer.isTagType((byte) 2))
            {
                setDefaultValueInSchedCategory("0");
            }
        }
        else {
            String defaultValue="false";
            if(getModeledScheduleType(mbsched)==3)
                defaultValue="0";
            setDefaultValueInSchedCategory(defaultValue);
        }
        // Existing schedules are deleted and a fresh schedules node is created, so an upload fully
        // replaces the stored schedules instead of merging with them.
        if(eqNode.hasChild(RefName.SCHEDULES))
            eqNode.getChild(RefName.SCHEDULES).delete();
        tildeSched = ScheduleUtility.getSchedulesNode(eqNode, true);
        // Must run before readModuleSchedulesHelper, which requires tildeSched.
        ScheduleUtility.setIgnoreTree(eqNode, true);

        readModuleSchedulesHelper(conn, devid, objid);
        
        // Sync with DB
        if( session.hasModifiedNode() )
            session.commit();
    }
 
    /**
     * This is where decoding of the schedules happens. This helper does not do a getChild for
     * schedule. The caller is expected to supply the object identifier of the schedule object.
     *
     * @param conn
     * @param devid Id of the device to be read
     * @param objid Id of the object to be read
     * @throws CJException Propagates all such errors to user.
     */
    private void readModuleSchedulesHelper(Connection conn, String devid, String objid)
        throws CJException
    {
        // tildeSched has to be initiated prior to calling this method
        // Weekly:
        SchedCommContext commContext = new SchedCommContext(conn);
        ASNBuffer weeklybuffer = null;
        {

            weeklybuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_WEEKLY_SCHEDULE);

            // Days 1..7 are decoded in array order, and each call consumes one daily schedule from
            // the same buffer, so the order of calls must match the order of the weekly array.
            for( int i = 1; i <= 7; i++ )
                decodeWeeklySchedule(i, weeklybuffer);
            // Merging runs only after all seven days exist, because it folds every later weekly
            // schedule into the first one whose transitions match.
            mergeWeeklySchedulesWithSameTransition();
        }

        // Exception:
        // First read exception schedule descriptions:
        List<String> descriptions = new ArrayList<>();
        try
        {
            ASNBuffer scheduleDescriptions;
            // The descriptions are read from property 557 first, and from 554 if that read fails.
            try
            {
                scheduleDescriptions = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION);
            }
            catch( CJException e )
            {
                scheduleDescriptions = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE_DESC_OLD);
            }

            // Reading stops at the closing tag 3 that ends the array value.
            while( scheduleDescriptions.hasMore() && !scheduleDescriptions.isClose(3) )
            {
                String description = scheduleDescriptions.decodeCharacterString(-1);
                descriptions.add(description);
            }
        }
        catch( CJException ignored )
        {
            // descriptions of exception schedules are optional; ignore this error
        }

        // Now read the exception schedules, and depending on whether or not we read in descriptions, associate each
        // exception schedule with the appropriate description
        ASNBuffer expbuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE);


        List<CoreNode> exceptionSchedules = new ArrayList<>();
        int count = 0;
        while( expbuffer.hasMore() && !expbuffer.isClose(3) )
        {
            CoreNode exceptionSchedule = decodeExceptionSchedule(expbuffer);
            // Descriptions are matched to exceptions by position. Once the descriptions list runs
            // out, the remaining exceptions keep their generated names.
            if( count < descriptions.size() )
                exceptionSchedule.setDisplayName(descriptions.get(count++));
            if( exceptionSchedule != null )
                exceptionSchedules.add(exceptionSchedule);
        }
        sortExceptionSchedules(exceptionSchedules);

    }
    private void cloneScheduleNode(String path)
    {
        // A unique reference name is needed because many schedules of the same kind are cloned
        // under the same parent.
        String ref = tildeSched.makeUniqueRefName("sched");
        schedNode = (CoreScheduleNode)session.getExpectedNode(path).clone(tildeSched, ref);
        // Binds the clone to the current category, so cat must be set before any schedule is
        // decoded.
        schedNode.setCoreNodeAttribute(CoreNodeConstants.DEFINITION, cat.getBaseNode());
    }

    /**
     * This is how the schedules get mapped:
     * buffer contains one item in the special exception schedule list
     * create a schedule object of the calendar entry type
     * create the transitions for that schedule
     * the special exception object may end in a non read only priority, use that as the order to
     * add the exception objects.
     */
    private CoreNode decodeExceptionSchedule(ASNBuffer buffer)
            throws CJException
    {
        // Cleared first so that an entry whose context is not recognised leaves schedNode null
        // instead of writing into the previous schedule.
        schedNode = null;
        if( buffer == null )
            return null;

        if( buffer.isContext(0) )
        {   // decode a CalendarEntry
            buffer.decodeOpen(0);
            decodeCalendarEntry(buffer);
            buffer.decodeClose(0);
        }
        else if( buffer.isContext(1) )
        {   // decode a Calendar
            int objid = buffer.decodeObjectId(1);
            cloneScheduleNode("/defs/core/scheduleclones/calendar");
            ((CoreScheduleCalendarNode)schedNode).setCalendar(objid);
            schedNode.setDisplayName("Calendar: " + ((CoreScheduleCalendarNode)schedNode).getCalendar());
        }

        boolean isFirstTransition = true;
        buffer.decodeOpen(2);
        while( !buffer.isClose(2) )
        {
            decodeTimeValue(buffer, true, isFirstTransition);
            isFirstTransition = false;
        }
        buffer.decodeClose(2);

        // An exception with an empty time/value list still gets one transition, carrying the
        // category default at the start of the day.
        if(isFirstTransition)
            schedNode.insertTransitionNode(cat.getDefaultValueNode(), START_OF_DAY);

        // The priority follows the closing tag 2 and must be decoded even when schedNode is null,
        // so the buffer stays positioned on the next exception entry.
        int priority = buffer.decodeUnsigned(3);
        if( schedNode != null )
        {
            schedNode.setIntAttribute(CoreNodeConstants.PRIORITY, priority);
            schedNode.setSort(tildeSched.getNextSortNumber(schedNode));
        }
        return schedNode;
    }

    /**
     * This is how the schedules get mapped:
     * buffer contains one week worth of schedule for the day given
     * create a schedule object of the weekly entry type
     * create the transitions for that schedule
     * The weekly object needs to be generated in the order of Sunday thru Saturday
     */
    private void decodeWeeklySchedule(int day, ASNBuffer buffer)
    throws CJException
    {
        schedNode = null;
        cloneScheduleNode("/defs/core/scheduleclones/weekly");
        // The sort number equals the day index, so the merge step, which sorts weekly schedules,
        // sees them in day order and keeps the earliest day as the target.
        schedNode.setSort(day);
        StringBuffer bits = new StringBuffer(8);
        // Builds an 8-character day mask with only position "day" set. For day 3 the mask is
        // "00010000", and position 0 is never set here.
        for( int i = 0; i < 8; i++ )
            bits.append(i != day ? "0" : "1");
        ((CoreScheduleWeeklyNode)schedNode).setBitString(bits.toString());
        schedNode.setDisplayName("Weekly: " + CJDateContent.daysOfWeek[day]);

        try
        {
            boolean isFirstTransition = true;
            buffer.decodeOpen(0); // start of daily schedule
            while( !buffer.isClose(0) ) // while not at the end of the daily schedule
            {
                // Unoccupied (false) values are kept only when the product uploads schedules;
                // otherwise they decode to a null value node.
                decodeTimeValue(buffer, CJProduct.doesUploadSchedules(), isFirstTransition);
                isFirstTransition = false;
            }
            buffer.decodeClose(0);
        }
        catch( BACnetException e )
        {
            if( trace.general )
                trace.error("DecodeWeeklySchedule: ", e);
        }

        // Runs for every day, so days with no transitions, or with only the default value, leave
        // no schedule node behind.
        deleteScheduleIfUseless();
    }

    /**
     * This method deletes the schedule created if it is of no use:
     * If a schedule consists only of one transition and this transition is the default,
     * there is no use to create the schedule.
     *
     * @throws com.callazo.green.core.data.CoreDatabaseException
     */
    private void deleteScheduleIfUseless()
    throws CoreDatabaseException
    {
        List transitions = schedNode.getTransitionNodes();
        // A single transition with no DEFINITION attribute has no value node, so the schedule adds
        // nothing and is deleted.
        if(transitions.size()==1)
        {
            CoreNode transition=(CoreNode) transitions.get(0);
            if(transition.hasAttribute(CoreNode.DEFINITION))
            {
            CoreNode value=transition.getCoreNodeAttribute(CoreNode.DEFINITION);
            // A value that matches the category default makes the one-transition schedule
            // redundant.
            String scheduelDefault=cat.getDefaultValueNode().getValueString();
            if(scheduelDefault.equals(value.getValueString()))
                schedNode.delete();
            }
            else
                schedNode.delete();    
        }
        else if(transitions.size()==0)
            schedNode.delete();
    }

    /**
     * Decodes one time/value pair and adds it as a transition to the current schedule.
     */
    void decodeTimeValue(ASNBuffer buffer, boolean includeUnOccupiedTransition, boolean isFirstTransition)
            throws CJException

    {
        byte[] time = buffer.decodeTime(-1);
        CoreNode valNode = null;
        // BACnet application tag 9 is Enumerated. Value 1 maps to "true", and any other value maps
        // to "false" or to no value.
        if( buffer.isTagType((byte) 9) )
        {
            int value = buffer.decodeEnumerated(-1);
            if( value == 1 )
                valNode = cat.getAllowedValueNode("true");
            else
                if(includeUnOccupiedTransition)
                    valNode = cat.getAllowedValueNode("false");
        }
        else if( buffer.isTagType((byte) 2) )
        {
            int value = buffer.decodeUnsigned(-1);
            if( value != -1 )
                valNode = getAllowedValueNode(String.valueOf(value));
        }
        else if( buffer.isTagType((byte) 0) )
            buffer.decodeNull(-1);

        if( schedNode != null )
        {
            CJTimeContent tc = new CJTimeContent();
            tc.fromASN(time);
            // An end-of-day time (23:59:59.99) with no wildcard fields is dropped, since the day
            // ends there anyway.
            if( !tc.hasANYField() && tc.equals(END_OF_DAY) )
                return;

            // When the first transition does not start at midnight, a null-valued transition is
            // inserted at the start of the day. This keeps the period before the first listed time
            // empty rather than extending a value into it.
            if(isFirstTransition && !tc.equals(START_OF_PATTERN))
                schedNode.insertTransitionNode(null, START_OF_DAY);

            schedNode.insertTransitionNode(valNode, tc);
        }
    }

    /**
     * This is how calendar entries get, if possible, mapped:
     * buffer contains a 0 open followed by one item in the calendar list
     * ends with a 0 close
     * -- peek the context number, this way you will know the schedule type and create it
     * -- decode the item that follows
     */
    void decodeCalendarEntry(ASNBuffer buffer)
            throws CJException
    {
        if( buffer.isContext(0) )
        {   // calendar entry is a date
            byte[] date = buffer.decodeDate(0);
            cloneScheduleNode("/defs/core/scheduleclones/date");
            CJDateContent dc = new CJDateContent();
            dc.fromASN(date);
            ((CoreScheduleDateNode)schedNode).setDate(dc);
            schedNode.setDisplayName("Date: " + dc.toString());
        }
        else if( buffer.isContext(1) )
        {   // calendar entry is a date range
            cloneScheduleNode("/defs/core/scheduleclones/range");
            buffer.decodeOpen(1);
            decodeDateRange(buffer);
            buffer.decodeClose(1);
        }
        else if( buffer.isContext(2) )
        {   // calendar entry is a WeekNDay
            cloneScheduleNode("/defs/core/scheduleclones/wildcard");
            decodeWeekNDay(2, buffer);
        }
        else if( buffer.isContext(14) )
        {   // calendar entry is a DatedWeekly
            cloneScheduleNode("/defs/core/scheduleclones/datedweekly");
            buffer.decodeOpen(14);
            decodeDatedWeekly(buffer);
            buffer.decodeClose(14);
        }
    }

    /**
     * Decode the date Range. It contains two dates (start and end) with no context
     * There has to be at least two dates to satisfy the Range request
     */
    void decodeDateRange(ASNBuffer buffer)
        throws CJException
    {
        byte[] startDate = buffer.decodeDate(-1);
        byte[] endDate = buffer.decodeDate(-1);
        if( schedNode != null )
        {
            CJDateContent dcStart = new CJDateContent();
            CJDateContent dcEnd = new CJDateContent();

            dcStart.fromASN(startDate);
            ((CoreScheduleRangeNode)schedNode).setStartDate(dcStart);

            dcEnd.fromASN(endDate);
            ((CoreScheduleRangeNode)schedNode).setEndDate(dcEnd);

            schedNode.setDisplayName("Range: " + dcStart.toString() + " to " + dcEnd.toString());
        }
    }

    /**
     * Decode the date Range and week n day. It contains two dates (start and end) with no context
     * There has to be at least two dates followed by a bit string to satisfy the Dated Weekly request
     */
    void decodeDatedWeekly(ASNBuffer buffer)
            throws CJException
    {
        byte[] startDate = buffer.decodeDate(-1);
        byte[] endDate = buffer.decodeDate(-1);
        if( schedNode != null )
        {
            CJDateContent dcStart = new CJDateContent();
            CJDateContent dcEnd = new CJDateContent();
            dcStart.fromASN(startDate);
            ((CoreScheduleDatedWeeklyNode)schedNode).setStartDate(dcStart);
            dcEnd.fromASN(endDate);
            ((CoreScheduleDatedWeeklyNode)schedNode).setEndDate(dcEnd);
            String daysOfWeek = buffer.decodeBitStringIntoString(-1);
            for(int i=0; i<daysOfWeek.length(); i++)
            {
                boolean isDayRepresented=false;
                if(daysOfWeek.charAt(i)=='1')
                    isDayRepresented=true;
                ((CoreScheduleDatedWeeklyNode)schedNode).setDayRepresented(i+1, isDayRepresented);
            }
            schedNode.setDisplayName("Dated Weekly: " + dcStart.toString() + " to " + dcEnd.toString());
        }
    }

    /**
     * Decode the week n day. It is a 3 octet string.
     */
    void decodeWeekNDay(int context, ASNBuffer buffer)
            throws CJException
    {
        byte[] weekNDay = buffer.decodeOctetString(context);
        if( schedNode != null )
        {
            int week = weekNDay[1];

            CoreScheduleWildcardNode wildNode = (CoreScheduleWildcardNode)schedNode;
            // The month, week and weekday come from octets 0, 1 and 2. A week of 0 is shown as
            // "ANY".
            CJDateContent dc = new CJDateContent(0, weekNDay[0], 0, weekNDay[2]);
            wildNode.setWildcard(dc, week);
            schedNode.setDisplayName("Wildcard: " + dc.toString() + " week " + (week != 0 ? Integer.toString(week) : "ANY"));
        }
    }

    private void createBooleanSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException
    {
        CoreNode boolSchedCatClone = session.getRoot().evalToNode("/defs/core/faScheduleCategories/boolcat");
        CoreNode boolSchedCat = boolSchedCatClone.clone(schedCatBase, catId);
        boolSchedCat.setAttribute(CoreNode.KEY, catId);
    }

    private void createMultiStateSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException
    {
        CoreNode multiStateSchedCatClone = session.getRoot().evalToNode("/defs/core/faScheduleCategories/multistatecat");
        CoreNode multiStateCat = multiStateSchedCatClone.clone(schedCatBase, catId);
        multiStateCat.setAttribute(CoreNode.KEY, catId);
    }

    private void setDefaultValueInSchedCategory(String schedDefaultValue) throws CJException
    {
        CoreNode defaultValueNode = cat.getDefaultValueNode();
        // The reference is retargeted only when the default differs, and the allowed value is
        // created if it is missing.
        if(!defaultValueNode.getValueString().equals(schedDefaultValue)){
            CoreNode allowedValueNode = getAllowedValueNode(schedDefaultValue);
            cat.getDefaultValueRef().setAttribute(CoreNode.TARGET, "~parent/allowedValues/"+allowedValueNode.getReferenceName());
        }
    }

    private CoreNode getAllowedValueNode(String value) throws CJException
    {
        CoreNode allowedValuesBase = ScheduleCategory.getScheduleCategoryBase(session).getChild(cat.getReferenceName()).getChild("allowedValues");
        // Allowed values are looked up by their VALUE attribute, so repeated uploads reuse an
        // existing node instead of adding duplicates.
        boolean hasAllowedValueNode = allowedValuesBase.hasChildByAttribute(CoreNode.VALUE, String.valueOf(value));
        CoreNode valNode;
        if(hasAllowedValueNode){
            valNode = allowedValuesBase.getChildByAttribute(CoreNode.VALUE, String.valueOf(value));
        }else{
            valNode = addAllowedValueToMultiStateCat(allowedValuesBase, value);
        }
        return valNode;
    }


    private CoreNode addAllowedValueToMultiStateCat(CoreNode allowedValuesBase, String value) throws CJException
    {
        CoreNode allowedValueClone = session.getRoot().evalToNode("/defs/core/scheduleClones/allowedClone/newms");
        // The reference name is "val" followed by the number, for example "val4" for value 4.
        CoreNode newValue = allowedValueClone.clone(allowedValuesBase, "val"+value);
        newValue.setAttribute(CoreNode.KEY, String.valueOf(value));
        newValue.setAttribute(CoreNode.VALUE, value);
        newValue.setAttribute(CoreNode.DISPLAY_NAME, String.valueOf(value));

        String url = getAllowedValuePatternForValue(value);
        newValue.setAttribute(CoreNode.URL, url);
        return newValue;
    }

    private String getAllowedValuePatternForValue(String value)
    {
        File patternFilesDir = new File(CJProductDirectories.getWebrootDir(), ALLOWED_VALUE_PATTERN_PATH);
        File[] patternFiles = patternFilesDir.listFiles();
        // Throws NumberFormatException for non-numeric values, so this path is meant only for
        // multi-state numbers.
        int multiStateVal = Integer.parseInt(value);
        if(patternFiles != null)
        {
            // Sorting by name makes the value-to-pattern mapping stable across directory listings.
            Arrays.sort(patternFiles, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                    }
                 });
            // The pattern files are used in a cycle: with 5 files, value 7 picks index 2. An empty
            // directory would divide by zero.
            File patternFile = patternFiles[multiStateVal % patternFiles.length];
            String relativePath = CJFileUtils.getRelativePath(CJProductDirectories.getWebrootDir(), patternFile);
            return "/"+relativePath.replace("\\", "/");
        }
        else
            return "none";
    }

    /**
     * Merges every weekly schedule whose transitions match those of the first weekly schedule
     * into the first one and deletes it.
     *
     * @throws com.callazo.green.core.data.CoreDatabaseException
     *
     */
    private void mergeWeeklySchedulesWithSameTransition()
    throws CoreDatabaseException
    {
        // Type 20 selects the weekly schedules. Sorting puts the earliest remaining day first, and
        // that schedule absorbs the others.
        List schedules = CoreNode.sort(tildeSched.getChildrenByType((short) 20));

        if(!schedules.isEmpty())
        {
            CoreScheduleWeeklyNode firstSched=(CoreScheduleWeeklyNode) schedules.get(0);
            for(int i=1;i<schedules.size();i++){
                CoreScheduleWeeklyNode aSched=(CoreScheduleWeeklyNode)schedules.get(i);
                // Only schedules identical to the first one are merged. Two matching later days
                // that differ from the first day stay separate.
                if(!hasSameTransition(firstSched, aSched))
                    continue;
                else
                {
                    // Each day the merged schedule covers is copied and appended to the display
                    // name, for example "Weekly: Sun,Sat".
                    for(int day=0;day<8;day++){
                        if(aSched.isDayRepresented(day))
                        {
                            firstSched.setDayRepresented(day, true);
                            firstSched.setDisplayName(firstSched.getDisplayName()+","+CJDateContent.daysOfWeek[day]);
                        }
                    }
                    // all days that correspond to sched[i] is represented in
                    // the first sched now. delete the rest of the schedules.
                    aSched.delete();
                }
            }
        }

    }

    /**
     * Compare mainly two things. First is the transition dates and second is the corresponding transition
     * value.
     */
    private boolean hasSameTransition(CoreScheduleNode firstSched, CoreScheduleNode secondSched)
    {
        List<CoreNode> firstSchedTransitions = firstSched.getTransitionNodes();
        List<CoreNode> secondSchedTransitions = secondSched.getTransitionNodes();

        // Schedules with different transition counts never match.
        if(firstSchedTransitions.size()!=secondSchedTransitions.size())
            return false;

        for( int i=0; i < firstSchedTransitions.size(); i++ )
        {
            CoreNode firstSchedTransition = firstSchedTransitions.get(i);
            CoreNode secondSchedTransition = secondSchedTransitions.get(i);

            // Transitions are compared by their value strings
            if(!firstSchedTransition.getValueString().equals(secondSchedTransition.getValueString()))
                return false;
        }

        return true;
    }

    /**
     * This method sorts the list of exception schedules on the basis of priority number.
     * Priority 1 is greater than 2. Priority 2 is lower than 1 ... 
     */
    private void sortExceptionSchedules(List<CoreNode> exceptionSchedules)
    {
        // First sort by sort number, so the equal priorities are listed in the correct order
        CoreNode.sort(exceptionSchedules);

        // Now sort by priority
        Collections.sort(exceptionSchedules, new Comparator<CoreNode>(){

            public int compare(CoreNode o1, CoreNode o2)
            {
                int priority1 = o1.getIntAttribute(CoreNode.PRIORITY);
                int priority2 = o2.getIntAttribute(CoreNode.PRIORITY);
                if( priority1 > priority2 )
                    return 1;
                if( priority1 < priority2 )
                    return -1;
                return 0;
            }

     });


       // now, set the sort numbers
        int currPriority = 100;
        Iterator<CoreNode> iterator = exceptionSchedules.iterator();
        while( iterator.hasNext() )
        {
            CoreNode exceptionSched = iterator.next();
            exceptionSched.setSort(currPriority);
            exceptionSched.setIntAttribute(CoreNode.PRIORITY, 1);
            currPriority--;
        }

    }

    /**
     * Remove schedule categories for ALC Occupancy Modules, i.e. categories whose levels
     * contain a holiday or override level.
     *
     * @param schedCatBase  Schedule Category base where the old category needs to be deleted.
     */
    private void deleteALCOccupancyCategory(CoreNode schedCatBase)
    {
        List schedCats = schedCatBase.getChildren();
        Iterator iterator = schedCats.iterator();
        while( iterator.hasNext() )
        {
            CoreNode schCat = (CoreNode)iterator.next();
            try
            {
                CoreNode levels = schCat.getChild("levels");
                // Any category whose levels include holiday or override is deleted. A category
                // without levels is only traced and left as it is.
                if(levels.hasChild("holiday") || levels.hasChild("override"))
                    schCat.delete();
            }
            catch( CoreNotFoundException e )
            {
                if( trace.general )
                    trace.error("Unexpected error. Levels not found for schedule category: " + schCat, e);
            }
            catch( CoreDatabaseException e )
            {
                if( trace.general )
                    trace.error("Unexpected error. Cannot delete old schedule category: " + schCat, e);
            }
        }

    }

}
