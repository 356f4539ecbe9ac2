package com.callazo.green.core.event;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Stringifyable;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Implements Cloneable so that clone can take a field-by-field copy and then give the copy its own
 * Date and array objects; every other reference, including alarmData and deletionOperator, stays
 * shared between the original and the clone.
 */
public class CoreEventRecord implements Cloneable, Stringifyable {
    /**
     * Logging is guarded by trace.general, so lookup failures in getCategoryDbid and
     * findFullPathForDbid are reported only when that flag is on.
     */
    private final static CJTrace trace = new CJTrace(CoreEventRecord.class);

    // Record types
    public final static int TYPE_BACNET             =  0;
    public final static int TYPE_SNVT_NOTIFY_LONG   =  1;
    public final static int TYPE_SNVT_NOTIFY_SHORT  =  2;
    public final static int TYPE_SNVT_ALARM         =  3;
    public final static int TYPE_S2020_ALERT        =  4;
    public final static int TYPE_S2020_BIT          =  5;
    public final static int TYPE_CORE               =  6;
    public final static int TYPE_PROPAGATE_SERVER   =  7;
    /**
     * Has an XML element name and an entry in recordTypeFromString, but no case in
     * getRecordTypeString, which therefore labels it with an empty string.
     */
    public final static int TYPE_S2020_TREND        = 8;

    public final static int BIT_ALARM_ALARM         =  0;
    public final static int BIT_ALARM_MESSAGE       =  1;
    public final static int BIT_ALARM_LOCK          =  2;
    public final static int BIT_ALARM_STATUS        =  3;
    public final static int BIT_ALARM_TREND         =  4;



    public final static int ACK_PENDING     = 1;
    public final static int RETURN_PENDING     = 5;
    public final static int CLOSED       = 6;

    public final static int RECORD_ID = 8;
    public final static int TODO_SORT = 9;
    public final static int INCIDENT_START_RECORD_ID = 10;
    public final static int FILTER_DBID = 11;
    public final static int LEVEL = 12;
    public final static int INCIDENT_CLOSED_TIME = 13;
    public final static int ACK_TIME = 14;
    public final static int RECORD_TYPE = 15;
    public final static int CATEGORY_DBID = 16;

    /**
     * Sets the size of the default levels array only; setLevels can install an array of any
     * length, and set writes into whichever array is current.
     */
    public final static int MAX_LEVELS = 10;

    public final static int SHORT_TEXT_LEN = 150;

    public final static String BIT_ALARM_SRC_NAME_KEY = "bit_alarm_source_name";
    public final static String SYS_ERROR_SRC_NAME_KEY = "system_error_source_name";
    public final static String SYS_CRIT_ERROR_SRC_NAME_KEY = "system_critical_error_source_name";

    private long recordID;
    private int recordType;
    private long equipmentDbid;
    private String sourcePath;

    private int device;
    private int object;
    private long incidentStartRecordID;
    private long incidentEndRecordID;
    private String shortText;
    private String longText;
    private String comments;
    private int eventType;
    private int fromState;
    private int toState;
    private boolean critical;
    private Date generationTime;
    /**
     * Operator dbids are node ids; toXml writes them out as node paths through
     * findFullPathForDbid, and 0 stands for no operator.
     */
    private long generationOperatorDbid;
    private Date receiptTime;
    /**
     * Each required flag is paired with a time: the record counts as pending while the flag is
     * true and the time is null or epoch 0.
     */
    private boolean returnExpected;
    private Date returnTime;
    private boolean ackRequired;
    private Date ackTime;
    private long ackOperatorDbid;
    private boolean fieldAckRequired;
    private boolean fieldAckPending;
    private String categoryRefName;
    private String templateRefName;
    private String messageText;
    private byte[] eventValues;
    private int processID;
    private Date incidentClosedTime;
    /**
     * Holds ACK_PENDING, RETURN_PENDING or CLOSED once computeToDoSort has run, but set and
     * setToDoSort can store any integer.
     */
    private int todoSort;
    /**
     * Starts as a zero-filled array of MAX_LEVELS entries, so set can fill "levelsN" members
     * without an earlier setLevels call.
     */
    private long[] levels = new long[MAX_LEVELS];

    private String          alternateSourcePath;
    
    private Operator deletionOperator;
    private Date              deletionTime;
    private Object            alarmData;
    private String            alertid;
    private int               notificationClass;
    private int               priority;

    private int notifyType;



    public CoreEventRecord() {
    }

    public final void setAlternateSourcePath(String path)
    {
        alternateSourcePath = path;
    }

    public final String getAlternateSourcePath() {
        return alternateSourcePath;
    }

    public final void setRecordID(long recID) {
        recordID = recID;
    }

    public final void setRecordType(int type) {
        recordType = type;
    }

    public final void setEquipmentDbid(long dbid) {
        equipmentDbid = dbid;
    }

    public final void setSourcePath(String path) {
        sourcePath = path;
    }

    public final void setDevice(int theDevice) {
        device = theDevice;
    }

    public final void setObject(int theObject) {
        object = theObject;
    }

    public final void setIncidentStartRecordID(long id) {
        incidentStartRecordID = id;
    }

    public final void setIncidentEndRecordID(long id) {
        incidentEndRecordID = id;
    }

    public final void setShortText(String text) {
        shortText = text;
    }

    public final void setLongText(String text) {
        longText = text;
    }

    public final void setComments(String text) {
        comments = text;
    }

    public final void setEventType(int type) {
        eventType = type;
    }

    public final void setFromState(int state) {
        fromState = state;
    }

    public final void setToState(int state) {
        toState = state;
    }

    public final void setCritical(boolean bool) {
        critical = bool;
    }

    public final void setGenerationTime(Date genTime) {
        generationTime = genTime;
    }

    public final void setGenerationOperatorDbid(long dbid) {
        generationOperatorDbid = dbid;
    }

    public final void setReceiptTime(Date receipt) {
        receiptTime = receipt;
    }

    public final void setReturnExpected(boolean bool) {
        returnExpected = bool;
    }

    public final void setReturnTime(Date retTime) {
        returnTime = retTime;
    }

    public final void setAckRequired(boolean bool) {
        ackRequired = bool;
    }

    public final void setAckTime(Date theAckTime) {
        ackTime = theAckTime;
    }

    public final void setAckOperatorDbid(long dbid) {
        ackOperatorDbid = dbid;
    }

    public final void setFieldAckRequired(boolean bool) {
        fieldAckRequired = bool;
    }

    public final void setFieldAckPending(boolean bool) {
        fieldAckPending = bool;
    }

    public final void setCategory(String refName) {
        categoryRefName = refName;
    }

    public final void setTemplate(String refName) {
        templateRefName = refName;
    }

    public final void setMessageText(String text) {
        messageText = text;
    }

    public final void setEventValues(byte[] values) {
        eventValues = values;
    }

    public final void setProcessID(int id) {
        processID = id;
    }

    public final void setIncidentClosedTime(Date closedTime) {
        incidentClosedTime = closedTime;
    }

    public final void setToDoSort(int todo) {
        todoSort = todo;
    }

    /**
     * Keeps the caller's array itself, so any later change the caller makes is seen by getLevels,
     * set, toString and toFullString.
     */
    public final void setLevels(long[] dbids) {
        levels = dbids;
    }

    public final void setData(Object data){
        this.alarmData=data;
    }

    public final void setAlertId(String str){
        this.alertid=str;
    }

    public final void setNotificationClass(int notClass){
        this.notificationClass=notClass;
    }

    public final void setPriority(int pri){
        this.priority=pri;
    }

    public final void setDelOperator(Operator operator){
        this.deletionOperator=operator;
    }

    public final void setDelTime(Date delTime){
        this.deletionTime=delTime;
    }

    public final void setNotifyType(int notifyType){
        this.notifyType=notifyType;
    }

  
    public final long getRecordID() {
        return recordID;
    }

    public final int getRecordType() {
        return recordType;
    }

    public final long getEquipmentDbid() {
        return equipmentDbid;
    }

    public final String getSourcePath() {
        return sourcePath;
    }

    public final int getDevice() {
        return device;
    }

    public final int getObject() {
        return object;
    }

    public final long getIncidentStartRecordID() {
        return incidentStartRecordID;
    }

    public final long getIncidentEndRecordID() {
        return incidentEndRecordID;
    }

    public final String getShortText() {
        // A null field reads as an empty string here, and likewise in getComments, getLongText and
        // getMessageText; toString and toXml use the raw fields instead.
        return (shortText == null) ? "" : shortText;
    }

    public final String getComments() {
        return (comments == null) ? "" : comments;
    }

    public final String getLongText() {
        return (longText == null) ? "" : longText;
    }

    public final int getEventType() {
        return eventType;
    }

    public final int getFromState() {
        return fromState;
    }

    public final int getToState() {
        return toState;
    }

    public final boolean getCritical() {
        return critical;
    }

    public final Date getGenerationTime() {
        return generationTime;
    }

    public final long getGenerationOperatorDbid() {
        return generationOperatorDbid;
    }

    public final Date getReceiptTime() {
        return receiptTime;
    }

    public final boolean getReturnExpected() {
        return returnExpected;
    }

    public final boolean getReturnPending() {
        // True only when a return is expected and none is recorded yet. Example: returnExpected
        // true with returnTime new Date(0) gives true, because toXml writes a null time as 0 and
        // set reads it back as that date; a returnTime of 5000 ms gives false.
        return returnExpected && (returnTime == null || returnTime.getTime() == 0);
    }

    public final Date getReturnTime() {
        return returnTime;
    }

    public final boolean getAckRequired() {
        return ackRequired;
    }

    public final boolean getAckPending() {
        // Follows the same rule as getReturnPending: ackRequired true with ackTime null or new
        // Date(0) gives true, and any nonzero ackTime gives false.
        return ackRequired && (ackTime == null || ackTime.getTime() == 0);
    }

    public final Date getAckTime() {
        return ackTime;
    }

    public final long getAckOperatorDbid() {
        return ackOperatorDbid;
    }

    public final boolean getFieldAckRequired() {
        return fieldAckRequired;
    }

    public final boolean getFieldAckPending() {
        return fieldAckPending;
    }

    public final String getCategory() {
        return  categoryRefName;
    }

    public final String getTemplate() {
        return templateRefName;
    }

    public final Operator getDelOperator(){
        return deletionOperator;
    }

    public final Date getDelTime(){
        return deletionTime;
    }

     public final int getNotifyType()
    {
        return notifyType;
    }

    /**
     * Opens a short-lived session of its own, so callers need no session, and resolves the
     * category through getCategoryNode, which falls back to the unknown category node when the
     * name is not found.
     */
    public final long getCategoryDbid() {
        CoreDataSession tempSession = null;

        try {
            tempSession = CoreDataSession.open();
            CoreNode categoryNode = getCategoryNode(tempSession);
            return categoryNode.getDbid();
        } catch (CoreDatabaseException e) {
            // A CoreDatabaseException from opening the session or from the lookup is logged and
            // ends in the 0 returned below.
            if(trace.general)trace.error("Cannot create temporary session", e);
        } finally {
            // Closing in finally releases the temporary session both on the normal return and on
            // the exception path.
            if(tempSession != null) tempSession.close();
        }

        // A return value of 0 means the session or the lookup failed, not that a category with
        // dbid 0 was found.
        return 0;
    }

    /**
     * Looks the stored name up as a child of "#eventCategories"; a null or unknown name that makes
     * getChild throw CoreNotFoundException falls through to the fixed "unknown" category node.
     */
    private final CoreNode getCategoryNode(CoreDataSession returnSession) {
        try {
            CoreNode eventCategoryRoot = returnSession.getExpectedNode("#eventCategories");
            return eventCategoryRoot.getChild(categoryRefName);
        } catch (CoreNotFoundException e) {
        }
        // This fallback lookup sits outside the try block, so any exception it raises goes to the
        // caller.
        return returnSession.getExpectedNode("#eventCategories/unknown");
    }

    public final String getCategoryDisplayName(CoreDataSession session) {
            try {
                CoreNode eventCategoryRoot = session.getExpectedNode("#eventCategories");
                // Unlike getCategoryNode, a failed lookup here gives no unknown node; the caller
                // gets the raw reference name instead.
                return eventCategoryRoot.getChild(categoryRefName).getDisplayName();
            } catch (CoreNotFoundException e) {
                return categoryRefName;
            }
    }

    /**
     * Always searches under the bacnet template root, whatever the record type is, and falls back
     * to that root's "unknown" child when the name is not found.
     */
    protected final CoreNode getTemplateNode(CoreDataSession session) {
        try {
            CoreNode eventTemplateRoot = session.getExpectedNode("#eventTemplates/bacnet");
            return eventTemplateRoot.getChild(templateRefName);
        } catch (CoreNotFoundException e) {
            return session.getExpectedNode("#eventTemplates/bacnet/unknown");
        }
    }

    /**
     * Uses the same lookup as getTemplateNode, but a missing template yields the stored reference
     * name instead of a fallback node's display name.
     */
    public final String getTemplateDisplayName(CoreDataSession session) {
        try {
            CoreNode eventTemplateRoot = session.getExpectedNode("#eventTemplates/bacnet");
            CoreNode templateNode = eventTemplateRoot.getChild(templateRefName); 
            return templateNode.getDisplayName();
        } catch (CoreNotFoundException e) {
            return templateRefName;
        }
    }

    public final String getMessageText() {
        return (messageText == null) ? "" : messageText;
    }

    public final byte[] getEventValues() {
        return eventValues;
    }

    public final int getProcessID() {
        return processID;
    }

    public final boolean getIncidentClosed() {
        // Closed means a nonzero time is stored; a time of epoch 0 read back from XML counts as
        // open, the same as null.
        return (incidentClosedTime != null && incidentClosedTime.getTime() != 0);
    }

    public final Date getIncidentClosedTime() {
        return incidentClosedTime;
    }

    public final int getToDoSort() {
        return todoSort;
    }

    public final long[] getLevels() {
        return levels;
    }

    public final Object getData(){
        return this.alarmData;
    }

    public final String getAlertId(){
        return this.alertid;
    }

    public final int getNotificationClass(){
        return this.notificationClass;
    }

    public final int getPriority(){
        return this.priority;
    }

    public final boolean getClosed() {
        return (getToDoSort() == CLOSED);
    }

    public final Date getClosedTime(){

        if ( getToDoSort() != CLOSED ) {
            return null;
        }

        // Example: receipt at 1000 ms, a required ack at 3000 ms and an expected return at 2000
        // ms; the ack step moves the result to 3000, and the return step leaves it there because
        // 3000 is not before 2000.
        Date closedTime = receiptTime;

        if ( ackRequired && ackTime != null && closedTime.before(ackTime) ) {
            closedTime = ackTime;
        }

        if ( returnExpected && returnTime != null && closedTime.before(returnTime) ) {
            closedTime = returnTime;
        }
        return closedTime;
    }

    /**
     * Gives a display label for a record type constant; TYPE_S2020_TREND and any unknown value
     * give an empty string.
     */
    public static final String getRecordTypeString(int recordType) {
        switch (recordType) {
            case TYPE_S2020_ALERT :
                return "InterOp Alert";
            case TYPE_S2020_BIT :
                return "InterOp Old-Style";
            case TYPE_CORE :
                return "System";
            case TYPE_BACNET :
                return "BACnet";
            case TYPE_SNVT_ALARM :
                return "SNVT_ALARM";
            case TYPE_SNVT_NOTIFY_LONG :
                return "SNVT_NOTIFY_LONG";
            case TYPE_SNVT_NOTIFY_SHORT :
                return "SNVT_NOTIFY_SHORT";
            case TYPE_PROPAGATE_SERVER :
                return "Propagate Server";
            default:
                return "";
        }
    }

    /**
     * Element name used by toXml. It must match the names in recordTypeFromString, or the type is
     * lost when read back. Unknown types give "".
     */
    public static String getXmlElementName(int type) {
        switch (type) {
            case TYPE_SNVT_NOTIFY_LONG :
                return "TYPE_SNVT_NOTIFY_LONG";
            case TYPE_SNVT_NOTIFY_SHORT :
                return "TYPE_SNVT_NOTIFY_SHORT";
            case TYPE_BACNET :
                return "TYPE_BACNET";
            case TYPE_S2020_ALERT :
                return "TYPE_S2020_ALERT";
            case TYPE_S2020_BIT :
                return "TYPE_S2020_BIT";
            case TYPE_CORE :
                return "TYPE_CORE";
            case TYPE_PROPAGATE_SERVER :
                return "TYPE_PROPAGATE_SERVER";
            case TYPE_SNVT_ALARM :
                return "TYPE_SNVT_ALARM";
            case TYPE_S2020_TREND :
                return "TYPE_S2020_TREND";

            default:
                return "";
        }
    }

    /**
     * Gives a label for an event type code; codes with no case, such as 9, 10, 12, anything above
     * 22 or any negative value, give "ERROR".
     */
    public static String getEventTypeString(int eventType) {
        switch(eventType) {
            case 0: return "CHANGE OF BITSTRING";
            case 1: return "CHANGE OF STATE";
            case 2: return "CHANGE OF VALUE";
            case 3: return "COMMAND FAILURE";
            case 4: return "FLOATING LIMIT";
            case 5: return "OUT OF RANGE";
            case 6: return "COMPLEX EVENT TYPE";
            case 7: return "BUFFER READY";
            case 8: return "CHANGE OF LIFE SAFETY";
            case 11: return "UNSIGNED RANGE";
            case 13: return "ACCESS EVENT";
            case 14: return "DOUBLE OUT OF RANGE";
            case 15: return "SIGNED OUT OF RANGE";
            case 16: return "UNSIGNED OUT OF RANGE";
            case 17: return "CHANGE OF CHARACTERSTRING";
            case 18: return "CHANGE OF STATUS FLAGS";
            case 19: return "CHANGE OF RELIABILITY";
            case 20: return "NONE";
            case 21: return "CHANGE OF DISCRETE VALUE";
            case 22: return "CHANGE OF TIMER";

            default:
                return "ERROR";
        }
    }

    /**
     * Labels state codes 0 to 5; every other value, including a negative one, gives "ERROR".
     */
    public static String getBACnetStateString(int eventState) {
        switch (eventState) {
            case 0: return "NORMAL";
            case 1: return "FAULT";
            case 2: return "OFF NORMAL";
            case 3: return "HIGH LIMIT";
            case 4: return "LOW LIMIT";
            case 5: return "LIFE SAFETY ALARM";

            default:
                return "ERROR";
        }
    }

    @Override
    public final String toString() {
        StringBuffer recordBuffer = new StringBuffer();
        recordBuffer.append("[RecordID = " + recordID + ", RecordType = " + recordType + ", SourcePath = " + sourcePath +
                                ", IncidentStartRecordId = " + incidentStartRecordID + ", IncidentEndRecordId = " +
                                incidentEndRecordID + "\n");
        recordBuffer.append("\tGeneration Time = " + generationTime + ",Gen.OpDbid = " + generationOperatorDbid +
                            ", Receipt Time = " + receiptTime + "\n");
        recordBuffer.append("\tShort Text = '" + shortText + "', Long Text = '" + longText + "'\n");
        recordBuffer.append("\tAck Required = " + ackRequired + ", Ack Time = " + ackTime + "\n");
        recordBuffer.append("\tReturn Expected = " + returnExpected + ", Return Time = " + returnTime +
            ", ProcesId = " + processID + "\n");
        recordBuffer.append("\tIncident Closed Time = " + incidentClosedTime +
            ", Record closed time :" + getClosedTime() + "\n");
        // No line break follows the field-ack part, so event values and levels continue on the
        // same line before the final newline.
        recordBuffer.append("\tField Ack Req = " + fieldAckRequired + ", Field Ack Pending = " + fieldAckPending);
        if (eventValues != null) {
            recordBuffer.append("\tEvent Values = ");
            for (int i = 0; i < eventValues.length; i++) {
                // Values print as signed bytes: an event value parsed by set from "200" is stored
                // as -56 and is printed as -56.
                recordBuffer.append(eventValues[i] + " ");
            }
        }
        if(levels != null){
            recordBuffer.append("\tLevels are :");
            for(int i=0;i<levels.length;i++)
                recordBuffer.append(levels[i]+" ");
        }

        recordBuffer.append('\n');
        recordBuffer.append("\tComments = '" + comments + "'");

        recordBuffer.append(" ]");
        
        return recordBuffer.toString();
    }

    /**
     * Turns a node dbid into its path for toXml: 0 gives "0" with no lookup, and a dbid that
     * getNode cannot find is logged and also gives "0".
     */
    private String findFullPathForDbid(CoreDataSession session, long dbid) {
        // Writes the node's full path instead of the raw dbid
        if(dbid == 0) return "0";

        try {
            CoreNode node = session.getNode(dbid);
            return node.getPath();
        } catch (CoreNotFoundException e) {
            if(trace.general) trace.info("Could not find node for dbid "+dbid+".  Writing 0 instead.");

            return "0";
        }
    }

    public void toXml(final XmlPrintWriter out, CoreDataSession session, int indent) {
        out.indent(indent);
        out.print("<");
        // The element name carries the record type, which toXml writes no separate attribute for;
        // an unknown type gives an empty name, so "<" is followed directly by the attributes.
        out.print(getXmlElementName(getRecordType()));
        out.writeXmlItem("recordID", recordID, indent);
        out.writeXmlItem("incidentStartRecordID", incidentStartRecordID, indent);
        out.writeXmlItem("incidentEndRecordID", incidentEndRecordID, indent);
        out.ensure(999, indent);

        out.writeXmlItem("device", device, indent);
        out.writeXmlItem("object", object, indent);
        out.writeXmlItem("eventType", eventType, indent);
        out.writeXmlItem("fromState", fromState, indent);
        out.writeXmlItem("toState", toState, indent);
        out.writeXmlItem("critical", critical, indent);
        out.ensure(999, indent);

        out.writeXmlItem("fieldAckRequired", fieldAckRequired, indent);
        out.writeXmlItem("fieldAckPending", fieldAckPending, indent);
        out.writeXmlItem("messageText", CJIO.xml(messageText), indent);
        out.writeXmlItem("processID", processID, indent);
        out.writeXmlItem("shortText", CJIO.xml(shortText), indent);
        out.writeXmlItem("longText", CJIO.xml(longText), indent);
        out.ensure(999, indent);

        out.writeXmlItem("ackRequired", ackRequired, indent);
        out.ensure(999, indent);
        out.writeXmlItem("returnExpected", returnExpected, indent);
        out.writeXmlItem("todoSort", todoSort, indent);

        out.ensure(999, indent);
        // Times are written as epoch milliseconds with null written as 0; set reads 0 back as new
        // Date(0), which the pending getters and getIncidentClosed treat as unset, so pending and
        // closed state survives a round trip.
        out.writeXmlItem("returnTime", returnTime == null ? 0 : returnTime.getTime(), indent);
        out.writeXmlItem("incidentClosedTime", incidentClosedTime == null ? 0 : incidentClosedTime.getTime(), indent);
        out.writeXmlItem("receiptTime", receiptTime == null ? 0 : receiptTime.getTime(), indent);
        out.writeXmlItem("ackTime", ackTime == null ? 0 : ackTime.getTime(), indent);
        out.writeXmlItem("generationTime", generationTime == null ? 0 : generationTime.getTime(), indent);
        out.ensure(999, indent);

        // The equipment and operator dbids are written as node paths, or as "0", rather than as
        // numeric ids.
        out.writeXmlItem("equipmentDbid", findFullPathForDbid(session, equipmentDbid), indent);
        out.writeXmlItem("sourcePath", sourcePath == null ? "" : sourcePath, indent);
        out.writeXmlItem("templateName", templateRefName, indent);
        out.writeXmlItem("categoryName", categoryRefName, indent);

        out.writeXmlItem("generationOperatorDbid", findFullPathForDbid(session, generationOperatorDbid), indent);
        out.writeXmlItem("ackOperatorDbid", findFullPathForDbid(session, ackOperatorDbid), indent);
        out.ensure(999, indent);
        // Writes the bytes as signed decimals joined by commas, such as "1,-2,44", the same form
        // that set splits on commas and parses back; a null array writes no attribute at all.
        if (eventValues != null) {
            out.print(" eventValues=\"");
            for (int i = 0; i < eventValues.length; i++) {
                if(i > 0) out.print(",");
                out.print(String.valueOf(eventValues[i]));
            }
            out.print("\"");
            out.ensure(999, indent);
        }
        out.writeXmlItem("comments", CJIO.xml(comments), indent);
        // The record is one self-closing element with all of its values held in attributes.
        out.print("/>");
        out.println();
    }

    /**
     * Names accepted by set and then dropped, matched without regard to case; Category, Priority,
     * NotificationClass and NotifyType are among them, so set never changes those fields even
     * though they have setters.
     */
    public final boolean isObsolete(String member) {
        return
            member.equalsIgnoreCase("Category") ||
            member.equalsIgnoreCase("ReturnPending") ||
            member.equalsIgnoreCase("AckPending") ||
            member.equalsIgnoreCase("ReportingRequired") ||
            member.equalsIgnoreCase("ReportingPending") ||
            member.equalsIgnoreCase("ReportingCompletedTime") ||
            member.equalsIgnoreCase("InstructionsRequired") ||
            member.equalsIgnoreCase("InstructionsPending") ||
            member.equalsIgnoreCase("InstructionsTime") ||
            member.equalsIgnoreCase("InstructionsTextDbid") ||
            member.equalsIgnoreCase("NotesRequired") ||
            member.equalsIgnoreCase("NotesPending") ||
            member.equalsIgnoreCase("NotesText") ||
            member.equalsIgnoreCase("NotificationClass") ||
            member.equalsIgnoreCase("Priority") ||
             member.equalsIgnoreCase("NotifyType") ||
            member.equalsIgnoreCase("IncidentClosed")
            ;
            
    }

    /**
     * Applies one named attribute from its string form, matching names without regard to case
     * except for "levels". Returns false only when a number fails to parse; obsolete and
     * unrecognised members return true and change nothing.
     */
    public final boolean set(String member, String value) {
        
        if(isObsolete(member)) return true;

        try {
            if (member.equalsIgnoreCase("recordID")) {
                setRecordID(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("recordType")) {
                // An unrecognised type name is stored as -1, for which getXmlElementName returns
                // an empty string.
                setRecordType(recordTypeFromString(value));
            } else if (member.equalsIgnoreCase("equipmentDbid")) {
                setEquipmentDbid(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("sourcePath")) {
                setSourcePath(value);
            } else if (member.equalsIgnoreCase("device")) {
                setDevice(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("object")) {
                setObject(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("IncidentStartRecordID")) {
                setIncidentStartRecordID(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("IncidentEndRecordID")) {
                setIncidentEndRecordID(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("ShortText")) {
                setShortText(value);
            } else if (member.equalsIgnoreCase("LongText")) {
                // An empty value leaves the previous long text in place rather than clearing it;
                // MessageText below follows the same rule.
                if(value.length() != 0) setLongText(value);
            } else if (member.equalsIgnoreCase("EventType")) {
                setEventType(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("FromState")) {
                setFromState(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("ToState")) {
                setToState(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("Critical")) {
                // Any value other than "true" in any letter case, including "1" or "yes", sets the
                // flag to false; the other boolean members follow the same rule.
                setCritical(value.equalsIgnoreCase("true"));
            } else if (member.equalsIgnoreCase("GenerationTime")) {
                setGenerationTime(new Date(Long.parseLong(value)));
            } else if (member.equalsIgnoreCase("GenerationOperatorDbid")) {
                setGenerationOperatorDbid(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("ReceiptTime")) {
                setReceiptTime(new Date(Long.parseLong(value)));
            } else if (member.equalsIgnoreCase("ReturnExpected")) {
                setReturnExpected(value.equalsIgnoreCase("true"));
            } else if (member.equalsIgnoreCase("ReturnTime")) {
                setReturnTime(new Date(Long.parseLong(value)));
            } else if (member.equalsIgnoreCase("AckRequired")) {
                setAckRequired(value.equalsIgnoreCase("true"));
            } else if (member.equalsIgnoreCase("AckTime")) {
                setAckTime(new Date(Long.parseLong(value)));
            } else if (member.equalsIgnoreCase("AckOperatorDbid")) {
                setAckOperatorDbid(Long.parseLong(value));
            } else if (member.equalsIgnoreCase("FieldAckRequired")) {
                setFieldAckRequired(value.equalsIgnoreCase("true"));
            } else if (member.equalsIgnoreCase("FieldAckPending")) {
                setFieldAckPending(value.equalsIgnoreCase("true"));
            } else if (member.equalsIgnoreCase("TemplateName") ||
                       member.equalsIgnoreCase("TemplateDbid"))
            {
                // Both the Name and the older Dbid spelling store the value as a reference name,
                // without converting it.
                setTemplate(value);
            } else if (member.equalsIgnoreCase("CategoryName") ||
                       member.equalsIgnoreCase("CategoryDbid"))
            {
                setCategory(value);
            } else if (member.equalsIgnoreCase("MessageText")) {
                if(value.length() != 0) setMessageText(value);
            } else if (member.equalsIgnoreCase("ProcessID")) {
                setProcessID(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("IncidentClosedTime")) {
                setIncidentClosedTime(new Date(Long.parseLong(value)));
            } else if (member.equalsIgnoreCase("todoSort")) {
                setToDoSort(Integer.parseInt(value));
            } else if (member.equalsIgnoreCase("EventValues")) {
                // Example: "1,-2,300" gives three tokens and the bytes 1, -2 and 44, because the
                // cast keeps only the low eight bits of 300; an empty value gives an empty array.
                StringTokenizer tokens = new StringTokenizer(value, ",");
                int count = 0;
                byte[] bv = new byte[tokens.countTokens()];
                while(tokens.hasMoreTokens()) {
                    String nextToken = tokens.nextToken();
                    bv[count++] = (byte)Integer.parseInt(nextToken);
                }

                // The array is stored only after every token has parsed, so a bad token leaves the
                // earlier event values untouched.
                setEventValues(bv);
            } else {
                // This check is case-sensitive and comes before Comments, so any member name
                // containing "levels" in lowercase is treated as a level index.
                if(member.indexOf("levels") != -1){
                    // member is "levels" followed by the level index
                    int index = Integer.parseInt(member.substring(6));
                    // Example: member "levels3" with value "42" takes substring(6), which is "3",
                    // and stores 42 in levels[3] of the current array.
                    levels[index] = Long.parseLong(value);
                } else if (member.equalsIgnoreCase("Comments")) {
                    setComments(value);
                }
            }
        } catch (NumberFormatException nf) {
            // Each call sets at most one member and a parse error happens before that member's
            // setter runs, so a false result means the record was not changed.
            return false;
        }

        return true;
    }


    public final int computeToDoSort() {
        if (getAckPending()) {
            todoSort = ACK_PENDING;
        } else
        if (getReturnPending()) {
            todoSort = RETURN_PENDING;
        } else {
            todoSort = CLOSED;
        }
        return todoSort;
    }

    @Override
    public Object clone() {
        CoreEventRecord cloneRecord = null;
        try {
            // super.clone copies every field by reference, including levels, eventValues and the
            // Date fields, until those are replaced below.
            cloneRecord = (CoreEventRecord) super.clone();
            // Copy dates and arrays so the clone does not share them
            if(this.incidentClosedTime != null)
                cloneRecord.incidentClosedTime = (Date) this.incidentClosedTime.clone();
            if(this.ackTime != null)
                cloneRecord.ackTime = (Date) this.ackTime.clone();
            if(this.returnTime != null)
                cloneRecord.returnTime = (Date) this.returnTime.clone();
            if(this.receiptTime != null)
                cloneRecord.receiptTime = (Date) this.receiptTime.clone();
            if(this.generationTime != null)
                cloneRecord.generationTime = (Date) this.generationTime.clone();
            if(this.sourcePath!=null)
                cloneRecord.sourcePath=this.sourcePath;
            if(this.shortText!=null)
                cloneRecord.shortText=this.shortText;
            if(this.longText!=null)
                cloneRecord.longText=this.longText;
            if(this.messageText!=null)
                cloneRecord.messageText=this.messageText;
            if(this.eventValues !=null){
                cloneRecord.eventValues= new byte[this.eventValues.length];
                System.arraycopy(this.eventValues, 0, cloneRecord.eventValues, 0, this.eventValues.length);
            }
            // This also detaches a levels array that was installed with setLevels, so writing
            // "levelsN" through set on the clone leaves the original's array unchanged.
            if(this.levels != null){
                cloneRecord.levels=new long[this.levels.length];
                System.arraycopy(this.levels, 0, cloneRecord.levels, 0, this.levels.length);
            }
            if(this.alertid != null)
                cloneRecord.alertid=this.alertid;
            if(this.comments != null)
                cloneRecord.comments = this.comments;


        } catch (CloneNotSupportedException e) {
        }
        // The class implements Cloneable, so super.clone does not throw here and the result is a
        // populated copy.
        return cloneRecord;
    }

    /**
     * The inverse of getXmlElementName, matching without regard to case; any name it does not list
     * gives -1.
     */
    private int recordTypeFromString(String type) {
        if(type.equalsIgnoreCase("TYPE_BACNET")) return TYPE_BACNET;
        if(type.equalsIgnoreCase("TYPE_SNVT_NOTIFY_LONG")) return TYPE_SNVT_NOTIFY_LONG;
        if(type.equalsIgnoreCase("TYPE_SNVT_NOTIFY_SHORT")) return TYPE_SNVT_NOTIFY_SHORT;
        if(type.equalsIgnoreCase("TYPE_SNVT_ALARM")) return TYPE_SNVT_ALARM;
        if(type.equalsIgnoreCase("TYPE_S2020_ALERT")) return TYPE_S2020_ALERT;
        if(type.equalsIgnoreCase("TYPE_S2020_BIT")) return TYPE_S2020_BIT;
        if(type.equalsIgnoreCase("TYPE_CORE")) return TYPE_CORE;
        if(type.equalsIgnoreCase("TYPE_PROPAGATE_SERVER")) return TYPE_PROPAGATE_SERVER;
        if(type.equalsIgnoreCase("TYPE_S2020_TREND")) return TYPE_S2020_TREND;

        return -1;
    }

    public String toShortString(){
        // Returns the same text as toString; it does not shorten anything.
        return toString();
    }

    /**
     * Builds the same dump as toString, except that event values are shown as a tree of named
     * nodes with their value strings, read through BACnetEventAdapter, instead of as raw bytes.
     */
    public String toFullString(){

        // Takes the session at index 1 of the root session's session list, which the adapter uses
        // to build the event-values node.
        final CoreDataSession session = CoreDataSession.getRootSession().getAllSessions().get(1);

        final StringBuffer recordBuffer = new StringBuffer();
        recordBuffer.append("[RecordID = " + recordID + ", RecordType = " + recordType + ", SourcePath = " + sourcePath +
                                ", IncidentStartRecordId = " + incidentStartRecordID + ", IncidentEndRecordId = " +
                                incidentEndRecordID + "\n");
        recordBuffer.append("\tGeneration Time = " + generationTime + ",Gen.OpDbid = " + generationOperatorDbid +
                            ", Receipt Time = " + receiptTime + "\n");
        recordBuffer.append("\tShort Text = '" + shortText + "', Long Text = '" + longText + "'\n");
        recordBuffer.append("\tAck Required = " + ackRequired + ", Ack Time = " + ackTime + "\n");
        recordBuffer.append("\tReturn Expected = " + returnExpected + ", Return Time = " + returnTime +
            ", ProcesId = " + processID + "\n");
        recordBuffer.append("\tIncident Closed Time = " + incidentClosedTime +
            ", Record closed time :" + getClosedTime() + "\n");
        recordBuffer.append("\tField Ack Req = " + fieldAckRequired + ", Field Ack Pending = " + fieldAckPending);
        if (eventValues != null) {
            recordBuffer.append("\n\tEvent Values = ");

            BACnetEventAdapter ea = new BACnetEventAdapter(session, this);
            final CoreNode eaNode = ea.getEventValuesNode(this);

            // Each visited node appends its path and value string on its own indented line, then
            // hands its children to walkChildrenList so that the walk continues below it.
            TreeWalker tw= new TreeWalker() {
                @Override
                protected void process(CoreNode node) throws Exception {
                    recordBuffer.append("\t\t" + node.getPath());
                    recordBuffer.append("= ");
                    recordBuffer.append( node.getValueString() );
                    recordBuffer.append("\n");
                        walkChildrenList(node.getChildren());
                }
            };
            try{
                tw.start(eaNode);
            }catch (TreeWalkerException e){
                e.printStackTrace();
            }
        }
        if (levels != null) {
            recordBuffer.append("\tLevels are :");
            for(int i = 0; i < levels.length; i++)
                recordBuffer.append(levels[i]).append(" ");
        }

        recordBuffer.append('\n');
        // Appending in separate pieces makes a null comments field print as "null", the same way
        // toString shows it.
        recordBuffer.append("\tComments = '").append(comments).append("'");
        recordBuffer.append(" ]");

        return recordBuffer.toString();
   
    }
}
