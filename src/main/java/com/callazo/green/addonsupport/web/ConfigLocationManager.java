/*
 * Contract for refreshing configuration locations, exposing the ConfigLocationPageProvider list,
 * and disabling the configuration location of one add-on.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.web.pages.ConfigLocationPageProvider;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.webserver.AddOn;

public interface ConfigLocationManager
{
    void updateConfigLocations();
    ExtensionProviderList<ConfigLocationPageProvider> getList();

    void disableAddonConfigLocation(AddOn addon);
}
