/*
 * Exports one bacview file definition in two steps. It first fills a bacview_file element with the
 * file name, the entry path from ExportUtility for a subdirectory named after the identifier, and
 * the identifier itself. It then writes the definition's bytes into that subdirectory. A null
 * definition returns null and writes nothing, and the export settings are not read.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

/**
 * This class is responsible for exporting bacview files from the Datastore.
 */
public class BacviewFileExporter implements DataStoreConstants {

    public Element export(BacviewFileDef bacviewFileDef, String directory, ExportSettings exportSettings) {
        Element bacviewFileRoot = null;
        if (bacviewFileDef != null) {
            // Each definition gets its own folder keyed by its identifier. For example, base
            // directory out and identifier 7 give out/7 where the separator is a slash.
            directory = directory + File.separator + bacviewFileDef.getIdentifier();
            bacviewFileRoot = Dom4JUtility.createDocument("bacview_file");

            String fileName = bacviewFileDef.getFileName();
            bacviewFileRoot.addAttribute("name", fileName);
            bacviewFileRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));
            bacviewFileRoot.addAttribute("identifier", bacviewFileDef.getIdentifier().toString());

            // This runs only after the element is filled, and with the same reassigned directory,
            // so the path attribute and the written file point at the same identifier folder.
            exportBacviewFile(fileName, bacviewFileDef, directory);
        }
        return bacviewFileRoot;
    }

    private void exportBacviewFile(String fileName, BacviewFileDef bacviewFileDef, String directory) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bacviewFileDef.getData());
            // A write failure aborts the export, so no element references a file that was never
            // written.
            StringUtility.saveToFolder(byteStream, directory + File.separator + fileName, true);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
