package com.callazo.salamander.renderer.services;

import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.BaseRequest;

public interface Service {

    /**
     * Start up any threads or prepare the service.
     * Any synchronous task should be completed before this routine returns.
     * @param observer callback for status and results
     */
    void startup(RendererObserver observer);

    /**
     * Shutdown service and stop all threads and activities except for processing any current request
     * @param observer callback for status and results
     */
    void stop(RendererObserver observer);

    /**
     * Run this report request in a synchronous manner, the thread calling run will be used.
     *
     * @param request        to run
     * @param serviceProgress object the returns user readable progress information to display to the user
     */
    void run(BaseRequest request, ServiceProgress serviceProgress);

    /**
     * Returns true if the renderer is busy and will not accept new reports
     *
     * @return true if busy.
     */
    boolean isBusy();

    /**
     * Return the current or last request that was sent to the service.  If renderer is idle and no requests have been sent,
     * this will return null.
     * @return last or current request..  Null if idle.
     */
    BaseRequest getRequest();

    Type getType();

    /**
     * Each constant maps to a lowercase reference name, which toString also returns.
     */
    enum Type {
        STARTUP("startup"), BUNDLE("bundle"), RENDER("render"), REMOTE("remote"), SPEC("spec"), EIW("eiw"),
        VIEW("view"), SCHEMATIC("schematic"), CCN("ccn"), LOGIC("logic"), BACVIEW("bacview"), TOUCHVIEW("touchview"), MARQUEE("marquee"), DRIVER("driver"),
        ATTACHMENT("attachment");

        private String referenceName;

        Type(String referenceName) {
            this.referenceName = referenceName;

        }

        @Override
        public String toString() {
            return referenceName;
        }

        /**
         * Maps a reference name back to its constant, case-sensitively; unknown names and null
         * give null. EIW and ATTACHMENT are not matched, so their names also give null.
         */
        public static Type getType(String referenceName) {
            if ("startup".equals(referenceName))
                return STARTUP;
            if ("bundle".equals(referenceName))
                return BUNDLE;
            if ("render".equals(referenceName))
                return RENDER;
            if ("remote".equals(referenceName))
                return REMOTE;
            if ("spec".equals(referenceName))
                return SPEC;
            if ("view".equals(referenceName))
                return VIEW;
            if ("schematic".equals(referenceName))
                return SCHEMATIC;
            if ("ccn".equals(referenceName))
                return CCN;
            if ("logic".equals(referenceName))
                return LOGIC;
            if ("bacview".equals(referenceName))
                return BACVIEW;
            if ("touchview".equals(referenceName))
                return TOUCHVIEW;
            if ("marquee".equals(referenceName))
                return MARQUEE;
            if ("driver".equals(referenceName))
                return DRIVER;
            return null;
        }

        public String getReferenceName() {
            return referenceName;
        }
    }
}
