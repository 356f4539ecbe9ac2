/*
 * Creates a fresh ExtensionLoader on each call. Each loader shares the initializer singleton's
 * specification and definition factories, takes a class-to-control map from
 * ViewBuilderExtensionLord, and gets a new upgrade specification factory.
 */
package com.callazo.viewbuilder.extension;

import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeBuilderFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeSpecificationFactory;
import com.callazo.green.addonsupport.viewbuilder.control.ControlProvider;
import com.callazo.green.extensionsupport.impl.loader.AbstractExtensionLoader;
import com.callazo.green.extensionsupport.impl.loader.ExtensionLoaderFactory;

public class ViewBuilderExtensionLoaderFactory implements ExtensionLoaderFactory<ControlProvider, ExtensionControlInfo>{

    @Override
    public AbstractExtensionLoader<ControlProvider, ExtensionControlInfo> create() {
        ViewBuilderExtensionInitializer instance = ViewBuilderExtensionInitializer.getInstance();
        return new ExtensionLoader(instance.getSpecificationFactory(),
                        instance.getControlDefinitionFactory(),
                ViewBuilderExtensionLord.getInstance().repopulateClassToControlMap(),
                new StandardUpgradeSpecificationFactory(new StandardUpgradeBuilderFactory()));
    }
}
