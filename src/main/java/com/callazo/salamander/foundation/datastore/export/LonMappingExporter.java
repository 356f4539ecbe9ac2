/*
 * Builds a lon_mapping element that names a mapping file and its entry path, then writes the
 * mapping bytes to that file under the given directory; a null definition yields null and writes
 * nothing.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class LonMappingExporter implements DataStoreConstants {
    public Element export(LonMappingDef lonMappingDef, String directoryPath, ExportSettings exportSettings) {
        Element lonMappingRoot = null;

        if (lonMappingDef != null) {
            lonMappingRoot = Dom4JUtility.createDocument("lon_mapping");

            String fileName = lonMappingDef.getFileName();

            lonMappingRoot.addAttribute("name", fileName);
            // The path attribute is the entry path of the directory itself, not of the file; the
            // file name is carried separately in name.
            lonMappingRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directoryPath));

            // The XML is built before the save; a save failure aborts the export, so no element
            // references a file that was never written.
            exportLonMappingFile(fileName, lonMappingDef, directoryPath);
        }
        return lonMappingRoot;
    }

    private void exportLonMappingFile(String fileName, LonMappingDef lonMappingDef, String directoryPath) {
        try {
            // save to disk
            ByteArrayInputStream stream = new ByteArrayInputStream(lonMappingDef.getData());
            StringUtility.saveToFolder(stream, directoryPath + File.separator + fileName,
                    true);
        } catch (Exception e) {
            // Checked failures from the save are rethrown unchecked, so export declares no checked
            // exceptions yet still aborts its caller.
            throw new RuntimeException(e);
        }
    }
}
