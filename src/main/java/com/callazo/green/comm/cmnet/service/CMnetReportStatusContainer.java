package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

import java.nio.charset.StandardCharsets;

/**
 * Asks a module for its report status, which carries the status of its memory download link.
 * <p>
 * The tree does not show the layout of the answer; it is chosen here as the status line itself
 * (text), which the memory download writes into its ARG file. A module that takes no memory
 * download answers "NONE".
 */
public class CMnetReportStatusContainer extends CMnetCommandContainer
{
    /** Request type of a report status. */
    public static final int TYPE_REPORT_STATUS = 123;

    /** The status of a module that takes no memory download. */
    public static final String NOT_DOWNLOADABLE = "NONE";

    public CMnetReportStatusContainer(int site, int gateway, int module)
    {
        super(site, gateway, module, -1, -1, -1);
    }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, TYPE_REPORT_STATUS, "report status");
    }

    /**
     * @return the status line of the answer, or null when the module sent none
     */
    public String getFblinkStatus(CMnetBuffer buffer) throws CommException
    {
        if (buffer == null)
            return null;
        // ISO-8859-1 maps each byte to one character, so any answer decodes. trim drops leading
        // and trailing spaces and control characters.
        String status = new String(buffer.getData(), StandardCharsets.ISO_8859_1).trim();
        // A blank status becomes null, so callers test only one case.
        return status.isEmpty() ? null : status;
    }

    /**
     * @return true when the status says the module takes no memory download
     */
    public static boolean isNonDownloadableDevice(String status)
    {
        // Ignores case and surrounding spaces: " none " matches, and null does not.
        return status != null && status.trim().equalsIgnoreCase(NOT_DOWNLOADABLE);
    }

    public String toString()
    {
        return " Report Status Command: " + super.toString();
    }
}
