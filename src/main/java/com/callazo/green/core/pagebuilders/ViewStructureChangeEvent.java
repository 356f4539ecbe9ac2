package com.callazo.green.core.pagebuilders;

import java.util.EventObject;

/**
 * The set of views known to the view cache has changed (views added, removed or reloaded).
 */
public class ViewStructureChangeEvent extends EventObject
{
    public ViewStructureChangeEvent()
    {
        super(ViewInfoCache.class);
    }
}
