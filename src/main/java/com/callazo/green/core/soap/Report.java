/*
 * Exposes two report operations that pass the location and report name straight to BaseReport
 * helpers: one returns CSV lines, the other a single string for a given extension.
 */
package com.callazo.green.core.soap;

import java.rmi.RemoteException;

public class Report extends BaseReport
{
    public String [] runReportCsvLines(String location, String reportName) throws RemoteException
    {
        return runReportCsvLinesHelper(location, reportName);
    }
    public String runReport(String location, String reportName, String extension) throws RemoteException
    {
        return runReportHelper(location, reportName, extension);
    }
}
