/*
 * Pairs one field's matching result with the core node it was found on, as passed to
 * SearchInteraction.matchFoundNotification by both tree searches; the getters read through to the
 * wrapped matching results.
 */
package com.callazo.green.config.foundation.services.search;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;

public class CoreNodeSearchResults
{
    private CoreNode                        coreNode;
    private BasicTextMatchingResults        basicTextMatchingResults;


    /**
     * Package-private, so instances are created only by code in this search package.
     */
    CoreNodeSearchResults(CoreNode coreNode, BasicTextMatchingResults basicTextMatchingResults)
    {
        this.coreNode = coreNode;
        this.basicTextMatchingResults = basicTextMatchingResults;
    }

    public CoreNode getCoreNode()
    {
        return coreNode;
    }

    public String getFieldName()
    {
        return basicTextMatchingResults.getFieldName();
    }

    public String getMatchingText()
    {
        return basicTextMatchingResults.getMatchingText();
    }

    public String getMatchingTextInfo()
    {
        return basicTextMatchingResults.toString();
    }

    /**
     * Appends the node path to the result text, e.g. result text R on a node with path P gives "R
     * @ P".
     */
    @Override
    public String toString()
    {
        return basicTextMatchingResults.toString() + " @ " + coreNode.getPath();
    }
}
