/*
 * Serves REST operations on files below the system directory: it reports and deletes unused files
 * through CJFileHelper, and it lists, creates folders in and deletes resource items for each
 * ResourceItemType. Each resource type maps to a base directory, which is either a subdirectory of
 * Core.getSystemDirectory() or, for program, driver and m68 listings, the helper's default
 * directory. Every caller-supplied folder or item path is resolved against that base and checked
 * by assertDescendency before it is used. Listings become ResourceItemRecord entries with paths
 * relative to the base, changes are written to the audit log through logComment, and failures come
 * back as DomainResponse errors or IOException.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.commissioningtree.record.ResourceItemRecord;
import com.callazo.green.commissioningtree.record.ResourceItemType;
import com.callazo.green.commissioningtree.record.UnusedFilesRecord;
import com.callazo.green.commissioningtree.record.UnusedFilesResponseRecord;
import com.callazo.green.commissioningtree.record.UnusedFilesType;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.core.data.handler.RemoteFileManagementEnablePostWriteHandler;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.UnusedFileInfo;
import com.callazo.green.directaccess.BaseRestService;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilesService extends BaseRestService
{
    /**
     * Error title returned when there is nothing to delete, so a request with no unused files gets
     * an error response instead of an empty success.
     */
    public final static String DELETE_UNUSED_FILE_ERROR = "Unused Files Delete Error";

    /**
     * Subdirectory paths relative to the system directory; listing, folder creation and deletion
     * share them, so a change here moves all three operations together.
     */
    private final static String VIEW_DIR = "views/graphics";
    private static final String TOUCHVIEW_DIR = "views/touchscreens";
    private final static String BACVIEW_DIR = "views/bacviews";

    public FilesService()
    {
    }

    /**
     * Read-only: looks up unused files for the lower-cased type name and wraps them in a response
     * without deleting anything.
     */
    public DomainResponse<UnusedFilesResponseRecord> getUnusedFiles(UnusedFilesType fileType)
    {
        UnusedFileInfo info = CJFileHelper.findUnusedFileInfo(fileType.toString().toLowerCase());
        return new DomainResponse<>(getUnusedFilesResponseRecord(info));
    }

    /**
     * Checks first that the lookup found files and returns an error if it found none. The delete
     * helper reports each detail through the callback into the list, and the audit comment is
     * written only when at least one detail was reported. On success the response is empty.
     */
    public DomainResponse<UnusedFilesResponseRecord> deleteUnusedFiles(@NotNull Operator operatorForAudit, UnusedFilesType fileType)
    {
        UnusedFileInfo info = CJFileHelper.findUnusedFileInfo(fileType.toString().toLowerCase());
        if (!info.containsFiles())
            return returnGenericError(DELETE_UNUSED_FILE_ERROR, "No unused files to delete");

        final List<String> details = new ArrayList<>();
        CJFileHelper.deleteUnusedFiles(fileType.toString().toLowerCase(), details::add);
        if (!details.isEmpty())
            logComment(operatorForAudit, "Delete unused files", details);
        return new DomainResponse<>();
    }

    private UnusedFilesResponseRecord getUnusedFilesResponseRecord(UnusedFileInfo info)
    {
        UnusedFilesResponseRecord resRec = new UnusedFilesResponseRecord();
        // The record carries the unused user files, whether any files were found, and the count of
        // system and supporting files.
        resRec.properties = new UnusedFilesRecord(info.getUnusedUserFiles(), info.containsFiles(), info.getSystemAndSupportingFileCount());
        return resRec;
    }

    /**
     * Throws IOException when remote file management is disabled. Program, driver and m68 reject a
     * non-blank folder, ignore recursive and list whatever their helper finds. The other types
     * list a system subdirectory, optionally narrowed to folder. fullPath is always relative to
     * baseDir, not to the narrowed folder: for VIEW with folder "a", a file at views/graphics/a/b
     * is reported as "a/b".
     */
    public DomainResponse<Collection<ResourceItemRecord>> getResourceItems(@NotNull ResourceItemType type, @Nullable String folder, boolean recursive) throws IOException
    {
        if (!RemoteFileManagementEnablePostWriteHandler.isEnabled()) {
            throw new IOException("Remote file management is not enabled");
        }
        // If no case matches, files stays empty and the null baseDir is never passed to
        // mapToRecord.
        Collection<File> files = Collections.emptyList();
        File baseDir = null;
        switch (type)
        {
            case LINKED:
                baseDir = new File(Core.getSystemDirectory(), "linked_resources");
                File searchDir = getSearchDir("linked_resources", folder);
                files = getResourceFiles(recursive, searchDir);
                break;
            case PROGRAM:
                if (folder != null && !folder.isBlank())
                    throw new IOException("'Program' does not support folders");
                CJFileHelper programHelper = CJFileType.program.getHelper();
                files = programHelper.findAvailable();
                baseDir = programHelper.getDefaultDirectory(null);
                break;
            case DRIVER:
                if (folder != null && !folder.isBlank())
                    throw new IOException("'Driver' does not support folders");
                CJFileHelper driverHelper = CJFileType.driver.getHelper();
                files = driverHelper.findAvailable();
                baseDir = driverHelper.getDefaultDirectory(null);
                break;
            case M68:
                if (folder != null && !folder.isBlank())
                    throw new IOException("'m68' does not support folders");
                CJFileHelper m68Helper = CJFileType.m68.getHelper();
                files = m68Helper.findAvailable();
                baseDir = m68Helper.getDefaultDirectory(null);
                break;
            case VIEW:
                baseDir = new File(Core.getSystemDirectory(), VIEW_DIR);
                File viewSearchDir = getSearchDir(VIEW_DIR, folder);
                files = getResourceFiles(recursive, viewSearchDir);
                break;
            case TOUCHVIEW:
                baseDir = new File(Core.getSystemDirectory(), TOUCHVIEW_DIR);
                File touchviewSearchDir = getSearchDir(TOUCHVIEW_DIR, folder);
                files = getResourceFiles(recursive, touchviewSearchDir);
                break;
            case BACVIEW:
                baseDir = new File(Core.getSystemDirectory(), BACVIEW_DIR);
                File bacviewSearchDir = getSearchDir(BACVIEW_DIR, folder);
                files = getResourceFiles(recursive, bacviewSearchDir);
                break;
        }
        // Copied into a variable that is never reassigned because the lambda below may capture
        // only effectively final locals, and baseDir is reassigned in the switch.
        File finalBaseDir = baseDir;
        List<ResourceItemRecord> results = files.stream().map(file -> mapToRecord(finalBaseDir, file)).collect(Collectors.toList());
        return new DomainResponse<>(results);
    }

    /**
     * Only directory-based types support folders; program, driver and m68 get an error response
     * rather than an exception.
     */
    public DomainResponse<Void> createResourceFolder(@NotNull Operator operatorForAudit, @NotNull ResourceItemType type, @NotNull String folderPath) throws IOException
    {
        return switch (type)
        {
            case LINKED -> createResourceFolder(operatorForAudit, "linked_resources", folderPath);
            case PROGRAM, DRIVER, M68 ->
                returnGenericError("Create folder Error", "Create folder not support for " + type);
            case VIEW -> createResourceFolder(operatorForAudit, VIEW_DIR, folderPath);
            case TOUCHVIEW -> createResourceFolder(operatorForAudit, TOUCHVIEW_DIR, folderPath);
            case BACVIEW -> createResourceFolder(operatorForAudit, BACVIEW_DIR, folderPath);
        };
    }

    /**
     * mkdirs also creates missing intermediate folders, so "a/b/c" works when "a" does not exist.
     * It returns false when the folder already exists, so creating an existing folder ends in
     * IOException and is not audited.
     */
    private DomainResponse<Void> createResourceFolder(Operator operatorForAudit, String baseDirName, String folderPath) throws IOException
    {
        @SuppressWarnings("ConstantConditions")
        File baseDir = new File(Core.getSystemDirectory(), baseDirName);
        File file = new File(baseDir, folderPath);
        assertDescendency(baseDir, file);
        if (!file.mkdirs())
            throw new IOException("Could not create folder '" + folderPath + "'");
        logComment(operatorForAudit, "Created '"+baseDirName+"' folder '" + folderPath + "'");
        return new DomainResponse<>();
    }

    /**
     * Maps each type to a directory under the system directory; here program, driver and m68 use
     * fixed subdirectory names rather than the helper directories used for listing.
     */
    public DomainResponse<Void> deleteResourceItems(@NotNull Operator operatorForAudit, @NotNull ResourceItemType type, @NotNull Collection<String> items, boolean recursive) throws IOException
    {
        return switch (type)
        {
            case LINKED -> deleteResourceItems(operatorForAudit, "linked_resources", items, recursive);
            case PROGRAM -> deleteResourceItems(operatorForAudit, "programs", items, recursive);
            case DRIVER -> deleteResourceItems(operatorForAudit, "drivers", items, recursive);
            case M68 -> deleteResourceItems(operatorForAudit, "m68", items, recursive);
            case VIEW -> deleteResourceItems(operatorForAudit, VIEW_DIR, items, recursive);
            case TOUCHVIEW -> deleteResourceItems(operatorForAudit, TOUCHVIEW_DIR, items, recursive);
            case BACVIEW -> deleteResourceItems(operatorForAudit, BACVIEW_DIR, items, recursive);
        };
    }

    @NotNull
    private DomainResponse<Void> deleteResourceItems(@NotNull Operator operatorForAudit, String baseDirName, @NotNull Collection<String> items, boolean recursive) throws IOException
    {
        @SuppressWarnings("ConstantConditions")
        File baseDir = new File(Core.getSystemDirectory(), baseDirName);
        // Items are handled in order, and the first failure throws and stops the loop; items
        // deleted before it stay deleted.
        for (String item : items)
        {
            File file = new File(baseDir, item);
            assertDescendency(baseDir, file);
            if (!file.exists())
                throw new IOException("'" + item + "' not found");
            // For a recursive directory delete, each deleted path is recorded relative to the base
            // with '/' separators, and the audit entry gives the item plus the count of entries
            // removed below it.
            if (recursive && file.isDirectory())
            {
                ArrayList<String> deletedFiles = new ArrayList<>();
                CJFileUtils.deleteDirectory(file, deletedFile ->
                {
                    if (!file.equals(deletedFile)) // Don't include the root directory in the list of deleted files
                        deletedFiles.add(CJFileUtils.getRelativePath(baseDir, deletedFile, '/'));
                });
                logComment(operatorForAudit, "Deleted '"+baseDirName+"' directory '" + item + "' and " + deletedFiles.size() + " files below it", deletedFiles);
            }
            else
            {
                // Without recursive, a directory is deleted only if it is empty; a plain file or
                // an empty directory goes through File.delete.
                if (isNonEmptyDirectory(file))
                    throw new IOException("Cannot delete '" + item + "', not empty and 'recursive' is false");
                if (file.delete())
                    logComment(operatorForAudit, "Deleted '"+baseDirName+"' file '" + item + "'");
                else
                    throw new IOException("Cannot delete '" + item + "'");
            }
        }
        return new DomainResponse<>(); // void response
    }

    /**
     * True only for a directory with at least one entry; a null from list(), which File returns on
     * an I/O error, counts as empty.
     */
    private boolean isNonEmptyDirectory(File file)
    {
        if (file.isDirectory())
        {
            String[] fileNames = file.list();
            return fileNames != null && fileNames.length > 0;
        }
        else
            return false;
    }

    /**
     * Null or blank folder returns the type's base directory itself. Otherwise the folder must
     * stay under the base and exist, else the generic invalid-path exception names the folder.
     */
    @NotNull
    private File getSearchDir(String systemDir, @Nullable String folder) throws IOException
    {
        File baseDir = new File(Core.getSystemDirectory(), systemDir);
        if (folder != null && !folder.isBlank())
        {
            File folderDir = new File(baseDir, folder);
            assertDescendency(baseDir, folderDir);
            if (!folderDir.exists())
                throwGenericException(folder);
            baseDir = folderDir;
        }
        return baseDir;
    }

    /**
     * The recursive branch returns files and directories at every depth except the start
     * directory. The walk stream is closed by try-with-resources because Files.walk keeps
     * directories open until closed. The flat branch returns direct children only, and a null from
     * listFiles (not a directory, or an I/O error) gives an empty list.
     */
    private static Collection<File> getResourceFiles(boolean recursive, File baseDir) throws IOException
    {
        if (recursive)
        {
            final Path startPath = baseDir.toPath();
            try (Stream<Path> stream = Files.walk(startPath))
            {
                return stream.filter(path -> !startPath.equals(path))
                        .map(Path::toFile)
                        .collect(Collectors.toList());
            }
        }
        else
        {
            File[] lrFiles = baseDir.listFiles();
            return lrFiles != null ? Arrays.asList(lrFiles) : Collections.emptyList();
        }
    }

    /**
     * The target is canonicalized first, which resolves ".." and symbolic links, and only then
     * checked to lie under from. A failure of either kind gives the same message naming just the
     * last path element: base views/graphics with folder "../../etc" yields "File/folder 'etc' is
     * invalid".
     */
    @SuppressWarnings("RedundantThrows")
    protected void assertDescendency(File from, File targetFile) throws IOException
    {
        try // More secure to assume that if an exception occurs the user is attempting to get around the validation, and just throw a generic exception.
        {
            if (CJFileUtils.isDescendantOfFile(from, targetFile.getCanonicalFile()))
                return;
            throwGenericException(targetFile.getName());
        }
        catch (IOException e)
        {
            throwGenericException(targetFile.getName());
        }
    }

    /**
     * Always throws; the argument only fills the message.
     */
    private void throwGenericException(String folder) throws IOException
    {
        throw new IOException("File/folder '" + folder + "' is invalid");
    }

    /**
     * fullPath has backslashes turned into '/' so clients see one separator on every platform.
     * lastModified is epoch milliseconds turned into local time in the system default zone;
     * File.lastModified returns 0 for a missing file, which maps to the 1970 epoch in that zone.
     */
    private ResourceItemRecord mapToRecord(File dir, File file)
    {
        ResourceItemRecord rec = new ResourceItemRecord();
        long fileMillis = file.lastModified();
        rec.name = file.getName();
        rec.fullPath = CJFileUtils.getRelativePath(dir, file).replace('\\', '/');
        rec.modificationDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(fileMillis), ZoneId.systemDefault());
        rec.isFolder = file.isDirectory();
        return rec;
    }
}
