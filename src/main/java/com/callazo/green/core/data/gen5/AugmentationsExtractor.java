/*
 * Reads augmentation data from a ".equipment" file, which is opened as a zip archive that contains
 * a nested "augmentations.zip". Both entry points check the file extension and unpack the nested
 * archive into memory. They then require its "version" entry to be "1.0" and pass the
 * "configuration.json" text to the central-value or calculation JSON extractor. An empty Optional
 * means the path is not an equipment file or it has no nested archive. A bad version or a missing
 * configuration raises IOException. Each call reopens and reparses the archive.
 */
package com.callazo.green.core.data.gen5;

import com.callazo.green.common.ZipEntryNotFoundException;
import com.callazo.green.common.ZippedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class AugmentationsExtractor {
    /**
     * This is compared, ignoring case, with the whole text of the version entry. Surrounding
     * whitespace or a trailing newline in that entry makes it unsupported.
     */
    private static final String SUPPORTED_VERSION = "1.0";
    private static final String EQUIPMENT_FILE_EXTENSION = ".equipment";
    private static final String AUGMENTATIONS_ARCHIVE_NAME = "augmentations.zip";
    private static final String VERSION_FILE_NAME = "version";
    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    @NotNull
    static Optional<List<CentralValueAugmentation>> extractFromEquipmentFile(@NotNull Path equipmentFilePath) throws IOException {
        // endsWith is case sensitive: "pump.equipment" passes, but "pump.EQUIPMENT" returns empty.
        if (!isEquipmentFile(equipmentFilePath)) {
            return Optional.empty();
        }

        Optional<String> configurationJson = extractConfigurationJson(equipmentFilePath);
        if (!configurationJson.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(extractCentralValueAugmentations(configurationJson.get()));
    }

    @NotNull
    static Optional<List<CalculationAugmentation>> extractCalculationFromEquipmentFile(@NotNull Path equipmentFilePath) throws IOException {
        if (!isEquipmentFile(equipmentFilePath)) {
            return Optional.empty();
        }

        Optional<String> configurationJson = extractConfigurationJson(equipmentFilePath);
        if (!configurationJson.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(extractCalculationAugmentations(configurationJson.get()));
    }

    private static boolean isEquipmentFile(@NotNull Path path) {
        return path.getFileName().toString().endsWith(EQUIPMENT_FILE_EXTENSION);
    }

    @NotNull
    private static Optional<String> extractConfigurationJson(@NotNull Path equipmentPath) throws IOException {
        // The nested stream is read completely into a String before either resource closes, so
        // nothing depends on the archive after return.
        try (ZippedFile equipmentArchive = new ZippedFile(equipmentPath.toFile().getAbsolutePath())) {
            try (InputStream augmentations = equipmentArchive.getInputStream(AUGMENTATIONS_ARCHIVE_NAME)) {
                String configurationJson = extractConfigurationJson(augmentations);
                return Optional.of(configurationJson);
            } catch (ZipEntryNotFoundException noAugmentionsArchive) {
                // optional file, not a real problem
                return Optional.empty();
            }
        }
    }

    @NotNull
    private static String extractConfigurationJson(@NotNull InputStream augmentationsInputStream) throws IOException {
        // Every entry is held in memory, keyed by entry name. If two entries share a name, the
        // later contents win.
        Map<String, String> augmentationsArchiveEntries = new HashMap<>();
        ZipEntry zipEntry;
        try (ZipInputStream augmentationsZipInputStream = new ZipInputStream(augmentationsInputStream)) {
            while ((zipEntry = augmentationsZipInputStream.getNextEntry()) != null) {
                // ZipInputStream signals end of stream at each entry boundary, so this reads
                // exactly one entry, decoded as UTF-8.
                final String fileContents = IOUtils.toString(augmentationsZipInputStream, StandardCharsets.UTF_8.toString());
                augmentationsArchiveEntries.put(zipEntry.getName(), fileContents);
            }
        }

        String fileVersion = augmentationsArchiveEntries.get(VERSION_FILE_NAME);
        // A missing version entry gives null, which never matches. The message then reads
        // "Unsupported file version: null.".
        if (!SUPPORTED_VERSION.equalsIgnoreCase(fileVersion)) {
            throw new IOException("Unsupported file version: " + fileVersion + ".");
        }

        String configurationJson = augmentationsArchiveEntries.get(CONFIGURATION_FILE_NAME);
        if (configurationJson == null) {
            throw new IOException("Missing " + CONFIGURATION_FILE_NAME + " file.");
        }

        return configurationJson;
    }

    @NotNull
    private static List<CentralValueAugmentation> extractCentralValueAugmentations(@NotNull String configurationJson)
            throws IOException {
        // The JSON is re-encoded as UTF-8 bytes because the extractors read from a stream.
        InputStream configurationJsonInputStream = new ByteArrayInputStream(configurationJson.getBytes(StandardCharsets.UTF_8));
        return CentralValueAugmentationsExtractor.extractFromConfigurationJson(configurationJsonInputStream);
    }

    @NotNull
    private static List<CalculationAugmentation> extractCalculationAugmentations(@NotNull String configurationJson)
            throws IOException {
        InputStream configurationJsonInputStream = new ByteArrayInputStream(configurationJson.getBytes(StandardCharsets.UTF_8));
        return CalculationAugmentationsExtractor.extractCalculationsFromConfigurationJson(configurationJsonInputStream);
    }
}
