package com.callazo.salamander.common;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.datastore.export.ExportManager;
import com.callazo.salamander.foundation.datastore.export.ExportSettings;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SalFileNameAssembler;
import com.callazo.salamander.utility.IOUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to package together all of the files found in an exported database directory into a single sal file.
 * The processing information is obtained from {@link ExportSettings}
 * The name of sal is generated using {@link SalFileNameAssembler}
 */
public class SalFileBuilder
{
    public SalFileBuilder()
    {

    }

    /**
     * Builds the sal file.
     * @param directoryPath The destination folder path where the output and error logs will be saved.
     * @param exportSettings The settings used to export and name the sal file.
     * @return Returns the path of the created sal file, or of the error log if building failed.
     * @throws IOException
     */
    public String execute(String directoryPath, ExportSettings exportSettings) throws IOException
    {
        File exportFolder = new File(directoryPath);
        try
        {
            String salFileName = getSalFileName(exportSettings);
            
            //Update the crc's before the database is tweaked.
            updateHashCodes(exportSettings.getSalCrossDatabase());
            String exportedDbPath = exportDatabase(exportFolder, exportSettings, salFileName);
            File exportedDBDirectory = new File(exportedDbPath);

            String salFilePath = packageSalFile(salFileName, exportedDBDirectory);

            //Get rid of the exported directory now that it has been zipped into the sal file.
            new IOUtility().deleteDirectory(exportedDBDirectory);

            return salFilePath;
        }
        catch (Exception e)
        {
           e.printStackTrace();
            StringBuilder message = new StringBuilder("An Error occured while building the sal file.\r\n");
            message.append("Please contact ALC R&D.\r\n");
            message.append(StringUtility.getStackTrace(e));
            return StringUtility.saveString(message.toString(), new File(directoryPath), "ERROR.txt");
        }
    }

    public String packageSalFile(String salFileName, File exportFolder) throws Exception
    {
        String rootFilePath = exportFolder.getAbsolutePath();
        // The archive is written beside the export folder, not inside it, so it is never listed as
        // one of its own entries and survives the folder's deletion.
        String sourceFilePath = exportFolder.getParentFile().getAbsolutePath() + File.separator + salFileName;
        File salFile = new File(sourceFilePath);
        List<String> filePathList = new ArrayList<String>();
        getAbsoluteSubFoldersAndFilePaths(exportFolder, filePathList);
        FileOutputStream fileOutputStream = new FileOutputStream(salFile);
        CompressedArchiveDataOutputter compressedArchiveDataOutputter = new CompressedArchiveDataOutputter(fileOutputStream);

        for (String entry : filePathList)
        {
            FileInputStream fileInputStream = new FileInputStream(entry);
            // The whole file is read in one call into a buffer sized from available(); entries are
            // held fully in memory.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            // Entry names are relative to the export folder with forward slashes, e.g.
            // "C:\exp\db\a\b.txt" under root "C:\exp\db" becomes "a/b.txt".
            compressedArchiveDataOutputter.writeEntry(stripAbsolutePathOffEntry(entry, rootFilePath), buffer);
            fileInputStream.close();
        }
        // The archive outputter is closed before the underlying stream so its trailing data is
        // flushed first.
        compressedArchiveDataOutputter.close();
        fileOutputStream.close();

        return salFile.getAbsolutePath();
    }

    /**
     * This method is used to generate crc's for all of the table rows in the cross database.
     *
     * @param salCrossDatabase
     */
    private void updateHashCodes(SALCrossDatabase salCrossDatabase)
    {
        HashCodeGenerator hashCodeGenerator = new HashCodeGenerator();
        hashCodeGenerator.run(salCrossDatabase);
    }

    /**
     * This method is used to invoke the logic and driver manipulation utilities to process the files found within the directory.
     * @param exportFolder
     * @param exportSettings
     * @return Returns the export destination path where the processed directory with its files are.
     * @throws Exception
     */
    private String exportDatabase(File exportFolder, ExportSettings exportSettings, String salFileName) throws Exception
    {
        ExportManager exportManager = new ExportManager();
        String exportPath = exportManager.run(exportFolder.getAbsolutePath(), exportSettings, salFileName);
        return exportPath;
    }

    /**
     * This method is used to generate the sal file name based on the export settings.
     * @return Return the generated sal file name.
     */
    private String getSalFileName(ExportSettings exportSettings)
    {
        SalFileNameAssembler nameAssembler = exportSettings.getSal().getNameAssembler();
        nameAssembler.setProductVersion(exportSettings.getProductVersion());
        // The library version part of the name is today's date as yyyyMMdd, e.g. 20240131.
        nameAssembler.setLibraryVersion(StringUtility.getCurrentDate("yyyyMMdd"));
        nameAssembler.setAppendedText(exportSettings.getAppendedSalNameText());
        return nameAssembler.getSalFileName();
    }

    /**
     * Collects only file paths, recursing into subfolders; directories themselves are never added.
     * A plain file passed in is added as itself.
     */
    public static void getAbsoluteSubFoldersAndFilePaths(File file, List<String> absoluteFilePaths)
    {
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for (File subFile : files)
            {
                if (subFile.isDirectory())
                {
                    getAbsoluteSubFoldersAndFilePaths(subFile, absoluteFilePaths);
                }
                else
                {
                    absoluteFilePaths.add(subFile.getPath());
                }
            }
        }
        else
        {
            absoluteFilePaths.add(file.getPath());
        }
    }

    private String stripAbsolutePathOffEntry(String absoluteFilePath, String rootZipDirectoryPath)
    {
        // Paths outside the root are returned unchanged, still absolute and with native
        // separators.
        if (!absoluteFilePath.startsWith(rootZipDirectoryPath)) return absoluteFilePath;

        String subPath = absoluteFilePath.substring(rootZipDirectoryPath.length());
        // Drops the leading separator so entry names never start with one.
        if (subPath.startsWith(File.separator)) subPath = subPath.substring(File.separator.length());
        subPath = subPath.replace('\\','/');
        return subPath;
    }
}
