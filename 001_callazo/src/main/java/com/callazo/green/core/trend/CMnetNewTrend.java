package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

/**
 * CMnet new trend microblock. Stand-in: its field format is unknown, see CMnetUnsupportedTrend.
 */
public class CMnetNewTrend extends CMnetUnsupportedTrend
{
    protected CMnetNewTrend(CoreNode node)
    {
        super(node, "new");
    }
}
