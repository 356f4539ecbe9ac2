/*
 * Runs the embedded Tomcat server's web applications: the internal root application, built-in
 * extensions, add-ons and driver apps, each in its own StandardContext. The constructor sets up
 * Java security, registers the extension manager, adds the root context and creates the built-ins,
 * starting each now unless delayed start defers it. start() then starts Tomcat and, on a new
 * thread, starts the deferred built-ins and the enabled add-ons, marks the shared API as started
 * and refreshes config locations. Enabling, disabling and deploying write the add-on's enabled
 * flag to the web server settings. Lifecycle listeners report extension start and stop to
 * ExtensionManager, and the root context's periodic event restarts failed or stopped reloadable
 * extensions.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.addonsupport.impl.shared.SharedApiImpl;
import com.callazo.green.addonsupport.web.ConfigLocationManagerFactory;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.metrics.MetricRegistryHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.driversupport.data.impl.DriverAppManager;
import com.callazo.green.driversupport.data.impl.DriverExtension;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.BuiltIn;
import com.callazo.green.webserver.NoSuchWebExtensionException;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.UnSignedAddon;
import com.callazo.green.webserver.WebApp;
import com.callazo.green.webserver.WebExtension;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.ServletContext;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;

public class TomcatServerImpl implements TomcatServer{
    /**
     * Name of the internal root web app; addInternal attaches the periodic restart listener only
     * to the context added under this name.
     */
    private static final String ROOT_CONTEXT_NAME = "root";
    /**
     * removeAddOn deletes a subdirectory named after the add-on under each of these two Tomcat
     * work directories.
     */
    private static final File ROOT_SCRATCH_DIR1 =  new File(CJProductDirectories.getProgramDataDir(), "webserver_base/work/TomcatEngine/localhost");
    private static final File ROOT_SCRATCH_DIR2 =  new File(CJProductDirectories.getProgramDataDir(), "webserver_base/work/TomcatEngine/root");
    /**
     * Used both as the audit log text and as the exception message, which becomes the add-on's
     * startup error message.
     */
    private static final String ADDON_NOT_SIGNED = "Add-on is not signed";

    private final TomcatWrapper tomcatWrapper;
    private final WebserverSettingsManager webserverSettings;
    /**
     * Compared with a deployed file's parent directory in configureExtension to build the
     * WebXmlAnalyzer.
     */
    private final File addOnsDir;

    /**
     * Returns the static ExtensionManager.addOnsDir, not the addOnsDir field passed to the
     * constructor.
     */
    public File getAddOnsDir() {
        return ExtensionManager.addOnsDir;
    }

    /**
     * These are TreeSets, so elements are ordered and de-duplicated by their compareTo;
     * addDriverApp's contains check depends on this.
     */
    private final Set<WebApp> driverWebApps = new TreeSet<>();
    private final Set<WebApp> internalWebApps = new TreeSet<>();
    private final Set<BuiltInImpl> builtins = new TreeSet<>();
    /**
     * A concurrent set, because the background start thread adds to it while getAddOns views and
     * the root periodic listener may iterate it.
     */
    private final Set<AddOn> addons = new ConcurrentSkipListSet<>();
    private final ExtensionManager extensionManager;
    private final Runnable onStartRunnable;

    /**
     * Built-ins that start during construction even when delayed start is on; all others wait for
     * the background thread.
     */
    private final Set<String> forImmediateStart = Set.copyOf
            (Arrays.asList("trendgraph","angulargauge","lineargauge", "svgfloorplan", "data-tables", "interactive_zone","graphics_control"));

    /**
     * Field initializers run before the constructor body, so this flag and forImmediateStart are
     * already set when startBuiltins runs; the default false starts every built-in during
     * construction.
     */
    private final boolean useDelayedStartForBuiltins = CJProduct.getBooleanProperty("useDelayedStartForBuiltIns", false);

    public TomcatServerImpl(TomcatWrapper tomcatWrapper, WebserverSettingsManager webserverSettings, File addOnsDir, boolean autoReloadInternalWebapps, boolean enableApplicationSecurity)
    {

        this.tomcatWrapper = tomcatWrapper;
        this.webserverSettings = webserverSettings;
        this.addOnsDir = addOnsDir;

        // Runs first so SecuritySupport is initialized before startBuiltins checks built-in
        // authorization.
        setupApplicationSecurity(enableApplicationSecurity);

        // These two properties relax the Jasper JSP parser's quote-escaping and whitespace checks;
        // they are set before any context is created.
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_QUOTE_ESCAPING", "false");
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_WHITESPACE", "false");

        // Must be assigned before startBuiltins, which calls findBuiltins on it.
        extensionManager = ExtensionManager.registerManager(new WebAppExtendedExtensionManager());

        // The root context is registered first; its periodic listener later restarts built-ins and
        // add-ons.
        addInternal(ROOT_CONTEXT_NAME, tomcatWrapper.getRootContext(), autoReloadInternalWebapps);

        // Each built-in is added to builtins here, whether its context starts now or is deferred.
        startBuiltins();


        // define this now
        onStartRunnable = new Runnable() {
            @Override
            public void run() {
                // now the builtins
                builtins.stream().forEach(this::delayedStart);

                startAddOns();

                SharedApiImpl.singleton().setStarted(true);

                ConfigLocationManagerFactory.create().updateConfigLocations();
            }

            private void delayedStart(BuiltInImpl builtIn)
            {
                // Only built-ins still reporting DISABLED are started here; a RuntimeException
                // from one is logged so the loop goes on with the rest.
                if (WebApp.State.DISABLED.equals(builtIn.getState()))
                {
                    try {
                        startBuiltinContext(builtIn);
                    }
                    catch (RuntimeException contextFailed) {
                        CJProduct.logFault(builtIn.getName() + " failed load on delayed start", contextFailed);
                    }
                }
            }

        };


    }


    /**
     * Both branches initialize SecuritySupport with the add-ons directory; only the enabled branch
     * also sets the policy properties and installs a SecurityManager.
     */
    private void setupApplicationSecurity(boolean enableApplicationSecurity){
        // The Java security manager uses the policy in webserver/conf/catalina.policy, which
        // needs the system name and, on Windows, the windir and systemdrive as system properties.

        if (enableApplicationSecurity) {
            System.out.println("Java application security enabled.");

            // The system directory's name is exposed as a property for the policy file to use.
            System.setProperty("cjserver.system.name", CoreProduct.getSystemDir().getName());

            System.setProperty("java.security.policy", "webserver/conf/catalina.policy");

            // The Windows-only properties are copied from the windir and systemdrive environment
            // variables.
            boolean isWindows = (System.getProperty("os.name").startsWith("Windows"));
            if (isWindows){
                System.setProperty("env.windir", System.getenv("windir"));
                System.setProperty("os.sysdrive", System.getenv("systemdrive"));
            }

            // SecuritySupport is initialized before the SecurityManager is installed on the next
            // step.
            SecuritySupport.getInstance().init(ExtensionManager.addOnsDir);  // let define this early

            // now turn it on

            System.setSecurityManager(new SecurityManager());  // use default

        }else{
            SecuritySupport.getInstance().init(ExtensionManager.addOnsDir);
        }

    }


    /**
     * The two settings checks only print messages; they do not change how the server starts.
     */
    public void start() throws Exception
    {
        if (webserverSettings.isServerXmlCustom())
            System.out.println("Using customized server settings");

        if (webserverSettings.isServerXmlNeedingUpdate())
            System.out.println("Customized server settings needs to be updated to the latest revision");

        // Tomcat starts before the background thread, so deferred built-ins and add-ons are added
        // to an already running server.
        tomcatWrapper.start();

        // start the delayed built-ins and the add-ons in the background
        new Thread(onStartRunnable).start();
    }

    public void stop() throws Exception
    {
        tomcatWrapper.stop();
    }

    /**
     * Returns an immutable set of all installed add-ons.
     * This does not necessarily match what is on the disk (e.g. if a new add-on was
     * copied after the web server started).
     * 
     * @return set of installed add-ons
     */
    @Override
    public Set<AddOn> getAddOns()
    {
        // The wrapper is a read-only view over the live set, so it shows add-ons added or removed
        // later.
        return Collections.unmodifiableSet(addons);
    }

    @Override
    public Set<AddOn> scanForAddOns() {
        // installed add-ons plus all add-ons found on disk
        Set<AddOn> allAddons = new TreeSet<>(this.addons);

        // Passes a null filter, whereas startAddOns passes the enabled-name list.
        Set<Extension> extensionList = extensionManager.findAddons(null);
        for (Extension extension : extensionList) {
            // A new AddOnImpl that compares equal to an installed one is not added, so the
            // installed instance is kept.
            allAddons.add(new AddOnImpl(extension));
        }

        // Returns a new mutable TreeSet; changing it does not affect the installed add-ons.
        return allAddons;
    }

    @Override
    public Set<BuiltIn> getBuiltins() {
        return Collections.unmodifiableSet(builtins);
    }

    @Override
    public Set<WebExtension> getWebExtensions()
    {
        // A snapshot copy, so add-ons and built-ins must be mutually comparable to share one
        // TreeSet.
        Set<WebExtension> webExtensions = new TreeSet<>();
        webExtensions.addAll(this.addons);
        webExtensions.addAll(this.builtins);

        return Collections.unmodifiableSet(webExtensions);
    }

    /**
     * @param extension the extension to get web extension for
     * @return the WebExtension
     * @throws NoSuchWebExtensionException
     */
    @Override
    public WebExtension getWebExtensionFor(Extension extension)
            throws NoSuchWebExtensionException
    {
        // Built-ins are searched before add-ons, and the first extension equal to the argument is
        // returned.
        for (WebExtension webExtension : builtins){
            if (webExtension.getExtension().equals(extension)){
                return webExtension;
            }
        }
        for (WebExtension webExtension : addons){
            if (webExtension.getExtension().equals(extension)){
                return webExtension;
            }
        }

        throw new NoSuchWebExtensionException("No WebExtension found for " + extension);
    }

    /**
     * Returns an immutable set of all internal web applications.
     *
     * @return set of installed internal web applications
     */
    @Override
    public Set<WebApp> getInternalWebApps()
    {
        return Collections.unmodifiableSet(internalWebApps);
    }

    /**
     * Enables the specified add-on.  This will update the web server settings.
     *
     * @param addOn the add-on to enable
     */
    @Override
    public void enableAddOn(AddOn addOn)
    {
        // Acts only on a DISABLED add-on: the enabled flag is saved first, then the context is
        // created, so the flag stays saved even if starting fails.
        if (addOn.getState() == WebApp.State.DISABLED){
            updateEnabled(addOn.getName(), true);
            createAndAddAddOn(addOn.getExtension());
            // Runs even when createAndAddAddOn fails, which on success also refreshes config
            // locations itself.
            ConfigLocationManagerFactory.create().updateConfigLocations();
        }
    }

    /**
     * Disables the specified add-on.  This will update the web server settings.
     *
     * @param addOn the add-on to disable
     */
    @Override
    public void disableAddOn(AddOn addOn)
    {
        // the passed add-on may be an old reference, so use the installed one with the same name
        for (AddOn internalAddon : getAddOns())
        {
            // If no installed add-on has this name, the reference passed in is used as it is.
            if (addOn.getName().equals(internalAddon.getName()))
            {
                addOn = internalAddon;
                break;
            }
        }

        if (addOn.getState() != WebApp.State.DISABLED){
            updateEnabled(addOn.getName(), false);
            ConfigLocationManagerFactory.create().disableAddonConfigLocation(addOn);
            // The cast requires installed add-ons to be AddOnImpl instances.
            StandardContext context = ((AddOnImpl)addOn).getContext();
            // The context is null when startup failed before setContext, so there is nothing to
            // stop or unload.
            if (context != null){
                stopContext(context);
                // unload the add-on's context
                context.getParent().removeChild(context);
                ((AddOnImpl) addOn).setContext(null);
            }
            addOn.setStartupErrorMessage(null);  // clear add-on error message

            // Removed from the set only after its context is unloaded, so the periodic listener
            // cannot restart it once it is disabled.
            addons.remove(addOn);

            // Metric registries are keyed by add-on name.
            MetricRegistryHelper.removeRegistry(addOn.getName());
        }

    }

    /**
     * Any LifecycleException is discarded, so callers go on with removal or restart regardless.
     */
    private void stopContext(StandardContext context){
        try
        {
            context.stop();
        }
        catch (LifecycleException e)
        {
        }
    }

    private void startContext(StandardContext context){
        try
        {
            context.start();
        }
        catch (LifecycleException e)
        {
        }
    }

    /**
     * A context that fails to stop is still sent a start.
     */
    private void restartContext(StandardContext context){
        stopContext(context);
        startContext(context);
    }

    /**
     * Removes the specified add-on.
     * This actually removes the file (or directory) from the filesystem.
     *
     * @param addOn the add-on to remove
     * @param removeData true to also remove data associated with the add-on
     */
    @Override
    public void removeAddOn(AddOn addOn, boolean removeData) throws IOException
    {
        // Disabling first stops and unloads the context before its source file and work
        // directories are deleted.
        disableAddOn(addOn);

        File sourceFile = addOn.getExtension().getSourceFile();
        CJFileUtils.delete(sourceFile);

        // remove the add-on's Tomcat work directories
        File scratchDir1 = new File(ROOT_SCRATCH_DIR1, addOn.getName());
        File scratchDir2 = new File(ROOT_SCRATCH_DIR2, addOn.getName());

        CJFileUtils.delete(scratchDir1);
        CJFileUtils.delete(scratchDir2);

        // The public, data and global directories go only when removeData is true; anything that
        // cannot be deleted now falls back to deletion on exit.
        if (removeData)
            CJFileUtils.deleteWithDeleteOnExitFallback(new File[] { addOn.getPublicDir(), addOn.getDataDir(), addOn.getGlobalDir() });
    }


    /**
     * Deploys the add-on in the specified file.
     * This needs to be either the .war file or else a directory (unpacked .war file).
     * It is an error to try to deploy a file not located in the add-ons directory.
     * It is expected that the specified file is already copied into the add-ons directory.
     *
     * @param warOrDir .war file, unpacked .war directory, or addon file to deploy
     * @throws IllegalArgumentException if the specified file is not in the add-ons directory
     */
    @Override
    public void deployAddOn(File warOrDir)
    {
        // A null result means the file is not in the add-ons directory, which is reported as an
        // IllegalArgumentException.
        Extension extension = extensionManager.createExtension(warOrDir);
        if (extension == null)
            throw new IllegalArgumentException("Cannot deploy add-on using "+warOrDir.getAbsolutePath()+" as it is not located in the add-ons directory");

        // The enabled flag is saved before the add-on starts, so it stays enabled in settings even
        // if startup fails.
        updateEnabled(extension.getName(), true);

        createAndAddAddOn(extension);
    }


    /**
     * @return The Root Context
     */
    @Override
    @NotNull
    public StandardContext getRootContext() {

        // extract internal web apps for "ROOT" context
        Set<WebApp> webApps = getInternalWebApps();

        // Matches the literal "root", the same value as ROOT_CONTEXT_NAME; a missing entry or a
        // null context ends in CJRuntimeException.
        for (WebApp webApp : webApps) {
            if ("root".equals(webApp.getName())) {

                StandardContext context = ((WebAppImpl) webApp).getContext();
                if (context != null) {
                    return context;
                }
            }
        }
        throw new CJRuntimeException("Can't find root context");

    }



    /**
     * Returns the web server settings manager so that settings are stored and retrieved by the user interface.
     *
     * @return the web server settings manager (not null)
     */
    @Override
    public WebserverSettingsManager getWebserverSettingsManager(){
        return webserverSettings;
    }

    /**
     * The in-memory setting is changed first; if writing the config fails, the error is logged and
     * the in-memory value is kept.
     */
    private void updateEnabled(String addOn, boolean enabled)
    {
        webserverSettings.setEnableAddon(addOn, enabled);
        try {
            webserverSettings.writeConfig();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            CJProduct.logFault("Error saving enabled state ("+(enabled? "enabled" : "disabled")+") for addOn \""+addOn+"\"", e);
        }
    }

    /**
     * Creates and starts all the existing built-ins.
     */
    private void startBuiltins()
    {
        Set<Extension> list = extensionManager.findBuiltins();
        for (Extension builtin : list) {
            createAndAddBuiltIn(builtin);
        }
    }

    private void startAddOns() {
        // Only add-ons whose names are listed as enabled in the settings are created.
        List<String> enabledAddons = webserverSettings.getEnabledAddons();
        Set<Extension> list = extensionManager.findAddons(enabledAddons);
        for (Extension addon : list) {
            createAndAddAddOn(addon);
        }
    }

    private void configureExtension(StandardContext context, File warOrDir) {
        // The second argument is true only when the file sits directly in the add-ons or built-ins
        // directory.
        WebXmlAnalyzer webXmlAnalyzer = new WebXmlAnalyzer(warOrDir, warOrDir.getParentFile().equals(addOnsDir) || warOrDir.getParentFile().equals(ExtensionManager.builtInsDir));
        tomcatWrapper.addAddOnContext(context, webXmlAnalyzer.usesFormAuthentication());
        // Only unpacked directories are reloadable, which also limits the periodic restart to
        // them.
        context.setReloadable(warOrDir.isDirectory());  // trigger an reload when Web extension class modification detected
    }

    /**
     * Normally the built-in is started immediately. When delayed start is enabled, only the
     * built-ins in forImmediateStart are started now, the others after startup.
     *
     * @param builtIn
     */
    private void createAndAddBuiltIn(Extension builtIn)
    {
        // The built-in is listed before its context is attempted, so one that fails still appears
        // with its error message.
        BuiltInImpl impl = new BuiltInImpl(builtIn);
        builtins.add(impl);

        if (useDelayedStartForBuiltins){
            decideImmediateOrDelayedStartBuiltinContext(impl);
        }else{
            startBuiltinContext(impl);
        }
    }

    private void decideImmediateOrDelayedStartBuiltinContext(BuiltInImpl impl){
        // With delayed start, a name such as "trendgraph" starts now; any other name is skipped
        // here and picked up by delayedStart because it stays DISABLED.
        if (forImmediateStart.contains(impl.getName())) {
            startBuiltinContext(impl);
        }  // else start in background after normal startup
    }

    private void startBuiltinContext(BuiltInImpl impl){
        Extension builtIn = impl.extension;
        try {
            // Authorization runs before any context is created, so an unauthorized built-in never
            // gets a context.
            checkBuiltinAuthorization(builtIn);
            // Built-in "trendgraph" gets the context name "_trendgraph", so it cannot clash with
            // an add-on of the same name.
            StandardContext context = tomcatWrapper.createExtensionContext("_"+impl.getName(), builtIn);  // builtins use "_" as a prefix in the context path
            impl.setContext(context);
            // The listener is registered before configureExtension hands the context to Tomcat, so
            // it sees the context's first start.
            registerLifecycleListener(context, impl);
            configureExtension(context, builtIn.getSourceFile());
        }
        catch (IOException e) {
            impl.setStartupErrorMessage("Error reading builtin");
            CJProduct.logFault("Error reading builtin", e);
        } catch (UnsupportedOperationException e) {
            // Other RuntimeExceptions are not caught here; they reach delayedStart's handler or
            // the constructor.
            impl.setStartupErrorMessage(e.getMessage());
        }
    }

    protected void checkBuiltinAuthorization(Extension builtIn) throws IOException {
        File sourceFile = builtIn.getSourceFile();

        // Unless the developer override is set, the source must be a regular file verified for the
        // BUILTIN authority; an unpacked directory therefore fails this check.
        if (!CJProduct.isDeveloperIgnoreOverride() && !(sourceFile.isFile() && SecuritySupport.getInstance().verifyAuthorized(Authority.BUILTIN, sourceFile))) {
            System.err.println("Builtin ("+sourceFile+") not authorized");
            throw new UnsupportedOperationException("Not authorized");
        }
        // License requirements are always checked as authorized for built-ins.
        builtIn.verifyLicenseRequirements(true);
    }

    private void createAndAddAddOn(Extension addOn)
    {
        AddOnImpl impl = new AddOnImpl(addOn);
        // Added before authorization, so a rejected add-on stays listed with its startup error
        // message.
        addons.add(impl);
        try {
            checkAddonAuthorization(addOn);
            StandardContext context = createAddOnContext(tomcatWrapper, addOn);
            impl.setContext(context);
            registerLifecycleListener(context, impl);
            configureExtension(context, addOn.getSourceFile());
            ConfigLocationManagerFactory.create().updateConfigLocations();
        }
        catch (IOException e) {
            impl.setStartupErrorMessage("Error reading addon");
            CJProduct.logFault("Error reading addon", e);
        }
        catch (UnsupportedOperationException e)
        {
            impl.setStartupErrorMessage(e.getMessage());
        }
        catch (RuntimeException e)
        {

            impl.setStartupErrorMessage(e.getMessage());
            CJProduct.logFault(e.getMessage(), e);
        }

    }

    @Override
    public void removeDriverApp(@NotNull File driverFile)
    {
        // Looks up the driver extension, then removes the first driver app with the same name; if
        // none matches, nothing happens.
        DriverExtension driverExtension = DriverAppManager.singleton.getDriverExtension(driverFile);

        for (WebApp app : driverWebApps)
        {
            if (app.getName().equals(driverExtension.getName()))
            {
                StandardContext context = ((WebExtensionImpl) app).getContext();
                stopContext(context);

                context.getParent().removeChild(context);
                ((WebExtensionImpl) app).setContext(null);

                driverWebApps.remove(app);
                // Returning right after the removal means the loop never continues over the
                // modified set.
                return;
            }
        }
    }

    @Override
    public void addDriverApp(@NotNull File driverFile) {
        DriverExtension driverExtension = DriverAppManager.singleton.getOrCreateDriverExtension(driverFile);

        WebExtensionImpl app = new WebExtensionImpl(driverExtension);

        // A driver app already in the set, by TreeSet comparison, is not created again.
        if (driverWebApps.contains(app))
            return;

        driverWebApps.add(app);
        try {
            StandardContext context = tomcatWrapper.createExtensionContext(driverExtension.getName(), driverExtension);
            context.addLifecycleListener(new LifecycleListener()
            {

                // The driver's servlet context is initialized during the CONFIGURE_START event,
                // while the context is being configured.
                public void lifecycleEvent(LifecycleEvent lifecycleEvent)
                {
                    // initialize the driver's servlet context while the context is being configured
                    if (Lifecycle.CONFIGURE_START_EVENT.equals(lifecycleEvent.getType()))
                    {
                        ServletContext servletContext = context.getServletContext();
                        DriverAppManager.singleton.initializeServletContext(driverExtension, servletContext);
                        System.out.println("Started driver app: "+driverExtension.getName());
                    }
                }
            });
            app.setContext(context);
            // The supplier reads the context's class loader each time it is called, not when it is
            // registered.
            driverExtension.setClassLoaderSupplier(() -> context.getLoader().getClassLoader());
            registerLifecycleListener(context, app);
            configureExtension(context, driverExtension.getSourceFile());
            ConfigLocationManagerFactory.create().updateConfigLocations();
        }
        catch (UnsupportedOperationException e) {
            app.setStartupErrorMessage(e.getMessage());
        }
        catch (RuntimeException e) {
            app.setStartupErrorMessage(e.getMessage());
            CJProduct.logFault(e.getMessage(), e);
        }
    }


    /**
     * Only files ending in ".addon" are checked for signatures, first for the ADDON authority and
     * then USER_SIGNED_ADDON; any other file stays unauthorized.
     */
    protected void checkAddonAuthorization(Extension addOn) throws IOException{
        File sourceFile = addOn.getSourceFile();
        boolean isAuthorized = false;
        UnSignedAddon selected = webserverSettings.getSelectUnSignedAddon();

        if (sourceFile.getName().endsWith(".addon")){
            SecuritySupport securitySupport = SecuritySupport.getInstance();
            isAuthorized = securitySupport.verifyAuthorized(Authority.ADDON, sourceFile);
            if (!isAuthorized){
                isAuthorized = securitySupport.verifyAuthorized(Authority.USER_SIGNED_ADDON, sourceFile);
            }
        }

        // Under blockunsignedaddon an unauthorized add-on, such as a .war file, is audit-logged
        // and rejected; under any other setting it still starts.
        if (selected == UnSignedAddon.blockunsignedaddon){
            if (!isAuthorized) {
                AuditLog.logComment(null, null, "Cannot start ("+sourceFile+") " + ADDON_NOT_SIGNED, "");
                throw new UnsupportedOperationException(ADDON_NOT_SIGNED);
            }
        }

        // The signature result is passed on, so license checks can treat signed and unsigned
        // add-ons differently.
        addOn.verifyLicenseRequirements(isAuthorized);
    }

    private StandardContext createAddOnContext(TomcatWrapper factory, Extension addOn)
    {
        return factory.createExtensionContext(addOn.getName(), addOn);
    }

    /**
     * Contexts that are not reloadable are left alone, and the cast requires every element to be a
     * WebAppImpl.
     */
    private void restartStoppedOrFailedReloadableWebApps(Collection<? extends WebApp> webApps)
    {
        for (WebApp webApp : webApps) {
            // bring failed or stopped reloadable web apps back into a running state
            WebApp.State state = webApp.getState();
            if (state == WebApp.State.FAILED || state == WebApp.State.STOPPED) {
                StandardContext implContext = ((WebAppImpl) webApp).getContext();
                if (implContext != null && implContext.getReloadable()) {
                    restartContext(implContext);
                }
            }
        }
    }

    private void addInternal(String name, StandardContext context, boolean autoReloadInternalWebapps)
    {
        // A null context is ignored, so no internal web app is recorded for it.
        if (context != null) {
            internalWebApps.add(new WebAppImpl(name, context));

            // Reloading of internal apps follows the constructor flag, unlike extensions, whose
            // reloading depends on being a directory.
            context.setReloadable(autoReloadInternalWebapps);

            if (name.equals(ROOT_CONTEXT_NAME)){
                context.addLifecycleListener(new LifecycleListener()
                {
                    public void lifecycleEvent(LifecycleEvent lifecycleEvent)
                    {
                        // Each PERIODIC_EVENT from the root context scans built-ins and add-ons;
                        // driver apps are not included.
                        if (Lifecycle.PERIODIC_EVENT.equals(lifecycleEvent.getType()))
                        {
                            restartStoppedOrFailedReloadableWebApps(builtins);
                            restartStoppedOrFailedReloadableWebApps(addons);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ties an extension's context lifecycle to ExtensionManager notifications, which are skipped
     * while the extension has a startup error message.
     */
    private void registerLifecycleListener(final StandardContext context, final WebExtensionImpl webExtension)
    {
        context.addLifecycleListener(new LifecycleListener()
        {
            public void lifecycleEvent(LifecycleEvent lifecycleEvent)
            {
                if (Lifecycle.AFTER_START_EVENT.equals(lifecycleEvent.getType()))
                {
                    if (webExtension.getStartupErrorMessage() == null)
                    {
                        // extension started
                        ExtensionManager.extensionStarted(webExtension);
                    }
                    else
                    {
                        // A context that starts while an error message is set is stopped right
                        // away, and because of that message its stop is not reported.
                        stopContext(context);
                    }
                }
                else if (Lifecycle.BEFORE_STOP_EVENT.equals(lifecycleEvent.getType()))
                {
                    if (webExtension.getStartupErrorMessage() == null)
                    {
                        // extension stopping
                        ExtensionManager.extensionStopping(webExtension);
                    }
                }
            }
        });
    }

    /**
     * Starts an extension with no authorization, license or WebXmlAnalyzer checks; the result is
     * not added to any set and uses no form authentication.
     */
    @Override
    public WebExtension startExtensionForTesting(Extension extension)
    {
        WebExtensionImpl impl;
        StandardContext context;
        if (extension.getType() == Extension.Type.addon){
            impl = new AddOnImpl(extension);
            context = tomcatWrapper.createExtensionContext(extension.getName(), extension);
        }else if (extension.getType() == Extension.Type.builtin){
            impl = new BuiltInImpl(extension);
            // Built-ins get the same "_" context-name prefix as in startBuiltinContext.
            context = tomcatWrapper.createExtensionContext("_"+extension.getName(), extension);
        }else{
            throw new IllegalArgumentException("Unsupport type of extension");
        }

        impl.setContext(context);
        registerLifecycleListener(context, impl);
        tomcatWrapper.addAddOnContext(context, false);
        return impl;
    }

    protected Service getServiceForTestingONLY() {
        return tomcatWrapper.getServiceForTestingONLY();
    }

}
