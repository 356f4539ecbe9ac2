/*
 * Builds a download.zip with config.csv and app.bin, writes a new config.csv beside it and runs
 * ZipConfig.main on the zip's path. It then reopens the zip to check that the same two entries
 * remain, that config.csv now holds the new text and that app.bin keeps its three bytes.
 */
package com.callazo.green.apploader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The zip tool replaces config.csv in a download zip with the config.csv next to the zip and
 * keeps the other entries.
 */
class ZipConfigTest
{
    @Test
    void replacesConfigCsv(@TempDir Path dir) throws IOException
    {
        Path zip = dir.resolve("download.zip");
        // The stream is closed before main runs, so the zip is complete on disk.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("config.csv"));
            out.write("old".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[] { 1, 2, 3 });
        }
        Files.writeString(dir.resolve("config.csv"), "address,1\n");

        ZipConfig.main(new String[] { zip.toString() });

        try (ZipFile z = new ZipFile(zip.toFile()))
        {
            List<String> names = new ArrayList<>();
            z.stream().forEach(e -> names.add(e.getName()));
            // Sorted because the entry order after rewriting is not part of the check.
            names.sort(null);
            assertEquals(List.of("app.bin", "config.csv"), names);
            assertEquals("address,1\n", new String(z.getInputStream(z.getEntry("config.csv")).readAllBytes(), StandardCharsets.UTF_8));
            // Only app.bin's length is checked: the three bytes written above.
            assertEquals(3, z.getInputStream(z.getEntry("app.bin")).readAllBytes().length);
        }
    }
}
