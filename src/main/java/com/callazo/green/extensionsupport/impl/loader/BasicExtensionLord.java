/*
 * Manages extensions for one provider type. The constructor registers a SimpleExtensionManager,
 * fetches the provider list for the given info-XML element and provider class, and initializes
 * security support on the add-ons directory. initialize starts built-ins that pass signature
 * checks, then enabled add-ons that pass authorization, then instantiates objects from every
 * provider through a loader from the factory, and finally notifies the optional listener.
 * ExtensionEnabler stores the enabled add-on names and whether unsigned add-ons are allowed;
 * ExtensionLordAssistant supplies the static manager, security and developer-override services.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.SimpleExtension;
import com.callazo.green.extensionsupport.SimpleExtensionManager;
import com.callazo.green.extensionsupport.impl.loader.initialization.InitializationCompleteListener;
import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicExtensionLord<ProviderType, ExtensionResult>
{
    /**
     * Holds the objects produced by the last initialize; it is cleared and refilled each time, so
     * repeated calls replace the contents rather than append to them.
     */
    private final List<? extends ExtensionResult> loadedAddOns= new ArrayList<>();

    private final SimpleExtensionManager extensionManager;
    protected final ExtensionProviderList<ProviderType> extensionProviderList;
    private final ExtensionLoaderFactory<ProviderType, ExtensionResult> extensionLoaderFactory;
    private final ExtensionEnabler extensionEnabler;
    private final ExtensionLordAssistant extensionLordAssistant;
    @Nullable
    private final InitializationCompleteListener initializationCompleteListener;

    public BasicExtensionLord(@NotNull String classesDirectoryNameInsideAddOn,
                              @NotNull Class<ProviderType> providerClass,
                              @NotNull String InfoXmlElementNameThatSpecifiesProviderClasspath,
                              @NotNull ExtensionLoaderFactory<ProviderType, ExtensionResult> extensionLoaderFactory,
                              @NotNull ExtensionEnabler extensionEnabler,
                              @Nullable InitializationCompleteListener initializationCompleteListener)
    {
        this(classesDirectoryNameInsideAddOn, providerClass, InfoXmlElementNameThatSpecifiesProviderClasspath,
             extensionLoaderFactory, extensionEnabler, new ExtensionLordAssistant(), initializationCompleteListener);
    }

    /**
     * Package-private variant that takes the assistant directly, so the static services it wraps
     * can be substituted.
     */
    BasicExtensionLord(@NotNull String classesDirectoryNameInsideAddOn,
                       @NotNull Class<ProviderType> providerClass,
                       @NotNull String InfoXmlElementNameThatSpecifiesProviderClasspath,
                       @NotNull ExtensionLoaderFactory<ProviderType, ExtensionResult> extensionLoaderFactory,
                       @NotNull ExtensionEnabler extensionEnabler,
                       @NotNull ExtensionLordAssistant extensionLordAssistant,
                       @Nullable InitializationCompleteListener initializationCompleteListener)
    {
        this.extensionLoaderFactory= extensionLoaderFactory;
        this.extensionEnabler= extensionEnabler;
        this.extensionLordAssistant = extensionLordAssistant;
        this.initializationCompleteListener = initializationCompleteListener;

        extensionManager = extensionLordAssistant.registerManager(new SimpleExtensionManager(classesDirectoryNameInsideAddOn));
        extensionProviderList= extensionLordAssistant.getProviderList(InfoXmlElementNameThatSpecifiesProviderClasspath, providerClass);

        initializeAddonPermissions();
    }

    private void initializeAddonPermissions()
    {
        extensionLordAssistant.getSecuritySupport().init(ExtensionManager.addOnsDir);
    }

    /**
     * Extensions are started before providers are loaded, and the listener is notified last, after
     * loadedAddOns has been filled.
     */
    public void initialize() {
        startAllExtensions();
        loadAddOns();
        notifyInitializationComplete(initializationCompleteListener);
    }

    private void notifyInitializationComplete(InitializationCompleteListener initializationCompleteListener) {
        if(initializationCompleteListener != null){
            initializationCompleteListener.initializationComplete();
        }
    }

    private void startAllExtensions()
    {
        // Built-ins are started before enabled add-ons, in the order kept by getLegalBuiltIns.
        extensionManager.startExtensions(getLegalBuiltIns());
        extensionManager.startExtensions(getEnabledExtensions());
    }

    private void loadAddOns()
    {
        loadedAddOns.clear();
        loadedAddOns.addAll(instantiateAddOnObjects());
    }

    /**
     * Each provider gets its own loadExtension call on a single loader; a failing provider
     * contributes an empty list, so the remaining providers still load.
     */
    protected List instantiateAddOnObjects()
    {
        AbstractExtensionLoader<ProviderType, ExtensionResult> extensionLoader= extensionLoaderFactory.create();
        List extensionResults= new ArrayList<>();
        for (ProviderType provider : extensionProviderList)
        {
            List results= extensionLoader.loadExtension(provider, extensionProviderList);
            extensionResults.addAll(results);
        }
        return extensionResults;
    }

    public void stopAllExtensions()
    {
        // Only extensions this manager started are stopped.
        extensionManager.stopExtensions(extensionManager.getMyStartedExtensions());
    }


    public String getDescriptionAndExtensionName(String name)
    {
        if (isABuiltInAddOnName(name))
            return "Built-in '"+name+"'";
        else
            return "Add-on '"+name+"'";
    }

    /**
     * Names beginning with an underscore count as built-ins, so "_core" gives "Built-in '_core'"
     * and "core" gives "Add-on 'core'".
     */
    private boolean isABuiltInAddOnName(String name)
    {
        return name.startsWith("_");
    }

    /**
     * Resolves the enabled names through the manager and keeps only add-ons that pass
     * checkAddonAuthorization; names with no matching add-on drop out here.
     */
    public Set<Extension> getEnabledExtensions()
    {
        final Set<String> enabledExtensions = extensionEnabler.getEnabledExtensions();
        final boolean allowsUnsigned = extensionEnabler.allowsUnsignedAddons();
        return extensionManager.findAddons(enabledExtensions)
                .stream()
                .filter(e -> checkAddonAuthorization(e, allowsUnsigned))
                .collect(Collectors.toSet());
    }

    private boolean checkAddonAuthorization(Extension extension, boolean allowsUnsigned)
    {
        // When unsigned add-ons are allowed, no signature check is done at all.
        if (allowsUnsigned)
            return true;

        final File sourceFile = extension.getSourceFile();
        boolean isAuthorized = isAddonAuthorized(sourceFile);
        if (!isAuthorized)
        {
            System.err.println("Addon ("+sourceFile+") is not signed.");
            return false;
        }
        return true;
    }

    private boolean isAddonAuthorized(File sourceFile)
    {
        // Anything not named "*.addon", such as an unpacked directory, is rejected before any
        // signature check.
        if (!sourceFile.getName().endsWith(".addon"))
            return false;

        try
        {
            final SecuritySupport securitySupport = extensionLordAssistant.getSecuritySupport();
            // Tries the ADDON authority first and accepts a user-signed add-on as a fallback; any
            // exception from either check counts as unauthorized.
            if (securitySupport.verifyAuthorized(Authority.ADDON, sourceFile))
                return true;
            return securitySupport.verifyAuthorized(Authority.USER_SIGNED_ADDON, sourceFile);
        }
        catch (Exception e)
        {
            System.err.println("Addon ("+sourceFile+") not authorized");
            return false;
        }
    }

    /**
     * Replaces the enabled set with the given names plus any enabled names the manager cannot
     * currently find, so records for add-ons that are absent survive. Example: with enabled {a, x}
     * where x is not found, calling with {b} stores {b, x}.
     */
    public void recordExtensionsAsEnabled(Set<Extension> extensions)
    {
        final Set<String> extensionNames = getExtensionNames(extensions);
        Set<String> unsupportedEnabledExtensions = getUnsupportedEnabledExtensions();
        extensionNames.addAll(unsupportedEnabledExtensions);
        extensionEnabler.enableExtensions(extensionNames);
    }

    private Set<String> getUnsupportedEnabledExtensions()
    {
        Set<String> enabledExtensions = extensionEnabler.getEnabledExtensions();
        Set<String> supportedExtensions = getExtensionNames(extensionManager.findAddons(enabledExtensions));
        return enabledExtensions.stream()
                .filter(extensionName -> !supportedExtensions.contains(extensionName))
                .collect(Collectors.toSet());
    }

    private Set<String> getExtensionNames(Set<Extension> extensions)
    {
        return extensions.stream().map(Extension::getName).collect(Collectors.toSet());
    }

    public Set<ExtensionStatus> findEnabledAndDisabledExtensions()
    {
        final Set<ExtensionStatus> info = new HashSet<>();
        // Each add-on from findAddons(null) is marked enabled only if it is also in the authorized
        // enabled set, so when unsigned add-ons are not allowed, an enabled but unsigned add-on is
        // reported as disabled.
        Set<Extension> allAddons = extensionManager.findAddons(null);
        Set<Extension> enabledAddOns = getEnabledExtensions();
        for (Extension extension : allAddons)
        {
            boolean isEnabled = enabledAddOns.contains(extension);
            info.add(new ExtensionStatus(extension, isEnabled));
        }
        return info;
    }

    private Set<Extension> getLegalBuiltIns()
    {
        Set<Extension> allBuiltins = extensionManager.findBuiltins();

        // LinkedHashSet keeps the order that findBuiltins returned, which becomes the start order.
        Set<Extension> signedBuiltIns= new LinkedHashSet<>();
        for (Extension builtin : allBuiltins)
        {
            if (isBuiltinAuthorized(builtin))
                signedBuiltIns.add(builtin);
        }

        return signedBuiltIns;
    }

    private boolean isBuiltinAuthorized(Extension builtIn)
    {
        // The developer override and a source that is not a regular file, such as a directory,
        // both skip the signature check and count as authorized.
        if (extensionLordAssistant.isDeveloperIgnoreOverride())
            return true;
        File sourceFile= builtIn.getSourceFile();
        if (!sourceFile.isFile())
            return true;
        try
        {
            return extensionLordAssistant.getSecuritySupport().verifyAuthorized(Authority.BUILTIN, sourceFile);
        }
        catch (IOException e)
        {
            System.err.println("Builtin ("+sourceFile+") not authorized");
            return false;
        }
    }

    public void enableExtensionImmediately(Extension extension)
    {
        // The extension is started only when none with the same type and name is already started,
        // so repeated calls do not start it twice.
        if (extensionLordAssistant.getStartedExtension(extension.getType(), extension.getName()) == null)
            extensionManager.startExtensions(Collections.singletonList(extension));
    }

    public void disableExtensionImmediately(Extension extension) throws Exception
    {
        SimpleExtension simpleExtension;
        // stopExtension takes a SimpleExtension, so other Extension implementations are first
        // wrapped by the manager.
        if (extension instanceof SimpleExtension)
            simpleExtension = (SimpleExtension) extension;
        else
            simpleExtension = extensionManager.createSimpleExtension(extension);
        extensionManager.stopExtension(simpleExtension);
    }
}
