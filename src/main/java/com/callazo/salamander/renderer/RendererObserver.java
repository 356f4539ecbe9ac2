package com.callazo.salamander.renderer;

import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;

import java.util.List;

/**
 * This interface provides the logger to be passed to the renderer.
 */

public interface RendererObserver {
    /**
     * The renderer has started to start up.
     **/
    void startingUp();

    /**
     * The renderer has started a new service.
     *
     * @param service the service that is starting
     **/
    void startingService(Service.Type service);

    /**
     * The renderer has reported an error with a service. This is distinct from an error occurring for a file rendering
     * request.
     *
     * @param service the type of service that reported an error
     * @param result  some type of rendering result. Test it with <code>instanceof</code> for more information
     **/
    void serviceError(Service.Type service, RendererResult result);

    /**
     * The renderer has completed its start up
     **/
    void startupComplete();

    /**
     * Determine if a set of rendering requests should be rendered.
     *
     * @param requests the rendering requests about to be rendered
     * @return true if the requests should be rendered, false if the requests should not be rendered.
     **/
    boolean startToRenderFiles(List<BaseRequest> requests);

    /**
     * Report the progress for rendering a request.
     *
     * @param request         one of the rendering requests
     * @param percentComplete percent complete of the request
     * @param percentOfTotal  progress toward the total
     **/
    void reportProgress(BaseRequest request, int percentComplete, int percentOfTotal);

    /**
     * Rendering of the request has completed.
     *
     * @param request one of the rendering requests
     **/
    void requestComplete(BaseRequest request);

    /**
     * The renderer starts to shut down.
     **/
    void shuttingDown();

    /**
     * The renderer has shut down.
     **/
    void shutdownComplete();
}
