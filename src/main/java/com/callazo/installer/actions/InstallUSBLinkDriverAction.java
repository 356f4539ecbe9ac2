/*
 * On Windows, runs an external USB Link driver installer described by the custom/usb-link-driver
 * element of the options document. getDriverInstallerInfo picks the executable, checks that the
 * file exists and parses its driver-version. install() then passes that file to
 * ExecuteExternalInstaller, along with an interaction object that decides whether the driver is
 * installed by scanning the registry's uninstall entries. The step is skipped on other platforms,
 * in developer mode, in unattended installs, and when the driver info can't be built; uninstall
 * does nothing.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.ExecuteExternalInstaller;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.RegistryView;
import com.install4j.api.windows.WinRegistry;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The <code>InstallUSBLinkDriverAction</code> runs the USB Link driver installer named in the options document on Windows.
 * <p/>
 */
public class InstallUSBLinkDriverAction extends AbstractInstallOrUninstallAction
{


    /**
     * Returns true in every case, so a skipped driver install never aborts the installer.
     */
    public boolean install(InstallerContext installerContext) throws UserCanceledException
    {
        if (!Util.isWindows())
            return true;

        if (Mode.isDeveloperMode())
            return true;

        // Don't run an interactive driver install in unattended mode
        if (installerContext.isUnattended())
            return true;

        // installerInfo is final because the anonymous interaction below reads its file when it
        // builds the failure message.
        final InstallerInfo installerInfo = getDriverInstallerInfo(installerContext);

        if (installerInfo == null)
            return true;

        ExecuteExternalInstaller executeExternalProducts = new ExecuteExternalInstaller();
        executeExternalProducts.runInstall(installerContext,
                installerInfo.file,
                "Installing USB Link Driver",
                false,
                false,
                new ExecuteExternalInstaller.ExecuteInteraction()
                {
                    public boolean canDetermineIfInstalled()
                    {
                        // Uses the os.name system property, matching the Util.isWindows() check at
                        // the top of install().
                        if (System.getProperty("os.name").startsWith("Windows"))
                            return true;
                        return false;
                    }

                    public boolean isInstalled()
                    {
                        boolean lookingForConfigIn = false;
                        String keyRoot = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";

                        // Reads the 64-bit registry view of the machine-wide uninstall keys, where
                        // each subkey is one installed product.
                        String[] subKeys = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, keyRoot, RegistryView.BIT64);

                        for (String subKey : subKeys)
                        {
                            Object value = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
                                    keyRoot + "\\" + subKey,
                                    "Publisher",
                                    RegistryView.BIT64);
                            // Any uninstall entry whose Publisher value contains the text tested
                            // here counts as the driver being present. The loop keeps scanning
                            // after a match, which leaves the result unchanged.
                            if (value != null && value.toString().contains("Silicon Lab"))
                                lookingForConfigIn = true;
                        }
                        return lookingForConfigIn;
                    }

                    public String getFailureMessage()
                    {
                        // Points the user at the folder that holds the driver installer, i.e. the
                        // parent directory of installerInfo.file.
                        return "It appears that the USB Link driver did not install correctly.\n " +
                                "The manual installer has been copied to your installation directory at" + installerInfo.file.getParentFile().getAbsolutePath() + ".\n " +
                                "You may install it manually after the completion of this install.";
                    }
                }

        );
        return true;
    }

    /**
     * Returns null, so install() skips the driver, when the usb-link-driver element is absent, no
     * executable path is given, the file doesn't exist or the version isn't a float. The last two
     * cases are reported before returning.
     */
    private InstallerInfo getDriverInstallerInfo(InstallerContext installerContext)
    {
        Document optionsDocument = Utility.getOptionsDocument();
        Element topElement = DomUtility.getFirstChildElement(optionsDocument);
        Element externalInstallersElement = DomUtility.getChild(topElement, "custom");
        Element child = DomUtility.getChild(externalInstallersElement, "usb-link-driver");
        if (child == null)
            return null;

        String executablePath = null;
        // On 64-bit Windows executable64 is tried first. With executable64="x64\setup.exe" and
        // executable="setup.exe", a 64-bit system gets the first path, while a 32-bit system, or
        // an absent executable64, falls back to the second.
        if (Util.is64BitWindows())
        {
            executablePath = child.getAttribute("executable64");
        }
        // getAttribute returns an empty string when the attribute is absent
        if (executablePath == null || executablePath.isEmpty())
            executablePath = child.getAttribute("executable");
        if (executablePath == null || executablePath.isEmpty())
            return null;
        // relative-to-installer defaults to false when absent, and Utility.getRelativeFile uses it
        // to choose the base the path is resolved against.
        boolean relativeToInstaller = DomUtility.getAttributeAsBoolean(child, "relative-to-installer", false);

        File driverInstallerFile = Utility.getRelativeFile(installerContext, executablePath, relativeToInstaller);
        if (!driverInstallerFile.exists())
        {
            Utility.reportMessage(installerContext, "USB Link Driver file not found: '" + driverInstallerFile.getAbsolutePath() + "'");
            return null;
        }

        String driverVersionString = child.getAttribute("driver-version");
        float driverVersion;
        try
        {
            // e.g. driver-version="6.7" parses to 6.7f, while an absent attribute yields an empty
            // string and takes the catch branch.
            driverVersion = Float.parseFloat(driverVersionString);
        } catch (NumberFormatException e)
        {
            Utility.reportMessage(installerContext, "Invalid Driver Version specified. Expected a float, but found " + driverVersionString);
            return null;
        }
        return new InstallerInfo(driverInstallerFile, driverVersion);
    }

    /**
     * Pairs the resolved driver installer file with its parsed driver version.
     */
    private class InstallerInfo
    {
        public File file;
        public float version;

        private InstallerInfo(File file, float version)
        {
            this.file = file;
            this.version = version;
        }
    }


    /**
     * Nothing is removed at uninstall; returning true reports success.
     */
    public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException
    {
        // No need to uninstall
        return true;
    }
}
