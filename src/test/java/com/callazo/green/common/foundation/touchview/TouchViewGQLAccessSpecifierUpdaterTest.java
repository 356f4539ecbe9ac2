/*
 * Zips one 100000-byte entry of random data and keeps only the first half of the archive as a
 * touch-view file. writeGQLAccessSpecifiers must then throw IOException on that file, and the
 * file's bytes must stay exactly as they were.
 */
package com.callazo.green.common.foundation.touchview;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TouchViewGQLAccessSpecifierUpdaterTest {
    @Test
    void fileCutShortIsLeftAsItWasWhenTheRewriteFails(@TempDir Path dir) throws Exception {
        byte[] image = new byte[100000];
        // Random data barely compresses, so the entry stays large and the cut at half size falls
        // inside it. Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(image);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("screen.png"));
            out.write(image);
            out.closeEntry();
        }
        // a copy that ended halfway through its only entry
        byte[] cutShort = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
        File touchView = dir.resolve("lobby.touch").toFile();
        Files.write(touchView.toPath(), cutShort);

        TouchViewGQLAccessSpecifierUpdater updater = new TouchViewGQLAccessSpecifierUpdater(touchView.getPath());
        assertThrows(IOException.class, () -> updater.writeGQLAccessSpecifiers(List.of()));

        assertArrayEquals(cutShort, Files.readAllBytes(touchView.toPath()));
    }
}
