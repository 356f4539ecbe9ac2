/*
 * Configures the base extension lord for the logic builder with the "logicbuilder" name, the
 * LogicAddOn type and the "logic-addon-provider" key. It also supplies a loader factory bound to
 * the LogicSystem, a webserver-settings enabler and a shared-API completion listener. The static
 * initialize must run before getInstance, which returns null until then; a second call replaces
 * the held instance.
 */
package com.callazo.logicbuilder.extension;

import com.callazo.addonsupport.logicbuilder.LogicAddOn;
import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.green.addonsupport.impl.shared.extension.SharedApiInitializationCompleteListener;
import com.callazo.green.extensionsupport.impl.loader.BasicExtensionLord;
import com.callazo.green.webserver.WebserverSettingsManagerExtensionEnabler;

public class LogicBuilderExtensionLord extends BasicExtensionLord<LogicAddOn, LogicAddOnInfo>
{
    private static LogicBuilderExtensionLord instance;

    private LogicSystem logicSystem;

    public LogicBuilderExtensionLord(LogicSystem logicSystem)
    {
        super(
                "logicbuilder",
                LogicAddOn.class,
                "logic-addon-provider",
                new LogicBuilderExtensionLoaderFactory(logicSystem),
                new WebserverSettingsManagerExtensionEnabler(),
                new SharedApiInitializationCompleteListener()
        );
        this.logicSystem = logicSystem;
    }

    public static void initialize(LogicSystem logicSystem)
    {
        // The instance is stored before initialize() runs, so getInstance already returns it
        // during that call.
        instance = new LogicBuilderExtensionLord(logicSystem);
        instance.initialize();
    }

    public LogicSystem getLogicSystem()
    {
        return logicSystem;
    }

    public static LogicBuilderExtensionLord getInstance()
    {
        return instance;
    }
}
