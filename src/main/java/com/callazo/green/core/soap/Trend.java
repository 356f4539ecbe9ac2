package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * SOAP trend service (TrendService) whose credentials come from the request through getUsername
 * and getPassword, as in Eval.
 */
public class Trend extends BaseTrend {

        /**
         * Times use the pattern "MM/dd/yyyy hh:mm:ss aaa"; the result alternates timestamp and raw
         * value.
         */
        public String[] getTrendData(String trendLogPath, String startTime, String endTime, boolean limitFromStart, int maxRecords) throws RemoteException {
            // Credentials come from the current request, not from parameters, so these methods
            // take no user or password.
            return getTrendDataHelper(getUsername(), getPassword(), trendLogPath, startTime, endTime, limitFromStart, maxRecords);
        }

        /**
         * The trend records themselves, written by CoreTrendSerializer; a null time leaves that end
         * of the range open.
         */
        public CoreTrendRecord[] getTrendRecords(String trendLogPath, Date startTime, Date endTime, boolean limitFromStart, int maxRecords) throws RemoteException {
            try {
                // Each given Date becomes a Timestamp with the same milliseconds.
                return processRequestHelper(getUsername(), getPassword(), trendLogPath,
                        (startTime == null) ? null : new Timestamp(startTime.getTime()),
                        (endTime == null) ? null : new Timestamp(endTime.getTime()),
                        limitFromStart, maxRecords);
            } catch (CJException ex) {
                // Only the message goes into the RemoteException; the CJException itself is not
                // kept as its cause.
                throw new RemoteException(ex.getMessage());
            }
        }
    }
