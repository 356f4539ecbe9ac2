package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

/**
 * CMnet enhanced trend microblock: a trend block, see CMnetUnsupportedTrend.
 */
public class CMnetEnhancedTrend extends CMnetUnsupportedTrend
{
    /**
     * Adds nothing to CMnetUnsupportedTrend; the buffer size and the trend read come from there.
     */
    protected CMnetEnhancedTrend(CoreNode node)
    {
        super(node);
    }
}
