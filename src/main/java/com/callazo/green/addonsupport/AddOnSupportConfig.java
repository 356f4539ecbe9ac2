/*
 * Spring configuration that supplies add-on metadata beans: one singleton licensed-features
 * checker and several prototype AddOnInfoInternal lookups. Most lookups resolve an Extension,
 * either from a class loader through ExtensionManager or passed in directly. They then go through
 * one synchronized identity map, so every request for the same Extension object returns the same
 * AddOnInfoImpl even though the beans are prototype-scoped. Only addOnInfoNamed skips the map and
 * builds a fresh info around a placeholder extension.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.addonsupport.impl.AddOnInfoImpl;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class AddOnSupportConfig {
    @Bean
    @Scope("singleton")
    public LicensedFeaturesInternal licensedFeaturesInternal(){
        return new LicensedFeaturesImpl();

    }

    @Bean
    @Scope("prototype")
    public AddOnInfo addOnInfo() {
        // Resolved on each request from the calling thread's context class loader, so the result
        // depends on which add-on's code is running when the bean is fetched.
        return findAddOnInfoFor(Thread.currentThread().getContextClassLoader());
    }

    @Bean
    @Scope("prototype")
    public AddOnInfoInternal addOnInfoInternal() {
        return findAddOnInfoFor(Thread.currentThread().getContextClassLoader());
    }

    @Bean
    @Scope("prototype")
    public AddOnInfoInternal addOnInfoFrom(Extension extension){
        return findAddOnInfoFor(extension);
    }

    @Bean
    @Scope("prototype")
    public AddOnInfoInternal addOnInfoNamed(final String name){
        // Not cached: each call wraps a new placeholder extension named by the argument, with
        // empty version, vendor and text fields, null license data and no-op closable handling.
        return new AddOnInfoImpl(new Extension() {
            @Override
            public Type getType() {
                return Extension.Type.addon;
            }

            public File getSourceFile() {
                return new File(name);
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getVersion() {
                return "";
            }

            @Override
            public String getDisplayName() {
                return "";
            }

            @Override
            public String getDescription() {
                return "";
            }

            @Override
            public String getVendor() {
                return "";
            }

            public Element getElement(String s){
                return null;
            }

            public void verifyLicenseRequirements(boolean b) {

            }

            @Override
            public Properties getLicenseProperties() {
                return null;
            }

            public String getLicenseId() {
                return null;
            }

            @Override
            public int compareTo(Extension extension) {
                // Orders by name only, so this placeholder sorts among real extensions by their
                // names.
                return name.compareTo(extension.getName());
            }

            public List<String> getSupportedApplications() {
                return Collections.emptyList();
            }

            @Override
            public void registerAutoClosable(@NotNull AutoCloseable closeable) {}

            @Override
            public void unregisterAutoClosable(@NotNull AutoCloseable closeable) {}

            @Override
            public void closeRegisteredAutoClosables() {}
        });
    }

    @Bean
    @Scope("prototype")
    public AddOnInfoInternal addOnInfoFor(ClassLoader loader){
        return findAddOnInfoFor(loader);
    }

    private AddOnInfoInternal findAddOnInfoFor(ClassLoader loader) {
        Extension extension = ExtensionManager.determineExtension(loader);
        return findAddOnInfoFor(extension);
    }

    /**
     * Keyed by object identity, not equals, so two distinct Extension objects with the same name
     * get separate infos; nothing here removes entries.
     */
    private final Map<Extension, AddOnInfoImpl> addOnInfoMap = new IdentityHashMap<>();

    private AddOnInfoInternal findAddOnInfoFor(Extension extension) {
        // Locking the map makes the get-then-put atomic, so concurrent first requests for one
        // extension cannot create two infos.
        synchronized (addOnInfoMap) {
            AddOnInfoImpl info = addOnInfoMap.get(extension);
            if (info == null) {
                info = new AddOnInfoImpl(extension);
                addOnInfoMap.put(extension, info);
            }
            return info;
        }
    }
}
