/*
 * Starts the renderer's services on a background thread and keeps each one in a static field, so
 * all instances and the static getters share one set of services. The constructor and run both
 * call tryToLock on a per-instance ServicesLock, and run calls freeLock after the last service is
 * started; waitTillComplete and waitTillTimeOut wait on that same lock. run builds and starts each
 * service the preferences select, in a fixed order. It reports progress to the observer instead of
 * returning anything: startingUp, then each service's own startup report, then startupComplete.
 */
package com.callazo.salamander.renderer.services;

import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererPreferences;
import com.callazo.salamander.renderer.services.attachment.AttachmentService;
import com.callazo.salamander.renderer.services.ccn.CcnPicDefService;
import com.callazo.salamander.renderer.services.driver.DriverService;
import com.callazo.salamander.renderer.services.logic.LogicService;
import com.callazo.salamander.renderer.services.schematic.SchematicService;
import com.callazo.salamander.renderer.services.spec.SpecService;
import com.callazo.salamander.renderer.services.view.BacviewService;
import com.callazo.salamander.renderer.services.view.TouchviewService;
import com.callazo.salamander.renderer.services.view.ViewFileRenderer;
import com.callazo.salamander.renderer.services.view.ViewService;

/**
 * Thread to startup the renderer services, reporting progress to the observer.
 */
public class StartupServices extends Thread {
    /**
     * Static, so a service built by any instance is what the getters return and what later runs
     * reuse, until shutdown or reset sets the field back to null.
     */
    private static LogicService logicService = null;
    private static ViewService viewService = null;
    private static BacviewService bacviewService = null;
    private static TouchviewService touchviewService = null;
    private static ViewFileRenderer viewFileRenderer = null;
    private static SchematicService schematicService = null;
    private static CcnPicDefService ccnPicDefService = null;
    private static SpecService specService = null;
    private static AttachmentService attachmentService = null;
    private static DriverService driverService = null;
    /**
     * Set to false when run begins and to true only after every selected service has started, so
     * isStartupComplete reads false during a run and after shutdown.
     */
    private static boolean startupComplete = false;
    private RendererPreferences preferences;
    private RendererObserver observer;
    private ServicesLock lock;

    public StartupServices(RendererPreferences preferences, RendererObserver rendererObserver) {
        this.preferences = preferences;
        this.observer = rendererObserver;
        lock = new ServicesLock();
        // The lock is requested here under the class name and again at the top of run under the
        // same name; the freeLock at the end of run is the only release in this class.
        lock.tryToLock(getClass().toString());
    }

    /**
     * Returns null until a run with LOGIC selected has built the service, and again after shutdown
     * or reset.
     */
    public static LogicService getLogicService() {
        return logicService;
    }

    public static ViewService getViewService() {
        return viewService;
    }

    public static BacviewService getBacviewService() {
        return bacviewService;
    }

    public static TouchviewService getTouchviewService() {
        return touchviewService;
    }

    public static SchematicService getSchematicService() {
        return schematicService;
    }

    public static CcnPicDefService getCcnPicDefService() {
        return ccnPicDefService;
    }

    public static SpecService getSpecService() {
        return specService;
    }

    public static AttachmentService getAttachmentService() {
        return attachmentService;
    }

    public static DriverService getDriverService(){
        return driverService;
    }

    public static boolean isStartupComplete() {
        return startupComplete;
    }

    public RendererObserver getMainObserver() {
        return observer;
    }
    /*
    * not allowed to return anything so instead we report back to the observer */

    public synchronized void run() {
        // run is synchronized on this instance, so two calls on the same object run one after the
        // other, but separate instances can still overlap while sharing the static fields.
        lock.tryToLock(getClass().toString());
        observer.startingUp();
        startupComplete = false;
        /* spec file interface first */
        if (preferences.shouldStartService(Service.Type.SPEC)) {
            // Each service is built only while its field is null, so running again skips services
            // that already exist and adds only newly selected ones.
            if (specService == null) {
                specService = new SpecService();
                specService.startup(observer);
            }
        }
        /* logic service next */
        if (preferences.shouldStartService(Service.Type.LOGIC)) {
            if (logicService == null) {
                logicService = new LogicService(preferences.getLogicRenderer());
                logicService.startup(observer);
            }
        }
        /* view util instance for view, bacview, touchview and/or marquee */
        if (preferences.shouldStartService(Service.Type.VIEW)
         || preferences.shouldStartService(Service.Type.BACVIEW)
         || preferences.shouldStartService(Service.Type.TOUCHVIEW)
         || preferences.shouldStartService(Service.Type.MARQUEE)) {
            // One ViewFileRenderer is shared by the view, bacview and touchview services. It is
            // built the first time any of these four types is selected. Neither shutdown nor reset
            // clears it, so later runs pass the same instance.
            if (viewFileRenderer == null) {
                viewFileRenderer = new ViewFileRenderer(preferences.getViewRenderer());
            }
        }
        /* do view service */
        if (preferences.shouldStartService(Service.Type.VIEW)) {
            if (viewService == null) {
                viewService = new ViewService(viewFileRenderer);
                viewService.startup(observer);
            }
        }
        /* do bacview service */
        if (preferences.shouldStartService(Service.Type.BACVIEW)) {
            if( bacviewService == null) {
                // Receives whatever logicService holds at this point, which is null unless LOGIC
                // was selected in this run or an earlier one.
                bacviewService = new BacviewService(viewFileRenderer,logicService);
                bacviewService.startup(observer);
            }
        }
        /* do touchview service */
        if (preferences.shouldStartService(Service.Type.TOUCHVIEW)) {
            // TOUCHVIEW is among the types that create viewFileRenderer above, so touchview
            // alone still gets the shared renderer.
            if (touchviewService == null) {
                touchviewService = new TouchviewService(viewFileRenderer);
                touchviewService.startup(observer);
            }
        }
        /* do Schematic service */
        if (preferences.shouldStartService(Service.Type.SCHEMATIC)) {
            if (schematicService == null) {
                schematicService = new SchematicService();
                schematicService.startup(observer);
            }
        }
        /* do CcnPicDef service */
        if (preferences.shouldStartService(Service.Type.CCN)) {
            if (ccnPicDefService == null) {
                ccnPicDefService = new CcnPicDefService();
                ccnPicDefService.startup(observer);
            }
        }
        /* do Attachment service */
        if(preferences.shouldStartService(Service.Type.ATTACHMENT)){
            if(attachmentService == null){
                attachmentService = new AttachmentService();
                attachmentService.startup(observer);
            }
        }
        /* do Driver service */
        if(preferences.shouldStartService(Service.Type.DRIVER)){
            if(driverService == null){
                driverService = new DriverService();
                driverService.startup(observer);
            }
        }
        // Set before the observer is told, so isStartupComplete already returns true inside the
        // observer's startupComplete callback.
        startupComplete = true;
        observer.startupComplete();
        lock.freeLock(getClass().toString());
    }

    /*block and give up control until lock is released */
    public void waitTillComplete(String callerClass) {
        // Waits only on this instance's lock, so it follows a run of this same StartupServices
        // object.
        lock.waitTillComplete(callerClass);
    }

    /*block and give up control until lock is released or time elapses - whichever comes first*/
    public void waitTillTimeOut(String callerClass, long milliSeconds) {
        lock.wait(callerClass, milliSeconds);
    }

    /* shutdown the running services */
    public void shutdown() {
        observer.shuttingDown();
        // Each stop gets the observer before its field is nulled, so a later run builds a fresh
        // service.
        if (logicService != null) {
            logicService.stop(observer);
            logicService = null;
        }
        if (viewService != null) {
            viewService.stop(observer);
            viewService = null;
        }
        if(bacviewService != null) {
            bacviewService.stop(observer);
            bacviewService = null;
        }
        if (touchviewService != null) {
            touchviewService.stop(observer);
            touchviewService = null;
        }
        if (schematicService != null) {
            schematicService.stop(observer);
            schematicService = null;
        }
        if(ccnPicDefService != null){
            ccnPicDefService.stop(observer);
            ccnPicDefService = null;
        }
        if (specService != null) {
            specService.stop(observer);
            specService = null;
        }
        startupComplete = false;
        observer.shuttingDown();
    }
 /* set services to null*/
    public void reset(){
        // Drops these six services without calling stop; the next run constructs and starts new
        // ones for those types.
        logicService = null;
        viewService = null;
        bacviewService = null;
        touchviewService = null;
        ccnPicDefService = null;
        specService = null;
    }
}
