/*
 * Handles one uploaded equipment library, from choosing how to apply it to confirming that it
 * loaded. determineAction picks the path: if the equipment builder's isReady call succeeds, the
 * file is added through a library client and the plan is RELOAD_ALL; if it throws
 * CcnDiscoveryException, the destination is moved into the sals directory and the plan is
 * CHANGE_CURRENT. assign then either restarts the builder or adds the library and checks that it
 * now appears among the loaded libraries. Either way, the actions field set by determineAction
 * decides what assign does, so determineAction must run first.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class represents information about a chunk of data uploaded by the operator
 * for the purpose of being stored on the server and applied to the system.  This
 * object provides information about what actions are taken with the data.
 *
 */
public class LibraryUploadFileInfo extends UploadFileInfo
{
    LibraryUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile) {
        super(wbs);
        this.temporaryUploadedFile = temporaryUploadedFile;
        // The destination starts out as the temporary upload itself; only the
        // CcnDiscoveryException branch of determineAction moves it.
        this.intendedDestinationFile = temporaryUploadedFile;
        filter = CJFileType.library.getHelper();
    }

    /**
     * Joins the loaded library names with "<br> " between them, e.g. ["a", "b"] gives "a<br> b".
     * An empty list or an IllegalStateException from the delegate gives "".
     */
    public static String getLoadedLibraries() {
        try {
            EquipmentBuilderDelegate.LibraryClient libraryClient = EquipmentBuilderDelegate.instance().createLibraryClient();
            List<String> libraries = libraryClient.getCurrentLibraries();
            String str = "";
            for (String library : libraries) {
                if (str.length() > 0) {
                    str += "<br> ";
                }
                str += library;
            }
            return str;
        }
        catch (IllegalStateException ex) {
            return "";
        }
    }

    /**
     * Turns each loaded library name into a File under the sals directory. A null list or an
     * IllegalStateException gives an empty collection rather than null.
     */
    private Collection<File> getLoadedLibraries(EquipmentBuilderDelegate.LibraryClient libraryClient) {
        try
        {
            List<String> currentLibraries = libraryClient.getCurrentLibraries();
            if (currentLibraries != null)
            {
                Collection<File> libraries = new ArrayList<File>();
                for (String currentLibrary : currentLibraries)
                    libraries.add(new File(EquipmentBuilderDirectory.getSalsDirectory(), currentLibrary));
                return libraries;
            }
        }
        catch (IllegalStateException ex)
        {
        }
        return Collections.emptyList();
    }

    /**
     * Matches on the file name only, so the directory part of each File is ignored; a null name
     * never matches.
     */
    private boolean isLibraryLoaded(String librayName, Collection<File> libraries)
    {
        if (librayName == null)
            return false;
        for (File file : libraries)
        {
            if (librayName.equals(file.getName()))
                return true;
        }
        return false;
    }

    @Override
    protected void determineAction() throws CJException
    {
        try
        {
            EquipmentBuilderDelegate instance = EquipmentBuilderDelegate.instance();
            // The return value is not used; only whether this call throws CcnDiscoveryException
            // decides the plan.
            instance.isReady();
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
        }
        catch (CcnDiscoveryException e)
        {
            // The builder could not be reached, so the file is aimed at the sals directory under
            // its uploaded name and picked up by the restart in assign.
            intendedDestinationFile = new File(EquipmentBuilderDirectory.getSalsDirectory(), temporaryUploadedFile.getName());
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.CHANGE_CURRENT);
        }
    }

    @Override
    protected String assign() throws CJException
    {
        // On the CHANGE_CURRENT path the library client is never used; restarting the builder is
        // the whole apply step.
        if (actions.applyAction == ApplyAction.CHANGE_CURRENT)
        {
            EquipmentBuilderDelegate.instance().restartEquipmentBuilder();
            return null;
        }

        if (!temporaryUploadedFile.exists())
            throw new CJException("Could not find uploaded file");
        EquipmentBuilderDelegate.LibraryClient libraryClient = EquipmentBuilderDelegate.instance().createLibraryClient();
        // A true result is not trusted alone: the name must also appear in the current library
        // list, or the upload still fails with a "reverting" message.
        if (libraryClient.addLibrary(temporaryUploadedFile.getPath(), LanguageManager.getSystemLocale(), true))
        {
            if (!isLibraryLoaded(temporaryUploadedFile.getName(), getLoadedLibraries(libraryClient)))
                throw new CJException("Failed to load library " + temporaryUploadedFile.getName() + ", reverting to original library");
            return null;
        }
        throw new CJException("Failed to add library " + temporaryUploadedFile.getName() + ", reverting to original library");
    }

    @Override
    public void postAssignFailureHandler()
    {
        // Only the temporary upload is deleted on failure.
        temporaryUploadedFile.delete();
    }

    @Override
    public File getFileDestination()
    {
        return intendedDestinationFile;
    }

    @Override
    public String getRedirectURL()
    {
        return "/_common/lvl5/config/update_library.jsp";
    }
}
