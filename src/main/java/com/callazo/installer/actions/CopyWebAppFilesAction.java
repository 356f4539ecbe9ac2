package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Action to move built in and add on web apps from previous install to current install
 */
public class CopyWebAppFilesAction extends AbstractInstallAction {

    // Installation directory on relative path
    private static final String PROGRAMDATA_ADDONS = "programdata/addons";
    private static final String PROGRAMDATA_LICENSES_ADDONS = "programdata/licenses/addons";
    private static final String PROGRAMDATA_LICENSES_BUILTINS = "programdata/licenses/builtins";
    private static final String PROGRAMDATA_RESOURCES_DATA_ADDONS = "programdata/resources/data/addons";
    private static final String PROGRAMDATA_SETTINGS_PROPERTIES = "programdata/properties/settings.properties";
    private static final String PROGRAMDATA_AUTHENTICATION_PROPERTIES = "programdata/properties/authentication.properties";

    private static final String ENABLED_ADDONS_PROPERTY = "webserver.enabledaddons";
    
    @Override
    public boolean install(InstallerContext installerContext) throws UserCanceledException {

        // Developer mode skips the whole migration and always succeeds.
        if(Mode.isDeveloperMode()) {
            return true;
        }

        List<String> failures = new ArrayList<String>();

        // If the user selected to copy apps from a previous build, copy all the add-ons & builtin apps from previous install to
        // current target install
        Boolean copyApps = (Boolean) installerContext.getVariable("copyApps");
        // The variable is cast to Boolean and unboxed, so it must be set before this action runs;
        // if it were null, unboxing would throw.
        if(copyApps)
        {
            // get the paths for previous install and current install
            String previousInstallLocation = (String) installerContext.getVariable("previousInstallLocation");
            String installationDir = (String) installerContext.getVariable("sys.installationDir");

            // convert them to File objects for easy manipulation
            File previousInstallLocationDir = new File(previousInstallLocation);
            File installationLocation = new File(installationDir);

            // Build the path to the name and copy the directories
            File installAddons = new File(installationLocation, PROGRAMDATA_ADDONS);
            File installAddonLicenses = new File(installationLocation, PROGRAMDATA_LICENSES_ADDONS);
            File installBuiltinLicenses = new File(installationLocation, PROGRAMDATA_LICENSES_BUILTINS);
            File installAddonData = new File(installationLocation, PROGRAMDATA_RESOURCES_DATA_ADDONS);
            File installSettingsFileLoc = new File(installationLocation, PROGRAMDATA_SETTINGS_PROPERTIES);
            File installAuthenticationFileLoc = new File(installationLocation, PROGRAMDATA_AUTHENTICATION_PROPERTIES);

            // Previous location, older layout
            copyFiles(installAddons, new File(previousInstallLocationDir, "addons"), failures);
            copyFiles(installAddonLicenses, new File(previousInstallLocationDir, "resources/licenses/addons"), failures);
            copyFiles(installBuiltinLicenses, new File(previousInstallLocationDir, "resources/licenses/builtins"), failures);
            copyFiles(installAddonData, new File(previousInstallLocationDir, "resources/data/addons"), failures);
            // Only the enabled-addons setting is carried over, not the whole settings file, and
            // only if the new settings file already exists.
            copyPropertyFromPreviousInstall(new File(previousInstallLocationDir, "resources/properties/settings.properties"), installSettingsFileLoc, ENABLED_ADDONS_PROPERTY);
            copySingleFile(new File(previousInstallLocationDir, "resources/properties/authentication.properties"), installAuthenticationFileLoc, failures);
            
            // Previous location, programdata layout
            copyFiles(installAddons, new File(previousInstallLocationDir, PROGRAMDATA_ADDONS), failures);
            copyFiles(installAddonLicenses, new File(previousInstallLocationDir, PROGRAMDATA_LICENSES_ADDONS), failures);
            copyFiles(installBuiltinLicenses, new File(previousInstallLocationDir, PROGRAMDATA_LICENSES_BUILTINS), failures);
            copyFiles(installAddonData, new File(previousInstallLocationDir, PROGRAMDATA_RESOURCES_DATA_ADDONS), failures);
            copyPropertyFromPreviousInstall(new File(previousInstallLocationDir, PROGRAMDATA_SETTINGS_PROPERTIES), installSettingsFileLoc, ENABLED_ADDONS_PROPERTY);
            copySingleFile(new File(previousInstallLocationDir, PROGRAMDATA_AUTHENTICATION_PROPERTIES), installAuthenticationFileLoc, failures);
        }

        // Every failure is collected and reported together; any single failure makes the action
        // return false.
        if(!failures.isEmpty())
        {
            StringBuilder message = new StringBuilder();
            message.append("The following list of files could not be moved : ");
            for (Object failure : failures) {
                message.append('\n');
                message.append(failure.toString());
            }

            Utility.reportMessage(installerContext, message.toString());
            return false;
        }

        return true;
    }

    /**
     * Copies the files from the source directory to the desired destination directory.
     * @param destDir
     * @param srcDir
     * @param failures
     */
    private void copyFiles(File destDir, File srcDir, List<String> failures)
    {

        if(!srcDir.exists() || !srcDir.isDirectory()) return;

        File[] files = srcDir.listFiles();

        // listFiles returns null on an I/O error, and that case is treated like an empty source.
        if(files == null) return;

        if (!destDir.exists()){
            // try to create destination directory
            if(!destDir.mkdirs()){
                // if there was a failure, report it and return
                failures.add("Cannot create " + destDir.getAbsolutePath());
                return;
            }
        }

        for(File file : files) {
            // Get the destination file
            File dest = new File(destDir, file.getName());
            // An existing destination counts as a failure even when the file is identical, so a
            // rerun over the same target reports every item.
            if (dest.exists()) {
                // Existing files are not overwritten
                failures.add(file.getAbsolutePath());
                continue;
            }

            if(file.isDirectory()) {
                try {
                    // The true argument keeps the source file dates on the copies.
                    FileUtils.copyDirectory(file, dest, true);
                } catch(IOException e) {
                    // could not copy the directory
                    failures.add(file.getAbsolutePath());
                }

            }
            else {
                copySingleFile(file, dest, failures);
            }
        }
    }

    // Reads the options document. Returns if the prompt user for app copy option is available
    public static boolean shouldAddToInstallFlow(InstallerContext installerContext){
        // This local status is never read; the result comes from the overload below.
        boolean status = false;

        Document document = Utility.getOptionsDocument();

        return shouldAddToInstallFlow(installerContext, document);
    }

    /**
     * Reads the options document for the option which determines if the user is prompted to copy apps.
     * @param installerContext
     * @param document
     * @return status
     */
    public static boolean shouldAddToInstallFlow(InstallerContext installerContext, Document document){
        boolean status = false;
        if(document == null)
        {
            Utility.reportMessage(installerContext, "Internal Error. Could not find licensing information");
            return status;
        }

        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "custom");
        // The default is false, so the copy prompt appears only when the option is explicitly set.
        status = DomUtility.getAttributeAsBoolean(element, "prompt-user-for-app-copy", false);
        return status;
    }

    /**
     * When migrating, this function copies an existing property value from a previous installed properties file into an
     * existing properties file in a new installation directory.
     * @param prevResourceFile
     * @param newResourceFile
     * @param property
     */
    private void copyPropertyFromPreviousInstall(File prevResourceFile, File newResourceFile, String property) {
        if (!prevResourceFile.exists() || !newResourceFile.exists()) return;

        // Read errors are only logged and are not added to failures, so a lost property does not
        // make install fail.
        try (InputStream input = new FileInputStream(prevResourceFile)) {
            Properties prop = new Properties();
            prop.load(input);

            if (property != null && !property.isEmpty()) {
                // lookup value of the property within ${prevResourceFile} for the specified property
                String propertyValue = prop.getProperty(property);
                if (propertyValue != null) {
                    //set property and property value in the new file
                    addPropertyToNewResourceFile(newResourceFile, property, propertyValue);
                }
            }
        } catch (IOException ex) {
            String message = "Could not copy property \" " + property + "\" from previous install" + ex;
            Util.logError(null, message);
        }
    }

    /**
     * Appends the given property from the previous installation to the corresponding properties file in the new installation directory.
     * @param newResourceFile
     * @param property
     * @param value
     * @throws IOException
     */
    private void addPropertyToNewResourceFile(File newResourceFile, String property, String value) throws IOException {
        
            // The file is opened in append mode, so the value is added after the existing entries
            // together with a timestamp comment line. When Properties loads the file, a key that
            // appears twice resolves to the later value, so an appended entry overrides an earlier
            // one.
            try (OutputStream output = new FileOutputStream(newResourceFile, true)) {
                    Properties prop = new Properties();
                    prop.setProperty(property, value);
                    prop.store(output, null);
            } catch (IOException io) {
                String message = "Exception while writing property: \" " + property + "\" from previous install to file: " + newResourceFile.getAbsolutePath() + ". - " + io;
                Util.logError(null, message);
            }
    }
    
    private void copySingleFile(File srcFile, File dest, List<String> failures) {
        if (!srcFile.exists())
            return;
        try {
            // The true argument keeps the source file date. Unlike copyFiles, this path does not
            // check whether the destination exists, so the authentication file is overwritten, and
            // on the second pass the programdata copy replaces the older-layout copy.
            FileUtils.copyFile(srcFile, dest, true);
        } catch (IOException e) {
            failures.add(srcFile.getAbsolutePath());
        }
    }
}
