package com.callazo.salamander.api.logic;

/**
 * Makes logic renderers of the types it supports. Implementations are found through
 * java.util.ServiceLoader (META-INF/services/com.callazo.salamander.api.logic.LogicRendererFactory).
 */
public interface LogicRendererFactory
{
    /**
     * The provider asks factories in order, and the first one answering true makes the renderer.
     */
    boolean supports(LogicRendererType type);

    LogicRendererAPI createLogicRenderer();
}
