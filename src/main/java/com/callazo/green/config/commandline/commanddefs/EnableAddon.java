/*
 * Turns on one named addon in the webserver settings loaded through CommandLineHelper and writes
 * the settings back. A configuration write failure is only logged as a fault, so the action still
 * returns null. Errors from loading or setting the value do propagate.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.webserver.WebserverSettingsManager;

public class EnableAddon
{

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> enableAddonAction = (String[] args, BaseOpts opts) -> {
        enableAddon(opts.getOptionValue("addon"));

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getEnableAddonlamdba()
    {
        return enableAddonAction;
    }

    void enableAddon(String addonName) throws Exception
    {
        WebserverSettingsManager webserverSettings = CommandLineHelper.loadConfigurationData();
        // Fixed at true, so the fault message below always reads "enabled".
        final boolean enabled = true;

        webserverSettings.setEnableAddon(addonName, enabled);

        try {
            // The change lives only in memory until this write succeeds.
            webserverSettings.writeConfig();
        }
        catch (AbstractSettingsManager.CJConfigurationException e) {
            CJProduct.logFault("Error saving enabled state (" + (enabled ? "enabled" : "disabled") + ") for addOn \"" + addonName + "\"", e);
        }
    }
}
