/*
 * Gives each kind of system file one FileFilter subclass that sets its upload size limit, accepted
 * content types and leading-byte checks. Each subclass also maps stored strings to File locations
 * and picks default directories. Cleanup works by set difference: findUnused takes findAvailable
 * minus findUsed, and findUnusedFileInfo and deleteUnusedFiles act on that result together with
 * each file's findSupporting set. deleteUnusedFiles then tells the registered FileChangeListeners.
 * The static entry points take a CJFileType, or its name, and call that type's helper. Archivable
 * merges seven helpers, and Archive uses it to build and unpack zip archives of system-directory
 * files.
 */
package com.callazo.green.core.ui;

import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ChecksumUtils;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.permissions.FoundationConstants;
import com.callazo.green.common.foundation.permissions.Key;
import com.callazo.green.common.foundation.permissions.Keys;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.gcp.fwex.FWEXDeviceLogs;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.soap.Systemapi;
import com.callazo.green.core.utility.CalibrationDataExporter;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.RootCaImportHelper;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.core.utility.SystemFileIntrospector;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply accept from FileFilter, isUsedHere, createFileFromString and
 * getDefaultDirectory. Every other method has a default: it finds nothing, allows 1 MB and checks
 * content against zipMagic. A subclass that never overrides findAvailable or findUsed therefore
 * reports no unused files.
 */
public abstract class CJFileHelper implements FileFilter {
    private static final CJTrace trace = new CJTrace(CJFileHelper.class);
    /**
     * Equals 1,048,576 bytes. The upload limits below are multiples of it, so 16 * ONE_MB is
     * 16,777,216 bytes.
     */
    public static final int ONE_MB  = 1024 * 1024;
    /**
     * Marks files outside accept that get separate handling. Driver returns true for .firmware
     * names, and View for files under views/graphics. Every other helper returns false.
     */
    public boolean acceptDownloadOnly(File ff) { return false; }
    public boolean supportsMultipleFiles() { return false; }

    public Set<File> findAvailable() {
        return Collections.emptySet();
    }
    public Set<File> findUsed() {
        return Collections.emptySet();
    }
    public Set<CoreNode> findUsages(File file, CoreDataSession session) {
        return Collections.emptySet();
    }

    /**
     * Answers whether file ff is referenced at the tree node here. Archivable calls it on
     * whichever helper first accepts the file.
     */
    public abstract boolean isUsedHere(File ff, CoreNode here);
    
    /**
     * Turns a stored or uploaded name into a File. Most subclasses pass the result through
     * assertDescendency, so a name that resolves outside the type's directory throws
     * CJRuntimeException and no File is returned.
     */
    public abstract File createFileFromString(String fileString);
    /**
     * By default the folder is ignored and the one-argument form is used. Only LinkedResource
     * overrides this to place the file in a subfolder.
     */
    public File createFileFromString(String folder, String fileName) {
        return createFileFromString(fileName);
    }
    /**
     * The inverse of createFileFromString, used to report file names. The default keeps only the
     * last path element; Program drops the extension and View uses a portable path instead.
     */
    public String createStringFromFile(File baseFile) {
      return baseFile.getName();
    }
    public long getMaxUploadSize() {
        return ONE_MB;
    }
    public Collection<String> getValidContentType() {
        return Collections.singletonList("application/octet-stream");
    }
    /**
     * Reference signature for the first four bytes of an upload. The base check uses it, and so do
     * Screenfile and TzUpdater.
     */
    private final static byte[] zipMagic = {0x50,0x4b,0x03, 0x04};
    /**
     * Passes only when the file holds at least four bytes and they equal zipMagic exactly. A
     * shorter or unreadable file makes readBytesFromFile return null, so the result is false.
     */
    public boolean isValidFileContent(File tempFile) {
        byte[] bytes = readBytesFromFile(tempFile,4);
        return (bytes!=null && Arrays.equals(zipMagic,bytes));
    }

    /**
     * Makes a single read into a buffer of count bytes. It returns null unless that one call
     * filled the whole buffer, which covers files shorter than count and an empty file (read
     * returns -1). Any IOException also gives null, so callers only need to check for null.
     */
    private static byte[] readBytesFromFile(File file, int count) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] bytes = new byte[count];
            int numRead = fis.read(bytes);
            if (numRead!=count) {
                return null;
            }
            return bytes;
        } catch (IOException e) {
            return null; // swallow error
        }
    }
    /**
     * Takes the file because some types choose the folder per file. IndexFile uses the parent
     * folder's name, View looks at the file's action-set info, and Screenfile tests it against its
     * filters.
     */
    public abstract File getDefaultDirectory(File file);

    /**
     * Being private, the constructor can only be reached from classes nested in this file, so
     * every helper subclass has to live here.
     */
    private CJFileHelper() {

    }

    /**
     * Resolves the type from its name with CJFileType.valueOf and then uses the overload that
     * takes the type itself.
     */
    public static UnusedFileInfo findUnusedFileInfo(String type) {
        return findUnusedFileInfo(CJFileType.valueOf(type));
    }
    public static UnusedFileInfo findUnusedFileInfo(CJFileType type) {
        // The work happens in the instance method on the type's helper, which splits unused files
        // into system and user lists.
        return type.helper.findUnusedFileInfo();
    }

    public static void deleteUnusedFiles(String type, Consumer<String> log) {
        // Same name-based lookup as findUnusedFileInfo, followed by the instance
        // deleteUnusedFiles, which also removes supporting files.
        deleteUnusedFiles(CJFileType.valueOf(type), log);
    }
    public static void deleteUnusedFiles(CJFileType type, Consumer<String> log) {
        type.helper.deleteUnusedFiles(log);
    }

    /**
     * Decides whether an on-disk file should be treated as differing from a zip entry. An empty
     * file counts as different. A matching CRC counts as the same. Discovered .driver files and
     * auto-discovered files never count as different. Otherwise the result is true unless both
     * sides carry equal download signatures. Any error also counts as different, so
     * Archive.extractArchive then lists the entry as changed.
     */
    public static boolean isFileInZipDifferent(ZippedFile zfile, ZipEntry ze, File file) {
        try {
            if(file.length() == 0) {
                return true; //can't compare to empty file
            }
            if(ze.getCrc() == ChecksumUtils.crc32Checksum(file)) {
                return false; //if the checksums match then the files are the same
            }

            //at this point the file is not empty but the checksums differ

            String fileName = file.getName();

            // The extension comes back with its leading dot, which is why it is compared to
            // ".driver" rather than "driver".
            String ext = FileNameUtils.getFileNameExtension(fileName);
            if(ext.equals(".driver")) {
                //do not compare discovered drivers
                if(fileName.contains(RefName.DISCOVERED_DRIVER_SUFFIX.toString())) {
                    return false;
                }
            }

            // Runs after the CRC check, so an auto-discovered file of any extension is reported
            // unchanged even when its bytes differ.
            if(SystemFileIntrospector.isAutoDiscovered(file)) {
                return false;
            }

            // get the download signature of the file, if it is null there is no signature to compare
            String fileDownloadSignature = CoreNodeUtility.getDownloadSignature(file);
            // A file without a signature cannot be compared any further. Since its CRC already
            // differs, it is reported as changed.
            if (fileDownloadSignature == null) {
                return true;
            }

            // otherwise if there is a signature compare it
            String zipEntryDownloadSignature = CoreNodeUtility.getDownloadSignature(zfile,ze);
            // When the entry has no signature, equals on null is false, so the file is reported as
            // different.
            return !fileDownloadSignature.equals(zipEntryDownloadSignature);

        } catch (CJException | IOException e) {
            // Logs only when general tracing is on. The file is still reported as different in
            // either case.
            if(trace.general) trace.error(e.getMessage(),e);
            return true;
        }
    }

    /**
     * Keeps each available file that is not in the used set. Matching relies on File.equals, which
     * compares path strings, so both sides must build paths the same way. For example, available
     * {a.equipment, b.equipment} minus used {a.equipment} gives {b.equipment}, but an absolute and
     * a relative path to the same file would not match.
     */
    public Set<File> findUnused() {
        Set<File> unused = new HashSet<>();
        var used = findUsed();
        for (File file : findAvailable()) {
            if (!used.contains(file)) {
                unused.add(file);
            }
        }
        return unused;
    }

    /**
     * Lists files that belong to base and should be counted or deleted with it. The default has
     * none; Program and Driver add companion files that share the base name.
     */
    public Set<File> findSupporting(File base) {
        return Collections.emptySet();
    }

    /**
     * Sorts the existing unused files into system and user lists, each entry being the
     * createStringFromFile form, and sums their supporting files. The sets remove duplicate
     * strings before they become lists, so the order in each list follows HashSet iteration.
     */
    public UnusedFileInfo findUnusedFileInfo() {
        Set<String> unusedSystemFilesSet = new HashSet<>();
        Set<String> unusedUserFilesSet = new HashSet<>();
        Set<File> allUnused = findUnused();
        int supportingFileCount = 0;

        for (File file: allUnused) {
            // Unused files that no longer exist are left out of both lists. They still add to the
            // supporting-file count on the next step.
            if (file.exists()) {
                String fileString = createStringFromFile(file);
                if (isSystemFile(file)) {
                    unusedSystemFilesSet.add(fileString);
                } else {
                    unusedUserFilesSet.add(fileString);
                }
            }
            // Counts supporting files for every unused file, whether or not the file itself still
            // exists.
            supportingFileCount += findSupporting(file).size();
        }

        return new UnusedFileInfo(new ArrayList<>(unusedSystemFilesSet),new ArrayList<>(unusedUserFilesSet),supportingFileCount);
    }

    /**
     * A file is a system file only when it exists and SystemFileIntrospector reports it
     * tools-locked. Driver overrides this with a test based on the file's location.
     */
    public boolean isSystemFile(File file) {
        return file.exists() && SystemFileIntrospector.isToolsLocked(file);
    }

    /**
     * The base type always answers application/zip whatever is suggested. Subclasses that serve
     * other formats override this.
     */
    public String getContentType(@Nullable String suggestedMimetype) {
        return "application/zip";
    }

    /**
     * Deletes each unused file before asking findSupporting for its companions. Finding them must
     * therefore depend only on the file's name and not on its contents, which holds for Program
     * and Driver. Listeners are notified once, after every deletion has been attempted.
     */
    void deleteUnusedFiles(Consumer<String> log) {
        Set<File> allUnused = findUnused();
        //noinspection DataFlowIssue
        for (File file: allUnused) {
            deleteFile(file, log);
            Set<File> supportingFiles = findSupporting(file);
            //noinspection DataFlowIssue
            for (File supportingFile: supportingFiles) {
                deleteFile(supportingFile, log);
            }
        }
        notifyOfFileChange();
    }

    /**
     * Skips files that are already gone. It writes the message to the trace and, when log is not
     * null, to the caller's log. The boolean from File.delete is discarded, so a failed delete is
     * logged as if it succeeded.
     */
    void deleteFile(File file, Consumer<String> log) {
        if (file.exists()) {
            String msg = "Deleting unused file: " + PlatformUtility.makePortablePath(file);
            if (trace.general) trace.info(msg);
            if (log != null) log.accept(msg);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Callback run after deleteUnusedFiles has changed the files a helper manages.
     */
    public interface FileChangeListener {
        void fileChanged();
    }

    /**
     * Belongs to each helper instance, so a listener added to one instance is not told about
     * deletions made through another. Every access synchronizes on the list itself.
     */
    List<FileChangeListener> fileChangeListeners = new ArrayList<>();
    /**
     * Calls the listeners while holding the list's lock. A fileChanged callback therefore must not
     * add or remove listeners on this same helper, because changing the list during the loop would
     * break the iteration.
     */
    public void notifyOfFileChange() {
        synchronized (fileChangeListeners) {
            for (FileChangeListener fileChangeListener : fileChangeListeners) {
                fileChangeListener.fileChanged();
            }
        }
    }

    /**
     * Uses contains, which compares with equals, so adding the same listener twice still gives one
     * notification per change.
     */
    public void addFileChangeListener(FileChangeListener listener) {
        synchronized (fileChangeListeners) {
            if (!fileChangeListeners.contains(listener)) {
                fileChangeListeners.add(listener);
            }
        }
    }

    public void removeFileChangeListener(FileChangeListener listener) {
        synchronized (fileChangeListeners) {
            fileChangeListeners.remove(listener);
        }
    }


    /**
     * Handles .equipment program definitions in the system programs folder. A definition counts as
     * used when a definition node of the matching category names it. Its supporting files are the
     * .eiw, language .native and level-5 .jsp and .png files that share its base name.
     */
    public static class Program extends CJFileHelper {
        /**
         * Fixed language suffixes to probe. Each one matches a file named
         * <definition>_<suffix>.native in the programs folder.
         */
        private final static String[] langExt = {"de","en","en_INT","es","fr","fr_FR","it","ja","ko","ru","sv","fi","nl","no","th", "vi","zh","zh_TW"};

        @Override
        public long getMaxUploadSize() {
            return 16 * ONE_MB;
        }
        @Override
        public String getContentType(String suggestedMimetype) {
            return "application/octet-stream";
        }
        @Override
        public boolean supportsMultipleFiles() {
            return true;
        }

        @Override
        public Set<File> findAvailable() {
            Set<File> available = new HashSet<>();
            List<String> allDefs = CoreEquipmentNode.getAvailableDefinitions();

            for (String defName : allDefs) {
                available.add(createFileFromString(defName));
            }

            return available;
        }
        @Override
        public Set<File> findUsed() {
            Set<File> used = new HashSet<>();

            try(CoreDataSession session = CoreDataSession.open()) {
                List<CoreEquipmentNode> usedEqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);

                for (CoreEquipmentNode defNode: usedEqDefs) {
                    if (isMyType(defNode)) {
                        used.add(createFileFromString(defNode.getDefinitionName()));
                    }
                }
            } catch (CJException e) {
                if(trace.on) trace.error("Error while attempting to find used equipment files: ",e);
            }

            return used;
        }
        @Override
        public Set<File> findSupporting(File eqFile) {
            String eqDefName = createStringFromFile(eqFile);

            Set<File> supportingFiles = new HashSet<>();

            File eikonFile = new File(Core.getSystemDirectory(),"programs" + File.separator + eqDefName + ".eiw");
            if (eikonFile.exists()) {
                supportingFiles.add(eikonFile);
            }
            // check the fixed list of language extensions, then the known languages
            for (String ext : langExt) {
                File langFile = new File(Core.getSystemDirectory(),"programs" + File.separator + eqDefName + "_" + ext + ".native");
                if (langFile.exists()) {
                    supportingFiles.add(langFile);
                }
            }

            // The known languages can repeat suffixes from the fixed list. The set keeps each file
            // only once.
            var languages = LanguageManager.getLanguageManager().getKnownLanguages();
            for (LanguageManager.LangInfo langInfo:languages) {
                File langFile = new File(Core.getSystemDirectory(),"programs" + File.separator + eqDefName + "_" + langInfo.getLangExt() + ".native");
                if (langFile.exists()) {
                    supportingFiles.add(langFile);
                }
            }
            File propertiesFile = new File(Core.getSystemDirectory(),"properties" + File.separator + "lvl5" + File.separator + eqDefName + ".jsp");
            if (propertiesFile.exists()) {
                supportingFiles.add(propertiesFile);
            }

            File logicFile = new File(Core.getSystemDirectory(),"logic" + File.separator + "lvl5" + File.separator + eqDefName + ".jsp");
            if (logicFile.exists()) {
                supportingFiles.add(logicFile);
            }
            File logicImgFile = new File(Core.getSystemDirectory(),"logic" + File.separator + "lvl5" + File.separator + eqDefName + ".png");
            if (logicImgFile.exists()) {
                supportingFiles.add(logicImgFile);
            }
            return supportingFiles;
        }
        @Override
        public Set<CoreNode> findUsages(File file, CoreDataSession session) {
            try {
                // Finds the definition node at /defs/equipment/<name> and returns its equipment
                // instances. Any CJException, such as a missing node, gives an empty set.
                CoreNode definition = session.getRoot().evalToNode("/defs/equipment/"+createStringFromFile(file));
                return new HashSet<>(CoreEquipmentNode.getEquipmentInstances(definition));
            } catch (CJException e) {
                return Collections.emptySet();
            }
        }

        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            // Fails fast unless the node is in the required category and the file is an .equipment
            // file. The cast after this depends on nodes in that category being CoreEquipmentNode
            // instances.
            if (!here.isInCategory(8192) || !accept(ff)) {
                return false;
            }

            String eqDefName = createStringFromFile(ff);
            return eqDefName.equals(((CoreEquipmentNode) here).getDefinitionName());
        }
        @Override
        public File createFileFromString(String fileString) {
            if (!fileString.endsWith(".equipment")) {
                fileString = fileString + ".equipment";
            }
            return new File(Core.getSystemDirectory(), "programs" + File.separator + fileString);
        }

        @Override
        public String createStringFromFile(File baseFile) {
            return baseFile.getName().substring(0,baseFile.getName().lastIndexOf('.'));
        }

        @Override
        public File getDefaultDirectory(File file) {
            return new File(Core.getSystemDirectory(),"programs");
        }
        /**
         * Category test applied to definition nodes in findUsed. Driver overrides it to pick
         * driver definitions instead.
         */
        boolean isMyType(CoreEquipmentNode node) { return node.isInCategory(4202496); }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".equipment");
        }
    }

    /**
     * Reuses Program's definition scan, its name stripping and its .eiw, .native and .jsp lookups.
     * It points them at the drivers folder and at .driver, .driverx and .firmware names.
     */
    static class Driver extends Program {
        @Override
        public long getMaxUploadSize() {
            return 256 * ONE_MB;
        }
        @Override
        public Set<File> findAvailable() {
            Set<File> available = new HashSet<>();
            List<File> allDefFiles = CoreHWDevice.getAvailableDriverFiles("*");

            for (File deffile : allDefFiles) {
                available.add(deffile);
            }

            // remove any file in the set which is not a descendant of the system directory
            Iterator<File> iterator = available.iterator();
            while(iterator.hasNext()){
                File file = iterator.next();
                if(!CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(),file)){
                    iterator.remove();
                }
            }
            return available;
        }

        @Override
        public Set<File> findUsed() {
            Set<File> used = new HashSet<>();

            try(CoreDataSession session = CoreDataSession.open()) {
                List<CoreEquipmentNode> usedEqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);

                for (CoreEquipmentNode defNode: usedEqDefs) {
                    if (isMyType(defNode)) {
                        String definitionName = defNode.getDefinitionName();
                        addDriverToUsedSet(used, definitionName);

                        // also include the staged definitions of the instances
                        List<CoreEquipmentNode> driverInstances = CoreEquipmentNode.getEquipmentInstances(defNode);
                        for (CoreEquipmentNode inst : driverInstances) {
                            // A missing staged attribute comes back as the empty default and is
                            // skipped.
                            String staged = inst.getAttribute(CoreNode.STAGED_DEFINITION,"");
                            if (!staged.isEmpty()) {
                                addDriverToUsedSet(used, staged);
                            }
                        }
                    }
                }
            } catch (CJException e) {
                if(trace.on) trace.error("Error while attempting to find used equipment files: ",e);
            }
            return used;
        }
        /**
         * Builds the sibling names in the main file's folder from the name exactly as given. "abc"
         * yields drivers/abc.driver, drivers/abc.driverx and drivers/abc.firmware.
         */
        private void addDriverToUsedSet(Set<File> used, String definitionName) {
            File test = createFileFromString(definitionName);
            used.add(test);
            File testx = new File(test.getParent(), definitionName + ".driverx");
            used.add(testx);
            File testfirmware = new File(test.getParent(), definitionName + ".firmware");
            used.add(testfirmware);
        }
        @Override
        public Set<File> findSupporting(File eqFile) {
            Set<File> baseSupporting = super.findSupporting(eqFile);

            String eqDefName = super.createStringFromFile(eqFile);
            File propertiesDir = new File(Core.getSystemDirectory(),"properties" + File.separator + "lvl5");
            File[] propertiesFiles = propertiesDir.listFiles(new DriverPropertiesFileFilter(eqDefName));
            // listFiles returns null when the folder is missing or cannot be read, and that case
            // is treated as no files.
            for (File file : propertiesFiles != null ? propertiesFiles : new File[0]) {
                baseSupporting.add(file);
            }

            File propertiesTemplatesDir = new File(Core.getSystemDirectory(),"properties" + File.separator + "lvl5" + File.separator + "templates");
            File[] templateFiles = propertiesTemplatesDir.listFiles(new DriverPropertiesFileFilter(eqDefName));
            for (File file : templateFiles != null ? templateFiles : new File[0]) {
                baseSupporting.add(file);
            }
            return baseSupporting;
        }

        private static class DriverPropertiesFileFilter implements FilenameFilter {
            String baseName;

            private DriverPropertiesFileFilter(String baseName) {
                this.baseName = baseName;
            }

            @Override
            public boolean accept(File dir, String name) {
                // Matches by prefix and .jsp suffix only, so any characters may come between the
                // base name and the suffix.
                return name.startsWith(baseName) && name.endsWith(".jsp");
            }
        }

        @Override
        public File createFileFromString(String fileString) {
            if (!hasExtension(fileString)) {
                fileString = fileString + ".driver";
            }
            return new File(Core.getSystemDirectory(),"drivers" + File.separator + fileString);
        }

        private boolean hasExtension(String defName) {
            return defName.endsWith(".driver") || defName.endsWith(".driverx") || defName.endsWith(".firmware");
        }

        @Override
        public File getDefaultDirectory(File file) {
            return new File(Core.getSystemDirectory(),"drivers");
        }

        @Override
        boolean isMyType(CoreEquipmentNode node) {
            return node.isInCategory(5242880);
        }
        @Override
        public boolean isSystemFile(File file) {
            return !file.getParentFile().getParentFile().equals(Core.getSystemDirectory());
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            // Uses its own category test, not the one isMyType applies, and accepts only .driver
            // or .driverx files before comparing definition names.
            if (!here.isInCategory(1048576) || !accept(ff)) {
                return false;
            }

            String eqDefName = super.createStringFromFile(ff);
            return eqDefName.equals(((CoreEquipmentNode) here).getDefinitionName());
        }

        @Override
        public boolean accept(File file) {
            return (file.getName().endsWith(".driver") || file.getName().endsWith(".driverx"));
        }
        @Override
        public boolean acceptDownloadOnly(File file) {
            return (file.getName().endsWith(".firmware"));
        }
    }

    /**
     * Handles .view files. A view counts as used when an action set on a node in the geographic
     * tree refers to it by portable path. Deleting an unused view also removes its generated
     * graphics folder.
     */
    static class View extends CJFileHelper {
        /**
         * Relative to the system directory and ends with a separator, so the view's file name can
         * be appended directly.
         */
        private static final String GENERATED_GRAPHICS_DIR = "generated" + File.separator + "graphics" + File.separator;
        @Override
        public String getContentType(String suggestedMimetype) {
            return "application/octet-stream";
        }
        @Override
        public long getMaxUploadSize() {
            return 100 * ONE_MB;
        }
        /**
         * Walks the tree and, for each node, reads the "~actions" child's type-47 entries that
         * have type-48 children and a value. Each value is a portable path, which becomes a File
         * and is handed to processView. The walk goes into children only for the three listed node
         * types.
         */
        private static class ViewFinder extends TreeWalker {
            /**
             * Left as a raw set because it holds Files for ViewFinder and CoreNodes for
             * ViewNodeFinder. Callers rely on the subclass to know which.
             */
            Set found = new HashSet<>();
            /**
             * Without a limit the walk never stops early.
             */
            int searchLimit = Integer.MAX_VALUE;

            public ViewFinder(boolean oneSession, int searchLimit) {
                super(oneSession);
                this.searchLimit = searchLimit;
            }
            public ViewFinder(boolean oneSession) {
                super(oneSession);
            }
            public Set getFound() {
                return found;
            }

            @Override
            protected void process(CoreNode potentialViewUserCoreNode) throws CJException {
                if (potentialViewUserCoreNode.hasChild("~actions")) {
                    CoreNode fileSet = potentialViewUserCoreNode.getExpectedChild("~actions");
                    List<CoreNode> fileChildren = fileSet.getChildrenByType((short) 47);
                    for (CoreNode fileChild : fileChildren) {
                        if (fileChild.hasChildrenOfType((short) 48) && fileChild.hasAttribute(CoreNodeConstants.VALUE)) {
                            File viewFile = PlatformUtility.getFileFromPortablePath(fileChild.getValueString());
                            // Stops scanning this node's entries once processView signals a match,
                            // so ViewNodeFinder records a node at most once per visit.
                            if (processView(viewFile,potentialViewUserCoreNode)) {
                                break;
                            }
                        }
                    }
                }
                // Checked after this node's own entries have been recorded, so reaching the limit
                // stops the walk from going deeper but never drops a match already found.
                if (found.size() >= searchLimit) {
                    return;
                }
                if (potentialViewUserCoreNode.getNodeType() == 5 || potentialViewUserCoreNode.getNodeType() == 66 || potentialViewUserCoreNode.getNodeType() == 9) {
                    try {
                        walkChildrenList(potentialViewUserCoreNode.getChildren());
                    } catch (TreeWalkerException e) {
                        throw new CJException("Error finding view files: ",e);
                    }
                }
            }

            /**
             * Records every referenced file and returns false so that the remaining entries are
             * still scanned.
             */
            boolean processView(File viewFile, CoreNode at) {
                found.add(viewFile);
                return false;
            }
        }
        /**
         * Records the nodes that refer to one target file instead of collecting file names.
         */
        private static class ViewNodeFinder extends ViewFinder {
            File fileToFind;

            public ViewNodeFinder(boolean oneSession, File fileToFind, int searchLimit) {
                super(oneSession, searchLimit);
                this.fileToFind = fileToFind;
            }

            @Override
            boolean processView(File viewFile, CoreNode at) {
                // File.equals compares paths, so the target must be in the same form that
                // getFileFromPortablePath produces.
                if (viewFile.equals(fileToFind)) {
                    found.add(at);
                    return true;
                }
                return false;
            }
        }

        @Override
        public boolean supportsMultipleFiles() {
            return true;
        }

        @Override
        public boolean acceptDownloadOnly(File ff) {
            try {
                return CJFileUtils.isDescendantOfFile(getViewsGraphicsFolder(),ff.getCanonicalFile());
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public Set<File> findAvailable() {
            List<ViewHelper.AvailableViewInfo> viewFileList = ViewHelper.getAvailViewFilesAsListWait(null);
            Set<File> available = new HashSet<>();
            for (ViewHelper.AvailableViewInfo view : viewFileList) {
                if (view.isValid()) {
                    File file = view.getFile();
                    // Filter any jsp files as we won't list them
                    if (!file.getName().toLowerCase().endsWith(".jsp")) {
                        available.add(file);
                    }
                }
            }

            return available;
        }
        @Override
        public Set<File> findUsed() {

            try (CoreDataSession session = CoreDataSession.open()) {
                ViewFinder walker = new ViewFinder(true);
                walker.start(session.getRoot().evalToNode("/trees/geographic"));

                return walker.getFound();
            } catch (CJException e) {
                if(trace.on) trace.error("Error while attempting to find used view files: ",e);
            }
            return Collections.emptySet();
        }
        @Override
        public Set<CoreNode> findUsages(File file, CoreDataSession session) {
            try {
                ViewNodeFinder walker = new ViewNodeFinder(true, file, Integer.MAX_VALUE);
                walker.start(session.getExpectedNode("/trees/geographic"));

                return walker.getFound();
            } catch (CJException e) {
                if(trace.on) trace.error("Error while attempting to find used view files: ",e);
            }
            return Collections.emptySet();
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            if (!accept(ff)) return false;

            ActionSetFileManager fileManager = new ActionSetFileManager(here);
            return fileManager.findFileInfo(ff) != null;
        }
        @Override
        public File createFileFromString(String fileString) {
            File file = PlatformUtility.getFileFromPortablePath(fileString);

            if (!file.exists()) {
                // fall back to resolving the name relative to the views directory
                File viewResourceDir = new File(Core.getSystemDirectory(),"views");
                File file2 = new File(viewResourceDir,fileString);
                if (file2.exists()) {
                    assertDescendency(viewResourceDir,file2);
                    return file2;
                }
            }
            return file;
        }
        @Override
        public String createStringFromFile(File baseFile) {
          return PlatformUtility.makePortablePath(baseFile);
        }
        @Override
        public File getDefaultDirectory(File file) {
            try {
                ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(file);
                if (fileInfo.getSupportedUiString().contains("wap")) {
                    return new File(Core.getSystemDirectory(),"views" + File.separator + "properties");
                }
            } catch (CJInvalidFileException ignore) {
            }
            return getViewsGraphicsFolder();
        }

        @NotNull
        private static File getViewsGraphicsFolder() {
            return new File(Core.getSystemDirectory(), "views" + File.separator + "graphics");
        }

        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".view");
        }

        @Override
        public void deleteUnusedFiles(Consumer<String> log) {
            Set<File> allUnused = findUnused();

            for (File file: allUnused) {
                deleteFile(file,log);

                // find and delete any generated folder for the view file
                File genFolder = new File(Core.getSystemDirectory(),GENERATED_GRAPHICS_DIR+file.getName());

                if (genFolder.exists()) {
                    try {
                        if (trace.general) trace.info("Deleting generated graphics directory: " + genFolder.getName());
                        CJFileUtils.deleteDirectory(genFolder);
                    } catch (Exception e) {
                        trace.error("Error while attempting to delete generated folder: " + genFolder.getName(), e);
                    }
                }
            }
        }
    }
    /**
     * Matches index files by their lower-cased name, using the extension FileType.INDEX defines.
     * IndexFile and Archivable both rely on it.
     */
    public static FileFilter INDEX_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith(FileType.INDEX.extension());
        }
    };

    /**
     * Handles index files, which live in per-model subfolders of the indexes folder. Every
     * available index also counts as used, so findUnused is always empty and deleteUnusedFiles
     * removes nothing.
     */
    static class IndexFile extends CJFileHelper {

        @Override
        public Set<File> findAvailable() {
            File indexDirectory = new File(Core.getSystemDirectory(),"indexes");
            // ViewInfoCache looks the files up by the folder's name, "indexes", not by its full
            // path.
            File[] indexFiles = ViewInfoCache.getAvailableSystemFiles(indexDirectory.getName(),INDEX_FILTER,true);
            List files = new ArrayList();
            files.addAll(Arrays.asList(indexFiles));
            Set<File> available = new HashSet(files);
            return available;
        }

        @Override
        public Set<File> findUsed() {
            // All index files count as used
            return findAvailable();
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return false;
        }
        @Override
        public File createFileFromString(String fileString) {
            // Null or empty input gives null. Otherwise the folder name is the text before the
            // index extension, so "<model>" plus the extension maps to indexes/<model>/<model>
            // plus the extension. A string without that extension makes indexOf return -1, and
            // substring then throws.
            if(fileString == null || fileString.length() == 0) return null;
            File indexDirectory = new File(Core.getSystemDirectory(),"indexes");
            File modelNameDirectory = new File(indexDirectory,fileString.substring(0,fileString.indexOf(FileType.INDEX.extension())));
            return new File(modelNameDirectory,fileString);
        }
        @Override
        public File getDefaultDirectory(File file) {
            File indexDirectory = new File(Core.getSystemDirectory(),"indexes");
            String subPath = file.getParentFile().getName();
            File indexSubDirectory = new File(indexDirectory,subPath);
            return indexSubDirectory;
        }
        @Override
        public boolean accept(File file) {
            return INDEX_FILTER.accept(file) ;
        }
  }

    /**
     * Covers the screen file formats that ScreenFileHelper's BACVIEW, TOUCHVIEW, S37 and KPD
     * filters recognise. Listing, usage and path mapping are all delegated to ScreenFileHelper.
     */
    static class Screenfile extends CJFileHelper {
        @Override
        public String getContentType(String suggestedMimetype) {
            return "application/octet-stream";
        }

        @Override
        public long getMaxUploadSize() {
            return 16 * ONE_MB;
        }

        @Override
        public boolean isValidFileContent(File tempFile) {
            byte[] bytes = readBytesFromFile(tempFile,4);
            if (bytes == null) {
                return false;
            }
            return (Arrays.equals(zipMagic,bytes))||(bytes[0]=='S' && bytes[1]=='0' || (bytes[0]=='S' && bytes[1]=='1')) ;
        }

        @Override
        public boolean supportsMultipleFiles() {
            return true;
        }

        @Override
        public Set<File> findAvailable() {
            Set<File> available = new HashSet<>(ScreenFileHelper.getAvailableScreenFiles());
            available.addAll(ScreenFileHelper.getAvailableKpdFiles());

            return available;
        }

        @Override
        public Set<File> findUsed() {
            try (CoreDataSession session = CoreDataSession.open()) {
                return new HashSet<>(ScreenFileHelper.getUsedScreenFiles(session));
            } catch (CJException e) {
                if(trace.on) trace.error("Error while attempting to find unused view files: ",e);
            }
            return Collections.emptySet();
        }

        @Override
        public Set<CoreNode> findUsages(File file, CoreDataSession session) {
            return new HashSet<>(ScreenFileHelper.getDevicesWithScreen(file, session));
        }

        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            if (!(here instanceof CoreHWDevice))
                return false;

            return accept(ff) && ScreenFileHelper.isSame(here.getAttribute(CoreNode.SCREENFILE),ff);
        }

        @Override
        public File createFileFromString(String path) {
            return ScreenFileHelper.createFileFromRelativePath(path);
        }

        @Override
        public String createStringFromFile(File baseFile) {
            return ScreenFileHelper.createRelativePath(baseFile);
        }
        @Override
        public File getDefaultDirectory(File file) {
            if (ScreenFileHelper.S37_FILTER.accept(file)) {
                return ScreenFileHelper.getS37SaveDirectory();
            }
            if (ScreenFileHelper.KPD_FILTER.accept(file)) {
                return ScreenFileHelper.getKpdSaveDirectory();
            }
            if (ScreenFileHelper.TOUCHVIEW_FILTER.accept(file)) {
                return ScreenFileHelper.getTouchviewSaveDirectory();
            }
            return ScreenFileHelper.getBacviewSaveDirectory();
        }
        @Override
        public boolean accept(File file) {
            return (ScreenFileHelper.BACVIEW_FILTER.accept(file) || ScreenFileHelper.TOUCHVIEW_FILTER.accept(file) || ScreenFileHelper.S37_FILTER.accept(file) || ScreenFileHelper.KPD_FILTER.accept(file));
        }
    }

    /**
     * Narrows only accept to Touchview files. Listing, usage and path mapping stay as Screenfile
     * defines them.
     */
    static class ScreenfileTouchOnly extends Screenfile {
        @Override
        public boolean accept(File file) {
            return (ScreenFileHelper.TOUCHVIEW_FILTER.accept(file));
        }
    }

    /**
     * Narrows only accept to BACview files. All other behaviour comes from Screenfile.
     */
    static class ScreenfileBacviewOnly extends Screenfile {
        @Override
        public boolean accept(File file) {
            return (ScreenFileHelper.BACVIEW_FILTER.accept(file));
        }
    }


    /**
     * Handles .sal library files in the equipment-builder sals folder. Every available library
     * counts as used, so none are ever reported unused.
     */
    static class Library extends CJFileHelper {

        @Override
        public long getMaxUploadSize() {
            // The long literal keeps the product from overflowing: 10 × 1024 × 1,048,576 =
            // 10,737,418,240 bytes, larger than Integer.MAX_VALUE (2,147,483,647).
            return 10L * 1024 * ONE_MB;
        }
        /**
         * Signature the first four bytes of an uploaded library must match.
         */
        private final static byte[] salMagic = {(byte)0x99,0x43,0x52,0x43};
        @Override
        public boolean isValidFileContent(File tempFile) {
            byte[] bytes = readBytesFromFile(tempFile,4);
            return (bytes!=null && Arrays.equals(salMagic,bytes)) ;
        }

        @Override
        public Set<File> findAvailable() {
            // Passes this helper as the filter, so only accepted .sal names are listed. A missing
            // or unreadable folder gives an empty set.
            File[] salFiles = EquipmentBuilderDirectory.getSalsDirectory().listFiles(this);
            if (salFiles == null) {
                return Collections.emptySet();
            }
            return new HashSet<>(Arrays.asList(salFiles));
        }
        @Override
        public Set<File> findUsed() {
            return findAvailable();
        }

        @Override
        public File createFileFromString(String fileString) {

            File salsDir = EquipmentBuilderDirectory.getSalsDirectory();
            File file = new File(salsDir+File.separator+fileString);
            assertDescendency(salsDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return EquipmentBuilderDirectory.getSalsDirectory();
        }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".sal");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }


    /**
     * Handles .erl override files in the product base directory and checks them by the tag on
     * their first line.
     */
    static class ERL extends CJFileHelper {
        @Override
        public boolean isValidFileContent(File tempFile) {
            // <EQUIPMENT-OVERRIDES ? or <DRIVER-OVERRIDES
            byte[] bytes = readBytesFromFile(tempFile,20);

            if (bytes == null) {
                return false;
            }

            String magic = new String(bytes, StandardCharsets.UTF_8);

            char[] chars = magic.toCharArray();

            //read the first line
            try (BufferedReader br = new BufferedReader(new CharArrayReader(chars))) {
                String line;
                line = br.readLine();
                // Only the text up to the first line break is tested. Leading whitespace or a
                // byte-order mark before the tag fails the check.
                return line.startsWith("<EQUIPMENT-OVERRIDES") || line.startsWith("<DRIVER-OVERRIDES");
            } catch (IOException ignore) {
                return false; // swallow exceptions
            }
        }
        @Override
        public File createFileFromString(String fileString) {

            File baseDir = CJProductDirectories.getBaseDir();
            File file = new File(baseDir,fileString);
            assertDescendency(baseDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".erl");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }


    /**
     * Handles certificate-request responses stored in the BACnet/SC connection keystore folder.
     */
    static class CsrResponse extends CJFileHelper {

        @Override
        public long getMaxUploadSize() {
            return ONE_MB;
        }
        @Override
        public Collection<String> getValidContentType() {
            return java.util.Arrays.asList(
                    "application/x-pkcs7-certreqresp",
                    "application/x-x509-ca-cert",
                    "application/pkcs7-mime",
                    "application/x-pkcs7-certificates",
                    "application/octet-stream");
        }

        private final static byte[] pemMagic = {0x2D,0x2D, 0x2D, 0x2D, 0x2D};
        @Override
        public boolean isValidFileContent(File tempFile) {
            byte[] bytes = readBytesFromFile(tempFile,pemMagic.length);
            if (bytes==null) {
                return false;
            }
            return Arrays.equals(pemMagic,bytes) || bytes[0]==0x30 ;
        }

        @Override
        public File createFileFromString(String fileString) {
            File file = new File(BACnetSCConnectionKeystore.getKeystoreItemPath(fileString));
            assertDescendency(new File(BACnetSCConnectionKeystore.getKeystoreDir()), file);
            return file;
        }

        @Override
        public File getDefaultDirectory(File file) {
            return new File(BACnetSCConnectionKeystore.getKeystoreDir());
        }

        @Override
        public boolean accept(File file) {
            String name = file.getName().toLowerCase();
            return name.endsWith(".pem")||name.endsWith(".p7r")||name.endsWith(".cer");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }


    /**
     * Handles .clipping files in the product base directory, with the same 10 GiB limit as
     * Library.
     */
    static class AopenClipping extends CJFileHelper {
        @Override
        public long getMaxUploadSize() {
            return 10L * 1024 * ONE_MB;
        }


        @Override
        public File createFileFromString(String fileString) {
            File baseDir = CJProductDirectories.getBaseDir();
            File file = new File(baseDir,fileString);
            assertDescendency(baseDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }

        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".clipping");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }

    /**
     * Calibration files are not mapped from names, so createFileFromString returns null.
     * generateCalibration produces them from equipment data instead.
     */
    public static class Calibration extends CJFileHelper {

        @Override
        public File createFileFromString(String fileString) {
            return null;
        }
        /**
         * Uses the equipment that contains the given node and returns the file
         * CalibrationDataExporter writes. The cast requires findMyEquipment to return a
         * CoreEquipmentNode.
         */
        public File generateCalibration(CoreNode equipmentNode) throws CJException {


            CoreEquipmentNode equipment = (CoreEquipmentNode) equipmentNode.findMyEquipment();
            CalibrationDataExporter calibrationDataExporter = new CalibrationDataExporter(equipment);
            return calibrationDataExporter.exportData(); // write out the calibration xml file

        }

        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }

        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".xml");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }

        @Override
        public Collection<String> getValidContentType() {
            return Collections.singletonList("text/xml");
        }

        @Override
        public boolean isValidFileContent(File tempFile) {
            // <CHECKOUT_DATA> ?
            byte[] bytes = readBytesFromFile(tempFile,15);

            if (bytes == null) {
                return false;
            }
            String magic = new String(bytes, StandardCharsets.UTF_8);

            char[] chars = magic.toCharArray();

            //read the first line
            try (BufferedReader br = new BufferedReader(new CharArrayReader(chars))) {
                String line;
                line = br.readLine();
                return line.startsWith("<CHECKOUT_DATA>");
            } catch (IOException ignore) {
                return false; // swallow exceptions
            }
        }
    }

    /**
     * Handles user-supplied resources under linked_resources, optionally in subfolders. It accepts
     * any file whose extension is in the default list or the product property, and it skips
     * content checks.
     */
    public static class LinkedResource extends CJFileHelper {
        /**
         * Shared by all instances and filled once, on first use, by getAllowedExtensions.
         */
        private static final Collection<String> allowedExtensions = new HashSet<>();
        /**
         * Entries are lower case and have no dot, matching what getExtension returns.
         */
        private static final String[] DEFAULT_ALLOWED_EXTENSION = new String[] {
                //text
                "html",
                "htm",
                "css",
                // image
                "png",
                "jpg",
                "jpeg",
                "gif",
                "svg",
                //audio/video
                "ogg",
                "mp4",
                "webm",
                "wav",
                "mp3",
                //application formats
                "json",
                "xml",
                "txt",
                "pdf",
                "csv",
                // archives
                "pdf",
                "zip",
                "7z",
                "tar",
                "tgz",
                //office applications
                "doc",
                "docx",
                "xls",
                "xlsx",
                "ppt",
                "pptx",
                "vsd",
                "vsdx",
                "vdx",
                "odf",
                "odt",
                "ods",
                "odp",
                "odg"
        };
        /**
         * Product property holding a comma-separated list of extra extensions, read once when the
         * allowed set is first filled.
         */
        public static final String LINKED_RESOURCES_ALLOWED_PROPERTY = "linkedresources.allowed_extensions";

        @Override
        public boolean supportsMultipleFiles() {
            return true;
        }

        @Override
        public String getContentType(String suggestedMimetype) {
            // Uses the caller's suggested MIME type and falls back to application/octet-stream
            // only when it is null.
            return Objects.requireNonNullElse(suggestedMimetype,"application/octet-stream");
        }

        @Override
        public Collection<String> getValidContentType() {
            return Collections.emptyList();
        }

        @Override
        public boolean isValidFileContent(File tempFile) {
            return true;
        }

        @Override
        public long getMaxUploadSize() {
            return 256 * ONE_MB;
        }

        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }

        @Override
        public File createFileFromString(String fileString) {
            File linkedResourceDir = getDefaultDirectory(null);
            File file = new File(linkedResourceDir,fileString);
            assertDescendency(linkedResourceDir, file);
            return file;
        }

        @Override
        public File createFileFromString(String folder, String fileString) {
            File linkedResourceDir = getDefaultDirectory(null);
            String useName = folder.isBlank() ? fileString : folder + "/" + fileString;
            File file = new File(linkedResourceDir, useName);
            assertDescendency(linkedResourceDir, file);
            return file;
        }

        @Override
        public File getDefaultDirectory(File file) {
            return new File(Core.getSystemDirectory(),"linked_resources");
        }

        @Override
        public boolean accept(File file) {
            return getAllowedExtensions().contains(getExtension(file.getName()));
        }

        /**
         * On first use it copies the defaults and then the property's entries, trimmed and
         * lower-cased, skipping empty ones. A value of " DWG, ,bmp" adds "dwg" and "bmp". Filling
         * happens once under the lock, so later property changes are not picked up, and the live
         * set is returned after the lock is released.
         */
        private static Collection<String> getAllowedExtensions() {
            synchronized (allowedExtensions) {
                if (allowedExtensions.isEmpty()) {
                    allowedExtensions.addAll(Arrays.asList(DEFAULT_ALLOWED_EXTENSION));
                    String [] additions = CJProduct.getProperty(LINKED_RESOURCES_ALLOWED_PROPERTY,"").split(",");
                    for (String item : additions) {
                        item = item.trim().toLowerCase();
                        if (!item.isEmpty()) {
                            allowedExtensions.add(item);
                        }
                    }
                }
            }
            return allowedExtensions;
        }

        private String getExtension(String fileName) {
            // Takes the text after the last dot, lower-cased: "Report.PDF" gives "pdf" and
            // "data.tar.gz" gives "gz". A name with no dot gives "", which no entry matches.
            int pos = fileName.lastIndexOf('.');
            if(pos < 0) {
                return "";
            }
            return fileName.substring(pos+1).toLowerCase();
        }
    }

    /**
     * Handles files in the m68 system folder, up to 4 MB each, with no content check.
     */
    public static class M68Resource extends CJFileHelper {
        private static List<String> allowedExtensions =
            List.of("fb", "obj", "dat", "kpd");
        @Override
        public boolean supportsMultipleFiles() {
            return true;
        }
        @Override
        public String getContentType(String suggestedMimetype) {
            return Objects.requireNonNullElse(suggestedMimetype,"application/octet-stream");
        }
        @Override
        public Collection<String> getValidContentType() {
            return Collections.singletonList("application/octet-stream");
        }
        @Override
        public boolean isValidFileContent(File tempFile) {
            return true;
        }
        @Override
        public Set<File> findAvailable() {
            File[] files = getDefaultDirectory(null).listFiles();
            if (files == null) {
                return Collections.emptySet();
            }
            HashSet<File> fileSet = new HashSet<>();
            fileSet.addAll(Arrays.asList(files));
            return fileSet;
        }
        @Override
        public long getMaxUploadSize() {
            return 4*ONE_MB;
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
        @Override
        public File createFileFromString(String fileString) {
            File m68Dir = getDefaultDirectory(null);
            File file = new File(m68Dir,fileString);
            assertDescendency(m68Dir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return new File(Core.getSystemDirectory(),"m68");
        }
        @Override
        public boolean accept(File file) {
            // Lower-cases the name first, so ".KPD" and ".kpd" are both accepted.
            String name = file.getName().toLowerCase();
            return name.endsWith(".fb") || name.endsWith(".kpd") || name.endsWith(".obj") || name.endsWith(".dat");
        }

    }

    public static class DeviceLogArchive extends CJFileHelper {

        final static String DEVICE_LOG_EXT_DEFAULT = ".tgz";
        /**
         * Passed to the device-log reader as the number of attempts it may make.
         */
        final static int NUMBER_OF_TRIES = 3;

        @Override
        public File createFileFromString(String fileString) {
            return null;
        }
        /**
         * Reads the archived logs of the device that holds the node, naming them "devicelog-" +
         * device number + the extension DriverInfo reports. Device 12 gives "devicelog-12"
         * followed by that extension. An IOException becomes a CJException that carries only the
         * message text.
         */
        public FWEXDeviceLogs.ArchiveFileStreamInfo generateDeviceLog(CoreNode location) throws CJException {
            CoreHWDevice device = (CoreHWDevice) location.findMyDevice();
            FWEXDeviceLogs deviceLogs = new FWEXDeviceLogs();
            try {
                DriverInfo driverInfo = DriverInfo.create(device);
                return deviceLogs.readArchivedLogsFromDevice(device, "devicelog-" + device.getDeviceNumber() + driverInfo.getArchivedLogsFileExtensionType(), NUMBER_OF_TRIES);
            } catch (IOException e) {
                throw new CJException("Cannot generate log archive: " + e.getMessage());
            }
        }
        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".tgz") || file.getName().endsWith(".zip");
        }

        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }


    public static class DeviceFile extends CJFileHelper {

        @Override
        public File createFileFromString(String fileString) {
            return null;
        }

        private static List<String> allowedExtensions =
                List.of("txt", "tgz", "tar", "zip");

        /**
         * Builds a safe name from the caller's file name. commons-io drops any path, an empty base
         * becomes "file", and a missing extension becomes "txt". The extension must then be one of
         * the allowed ones, matched case-sensitively. For "dump" with device 7 and file 2 the
         * request is "devicefile/dump-7-2.txt"; "run.TXT" is rejected.
         */
        public File generateDeviceFile(CoreNode node, int fileNum, String fileName) throws CJException {

            String base = FilenameUtils.getBaseName(fileName);
            if (base.isEmpty()) {
                base = "file";
            }
            String ext = FilenameUtils.getExtension(fileName);
            if (ext.isEmpty()) {
                ext = "txt";
            }
            if (!allowedExtensions.contains(ext)) {
                throw new CJException("Invalid extension");
            }

            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            FWEXDeviceLogs deviceLogs = new FWEXDeviceLogs();
            try {
                return deviceLogs.readFileFromDevice(device, fileNum, "devicefile/" + base + "-" + device.getDeviceNumber() + "-" + fileNum + "." + ext);
            } catch (IOException e) {
                throw new CJException("Cannot generate device file: ", e);
            }
        }

        @Override
        public String getContentType(String suggestedMimetype) {
            return "application/octet-stream";
        }

        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }

        @Override
        public boolean accept(File file) {
            return false;
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }
    }

    static class ReportDesign extends CJFileHelper {
        private static final String PLAIN_EXT  = "reportdesign";
        private static final String DOT_EXT  = ".reportdesign";

        @Override
        public long getMaxUploadSize() {
            // Equal to ONE_MB, that is 1,048,576 bytes.
            return 1024 * 1024;
        }

        @Override
        public Set<File> findAvailable() {
            return new LinkedHashSet<>(CJFileUtils.findFiles(getDefaultDirectory(null), ".*[.]"+ PLAIN_EXT +"$", false));
        }
        @Override
        public Set<File> findUsed() {
            return findAvailable();
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return false;
        }
        @Override
        public File createFileFromString(String fileString) {
            if (!fileString.endsWith(DOT_EXT)) {
                fileString = fileString + DOT_EXT;
            }

            File reportsDir = getDefaultDirectory(null);
            File file = new File(reportsDir,fileString);
            assertDescendency(reportsDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return new File(CoreProduct.getSystemDir(), "reports");
        }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".reportdesign");
        }
    }


    /**
     * Handles permission key files in the keys folder. Expired keys are listed as available but
     * not as used.
     */
    static class PermissionsKey extends CJFileHelper {
        @Override
        public Set<File> findAvailable() {
            Set<File> keyFiles = new LinkedHashSet<>();
            for(Key key : Keys.getKeys()) {
                keyFiles.add(key.getFile());
            }
            for(Key key : Keys.getExpiredKeys()) {
                keyFiles.add(key.getFile());
            }
            return keyFiles;
        }

        @Override
        public Set<File> findUsed() {
            Set<File> keyFiles = new LinkedHashSet<>();
            for(Key key : Keys.getKeys()) {
                keyFiles.add(key.getFile());
            }
            // no expired keys included
            return keyFiles;
        }
        @Override
        public File createFileFromString(String fileString) {
            File file = new File(FoundationConstants.keysDir,fileString);
            assertDescendency(FoundationConstants.keysDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return FoundationConstants.keysDir;
        }
        @Override
        public boolean accept(File file) {
            return FoundationConstants.keyFileFilter.accept(file);
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return false;
        }
    }

    /**
     * Handles the time-zone updater jar and tzdata archives in the base directory. findUsed keeps
     * the empty default, so every available file counts as unused.
     */
    static class TzUpdater extends CJFileHelper {
        private static final String TZUPDATER_FILE_NAME = "tzupdater.jar";
        private static final String TZDATA_PREFIX = "tzdata";
        private static final String TZDATA_EXTENSION = ".tar.gz";


        @Override
        public Collection<String> getValidContentType() {
            return java.util.Arrays.asList(
                    "application/x-zip-compressed",
                    "application/octet-stream",
                    "application/x-gzip");
        }
        
        private final static byte[] tarMagic = {(byte)0x1f,(byte)0x8b, 0x08, 0x00};
        @Override
        public boolean isValidFileContent(File tempFile) {
            String fileName = tempFile.getName();

            if (fileName.equals(TZUPDATER_FILE_NAME) || fileName.endsWith(".zip")) {
                byte[] bytes = readBytesFromFile(tempFile,4);
                return (bytes!=null && Arrays.equals(zipMagic,bytes));
            } else if (fileName.startsWith(TZDATA_PREFIX) && fileName.endsWith(TZDATA_EXTENSION)) {
                byte[] bytes = readBytesFromFile(tempFile, 4);
                return (bytes != null && Arrays.equals(tarMagic, bytes));
            } else {
                return false;
            }
        }

        @Override
        public Set<File> findAvailable() {
            Set<File> updaterFiles = new HashSet<>();

            File tzUpdateFile = createFileFromString(TZUPDATER_FILE_NAME);

            if (tzUpdateFile.exists()) {
                updaterFiles.add(tzUpdateFile);
            }

            File tzdataFile = getTzdataFile();

            if (tzdataFile.exists()) {
                updaterFiles.add(tzdataFile);
            }

            return updaterFiles;
        }

        @Override
        public File createFileFromString(String fileString) {
            File baseDir = CJProductDirectories.getBaseDir();
            File file = new File(baseDir,fileString);
            assertDescendency(baseDir, file);
            return file;
        }
        @Override
        public String createStringFromFile(File baseFile) {
            return baseFile.getName();
        }
        @Override
        public boolean accept(File file) {
            String fileName = file.getName();

            // Matches names, not content, so any .zip is accepted alongside the jar and the tzdata
            // archives.
            return fileName.equals(TZUPDATER_FILE_NAME)
                    || fileName.endsWith(".zip")
                    || (fileName.startsWith(TZDATA_PREFIX) && fileName.endsWith(TZDATA_EXTENSION));
        }
        @Override
        public File getDefaultDirectory(File file) {
            return CJProductDirectories.getBaseDir();
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return false;
        }

        /**
         * Returns the first file in listFiles' result. That order is unspecified, so when several
         * tzdata revisions are present the one chosen can be any of them.
         */
        private File getTzdataFile() {
            // return the first file in the tzdata-[revision].tar.gz format
            File tzdataFile = new File("");
            File[] tzdataFiles = getDefaultDirectory(null).listFiles(file -> file.getName().startsWith(TZDATA_PREFIX) && file.getName().endsWith(TZDATA_EXTENSION));

            if (!(tzdataFiles == null || tzdataFiles.length <= 0)) {
                tzdataFile = tzdataFiles[0];
            }
            return tzdataFile;
        }
    }


    /**
     * Builds and unpacks zip archives of the system files that Archivable covers. During unpacking
     * it lists entries whose existing copies differ from the archive.
     */
    public static class Archive extends CJFileHelper {
        @Override
        public long getMaxUploadSize() {
           // The first three factors fit in an int, 1,073,741,824, and the long factor then gives
           // 10,737,418,240 bytes.
           return 1024 * 1024 * 1024 * 10L ;
        }

        @Override
        public Collection<String> getValidContentType() {
            return java.util.Arrays.asList(
                "application/x-zip-compressed", "application/octet-stream");
        }
        @Override
        public Set<File> findAvailable() {
            Set<File> files = new LinkedHashSet<>();
            String dateStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String name = Core.getSystemDirectory().getName() + "_" +dateStamp + "_sourcefiles.zip";
            files.add(new File(Core.getSystemDirectory(),name));
            return files;
        }

        @Override
        public File createFileFromString(String fileString) {
            File systemDir = Core.getSystemDirectory();
            File file = new File(systemDir,fileString);
            assertDescendency(systemDir, file);
            return file;
        }
        @Override
        public File getDefaultDirectory(File file) {
            return Core.getSystemDirectory();
        }
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".zip");
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return true;
        }

        /**
         * For each entry it checks whether the file at its zip path differs. Only a file that
         * Archivable accepts, that lies inside the system directory and that does not exist yet is
         * extracted. The new file is then moved to the folder Archivable picks for it, and the
         * move target is compared first. It returns the names of the entries found to differ.
         */
        public List<String> extractArchive(File archive) throws IOException {
            List<String> changedFiles = new ArrayList<>();
            try (ZippedFile zipFile = new ZippedFile(archive)) {
                List<ZipEntry> entries = zipFile.getEntries();
                for(ZipEntry ze : entries) {
                    File initialFile = getInitialDestinationFile(ze.getName()); // temp file
                    //force overwrite if file has been changed unexpectedly
                    if(hasFileBeenChanged(zipFile, ze, initialFile, changedFiles)) {
                        changedFiles.add(ze.toString());
                    }
                    boolean allowed = CJFileType.archivable.getHelper().accept(initialFile)
                        && CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(), initialFile);
                    // An entry whose target already exists is never written. It is only reported
                    // when hasFileBeenChanged finds a difference.
                    if(allowed && !initialFile.exists()) {
                        InputStream in = zipFile.getInputStream(ze);
                        // Writes the entry under its own file name into the parent folder of its
                        // zip path, so it first lands where the archive placed it.
                        ZipUtils.extractEntryToFile(initialFile.getName(), in, initialFile.getParentFile(),true);
                        File finalDestFile = getFinalDestinationFile(initialFile);
                        //force overwrite if file has been changed unexpectedly
                        if(hasFileBeenChanged(zipFile, ze, finalDestFile, changedFiles)) {
                            changedFiles.add(ze.toString());
                        }
                        // No move is needed when both paths are equal. If the rename fails, the
                        // extracted copy is deleted and any error from that delete is ignored.
                        if(!finalDestFile.equals(initialFile) && !initialFile.renameTo(finalDestFile)){
                            // couldn't move the extracted file to its final destination, just delete it
                            try {
                                CJFileUtils.delete(initialFile);
                            } catch (IOException ignore) {}
                        }
                    }
                }
            }
            return changedFiles;
        }

        /**
         * Only regular files that exist and are not already listed are compared. The comparison
         * runs against the file's final destination, not the path passed in.
         */
        private boolean hasFileBeenChanged(ZippedFile zfile, ZipEntry ze, File file, List<String> filesChanged) throws IOException {
            if(file.exists() && !file.isDirectory() && !filesChanged.contains(ze.toString())) {
                File finalDest = getFinalDestinationFile(file);
                return isFileInZipDifferent(zfile, ze, finalDest);
            }
            return false;
        }
        private File getInitialDestinationFile(String fileName) {
            return new File(Core.getSystemDirectory(), fileName);
        }
        /**
         * Keeps the file name but takes the folder from Archivable. For example,
         * programs/ahu.equipment stays in <sys>/programs, so no move happens.
         */
        private File getFinalDestinationFile(File file) {
            File destinationFolder = CJFileType.archivable.getHelper().getDefaultDirectory(file);
            return new File(destinationFolder, file.getName());
        }
        /**
         * Resolves each entry name under destination and returns the paths that already exist,
         * folders included.
         */
        public List<File> getOverwrites(File archive, File destination) throws IOException {
            try(ZipFile zipFile = new ZipFile(archive)) {
                Enumeration fileEnumerator = zipFile.entries();
                List<File> overwrites = new ArrayList<>();
                while (fileEnumerator.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) fileEnumerator.nextElement();
                    File file = new File(destination, ze.getName());
                    if (file.exists()) overwrites.add(file);
                }
                return overwrites;
            }
        }

        /**
         * Writes every existing archivable file inside the system directory, naming each entry by
         * its portable path, so extractArchive can later resolve the names against the system
         * directory.
         */
        public void createArchive(ZipOutputStream ostream) throws IOException {
            Set<File> files = CJFileType.archivable.getHelper().findAvailable();
            ZipStreamDataOutputter outputter = new ZipStreamDataOutputter(ostream);
            for (File file : files) {
                if (file.exists() && CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(), file)) {
                    addFileToZip(file, PlatformUtility.makePortablePath(file), outputter);
                }
            }
        }

        private void addFileToZip(File file, String relativePath, ZipStreamDataOutputter outputter) throws IOException {
            try(InputStream istream = new FileInputStream(file)) {
                // Opens a fresh stream for each file and passes its length to the outputter as the
                // entry size.
                outputter.writeEntry(relativePath, istream, (int) file.length());
            }
        }


    }

    /**
     * Merges seven helpers into one file type. String mapping, directories, usage and system
     * status come from the first helper, in field order, that accepts the file. Supporting files
     * come from every helper that accepts it. findAvailable leaves out firmware while findUsed
     * includes it.
     */
    static class Archivable extends CJFileHelper {

        /**
         * Separate instances owned by this object, each with its own listener list.
         */
        CJFileHelper view = new View();
        CJFileHelper screenfile = new Screenfile();
        CJFileHelper program = new Program();
        CJFileHelper driver = new Driver();
        CJFileHelper reports = new ReportDesign();
        CJFileHelper index = new IndexFile();
        CJFileHelper firmware = new Firmware();



        @Override
        public long getMaxUploadSize() {
            // Zero because files of this type are not uploaded through it directly.
            return 0;
        }

        @Override
        public File createFileFromString(String defName) {
            throw new CJRuntimeException("The createFileFromString method is not valid on the Attachable type");
        }
        @Override
        public String createStringFromFile(File file) {
            if (view.accept(file))
                return view.createStringFromFile(file);

            if (screenfile.accept(file))
                return screenfile.createStringFromFile(file);

            if (program.accept(file))
                return program.createStringFromFile(file);

            if (driver.accept(file))
                return driver.createStringFromFile(file);
            
            if (reports.accept(file))
                return reports.createStringFromFile(file);

            if (index.accept(file))
                return index.createStringFromFile(file);

            if (firmware.accept(file))
                return firmware.createStringFromFile(file);
            
            throw new CJRuntimeException("Not an archivable file type " + file);

        }
        @Override
        public File getDefaultDirectory(File file) {
            if (view.accept(file))
                return view.getDefaultDirectory(file);

            if (screenfile.accept(file))
                return screenfile.getDefaultDirectory(file);

            if (program.accept(file))
                return program.getDefaultDirectory(file);

            if (driver.accept(file))
                return driver.getDefaultDirectory(file);

            if (reports.accept(file))
                return reports.getDefaultDirectory(file);

            if (index.accept(file))
                return index.getDefaultDirectory(file);

            if (firmware.accept(file))
                return firmware.getDefaultDirectory(file);

            throw new CJRuntimeException(file.getName() + " is not an archivable file");

        }
        @Override
        public Set<File> findAvailable() {
            Set<File> files = new LinkedHashSet<>();

            files.addAll(removeJspViews(view.findAvailable()));
            files.addAll(screenfile.findAvailable());
            files.addAll(program.findAvailable());
            files.addAll(driver.findAvailable());
            files.addAll(reports.findAvailable());
            files.addAll(index.findAvailable());

            // remove any file in the set which is not a descendant of the system directory
            Iterator<File> iterator = files.iterator();
            while(iterator.hasNext()) {
                File file = iterator.next();
                if(!CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(),file)){
                    iterator.remove();
                }
            }
            return files;
        }
        @Override
        public Set<File> findUsed() {
            Set<File> files = new LinkedHashSet<>();
            files.addAll(removeJspViews(view.findUsed()));
            files.addAll(screenfile.findUsed());
            files.addAll(program.findUsed());
            files.addAll(driver.findUsed());
            files.addAll(reports.findUsed());
            files.addAll(index.findUsed());
            files.addAll(firmware.findUsed());
            return files;
        }

        @Override
        public Set<CoreNode> findUsages(File file, CoreDataSession session) {
            Set<CoreNode> nodes = new LinkedHashSet<>();

            if (view.accept(file)) {
                nodes.addAll(view.findUsages(file, session));

            } else if (screenfile.accept(file)) {
                nodes.addAll(screenfile.findUsages(file, session));

            } else if (program.accept(file)) {
                nodes.addAll(program.findUsages(file, session));

            } else if (driver.accept(file)) {
                nodes.addAll(driver.findUsages(file, session));

            } else if (reports.accept(file)) {
                nodes.addAll(reports.findUsages(file, session));

            } else if (index.accept(file)) {
                nodes.addAll(index.findUsages(file, session));

            } else if (firmware.accept(file)) {
                nodes.addAll(firmware.findUsages(file, session));
            }

            return nodes;
        }

        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            if (view.accept(ff))
                return view.isUsedHere(ff, here);

            if (screenfile.accept(ff))
                return screenfile.isUsedHere(ff, here);

            if (program.accept(ff))
                return program.isUsedHere(ff, here);

            if (driver.accept(ff))
                return driver.isUsedHere(ff, here);

            if (reports.accept(ff))
                return reports.isUsedHere(ff, here);

            if (index.accept(ff))
                return index.isUsedHere(ff, here);

            if (firmware.accept(ff))
                return firmware.isUsedHere(ff, here);

            return false;
        }

        @Override
        public boolean accept(File file) {
            // Do not include any jsp view file
            if (isJspView(file)) {
                return false;
            }
            return  (
                    view.accept(file) ||
                    screenfile.accept(file) ||
                    program.accept(file) ||
                    driver.accept(file) ||
                    reports.accept(file) ||
                    index.accept(file) ||
                    firmware.accept(file)
            );
        }

        @Override
        public Set<File> findSupporting(File base) {
            Set<File> files = new LinkedHashSet<>();

            if (isJspView(base)) {
                return files;
            }

            if (view.accept(base)) {
                files.addAll(view.findSupporting(base));
            }
            if (screenfile.accept(base)) {
                files.addAll(screenfile.findSupporting(base));
            }
            if (program.accept(base)) {
                files.addAll(program.findSupporting(base));
            }
            if (driver.accept(base)) {
                files.addAll(driver.findSupporting(base));
            }
            if (reports.accept(base)) {
                files.addAll(reports.findSupporting(base));
            }
            if (index.accept(base)) {
                files.addAll(index.findSupporting(base));
            }
            if (firmware.accept(base)) {
                files.addAll(firmware.findSupporting(base));
            }

            return files;
        }

        @Override
        public boolean isSystemFile(File ff) {
            if (view.accept(ff)) {
                return view.isSystemFile(ff);
            }
            if (screenfile.accept(ff)) {
                return screenfile.isSystemFile(ff);
            }
            if (program.accept(ff)) {
                return program.isSystemFile(ff);
            }
            if (driver.accept(ff)) {
                return driver.isSystemFile(ff);
            }
            if (reports.accept(ff)) {
                return reports.isSystemFile(ff);
            }
            if (index.accept(ff)) {
                return index.isSystemFile(ff);
            }
            if (firmware.accept(ff)) {
                return firmware.isSystemFile(ff);
            }
            return false;
        }


        /**
         * Removes entries from the set it is given and returns that same set. The caller's set
         * must therefore be mutable whenever it holds a .jsp file.
         */
        private Set<File> removeJspViews(Set<File> views) {
            Iterator<File> iter = views.iterator();

            while (iter.hasNext()) {
                File file = iter.next();
                if (isJspView(file)) {
                    iter.remove();
                }
            }

            return views;
        }

        private boolean isJspView(File file) {
            return file.getName().endsWith(".jsp");
        }
    }
    /**
     * Accepts and counts as used every file and uses the given string itself as the path. Its
     * archive gathers a web app's global and storage folders through the Systemapi SOAP client.
     */
    public static class WebApp extends CJFileHelper {
        @Override
        public long getMaxUploadSize() {
            // 1024 × 1024 × 1024 = 1,073,741,824 bytes, held as a long.
            return 1024 * 1024 * 1024L;
        }
        @Override
        public File createFileFromString(String fileString) {
            return new File(fileString);
        }
        @Override
        public String createStringFromFile(File baseFile) {
            throw new CJRuntimeException("The createFileFromString method is not valid on the WebApp type");
        }
        @Override
        public File getDefaultDirectory(File file) {
            return Core.getSystemDirectory();
        }
        @Override
        public boolean accept(File file) {
            return true;
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return true;
        }

        /**
         * Files under the system directory are stored by portable path. Files under the global
         * data folder are stored relative to that folder's grandparent, so with a global folder
         * A/B/G the file A/B/G/x.json becomes "B/G/x.json". Files under neither are skipped.
         */
        public void createArchive(ZipOutputStream ostream, String resourceURL) throws IOException {
            Systemapi systemSoap = new Systemapi();
            File globalDataDir = new File(systemSoap.getWebAppGlobalDirectory(resourceURL));
            Set<File> files = findAvailable(resourceURL);
            ZipStreamDataOutputter outputter = new ZipStreamDataOutputter(ostream);
            for (File each : files) {
                if (each.exists()) {
                    if (CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(), each)) {
                        addFileToZip(each, PlatformUtility.makePortablePath(each), outputter);
                    }
                    else if (CJFileUtils.isDescendantOfFile(globalDataDir, each)) {
                        addFileToZip(each, each.getAbsolutePath().substring(globalDataDir.getParentFile().getParentFile().getAbsolutePath().length() + 1), outputter);
                    }
                }
            }
        }
        /**
         * An overload, not an override, that collects every file in the global, public storage and
         * storage folders. After a RemoteException it logs and returns what it already has.
         */
        private Set<File> findAvailable(String addOnName) {
            Systemapi systemSoap = new Systemapi();
            Set<File> appFiles = new HashSet<>();
            try {
                String dir = systemSoap.getWebAppGlobalDirectory(addOnName);
                appFiles.addAll(getFilesIn(dir));
                dir = systemSoap.getWebAppStoragePublicDirectory(addOnName);
                appFiles.addAll(getFilesIn(dir));
                dir = systemSoap.getWebAppStorageDirectory(addOnName);
                appFiles.addAll(getFilesIn(dir));
            } catch (RemoteException e) {
                if (trace.on) trace.error("Error while attempting to find webApp data directories: ", e);
            }
            return appFiles;
        }
        /**
         * Matches every name in the folder and passes true to findFiles.
         */
        private List<File> getFilesIn(String dir) {
            return CJFileUtils.findFiles(new File(dir), ".*", true);
        }
        private void addFileToZip(File file, String relativePath, ZipStreamDataOutputter outputter) throws IOException {
            try(InputStream istream = new FileInputStream(file)) {
                outputter.writeEntry(relativePath, istream, (int) file.length());
            }
        }
    }

    /**
     * Handles firmware files in the drivers folder. Every file counts as used anywhere, and the
     * string is used as the path as given.
     */
    public static class Firmware extends CJFileHelper {
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return true;
        }

        @Override
        public File createFileFromString(String fileString) {
            return new File(fileString);
        }

        @Override
        public File getDefaultDirectory(File file) {
            return new File(Core.getSystemDirectory(),"drivers");
        }


        @Override
        public boolean accept(File file) {
            // Has no dot in the test, so both "x.firmware" and "myfirmware" match.
            return (file.getName().endsWith("firmware"));
        }
    }
    /**
     * Handles uploaded root CA certificates, stored under one fixed name in RootCaImportHelper's
     * upload folder.
     */
    static class KeyStoreCertificate extends CJFileHelper {

        @Override
        public long getMaxUploadSize() {
            return ONE_MB;
        }

        private static final byte[] pemMagic = {0x2D,0x2D,0x2D,0x2D,0x2D};

        @Override
        public File createFileFromString(String fileString) {
            String fileNameExtension = FilenameUtils.getExtension(fileString);
            return new File(RootCaImportHelper.DEFAULT_UPLOADED_ROOT_CERT_DIR + File.separatorChar + "controljrootca." + fileNameExtension);
        }
        @Override
        public File getDefaultDirectory(File file) {
            return new File(RootCaImportHelper.DEFAULT_UPLOADED_ROOT_CERT_DIR);
        }
        @Override
        public boolean accept(File file) {
            String name = file.getName().toLowerCase();
            return RootCaImportHelper.isAcceptedRootCertificateExtension(name);
        }
        @Override
        public boolean isUsedHere(File ff, CoreNode here) {
            return accept(ff);
        }

        @Override
        public Collection<String> getValidContentType() {
            return java.util.Arrays.asList(
                        "application/x-x509-ca-cert",
                        "application/octet-stream"
            );
        }

        @Override
        public boolean isValidFileContent(File tempFile) {
            byte[] bytes = readBytesFromFile(tempFile,pemMagic.length);
            if (bytes==null) {
                return false;
            }
            return Arrays.equals(pemMagic, bytes) || bytes[0] == 0x30;
        }
    }
    /**
     * Canonicalizes the file, which removes ".." steps, and throws CJRuntimeException unless the
     * result lies under dir. If canonicalization itself fails, the same exception is thrown, so
     * callers always get either a contained path or an exception.
     */
    protected void assertDescendency(File dir, File file) {
        // check that the file is a descendent of dir
        try {
            if (!CJFileUtils.isDescendantOfFile(dir,file.getCanonicalFile())) {
                throw new CJRuntimeException("file is invalid");
            }
        } catch (IOException e) {
            throw new CJRuntimeException("file is invalid");
        }
    }
}
