/*
 * Declares the Spring beans for the three kinds of extension: one shared system extension, and a
 * new built-in or add-on instance for each request, built from the arguments passed in.
 */
package com.callazo.green.extensionsupport.spring;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.AddOnExtensionImpl;
import com.callazo.green.extensionsupport.impl.BuiltInExtensionImpl;
import com.callazo.green.extensionsupport.impl.SystemExtensionImpl;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring definitions of the extension beans ExtensionManager asks for: "system" (one), and
 * "builtIn"/"addOn" (one per call, built from name and file).
 */
@Configuration
public class ExtensionSupportConfig
{
    @Bean(name = "system")
    public Extension system()
    {
        return new SystemExtensionImpl();
    }

    /**
     * Prototype scope means each getBean call with a name and file builds a new instance, which
     * reads its info when constructed.
     */
    @Bean(name = "builtIn")
    @Scope("prototype")
    public Extension builtIn(String name, File file)
    {
        return new BuiltInExtensionImpl(name, file);
    }

    /**
     * Each call yields a new add-on, with the legacyAddon flag passed through to its constructor.
     */
    @Bean(name = "addOn")
    @Scope("prototype")
    public Extension addOn(String name, File file, boolean legacyAddon)
    {
        return new AddOnExtensionImpl(name, file, legacyAddon);
    }
}
