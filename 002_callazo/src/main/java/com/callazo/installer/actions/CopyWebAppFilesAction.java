/*
 * Moves addons, addon licenses, builtin licenses and addon data from a previous installation into
 * the matching programdata folders of the new installation, but only when the copyApps installer
 * variable is set and developer mode is off. Each of the four destinations is filled from two
 * source layouts of the old installation: the older top-level layout first, then the programdata
 * layout. Every moveFiles call appends problems to one shared failures list. Once all eight calls
 * have run, any failures are reported in a single message and the action returns false.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CopyWebAppFilesAction extends AbstractInstallAction
{
  private static final String PROGRAMDATA_ADDONS = "programdata/addons";
  private static final String PROGRAMDATA_LICENSES_ADDONS = "programdata/licenses/addons";
  private static final String PROGRAMDATA_LICENSES_BUILTINS = "programdata/licenses/builtins";
  private static final String PROGRAMDATA_RESOURCES_DATA_ADDONS = "programdata/resources/data/addons";

  public boolean install(final InstallerContext installerContext) throws UserCanceledException
  {
    // Developer mode returns success before any installer variable is read, so nothing is moved.
    if (Mode.isDeveloperMode())
      return true;
    List<String> failures = new ArrayList<String>();
    // InitializeInstallerAction sets this to false for unattended installs, so those installs skip
    // every move.
    Boolean copyApps = (Boolean) installerContext.getVariable("copyApps");
    if (copyApps)
    {
      String previousInstallLocation = (String) installerContext.getVariable("previousInstallLocation");
      String installationDir = (String) installerContext.getVariable("sys.installationDir");
      File previousInstallLocationDir = new File(previousInstallLocation);
      File installationLocation = new File(installationDir);

      // Destination folders in the new installation: addons, addon licenses, builtin licenses and addon data.
      File installAddons = new File(installationLocation, "programdata/addons");
      File installAddonLicenses = new File(installationLocation, "programdata/licenses/addons");
      File installBuiltinLicenses = new File(installationLocation, "programdata/licenses/builtins");
      File installAddonData = new File(installationLocation, "programdata/resources/data/addons");

      // Move the files from the older layout of the previous installation.
      moveFiles(installAddons, new File(previousInstallLocationDir, "addons"), failures);
      moveFiles(installAddonLicenses, new File(previousInstallLocationDir, "resources/licenses/addons"), failures);
      moveFiles(installBuiltinLicenses, new File(previousInstallLocationDir, "resources/licenses/builtins"), failures);
      moveFiles(installAddonData, new File(previousInstallLocationDir, "resources/data/addons"), failures);

      // Then move the files from the programdata layout of the previous installation.
      moveFiles(installAddons, new File(previousInstallLocationDir, PROGRAMDATA_ADDONS), failures);
      moveFiles(installAddonLicenses, new File(previousInstallLocationDir, PROGRAMDATA_LICENSES_ADDONS), failures);
      moveFiles(installBuiltinLicenses, new File(previousInstallLocationDir, PROGRAMDATA_LICENSES_BUILTINS), failures);
      moveFiles(installAddonData, new File(previousInstallLocationDir, PROGRAMDATA_RESOURCES_DATA_ADDONS), failures);
    }

    // Example: two unmoved files give the header line followed by one path per line, and the
    // action returns false.
    if (!failures.isEmpty())
    {
      StringBuilder message = new StringBuilder();
      message.append("The following list of files could not be moved : ");
      for (Object failure : failures)
      {
        message.append('\n');
        message.append(failure.toString());
      }
      Utility.reportMessage(installerContext, message.toString());
      return false;
    }
    return true;
  }

  /**
   * Returns without adding a failure when srcDir is absent, is not a directory, or cannot be
   * listed. The destination is created once there is a listing, even an empty one.
   */
  private void moveFiles(File destDir, File srcDir, List<String> failures)
  {
    if (!srcDir.exists() || !srcDir.isDirectory())
      return;
    File[] files = srcDir.listFiles();
    if (files == null)
      return;
    if (!destDir.exists())
    {
      if (!destDir.mkdirs())
      {
        failures.add("Cannot create " + destDir.getAbsolutePath());
        return;
      }
    }
    for (File file : files)
    {
      File dest = new File(destDir, file.getName());
      // An existing entry in the destination is never replaced; the source stays where it is and
      // its path is recorded.
      if (dest.exists())
      {
        failures.add(file.getAbsolutePath());
        continue;
      }
      // Each top-level entry, including a whole subdirectory, is moved by a single rename. When
      // renameTo returns false, for example across file systems, the source path is recorded.
      if (!file.renameTo(dest))
        failures.add(file.getAbsolutePath());
    }
  }

  public static boolean shouldAddToInstallFlow(InstallerContext installerContext)
  {
    boolean status = false;
    Document document = Utility.getOptionsDocument();
    status = shouldAddToInstallFlow(installerContext, document);
    return status;
  }

  /**
   * A null document reports an internal error and returns false. Otherwise the result is the
   * prompt-user-for-app-copy attribute of the root's "custom" child, with false as the default.
   */
  public static boolean shouldAddToInstallFlow(InstallerContext installerContext, Document document)
  {
    boolean status = false;
    if (document == null)
    {
      Utility.reportMessage(installerContext, "Internal Error. Could not find licensing information");
      return status;
    }

    Element root = DomUtility.getFirstChildElement(document);
    Element element = DomUtility.getChild(root, "custom");

    status = DomUtility.getAttributeAsBoolean(element, "prompt-user-for-app-copy", false);
    return status;
  }

}// CopyWebAppFilesAction
