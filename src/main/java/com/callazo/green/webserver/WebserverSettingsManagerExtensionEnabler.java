/*
 * Connects the extension loader's enable and unsigned-add-on queries to the webserver's stored
 * settings. Each method builds a fresh WebserverSettingsManager, loads the config, then reads or
 * writes the add-on list, so no state is kept between calls. Configuration errors are logged, not
 * thrown.
 */
package com.callazo.green.webserver;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.impl.loader.ExtensionEnabler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Manages which extensions are explicitly enabled or disabled.
 */
public class WebserverSettingsManagerExtensionEnabler implements ExtensionEnabler
{
    @Override
    public Set<String> getEnabledExtensions()
    {
        final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
        try
        {
            webserverSettingsManager.loadConfig();
        }
        catch (AbstractSettingsManager.CJConfigurationException e)
        {
            CJProduct.logFault("Failed to read enabled add-ons", e);
        }

        // The LinkedHashSet keeps the stored list order and drops duplicate names. If loading
        // failed, this returns whatever list the fresh manager holds.
        return new LinkedHashSet<>(webserverSettingsManager.getEnabledAddons());
    }

    @Override
    public void enableExtensions(Set<String> extsions)
    {
        final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
        try
        {
            webserverSettingsManager.loadConfig();
            // Loading first means the write starts from the stored settings. Because all three
            // steps share one try, a failed load skips the write.
            webserverSettingsManager.setEnabledAddons(new ArrayList<>(extsions));
            webserverSettingsManager.writeConfig();
        }
        catch (AbstractSettingsManager.CJConfigurationException e)
        {
            CJProduct.logFault("Failed to set enabled add-ons", e);
        }
    }

    @Override
    public boolean allowsUnsignedAddons()
    {
        final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
        try {
            webserverSettingsManager.loadConfig();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            CJProduct.logFault("Failed to read add-on settings", e);
        }
        // This is true only when the stored choice is allowunsignedaddon.
        return webserverSettingsManager.getSelectUnSignedAddon() == UnSignedAddon.allowunsignedaddon;
    }
}
