package com.callazo.green.core.data.contexts;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Interface to allow for injecting context specific processing.
 *
 *
 */
public interface ContextHandler
{
    /**
     * Given a context node, perform any context specific processing
     * using the given defaults.
     *
     * @param context the context node to process
     * @param contextFullName the full context name of the context being processed
     * @param defaults the list of defaults
     * @throws CJException if an error occurs during processing
     */
    void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CJException;

}
