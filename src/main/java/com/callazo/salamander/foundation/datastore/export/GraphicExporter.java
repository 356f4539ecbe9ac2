/*
 * Exports one graphic of an ICE in two ways: it describes the graphic in a "graphic" element, and
 * it writes the graphic's raw bytes to a file named after its symbol. That file goes in a folder
 * named by the graphic's identifier under the given directory. A null definition produces no file
 * and a null element, which callers skip.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class GraphicExporter implements DataStoreConstants {
    public Element export(GraphicDef graphicDef, String directory, ExportSettings exportSettings) throws Exception {
        Element graphicRoot = null;
        if (graphicDef != null) {
            directory = directory + File.separator + graphicDef.getIdentifier();
            graphicRoot = Dom4JUtility.createDocument("graphic");
            // The path must contain an equipment_export segment; for example,
            // .../equipment_export/DefaultSal563/ice_category/Fan_Control with identifier folder
            // G1 gives DefaultSal563/ice_category/Fan_Control/G1/ as the entry path recorded in
            // the XML.
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(directory);

            addGraphicToXML(graphicDef, graphicRoot, entryPath);
            //use the symbol name as file name for the content data
            String fileName = directory + File.separator + graphicDef.getSymbolName();
            exportGraphicFile(fileName, graphicDef);
        }
        return graphicRoot;
    }

    private void addGraphicToXML(GraphicDef graphicDef, Element graphicRoot, String entryPath) {
        graphicRoot.addAttribute("name", graphicDef.getSymbolName());
        graphicRoot.addAttribute("path", entryPath);
        graphicRoot.addAttribute("large_size", String.valueOf(graphicDef.isLargeSize()));
        // The identifier is written with toString, which matches the folder name that export built
        // from it by string concatenation.
        graphicRoot.addAttribute("identifier", graphicDef.getIdentifier().toString());
    }

    private void exportGraphicFile(String fileName, GraphicDef graphicDef) throws Exception {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(graphicDef.getData());
        StringUtility.saveToFolder(byteStream, fileName, true);
        byteStream.close();
    }
}
