/*
 * Static accessors that obtain email builders and services from ApplicationContextFactory by bean
 * name. The configuration overload passes its config as an extra lookup argument.
 */
package com.callazo.green.core.email;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public interface EmailServiceFactory
{
    /**
     * Each call does a fresh lookup, and nothing is cached here.
     */
    @NotNull
    static EmailParametersBuilder createParametersBuilder()
    {
        return ApplicationContextFactory.getBean(EmailParametersBuilder.class, "createParametersBuilder");
    }

    @NotNull
    static EmailService getService()
    {
        return ApplicationContextFactory.getBean(EmailService.class, "getService");
    }

    @NotNull
    static EmailService getService(EmailServerConfiguration config)
    {
        return ApplicationContextFactory.getBean(EmailService.class, "getService", config);
    }
}
