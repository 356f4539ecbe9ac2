/*
 * Sets the webserver's HTTP or HTTPS port. Each lambda takes the port option, else the second
 * command-line argument, else an empty string, and parses it. It hands the number to a setter that
 * prints it, loads the webserver settings, changes one port and writes the settings back.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.webserver.WebserverSettingsManager;

public class SetHttpPort
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setHttpPortlambda = (args, opts) ->
    {
        String port = opts.getOptionValue("port");
        // With no option and only one argument, the empty string reaches parsePort and fails, so
        // nothing is written.
        setHttpPort((port != null) ? parsePort(port) : parsePort(args.length>1 ? args[1] : ""));
        return null;
    };
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setHttpsPortlambda = (args, opts) ->
    {
        String port = opts.getOptionValue("port");
        setHttpsPort((port != null) ? parsePort(port) : parsePort(args.length>1 ? args[1] : ""));
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetHttpPortlambda() { return setHttpPortlambda; }
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetHttpsPortlambda() { return setHttpsPortlambda; }
    void setHttpPort(int httpPort) throws CJException
    {
        System.out.println("Setting HTTP port to " + httpPort);
        WebserverSettingsManager config = CommandLineHelper.loadConfigurationData();
        config.setPortNumber(httpPort);
        config.writeConfig();
    }
    void setHttpsPort(int httpsPort) throws CJException
    {
        System.out.println("Setting HTTPS port to " + httpsPort);
        WebserverSettingsManager config = CommandLineHelper.loadConfigurationData();
        config.setSSLPortNumber(httpsPort);
        config.writeConfig();
    }
    /**
     * Returns any value Integer.parseInt accepts, for example "8080" gives 8080. Null, "", "http"
     * or an out-of-int-range value such as "99999999999" all end in the same CJException.
     */
    int parsePort(String portStr) throws CJException
    {
        if(portStr != null)
        {
            try
            {
                return Integer.parseInt(portStr);
            }
            catch (NumberFormatException ignored) {}
        }
        throw new CJException("Invalid port number specified");
    }
}
