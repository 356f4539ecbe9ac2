package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

/**
 * CMnet new trend microblock: a trend block, see CMnetUnsupportedTrend.
 */
public class CMnetNewTrend extends CMnetUnsupportedTrend
{
    /**
     * Adds nothing to CMnetUnsupportedTrend; the buffer size and the trend read come from there.
     */
    protected CMnetNewTrend(CoreNode node)
    {
        super(node);
    }
}
