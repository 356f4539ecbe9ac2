package com.callazo.salamander.renderer;

import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.renderer.services.Service;

/**
 * This interface provides some basic preference information related to rendering for a Salamander build.
 */
public interface RendererPreferences {
    /**
     * If this method reports false, a service should not be started.
     *
     * @param service a service to check
     * @return true if service should be started (or at least attempted to start)
     **/
    boolean shouldStartService(Service.Type service);

    /**
     * The renderer will ask this method to get an implementation of LogicRendererAPI that knows how
     * to handle the project's logic engine.
     *
     * @return an object that implements LogicRendererAPI
     **/
    LogicRendererAPI getLogicRenderer();


    /**
     * The renderer will ask this method to get an implementation of ViewRendererAPI that knows how
     * to handle the project's graphic engine.
     *
     * @return an object that implements ViewRendererAPI
     **/
    ViewRendererAPI getViewRenderer();
}
