package com.callazo.salamander.renderer;

import com.callazo.salamander.renderer.requests.BaseRequest;

import java.io.File;
import java.util.List;

/**
 * <p>
 * Renderer interface.  User guide:
 * </p>
 * <p>
 * All renderers must call initialize before processing requests.
 * </p>
 * <p>
 * Requests can be added and removed with the addRequest and removeRequest
 * methods. The requests being processed can be checked with getRequests and
 * cleared with clearAllRequests.
 * </p>
 *
 */
public interface Renderer {

    /**
     * <p>
     * Enum defining Renderer type.
     * </p>
     */
    public enum Type {
        LOCAL,
        REMOTE
    }

    /**
     * <p>
     * The type of files the Renderer is capable of producing.
     * </p>
     */
    public enum LogicFileType {
        /**
         * Both constants map to the same ".equipment" extension, so toString cannot tell EQUIPMENT
         * and LOGIC apart.
         */
        EQUIPMENT(".equipment"),
        LOGIC(".equipment");

        private String extension;

        LogicFileType(String extension) {
            this.extension = extension;
        }

        /**
         * Returns the extension with its leading dot instead of the constant name, so names built
         * with it include the dot.
         */
        public String toString() {
            return extension;
        }
    }

    /**
     * <p>
     * The file extensions of bundles.
     * </p>
     */
    public enum BundleExtension {
        /**
         * toString gives the dotted extension, for example ".zip".
         */
        ZIP(".zip"),
        PIC(".pic");

        private String extension;

        BundleExtension(String extension) {
            this.extension = extension;
        }

        public String toString() {
            return extension;
        }
    }

    /**
     * Reset the renderer.
     *
     */
    public void reset();

    /**
     * This method is called to initialize the renderer before
     * it can be used.
     *
     * @param preferences renderer preferences
     * @param observer observer notified by the renderer
     */
    public void initialize(RendererPreferences preferences, RendererObserver observer);

    /**
     * This method is called to initialize the renderer in the background.
     *
     * @param preferences renderer preferences
     * @param observer observer notified by the renderer
     */
    public void initializeInBackground(RendererPreferences preferences, RendererObserver observer);

    /**
     * Add a render request for processing.
     *
     * @param request the request to add
     */
    public void addRequest(BaseRequest request);

    /**
     * Add all these renderer requests for processing.
     *
     * @param requester id of the requester
     * @param requests the requests to add
     */
    public void addRequests(long requester, List<BaseRequest> requests);

    /**
     * Remove an existing request.
     *
     * @param request the request to remove
     */
    public void removeRequest(BaseRequest request);

    /**
     * Clear all existing requests.
     */
    public void clearAllRequests();

    /**
     * Get a list of all requests.
     *
     * @return List of requests.
     */
    public List<BaseRequest> getRequests();

    /**
     * Start the rendering process.
     */
    public void render();

    /**
     * Start the rendering process in a background thread.
     */
    public void renderInBackground();

    /**
     * Bundle together all the existing files.
     *
     * @param saveAsFile the bundle file to write
     */
    public void bundle(File saveAsFile);

    /**
     * Stops the renderer's services.
     */
    public void shutdown();

    /**
     * Returns the observer passed at initialization.
     */
    public RendererObserver getRendererObserver();

    /**
     * Get the initialization preferences for this renderer.
     *
     * @return The original renderer preferences
     */
    public RendererPreferences getRendererPreferences();

}
