package com.callazo.green.core.utility;

import com.callazo.green.builder.foundation.TouchViewSourceFileInflatorDeflator;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJException;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.bundle.BacviewBundle;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ViewInfoCache;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Utility to help parse screen file extensions
 *
 */
public class ScreenFileHelper
{
    /**
     * Program and keypad extensions are kept here because FileType is only consulted for the
     * bacview and touchview extensions.
     */
    private static final String S37_EXTENSION = ".s37";
    private static final String KPD_EXTENSION = ".kpd";
    /**
     * Helpful filter to only accept files with the bacview extension
     */
    public static FileFilter BACVIEW_FILTER = new FileFilter() {
        public boolean accept(File file)
        {
            // Names are lower-cased before the check, so "SCREEN" style upper-case extensions
            // still match.
            return file.getName().toLowerCase().endsWith(FileType.BACVIEW.extension());
        }
    };

    public static FileFilter S37_FILTER = new FileFilter() {
        public boolean accept(File file)
        {
            return file.getName().toLowerCase().endsWith(S37_EXTENSION);
        }
    };

    public static FileFilter KPD_FILTER = new FileFilter() {
        public boolean accept(File file)
        {
            return file.getName().toLowerCase().endsWith(KPD_EXTENSION);
        }
    };

    public static FileFilter TOUCHVIEW_FILTER = new FileFilter() {
        public boolean accept(File file)
        {
            return file.getName().toLowerCase().endsWith(FileType.TOUCHVIEW.extension());
        }
    };

    /**
     * Returns the basic screen directory
     * @return basic screen directory
     */
    public static File getBacviewBaseDirectory()
    {
        return new File(Core.getSystemDirectory(), "views");
    }

    /**
     * Returns the basic program directory
     * @return basic program directory
     */
    public static File getS37BaseDirectory()
    {
        return new File(Core.getSystemDirectory(), "programs");
    }

    /**
     * Returns the basic kpd directory
     * @return basic kpd directory
     */
    public static File getKpdBaseDirectory()
    {
        // Keypad files live under "m68"; createRelativePath stores only their bare name, and
        // createFileFromRelativePath resolves any ".kpd" path against this directory.
        return new File(Core.getSystemDirectory(), "m68");
    }
    public static File getTouchviewBaseDirectory()
    {
        // Touchview and bacview lookups both scan "views", so either filter may see files from the
        // other's save subdirectory.
        return new File(Core.getSystemDirectory(), "views");
    }

    /**
     * Returns the save directory for screens
     * @return bacview save directory
     */
    public static File getBacviewSaveDirectory()
    {
        return new File(Core.getSystemDirectory(), "views" + File.separator + "bacviews");
    }

    /**
     * Returns the save directory for programs
     * @return s37 save directory
     */
    public static File getS37SaveDirectory()
    {
        return new File(Core.getSystemDirectory(), "programs");
    }


    /**
     * Returns the save directory for kpds
     * @return kpd save directory
     */
    public static File getKpdSaveDirectory()
    {
        return new File(Core.getSystemDirectory(), "m68");
    }

    public static File getTouchviewSaveDirectory()
    {
        return new File(Core.getSystemDirectory(), "views" + File.separator + "touchscreens");
    }

    public static List<File> getAvailableKpdFiles()
    {
        // Only the directory name is passed, so the lookup is relative to the system files rather
        // than this absolute path.
        File[] files = ViewInfoCache.getAvailableSystemFiles(getKpdBaseDirectory().getName(), KPD_FILTER, true);
        // Arrays.sort throws on a null array, so this list assumes the lookup never returns null.
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    public static List<String> getAvailableKpdPaths()
    {
        final Vector fileList = new Vector();
        File[] files = ViewInfoCache.getAvailableSystemFiles(getKpdBaseDirectory().getName(), KPD_FILTER, true);
        // Sorting happens before the null check below, so a null array fails here before that
        // check is reached.
        Arrays.sort(files);
        if (files == null || files.length == 0)
            return fileList;
        for (int index = 0; index < files.length; index++) {
            File currentFile = files[index];
            String displayString = createRelativePath(currentFile);
            // Paths containing "vti_cnf" are skipped so those entries never appear in the choice
            // list.
            if (displayString.indexOf("vti_cnf") != -1)
                continue;
            // Duplicates are dropped; contains is a linear scan, so building the list is quadratic
            // in the number of files.
            if (!fileList.contains(displayString))
                fileList.add(displayString);
        }

        return fileList;
    }
 
    /**
     * Returns a list of available screen files
     * @return list of files
     */
    public static List<File> getAvailableScreenFiles()
    {
        // Results are concatenated touchview, then bacview, then program files, each group sorted
        // by itself rather than merged.
        File[] touchviewFiles = ViewInfoCache.getAvailableSystemFiles(getTouchviewBaseDirectory().getName(), TOUCHVIEW_FILTER, true);
        File[] bacviewFiles = ViewInfoCache.getAvailableSystemFiles(getBacviewBaseDirectory().getName(), BACVIEW_FILTER, true);
        File[] s37Files = ViewInfoCache.getAvailableSystemFiles(getS37BaseDirectory().getName(), S37_FILTER, true);
        Arrays.sort(bacviewFiles);
        Arrays.sort(touchviewFiles);
        Arrays.sort(s37Files);

        List files = new ArrayList();
        files.addAll(Arrays.asList(touchviewFiles));        
        files.addAll(Arrays.asList(bacviewFiles));
        files.addAll(Arrays.asList(s37Files));
        return files;
    }

    /**
     * Returns a list of available screen files (paths)
     * @return list of file paths
     */
    public static List<String> getAvailableScreenFilePaths()
    {
        final ArrayList fileList = new ArrayList();
        File[] touchviewFiles = ViewInfoCache.getAvailableSystemFiles(getTouchviewBaseDirectory().getName(), TOUCHVIEW_FILTER, true);
        File[] bacviewFiles = ViewInfoCache.getAvailableSystemFiles(getBacviewBaseDirectory().getName(), BACVIEW_FILTER, true);
        File[] s37Files = ViewInfoCache.getAvailableSystemFiles(getS37BaseDirectory().getName(), S37_FILTER, true);
        Arrays.sort(bacviewFiles);
        Arrays.sort(s37Files);
        // Touchview files are left in lookup order here, unlike the bacview and program groups
        // which are sorted first.
        if (touchviewFiles != null && touchviewFiles.length != 0) {
            for (File currentFile : touchviewFiles) {
                String displayString = createRelativePath(currentFile);
                if (displayString.indexOf("vti_cnf") != -1)
                    continue;
                if (!fileList.contains(displayString))
                    fileList.add(displayString);
            }
        }
        if (bacviewFiles != null && bacviewFiles.length != 0) {
            for (File currentFile : bacviewFiles) {
                String displayString = createRelativePath(currentFile);
                if (displayString.indexOf("vti_cnf") != -1)
                    continue;
                if (!fileList.contains(displayString))
                    fileList.add(displayString);
            }
        }
        if (s37Files != null && s37Files.length != 0) {
            for (File currentFile : s37Files) {
                String displayString = createRelativePath(currentFile);
                if (displayString.indexOf("vti_cnf") != -1)
                    continue;
                if (!fileList.contains(displayString))
                    fileList.add(displayString);
            }
        }

        return fileList;
    }

    /**
     * Returns a list of available touchview files
     * @return list of files
     */
    public static List<File> getAvailableTouchviewFiles()
    {
        // This scans "touchscreens" while getAvailableTouchviewPaths scans "views", so the two
        // lists can differ.
        File[] files = ViewInfoCache.getAvailableSystemFiles("touchscreens", TOUCHVIEW_FILTER, true);
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    public static List<String> getAvailableTouchviewPaths()
    {
        final ArrayList fileList = new ArrayList();
        final File[] files = ViewInfoCache.getAvailableSystemFiles("views", TOUCHVIEW_FILTER, true);
        Arrays.sort(files);
        if (files == null || files.length == 0)
            return fileList;
        for (File currentFile : files) {
            String displayString = createRelativePath(currentFile);
            if (!fileList.contains(displayString))
                fileList.add(displayString);
        }

        return fileList;
    }

    /**
     * Set screen file marker with or without event driven button downloading
     * @param screen
     */
    public static boolean setScreen(String screen, CoreHWDevice deviceNode, boolean markForDownload)
    {
        // The permission marker is only written when the file name was actually set, keeping both
        // values in step.
        boolean set = deviceNode.setScreenFileName(screen, markForDownload);
        if(set == true)
        {
            try
            {
                deviceNode.setScreenFilePermissionMarker(getPermissionMarkerFromFile(screen), markForDownload);
            }
            catch(CJException e)
            {
                // If the marker cannot be read from the file, an empty marker is stored instead of
                // leaving the previous one.
                deviceNode.setScreenFilePermissionMarker("", markForDownload);
            }
        }
        return set;
    }

    /**
     * Set screen file marker with or without event driven button downloading
     * @param screen
     */
    public static boolean setScreen(File screen, CoreHWDevice deviceNode, boolean markForDownload)
    {
        return setScreen(createRelativePath(screen), deviceNode, markForDownload);
    }

    /**
     * Returns the name of the file to be downloaded to the screen
     * @return file name
     */
    public static String getScreen(CoreHWDevice deviceNode)
    {
        return deviceNode.getScreenFileName();
    }

    /**
     * Returns the screen file assigned to the device
     * @return screen file, or null if none is assigned
     */
    public static File getScreenFile(CoreHWDevice deviceNode)
    {
        return createFileFromRelativePath(deviceNode.getScreenFileName());
    }

    /**
     * Mark all devices with the screen file, and return the list of devices with that file
     *
     * @param screen
     * @param cs
     */
    public static List markAllDevicesWithScreen(File screen, CoreDataSession cs)
    {
        List allAffected = getAllDevicesWithScreen(screen, cs);
        for (Iterator iterator = allAffected.iterator(); iterator.hasNext();) {
            CoreHWDevice device = (CoreHWDevice) iterator.next();
            device.markForMemoryDownload();
        }
        return allAffected;
    }

    /**
     * Return the list of devices that are accessible with the screen file
     *
     * @param screenFile
     * @param cs
     * @return list of devices accessible with the screen file
     */
    public static List<CoreHWDevice> getDevicesWithScreen(File screenFile, CoreDataSession cs)
    {
        return CoreNode.accessibleNodes(getAllDevicesWithScreen(screenFile, cs));
    }

    /**
     * Return the list of all devices that use the given screen file
     *
     * @param screenFile
     * @param cs
     * @return list of devices with the screen file
     */
    public static List<CoreHWDevice> getAllDevicesWithScreen(File screenFile, CoreDataSession cs)
    {
        List allDevices = CoreEquipmentNode.getAllDeviceInstances(cs);
        List<CoreHWDevice> devicesWithScreen = new ArrayList();

        for (Iterator iterator = allDevices.iterator(); iterator.hasNext();) {
            CoreNode driverNode = (CoreNode) iterator.next();
            if (isSame(getScreenFromDriver(driverNode), screenFile))
                devicesWithScreen.add((CoreHWDevice) driverNode.getParent()); // Should work if driver node exists
        }
        return devicesWithScreen;
    }

    /**
     * Return the list of screen files in use in the system
     *
     * @param cs
     * @return list of screen files in use
     */
    public static List<File> getUsedScreenFiles(CoreDataSession cs)
    {
        List allDevices = CoreEquipmentNode.getAllDeviceInstances(cs);
        List<File> devicesWithScreen = new ArrayList();

        for (Iterator iterator = allDevices.iterator(); iterator.hasNext();) {
            CoreNode driverNode = (CoreNode) iterator.next();
            String path = getScreenFromDriver(driverNode);
            // Devices without an assigned screen (null or empty name) are skipped; the same file
            // may be added once per device using it.
            if (path != null && path.length() > 0)
            {
                File file = createFileFromRelativePath(path);
                devicesWithScreen.add(file);
            }
        }
        return devicesWithScreen;
    }

    /**
     * Returns null when the driver's parent is not a hardware device, which isSame treats as no
     * match.
     */
    private static String getScreenFromDriver(CoreNode driver)
    {
        if (driver.getParent() instanceof CoreHWDevice) {
            return ScreenFileHelper.getScreen((CoreHWDevice) driver.getParent());
        } else {
            return null;  // Error for this driver
        }
    }

    /**
     * Returns the bacview corresponding to the screen file name
     * @param screenFileName device's current bacview file name
     * @param bacviewFiles list of bacview files
     * @return current bacview file
     */
    public static String getScreenFromList(String screenFileName, List bacviewFiles)
    {
        String selectionItem = null;
        // Returns the first matching entry, or null when nothing in the list matches.
        for (int index = 0; index < bacviewFiles.size(); index++)
        {
            String compareFileName = (String) bacviewFiles.get(index);
            if (isSame(screenFileName, compareFileName))
            {
                selectionItem = compareFileName;
                break;
            }
        }
        return selectionItem;
    }

    /**
     * Returns true if the screen and file are the same
     */
    public static boolean isSame(String screenFileName, File file)
    {
        String compareFileName = createRelativePath(file);
        return isSame(screenFileName, compareFileName);
    }

    /**
     * Returns true if the screen and file are the same
     */
    private static boolean isSame(String screenFileName, String compareFileName)
    {
        // A null name never matches, even against a null comparison value.
        if (screenFileName == null)
            return false;
        if (screenFileName.equals(compareFileName))
            return true;

        // A bare program name such as "a.s37" also matches "programs/a.s37", case-insensitively
        // for this form only.
        String screenFileNameWithDirectory = "programs/" + screenFileName;
        if (screenFileNameWithDirectory.equalsIgnoreCase(compareFileName))
            return true;
        return false;

    }

    /**
     * Create a path relative to the system directory for the given file
     * @param fileToShorten file to reformat
     * @return relative path
     */
    public static String createRelativePath(File fileToShorten)
    {
        if (fileToShorten == null)  
            return "";
        String result = null;
        // Keypad files are stored by bare name, since createFileFromRelativePath always resolves
        // ".kpd" names under the keypad directory.
        if (KPD_FILTER.accept(fileToShorten))
            result = fileToShorten.getName();
        else
            try {
                // The separator is appended so that a sibling directory sharing the system path as
                // a prefix is not treated as inside it.
                String basePath = Core.getSystemDirectory().getCanonicalPath() + File.separator;
                int basePathLength = basePath.length();
                // Files outside the system directory keep their full canonical path; inside, e.g.
                // "<sys>/views/bacviews/a.bacview" becomes "views/bacviews/a.bacview".
                result = (fileToShorten.getCanonicalPath().startsWith(basePath)) ? fileToShorten.getCanonicalPath().substring(basePathLength) : fileToShorten.getCanonicalPath();
                // Stored paths always use forward slashes, so lookups behave the same across
                // platforms.
                result = result.replace('\\', '/');
            } catch (IOException e) {
                // tried!
            }
        // Returns null if canonicalising fails, but "" for a null file.
        return result;
    }

    /**
     * Create a file from the given relative path
     * @param path file to reformat
     * @return a file
     */
    public static File createFileFromRelativePath(String path)
    {
        if (path == null || path.length() == 0)
            return null;
        // Checked case-sensitively, while KPD_FILTER ignores case.
        if (path.endsWith(KPD_EXTENSION))
            return new File(getKpdBaseDirectory(), path);
        File file = new File(Core.getSystemDirectory(), path);
        // A name with no "/" that is not directly under the system directory is taken to be a
        // program file, matching the "programs/" rule in isSame.
        if (path.indexOf("/") < 0 && !file.exists())
            file = new File(getS37BaseDirectory(), path);
        return file;
    }

    /**
     * Interaction that records signature mismatches and missing signatures
     * instead of treating them as fatal errors.
     */
    static class ViewInteraction extends ViewBuilderInputterInteraction
    {
        /**
         * Starts valid; the callbacks below can only clear it, and nothing in the shown code reads
         * it.
         */
        boolean signatureValid = true;

        @Override
        public void noSignaturesFound()
        {
            // if one signature assignment, then missing signature is an error
            signatureValid = !CoreProduct.doesSingleViewAssignment();
        }

        @Override
        public void signatureMismatch(String entryName)
        {
            signatureValid = false;
        }
    }

    public static String getDownloadSignatureFromFile(final String path) throws CJException
    {
        String downloadSignature = "";
        try {
            File bacview = new File(Core.getSystemDirectory(), path);
            ViewInteraction viewInteraction = new ViewInteraction();
            BacviewBundle bcBundle = new BacviewBundle(bacview, viewInteraction);
            // A bundle without a "download.signature" entry yields "" rather than an error.
            final byte[] downloadSignatureBytes = bcBundle.getBytes("download.signature");
            if (downloadSignatureBytes != null)
                downloadSignature = new String(downloadSignatureBytes);
        } catch (Exception e) {
            // Any failure, including bundle parsing, surfaces as CJException with the path and
            // cause message.
            throw new CJException("Error creating ViewBundle for view: " + path + ". " + e.getMessage(), e);
        }
        return downloadSignature;
    }

    public static String getDownloadSignatureFromTouchViewFile(final String path) throws CJException
    {
        String downloadSignature = "";
        try {
            File touchview = new File(Core.getSystemDirectory(), path);
            TouchViewSourceFileInflatorDeflator magic = new TouchViewSourceFileInflatorDeflator();
            downloadSignature = magic.getDownloadSignature(touchview);
        } catch (Exception e) {
            throw new CJException("Error computing download signature for touchview: " + path + ". " + e.getMessage(), e);
        }
        return downloadSignature;
    }

    public static String getPermissionMarkerFromFile(final String path) throws CJException
    {
        String permissionMarker = "";
        try {
            File bacview = new File(Core.getSystemDirectory(), path);
            ViewInteraction viewInteraction = new ViewInteraction();
            BacviewBundle bcBundle = new BacviewBundle(bacview, viewInteraction);
            permissionMarker = (bcBundle.getPermissionsAsEncryptedString());
        } catch (Exception e) {
            throw new CJException("Error creating ViewBundle for view: " + path, e);
        }
        return permissionMarker;
    }
}
