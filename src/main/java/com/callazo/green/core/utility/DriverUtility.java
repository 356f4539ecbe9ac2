/*
 * Finds driver packages under the system drivers directory, unpacks .driverx archives into their
 * .driver and .firmware parts, and builds file-name regexes for drivers and firmware.
 * getDriverFile ties these together: it asks the file provider for a .driverx, else a .driver. For
 * a .driverx it extracts the archive beside it and returns the sibling .driver path. Name tests
 * lowercase the file name, so extensions match in any case.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DriverUtility
{
    public static void explodeDriverX(File driverX) throws CJException
    {
        if (driverX == null || !driverX.exists())
            return;

        // The archive is opened before the name checks, so an existing file that is not a readable
        // zip fails even if it is no .driverx; every exception becomes a CJException with only the
        // message.
        try (ZipFile zipFile = new ZipFile(driverX))
        {
            if (isDriver(driverX) && driverX.getName().toLowerCase().endsWith(".driverx"))
            {
                File driverDirectory = driverX.getParentFile();
                String fileNameMinusExtension = FilenameUtils.removeExtension(driverX.getName());
                // Extraction into the archive's own directory happens only when the .driver or
                // .firmware sibling is absent, and only after both entries are confirmed inside
                // the archive.
                if (driverXFilesDoNotExist(fileNameMinusExtension, driverDirectory))
                {
                    validateDriverX(zipFile, fileNameMinusExtension);
                    ZipUtils.extractAllFilesFromZip(zipFile, driverDirectory);
                }
            }
        } catch (Exception e) {
            throw new CJException(e.getMessage());
        }
    }

    private static boolean driverXFilesDoNotExist(String fileNameMinusExtension, File driverDirectory)
    {
        File driver = new File(driverDirectory, fileNameMinusExtension + ".driver");
        File firmware = new File(driverDirectory, fileNameMinusExtension + ".firmware");
        // True if either file is missing, which leads to extracting the whole archive again.
        return !driver.exists() || !firmware.exists();
    }

    static void validateDriverX(ZipFile zipFile, String fileNameMinusExtension) throws CJException
    {
        ZipEntry driverEntry = zipFile.getEntry(fileNameMinusExtension + ".driver");
        ZipEntry firmwareEntry = zipFile.getEntry(fileNameMinusExtension + ".firmware");

        if (driverEntry != null && firmwareEntry != null) {
            return;
        }

        throw new CJException("Error! Not a valid .driverx file.");
    }

    /**
     * Finds requested driver
     * Expands if necessary .driverx -> .driver & .firmware
     *
     * @param fileName Can be driver|driverx
     * @return file - requested driver
     * @throws CJException if the .driverx could not be expanded
     */
    public static File getDriverFile(String fileName) throws CJException
    {
        File foundDriver = findAndReturnDriver(fileName);
        if (foundDriver != null && isDriverx(foundDriver))
        {
            return explodeDriverXAndGetDriver(foundDriver);
        }
        return foundDriver;
    }

    static File findAndReturnDriver(String fileName)
    {
        try
        {
            // getBaseName drops any directory and the last extension, so "x/foo.driver" and "foo"
            // both try foo.driverx first, then foo.driver.
            String baseName = FilenameUtils.getBaseName(fileName);
            File destDriverx = findDriverUsingExtension(baseName + ".driverx");
            if (destDriverx != null)
            {
                return destDriverx;
            }

            File destDriver = findDriverUsingExtension(baseName + ".driver");
            if (destDriver == null)
            {
                return null;
            }

            return destDriver;
        }
        catch (IOException e)
        {
            // An I/O failure during installation is reported as not found.
            return null;
        }
    }

    @Nullable
    private static File findDriverUsingExtension(String driverFileName) throws IOException
    {
        // The target is <system directory>/drivers/<name>; the File is returned only when
        // installDriver reports success.
        File destDriverx = new File(Core.getSystemDirectory(), "drivers/" + driverFileName);
        if (GcpFileProvider.getProvider().installDriver(driverFileName, destDriverx))
        {
            return destDriverx;
        }
        else
            return null;
    }

    public static File explodeDriverXAndGetDriver(File driverXFile) throws CJException
    {
        explodeDriverX(driverXFile);
        // The returned path is derived from the archive's base name and is not checked for
        // existence here.
        return new File(driverXFile.getParent(), FilenameUtils.getBaseName(driverXFile.getName()) + ".driver");
    }

    public static boolean isDriver(File file)
    {
        return !file.isDirectory() && Pattern.matches(".*\\.driverx?",file.getName().toLowerCase());
    }

    public static boolean isFirmware(File file)
    {
        return !file.isDirectory() && Pattern.matches(".*\\.firmware",file.getName().toLowerCase());
    }

    public static boolean isDriverx(File file)
    {
        return !file.isDirectory() && Pattern.matches(".*\\.driverx",file.getName().toLowerCase());
    }

    public static String getRegularExpression(String pattern)
    {
        return createPattern(pattern, "driverx?");
    }

    public static String getFirmwareRegularExpression(String pattern)
    {
        return createPattern(pattern, "firmware");
    }

    @NotNull
    private static String createPattern(String pattern, String extention)
    {
        // Each pipe-separated part gets its own extension suffix, and the parts are rejoined with
        // |. For example, parts p and q give regex(p)\.ext|regex(q)\.ext, so each alternative
        // carries its extension.
        if (pattern.contains("|"))
        {
            String[] parts = pattern.split("\\|");
            StringBuilder regex = new StringBuilder();
            for (String part : parts)
            {
                if (regex.length() != 0) {
                    regex.append("|");
                }
                regex.append(createSimplePattern(part, extention));
            }
            return regex.toString();
        }
        return createSimplePattern(pattern, extention);
    }

    @NotNull
    private static String createSimplePattern(String pattern, String extention)
    {
        // Same \* to .* wildcard conversion as DriverNameComparator, then a literal dot and the
        // extension; driverx? accepts both .driver and .driverx.
        return CJIO.regex(pattern).replaceAll("\\\\\\*", ".*") + "\\." + extention;
    }
}
