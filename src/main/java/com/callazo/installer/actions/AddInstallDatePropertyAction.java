/*
 * Records today's date as the install.date installer variable and writes it into
 * settings.properties under the installation's programdata/properties folder. install sets the
 * variable, then addNewProperty reads that same variable back, so the variable must be set before
 * addNewProperty runs. The existing file is loaded first and then rewritten with the entry added,
 * and a missing file is not created.
 */
package com.callazo.installer.actions;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * Adds the install date to the settings.properties file in programdata\properties directory
 */



public class AddInstallDatePropertyAction extends AbstractInstallAction
{
    public boolean install(final InstallerContext installerContext) throws UserCanceledException {

        String installDate;

        // Month and day are zero-padded to two digits, and the default time zone decides which day
        // is used.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();

        installDate = sdf.format(cal.getTime());
        installerContext.setVariable("install.date", installDate);

        File settings = new File(installerContext.getInstallationDirectory(), "programdata"
                + File.separator + "properties" + File.separator + "settings.properties");

        addNewProperty(installerContext,settings);

        return true;
    }

    /**
     * Does nothing when settings is null or absent; I/O errors are only printed, so install still
     * returns true.
     */
    public static void addNewProperty(InstallerContext installerContext, File settings)
    {
        Properties properties = new Properties();
        if(settings != null)
        {
            if(settings.exists())
            {
                InputStream is = null;
                String key = "install.date";

                try {
                    is = new FileInputStream(settings);
                    // Loading must finish before the FileOutputStream below opens, because opening
                    // it truncates the file; this keeps the existing entries.
                    properties.load(is);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                OutputStream os = null;
                try {
                    os = new FileOutputStream(settings);

                    // Replaces any earlier install.date entry, and store rewrites every loaded
                    // property.
                    properties.setProperty(key, installerContext.getVariable(key).toString());
                    properties.store(os, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }



    }
}
