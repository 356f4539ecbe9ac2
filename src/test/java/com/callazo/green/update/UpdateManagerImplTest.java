/*
 * Installs a test product in a temporary directory, points user.dir at it, and writes update files
 * whose manifests state which builds and distribution pairs they support. The update manager then
 * applies pending updates from the update_on_restart folder, records what was applied, and reads a
 * manifest from an update file. A wrapped file helper simulates a failed write to check rollback.
 * user.dir is restored after each test so the rest of the run sees the real working directory.
 */
package com.callazo.green.update;

import com.callazo.green.update.entries.DescriptionBasedUpdateInfo;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.wrapper.FileHelperWrapper;
import com.callazo.green.update.wrapper.WrapperManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateManagerImplTest
{
    @TempDir
    Path dir;

    private String userDir;
    private UpdateTestProduct product;

    @BeforeEach
    void setUp() throws IOException
    {
        userDir = System.getProperty("user.dir");
        // The tests create UpdateManagerImpl without a path, so setting user.dir is how they aim
        // it at the product installed below.
        System.setProperty("user.dir", dir.toString());
        // The product is build 8.0.100 with the pair A:B, which the manifests below are matched
        // against.
        product = new UpdateTestProduct(dir.toFile(), "8.0.100", "A", "B");
        product.install();
    }

    @AfterEach
    void restore()
    {
        System.setProperty("user.dir", userDir);
    }

    /** Job 4: a pending update is applied at start, recorded, and listed (job 5). */
    @Test
    void pendingUpdateIsAppliedOnceAndRecorded() throws Exception
    {
        // The update is placed in update_on_restart, where applyPendingUpdates looks; the build
        // pattern 8.0* covers 8.0.100.
        File update = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "update_on_restart/fix1.update"),
                UpdateTestProduct.patchManifest("fix1.update", "8.0*", "A:B"), "webroot/fixed.txt", "new");
        UpdateManagerImpl manager = new UpdateManagerImpl();

        // product.errors serves as the assertion message, so a refused update shows why it failed.
        assertTrue(manager.applyPendingUpdates(file -> { }), product.errors.toString());

        assertEquals("new", new String(Files.readAllBytes(dir.resolve("webroot/fixed.txt")), StandardCharsets.UTF_8));
        // The applied update file is removed from the queue.
        assertFalse(update.exists());
        assertTrue(manager.haveAnyUpdatesBeenApplied());
        List<UpdateInfo> patches = manager.getUpdateInfo().getSortedUpdateInfoOfType(UpdateType.Patch);
        assertEquals(1, patches.size());
        assertEquals("fix1.update", patches.get(0).getFileName());
        assertEquals("Fix one", ((DescriptionBasedUpdateInfo) patches.get(0)).getDescription());
        // A second run finds nothing pending and returns false.
        assertFalse(manager.applyPendingUpdates(file -> { }));
    }

    /** A file whose new copy fails to be written is rolled back to its old content. */
    @Test
    void failedWriteRestoresTheReplacedFile() throws Exception
    {
        Files.createDirectories(dir.resolve("webroot"));
        Files.write(dir.resolve("webroot/fixed.txt"), "old".getBytes(StandardCharsets.UTF_8));
        File update = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "fix1.update"),
                UpdateTestProduct.patchManifest("fix1.update", "8.0*", "A:B"), "webroot/fixed.txt", "new");
        // Keeps the current wrapper so every method of the replacement can delegate to it.
        FileHelperWrapper files = WrapperManager.getInstance().getFileHelperWrapper();
        WrapperManager.getInstance().setFileHelperWrapper(new FileHelperWrapper()
        {
            public void deleteDirectory(File directory) { files.deleteDirectory(directory); }

            public void fileCopy(File from, File to, boolean lower, boolean times) throws IOException { files.fileCopy(from, to, lower, times); }

            // the entry is written, then the write reports an error (a full disk, say)
            public boolean extractEntryToFile(String path, InputStream in, File directory, boolean ok)
            {
                files.extractEntryToFile(path, in, directory, ok);
                // The real result is ignored, so extraction sees a failed write after the new
                // content has already reached the disk.
                return false;
            }

            public void closeQuiet(Closeable target) { files.closeQuiet(target); }

            public void delete(File target) throws IOException { files.delete(target); }

            public InputStream getStreamFromFile(File file) throws IOException { return files.getStreamFromFile(file); }
        });

        // ReadableUpdateFile is driven directly rather than through the manager, so the update in
        // the directory root is extracted.
        assertThrows(UpdateException.class, () -> new ReadableUpdateFile(update).extract(dir.toFile()));

        // The file holds its earlier content again, so the failed extraction rolled it back.
        assertEquals("old", new String(Files.readAllBytes(dir.resolve("webroot/fixed.txt")), StandardCharsets.UTF_8));
    }

    /** An update for another build is not applied but removed from the queue. */
    @Test
    void updateForOtherBuildIsDiscarded() throws Exception
    {
        // The pattern 7.0* does not cover build 8.0.100.
        File update = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "update_on_restart/old.update"),
                UpdateTestProduct.patchManifest("old.update", "7.0*", "A:B"), "webroot/fixed.txt", "old");

        // Returns false because nothing was applied, yet the update file is deleted and no webroot
        // file is created.
        assertFalse(new UpdateManagerImpl().applyPendingUpdates(file -> { }));

        assertFalse(update.exists());
        assertFalse(dir.resolve("webroot/fixed.txt").toFile().exists());
        assertFalse(new UpdateManagerImpl().haveAnyUpdatesBeenApplied());
    }

    /** Job 5: the manifest of an update file is read; a file without one is refused. */
    @Test
    void topManifestIsReadFromUpdateFile() throws Exception
    {
        File update = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "fix1.update"),
                UpdateTestProduct.patchManifest("fix1.update", "8.0*", "A:B"), "webroot/fixed.txt", "new");
        // A null manifest writes the update without one, and getTopManifestInUpdate refuses such a
        // file with an IOException.
        File noManifest = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "bad.update"), null, "webroot/fixed.txt", "new");
        UpdateManagerImpl manager = new UpdateManagerImpl();

        Manifest manifest = manager.getTopManifestInUpdate(update);

        assertEquals(UpdateType.Patch, manifest.getType());
        // 8.0.100 matches the 8.0* pattern given to patchManifest, and A:B matches the pair given.
        assertTrue(manifest.isBuildSupported("8.0.100"));
        assertTrue(manifest.isDistInstallPairSupported("A:B"));
        assertEquals("Fixes the thing", manifest.getNotes());
        assertThrows(IOException.class, () -> manager.getTopManifestInUpdate(noManifest));
    }
}
