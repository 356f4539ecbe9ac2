/*
 * Applies Unix file modes at install time, and does nothing in developer mode. On Linux it first
 * gives the 'update' file mode 755. It then reads two lists from the shared options document,
 * file-permissions-list/file and launchers-list/launcher, and hands each entry to
 * assignFilePermission. That method takes the path from the entry's executable attribute and the
 * mode from its mode attribute. Problems are reported through Utility.reportMessage instead of
 * failing the install.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.unix.UnixFileSystem;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sets file permissions on Linux for the files and launchers listed in the options document.
 */
public class InstallSetFilePermissionsAction extends AbstractInstallAction
{

    /**
     * Returns true on every path, so a missing options document or a failed mode change is
     * reported but does not stop the installer.
     */
    public boolean install(InstallerContext installerContext) throws UserCanceledException
    {

        if (Mode.isDeveloperMode())
            return true;

        if (Util.isLinux())
        {
            fixUpdatePermsOnLinux(installerContext);
        }

        // first set permissions of all files listed as needing permissions.
        List<Element> toDoEntries = readToDoInfo(installerContext, "file-permissions-list", "file");
        if (toDoEntries == null)
            return true; // readToDoInfo already reported the missing options
        for (Element element : toDoEntries)
        {
            assignFilePermission(installerContext, element);
        }

        // next set permissions on launchers
        toDoEntries = readToDoInfo(installerContext, "launchers-list", "launcher");
        // Launcher entries carry the same executable and mode attributes as file entries, so they
        // share assignFilePermission and are handled after the files.
        for (Element element : toDoEntries)
        {
            assignFilePermission(installerContext, element);
        }

        return true;
    }

    private void fixUpdatePermsOnLinux(InstallerContext installerContext)
    {
        File file = Utility.convertToRequiredDestinationFile(installerContext, "update", "Internal Error setting file permission for 'update'");
        // A null or missing 'update' file is skipped without a message here; only a failed setMode
        // is reported.
        if (file != null && file.exists())
        {
            if (!UnixFileSystem.setMode("755", file))
                Utility.reportMessage(installerContext, "Internal error. Failed to set 'update' permission");
        }
    }

    /**
     * Returns the entryElementName children of the listElementName element under the document's
     * top element. Returns null when no options document is loaded, and install() then skips the
     * permission work.
     */
    private List<Element> readToDoInfo(Context installerContext,
                                       String listElementName,
                                       String entryElementName)
    {
        Document optionsDocument = Utility.getOptionsDocument();
        if (optionsDocument == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        Element topElement = DomUtility.getFirstChildElement(optionsDocument);
        Element listElement = DomUtility.getChild(topElement, listElementName);
        return DomUtility.getChildren(listElement, entryElementName);
    }

    private void assignFilePermission(InstallerContext installerContext, Element element)
    {
        // On any platform other than Linux this returns at once, so the loops in install() walk
        // the lists without changing anything.
        if (!Util.isLinux())
            return;
        // getAttribute returns an empty string for an absent attribute, so a missing executable
        // reaches convertToRequiredDestinationFile as an empty path.
        String executablePath = element.getAttribute("executable");
        String linuxFileMode = element.getAttribute("mode");

        File executableFile = Utility.convertToRequiredDestinationFile(installerContext, executablePath, "Internal Error setting file permission. Executable file.");

        if (executableFile == null)
            return; // Convert to destination file already reported the problem

        // The mode string goes to setMode as written, e.g. mode="755" for rwxr-xr-x. Only a true
        // result from validateNonBlankString, which is given the message for a blank mode, leads
        // to setMode.
        if (Utility.validateNonBlankString(installerContext, linuxFileMode, "Internal Error setting file permissions (" + executablePath + "): Missing permission mode attribute."))
        {
            if (!UnixFileSystem.setMode(linuxFileMode, executableFile))
                Utility.reportMessage(installerContext, "Internal error. Failed at task: setLinuxFilePermissions (" + executablePath + ") (" + linuxFileMode + ")");
        }
    }
}
