/*
 * Starts and stops the subsystem by loading the Configurator class by name and reflectively
 * invoking its no-argument methods with a null target, so they must be static; lookup and
 * invocation failures propagate through throws Exception.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.system.Subsystem;

import java.lang.reflect.Method;

public class JediView implements Subsystem {
    public void start() throws Exception {
        final Class configClass = Class.forName("com.callazo.green.config.Configurator");
        Method startMethod = configClass.getMethod("launchInConcurrentMode");
        startMethod.invoke(null);
    }

    public void stop() throws Exception {
        final Class configClass = Class.forName("com.callazo.green.config.Configurator");
        Method stopMethod = configClass.getMethod("stop");
        stopMethod.invoke(null);
    }
}
