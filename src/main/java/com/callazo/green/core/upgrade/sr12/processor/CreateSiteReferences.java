/*
 * Asks each CoreSiteNode passed in to create its site references; every other node is left
 * untouched.
 */
package com.callazo.green.core.upgrade.sr12.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.upgrade.Processor;

public class CreateSiteReferences implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        if(node instanceof CoreSiteNode)
            ((CoreSiteNode)node).createSiteReferences();
    }
}
