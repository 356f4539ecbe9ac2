/*
 * Spring configuration that supplies a TomcatServer. Each lookup wraps a TomcatWrapperXml, built
 * from the system directory, fixed home and base folder names and the settings' server XML file,
 * in a new TomcatServerImpl. That server also takes the settings, the add-ons folder, the reload
 * flag and the settings' application-security flag.
 */
package com.callazo.green.webserver;

import com.callazo.green.webserver.impl.TomcatServerImpl;
import com.callazo.green.webserver.impl.TomcatWrapper;
import com.callazo.green.webserver.impl.TomcatWrapperXml;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class WebserverConfig
{
    private static final String WEBSERVER_HOME = "webserver";
    private static final String WEBSERVER_BASE = "webserver_base";

    /**
     * Prototype scope makes Spring build a new wrapper and server on every lookup instead of
     * sharing one.
     */
    @Bean
    @Scope("prototype")
    public TomcatServer tomcatServer(WebserverSettingsManager webserverSettings, File addOnsDir, File systemDirectory, boolean autoReloadInternalWebapps)
    {
        TomcatWrapper tomcatWrapper = new TomcatWrapperXml(systemDirectory, WEBSERVER_HOME, WEBSERVER_BASE, webserverSettings.getServerXmlFile());
        boolean enableAppSecurity = webserverSettings.isApplicationSecurityEnabled();
        return new TomcatServerImpl(tomcatWrapper, webserverSettings, addOnsDir, autoReloadInternalWebapps, enableAppSecurity);
    }
}
