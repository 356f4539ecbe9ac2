/*
 * Implements Renderer by handing every request, reset, render, bundle and shutdown call to one
 * RendererService, while keeping the preferences and observer given at initialization. render,
 * renderInBackground and bundle pass the stored observer to the service, and that field stays null
 * until an initialize method or initializeInBackground has run. The overload that takes an old
 * LocalRenderer builds a new service over the old instance's startup services and copies its
 * preferences, without calling startServices.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.renderer.requests.BaseRequest;

import java.io.File;
import java.util.List;

/**
 * <p>
 * LocalRenderer provides simple access to renderer
 * functionality.
 * </p>
 *
 */
public class LocalRenderer implements Renderer {
    /**
     * Built at construction; the overload of initialize that takes an old instance throws this one
     * away and builds a replacement.
     */
    private RendererService rendererService = new RendererService();
    private RendererPreferences preferences;
    private RendererObserver observer;

    // ---------------------------------------------------------------------------------------
    public LocalRenderer() {
    }

    // ---------------------------------------------------------------------------------------
    public void initialize(LocalRenderer oldInstance, RendererObserver observer) {
        // reuse the startup services of the old instance
        rendererService = new RendererService(oldInstance.rendererService.getStartupServices());
        // The preferences object is shared by reference with the old instance, and startServices
        // is not called on this path, unlike the other initialize overload.
        preferences = oldInstance.preferences;
        this.observer = observer;
    }

    // ---------------------------------------------------------------------------------------
    public void initialize(RendererPreferences preferences, RendererObserver observer) {

        this.preferences = preferences;
        this.observer = observer;
        // Runs after both fields are stored, so getRendererPreferences and getRendererObserver
        // already return the new values while the services start.
        rendererService.startServices(preferences, observer);
    }

    @Override
    public void initializeInBackground(RendererPreferences preferences, RendererObserver observer) {

        this.preferences = preferences;
        this.observer = observer;
        // Same order as initialize, but the start-up goes through startServicesInBackground
        // instead.
        rendererService.startServicesInBackground(preferences, observer);
    }

    // ---------------------------------------------------------------------------------------
    public void addRequest(BaseRequest request) {
        rendererService.addRequest(request);
    }

    // ---------------------------------------------------------------------------------------
    public void addRequests(long requester, List<BaseRequest> requests) {
        // The requester id is passed through unchanged; this class does not use it itself.
        rendererService.addRequests(requester, requests);
    }

    // ---------------------------------------------------------------------------------------
    public void removeRequest(BaseRequest request) {
        rendererService.removeRequest(request);
    }

    // ---------------------------------------------------------------------------------------
    public void clearAllRequests() {
        rendererService.clearAllRequests();
    }

    // ---------------------------------------------------------------------------------------
    public void reset() {
        rendererService.reset();
    }

    // ---------------------------------------------------------------------------------------
    public List<BaseRequest> getRequests() {
        return rendererService.getRequests();
    }

    // ---------------------------------------------------------------------------------------
    public void render() {
        // Uses the observer stored at initialization, which is null if no initialize method has
        // run.
        rendererService.generateFiles(observer);
    }

    @Override
    public void renderInBackground() {
        rendererService.generateFilesInBackground(observer);

    }


    // ---------------------------------------------------------------------------------------
    public void bundle(File zipFile) {
        // The bundle is written to zipFile by the service, which reports to the same stored
        // observer.
        rendererService.bundle(zipFile, observer);
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void shutdown() {
        // Only the service is stopped; the preferences and observer stay set on this instance.
        rendererService.shutdown();
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public RendererPreferences getRendererPreferences() {
        // Returns the preferences passed to initialize or copied from the old instance, or null
        // before any initialization.
        return preferences;
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public RendererObserver getRendererObserver() {
        return observer;
    }


}
