package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

/**
 * Reads one of the two standard (old style) trends of a program of a module: digital or analog,
 * the first or the second trend of the program. parse gives the samples as {@link ITrendData}.
 * <p>
 * Stand-in part: the layout of the standard trend answer is not shown anywhere in this tree, so
 * parse refuses with a CMnetException instead of guessing it.
 */
public class CMnetOldTrendContainer extends CMnetContainer
{
    private final boolean digital;
    private final boolean firstTrend;

    public CMnetOldTrendContainer(int site, int gateway, int module, int program, boolean digital, boolean firstTrend)
    {
        super(site, gateway, module, program, -1, -1);
        this.digital = digital;
        this.firstTrend = firstTrend;
    }

    public boolean isDigital() { return digital; }

    public boolean isFirstTrend() { return firstTrend; }

    /**
     * Uploads the trend parameters of the program (request 106).
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, CMnetServiceRequest.TYPE_UPLOAD_PARAMETERS, "standard trend");
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public ITrendData parse(CMnetBuffer buffer) throws CommException
    {
        throw new CMnetException("The CMnet standard trend layout is not available in this build (it is not part of this source tree)", CMnetException.INVALID_RESPONSE);
    }

    public String toString()
    {
        return " Standard Trend Command: " + super.toString() + (digital ? " digital" : " analog") + (firstTrend ? " first" : " second");
    }
}
