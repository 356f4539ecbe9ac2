/*
 * Runs ZipUtility.main with command-line arguments over files in a temporary folder, then opens
 * the archive it creates. -z names the archive, -d deletes files once they are zipped, -s gives a
 * starting directory, and -a adds to an existing archive. With -s, the entry names include that
 * directory's name, as logs/a.txt shows.
 */
package com.callazo.salamander.utility;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The stand-alone zip command: every file that can be zipped ends up in the archive, and only
 * zipped files are deleted with -d.
 */
class ZipUtilityTest
{
    @Test
    void directoryInListIsSkippedAndFileNotZippedIsNotDeleted(@TempDir Path dir) throws Exception
    {
        File first = write(dir.resolve("a/x.txt"), "first");
        File second = write(dir.resolve("b/x.txt"), "second");
        File other = write(dir.resolve("y.txt"), "other");
        File zip = dir.resolve("out.zip").toFile();

        // Directory a sits in the list of paths and is skipped. Without -s, files go in under
        // their bare names, so both x.txt files map to the one entry x.txt.
        ZipUtility.main(new String[]{"-z", zip.getPath(), "-d", dir.resolve("a").toString(), first.getPath(), second.getPath(), other.getPath()});

        try (ZipFile zipFile = new ZipFile(zip))
        {
            // The first x.txt keeps the entry name.
            assertEquals("first", new String(zipFile.getInputStream(zipFile.getEntry("x.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertNotNull(zipFile.getEntry("y.txt"));
        }
        assertFalse(first.exists());
        // the second x.txt could not go in (same entry name), so it stays
        assertTrue(second.exists());
    }

    @Test
    void appendWithStartingDirectoryReplacesTheEntry(@TempDir Path dir) throws Exception
    {
        File logs = dir.resolve("logs").toFile();
        File file = write(dir.resolve("logs/a.txt"), "old");
        File zip = dir.resolve("out.zip").toFile();
        ZipUtility.main(new String[]{"-z", zip.getPath(), "-s", logs.getPath(), file.getPath()});

        write(file.toPath(), "new");
        // The second run appends with -a over the same starting directory, so the entry name is
        // again logs/a.txt.
        ZipUtility.main(new String[]{"-z", zip.getPath(), "-a", "-s", logs.getPath(), file.getPath()});

        try (ZipFile zipFile = new ZipFile(zip))
        {
            // A single entry holding the new text shows that the appended file replaced the old
            // entry instead of sitting beside it.
            assertEquals(1, zipFile.size());
            assertEquals("new", new String(zipFile.getInputStream(zipFile.getEntry("logs/a.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates the parent folders, writes the text and returns the file; writing to an existing
     * path overwrites it.
     */
    private static File write(Path path, String text) throws Exception
    {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        return path.toFile();
    }
}
