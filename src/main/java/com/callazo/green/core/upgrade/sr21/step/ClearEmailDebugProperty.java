/*
 * Writes email.debug.mode with the literal value "java.null" into system.properties in the system
 * directory, then reports progress. An IOException is only reported, so the upgrade carries on.
 */
package com.callazo.green.core.upgrade.sr21.step;

import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ClearEmailDebugProperty implements Step
{
    @Override
    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        File systemProperties = new File(Core.getSystemDirectory(), "system.properties");
        try {
            makeTheChange(systemProperties);
            uCtx.getReporter().reportMessage("Cleaning up deprecated email.debug.mode flag from system.properties.");
        } catch (IOException e) {
            // we don't need to abort the upgrade
            uCtx.getReporter().reportMessage("failed to update system.properties");
        }
    }

    /**
     * Takes the target file as a parameter instead of resolving it, so it can work on any
     * properties file.
     */
    void makeTheChange(File systemProperties) throws IOException
    {
        Properties newProperties = new Properties();
        // The set holds only this one key, so it is the only entry passed to updatePropertyFile.
        newProperties.setProperty("email.debug.mode", "java.null");
        PropertyFileUtils.updatePropertyFile(systemProperties, newProperties);
    }
}
