package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;

/**
 * Hides the embedded Tomcat so the server logic creates, adds and runs contexts without building
 * the Tomcat object tree itself.
 */
public interface TomcatWrapper
{
    @NotNull
    StandardContext getRootContext();

    /**
     * Creates and returns a new Context whose context path is determined by the specified name.
     */
    @NotNull
    StandardContext createExtensionContext(@NotNull String name, @NotNull Extension extension);

    /**
     * Adds a Context for an add-on.
     * @param context  object returned from createExtensionContext
     * @param usesFormAuthentication true if the application uses Form Authentication, false if not.
     */
    void addAddOnContext(@NotNull StandardContext context, boolean usesFormAuthentication);

    @NotNull Service getServiceForTestingONLY();

    void start() throws Exception;

    void stop() throws Exception;
}
