/*
 * Serves trend history over SOAP. getTrendDataHelper parses the client's start and end times,
 * calls processRequestHelper for the records and flattens them into strings. processRequestHelper
 * authenticates the operator from user name, password and the SOAP source address, checks
 * remote-access and view privileges, resolves the trend source node, connects to it and asks the
 * historian for records in the time range. The data and user sessions are opened per request and
 * closed in a finally block, and failures reach the client as RemoteException.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseTrend extends Base {
    private final static CJTrace trace = new CJTrace(BaseTrend.class);
    private static CoreSerializerFactory csFactory;

    protected String[] getTrendDataHelper(String user, String passwd, String trendLogPath, String sTime, String eTime, boolean limitFromStart, int maxRecords) throws RemoteException {
        CoreTrendRecord trendRecords[] = null;
        Timestamp startTime = null;
        Timestamp endTime = null;
        // Parsing and output formatting both use this pattern, month/day/year with a 12-hour clock
        // and an AM/PM marker, so returned timestamps can be sent back as range bounds.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");

        try {
            // A null or empty time leaves that bound null, and the null is passed unchanged into
            // the range request.
            if (sTime != null && sTime.length() > 0) startTime = new Timestamp(df.parse(sTime).getTime());
            if (eTime != null && eTime.length() > 0) endTime = new Timestamp(df.parse(eTime).getTime());
            if (trace.general)
                trace.info("Start Date :" + startTime + ", End Date :" + endTime);
        } catch (ParseException e) {
            throw new RemoteException("Invalid time parameter(s)");
        }
        try {
            trendRecords = processRequestHelper(user, passwd, trendLogPath, startTime, endTime, limitFromStart, maxRecords);
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        }

        // Flatten trend records into alternating timestamp and raw value strings
        int index = 0;
        // Two slots per record: 3 records give 6 strings, with timestamps at indices 0, 2 and 4
        // and raw values at indices 1, 3 and 5.
        String ret[] = new String[trendRecords.length * 2];
        for (int i = 0; i < trendRecords.length; i++) {
            CoreTrendRecord trendRecord = trendRecords[i];
            Date timestamp = trendRecord.getTimestamp();
            ret[index++] = df.format(timestamp);
            ret[index++] = trendRecord.getRawValue();
        }
        return ret;
    }

    protected CoreTrendRecord[] processRequestHelper(String user, String passwd, String trendLogPath, Timestamp startTime, Timestamp endTime, boolean limitFromStart, int maxRecordsPerRequest) throws CJException {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try {
            if (trace.general) {
                trace.info("User Id :" + user + ", TrendLogPath :" + trendLogPath + ", startTime :" + startTime + ", endTime :" + endTime);
            }
            if (trace.general) {
                trace.info(", limitFromStart :" + limitFromStart + ", maxRecords :" + maxRecordsPerRequest);
            }
            // The source address of the SOAP request is passed to the operator lookup along with
            // the credentials.
            final String sourceAddress = BaseEval.getSoapSourceAddress();
            // authenticate operator
            Operator operator = Operator.getOperator(user, passwd, false, sourceAddress);

            // check remote access privilege
            if (!operator.hasFunctionalPrivilege(220))
                throw new CJException("Operator is not allowed remote access");

            // create user session
            us = new SoapUserSession(operator);

            // open session to obtain coredata
            cds = CoreDataSession.open(us);

            // obtain Node at the specified location
            CoreNode dataSourceNode = cds.getRoot().evalToNode(trendLogPath);
            // If the path names a node whose trend_log child has type 230, that child becomes the
            // data source; otherwise the node itself is used.
            if (dataSourceNode.hasChild("trend_log")) {
                CoreNode tn = dataSourceNode.getChild("trend_log");
                // use the trend log child if it is a trend log node
                if (tn.getNodeType() == 230)
                    dataSourceNode = tn;
            }
            // View privilege is checked on the node actually used, which may be the trend_log
            // child rather than the named path.
            if (!dataSourceNode.hasViewPriv())
                throw new CJException("Access denied to \"" + trendLogPath + "\"");

            // make sure trend source is valid
            TrendAdapter ta = null;
            try {
                // Any failure to find an adapter is reported as an invalid trend location,
                // replacing the original message.
                ta = TrendAdapter.getMyAdapter(dataSourceNode);
            } catch (CJException e) {
                throw new CJException("\"" + trendLogPath + "\" is not a valid trend location.");
            }

            if (!ta.isEnabled())
                throw new CJException("Trends are not enabled for \"" + trendLogPath + "\"");

            // Connects to the source node before the historian request is sent.
            ConnectionManager.connectTo(dataSourceNode);

            // send trend request
            TrendResponseObject respObj = null;
            try {
                // maxRecordsPerRequest caps the record count and limitFromStart is passed through
                // with it; the remaining flags and the -1 are the same for every SOAP request.
                respObj = TrendHistorianAPIs.getByRange(dataSourceNode, startTime, endTime, maxRecordsPerRequest, limitFromStart, true, true, -1);
            } catch (TrendHistorianServiceException e) {
                // error passed to client
                if (trace.general) {
                    trace.error(e.getMessage(), e);
                }
                throw new CJException(e.getMessage());
            }

            // A field communication failure ends the request with an error instead of returning
            // records.
            if (respObj.getFieldCommunicationFailed()) {
                throw new CJException("Could not retrieve trend data from field");
            }

            List coreTrendRecords = (respObj == null) ? new ArrayList() : respObj.getResultList();

            // Converts the untyped result list to a typed array; an empty list gives a zero-length
            // array, which getTrendDataHelper flattens to an empty result.
            return (CoreTrendRecord[]) coreTrendRecords.toArray(new CoreTrendRecord[0]);
        }

        finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }
    }
}
