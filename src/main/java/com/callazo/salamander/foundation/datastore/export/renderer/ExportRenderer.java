package com.callazo.salamander.foundation.datastore.export.renderer;

import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.view.ViewRendererAPI;

/**
 * A collection of renderers that can be used while exporting information.
 */
public interface ExportRenderer
{
    /**
     * A ViewRenderer that can be used while exporting information.
     */
    public ViewRendererAPI  getViewRenderer();
    
    /**
     * A LogicRenderer that can be used while exporting information.
     */
    public LogicRendererAPI getLogicRenderer();
}
