/*
 * Chooses the web authentication provider from the command line. The list option takes precedence
 * and only prints provider names. Otherwise the provider value "default" reverts to the default
 * provider, and any other value is handed to EnableAuthenticator. When that returns true, the
 * add-on of the same name is also marked enabled in the webserver settings. The lambda always
 * returns null.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.upgrade.EnableAuthenticator;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;

public class SetAuthenticator
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> enableAuthenticatorLambda = (args, opts) ->
    {
        String providerName = opts.getOptionValue("provider");

        boolean list = opts.hasOption("list");
        if(list)
            listValidAuthenticators();
        else if("default".equals(providerName))
        {
            AuthenticationManager manager = new AuthenticationManager();
            try
            {
                // A null provider is what selects the default here; an IOException is logged as a
                // fault and not rethrown.
                manager.activateProvider(null);
            }
            catch (IOException e)
            {
                CJProduct.logFault("Error reverting to default provider. Use Sitebuilder to revert to Default Authentication Provider. " + e.getMessage());
            }
        }
        else if(new EnableAuthenticator().enableAuthenticatorByName(providerName))
            enableAddon(providerName);
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getEnableAuthenticatorLambda() { return enableAuthenticatorLambda; }

    void enableAddon(String addonName) throws Exception
    {
        WebserverSettingsManager webserverSettings = CommandLineHelper.loadConfigurationData();
        boolean enabled = true;

        webserverSettings.setEnableAddon(addonName, enabled);

        try
        {
            webserverSettings.writeConfig();
        }
        catch (AbstractSettingsManager.CJConfigurationException e)
        {
            // Only a configuration exception from writing is caught and logged; failures while
            // loading the settings propagate to the caller. Since enabled is always true here, the
            // message always reads enabled.
            CJProduct.logFault("Error saving enabled state (" + (enabled?"enabled":"disabled") + ") for addOn \"" + addonName + "\"", e);
        }
    }

    void listValidAuthenticators()
    {
        AuthenticationManager authenticationManager = new AuthenticationManager();
        for (Extension extension : authenticationManager.findWebOperatorProviders())
        {
            System.out.println(extension.getName());
        }
    }

}
