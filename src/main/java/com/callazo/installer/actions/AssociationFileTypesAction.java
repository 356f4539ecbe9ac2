package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates associations by adding to HKCR. The association information comes from the options XML document.
 * <p/>
 * Edit the registy in the following ways.
 * <pre>
 * - HKCR\internalFileTypeName = userFileTypeName
 * - HKCR\.ext = internalFileTypeName
 * - HKCR\internalFileTypeName\DefaultIcon = full path of executable pointed to by 'executable' in xml
 * - HKCR\internalFileTypeName\shell\open\command = "<full path of executable>" "%1"
 * </pre>
 * <p/>
 * Note: AppPath is ignored.
 * <p/>
 * The uninstaller deletes a key only if its current value still matches the value from the options document.
 * If it is different the key is not removed.
 */
public class AssociationFileTypesAction extends AbstractInstallOrUninstallAction
{
    public boolean install(InstallerContext installerContext) throws UserCanceledException {

        boolean retval = true;

        if (Util.isWindows())
        {
            InstallRegistryAction installRegistryAction = new InstallRegistryAction();
            retval = doWork(installerContext, installRegistryAction);
        }

        return retval;
    }

    public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException {

        boolean retval = true;

        if (Util.isWindows())
        {
            UninstallRegistryAction uninstallRegistryAction = new UninstallRegistryAction();
            retval = doWork(uninstallerContext, uninstallRegistryAction);
        }

        return retval;
    }

    private class InstallRegistryAction implements AssociationsAction
    {
        public void executeRegistryAction(RegistryRoot registryRoot, String keyName, String value){
            WinRegistry.setValue(registryRoot, keyName, "", value);
        }
    }

    private interface AssociationsAction
    {
        public void executeRegistryAction(RegistryRoot registryRoot, String keyName, String value);
    }

    private class UninstallRegistryAction implements AssociationsAction
    {
        public void executeRegistryAction(RegistryRoot registryRoot, String keyName, String installedValue){
            Object actualValue = WinRegistry.getValue(registryRoot, keyName, "");

            if(actualValue == null) {return;}

            // Only remove the key if it still holds the value we installed
            if(installedValue.equals(actualValue.toString()))
            {
                // The second argument is false, so the call is not told to remove the key together
                // with its subkeys.
                WinRegistry.deleteKey(registryRoot, keyName, false);
            }
        }
    }

    private boolean doWork(Context installerContext, AssociationsAction associationsAction)
    {
        boolean retval = true;

        // Install and uninstall share this path and differ only in the action passed in, so both
        // walk exactly the same keys in the same order.
        List<Element> associationList = readAssociationInfo(installerContext, associationsAction);
        // A missing options document fails the action. An empty association list still succeeds.
        if(associationList == null) {return false;}

        Iterator<Element> iterator = associationList.iterator();
        while (iterator.hasNext())
        {
            Element associationElement = iterator.next();
            associateFileType(installerContext, associationsAction, associationElement);
        }

        // This is true whenever the document was found, even if some associations were skipped by
        // validation or because of a missing executable.
        return retval;
    }

    /**
     * Returns a list of the elements for each association to be established
     */
    private List<Element> readAssociationInfo(Context installerContext, AssociationsAction action) {
        // The action argument is not used here; the association list is the same for install and
        // uninstall.
        Document document = Utility.getOptionsDocument();
        if(document == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }

        Element root = DomUtility.getFirstChildElement(document);
        Element associationList = DomUtility.getChild(root, "association-list");
        List<Element> associationElements = DomUtility.getChildren(associationList, "association");
        return associationElements;
    }

    /**
     * Associate an extension with a program. Generates several messages in case of problems.
     * @param associationElement The XML element specifying the association
     */
    private void associateFileType(Context installerContext, AssociationsAction associationsAction, Element associationElement)
    {
        String internalFileTypeName = associationElement.getAttribute("internal-file-type-name");
        String extension = associationElement.getAttribute("extension");
        String userFileTypeName = associationElement.getAttribute("user-file-type-name");
        // Attributes that are absent come back as empty strings from DOM, so validation further on
        // treats them as blank.
        String executable = associationElement.getAttribute("executable"); // relative to install dir

        associateFileType(installerContext, associationsAction, internalFileTypeName, extension, userFileTypeName, executable);
    }

    private void associateFileType(Context installerContext, AssociationsAction associationsAction,
                                   String internalFileTypeName, String extension, String userFileTypeName,
                                   String executable)
    {
        // The existence check also runs on uninstall. If the executable is already gone, the keys
        // for that association are left untouched.
        File executableFile = new File(installerContext.getInstallationDirectory(), executable);
        if(!executableFile.exists()) {
            Utility.reportMessage(installerContext, "Internal error during file association. Missing file: " + executableFile.getAbsolutePath());
            return;
        }

        if(!validateOptions(installerContext, internalFileTypeName, extension, userFileTypeName,
                            executable)) return;

        // HKCR\internalFileTypeName = userFileTypeName
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, internalFileTypeName,
                userFileTypeName);
        // HKCR\.ext = InternalFileTypeName
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, extension, internalFileTypeName);
        // HKCR\internalFileTypeName\DefaultIcon = full path of executable
        String defaultIconKey = internalFileTypeName + "\\DefaultIcon";
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, defaultIconKey,
                executableFile.getAbsolutePath());
        // HKCR\internalFileTypeName\shell\open\command = "<full path of executable>" "%1"
        String openCommandKey = internalFileTypeName + "\\shell\\open\\command";
        String pathToExecutable = executableFile.getAbsolutePath();
        // Both the path and the document placeholder are quoted so spaces survive. An example
        // result is "C:\App\bin\tool.exe" "%1".
        String commandLine = "\"" + pathToExecutable + "\" \"%1\"";
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, openCommandKey, commandLine);
    }

    /**
     * Make sure none of the options are blank. If any are, report the errors as we go.
     */
    private boolean validateOptions(Context installerContext, String internalFileTypeName, String extension,
            String userFileTypeName, String executable) {

        if(!Utility.validateNonBlankString(installerContext, internalFileTypeName,
                "Internal error during file association. Blank internal file type name"))
        {
            return false;
        }

        if(!Utility.validateNonBlankString(installerContext, extension,
                "Internal error during file association. Blank extension for '" + internalFileTypeName +"'"))
        {
            return false;
        }

        // This check only reports a message. It does not return false, so a bad extension is still
        // written to the registry.
        if(!extension.startsWith("."))
        {
            Utility.reportMessage(installerContext, "Internal error during file association. Extension " +
                    "must begin with '.' for '" + internalFileTypeName + "'");
        }

        if(!Utility.validateNonBlankString(installerContext, userFileTypeName,
                "Internal error during file association. Blank user file type name for '" + internalFileTypeName +"'"))
        {
            return false;
        }

        if(!Utility.validateNonBlankString(installerContext, executable,
                "Internal error during file association. Blank executable for '" + internalFileTypeName +"'"))
        {
            return false;
        }

        return true;
    }
}
