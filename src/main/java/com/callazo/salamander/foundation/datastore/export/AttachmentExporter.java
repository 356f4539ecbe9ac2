package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.dom4j.Element;

/**
 * This class is responsible for exporting attachments from the Datastore.
 */
public class AttachmentExporter implements DataStoreConstants {

    /**
     * Returns null when attachmentDef is null, and then writes nothing to disk. Otherwise the
     * element is built before the file is written, and a failed write aborts the export.
     */
    public Element export(AttachmentDef attachmentDef, String directory, ExportSettings exportSettings) {
        Element attachmentRoot = null;
        if (attachmentDef != null) {
            // Each attachment gets its own subdirectory named by its identifier, so two
            // attachments with the same name do not overwrite each other.
            directory = directory + File.separator + attachmentDef.getIdentifier();
            attachmentRoot = Dom4JUtility.createDocument("attachment");
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(directory);
            addAttachmentToXML(attachmentDef, attachmentRoot, entryPath);

            exportToFile(attachmentDef, directory);
        }
        return attachmentRoot;
    }

    private void addAttachmentToXML(AttachmentDef attachmentDef, Element attachmentRoot, String entryPath) {
        attachmentRoot.addAttribute("name", attachmentDef.getName());
        attachmentRoot.addAttribute("path", entryPath);
        attachmentRoot.addAttribute("description", attachmentDef.getDescription());
        attachmentRoot.addAttribute("identifier", attachmentDef.getIdentifier().toString());
    }

    private void exportToFile(AttachmentDef attachmentDef, String directory) {
        try {
            InputStream inStream = new ByteArrayInputStream(attachmentDef.getData());
            // The file sits under the identifier directory, named by the attachment name. A
            // write failure aborts the export.
            File attachmentFile = new File(directory, attachmentDef.getName());
            attachmentFile.getParentFile().mkdirs();
            StringUtility.saveToFolder(inStream, attachmentFile.getAbsolutePath(), true);
            inStream.close();
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
