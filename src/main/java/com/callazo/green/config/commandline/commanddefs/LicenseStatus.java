/*
 * Runs the product start-up as a license and platform check, and reports a failure as a printed
 * message.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.main.CoreApp;

public class LicenseStatus
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> licenseStatusLambda = (args, opts) -> {
        checkLicenseStatus();
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getLicenseStatusLambda() { return licenseStatusLambda; }

    //Various steps are done by initCJProduct to verify product status
    void checkLicenseStatus()
    {
        // check license
        try
        {
            // Any exception from start-up is printed rather than rethrown, so the command lambda
            // returns null whether the check passes or fails.
            CoreApp.initCJProduct();
        }
        catch (Exception e)
        {
            System.out.println("Invalid license or platform OS: " + e.getMessage());
        }
    }

}
