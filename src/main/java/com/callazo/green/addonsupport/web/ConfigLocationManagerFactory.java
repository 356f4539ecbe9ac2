/*
 * Each create call looks up the ConfigLocationManager implementation as a bean from the
 * application context.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class ConfigLocationManagerFactory
{
    @NotNull
    public static final ConfigLocationManager create()
    {
        return ApplicationContextFactory.getBean(ConfigLocationManager.class);
    }
}
