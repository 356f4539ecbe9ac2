package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

/**
 * Asks a module for its report status, which carries the status of its memory download link.
 * <p>
 * Stand-in part: the layout of the report status answer and the status values are not shown
 * anywhere in this tree, so getFblinkStatus and isNonDownloadableDevice refuse instead of guessing.
 */
public class CMnetReportStatusContainer extends CMnetCommandContainer
{
    /** Request type of a report status. */
    public static final int TYPE_REPORT_STATUS = 123;

    private static final String NOT_AVAILABLE = "The CMnet report status layout is not available in this build (it is not part of this source tree)";

    public CMnetReportStatusContainer(int site, int gateway, int module)
    {
        super(site, gateway, module, -1, -1, -1);
    }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, TYPE_REPORT_STATUS, "report status");
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public String getFblinkStatus(CMnetBuffer buffer) throws CommException
    {
        throw new CMnetException(NOT_AVAILABLE, CMnetException.INVALID_RESPONSE);
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public static boolean isNonDownloadableDevice(String status)
    {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    public String toString()
    {
        return " Report Status Command: " + super.toString();
    }
}
