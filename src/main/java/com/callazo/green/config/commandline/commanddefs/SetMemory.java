/*
 * Changes the maximum memory setting in the server launcher configuration. It picks the first
 * existing launcher file from a fixed list of paths and loads its configuration under a fixed key
 * prefix. It writes a new value only when the requested number differs from the current one.
 * Missing files, unparsable numbers and write errors are all reported as CJException.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.launcher.Configuration;
import com.callazo.launcher.ConfigurationDecorator;
import com.callazo.launcher.LauncherBuilder;

import java.io.File;
import java.io.IOException;

public class SetMemory
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setMemorylamdba = (args, opts) -> {
        setServerMemory(opts.getOptionValue("maxmemory"));
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetMemorylamdba() { return setMemorylamdba; }
    void setServerMemory(String maxMemory) throws Exception
    {   
        String[] serverLaunchFiles = {
                "bin/launchers/WebCTRL Service-dev.launch", "bin/launchers/WebCTRL Service.launch",    
                "bin/launchers/i-Vu Pro Service-dev.launch", "bin/launchers/i-Vu Pro Service.launch",             
                "bin/launchers/i-Vu Express Service-dev.launch", "bin/launchers/i-Vu Express Service.launch"
        };
        
        File serverLaunchFile = null;
        // Paths are relative, so they resolve against the working directory; list order decides
        // which file wins when several exist.
        for(String serverLaunchFileStr : serverLaunchFiles)
        {
            serverLaunchFile = new File(serverLaunchFileStr);
            if(serverLaunchFile.exists())
                break;
            // Reset so that a loop ending without a match leaves null for the check below.
            serverLaunchFile = null;
        }

        if(serverLaunchFile == null)
        {
            String msg = "An expected server launch config file was not located for setting server maximum memory";
            throw new CJException(msg);
        }

        LauncherBuilder builder = new LauncherBuilder(serverLaunchFile);
        Configuration configuration = builder.loadConfiguration("cjgreen.monitoredapp.");

        ConfigurationDecorator config = new ConfigurationDecorator(configuration);
        
        try
        {           
            // Parsing happens after the launcher file is found and loaded, so a missing file is
            // reported before an invalid number. A null or non-numeric value throws
            // NumberFormatException, which is mapped below.
            int maxSetting = Integer.parseInt(maxMemory);

            // For example, a request of "2048" against a current 2048 only prints a message;
            // against 1024 it sets and saves.
            if(maxSetting != config.getMaxMemory())
            {                  
                System.out.println("Setting server memory to " + maxMemory);
                config.setMaxMemory(Integer.parseInt(maxMemory));
                builder.saveConfiguration(config.getConfiguration());
            }
            else
                System.out.println("Server memory not set. Requested memory [" + maxSetting + "], current setting [" + config.getMaxMemory() + "]");
        }
        catch(IOException ex)
        {
            String msg = "Error writing configuration data: ";
            throw new CJException(msg, ex);
        }
        catch(NumberFormatException ex)
        {
            String msg = "Invalid MaxMemory value specified: ";
            throw new CJException(msg, ex);
        }
    }
}
