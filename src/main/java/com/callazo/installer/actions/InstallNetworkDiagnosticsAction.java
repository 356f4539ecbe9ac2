/*
 * On Windows, and only when the installer.installWinPCap variable holds TRUE, finds an external
 * installer executable named by the "network-diagnostics" element under "custom" in the options
 * document. It runs that executable through ExecuteExternalInstaller and then installs a companion
 * executable from the same folder into the installation's bin directory. setShouldInstall writes
 * the variable and shouldInstall reads it. shouldPresentOptionToInstallNetworkDiagnosticsInstaller
 * offers the choice only when the executable can be resolved. Problems are shown to the user
 * through Utility.reportMessage, and install ends by returning true, so the action itself does not
 * fail.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.ExecuteExternalInstaller;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallNetworkDiagnosticsAction extends AbstractInstallOrUninstallAction
{
  public boolean install(InstallerContext installerContext) throws UserCanceledException
  {
    // False off Windows or when the variable was never set, so by default nothing runs.
    boolean shouldInstall = shouldInstall(installerContext);
    if (shouldInstall)
    {
      // Passing true means a missing executable is reported even when its path is not relative to
      // the installer.
      InstallerInfo installerInfo = getDriverInstallerInfo(installerContext, true);
      if(installerInfo != null)
      {
        ExecuteExternalInstaller installExternalProducts = new ExecuteExternalInstaller();

        // The interaction tells the runner how to check the result: installation is judged by
        // isNetworkDiagnosticsInstalled, and the failure message points to the executable's folder
        // for a manual install.
        installExternalProducts.runInstall(installerContext, installerInfo.installerExecutable, "Installing Network Diagnostics",
          false, false, new ExecuteExternalInstaller.ExecuteInteraction()
        {
          @Override
          public boolean canDetermineIfInstalled()
          {
            return true;
          }

          @Override
          public boolean isInstalled()
          {
            boolean networkDiagnosticsInstalled = InstallNetworkDiagnosticsAction.isNetworkDiagnosticsInstalled();
            return networkDiagnosticsInstalled;
          }

          @Override
          public String getFailureMessage()
          {
            return "Network Diagnostics was not installed. You may install it manually from " +
               installerInfo.installerExecutable.getParentFile().getAbsolutePath() + ".";
          }
        });

        // Runs once runInstall returns. The outcome of the external install is not consulted here.
        installWinDump(installerContext, installerInfo);

      }// if
    }// if

    return true;
  }

  private void installWinDump(InstallerContext installerContext, InstallerInfo installerInfo)
  {
    // The companion file is expected beside the external installer executable, not in the
    // installation.
    File windump = new File(installerInfo.installerExecutable.getParent(), "WinDump.exe");

    File destination = new File(installerContext.getInstallationDirectory(), "bin/WinDump.exe");

    boolean fileInstalled = false;
    try
    {
      // A cancel during the copy is caught and treated like a failed copy, so it ends in the same
      // message instead of aborting the installer.
      fileInstalled = installerContext.installFile(windump, destination);
    }
    catch (UserCanceledException e)
    {
      //Treated as not installed; reported below.
    }

    if(!fileInstalled)
    {
      String msg = "Network Diagnostics was not installed. You may install it manually from " +
         installerInfo.installerExecutable.getParentFile().getAbsolutePath() + ".";
      Utility.reportMessage(installerContext, msg);
    }
  }

  private static InstallerInfo getDriverInstallerInfo(InstallerContext installerContext, boolean hasInstalled)
  {
    Document document = Utility.getOptionsDocument();

    Element rootElement = DomUtility.getFirstChildElement(document);
    Element externalInstallersElement = DomUtility.getChild(rootElement, "custom");

    Element child = DomUtility.getChild(externalInstallersElement, "network-diagnostics");

    return getDriverInstallerInfo(installerContext, hasInstalled, child);
  }// getDriverInstallerInfo

  /**
   * Returns null when the element is absent. When the file is missing, it reports and returns null
   * only if the path is relative to the installer or hasInstalled is true. Otherwise it still
   * returns info for the missing file, so the option can be shown before the file exists.
   */
  private static InstallerInfo getDriverInstallerInfo(InstallerContext installerContext, boolean hasInstalled, Element child)
  {
    if (child == null)
      return null;

    String executable = child.getAttribute("executable");
    if (executable == null)
      return null;

    boolean isRelativeToInstaller = DomUtility.getAttributeAsBoolean(child, "relative-to-installer", false);
    File file = Utility.getRelativeFile(installerContext, executable, isRelativeToInstaller);
    if (!file.exists() && (isRelativeToInstaller || hasInstalled))
    {
      Utility.reportMessage(installerContext, "Network Diagnostics installer file not found: '" + file.getAbsolutePath() + "'");
      return null;
    }
    return new InstallerInfo(file);
  }// getDriverInstallerInfo

  public static void setShouldInstall(InstallerContext installerContext, boolean shouldInstall)
  {
    Boolean value;
    if (shouldInstall)
      value = Boolean.TRUE;
    else
      value = Boolean.FALSE;

    installerContext.setVariable(INSTALL_WINP_CAP_VARIABLE, value);
  }// setShouldInstall

  public static boolean shouldInstall(InstallerContext installerContext)
  {
    return shouldInstall(installerContext, Util.isWindows());
  }// shouldInstall

  /**
   * Takes the platform as a parameter, so the variable logic can be checked apart from
   * Util.isWindows. An unset variable means false, and a set value must be a Boolean for the cast.
   */
  public static boolean shouldInstall(InstallerContext installerContext, boolean isWindows)
  {
    if(!isWindows)
      return false;

    Object shouldInstallObject = installerContext.getVariable(INSTALL_WINP_CAP_VARIABLE);
    if (shouldInstallObject == null) // not set: do not install
      return false;

    Boolean shouldInstall = (Boolean) shouldInstallObject;
    return shouldInstall;
  }// shouldInstall

  public static class InstallerInfo
  {
    public File installerExecutable;

    protected InstallerInfo(File installerExecutable)
    {
      this.installerExecutable = installerExecutable;
    }

    @Override
    public String toString()
    {
      return installerExecutable == null ? "[null]" : installerExecutable.getAbsolutePath();
    }
  }// InstallerInfo

  /**
   * Uninstall removes nothing and reports success.
   */
  public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException
  {
    return true;
  }

  private static final String INSTALL_WINP_CAP_VARIABLE = "installer.installWinPCap";

  public static boolean shouldPresentOptionToInstallNetworkDiagnosticsInstaller(InstallerContext installerContext)
  {
    if(Util.isWindows())
    {
      InstallerInfo installerInfo = getDriverInstallerInfo(installerContext, false);
      if(installerInfo != null)
        return true;
    }
    return false;
  }// shouldPresentOptionToInstallNetworkDiagnosticsInstaller

  /**
   * Only checks whether a fixed absolute directory path exists.
   */
  public static boolean isNetworkDiagnosticsInstalled()
  {
    File installDir = new File("C:\\Program Files (x86)\\WinPcap");
    return installDir.exists();
  }// isNetworkDiagnosticsInstalled
}// InstallNetworkDiagnosticsAction
