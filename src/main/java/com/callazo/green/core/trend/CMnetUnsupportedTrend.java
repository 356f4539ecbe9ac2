package com.callazo.green.core.trend;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetOldTrendContainer;
import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;

/**
 * Base of the CMnet trend blocks (new, extended and enhanced trends): a program's trend block
 * with a buffer of 288 samples. Its settings are those of the first standard trend
 * (CMnetStandardTrend): the trended point's offset, which also enables it (~parameters/chn1), the
 * log interval in minutes (~parameters/invl), the name (~parameters/txt1) and
 * enable_historical_trends; the field read is the program's trend block buffer
 * (CMnetOldTrendContainer.SLOT_TREND_BLOCK).
 */
abstract class CMnetUnsupportedTrend extends CMnetStandardTrend
{
    /** Samples these trend blocks hold (as the trend log report shows them). */
    private static final int BUFFER_SIZE = 288;

    CMnetUnsupportedTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * Always true for every subclass, so these blocks take the settings of the first standard
     * trend.
     */
    protected boolean isFirstTrend()
    {
        return true;
    }

    /**
     * Fixed at 288 for every subclass, whatever the node's own settings are.
     */
    public int getBufferSize()
    {
        return BUFFER_SIZE;
    }

    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException
    {
        boolean digital = isDigital();
        try
        {
            Connection connection = getConnection();
            // digital is read once, before the request, so the container is built for one kind of
            // point.
            CMnetOldTrendContainer container = new CMnetOldTrendContainer(addr.site, addr.gateway, addr.module, addr.program, digital, CMnetOldTrendContainer.SLOT_TREND_BLOCK);
            CMnetBuffer buffer = container.execute(connection.getClientService(), connection.getTuningParameter(TuningParameter.DOSYNC));
            return container.parse(buffer);
        }
        catch (CJException e)
        {
            // The node is added to the same exception, which is then rethrown, so callers still
            // see the original exception type.
            e.addInfo("Error trying to collect trends for: " + getNode());
            throw e;
        }
    }
}
