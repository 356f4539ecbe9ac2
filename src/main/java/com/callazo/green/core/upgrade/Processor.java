package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * One change a ProcessorTask makes to a node (set an attribute, move, delete...).
 */
public interface Processor
{
    /**
     * There is no return value; the only way to report a failure is to throw.
     */
    public void execute(CoreNode node);
}
