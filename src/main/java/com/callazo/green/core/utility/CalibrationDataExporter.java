/*
 * Exports one equipment node's calibration data to an XML file. exportData gets a path-to-value
 * map from CalUtil for the equipment and hands it to executeExport. That method builds the point
 * structure, drops duplicate points and passes the result to writeFile. writeFile names the file
 * from the equipment's definition and reference names and writes a CHECKOUT_DATA root holding one
 * POINT per map entry, each with PAIR children and nested SUB_POINT elements. The attribute names
 * written here match the ones CalibrationDataImporter reads back.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class CalibrationDataExporter {
    private static final CJTrace trace =  new CJTrace(CalibrationDataExporter.class);
    private final String CAL_NODE = "node";
    private final String CAL_VALUE = "value";
    /**
     * Equipment whose data is exported; it supplies both the calibration data and the file name,
     * so the file name follows the node's current names.
     */
    private CoreEquipmentNode eq = null;
    private CalUtil utils = new CalUtil();

    public CalibrationDataExporter(CoreEquipmentNode eq) {
        this.eq = eq;
    }

    /**
     * exports the data from the DB to the filesystem
     */
    public File exportData() throws CJException {
        Map<String, String> copyCatMap = utils.getCopyCatPathValueMap(eq);
        File file = executeExport(copyCatMap);
        return file;
    }

    private File executeExport(Map<String, String> copyCatMap) throws CJException {
        CalUtil.EquipmentPoints dbPoints = utils.buildExportableCalibrationDataStructure(eq, copyCatMap);
        // The return value is ignored here, so only the duplicates taken out of pointCalMap
        // matter; they are not written to the file.
        utils.removeDuplicatePoints(dbPoints.pointCalMap);
        File file = writeFile(dbPoints);
        return file;
    }


    private File createFileObject() {
        String fileName = createFileName();
        // The file always sits directly in the product base directory, so exporting the same
        // equipment twice targets the same path.
        File file = new File(CJProductDirectories.getBaseDir().getAbsolutePath(), fileName);
        return file;
    }

    /**
     *
     * @return the name of the file as definitionName__referenceName.xml
     */
    private String createFileName() {
        String defName = eq.getDefinitionName();
        String refName = eq.getReferenceName();
        // For example, definition "AHU" and reference "Unit1" give "AHU__Unit1.xml".
        return defName + "__" + refName + ".xml";
    }


    private File writeFile(CalUtil.EquipmentPoints eqData) {
        File file = createFileObject();
        Map<String, CalUtil.PointData> map = eqData.pointCalMap;
        XmlPrintWriter writer = null;
        try {
            // Append is false, so any earlier export at this path is truncated and replaced.
            FileOutputStream fos = new FileOutputStream(file, false);
            writer = new XmlPrintWriter(new OutputStreamWriter(fos, "UTF8"), 200);
            
            writer.println("<CHECKOUT_DATA>");
            for(String pointId : map.keySet()) {
                writer.indent(3);
                writer.print("<POINT");
                // Optional attributes are written only when non-null, but type is always written;
                // the importer keys points by expander number, type and io number.
                if (map.get(pointId).expanderNumber != null) {
                    writer.writeXmlItem("expander_number", map.get(pointId).expanderNumber, 0);
                }
                writer.writeXmlItem("type", map.get(pointId).mbType, 0);
                if (map.get(pointId).ioNumber != null) {
                    writer.writeXmlItem("io_number", map.get(pointId).ioNumber, 0);
                }
                if (map.get(pointId).ioType != null) {
                    writer.writeXmlItem("iotype", map.get(pointId).ioType, 0);
                }
                if (map.get(pointId).displayName != null) {
                    writer.writeXmlItem("display_name", map.get(pointId).displayName, 0);
                }
                writer.println(">");

                for(CalUtil.Pair pair : map.get(pointId).calibrationRefValPairs) {
                    // Pairs with a null value produce no PAIR element, so on import that node is
                    // not present at all rather than present and empty.
                    if (pair.value != null) {
                        writer.indent(6);
                        // The element name is passed as part of the first attribute name, so this
                        // call opens the PAIR tag.
                        writer.writeXmlItem("<PAIR node", pair.relPath, 6);
                        writer.writeXmlItem("value",  pair.value, 6);
                        writer.println("/>");
                    }
                }    

               // now sub points
                for(int i=0; i<map.get(pointId).subPoints.size(); i++) {
                   writer.indent(6);
                   writer.print("<SUB_POINT");
                   // refName is written only for sub-points; the importer stores it as the
                   // sub-point's subMbRefName.
                   writer.writeXmlItem("refName", map.get(pointId).subPoints.get(i).subMbRefName, 0);
                   if (map.get(pointId).subPoints.get(i).expanderNumber != null) {
                         writer.writeXmlItem("expander_number", map.get(pointId).subPoints.get(i).expanderNumber, 0);
                   }
                   writer.writeXmlItem("type", map.get(pointId).subPoints.get(i).mbType, 0);
                   if (map.get(pointId).subPoints.get(i).ioNumber != null) {
                         writer.writeXmlItem("io_number", map.get(pointId).subPoints.get(i).ioNumber, 0);
                   }
                   if (map.get(pointId).subPoints.get(i).ioType != null) {
                         writer.writeXmlItem("iotype", map.get(pointId).subPoints.get(i).ioType, 0);
                   }
                   if (map.get(pointId).subPoints.get(i).displayName != null) {
                         writer.writeXmlItem("display_name", map.get(pointId).subPoints.get(i).displayName, 0);
                   }
                   writer.println(">");
                   
                   for(CalUtil.Pair pair : map.get(pointId).subPoints.get(i).calibrationRefValPairs) {
                       if (pair.value != null) {
                            writer.indent(9);
                            writer.writeXmlItem("<PAIR node", pair.relPath, 6);
                            writer.writeXmlItem("value",  pair.value, 6);
                            writer.println("/>");
                          }
                        }
                   writer.indent(6);
                   writer.println("</SUB_POINT>");
                }


                writer.indent(3);
                writer.println("</POINT>");
                // Flushing after each POINT pushes completed points to the stream before the next
                // one is written.
                writer.flush();
            }

            writer.indent(0);
            writer.println("</CHECKOUT_DATA>");
        } catch (Exception e) {
            String msg = "Failed to write calibration data XML file: " + file.getPath();
            if(trace.on)trace.error(msg, e);
            CJProduct.logFault(msg, e);
        } finally {
            // Closing in finally releases the underlying stream on both the success and the
            // failure path.
            if (writer != null) writer.close();
        }
        // The same File is returned even when writing failed, so the file may be missing or only
        // partly written.
        return file;
    }

}
