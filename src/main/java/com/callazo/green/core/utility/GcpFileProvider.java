package com.callazo.green.core.utility;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Help other classes to determine source locations for drivers, or all files, depending of file type. This class
 * will ensure proper search locations, so that different file types are looked up in proper locations.
 */
public class GcpFileProvider
{
    /**
     * Each call returns a new instance; the class keeps no state.
     */
    public static GcpFileProvider getProvider()
    {
        return new GcpFileProvider();
    }

    private GcpFileProvider()
    {
    }

    public boolean installDriver(String name, File destinationFile) throws IOException
    {
        String driverPathPrefix = GcpFile.GCPFileType.driver.getFilesRelativePathPrefix();
        return installFile(name, destinationFile, driverPathPrefix);
    }

    public boolean installEquipment(String name, File destinationFile) throws IOException
    {
        String equipmentPathPrefix = GcpFile.GCPFileType.equipment.getFilesRelativePathPrefix();
        return installFile(name, destinationFile, equipmentPathPrefix);
    }

    /**
     * An existing destination counts as success and is never overwritten. Sources are tried in
     * order: base dir, ProgramData, factory applications; the first found wins.
     */
    private boolean installFile(String name, File destinationFile, String filePathPrefix) throws IOException
    {
        if (destinationFile.exists())
            return true;

        // The prefix is joined directly, so it must already end in a separator.
        String filePath = filePathPrefix + name;

        // First check the product base directory
        if (tryInstallFromDir(destinationFile, filePath, CJProductDirectories.getBaseDir()))
            return true;

        // Then check ProgramData
        if (tryInstallFromDir(destinationFile, filePath, CJProductDirectories.getProgramDataDir()))
            return true;

        // Finally check the factory applications directory
        if (tryInstallFromDir(destinationFile, filePath, CJProductDirectories.getFactoryApplicationsDir()))
            return true;

        // not found in any location
        return false;
    }

    /**
     * Copies from baseDir/filePath when present; a copy failure comes out as IOException.
     */
    private boolean tryInstallFromDir(File destinationFile, String filePath, File baseDir) throws IOException
    {
        File installDirFile = new File(baseDir, filePath);

        if (installDirFile.exists())
        {
            CJFileUtils.fileCopy(installDirFile, destinationFile, false, false);
            return true;
        }

        return false;
    }

    /**
     * Merges matches from several driver directories. The set drops identical paths only, so the
     * same file name in two directories appears twice. Result order is unspecified.
     */
    public List<File> getAvailableDriverFiles(String pattern)
    {
        String searchPattern = DriverUtility.getRegularExpression(pattern);
        String searchPatternFirmware = DriverUtility.getFirmwareRegularExpression(pattern);

        Set<File> files = new HashSet<File>();

        // Product base directory
        File productDriversDir = new File(CJProductDirectories.getBaseDir(), "drivers");
        addDriversToList(files, CJFileUtils.findFiles(productDriversDir, searchPattern, false));

        // ProgramData directory
        File programdataDriversDir = new File(CJProductDirectories.getProgramDataDir(), "drivers");
        addDriversToList(files, CJFileUtils.findFiles(programdataDriversDir, searchPattern, false));

        // System directory, including firmware drivers
        File systemDriversDir = new File(Core.getSystemDirectory(), "drivers");
        addDriversToList(files, CJFileUtils.findFiles(systemDriversDir, searchPattern, false));
        // Firmware drivers are searched only in the system directory.
        addDriversToList(files, CJFileUtils.findFiles(systemDriversDir, searchPatternFirmware, false));

        return new ArrayList<File>(files);
    }

    /**
     * Returns the named file in the factory applications directory.
     */
    public File getFactoryAppFile(String fileName)
    {
        return new File(CJProductDirectories.getFactoryApplicationsDir(), fileName);
    }

    /**
     * Returns the named file in a subdirectory of the factory applications directory.
     */
    public File getFactoryAppFile(String fileName, String subDirPath)
    {
        File typeDir = new File(CJProductDirectories.getFactoryApplicationsDir(), subDirPath);
        return new File(typeDir, fileName);
    }

    /**
     * Skips any file whose name contains the discovered-driver suffix anywhere, not only at the
     * end.
     */
    private void addDriversToList(Set<File> result, List<File> itemsToAdd)
    {
        for (File drv : itemsToAdd)
        {
            // never include discovered drivers
            if (!drv.getName().contains(RefName.DISCOVERED_DRIVER_SUFFIX.toString()))
                result.add(drv);
        }
    }
}
