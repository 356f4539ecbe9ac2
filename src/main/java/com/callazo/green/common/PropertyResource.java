/*
 * Looks up text in named, locale-specific property bundles by forwarding every call to an
 * implementation obtained from the application context. Each public constructor fetches its own
 * delegate bean and passes its locale, bundle name and options through, and the instance methods
 * simply call the same method on that bean. The static cache operations instead go through one
 * shared instance. That instance is fetched lazily on first use, kept in an atomic reference, and
 * reached through the protected hook methods that the implementation overrides.
 */
package com.callazo.green.common;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p> Look up items in property files.</p>
 */
public class PropertyResource {
    // Some standard property bundle names.
    public static final String MAIN = "main";
    public static final String STATICTEXT = "StaticText";
    /**
     * Names the same bundle as MAIN.
     */
    public static final String SYSTEM = "main";
    public static final String TIMEZONE = "TimeZone";
    public static final String LINUXTIMEZONE = "LinuxTimeZone";
    public static final String BUTTONTEXT = "ButtonText";
    public static final String HOVERTEXT = "HoverText";
    public static final String SMALLTEXT = "SmallText";
    public static final String DIALOG = "DialogText";
    public static final String MESSAGE_LANGUAGE = "MessageLanguageResource";
    public static final String DATABASE = "database";
    public static final String CORE = "core";
    public static final String NETWORK_MESSAGES = "network-messages";

    public static final String SEMANTICS = "semantics";

    /**
     * Set only by the public constructors. An instance made through the protected constructor
     * keeps it null, so its forwarding methods work only where a subclass overrides them.
     */
    private PropertyResource delegate = null;
    /**
     * Shared instance used by the static methods, separate from any per-instance delegate.
     */
    private static AtomicReference<PropertyResource> delegateRef = new AtomicReference<PropertyResource>();

    private static PropertyResource ensureDelegate(){
        PropertyResource localDelegate = delegateRef.get();
        if(localDelegate != null)return localDelegate;

        // If several threads race here, compareAndSet keeps the first bean stored. A bean fetched
        // by a losing thread is dropped, and the stored one is read back.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource"));

        return delegateRef.get();
    }

    /*
     *  No default property file here; the public
     *  constructors require one to be specified.
     */
    protected PropertyResource() {
    }

    /**
     * Constructor to create a PropertyResource
     *
     * @param currentLocale Locale to use as context
     */
    public PropertyResource(Locale currentLocale, String propertyFilename) {
        // Each public constructor requests its own named bean from the factory and passes along
        // all of its arguments; whether the result is new or shared is up to the factory.
        delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource2", currentLocale, propertyFilename);
    }

    /**
     * Constructor to create a PropertyResource with a PropertyClassLoader
     *
     * @param currentLocale Locale to use as context
     */
    public PropertyResource(Locale currentLocale, String propertyFilename, PropertyClassLoader loader) {
        delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource3", currentLocale, propertyFilename, loader);
    }

    /**
     * Constructor to create a PropertyResource with a PropertyClassLoader
     *
     * @param currentLocale Locale to use as context
     */
    public PropertyResource(Locale currentLocale, final String propertyFilename, final PropertyClassLoader loader, boolean removeIt) {
        delegate = ApplicationContextFactory.getBean(PropertyResource.class, "propertyResource4", currentLocale, propertyFilename, loader, removeIt);
    }

    private void getBundle(boolean removeBeforeGet) {
        delegate.getBundle(removeBeforeGet);
    }

    public boolean hasKey(String key) {
        return delegate.hasKey(key);
    }

    public String lookup(String key) {
        return delegate.lookup(key);
    }

    /**
     * A call with exactly one extra argument, such as lookup("k", 5), picks this overload over the
     * varargs one.
     */
    public String lookup(String key, Object param) {
        return delegate.lookup(key, param);
    }

    public String lookup(String key, Object... params) {
        return delegate.lookup(key, params);
    }

    public boolean isDefault() {
        return delegate.isDefault();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getCountry() {
        return delegate.getCountry();
    }

    public String getLanguage() {
        return delegate.getLanguage();
    }

    public Locale getLocale() {
        return delegate.getLocale();
    }

    public Enumeration getKeys() {
        return delegate.getKeys();
    }

    public Enumeration getKeysByOrderInFile() {
        return delegate.getKeysByOrderInFile();
    }

    public boolean hasBundle() {
        return delegate.hasBundle();
    }

    // Hooks overridden by the delegate implementation.

    protected void clearAllBundles_(){
    }

    protected void clearBundle_(String bundleName){
    }

    /**
     * These defaults do nothing or return null, so the static methods below have an effect only
     * when the shared bean overrides them.
     */
    protected String lookupSmallText_(Locale locale, String key) {
        return null;
    }

    /**
     * Each static entry point resolves the shared delegate first, so the first call to any of them
     * triggers the bean lookup.
     */
    public static void clearAllBundles() {
        ensureDelegate().clearAllBundles_();
    }

    public static void clearBundle(String bundleName) {
        ensureDelegate().clearBundle_(bundleName);
    }

    public static String lookupSmallText(Locale locale, String key) {
        return ensureDelegate().lookupSmallText_(locale, key);
    }

}
