package com.callazo.installer.actions;

import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.Properties;

public class InitializeInstallerAction extends AbstractInstallAction
{
  public boolean install(InstallerContext context) throws UserCanceledException
  {
    resetDefaultProgramGroup(context);
    resetDefaultLicense(context);

    // Unattended installations do not copy apps.
    if (context.isUnattended())
      context.setVariable("copyApps", false);
    return true;
  }

  /**
   * Based on the override variable and developer mode, reset the default installation directory.
   * The default installation directory may be the standard directory determined by the installer, for production code.
   * Or it may be developer supplied.
   *
   * @param context: The installer Context
   * @return: File: The default installation directory, or null if the installer has none.
   */
  public static File resetDefaultInstallationDirectory(InstallerContext context)
  {
    File file = determineDefaultInstallationDirectory(context);
    if (file != null)
      context.setInstallationDirectory(file);
    return file;
  }// resetDefaultInstallationDirectory

  /**
   * Based on the override variable and developer mode, reset the default program group.
   * The default program group may be the standard one determined by the installer, for production code.
   * Or it may be developer supplied.
   *
   * @param context: The installer Context
   * @return: String: The program group that was set.
   */
  public static String resetDefaultProgramGroup(InstallerContext context)
  {
    String programGroup = determineDefaultProgramGroup(context);
    context.setVariable("sys.programGroupDir", programGroup);
    return programGroup;
  }// resetDefaultProgramGroup

  public static void resetDefaultLicense(InstallerContext context)
  {
    //Get any user provided license.
    String licenceFilePath = null;
    // A license override is always read, but developer mode ignores it.
    if (context.getVariable("LicenseFileOverride") != null)
    {
      licenceFilePath = context.getVariable("LicenseFileOverride").toString();
    }

    if (Mode.isDeveloperMode())
    {
      //Add our license properties file. But it must not be locked.
      InstallLicenseAction.LicenseInfo licenseInfo = InstallLicenseAction.readToDoInfo(context);
      if (licenseInfo.hasToolsLicense())
        InstallLicenseAction.saveLicenseInfo(context, licenseInfo.toolsLicenseResourcePath, true, true);
    }
    else if (licenceFilePath != null && !licenceFilePath.isEmpty())
    {
      //A license given by override is locked in.
      InstallLicenseAction.saveLicenseInfo(context, licenceFilePath, false, false);
    }
  }

  /**
   * Override value that asks for the installer's default with the build time appended.
   */
  private static final String DEFAULT = "[default]";
  private static final String QUIET_FILE = System.getProperty("user.home") + File.separator + "quiet.properties";
  private static Properties quietProperties = new Properties();

  /**
   * Determine the default program group, either based on the standard installer values, or developer supplied values.
   *
   * @param context: The InstallerContext.
   * @return String: The default program group.
   */
  private static String determineDefaultProgramGroup(InstallerContext context)
  {
    String programGroup = null;
    if (context.getVariable("ProgramGroupOverride") != null)
      programGroup = context.getVariable("ProgramGroupOverride").toString();

    // Production with no override uses the installer's group unchanged. In developer mode any
    // override is ignored and the build time is appended.
    if (programGroup == null && !Mode.isDeveloperMode())
    {
      // If no program group override is given, default to installers value
      return getBaseProgramGroup(context);
    }

    // A non-default override is used as is only outside developer mode.
    if (!DEFAULT.equals(programGroup) && !Mode.isDeveloperMode())
    {
      // If an explicit program group override is given, use it instead.
      return programGroup;
    }

    // create a default program group from installer
    String baseName = getBaseProgramGroup(context);
    return appendBuildTime(context, baseName, ' ');
  }// determineDefaultProgramGroup

  private static String getBaseProgramGroup(InstallerContext context)
  {
    return Utility.getProgramGroup(context);
  }// getBaseProgramGroup

  /**
   * Method will join the application name and version in one concatenated string. if the application name contains
   * spaces, then a space will separate the application name and version.
   *
   * @param context: The Install4j installer context.
   * @return String: The concatenated application name and version.
   */
  private static String concatenateApplicationAndVersion(InstallerContext context)
  {
    String applicationName = Utility.getApplicationName(context);
    String version = Utility.getApplicationVersion(context);

    String text = applicationName;
    if (version != null)
    {
      if (text.contains(" "))
        text += " " + version;
      else
        text += version;
    }
    return text;
  } // concatenateApplicationAndVersion

  /**
   * Method appends the build time to the given name.  If no build time is specified the name is returned unchanged.
   * Optionally the separator value can be set to the null value to not add the separator.
   *
   * @param context:   The InstallerContext.
   * @param baseFileOrDirectoryName:   The base file or directory name.
   * @param separator: Can be set to null to not add the separator.
   * @return : The name with the build time appended.
   */
  private static String appendBuildTime(InstallerContext context, String baseFileOrDirectoryName, Character separator)
  {
    String buildTime = Utility.getBuildTime(context);
    if (buildTime == null)
      return baseFileOrDirectoryName;

    if (separator == null)
      return baseFileOrDirectoryName + buildTime;

    return baseFileOrDirectoryName + separator + buildTime;
  }// appendBuildTime

  /**
   * Determine the default installation directory, either based on the standard installer values, or developer supplied values.
   *
   * @param context: The InstallerContext.
   * @return File: The default installation directory, or null if the installer has none.
   */
  private static File determineDefaultInstallationDirectory(InstallerContext context)
  {
    String installationDirectoryOverride = null;
    if (context.getVariable("InstallDirectoryOverride") != null)
      installationDirectoryOverride = context.getVariable("InstallDirectoryOverride").toString();

    // The order of checks matches determineDefaultProgramGroup: no override, then an explicit
    // override, then the default with the build time.
    if (installationDirectoryOverride == null && !Mode.isDeveloperMode())
    {
      // If no installation directory override is given, default to installer values
      return getBaseInstallDirectory(context);
    }

    if (!DEFAULT.equals(installationDirectoryOverride) && !Mode.isDeveloperMode())
    {
      // If we have an explicit directory override, use that instead of the installer directory
      return new File(installationDirectoryOverride);
    }

    //Strip off from the program directory parent directory. Then append the context.getApplicationName() using spaces or underscores
   File file = getBaseInstallDirectory(context);

    // append a build time, concatenated with a space or underscore
    char separator = getLegalVisualSeparatorCharacter(context);
    // Only the last path segment gets the build time; the parent is kept.
    String name = appendBuildTime(context, file.getName(), separator);

    file = new File(file.getParentFile(), name);

    return file;
  }// determineDefaultInstallationDirectory

  /**
   * Assuming that the default installation directory comes from the installer, get the application name and version number.
   * Does not include a developer build time appended.
   *
   * @param context: The InstallerContext.
   * @return : The directory according to the install4j installer without the build time appended.
   */
  private static File getBaseInstallDirectory(InstallerContext context)
  {
    File file = context.getInstallationDirectory();
    if (file != null)
    {
      File parentDirectory = file.getParentFile();
      String baseDirectoryName = concatenateApplicationAndVersion(context);
      boolean allowsSpaces = Utility.canPathContainSpaces(context);
      if (!allowsSpaces)
      {
        char separtor = getLegalVisualSeparatorCharacter(context);
        baseDirectoryName = baseDirectoryName.replace(' ', separtor);
        if (containsSpaces(parentDirectory))
          parentDirectory = getRootFile(file);
      }
      file = new File(parentDirectory, baseDirectoryName);

      return file;
    }// if
    return null;
  }// getBaseInstallDirectory

  private static char getLegalVisualSeparatorCharacter(InstallerContext context)
  {
    if (Utility.canPathContainSpaces(context))
      return ' ';
    return '_';
  }// getLegalVisualSeparatorCharacter

  /**
   * Check of all parent directories and the directory in the File. If any of them contains spaces, return true, else return false.
   *
   * @param file: The file to examaine in order to detail if the path leading to this file contains spaces.
   * @return boolean: TRUE if the any level of a parent file contains spaces.
   */
  private static boolean containsSpaces(File file)
  {
    // Checks the whole absolute path, so a space in any ancestor counts.
    return file.getAbsolutePath().indexOf(' ') != -1;
  }// containsSpaces

  /**
   * Get the root parent of the given File. This will usually correspond to the C- drive.
   *
   * @param file: Any normal java File object.
   * @return File: The root parent of the given file; usually corresponding to the C- drive.
   */
  private static File getRootFile(File file)
  {
    if (file == null)
      return null;

    while (file.getParentFile() != null)
      file = file.getParentFile();

    return file;
  }// getRootFile
}// InitializeInstallerAction
