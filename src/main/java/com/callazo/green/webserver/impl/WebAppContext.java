/*
 * StandardContext that keeps its own doc base field and can be configured as a dynamically created
 * extension context. setupDynamicContext sets the doc base and path, registers a ContextConfig
 * with a custom STANDARD authenticator, and restricts jar scanning. Doc bases not ending in
 * .driver get a web.xml marked metadata-complete with an absolute ordering, and every context
 * denies uncovered HTTP methods.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.tomcat.security.StandardAuthenticator;

import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Authenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.tomcat.util.descriptor.web.WebXml;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class WebAppContext extends StandardContext {
    /**
     * Shadows the inherited doc base. getDocBase and setDocBase read and write only this field,
     * which subclasses set after validating the path.
     */
    protected String docBase;

    @Override
    public String getDocBase() {
        return docBase;
    }

    @Override
    public void setDocBase(String docBase) {
        this.docBase = docBase;
    }

    public void setupDynamicContext(String path, String docBase) {
        setDocBase(docBase);
        setPath(path);
        // For example "/ext/foo.driver" counts as a driver and "/ext/foo.war" does not.
        boolean isDriver = docBase.endsWith(".driver");

        ContextConfig config = new WebAppContextConfig(isDriver);

        Map<String,Authenticator> authenticators = new HashMap<>();
        authenticators.put("STANDARD",new StandardAuthenticator());
        config.setCustomAuthenticators(authenticators);

        addLifecycleListener(config);
        setupJarScanner();
    }

    protected void setupJarScanner() {
        if(getJarScanner() instanceof StandardJarScanner) {
            StandardJarScanner scanner = (StandardJarScanner) getJarScanner();
            // Turns off scanning of directories, non-jar files and the class path, leaving only
            // the standard scan of the web application's own jars.
            scanner.setScanAllDirectories(false);
            scanner.setScanAllFiles(false);
            scanner.setScanClassPath(false);
            setJarScanner(scanner);
        }
    }

    private static class WebAppContextConfig extends ContextConfig {
        private boolean isDriver;

        public WebAppContextConfig(boolean isDriver) {
            this.isDriver = isDriver;
        }

        @Override
        protected WebXml createWebXml() {
            WebXml webXml = super.createWebXml();
            if (!isDriver) {    // drivers keep the default metadata handling
                webXml.setMetadataComplete(true);
                webXml.createAbsoluteOrdering();
            }
            // Set for drivers as well: HTTP methods that no security constraint covers are denied.
            webXml.setDenyUncoveredHttpMethods(true);
            return webXml;
        }
    }
}
