/*
 * Drives Zipper, ZippedFile and CJFileUtils.fileCopy on files in a temporary directory.
 * Zipper.getSubFoldersAndFilePaths collects paths, zip writes them relative to a base folder, and
 * ZippedFile reads, adds, commits and extracts entries. Zipper.main is driven through its
 * command-line options. The copy test passes a Feedback recorder that counts the steps fileCopy
 * announces and completes, and cancels the copy after a chosen number of completed steps.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Zip and file utilities: a folder zipped and read back, entries that would land outside the
 * target refused, and copies that report progress and can be cancelled.
 */
class ZipAndFileUtilitiesTest {

    @Test
    void aZippedFolderExtractsToTheSameFiles(@TempDir File tmp) throws IOException {
        File src = new File(tmp, "src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        // (byte) i wraps every 256 values, giving a varied 30000-byte pattern in which any
        // misplaced or dropped byte would show after extraction.
        byte[] big = new byte[30000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        Files.write(new File(src, "sub/b.bin").toPath(), big);

        List<String> paths = new ArrayList<>();
        // Fills paths from src. The later count of two entries shows that the folder sub does not
        // become an entry of its own.
        Zipper.getSubFoldersAndFilePaths(src, paths);
        File zip = new File(tmp, "out.zip");
        // Entry names are taken relative to src, so the files extract as a.txt and sub/b.bin.
        new Zipper().zip(zip, paths, src, false);

        File dest = new File(tmp, "dest");
        // try-with-resources closes the archive even when an assertion inside the block fails.
        try (ZippedFile zipped = new ZippedFile(zip)) {
            assertEquals(2, zipped.getEntries().size());
            zipped.extractAllEntries(dest);
        }
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));
    }

    @Test
    void theDeleteOptionWithoutADestinationKeepsTheFiles(@TempDir File tmp) throws IOException {
        File file = new File(tmp, "a.txt");
        Files.write(file.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));

        // -d is given with a file but with no -z destination, and the file has to be left in
        // place.
        Zipper.main(new String[] {"-d", file.getPath()});

        assertTrue(file.exists());
    }

    @Test
    void appendingWithAStartingDirectoryReplacesTheEntry(@TempDir File tmp) throws IOException {
        File src = new File(tmp, "src");
        File file = new File(src, "sub/b.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp, "out.zip");
        // With -s, the entry name keeps the starting directory's own name, src/sub/b.txt, as the
        // extract path checked below shows.
        Zipper.main(new String[] {"-z", zip.getPath(), "-s", src.getPath(), file.getPath()});

        Files.write(file.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        // -a appends to the existing zip. The entry with the same name is replaced, so the count
        // stays at one and holds the new text.
        Zipper.main(new String[] {"-z", zip.getPath(), "-a", "-s", src.getPath(), file.getPath()});

        try (ZippedFile zipped = new ZippedFile(zip)) {
            assertEquals(1, zipped.getEntries().size());
            zipped.extractAllEntries(new File(tmp, "dest"));
        }
        assertEquals("new", new String(Files.readAllBytes(new File(tmp, "dest/src/sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void anEntryOutsideTheTargetIsRefused(@TempDir File tmp) throws IOException {
        File dest = new File(tmp, "dest");
        dest.mkdirs();
        File zip = new File(tmp, "evil.zip");
        try (ZippedFile zipped = new ZippedFile(zip)) {
            // Writes an entry whose name climbs out of any target with ../, and commit stores it
            // in the archive file.
            zipped.addEntry("../escaped.txt", new java.io.ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
            zipped.commit();
        }
        try (ZippedFile zipped = new ZippedFile(zip)) {
            ZipEntry entry = zipped.getEntry("../escaped.txt");
            // extractEntry gets the resolved target together with dest as the root it has to stay
            // in, and throws IOException because the target lies outside dest.
            assertThrows(IOException.class, () -> zipped.extractEntry(new File(dest, entry.getName()), entry, dest));
        }
        // Confirms that nothing reached tmp before the refusal.
        assertTrue(!new File(tmp, "escaped.txt").exists());
    }

    @Test
    void aCopyReportsOneStepPerBlockAndStopsWhenCancelled(@TempDir File tmp) throws IOException {
        File src = new File(tmp, "data.bin");
        Files.write(src.toPath(), new byte[25000]);
        // Integer.MAX_VALUE means hasCancelled never turns true during this copy.
        Feedback feedback = new Feedback(Integer.MAX_VALUE);
        CJFileUtils.fileCopy(src, new File(tmp, "copy.bin"), true, false, feedback);
        // 25000 bytes: two whole 10240-byte blocks plus the final step
        assertEquals(3, feedback.added);
        // Every announced step was also completed, and endingOperation was called when the copy
        // finished.
        assertEquals(3, feedback.completed);
        assertTrue(feedback.ended);

        // hasCancelled turns true once one step is complete. fileCopy then throws
        // InterruptedIOException and calls operationHasBeenCanceled.
        Feedback cancelling = new Feedback(1);
        assertThrows(InterruptedIOException.class,
                () -> CJFileUtils.fileCopy(src, new File(tmp, "copy2.bin"), true, false, cancelling));
        assertTrue(cancelling.cancelled);
    }

    private static class Feedback implements LongOperationInteractionInterface {
        final int cancelAfter;
        /**
         * added sums the arguments of addSteps, and completed counts the calls to stepComplete.
         */
        int added, completed;
        boolean ended, cancelled;

        Feedback(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        public void addSteps(int n) { added += n; }
        public void stepComplete() { completed++; }
        public void endingOperation() { ended = true; }
        /**
         * Derived from progress rather than from a flag, so each test chooses its cancel point as
         * a count of completed steps.
         */
        public boolean hasCancelled() { return completed >= cancelAfter; }
        public void operationHasBeenCanceled() { cancelled = true; }
    }
}
