/*
 * Makes a system directory the default system stored in the core settings. The lambda resolves the
 * systems directory and the system name. The method then checks them in order and saves the
 * absolute path only when every check passes; each failed check throws a CJException that names
 * the reason.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.main.CoreSettingsManager;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class SetDefaultSystem
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setDefaultSystemlambda = (args, opts) -> {
        String systemName = opts.getOptionValue("system");
        // Without a systemsdir option, the product's systems directory is used as an absolute
        // path.
        String systemsDir = opts.getOptionValue("systemsdir") == null  ? CJProductDirectories.getSystemsDir().getAbsolutePath() : opts.getOptionValue("systemsdir");
        // The system name comes from the system option, else the second command-line argument,
        // else "customer_system"; for example args {"cmd","site1"} with no option gives "site1".
        setDefaultSystem(systemsDir, systemName != null ? systemName : (args.length > 1 ? args[1] : "customer_system"));
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetDefaultSystemlambda() { return setDefaultSystemlambda; }
    void setDefaultSystem(String systemsDir, String systemName) throws CJException
    {
        if(systemsDir == null || "".equals(systemsDir))
        {
            throw new CJException("A system directory must be provided when setting the default system");
        }
        if(systemName=="" || "".equals(systemName) || systemName == null )
        {
            throw new CJException("A system name must be provided when setting the default system");
        }

        // Writability is checked before the directory checks, so a read-only settings file is
        // reported even for a bad name.
        if(!CoreSettingsManager.canWriteSettingsFile())
        {
            throw new CJException("Settings.properties file is not writable. Unable to set default system to [" + systemName + "]");
        }

        // FilenameUtils.getName keeps only the last path part, so "a/b/site1" under "/opt/systems"
        // resolves to "/opt/systems/site1".
        File systemDirFile = new File(systemsDir, FilenameUtils.getName(systemName));

        if((! systemDirFile.exists()))
        {
            throw new CJException("System name provided as the default system does not exist. "
                                                     + "Unable to set default system to [" + systemName + "]");
        }

        if(!systemDirFile.isDirectory())
        {
            throw new CJException("System name provided as the default system must be a directory. "
                                                     + "Unable to set default system to [" + systemName + "]");
        }

        // A directory counts as a system only if it contains a db.properties file.
        if(!(new File(systemDirFile,"db.properties").exists()))
        {
            throw new CJException("System name provided does not appear to be a valid system. "
                                                     + "Unable to set default system to [" + systemName + "]");
        }

        CoreSettingsManager.setAndSaveSystemStringQuietly(systemDirFile.getAbsolutePath());
    }
}
