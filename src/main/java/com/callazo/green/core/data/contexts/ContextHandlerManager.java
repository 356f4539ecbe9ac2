/*
 * Maps each registered context ID to the handler that adjusts a context node's structure and size,
 * and builds that map once in a static block at class load. Lookups fall back to one shared no-op
 * handler, so callers always get a handler and need no null check.
 */
package com.callazo.green.core.data.contexts;

import com.callazo.green.toolscommon.meta.MetaContextID;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that tracks and returns a {@link ContextHandler} for the given ContextID.
 */
public class ContextHandlerManager
{
    private static Map<MetaContextID, ContextHandler> contextHandlerMap = new HashMap<MetaContextID, ContextHandler>();
    private static ContextHandler noOpContextHandler = new NoOpContextHandler();

    static
    {
        // Add context handlers for contexts that need special handling
        contextHandlerMap.put(MetaContextID.PM_INDEX_LIST, new PmIndexListContextHandler());
        contextHandlerMap.put(MetaContextID.LON_SNVT, new LonworksContextHandler());
        contextHandlerMap.put(MetaContextID.LON_PROG_ID, new StretchyStringContextHandler());
        contextHandlerMap.put(MetaContextID.LON_SELF_DOC_STR, new StretchyStringContextHandler());
        contextHandlerMap.put(MetaContextID.N2, new DefaultPMTContextHandler());
        contextHandlerMap.put(MetaContextID.MODBUS, new DefaultPMTContextHandler());
    }

    /**
     * Returns the single instance registered for the ID, and the same object is handed out on
     * every call for that ID.
     */
    public static ContextHandler getContextHandler(MetaContextID contextID)
    {
        ContextHandler contextHandler = contextHandlerMap.get(contextID);
        if (contextHandler == null)
            contextHandler = noOpContextHandler;

        return contextHandler;
    }

}
