/*
 * Renders the published equipment of a SALCrossDatabase as one HTML verification report string.
 * buildReportAsHtmlString writes the head and style block, then asks EquipmentMapper for the
 * published equipment and hands each one to addHtmlForEquipment, which writes one table per
 * equipment and adds a row for each referenced file through addLineItemToTable. Every helper
 * appends to the same StringBuilder passed down from the top, so the order of the calls fixes the
 * structure of the document, and each helper must run between the right opening and closing tags.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;
import java.util.Locale;

public class SalVerificationReportBuilder
{
    /**
     * The report is only returned as a string, and nothing is written to disk here, so the caller
     * decides where it is saved or shown.
     */
    public static String buildReportAsHtmlString(SALCrossDatabase salCrossDatabase)
    {
        StringBuilder reportBuilder = new StringBuilder("<html>");
        reportBuilder.append("<head>");
        reportBuilder.append("<title>Sal File Verification Report</title>");

        // The style block has to be appended before the head is closed, so that its rules apply to
        // the whole body.
        addStyleInfo(reportBuilder);

        reportBuilder.append("</head>");

        reportBuilder.append("<body>");

        // Every equipment table is placed in one centered div; if no equipment is published, the
        // div stays empty and the page shows only its title.
        reportBuilder.append("<div align=\"center\" style=\"width: 100%;\">");
        // Tables follow the order in which findAllPublished returns the definitions, so that order
        // alone decides the report layout.
        List<EquipmentDef> equipmentDefs = EquipmentMapper.findAllPublished(salCrossDatabase);
        for (EquipmentDef equipmentDef : equipmentDefs)
        {
            addHtmlForEquipment(equipmentDef, reportBuilder);
        }
        reportBuilder.append("</div>");

        reportBuilder.append("</body>");
        reportBuilder.append("</html>");

        return reportBuilder.toString();
    }

    /**
     * These rules style every table alike: 80% width, a gray background, a darker header with
     * white text, and padded, bordered cells.
     */
    private static void addStyleInfo(StringBuilder reportBuilder)
    {
        reportBuilder.append("<style type=\"text/css\">");
        reportBuilder.append("body { font-family: sans-serif; font-size: 10pt;}");
        reportBuilder.append("table { border: 1px solid #EEEEEE; background-color:#CCCCCC; width: 80%; }");
        reportBuilder.append("thead { background-color:#888888; color:white; }");
        reportBuilder.append("th { padding: 5px; border: 1px inset #EEEEEE; text-align: left; }");
        reportBuilder.append("td { padding: 5px; border: 1px inset #EEEEEE; }");
        reportBuilder.append("</style>");
    }

    private static void addHtmlForEquipment(EquipmentDef equipmentDef, StringBuilder reportBuilder)
    {
        // Major and minor numbers are combined by EquipmentVersion so the header shows a single
        // full version string instead of two separate fields.
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());

        reportBuilder.append("<br/>");
        reportBuilder.append("<table>");
        reportBuilder.append("<thead>");
        reportBuilder.append("<tr>");
        reportBuilder.append("<th colspan=\"2\">");
        reportBuilder.append(equipmentDef.getDisplayName(Locale.ENGLISH));
        reportBuilder.append("</tr>");

        reportBuilder.append("<tr>");
        reportBuilder.append("<th>Reference Name: <span style=\"font-weight:normal\">");
        reportBuilder.append(equipmentDef.getReferenceName());
        reportBuilder.append("</span></th>");

        reportBuilder.append("<th>Version: <span style=\"font-weight:normal\">");
        reportBuilder.append(versionHandler.getFullVersion());
        reportBuilder.append("</span></th>");
        reportBuilder.append("</tr>");
        reportBuilder.append("</thead>");

        // Rows are grouped by kind in a fixed sequence of logic, graphic, BACView, schematic,
        // Equipment Touch, driver, parse and attachment, one row per item, and a kind with an
        // empty list adds no rows.
        reportBuilder.append("<tbody>");
        List<LogicDef> logicList = equipmentDef.getLogics();
        if (!logicList.isEmpty())
        {
            for (LogicDef logicDef : logicList)
            {
                addLineItemToTable(reportBuilder, "Logic File:", logicDef.getSymbolName());
            }
        }

        List<GraphicDef> graphicList = equipmentDef.getGraphics();
        if (!graphicList.isEmpty())
        {
            for (GraphicDef graphicDef : graphicList)
            {
                addLineItemToTable(reportBuilder, "Graphic File:", graphicDef.getSymbolName());
            }
        }

        List<BacviewFileDef> bacviewList = equipmentDef.getBacviewFiles();
        if (!bacviewList.isEmpty())
        {
            for (BacviewFileDef bacviewFileDef : bacviewList)
            {
                addLineItemToTable(reportBuilder, "BACView File:", bacviewFileDef.getFileName());
            }
        }

        List<SchematicDef> schematicList = equipmentDef.getSchematics();
        if (!schematicList.isEmpty())
        {
            for (SchematicDef schematicDef : schematicList)
            {
                addLineItemToTable(reportBuilder, "Schematic File:", schematicDef.getFileName());
            }
        }

        List<EquipmentTouchDef> equipmentTouchDefList = equipmentDef.getEquipmentTouches();
        if (!equipmentTouchDefList.isEmpty())
        {
            for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefList)
            {
                addLineItemToTable(reportBuilder, "Equipment Touch File:", equipmentTouchDef.getFileName());
            }
        }

        List<DriverUsageDef> driverUsageList = equipmentDef.getDriverUsages();
        if (!driverUsageList.isEmpty())
        {
            for (DriverUsageDef driverUsageDef : driverUsageList)
            {
                // The row shows the name of the driver definition that the usage points to, not
                // any name of the usage itself.
                addLineItemToTable(reportBuilder, "Driver File:", driverUsageDef.getDriverDef().getName());
            }
        }

        List<ParseFileDef> parseFileList = equipmentDef.getParseFiles();
        if (!parseFileList.isEmpty())
        {
            for (ParseFileDef parseFileDef : parseFileList)
            {
                addLineItemToTable(reportBuilder, "Parse File:", parseFileDef.getName());
            }
        }

        List<AttachmentDef> attachmentList = equipmentDef.getAttachments();
        if (!attachmentList.isEmpty())
        {
            for (AttachmentDef attachmentDef : attachmentList)
            {
                String content = attachmentDef.getName();
                // The description is added in parentheses only when it is present and not empty,
                // so name wiring.pdf with description Rev A becomes wiring.pdf (Rev A), while an
                // empty description leaves just wiring.pdf.
                if (attachmentDef.getDescription() != null && !attachmentDef.getDescription().isEmpty())
                {
                    content += " (" + attachmentDef.getDescription() + ")";
                }
                addLineItemToTable(reportBuilder, "Attachment File:", content);
            }
        }
        reportBuilder.append("</tbody>");

        reportBuilder.append("</table>");
        reportBuilder.append("<br/>");
    }

    /**
     * Writes a two-cell row with a bold, right-aligned label and a value cell, and the content is
     * inserted into the HTML exactly as given.
     */
    private static void addLineItemToTable(StringBuilder reportBuilder, String title, String content)
    {
        reportBuilder.append("<tr>");
        reportBuilder.append("<td style=\"font-weight: bold; text-align: right;\">");
        reportBuilder.append(title);
        reportBuilder.append("</td>");
        reportBuilder.append("<td>");
        reportBuilder.append(content);
        reportBuilder.append("</td>");
        reportBuilder.append("</tr>");
    }
}
