package com.callazo.green.core.repactions;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.XmlPrintWriter;

import java.util.Date;

/**
 * This is an event database record associated with a reporting action. Each record
 * refers to an event record by its id.
 */
public class CoreRARecord implements Cloneable {
    // Reporting action status codes
    public static final int RA_PENDING          = 1;
    public static final int RA_EXECUTING        = 2;
    public static final int RA_COMPLETED        = 3;
    public static final int RA_FAILED           = 4;
    public static final int RA_ABORTED          = 5;
    public static final int RA_DISCARDED        = 6;

    /**
     * This is shared by every record built without an explicit run condition. All such records
     * reference the same instance.
     */
    private static RunCondition defaultRunCondition;

    private long        lRARecordID;        // The RA record database id
    private int         nRAType;            // The RA Type (used to look up the service name)
    private long        lEventRecordID;     // The event record id associated with this RA
    private int         nStatusCode;        // The status code
    private String      strStatusText;      // The status text
    private Date        timeStart;          // The start time
    private Date        timeEnd;            // The end time
    private String      strConfigText;      // The configuration text
    private String      strOutputText;      // The output text string
    private boolean     hasLongText;        // True if the record has long text
    private long        raLocationDbid;     // The DBID of the alarm action config location for this RA
    private RunCondition runCondition;      // The run conditions to use when executing this RA

    public static void setDefaultRunCondition(RunCondition defaultRunCondition) {
        CoreRARecord.defaultRunCondition = defaultRunCondition;
    }

    public void setRecordID(long recID) {
        lRARecordID = recID;
    }
    public void setRAType(int type) {
        nRAType = type;
    }
    public void setEventRecordID(long recID) {
        lEventRecordID = recID;
    }
    public void setStatusCode(int status) {
        nStatusCode = status;
    }
    public void setStatusText(String text) {
        strStatusText = text;
    }
    public void setStartTime(Date time) {
        timeStart = time;
    }
    public void setEndTime(Date time) {
        timeEnd = time;
    }
    public void setConfigText(String text) {
        strConfigText = text;
    }
    public void setOutputText(String text) {
        strOutputText = text;
    }
    public void setHasLongText(boolean val) {
        this.hasLongText = val;
    }
    public void setRALocation(long dbid) {
        raLocationDbid = dbid;
    }
    public void setRunCondition(RunCondition rc) {
        runCondition = rc;
    }

    public long getRecordID() {
        return lRARecordID;
    }
    public int getRAType() {
        return nRAType;
    }
    public String getServiceName() {
        return RARequestProcessorBase.getName(nRAType);
    }
    public long getEventRecordID() {
        return lEventRecordID;
    }
    public int getStatusCode() {
        return nStatusCode;
    }
    public String getStatusText() {
        return strStatusText;
    }
    public java.util.Date getStartTime() {
        return timeStart;
    }
    public java.util.Date getEndTime() {
        return timeEnd;
    }
    public String getConfigText() {
        return strConfigText;
    }
    public String getOutputText() {
        return strOutputText;
    }
    public boolean getHasLongText() { return hasLongText; }
    public long getRALocation() { return raLocationDbid; }
    public RunCondition getRunCondition() {
        return runCondition;
    }

    public CoreRARecord() {
        // The first construction without a default set installs the fallback permanently, until
        // setDefaultRunCondition replaces it.
        if (defaultRunCondition == null) {
            defaultRunCondition = RunCondition.createFallbackRunCondition();
        }
        runCondition = defaultRunCondition;
        lRARecordID     = 0;
        nRAType         = 0;
        lEventRecordID  = 0;
        nStatusCode     = 0;
        strStatusText   = "";
        strConfigText   = "";
        strOutputText   = "";
        raLocationDbid = 0;
    }

    @Override
    public String toString() {
        StringBuffer recordBuffer = new StringBuffer();
        recordBuffer.append("[RA RecordID = "       + lRARecordID + ", RA ServiceName = " + getServiceName() + "\n");
        recordBuffer.append("\tEvent Record ID = " + lEventRecordID + ", Status Code = " + nStatusCode + "\n");
        recordBuffer.append("\tStatus Text = "     + strStatusText + ", Config Text = " + strConfigText + "\n");
        recordBuffer.append("\tOutput Text = "     + strOutputText + "\n");
        recordBuffer.append("\tRA Entered at location with dbid = " + raLocationDbid + "]");

        return recordBuffer.toString();
    }

    /**
     * Write the fields as an xml element
     *
     */
    public void toXml(XmlPrintWriter out, int indent) {
        out.indent(indent   );
        out.print( "<"      );
        out.print( "TYPE_RARECORD");

        out.writeXmlItem("recordID",            lRARecordID,                             indent);
        out.writeXmlItem("recordType",          nRAType,                                 indent);
        out.writeXmlItem("serviceName",         CJIO.xml( getServiceName() ),            indent);
        out.ensure(999, indent);
        out.writeXmlItem("eventRecordID",       lEventRecordID,                          indent);
        out.writeXmlItem("statusCode",          nStatusCode,                             indent);
        out.writeXmlItem("statusText",          CJIO.xml(strStatusText ),                indent);
        // A null time is written as 0. The set method reads 0 back as null, so absent times
        // survive the round trip.
        out.writeXmlItem("timeStart",           timeStart == null ? 0 : timeStart.getTime(), indent);
        out.ensure(999, indent);
        out.writeXmlItem("timeEnd",             timeEnd == null ? 0 : timeEnd.getTime(), indent);
        out.writeXmlItem("configText",          CJIO.xml(strConfigText ),                indent);
        out.writeXmlItem("outputText",          CJIO.xml(strOutputText ),                indent);
        out.println();

        out.indent(indent);
        out.print( "/>"  );
        out.println();
    }

    /**
     * Set the named field of the RA record from its string value.
     *
     *  @param  member  (String) name of field to set
     *  @param  value   (String) value of the field
     *  @return  false if a numeric value could not be parsed, true otherwise
     */
    public boolean set(String member, String value) {
        long msecs;
        try {
            if (member.equalsIgnoreCase("recordID")) {
                setRecordID(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("recordType")) {
                setRAType(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("eventRecordID")) {
                setEventRecordID(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("statusCode")) {
                setStatusCode(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("statusText")) {
                setStatusText(value);
            }
            else if (member.equalsIgnoreCase("timeStart")) {
                setStartTime((msecs = Long.parseLong(value) ) == 0 ? null : new Date(msecs));
            }
            else if (member.equalsIgnoreCase("timeEnd")) {
                setEndTime((msecs = Long.parseLong(value) ) == 0 ? null : new Date(msecs));
            }
            else if (member.equalsIgnoreCase("configText")) {
                setConfigText(value);
            }
            else if (member.equalsIgnoreCase("outputText")) {
                setOutputText(value);
            }
        } catch (NumberFormatException nf) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())return false;

        CoreRARecord that = (CoreRARecord) o;

        // Identity is the database record id only, so two unsaved records with id 0 are equal. The
        // hash code is derived from the same id.
        if (lRARecordID != that.lRARecordID) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return (int) (lRARecordID ^ (lRARecordID >>> 32));
    }
}
