/*
 * Turns each group of data in a J5DownloadInfo into zip entries by looping over it and handing
 * every item to one EntryWriter, which writes the entries themselves. The methods share no state
 * besides that writer and the caller's ZipOutputStream, and each call is independent, so the order
 * of entries in the archive is set by the caller; PayloadSerializer calls them from the summary
 * marker through the directives. Each method passes on the first IOException from the writer, and
 * any later items in that group are then not written.
 */
package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.green.core.download.impl.gen5.J5DefinitionFile;
import com.callazo.green.core.download.impl.gen5.J5DownloadInfo;
import com.callazo.green.core.download.impl.gen5.J5InstanceInfo;
import com.callazo.green.core.download.impl.gen5.J5PayloadInfo;
import com.callazo.green.core.download.impl.gen5.J5TouchView;
import com.callazo.green.core.download.impl.gen5.request.ReferencedRequest;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

/**
 * Writes groups of entries to the ZipOutputStream using an {@link EntryWriter}.
 */
public class EntriesWriter {

    /**
     * Single writer used by every method; its deflators and serializers live as long as this
     * object.
     */
    private final EntryWriter entryWriter;

    EntriesWriter() {
        this(new EntryWriter());
    }

    EntriesWriter(EntryWriter entryWriter) {
        this.entryWriter = entryWriter;
    }

    void writePermissionsSummaryMarker(J5DownloadInfo downloadInfo, ZipOutputStream zipOutputStream) throws IOException {
        entryWriter.writePermissionsSummaryMarker(downloadInfo, zipOutputStream);
    }

    /**
     * Writes one entry per definition, in the iteration order of getEquipmentDefinitions; an empty
     * collection writes nothing.
     */
    void writeEquipmentFileEntries(J5DownloadInfo downloadInfo, ZipOutputStream zipOutputStream) throws IOException {
        for (J5DefinitionFile equipmentFile : downloadInfo.getEquipmentDefinitions()) {
            entryWriter.writeEquipmentFileEntry(equipmentFile, zipOutputStream);
        }
    }

    void writeInstanceEntries(J5DownloadInfo downloadInfo, ObjectWriter objectWriter, ZipOutputStream zipOutputStream)
        throws IOException {
        for (J5InstanceInfo equipmentInstance : downloadInfo.getEquipmentInstances()) {
            entryWriter.writeInstanceEntry(equipmentInstance, objectWriter, zipOutputStream);
        }
    }

    /**
     * Instances can share view files, so the paths are gathered into a set first, because
     * putNextEntry throws ZipException when a name is written twice. Example: instances listing
     * [a.v, b.v] and [b.v] give two entries, a.v and b.v. HashSet order is unspecified, so entry
     * order can differ between runs.
     */
    void writeViewFileEntries(J5DownloadInfo downloadInfo, ZipOutputStream zipOutputStream) throws IOException {
        Set<String> uniqueViewFilePaths = new HashSet<>();
        for (J5InstanceInfo equipmentInstance : downloadInfo.getEquipmentInstances()) {
            uniqueViewFilePaths.addAll(equipmentInstance.getViewFilePaths());
        }

        for (String viewFilePath : uniqueViewFilePaths) {
            entryWriter.writeViewFileEntry(viewFilePath, zipOutputStream);
        }
    }

    /**
     * A null touch view writes no touch-view entries; otherwise both the screen file and its comms
     * file are written, screen first.
     */
    void writeTouchViewFileEntries(J5DownloadInfo downloadInfo, ZipOutputStream zipOutputStream) throws IOException {
        if (downloadInfo.getTouchView() != null) {
            J5TouchView touchView = downloadInfo.getTouchView();
            entryWriter.writeTouchViewFileEntry(touchView.getTouchViewFilePath(), zipOutputStream);
            entryWriter.writeTouchViewCommsFileEntry(
                    touchView.getTouchViewCommsFilePath(),
                    touchView.getTouchViewCommsFileContent(),
                    zipOutputStream);
        }
    }

    /**
     * Writes one JSON entry for each map entry of each definition's optimized communication map;
     * the map key becomes the file name inside that definition's folder.
     */
    void writeOptimizedCommunicationEntries(J5DownloadInfo downloadInfo, ObjectWriter objectWriter, ZipOutputStream zipOutputStream)
        throws IOException {
        for (J5DefinitionFile equipmentDefinition : downloadInfo.getEquipmentDefinitions()) {
            for (Map.Entry<String, ReferencedRequest> entry : equipmentDefinition.getOptimizedCommunicationDefinitions().entrySet()) {
                String name = entry.getKey();
                ReferencedRequest request = entry.getValue();

                entryWriter.writeOptimizedCommunicationEntry(objectWriter, zipOutputStream, equipmentDefinition, name, request);
            }
        }
    }

    void writeDirectiveEntry(J5PayloadInfo payload, ObjectWriter objectWriter, ZipOutputStream zipOutputStream) throws IOException{
        entryWriter.writeDirectiveEntry(payload, objectWriter, zipOutputStream);
    }
}
