/*
 * Reads an update ZIP, keeping its manifest and building a child object for every nested archive
 * found under the embedded-updates prefix, then applies one archive's files to a target directory
 * with rollback. Each child is parsed from the parent's stream and carries a path of names from
 * the outer file down to itself. extract reopens the outer file and walks that path to the right
 * nested stream. It first deletes the items the manifest lists, then writes each non-directory
 * entry outside META-INF, backing up every overwritten target into a fresh undo directory first.
 * On failure, recorded entries are restored or deleted, and the undo directory is removed in every
 * case.
 */
package com.callazo.green.update;

import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.ManifestFactory;
import com.callazo.green.update.wrapper.WrapperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;


/**
 * Abstraction for reading ZIP file data
 */
public class ReadableUpdateFile
{
    /**
     * Base name of the backup folder created inside the target directory; determineUndoDir appends
     * 1, 2, and so on until the name is free.
     */
    private static final String UNDO_DIR_BASENAME = "update_undo";

    /**
     * Set by handleManifest during parse, and parse throws when no manifest entry appears, so
     * every constructed object has one.
     */
    private Manifest manifest;
    /**
     * Names of the nested archives leading from the outer file to this one, with the
     * embedded-updates prefix stripped; empty for the outer file. For example, an archive "b.zip"
     * inside "a.zip" gets ["a.zip", "b.zip"].
     */
    private List<String> path;
    /**
     * Direct children only; each child holds its own deeper children.
     */
    private List<ReadableUpdateFile> embedded = new ArrayList<ReadableUpdateFile>();
    /**
     * The outer file on disk, for children too, because extract reopens it and navigates down by
     * path.
     */
    private File updateFile;
    /**
     * True only for objects built through the public constructor.
     */
    private boolean root = false;

    public ReadableUpdateFile(@NotNull File updateFile) throws UpdateException
    {
        this.root = true;
        try
        {
            FileInputStream in = new FileInputStream(updateFile);
            try
            {
                // The stream is closed only after parse returns, and children are constructed, and
                // parse their entries, inside that call.
                init(in, new ArrayList<String>(), updateFile);
            }
            finally
            {
                WrapperManager.getInstance().getFileHelperWrapper().closeQuiet(in);
            }
        }
        catch(FileNotFoundException e)
        {
            throw new UpdateException("Can't find update file '"+updateFile+"'", e);
        }
    }

    /**
     * The given stream is the parent's ZipInputStream positioned at a nested entry, so init reads
     * that entry's bytes as a ZIP of its own.
     */
    private ReadableUpdateFile(@NotNull InputStream in, @NotNull List<String> path, @NotNull File updateFile) throws UpdateException
    {
        init(in, path, updateFile);
    }

    private void init(@NotNull InputStream in, @NotNull List<String> path, @NotNull File updateFile) throws UpdateException
    {
        ZipInputStream zin = new ZipInputStream(in);
        // path and updateFile must be set before parse, because handleEmbedded copies them into
        // each child.
        this.path = path;
        this.updateFile = updateFile;
        parse(zin);
    }

    @NotNull
    public List<ReadableUpdateFile> getEmbedded()
    {
        return Collections.unmodifiableList(embedded);
    }

    @NotNull
    public File getFile()
    {
        return updateFile;
    }

    public boolean isRoot()
    {
        return root;
    }

    /**
     * Extracts this Update's root Zip file's contents
     *
     * @param baseDirectory Where to extract entries
     * @throws UpdateException Thrown if there's a problem extracting files.
     */
    public void extract(File baseDirectory) throws UpdateException
    {
        // Chosen before anything is written, so an existing folder with the base name is never
        // reused or removed by the finally block.
        final File undoDir = determineUndoDir(baseDirectory);
        ZipInputStream zin = null;

        // Corrected names whose earlier state is either backed up or was absent; undo restores or
        // deletes exactly these and nothing else.
        final List<String> appliedEntries = new ArrayList<String>();
        try
        {
            try
            {
                zin = new ZipInputStream(new FileInputStream(updateFile));
                // A plain file at the target path stops the update before any item is touched.
                if(baseDirectory.exists() && baseDirectory.isFile())
                    throw new UpdateException("Target directory is a file");
                if(!baseDirectory.exists())
                    baseDirectory.mkdirs();
            }
            catch(FileNotFoundException e)
            {
                WrapperManager.getInstance().getFileHelperWrapper().closeQuiet(zin);
                throw new UpdateException("Error opening update file '"+updateFile+"'", e);
            }

            // Tracks the entry in progress, so that if it fails after its backup was made, the
            // catch block can still restore it.
            String pendingEntry = null;
            try
            {
                // Deletions run before extraction, so a name that is both listed for deletion and
                // shipped in the archive ends up as the archived version.
                for(String name : manifest.getItemsToDelete())
                {
                    final String correctedEntryName = correctEntryName(name);
                    pendingEntry = correctedEntryName;
                    deleteItem(undoDir, baseDirectory, correctedEntryName);
                    appliedEntries.add(correctedEntryName);
                }
                // For the outer file the path is empty and zin itself comes back; for a child the
                // stream is advanced into its nested archive.
                ZipInputStream embStream = findEmbeddedZipStream(path, zin);
                ZipEntry entry;

                while((entry = embStream.getNextEntry()) != null)
                {
                    if (!entry.isDirectory())
                    {
                        final String name = entry.getName();
                        // The manifest and nested archives are not product files; nested archives
                        // are applied only through their own objects.
                        if(!name.startsWith(UpdateManager.EMBEDDED_UPDATES_ENTRY) && !name.startsWith(UpdateManager.META_INF_ENTRY))
                        {
                            pendingEntry = correctEntryName(name);
                            extractEntry(undoDir, baseDirectory, name, embStream);
                            appliedEntries.add(correctEntryName(name));
                        }
                    } // else it's a directory
                }
            }
            catch(Throwable th)
            {
                // The failed entry is added only if its backup exists. That way undo copies it
                // back, and never deletes a file that was never replaced.
                if(pendingEntry != null && !appliedEntries.contains(pendingEntry))
                    recordIfBackedUp(undoDir, pendingEntry, appliedEntries);
                // Any Throwable, including errors, triggers rollback, and it is kept as the cause
                // of the thrown exception.
                undo(baseDirectory, undoDir, appliedEntries);
                throw new UpdateException("Error applying update '"+updateFile.getName()+"'.  Changes have been reverted.", th);
            }
            finally
            {
                WrapperManager.getInstance().getFileHelperWrapper().closeQuiet(zin);
            }
        }
        finally
        {
            // Runs after success and after rollback, so backups never outlive the call.
            WrapperManager.getInstance().getFileHelperWrapper().deleteDirectory(undoDir);
        }
    }

    private void deleteItem(File undoDir, File baseDirectory, String name) throws IOException
    {
        // Names that canonicalize outside the directory, such as "../x", raise IOException here,
        // which makes extract roll back.
        File destFile = resolveWithin(baseDirectory, name);
        File undoFile = resolveWithin(undoDir, name);
        // A missing target is skipped. Rename is tried first; when it fails, for example when the
        // undo path's parent folders do not exist yet, the item is copied and then deleted.
        if(destFile.exists() && !destFile.renameTo(undoFile))
        {
            WrapperManager.getInstance().getFileHelperWrapper().fileCopy(destFile, undoFile, true, true);
            if(destFile.isDirectory())
            {
                WrapperManager.getInstance().getFileHelperWrapper().deleteDirectory(destFile);
                // Theoretically, that should have worked
                if(destFile.exists())
                {
                    // deleteDirectory reports no result, so the directory's existence is checked
                    // afterwards.
                    throw new IOException("Cannot delete '"+destFile.getCanonicalPath()+"'");
                }
            }
            else
            {
                if(!destFile.delete())
                    throw new IOException("Cannot delete '"+destFile.getCanonicalPath()+"'");
            }
        }
    }

    /**
     * This method will read through <code>parentStream</code> looking for the entry that represents the next embedded
     * file in the recursively embedded list of update files represented by <code>path</code>. <code>path</code> indicates
     * which embedded update file we are currently working with.  After finding the proper parentStream, recursively
     * call with the rest of the path until path.size() == 0, in which case return parentStream (i.e. we're at the bottom)
     */
    @NotNull
    private ZipInputStream findEmbeddedZipStream(@NotNull List<String> path, @NotNull ZipInputStream parentStream) throws UpdateException
    {
        // With path ["a.zip", "b.zip"], the stream is advanced to
        // "META-INF/embedded_updates/a.zip" and wrapped. Inside that, it is advanced to
        // ".../b.zip" and wrapped again, and that innermost stream is returned.
        if(path.size() > 0)
        {
            // Works on a copy so the caller's list, the path field, is not shortened.
            List<String> newPath = new ArrayList<String>(path);
            String nextStep = newPath.remove(0);
            findEntry(UpdateManager.EMBEDDED_UPDATES_ENTRY+nextStep, parentStream);
            return findEmbeddedZipStream(newPath, new ZipInputStream(parentStream));
        }
        else
        {
            return parentStream;
        }
    }

    @NotNull
    private ZipEntry findEntry(@NotNull String entryName, @NotNull ZipInputStream zis) throws UpdateException
    {
        try
        {
            ZipEntry entry = null;
            // Entries are consumed in order, so only entries after the current position can be
            // found; reaching the end without a match throws.
            while ((entry = zis.getNextEntry()) != null)
            {
                if (!entry.isDirectory())
                {
                    String name = entry.getName();
                    if(name != null && name.equals(entryName))
                    {
                        return entry;
                    }
                }
            }
            throw new UpdateException("Didn't find entry '"+entryName+"'");
        }
        catch (IOException e)
        {
            throw new UpdateException("Error reading update", e);
        }
    }

    private void extractEntry(File undoDir, File baseDir, String name, ZipInputStream zis) throws IOException
    {
        name = correctEntryName(name);

        File destFile = resolveWithin(baseDir, name);
        File undoFile = resolveWithin(undoDir, name);

        final WrapperManager wrapper = WrapperManager.getInstance();
        // As in deleteItem, a failed rename falls back to a copy. The original is left in place
        // here because extraction then writes over it.
        if(destFile.exists() && !destFile.renameTo(undoFile))
        {
            wrapper.getFileHelperWrapper().fileCopy(destFile, undoFile, true, false);
        }
        // We extract based on a relative directory - that's what the ZipEntry holds
        NonClosingInputStream ncis = new NonClosingInputStream(zis);
        // A false result is logged and turned into an IOException, so the loop in extract rolls
        // everything back.
        if(!wrapper.getFileHelperWrapper().extractEntryToFile(name, ncis, baseDir, false))
        { // an error occurred
            String msg = "Failed to update [" + name + "]";
            wrapper.getMonitoredLauncherWrapper().logError(msg);
            throw new IOException(msg);
        }
    }

    private File resolveWithin(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath();
        // The trailing separator keeps "/opt/app2/x" from passing as inside "/opt/app". An empty
        // name, which resolves to the directory itself, is rejected.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if(!file.getCanonicalPath().startsWith(prefix))
            throw new IOException("Entry '"+name+"' is outside of '"+dirPath+"'");
        return file;
    }

    private String correctEntryName(String name)
    {
        // Where the separator is already a backslash the name is unchanged; elsewhere "lib\a.jar"
        // becomes "lib/a.jar".
        if(File.separatorChar != '\\')
        {
            // The entry name uses backslashes instead of the proper file separator.  Let's fix that...
            name = name.replace('\\', File.separatorChar);
        }
        return name;
    }

    private void parse(@NotNull ZipInputStream zin) throws UpdateException
    {
        try
        {
            ZipEntry entry;
            // Only the manifest and entries under the embedded-updates prefix are handled; all
            // other entries are skipped by getNextEntry.
            while ((entry = zin.getNextEntry()) != null)
            {
                if (!entry.isDirectory())
                {
                    String name = entry.getName();
                    if(UpdateManager.MANIFEST_ENTRY.equals(name))
                    {
                        handleManifest(name, zin);
                    }
                    else if(name != null && name.startsWith(UpdateManager.EMBEDDED_UPDATES_ENTRY))
                    {
                        handleEmbedded(name, zin);
                    }
                }
            }

            // Checked after the whole archive is read, so the manifest may appear at any position.
            if(manifest == null)
                throw new UpdateException("Update contains no manifest");
        }
        catch (IOException e)
        {
            throw new UpdateException("Error reading update", e);
        }
    }

    private void handleManifest(String entryName, InputStream in) throws UpdateException
    {
        // A second manifest entry in the same archive is rejected rather than overwriting the
        // first.
        if(manifest == null)
        {
            try
            {
                manifest = ManifestFactory.read(in);
            }
            catch(IOException e)
            {
                throw new UpdateException("Error reading manifest", e);
            }
        }
        else
        {
            throw new UpdateException("Update contains multiple manifests");
        }
    }

    private void handleEmbedded(@NotNull String entryName, @NotNull InputStream in) throws UpdateException
    {
        // Strips the prefix, so "META-INF/embedded_updates/a.zip" yields the path step "a.zip".
        String name = entryName.substring(UpdateManager.EMBEDDED_UPDATES_ENTRY.length());
        List<String> newPath = new ArrayList<String>(path);
        newPath.add(name);
        embedded.add(new ReadableUpdateFile(in, newPath, updateFile));
    }

    @NotNull
    public Manifest getManifest()
    {
        return manifest;
    }

    /**
     * Used when an entry failed midway: an existing backup means the target was moved or copied,
     * so undo must restore it.
     */
    private void recordIfBackedUp(File undoDir, String name, List<String> appliedEntries)
    {
        try
        {
            if(resolveWithin(undoDir, name).exists())
                appliedEntries.add(name);
        }
        catch(IOException e)
        {
            // Outside the undo directory, so nothing was backed up for it
        }
    }

    private File determineUndoDir(File productDir)
    {
        // If "update_undo" and "update_undo1" already exist, "update_undo2" is returned.
        File undoDir = new File(productDir, UNDO_DIR_BASENAME);
        int i=0;
        while(undoDir.exists())
        {
            i++;
            undoDir = new File(productDir, UNDO_DIR_BASENAME + i);
        }
        return undoDir;
    }

    /**
     * An entry with a backup is copied back, with the directory flag for folders; one without is
     * deleted as newly added. A failure is logged and the loop moves on, so the remaining entries
     * are still rolled back.
     */
    private void undo(File productDir, File undoDir, List<String> entryNames)
    {
        for(String entry : entryNames)
        {
            File undoFile = new File(undoDir, entry);
            File destFile = new File(productDir, entry);
            try
            {
                if(undoFile.exists())
                {
                    WrapperManager.getInstance().getFileHelperWrapper().fileCopy(undoFile, destFile, true, undoFile.isDirectory());
                }
                else
                { // the undo file doesn't exist: it was added new
                    WrapperManager.getInstance().getFileHelperWrapper().delete(destFile);
                }
            }
            catch(IOException e)
            {
                WrapperManager.getInstance().getProductWrapper().logFault("Error rolling back patch for file "+entry, e);
            }
        }
    }
}
