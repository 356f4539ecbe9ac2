package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Copies the chosen license, either an embedded resource or an external file, to the destination
 * named in the options document.
 */
public class InstallLicenseAction extends AbstractInstallAction
{

  /**
   * Copy the chosen license file, either an internally packaged (within installer) resource or an
   * external file, to the license destination file.
   *
   * @param installerContext:
   * @return boolean: Always true; failures to copy the license are reported to the user.
   * @throws com.install4j.api.context.UserCanceledException
   */

  public boolean install(InstallerContext installerContext) throws UserCanceledException
  {
    String useInternalValueString = (String) installerContext.getVariable(USE_INTERNAL_LICENSE_VARIABLE_NAME);
    // A blank flag means no license was chosen, so nothing is copied.
    if (useInternalValueString == null || "".equals(useInternalValueString.trim()))
      return true;

    File destinationFile = getDestinationFile(installerContext);
    if (destinationFile == null)
      return true;

    String filePath = (String) installerContext.getVariable(LICENSE_PATH_VARIABLE_NAME);
    // Only the exact string "true" selects an embedded resource; any other value is read as a file
    // path.
    if ("true".equals(useInternalValueString))
    {
      InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath);
      Utility.copyStream(installerContext, "Copying License File", inputStream, destinationFile);
    }
    else
    {
      File sourceFile = new File(filePath);
      if (!sourceFile.exists())
      {
        Utility.reportMessage(installerContext, "Cannot find license file to copy: " + sourceFile.getAbsolutePath());
        return true;
      }

      try
      {
        // An existing plain file is deleted first; a directory at that path is left for the copy
        // to handle.
        if (destinationFile.exists() && !destinationFile.isDirectory())
          destinationFile.delete();
        Utility.copySingleFile(installerContext, "Copying License File", sourceFile, destinationFile);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        Utility.reportMessage(installerContext, "Failed to copy license file");
      }
    }
    return true;

  }

  /**
   * Reads the license-info element of the options document. Returns null, after reporting, when
   * the document is missing; blank attributes become null.
   */
  public static LicenseInfo readToDoInfo(InstallerContext installerContext)
  {
    Document document = Utility.getOptionsDocument();

    if (document == null)
    {
      Utility.reportMessage(installerContext, "Internal Error. Could not find licensing information");
      return null;
    }

    Element root = DomUtility.getFirstChildElement(document);
    Element info = DomUtility.getChild(root, "license-info");

    LicenseInfo licenseInfo = new LicenseInfo();

    licenseInfo.promptUserForLicense = DomUtility.getAttributeAsBoolean(info, "prompt-user-for-license", false);
    licenseInfo.isLicenseEmbedded = DomUtility.getAttributeAsBoolean(info, "is-license-embedded", false);
    licenseInfo.familyProperitesResourcePath = makeNullIfBlank(info.getAttribute("family-properties"));
    licenseInfo.toolsLicenseResourcePath = makeNullIfBlank(info.getAttribute("tools-license"));

    licenseInfo.relativeDestinationFile = makeNullIfBlank(info.getAttribute("destination-file"));

    //A configured destination is always replaced by the default programdata location.
    if (licenseInfo.relativeDestinationFile != null)
      licenseInfo.relativeDestinationFile = "programdata/licenses/license.properties";

    return licenseInfo;
  }// readToDoInfo

  /**
   * Take the given string and trim any leading or trailing whitespace. If the result is an empty string, null will be returned.
   * If the string is null; null will be returned.  Otherwise, the trimmed string is returned.
   *
   * @param str: The string to return as null if blank.
   * @return String: Either null or the trimmed value of the given string.
   */
  private static String makeNullIfBlank(String str)
  {
    if (str == null)
      return null;
    str = str.trim();
    if (str.equals(""))
      return null;
    return str;
  }// makeNullIfBlank

  public static class LicenseInfo
  {
    public String familyProperitesResourcePath;
    public String toolsLicenseResourcePath;

    public String relativeDestinationFile;

    public boolean promptUserForLicense;
    public boolean isLicenseEmbedded;

    public boolean hasToolsLicense()
    {
      return toolsLicenseResourcePath != null;
    }
  }

  private File getDestinationFile(InstallerContext installerContext)
  {
    LicenseInfo licenseInfo = readToDoInfo(installerContext);
    if (licenseInfo == null)
      return null;

    File destinationFile = Utility.convertToRequiredDestinationFile(installerContext, licenseInfo.relativeDestinationFile, "Internal Error. License Destination Directory.");
    return destinationFile;
  }// getDestinationFile

  public static void saveLicenseInfo(InstallerContext installerContext, String licensePath, boolean isInternalPath, boolean canBeReset)
  {
    installerContext.setVariable(USE_INTERNAL_LICENSE_VARIABLE_NAME, isInternalPath ? "true" : "false");
    installerContext.setVariable(LICENSE_PATH_VARIABLE_NAME, licensePath);
    installerContext.setVariable(CAN_RESET_LICENSE_VARIABLE_NAME, canBeReset);
  }

  /**
   * Determine if the user should be presented with an option to provide a license file,
   * either from external or internal (embedded) sources.
   *
   * @param installerContext: The InstallerContext.
   * @return true: If the option should be presented to the user, else return false.
   */
  public static boolean shouldShowLicensePrompt(InstallerContext installerContext)
  {
    LicenseInfo licenseInfo = readToDoInfo(installerContext);

    if (licenseInfo == null)
      return false;

    if (!licenseInfo.promptUserForLicense)
      return false;

    // In developer mode the prompt is never shown, and as a side effect the default license is
    // applied.
    if (Mode.isDeveloperMode())
    {
      //In developer mode the default license is applied instead of prompting.
      InitializeInstallerAction.resetDefaultLicense(installerContext);
      return false;
    }

    return !hasLicenseBeenLocked(installerContext);
  }

  /**
   * Determine if the license file has been locked in by one of the installer mechanisms.
   * A license file is locked in when a license path has been saved that is not allowed to be reset.
   *
   * @param installerContext: The InstallerContext.
   * @return boolean: TRUE if the license has been locked in.
   */
  private static boolean hasLicenseBeenLocked(InstallerContext installerContext)
  {
    if (installerContext.getVariable(LICENSE_PATH_VARIABLE_NAME) != null)
    {
      Boolean canReset = (Boolean) installerContext.getVariable(CAN_RESET_LICENSE_VARIABLE_NAME);
      // Only an explicit FALSE locks the license; a missing flag leaves it resettable.
      if (canReset == Boolean.FALSE)//cannot reset == license has been locked.
        return true;
    }
    return false;
  }// hasLicenseBeenLocked

  public static final String USE_INTERNAL_LICENSE_VARIABLE_NAME = "license-use-internal";
  public static final String LICENSE_PATH_VARIABLE_NAME = "license-path";
  public static final String CAN_RESET_LICENSE_VARIABLE_NAME = "can-reset-license";
}// InstallLicenseAction
