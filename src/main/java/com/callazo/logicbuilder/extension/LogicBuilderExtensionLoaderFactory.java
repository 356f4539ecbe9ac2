/*
 * Creates LogicBuilderExtensionLoader instances that share the LogicSystem given here, so every
 * loader initializes add-ons against that same system.
 */
package com.callazo.logicbuilder.extension;

import com.callazo.addonsupport.logicbuilder.LogicAddOn;
import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.green.extensionsupport.impl.loader.AbstractExtensionLoader;
import com.callazo.green.extensionsupport.impl.loader.ExtensionLoaderFactory;

public class LogicBuilderExtensionLoaderFactory implements ExtensionLoaderFactory<LogicAddOn, LogicAddOnInfo>
{
    private LogicSystem logicSystem;

    public LogicBuilderExtensionLoaderFactory(LogicSystem logicSystem)
    {
        this.logicSystem = logicSystem;
    }

    @Override
    public AbstractExtensionLoader<LogicAddOn, LogicAddOnInfo> create()
    {
        // Returns a new loader on each call; loaders share only the LogicSystem reference.
        return new LogicBuilderExtensionLoader(logicSystem);
    }
}
