package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The main service class for Upgrading files from earlier versions to the current
 * file format version.
 * <p/>
 * <p>To upgrade an older file: Call the {@link #upgrade(com.callazo.green.builderutils.foundation.serialize.DataInputter, float, UpgradeInteration, String)} method.
 * A returned DataInputter of null represents a failed upgrade.
 */
public class UpgradeService {
    public static final String UPGRADE_BACKUP = "upgrade-backup";

    //The installed upgrade tasks.
    private List<UpgradeFromVersion> upgrades;
    private NativeCompiledSerializer nativeSerializer;
    private SymbolSerializer symbolSerializer;
    private Librarian librarian;
    private Foundation.ApplicationContext applicationContext;

    public static enum UpgradeResult {
        /**
         * Returned both when the file is already at the version and when its version could not be
         * read.
         */
        AlreadyAtVersion,
        ErrorOccured,
        Successful
    }

    public static interface UpgradeInteration {
        public void reportError(String errorMessage);
    }

    public static interface UpgradeSingleFileInteraction extends UpgradeInteration {
        public void reportError(File potentialFile, String errorMessage);
    }

    public static interface UpgradeMultipleInteraction extends UpgradeSingleFileInteraction {
        public void reportProgress(File sourceFile, int percentageComplete);
    }

    public UpgradeService(FormatLord formatLord, Librarian librarian, Foundation.ApplicationContext applicationContext) {
        this.librarian = librarian;
        this.applicationContext = applicationContext;
        upgrades = new ArrayList<UpgradeFromVersion>();
        upgrades.add(new UpgradeFromVersion1());
        upgrades.add(new UpgradeFromVersion2());
        upgrades.add(new UpgradeFromVersion2_2To2_0());
        upgrades.add(new UpgradeFromVersion3());
        upgrades.add(new UpgradeFromVersion4());
        upgrades.add(new UpgradeFromVersion5());
        upgrades.add(new UpgradeFromVersion6());
        nativeSerializer = formatLord.getSerializer(NativeCompiledSerializer.class);
        symbolSerializer = formatLord.getSerializer(SymbolSerializer.class);
    }

    /**
     * Plug in a new upgrade task for upgrading from some formatVersion.
     *
     * @param upgradeFromVersion : non-duplicate.
     */
    public void addUpgradeTask(UpgradeFromVersion upgradeFromVersion) {
        if (contains(upgradeFromVersion)) {
            return;
        }

        // Tasks added later are searched after the built-in ones, so they only take versions that
        // no earlier task accepts.
        upgrades.add(upgradeFromVersion);
    }

    /**
     * @param soughtUpgradeFromVersion : The upgrade from version to search for in the current upgrades list.
     * @return True only if an upgrade of the same type already exists.
     */
    private boolean contains(UpgradeFromVersion soughtUpgradeFromVersion) {
        for (UpgradeFromVersion fromVersion : upgrades) {
            // Duplicates are detected by exact runtime class, not by equals. A subclass of an
            // installed task still counts as a new task.
            if (fromVersion.getClass() == soughtUpgradeFromVersion.getClass()) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method begins by asking for the old file's version. If this is not the same
     * as the finalVersion, then {@link #upgradeInternal} is used to perform the necessary
     * incremental upgrades.
     *
     * @param dataInputter       the file contents
     * @param finalVersion       The final version that the file should be upgraded to
     * @param interaction        for reporting any problems when upgrading the file
     * @param equipmentFileName: The name of the equipment file.
     * @return a new DataInputter ready to be written out at the new version,
     *         or null if there was an error
     */
    public DataInputter upgrade(DataInputter dataInputter, float finalVersion, UpgradeInteration interaction, String equipmentFileName) {
        String version = getVersion(dataInputter);
        if (version == null) {
            return null;
        }

        // A non-numeric version throws NumberFormatException here; this method does not catch it.
        float actualVersion = Float.parseFloat(version);

        // This check returns the input unchanged before the microblock scan, so files already at
        // the target version are never rejected for unknown microblocks.
        if (actualVersion == finalVersion) {
            return dataInputter;
        }
        // The scan runs once, on the original contents, before any step. It stops an upgrade that
        // would drop microblocks the librarian cannot resolve.
        if (containsUnknownMicroblocks(dataInputter, interaction)) {
            return null;
        }


        return upgradeInternal(dataInputter, finalVersion, equipmentFileName);
    }

    /**
     * This method performs the individual incremental version upgrades for the
     * given input contents.
     *
     * @param dataInputter       the file contents
     * @param finalVersion       The final version that the file should be upgraded to
     * @param equipmentFileName: The name of the equipment file.
     * @return a new DataInputter ready to be written out at the new version,
     *         or null if there was an error
     */
    private DataInputter upgradeInternal(DataInputter dataInputter,
                                         float finalVersion, String equipmentFileName) {

        String version = getVersion(dataInputter);
        if (version == null) {
            return null;
        }

        float actualVersion = Float.parseFloat(version);
        // Versions are compared as parsed floats, so "7" and "7.0" count as the same version.
        if (actualVersion == finalVersion) {
            return dataInputter;
        }

        // The first registered task whose canUpgradeVersion accepts the version wins, so the order
        // in the constructor decides which task runs when two could accept the same version. If no
        // task matches, the upgrade fails and null is returned.
        UpgradeFromVersion upgradeFromVersion = getUpgradeFromVersion(version);
        if (upgradeFromVersion == null) {
            return null;
        }

        // Each step returns the contents one version further on, so the method recurses until the
        // version read back equals finalVersion. A step that leaves the version unchanged would
        // recurse without end.
        DataInputter upgradedDataInputter = upgradeFromVersion.upgrade(dataInputter, equipmentFileName);
        if (upgradedDataInputter == null) {
            return null;
        }

        return upgradeInternal(upgradedDataInputter, finalVersion, equipmentFileName);
    }

    /**
     * This method searches through the installed upgrade tasks to find which can handle the
     * specified version.
     *
     * @param version the version associated with the current contents
     * @return a valid upgrade task , or null if none of the installed tasks can handle the given
     *         version value.
     */
    private UpgradeFromVersion getUpgradeFromVersion(String version) {
        for (UpgradeFromVersion upgradeFromVersion : upgrades) {
            if (upgradeFromVersion.canUpgradeVersion(version)) {
                return upgradeFromVersion;
            }
        }

        return null;
    }

    /**
     * Creates a parser that does not resolve external entities.
     */
    private static SAXBuilder createSecureBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * This method will attempt to retrieve the value of the file-format-version from the
     * "source/info.xml" (or "info.xml") of the specified DataInputter.
     *
     * @param dataInputter the file contents
     * @return the requested version number as a String or null if some error occurs.
     */

    public static String getVersion(DataInputter dataInputter) {
        SAXBuilder builder = createSecureBuilder();
        try {
            // The newer layout keeps the info under "source/"; the root "info.xml" is tried only
            // when that entry is absent.
            EntryInputStreamInfo info = dataInputter.getInputStream("source/info.xml");
            if (info == null) {
                info = dataInputter.getInputStream("info.xml");
            }
            if (info == null) {
                return null;
            }
            Document doc = builder.build(info.inputStream);
            Element rootElement = doc.getRootElement();
            // If the version-info child is missing, this throws a NullPointerException. The catch
            // below turns that into a null result.
            Element versionElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "version-info");
            return versionElement.getAttributeValue("file-format-version");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method will update (or add) a "file-format-version" to a DataInputter.
     *
     * @param dataInputter the file contents
     * @param newVersion   the new version value as a String
     * @return the updated version information to be overridden in the dataInputter.
     */
    public static Document updateVersion(DataInputter dataInputter, String newVersion) {
        SAXBuilder builder = createSecureBuilder();
        try {
            EntryInputStreamInfo info = dataInputter.getInputStream("source/info.xml");
            if (info == null) {
                info = dataInputter.getInputStream("info.xml");
            }
            if (info == null) {
                return null;
            }
            Document doc = builder.build(info.inputStream);
            Element rootElement = doc.getRootElement();
            Element versionElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "version-info");
            // The first recorded version is kept. Later upgrades overwrite only
            // file-format-version, so last-saved-file-format-version still holds the value from
            // before the first upgrade.
            if (versionElement.getAttributeValue("last-saved-file-format-version") == null) {
                String lastSavedVersion = versionElement.getAttributeValue("file-format-version");
                versionElement.setAttribute("last-saved-file-format-version", lastSavedVersion);
            }
            versionElement.setAttribute("file-format-version", newVersion);
            // The returned document is not written back here. Callers must store it, for example
            // with overrideXML.
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void upgradeMultipleFiles(File directory, UpgradeMultipleInteraction interaction) {
        // This overload always targets format version 7.0.
        upgradeMultipleFiles(directory, 7.0f, interaction);
    }

    /**
     * This method is used to upgrade multiple files within a directory. The method
     * will try to determine automatically if files can be upgraded. Sub-directory
     * hierarchy will be preserved. A backup directory will be created where a backup
     * copy of the original file will be placed before the upgrade occurs.
     *
     * @param directory    the source directory
     * @param finalVersion the final version that the files should be upgraded to
     * @param interaction  for reporting errors and progress for multiple files
     *                     during upgrades
     */
    public void upgradeMultipleFiles(File directory, float finalVersion, UpgradeMultipleInteraction interaction) {
        if (!directory.exists()) {
            interaction.reportError(directory, "Directory '" + directory + "' does not exist");
            return;
        }

        //First plot the terrain
        List<File> files = new ArrayList<File>();
        getFilesForUpgrade(directory, files);

        //Sort the files as this makes for easier to follow progress
        Collections.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        //Now upgrade the files
        int currentIndex = 0;
        for (File file : files) {
            // The progress value is taken before each file is processed. For 4 files it reports 0,
            // 25, 50 and 75, so 100 is never reported.
            float percentageCompleteFloat = (float) currentIndex / (float) files.size();
            int percentageCompleteInt = (int) (percentageCompleteFloat * 100f);
            interaction.reportProgress(file, percentageCompleteInt);
            // Every file is backed up into an "upgrade-backup" folder next to it. Because
            // getFilesForUpgrade recurses, a later run also collects the backup copies, but
            // shouldUpgrade skips them once they are at the target version.
            upgradeFile(file, finalVersion, UPGRADE_BACKUP, interaction);
            currentIndex++;
        }
    }

    /**
     * Helper method for searching through the directory tree and finding files which can
     * be upgraded.
     *
     * @param directory   the upper level directory to upgrade the files within.
     * @param resultFiles the list of upgradeable files to populate.
     */

    private void getFilesForUpgrade(File directory, List<File> resultFiles) {
        File[] subFiles = directory.listFiles();
        // listFiles returns null when the directory cannot be read; such directories are skipped
        // without an error.
        if (subFiles == null || subFiles.length == 0) {
            return;
        }

        for (int index = 0; index < subFiles.length; index++) {
            File subFile = subFiles[index];
            // Hidden files and hidden directories are skipped, along with everything under those
            // directories.
            if (subFile.isHidden()) {
                continue;
            }
            if (subFile.isDirectory()) {
                getFilesForUpgrade(subFile, resultFiles);
            } else if (nativeSerializer.canSerializeIn(subFile) || symbolSerializer.canSerializeIn(subFile)) {
                resultFiles.add(subFile);
            }
        }
    }

    /**
     * This will upgrade the specified file to the given version. Errors that occur
     * during this process are reported.
     *
     * @param file                       The file to upgrade
     * @param finalVersion               The version that should be upgraded to.
     * @param backupDirectoryName        An optional backup directory name which will
     *                                   be placed as a sub-directory within the original file's directory (the original file
     *                                   will be copied there).
     * @param interaction                for reporting errors
     * @return an UpgradeResult for this call
     */
    public UpgradeResult upgradeFile(File file, float finalVersion, String backupDirectoryName, UpgradeSingleFileInteraction interaction) {
        // shouldUpgrade opens and checks the signature of the file once, and getDataInputter opens
        // it a second time below. A file that is unreadable or unsigned gives AlreadyAtVersion
        // rather than ErrorOccured, although the error is still reported.
        if (!shouldUpgrade(file, finalVersion, interaction)) {
            return UpgradeResult.AlreadyAtVersion;
        }
        // The backup is made before the file is overwritten. A failed backup is reported, but the
        // upgrade still goes ahead.
        backupOriginal(file, backupDirectoryName, interaction);
        DataInputter dataInputter = getDataInputter(file, interaction);
        if (dataInputter == null) {
            return UpgradeResult.ErrorOccured;
        }
        DataInputter upgradedDataInputter = upgrade(dataInputter, finalVersion, interaction, file.getName());
        if (upgradedDataInputter == null) {
            return UpgradeResult.ErrorOccured;
        }
        // The original file is truncated as soon as the output stream opens. If writing fails
        // after that, only the backup copy (when one was requested) keeps the old contents.
        return writeOutUpgradedFile(file, upgradedDataInputter, interaction);
    }

    /**
     * This will return true if the file should be upgraded. The version attribute will be
     * looked for and if the value is less than the finalVersion, then the file should be
     * converted.
     *
     * @param file         The file to upgrade
     * @param finalVersion The version that should be upgraded to.
     * @param interaction  for reporting errors
     * @return True if the file should be upgraded to the newest format.
     */
    private boolean shouldUpgrade(File file, float finalVersion,
                                  UpgradeSingleFileInteraction interaction) {
        DataInputter dataInputter = getDataInputter(file, interaction);
        if (dataInputter == null) {
            return false;
        }
        String versionString = getVersion(dataInputter);
        if (versionString == null) {
            interaction.reportError(file, "The file '" +
                    file.getAbsolutePath() + "' is not a valid " + applicationContext.getApplicationName() + " file. Missing version information.");
            return false;
        }

        try {
            float version = Float.parseFloat(versionString);
            // Only older versions are upgraded. A file newer than finalVersion is left untouched
            // and counts as AlreadyAtVersion.
            return version < finalVersion;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(file, "The file '" +
                    file.getAbsolutePath() + "' is not a valid " + applicationContext.getApplicationName() + " file. Could not determine version number.");
        }
        return false;
    }

    /**
     * This returns a DataInputter for the file's contents. If an error occurs, then null is returned.
     *
     * @param file        The file to obtain content information for
     * @param interaction for reporting errors
     * @return A DataInputter or null if some error occurs.
     */
    private DataInputter getDataInputter(File file, UpgradeSingleFileInteraction interaction) {
        DataInputter dataInputter;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            SignedZipStreamInputterInteraction signatureInteraction = new LogicBuilderInputterInteraction();
            // The streams are closed straight after construction, so the inputter must read all
            // entries while it is being built.
            dataInputter = new SignedZipStreamDataInputter(zipInputStream, signatureInteraction);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            // The contents are returned only when the signature check passed. Unsigned or tampered
            // archives are reported and null is returned.
            if (signatureInteraction.isValid()) {
                return dataInputter;
            }
            interaction.reportError(file, "The file '" + file.getAbsolutePath() +
                    "' is not a valid " + applicationContext.getApplicationName() + " file. Missing signature.");
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(file, "Unexpected internal error occured while upgrading file '" +
                    file.getAbsolutePath() + "' : " + e.getMessage());
        }

        return null;
    }

    /**
     * This writes the upgraded file contents out to disk over the given file.
     *
     * @param file                  The original file
     * @param upgradedDataInputter  The data inputter with upgraded contents
     * @param interaction           for reporting errors
     * @return the UpgradeResult of this call
     */
    private UpgradeResult writeOutUpgradedFile(File file, DataInputter upgradedDataInputter, UpgradeSingleFileInteraction interaction) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            // Every entry is written again through the signed outputter, so the rewritten archive
            // carries a fresh signature over the upgraded contents.
            SignedZipStreamDataOutputter dataOutputter = new SignedZipStreamDataOutputter(zipOutputStream);
            for (String entryName : upgradedDataInputter.getEntryNames()) {
                EntryInputStreamInfo entry = upgradedDataInputter.getInputStream(entryName);
                // The buffer size comes from the size recorded for the entry, and it is read in
                // full.
                byte[] buffer = new byte[entry.size];
                new DataInputStream(entry.inputStream).readFully(buffer);
                dataOutputter.writeEntry(entryName, buffer);
            }
            // The data outputter is closed first so it can finish its signature entries before the
            // zip stream closes.
            dataOutputter.close();
            zipOutputStream.close();
            fileOutputStream.close();
            return UpgradeResult.Successful;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(file, "Failed to write upgraded file '" + file.getAbsolutePath() + "'");
        }

        return UpgradeResult.ErrorOccured;
    }

    /**
     * This will override the specified binary contents that have been obtained from the specified document.
     * This will transform a JDOM document to a binary blob that can easily be overridden in a DataInputter.
     *
     * @param overridingDataInputter        The data inputter to place the override contents
     * @param doc              The xml document to write into the dataInputter
     * @param intoFileEntryName The file entry name
     */
    public static void overrideXML(OverridingDataInputter overridingDataInputter, Document doc, String intoFileEntryName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The document is serialized fully into memory and then replaces the named entry. A
            // failure is only printed, and the entry is left as it was.
            JDOMHelper.saveXML(doc, baos);
            byte[] bytes = baos.toByteArray();
            overridingDataInputter.overrideEntry(intoFileEntryName, bytes);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will copy the original file to a backup directory, if no errors occur.
     *
     * @param originalFile    The file to backup
     * @param backupDirectory The directory name to use. Also, a null value means do not back anything up.
     * @param interaction     for reporting errors
     */
    private void backupOriginal(File originalFile, String backupDirectory, UpgradeSingleFileInteraction interaction) {
        if (backupDirectory == null) {
            return;
        }

        // The backup folder sits inside the original file's own directory, and the file keeps its
        // name. An existing backup is passed to fileCopy with the flags given here.
        File backupFile = new File(originalFile.getParentFile()
                + File.separator + backupDirectory, originalFile.getName());
        if (!backupFile.getParentFile().exists()) {
            backupFile.getParentFile().mkdirs();
        }

        try {
            CJFileUtils.fileCopy(originalFile, backupFile, true, false);
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(originalFile, "Failed to backup file. " + e.getMessage());
        }
    }

    /**
     * This will inspect the dataInputter's source.xml file for microblock assemblies.
     *
     * @param dataInputter the defaults and instances that all defaults will be upgraded to
     * @param interaction  for reporting errors
     * @return true if there are microblocks that could not be resolved from the library. This is used to prevent upgrading knowing it
     *         would lose any microblocks.
     */

    private boolean containsUnknownMicroblocks(DataInputter dataInputter, UpgradeInteration interaction) {
        // Only the root "source.xml" entry is checked. If it is absent, there is nothing to verify
        // and the upgrade goes ahead.
        EntryInputStreamInfo entry = dataInputter.getInputStream("source.xml");
        if (entry == null) {
            return false;
        }

        try {
            SAXBuilder builder = createSecureBuilder();
            Document sourceDocument = builder.build(entry.inputStream);

            Element defaultsElement = JDomUtility.getChild(sourceDocument.getRootElement(), "DIR", "reference-name", "defaults");
            if (defaultsElement == null) {
                return false;
            }

            for (Iterator it = defaultsElement.getChildren("DIR").iterator(); it.hasNext(); ) {
                Element microblockElement = (Element)it.next();
                String definitionName = microblockElement.getAttributeValue("reference-name");
                // A name the librarian does not know is accepted only if it is a multiblock
                // definition. Any other unknown name blocks the upgrade.
                if (librarian.getDefinition(definitionName) == null) {
                    if (!MultiblockDefinition.isMultiblockDefinition(definitionName)) {
                        interaction.reportError("Failed to open file. It is an older version and " +
                                "could not be upgraded because it contains unknown microblocks (" + definitionName + ")");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError("An unknown internal error occured: " + e.getMessage());
        }

        return false;
    }

    /**
     * For renaming a entries.
     *
     * @param sourceDataInputter    The source
     * @param overridingDataInputter   The dataInputter used for overriding the old binary contents with the new single chunk
     * @param oldEntryName The old entry name
     * @param newEntryName The new entry binary name
     */
    public static void renameEntry(DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String oldEntryName, String newEntryName) {
        try {
            EntryInputStreamInfo entry = sourceDataInputter.getInputStream(oldEntryName);
            byte[] bytes = new byte[entry.size];
            new DataInputStream(entry.inputStream).readFully(bytes);
            overridingDataInputter.overrideEntry(newEntryName, bytes);
            // The new entry is written before the old one is removed. If oldEntryName equals
            // newEntryName, the entry is lost. A missing old entry throws inside the try, so
            // nothing is changed.
            overridingDataInputter.removeEntry(oldEntryName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
