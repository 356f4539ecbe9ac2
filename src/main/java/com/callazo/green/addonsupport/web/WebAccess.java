package com.callazo.green.addonsupport.web;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Access to the web application of the calling add-on.
 */
public abstract class WebAccess {
    /**
     * @return the web access of the calling add-on
     */
    @NotNull
    public static WebAccess getWebAccess() {
        // The bean named "webAccess" is looked up on every call and is not cached here.
        return ApplicationContextFactory.getBean(WebAccess.class, "webAccess");
    }

    /**
     * @return the context path of the add-on's web application
     */
    @NotNull
    public abstract String getContextPath();

    /**
     * Marks the start of the add-on's web application as failed; the reason is shown to users.
     * Only allowed while the application is starting.
     *
     * @param failureReason why the start failed
     * @throws IllegalStateException if the application is not starting
     */
    public abstract void failStartup(String failureReason) throws IllegalStateException;
}
