package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

/**
 * CMnet extended trend microblock: a trend block, see CMnetUnsupportedTrend.
 */
public class CMnetExtendedTrend extends CMnetUnsupportedTrend
{
    /**
     * Adds nothing to CMnetUnsupportedTrend; the buffer size and the trend read come from there.
     */
    protected CMnetExtendedTrend(CoreNode node)
    {
        super(node);
    }
}
