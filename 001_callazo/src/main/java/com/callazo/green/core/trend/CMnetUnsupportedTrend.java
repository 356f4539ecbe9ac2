package com.callazo.green.core.trend;

import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;

import java.util.Locale;

/**
 * Stand-in base of the CMnet trend microblocks whose layout and field upload format are not
 * known from this code (new, extended and enhanced trends; only the standard trend's is). The
 * trend is reported as disabled and not historical, and any field upload is refused with a
 * CJException rather than guessed.
 */
abstract class CMnetUnsupportedTrend extends CMnetTrend
{
    /** Samples these trend blocks hold (as the trend log report shows them). */
    private static final int BUFFER_SIZE = 288;

    private final String kind;

    CMnetUnsupportedTrend(CoreNode node, String kind)
    {
        super(node);
        this.kind = kind;
    }

    private CJException refused()
    {
        return new CJException("Reading CMnet " + kind + " trends is not supported: their format is unknown (" + getNode() + ")");
    }

    public boolean isEnabled()
    {
        return false;
    }

    public boolean isNetworkVisible()
    {
        return true;
    }

    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        throw new CoreNotFoundException("No known enable setting for CMnet " + kind + " trend " + getNode());
    }

    public boolean isHistorical()
    {
        return false;
    }

    public String getSourceProperty(ServiceUserSession notUsed) throws TrendHistorianServiceException
    {
        return "";
    }

    public boolean hasLogInterval()
    {
        return false;
    }

    public long getInterval()
    {
        return 0;
    }

    public int getBufferSize()
    {
        return BUFFER_SIZE;
    }

    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException
    {
        throw refused();
    }

    protected boolean isDigital() throws CJException
    {
        throw refused();
    }

    public String getReportDisplayName(Locale notUsed)
    {
        return getNode().getReferenceName();
    }

    public CoreNode getDisplayNameSource() throws CJException
    {
        throw refused();
    }
}
