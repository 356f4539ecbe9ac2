package com.callazo.green.core.integritycheck;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;

/**
 * An integrity tool that does its own search, after the system and tree walking tools.
 */
public interface CustomTool
{
    /**
     * Does its own search and reports progress through the given interface.
     */
    public void runTool(IndeterminateLongOperationInteractionInterface reporter);
}
