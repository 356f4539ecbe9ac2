/*
 * Writes single zip entries for each kind of content the payload holds: deflated equipment, view
 * and touch-view files read from disk, raw touch-view comms bytes, Jackson JSON for instances,
 * optimized requests and directives, and an optional summary marker. Each method opens an entry
 * with putNextEntry on the caller's stream and then writes its bytes, so only one entry is in
 * progress at a time. View and touch-view paths are relative to the system directory, which is
 * looked up on every call, and those relative paths double as entry names.
 */
package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.green.core.download.impl.gen5.J5DefinitionFile;
import com.callazo.green.core.download.impl.gen5.J5DirectivesJsonSerializer;
import com.callazo.green.core.download.impl.gen5.J5DirectivesList;
import com.callazo.green.core.download.impl.gen5.J5DownloadInfo;
import com.callazo.green.core.download.impl.gen5.J5InstanceInfo;
import com.callazo.green.core.download.impl.gen5.J5InstanceJsonSerializer;
import com.callazo.green.core.download.impl.gen5.J5PayloadInfo;
import com.callazo.green.core.download.impl.gen5.request.ReferencedRequest;
import com.callazo.green.core.download.impl.gen5.request.ReferencedRequestJsonSerializer;
import com.callazo.green.core.main.Core;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes specific entry types to the ZipOutputStream
 *
 */

public class EntryWriter {

    /**
     * Top folder for request entries; its trailing slash makes the joined name a path inside the
     * archive.
     */
    private static final String CP_DEFINITIONS_ROOT = "cp_definitions/";

    private final EquipmentFileDeflator equipmentFileDeflator;
    private final ViewFileDeflator viewFileDeflator;
    /**
     * Builds each ZipEntry from its name; ZipEntry::new rejects a null name or one longer than
     * 65535 bytes.
     */
    private final Function<String, ZipEntry> zipEntryFactory;
    private final J5InstanceJsonSerializer instanceJsonSerializer;
    /**
     * Called on every view-file write rather than once, so each write resolves against the current
     * system directory.
     */
    private final Supplier<Path> systemDirectorySupplier;
    private final ReferencedRequestJsonSerializer referencedRequestJsonSerializer;
    private final J5DirectivesJsonSerializer directivesJsonSerializer;

    EntryWriter() {
        this(
            new EquipmentFileDeflator(),
            new ViewFileDeflator(),
            ZipEntry::new,
            new J5InstanceJsonSerializer(),
            () -> Core.getSystemDirectory().toPath(),
            new ReferencedRequestJsonSerializer(),
            new J5DirectivesJsonSerializer());
    }

    EntryWriter(
        EquipmentFileDeflator equipmentFileDeflator,
        ViewFileDeflator viewFileDeflator,
        Function<String, ZipEntry> zipEntryFactory,
        J5InstanceJsonSerializer instanceJsonSerializer,
        Supplier<Path> systemDirectorySupplier,
        ReferencedRequestJsonSerializer referencedRequestJsonSerializer,
        J5DirectivesJsonSerializer directivesJsonSerializer
    ) {
        this.equipmentFileDeflator = equipmentFileDeflator;
        this.viewFileDeflator = viewFileDeflator;
        this.zipEntryFactory = zipEntryFactory;
        this.instanceJsonSerializer = instanceJsonSerializer;
        this.systemDirectorySupplier = systemDirectorySupplier;
        this.referencedRequestJsonSerializer = referencedRequestJsonSerializer;
        this.directivesJsonSerializer = directivesJsonSerializer;
    }

    /**
     * Only the last path element becomes the entry name, so two definitions in different folders
     * with the same file name collide and putNextEntry throws ZipException on the second. Example:
     * /a/x/pump.eq is stored as pump.eq at the archive root.
     */
    void writeEquipmentFileEntry(J5DefinitionFile equipmentFile, ZipOutputStream zipOutputStream)
        throws IOException {
        // Get paths
        Path path = equipmentFile.getFilePath();

        // Get file content
        byte[] deflatedBytes = equipmentFileDeflator.deflate(path);
        assert deflatedBytes != null; // TODO currently theres no checking if errors reading the file

        // Create entry for file
        ZipEntry zipEntry = zipEntryFactory.apply(path.getFileName().toString());

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(deflatedBytes);
        zipOutputStream.closeEntry();
    }

    /**
     * The instance filename is used as the entry name exactly as given. The ObjectWriter must
     * leave its target open, as PayloadSerializer's mapper does with AUTO_CLOSE_TARGET off;
     * otherwise writeValue would close the zip stream and every later entry would fail.
     */
    void writeInstanceEntry(J5InstanceInfo equipmentInstance, ObjectWriter objectWriter, ZipOutputStream zipOutputStream)
        throws IOException {
        String instanceFilename = equipmentInstance.getInstanceFilename();

        // Create entry for file in Zip
        ZipEntry zipEntry = zipEntryFactory.apply(instanceFilename);

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        ObjectNode objectNode = instanceJsonSerializer.format(equipmentInstance);
        objectWriter.writeValue(zipOutputStream, objectNode);
        zipOutputStream.closeEntry();
    }

    /**
     * Example: viewFilePath views/main.v with system directory /sys reads /sys/views/main.v and
     * stores it as views/main.v, which keeps the folder layout in the archive.
     */
    void writeViewFileEntry(String viewFilePath, ZipOutputStream zipOutputStream)
        throws IOException {
        // Get view file absolute path
        // View file's relative path is also its path in the zip
        Path viewFileAbsolutePath = systemDirectorySupplier.get().resolve(viewFilePath);

        // Get file content
        byte[] deflatedBytes = viewFileDeflator.deflate(viewFileAbsolutePath);
        assert deflatedBytes != null; // TODO currently theres no checking if errors reading the file

        // Create entry for file
        ZipEntry zipEntry = zipEntryFactory.apply(viewFilePath);

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(deflatedBytes);
        zipOutputStream.closeEntry();
    }

    /**
     * Follows the same steps as writeViewFileEntry, but builds a new TouchViewFileDeflator on each
     * call instead of reusing a field, so its interaction state starts fresh for each touch-view
     * file.
     */
    void writeTouchViewFileEntry(String screenFilePath, ZipOutputStream zipOutputStream)
        throws IOException {
        // Get view file absolute path
        // View file's relative path is also its path in the zip
        Path viewFileAbsolutePath = systemDirectorySupplier.get().resolve(screenFilePath);

        // Get file content
        byte[] deflatedBytes = new TouchViewFileDeflator().deflate(viewFileAbsolutePath);
        assert deflatedBytes != null; // TODO currently theres no checking if errors reading the file

        // Create entry for file
        ZipEntry zipEntry = zipEntryFactory.apply(screenFilePath);

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(deflatedBytes);
        zipOutputStream.closeEntry();
    }

    /**
     * The comms content is already in memory, so it is written as given, with no file read and no
     * deflation; only the entry name comes from the path.
     */
    void writeTouchViewCommsFileEntry(String screenCommsFilePath, byte[] pathMapContent, ZipOutputStream zipOutputStream)
            throws IOException {

        assert pathMapContent != null;

        // Create entry for file
        ZipEntry zipEntry = zipEntryFactory.apply(screenCommsFilePath);

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(pathMapContent);
        zipOutputStream.closeEntry();
    }

    /**
     * The entry name is cp_definitions/<equipment name>/requests/<map key>.json, so equipment AHU1
     * with key read gives cp_definitions/AHU1/requests/read.json. Only the request's property
     * nodes and checksum are serialized.
     */
    void writeOptimizedCommunicationEntry(
        ObjectWriter objectWriter,
        ZipOutputStream zipOutputStream,
        J5DefinitionFile equipmentDefinition,
        String name,
        ReferencedRequest request
    ) throws IOException {
        String equipmentName = equipmentDefinition.getName();

        // Create entry for file
        ZipEntry zipEntry = zipEntryFactory.apply(CP_DEFINITIONS_ROOT + equipmentName + "/requests/" + name + ".json");

        // Write entry to zip
        zipOutputStream.putNextEntry(zipEntry);
        ObjectNode objectNode = referencedRequestJsonSerializer.format(request.getPropertyNodes(), request.getChecksum());
        objectWriter.writeValue(zipOutputStream, objectNode);
        zipOutputStream.closeEntry();
    }

    void writeDirectiveEntry(J5PayloadInfo payload, ObjectWriter objectWriter, ZipOutputStream zipOutputStream) throws IOException{
        ZipEntry zipEntry = zipEntryFactory.apply("directives.json");
        zipOutputStream.putNextEntry(zipEntry);
        J5DirectivesList directivesList = payload.getDirectivesList();
        ObjectNode directivesNode = JsonNodeFactory.instance.objectNode();
        // Added before format runs, so systemInfo comes first in the output, because ObjectNode
        // keeps insertion order.
        addSystemInfo(directivesNode, payload.getDownloadInfo());
        directivesJsonSerializer.format(directivesList, directivesNode);
        objectWriter.writeValue(zipOutputStream, directivesNode);
    }

    /**
     * With an empty Optional no summary-marker entry is created; when the marker is present, it is
     * stored as its UTF-8 bytes.
     */
    void writePermissionsSummaryMarker(J5DownloadInfo downloadInfo, ZipOutputStream zipOutputStream) throws IOException{

        Optional<String> summaryMarkerOptional = downloadInfo.getCipherdSummaryMarker();
        if(summaryMarkerOptional.isPresent()) {
            ZipEntry zipEntry = zipEntryFactory.apply("summary-marker");
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(summaryMarkerOptional.get().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String SYSTEMINFO_OBJECT_INSTANCE = "systemInfo";
    private static final String ARG_DOWNLOADER_DEVICE_INSTANCE = "downloaderDeviceInstance";
    private static final String ARG_STATUS_OBJECT_INSTANCE = "statusObjectInstance";

    /**
     * The device instance is stored as a JSON string through String.valueOf, so 1234 becomes
     * "1234"; the status object instance goes through the put overload that matches its type.
     */
    private void addSystemInfo(ObjectNode directivesNode, J5DownloadInfo downloadInfo) {
        ObjectNode systemInfoNode = directivesNode.putObject(SYSTEMINFO_OBJECT_INSTANCE);
        systemInfoNode.put(ARG_DOWNLOADER_DEVICE_INSTANCE, String.valueOf(downloadInfo.getSystemDeviceInstance()));
        systemInfoNode.put(ARG_STATUS_OBJECT_INSTANCE, downloadInfo.getDownloadStatusObjectInstance());
    }
}
