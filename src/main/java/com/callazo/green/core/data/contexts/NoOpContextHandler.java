package com.callazo.green.core.data.contexts;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * A no-op context handler for contexts with no special processing to be done.
 *
 *
 */
public class NoOpContextHandler implements ContextHandler
{
    /**
     * Used as the fallback for contexts without a registered handler, so it must leave the context
     * unchanged.
     */
    @Override
    public void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CoreNotFoundException
    {
        // No-op
    }

}
