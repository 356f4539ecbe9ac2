package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.tomcat.security.CJFormAuthenticator;
import com.callazo.green.tomcat.security.StandardAuthenticator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages and exposes only the minimum necessary Tomcat Service API methods and objects.
 * Hiding the majority of the Tomcat API helps to limit the need to propagate Tomcat related changes
 * throughout the rest of the code.
 */
public class TomcatWrapperXml implements TomcatWrapper
{
    Catalina catalina;
    Host host;

    public static final boolean SESSION_COOKIE_PATH_USES_TRAILING_SLASH = true;

    public TomcatWrapperXml(File systemDir, String catalinaHome, String catalinaBase, @Nullable File testConfigFile) {
        String absoluteCatalinaHome = new File(catalinaHome).getAbsolutePath();
        String absoluteCatalinaBase = new File(CJProductDirectories.getProgramDataDir(), catalinaBase).getAbsolutePath();
        // Tomcat reads these properties while loading server.xml, so they must be set before
        // loadServer runs.
        System.setProperty("catalina.home", absoluteCatalinaHome);
        System.setProperty("catalina.base", absoluteCatalinaBase);
        // With this set, a failure during catalina.load() stops startup instead of leaving a
        // half-built server.
        System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");    // make init failures fail the startup

        catalina = loadServer(testConfigFile);

        // Lookups run in this order because each needs the previous one: service, then its engine,
        // then the default host.
        Service tomcatService = findService();
        Engine engine = findEngine(tomcatService);
        host = findDefaultHost(engine);

        // The web.xml copy must exist under catalina.base before the root context is checked and
        // adjusted.
        ensureRootWebxml(absoluteCatalinaHome, absoluteCatalinaBase);
        adjustContexts(systemDir);
    }

    @Override
    public void start() throws Exception {
        try {
            // Connectors are started before the server. If either step throws, everything is
            // stopped and the original exception is rethrown.
            startConnectors();
            catalina.getServer().start();
        } catch (LifecycleException lex) {
            try {
                // Failures while cleaning up are dropped so that they don't hide the startup
                // exception.
                stop();
            } catch (Exception ex) {
                // ignore
            }
            throw lex;
        }
    }

    @Override
    public void stop() throws Exception {
        // Connectors are stopped first so no new requests arrive while the server shuts down. The
        // server is destroyed afterwards, so this instance can't be started again.
        stopConnectors();
        catalina.getServer().stop();
        catalina.getServer().destroy();
    }

    /**
     * Gets the root context. This method is tightly coupled to the server.xml configuration.
     * If the server.xml is modified this code needs to be checked.
     *
     * @return Root Context
     */
    @Override
    @NotNull
    public StandardContext getRootContext() {
        // The root context is registered under the empty path "", not "/".
        StandardContext rootContext = (StandardContext) host.findChild("");
        if(rootContext == null) {
            throw new RuntimeException("Root context must exist");
        }
        return rootContext;
    }

    @Override
    @NotNull
    public StandardContext createExtensionContext(@NotNull String contextPath, @NotNull Extension extension) {
        // A directory source becomes an exploded resource root; anything else is read as an
        // archive.
        WebResourceRoot resource = extension.getSourceFile().isDirectory()
                ? new ExtensionExplodedResourceRoot(extension) : new ExtensionArchiveResourceRoot(extension);
        return setupContext(resource, AddOnClassLoader.class, contextPath, extension);
    }

    /*
    Known space parameters for setting up drivers and webapps:

    cache max size
    streaming threshold for resources in cache
    number of resources allowed in cache
     */
    @NotNull
    private WebAppContext setupContext(@NotNull WebResourceRoot resource, @NotNull Class classLoaderClass, @NotNull String contextPath, @NotNull Extension extension) {

        File sourceFile = extension.getSourceFile();
        // The cast relies on each resource root creating a WebAppContext for itself.
        WebAppContext context = (WebAppContext) resource.getContext();
        assignClassLoaderToContext(context, classLoaderClass);
        // The context path always gets a leading slash, so "foo" becomes "/foo".
        context.setupDynamicContext("/" + contextPath, sourceFile.getAbsolutePath());
        context.setSessionCookiePathUsesTrailingSlash(SESSION_COOKIE_PATH_USES_TRAILING_SLASH);

        long cacheMaxSize = resource.getCacheMaxSize();
        // The resource cache limit is doubled from its default. For example, a default of 10240
        // becomes 20480.
        resource.setCacheMaxSize(cacheMaxSize * 2);

        context.setResources(resource);
        // add extension id to JSESSIONID
        context.setSessionCookieName("JSESSIONID"+contextPath);

        setCookieProcessor(context);

        return context;
    }

    /**
     * Cookie processor that handles both SameSite strict and lax cookies. For strict cookies, the name must
     * contain the word "STRICT".
     * See {@see org.apache.tomcat.util.http.Rfc6265CookieProcessor#generateHeader}
     */
    private static class CJCookieProcessor extends Rfc6265CookieProcessor {
        final Rfc6265CookieProcessor laxProcessor;
        final Rfc6265CookieProcessor strictProcessor;

        public CJCookieProcessor() {
            laxProcessor = new Rfc6265CookieProcessor();
            laxProcessor.setSameSiteCookies(SameSiteCookies.LAX.getValue());
            strictProcessor = new Rfc6265CookieProcessor();
            strictProcessor.setSameSiteCookies(SameSiteCookies.STRICT.getValue());
        }

        @Override
        public String generateHeader(Cookie cookie, HttpServletRequest request) {
            // The match is case-sensitive: "strict" in lowercase still gets the lax policy.
            if (cookie.getName().contains("STRICT")) {
                return strictProcessor.generateHeader(cookie, request);
            }
            return laxProcessor.generateHeader(cookie, request);
        }
    }

    /**
     * Apply the default cookie processor which does lax enforcement of SameSite.
     *
     * @param context Context to apply the cookie processor to
     */
    private static void setCookieProcessor(Context context) {
        CJCookieProcessor processor = new CJCookieProcessor();

        context.setCookieProcessor(processor);
    }

    /**
     * Assigns a user context to the host
     *
     * @param context Context to add
     * @param attachCJFormAuthenticator whether to add the form authenticator valve to the context
     */
    @Override
    public void addAddOnContext(@NotNull StandardContext context, boolean attachCJFormAuthenticator) {
        // The authenticator valve is added before the context joins the host, so it is already in
        // place when the host starts the context.
        if (attachCJFormAuthenticator) {
            context.getPipeline().addValve(new CJFormAuthenticator());
        }

        host.addChild(context);
    }

    /**
     * Starts the connectors in the embedded instance of Tomcat.
     * This only starts the connectors configured in the server.xml configuration file.
     *
     * @throws LifecycleException If a start fails.
     */
    private void startConnectors() throws LifecycleException {
        Service tomcatService = findService();
        for (Connector connector : tomcatService.findConnectors()) {
            connector.start();
        }
    }

    /**
     * Stops the active connectors in the embedded instance of Tomcat.
     *
     * @throws LifecycleException If we have exceptions preventing us from shutting down connectors.
     */
    private void stopConnectors() throws LifecycleException {
        // Every connector is tried even after one fails. Only the first failure is rethrown; later
        // ones are lost.
        LifecycleException firstException = null;
        Service tomcatService = findService();
        for (Connector connector : tomcatService.findConnectors()) {
            try {
                connector.stop();
                connector.destroy();
            } catch (LifecycleException lex) {
                if (firstException == null) {
                    firstException = lex;
                }
            }
        }
        if (firstException != null) {
            throw firstException;
        }
    }

    /**
     * Loads the embedded server from the configuration file.
     *
     * @param testConfigFile The configuration file to use for testing
     * @return the Catalina object which represents Tomcat
     */
    private Catalina loadServer(File testConfigFile)
    {
        try {
            final Catalina catalina = new Catalina();

            // For tests skip server.xml and instead use the given test configuration
            if (testConfigFile != null) {
                catalina.setConfigFile(testConfigFile.getCanonicalPath());
            }
            catalina.load();

            return catalina;
        } catch (IOException e) {
            throw new RuntimeException("Error getting path to configuration file "+testConfigFile, e);
        }
    }

    /**
     * Attempts to find the Engine in the embedded instance of Tomcat.
     * This is tightly coupled to the configuration file and will need to be updated
     * if we want/need a more complex configuration.
     *
     * @param tomcatService The service to seek the engine in
     * @return The Embedded Server instance of the engine
     */
    private Engine findEngine(Service tomcatService) {
        return tomcatService.getContainer();
    }

    /**
     * Attempts to find the host in the embedded instance of Tomcat.
     * This is tightly coupled to the configuration file and will need to be updated
     * if we want/need a more complex configuration.
     *
     * @param engine The engine to seek the host in
     * @return The Embedded Server instance of the host
     */
    private Host findDefaultHost(Engine engine) {
        String defaultHost = engine.getDefaultHost();
        StandardHost rootHost = (StandardHost) engine.findChild(defaultHost);

        if (rootHost == null) {
            throw new RuntimeException("Failed to find default host \"" + defaultHost + "\" in server.xml");
        }

        // contexts are added explicitly, so the host must not deploy or unpack anything on its own
        rootHost.setAutoDeploy(false);
        rootHost.setDeployOnStartup(false);
        rootHost.setUnpackWARs(false);

        // Exactly one host is allowed, and it must be the default host.
        if (engine.findChildren().length != 1) {
            throw new RuntimeException("Only the default host is allowed");
        }
        return rootHost;
    }

    /**
     * Finds the correct service for our embedded Tomcat. This is tightly coupled to the configuration and will need
     * to be updated if we want/need a more complex configuration. Right now only a single service instance is allowed.
     *
     * @return The service instance from the embedded tomcat
     */
    private Service findService() {
        Server tomcat = catalina.getServer();
        Service service = tomcat.findService("TomcatEmbeddedServer");

        if (service == null) {
            throw new RuntimeException("Failed to find TomcatEmbeddedServer service in server.xml");
        }

        // The named service must exist, and it must be the only service.
        if (tomcat.findServices().length != 1) {
            throw new RuntimeException("Too many services defined, only the TomcatEmbeddedServer is allowed");
        }
        return service;
    }

    /**
     * Perform validation on the server.xml file and throw an exception if any validation fails
     */
    private void validateDefaultContexts() {
        StandardContext rootContext = getRootContext();
        // The root docBase must be the working directory plus "/webroot". The comparison ignores
        // case.
        String expectedRootDocBase = System.getProperty("user.dir")+"/webroot";
        if (!rootContext.getDocBase().equalsIgnoreCase(expectedRootDocBase)) {
            throw new RuntimeException("Root context must be \""+expectedRootDocBase+"\", it was \""+rootContext.getDocBase()+"\"");
        }
        // A missing default web.xml is accepted; if one is set, it must end with this path.
        if (rootContext.getDefaultWebXml() != null && !rootContext.getDefaultWebXml().endsWith("webserver_base/conf/web.xml")) {
            throw new RuntimeException("Root context's web.xml must be \"webserver_base/conf/web.xml\", it was \""+rootContext.getDefaultWebXml()+"\"");
        }

        String loaderClass = ((WebappLoader) rootContext.getLoader()).getLoaderClass();
        // The root context's loader must be InternalClassLoader. This assumes the context's loader
        // is a WebappLoader.
        if (!InternalClassLoader.class.getName().equals(loaderClass))
            throw new RuntimeException("Root context is using the wrong loaderclass of " + loaderClass);
    }

    private void ensureRootWebxml(String absoluteCatalinaHome, String absoluteCatalinaBase) {
        String webXmlRelPath = "/conf/web.xml";
        File homeFile = new File(absoluteCatalinaHome+webXmlRelPath);
        File baseFile = new File(absoluteCatalinaBase+webXmlRelPath);
        long homeLastModified = homeFile.lastModified();
        // The copy happens only when the base file is missing. The copy then gets the home file's
        // timestamp.
        if(!baseFile.exists() && homeLastModified != baseFile.lastModified()) {
            try {
                CJFileUtils.fileCopy(homeFile, baseFile, true, false);
                //noinspection ResultOfMethodCallIgnored
                baseFile.setLastModified(homeLastModified);
            } catch (IOException e) {
                throw new RuntimeException("Cannot prepare "+ webXmlRelPath +": "+e.getMessage());
            }
        }
    }

    /**
     * Adjust the contexts set in the server.xml. The system directory is added as post resources
     * of the root context.
     *
     * @param systemDirectory The systemDirectory to be exposed as "/" resource
     *
     * @throws RuntimeException if the server.xml settings fail validation.
     */
    private void adjustContexts(File systemDirectory) {
        validateDefaultContexts();  // throw if there are any problems with the settings in the server.xml
        StandardContext rootContext = getRootContext();

        setupJarScanner(rootContext);
        setCookieProcessor(rootContext);

        WebResourceRoot resourceRoot = new StandardRoot(rootContext);
        // Both resource sets serve the same system directory, under its own name and under
        // /_active_system. As post resources, they are consulted after the webapp's own files.
        resourceRoot.addPostResources(new DirResourceSet(resourceRoot, "/" + systemDirectory.getName(), systemDirectory.getAbsolutePath(), "/")); // path named after the system directory
        resourceRoot.addPostResources(new DirResourceSet(resourceRoot, "/_active_system", systemDirectory.getAbsolutePath(), "/")); // active system always available at _active_system
        rootContext.setResources(resourceRoot);
    }

     protected void setupJarScanner(StandardContext context) {
        if(context.getJarScanner() instanceof StandardJarScanner) {
            StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
            // Scanning is limited to the context's own JARs, not directories, loose files or the
            // class path.
            scanner.setScanAllDirectories(false);
            scanner.setScanAllFiles(false);
            scanner.setScanClassPath(false);
            context.setJarScanner(scanner);
        }
    }

    protected void assignClassLoaderToContext(StandardContext context, Class classloaderClass) {
        // The parent loader is this class's loader. The named loader class is created when the
        // context starts.
        WebappLoader loader = new WebappLoader(getClass().getClassLoader());
        loader.setLoaderClass(classloaderClass.getName());
        context.setLoader(loader);
    }

    protected StandardContext createDynamicContext(String path, String docBase) {
        StandardContext context = new StandardContext();
        context.setDocBase(docBase);
        context.setPath(path);
        context.setSessionCookiePathUsesTrailingSlash(SESSION_COOKIE_PATH_USES_TRAILING_SLASH);

        ContextConfig config = new ContextConfig();

        Map<String,Authenticator> authenticators = new HashMap<>();
        // The "STANDARD" login method is mapped to StandardAuthenticator.
        authenticators.put("STANDARD",new StandardAuthenticator());
        config.setCustomAuthenticators(authenticators);

        context.addLifecycleListener(config);
        setupJarScanner(context);
        return context;
    }

    @Override
    @NotNull
    public Service getServiceForTestingONLY()
    {
        return catalina.getServer().findService("TomcatEmbeddedServer");
    }
}
