/*
 * Turns each discovered LogicAddOn provider into exactly one LogicAddOnInfo. Before wrapping, it
 * initializes the provider with the LogicSystem passed to the constructor.
 */
package com.callazo.logicbuilder.extension;

import com.callazo.addonsupport.logicbuilder.LogicAddOn;
import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.impl.loader.AbstractExtensionLoader;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LogicBuilderExtensionLoader extends AbstractExtensionLoader<LogicAddOn, LogicAddOnInfo>
{

    private LogicSystem logicSystem;

    public LogicBuilderExtensionLoader(LogicSystem logicSystem)
    {
        this.logicSystem = logicSystem;
    }

    @NotNull
    @Override
    protected List<? extends LogicAddOnInfo> extractProvidedObjects(LogicAddOn provider,
                                                                   ExtensionProviderList<LogicAddOn> extensionProviderList)
    {
        // Initialization comes before wrapping, so the returned info always holds an add-on
        // already bound to this loader's LogicSystem.
        provider.initialize(logicSystem);
        // Each provider yields one info, and Arrays.asList returns a fixed-size list.
        return Arrays.asList(new LogicAddOnInfo(provider));
    }
}
