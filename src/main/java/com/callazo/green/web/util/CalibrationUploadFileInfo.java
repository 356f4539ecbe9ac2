/*
 * Handles an uploaded calibration file in two stages: until the upload is confirmed,
 * determineAction parses the file and throws a DetailedConfirmMessageException whose message is an
 * HTML table comparing existing and imported point data; once confirmed, assign commits the same
 * importer with audit details. The importer is built lazily by getImporter from the equipment
 * found at the current location and reused within this object, so preview and commit work on one
 * parsed result. The preview lists points grouped by PointDataType, each with a header row,
 * old/new detail rows and a separator. If assign fails, the temporary file is deleted.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.CalibrationDataImporter;
import com.callazo.green.core.utility.ImportPreview;
import com.callazo.green.core.utility.SystemDateTimeHelper;
import com.callazo.green.web.coreaccess.formatters.DateFormatter;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalibrationUploadFileInfo extends UploadFileInfo
{
    // data keys
    private static final String NAME_KEY = "Name";
    /**
     * Row label keys; each is turned into display text by getResource through the operator-locale
     * StaticText lookup.
     */
    private static final String OFFSET_POLARITY_LABEL_KEY = "Offset_Polarity_Label";
    private static final String I_O_TYPE_KEY = "I_O_Type";
    private static final String SENS_ACT_TYPE_KEY = "Sens_Act_Type";
    private static final String RESOLUTION_KEY = "Resolution";
    private static final String EXP_NUM_HEADER_KEY = "Exp_Num_Header";
    private static final String MIN_MAX_KEY = "Min_Max";
    private static final String CHECKED_OUT_KEY = "Checked_Out";
    private static final String CHECKOUT_NOTES_KEY = "Checkout_Notes";

    // header (column) keys
    private static final String EXISTING_KEY = "Existing";
    /**
     * Column headings: existing system values go in the first data column and imported values in
     * the second.
     */
    private static final String IMPORT_LABEL_KEY = "Import_Label";

    // used internally for headings in preview box
    private static final String DUPLICATE_DATA_KEY = "Duplicate_Data";
    /**
     * Error texts shown in a point's header row for each non-normal PointDataType, chosen in
     * buildItemHeader.
     */
    private static final String MISSING_SYS_DATA_KEY = "Missing_System_Data";
    private static final String MISSING_IMPORT_DATA_KEY = "Missing_Import_Data";
    private static final String IO_TYPE_MISMATCH_KEY = "IO_Type_Mismatch";

    /**
     * Audit description looked up and passed to the importer in assign before commit.
     */
    private static final String IMPORT_CALIBRATION_AUDIT_DESC = "Import_Calibration_Audit_Desc";

    /**
     * Null until the first getImporter call; after that the same parsed importer is returned for
     * both preview and commit.
     */
    private CalibrationDataImporter importer = null;

    private PropertyResource pr = null;
    private DateFormatter dFormatter = null;
    private String timeFormat = null;

    /**
     * Pattern of times read from the import file; getFormattedTime re-renders them with
     * timeFormat, e.g. 14:05:30:250 becomes 2:05 PM under the 12-hour setting or 14:05 otherwise.
     */
    private String incomingTimeFormat = "HH:mm:ss:SSS";    // format of times in import file

    /**
     * Category of a previewed point; it picks the header error text and whether the row labels are
     * drawn in error colour.
     */
    protected enum PointDataType
    {
        Normal,
        MissingDb,
        MissingXml,
        IoTypeMismatch,          // Db point exists, but io type is different from same-named import point
        Duplicate;

        /**
         * Only these two categories get plain labels; getLabelCell shows all others in the
         * errorText style.
         */
        protected boolean hasData()     // if points are "normal" or "IO Type Mismatch"
        {
            return this == Normal || this == IoTypeMismatch;
        }
    }

    /**
     * Locale, date formatter and time pattern are all fixed here, so every preview built by this
     * object uses the operator's locale and the system's date and time settings.
     */
    CalibrationUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString, ConfirmState confirmState, String changeReason)
    {
        super(wbs);

        Locale locale = wbs.getOperator().getUserLocale();
        pr = new PropertyResource(locale, "StaticText");
        dFormatter = new DateFormatter(locale, SystemDateTimeHelper.getDateFormat(), SystemDateTimeHelper.getTimeFormat());

        // System 12-hour setting selects e.g. 2:05 PM; otherwise 24-hour 14:05 without leading
        // zero on the hour.
        timeFormat = SystemDateTimeHelper.uses12HourTimeFormat() ?  "h:mm aa" : "H:mm";
        auditReason = changeReason;

        extractCurrentLocation(dbidString);

        this.temporaryUploadedFile = temporaryUploadedFile;
        this.confirmState = confirmState;

        filter = CJFileType.calibration.getHelper();
    }

    protected boolean hasUploadPrivilege(WebBrowserSession session)
    {
        return session.getOperator().hasFunctionalPrivilege(222);
    }

    protected void determineAction() throws CJException
    {
        // Actions are set on every call, before the confirmation check, so they are in place
        // whether or not the preview exception is thrown.
        actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);

        // Any state other than CONFIRMED stops here; building the preview triggers the file parse,
        // and an empty preview throws NotifyUserException instead.
        if (confirmState != UploadFileInfo.ConfirmState.CONFIRMED)
        {
            // bail out here until confirmed
            throw new DetailedConfirmMessageException(buildConfirmMessageData(getImporter().getImportPreview()));
        }
    }

    protected String assign() throws CJException
    {
        // Audit data is attached before commit; a null change reason is sent as an empty string.
        getImporter().setAuditLogInfo(wbs.getOperator(), getResource(IMPORT_CALIBRATION_AUDIT_DESC), getAuditReason());          // audit log stuff
        getImporter().commit();
        return null;
    }

    public void postAssignFailureHandler()
    {
        // The return value of delete is ignored, so a file that cannot be removed stays without
        // notice.
        temporaryUploadedFile.delete();
    }

    public File getFileDestination()
    {
        // The upload is processed in place, so the temporary file is also the destination.
        return temporaryUploadedFile;
    }


    /**
     * The file's existence is checked on every call, even when an importer is already cached, so a
     * file removed between preview and commit raises CJException. The first call casts the current
     * location's equipment to CoreEquipmentNode before parsing.
     */
    private CalibrationDataImporter getImporter() throws CJException
    {
        if (!temporaryUploadedFile.exists())
        {
            throw new CJException("Could not find uploaded file");
        }
        if (importer == null)
        {
            CoreEquipmentNode equipment = (CoreEquipmentNode)currentLocation.findMyEquipment();
            importer = new CalibrationDataImporter(equipment);
            importer.importData(temporaryUploadedFile);
        }
        return importer;
    }

    private String buildConfirmMessageData(ImportPreview preview)  throws NotifyUserException
    {
        // A preview with no data ends the upload with a user notification rather than an empty
        // table.
        if (!preview.hasData())
        {
            throw new NotifyUserException("Upload_Calibration_Empty_File");
        }

        StringBuilder msg = new StringBuilder();

        buildDataHeader(msg);
        
        // Categories are written in a fixed order, problem groups first and importable points
        // last; an empty list adds no rows.
        buildItems(PointDataType.MissingDb, preview.getMissingDbPointsList(), msg);
        buildItems(PointDataType.MissingXml, preview.getMissingXmlPointsList(), msg);
        buildItems(PointDataType.IoTypeMismatch, preview.getIO_TypeMismatchPoints(), msg);
        buildItems(PointDataType.Duplicate, preview.getDuplicatePointsPreview(), msg);
        buildItems(PointDataType.Normal, preview.getImportablePointsPreview(), msg);

        // Closes the table opened in buildDataHeader.
        msg.append("</table>");

        return msg.toString();
    }

    private void buildDataHeader(StringBuilder msg)
    {
        buildStyles(msg);
        // The empty first heading sits above the label column, so Existing and Import line up with
        // the old and new value cells.
        msg.append("<table class=\"itemsTable\"><tr><th/>");

        msg.append("<th>").append(getResource(EXISTING_KEY)).append("</th>");
        msg.append("<th>").append(getResource(IMPORT_LABEL_KEY)).append("</th>");

        msg.append("</tr>");
    }

    /**
     * Defines the classes used by the rows below: item_old/item_new for values, errorText variants
     * for problems and area for the note boxes.
     */
    private void buildStyles(StringBuilder msg)
    {
        msg.append("<style type=\"text/css\">");
        msg.append("th { white-space:nowrap; border-bottom:2px solid black; text-align: left; } ");
        msg.append("td { vertical-align:top; } ");
        msg.append(".itemsTable { cellpadding:2px; text-align:left; } ");
        msg.append(".item_new { padding-right:15px; font-weight:bold; } ");
        msg.append(".item_old { color:#404040; } ");
        msg.append(".errorText { color:#BB0000; } ");
        msg.append(".errorTextBold { color:#BB0000; font-weight:bold; } ");
        msg.append(".area { width: 200px; background-color:#B8B8C7; padding:2px; resize:none; height: 50px; overflow: auto; } ");
        msg.append(".area_new { font-weight:bold; } ");
        msg.append(".area_old { color:#666565; } </style> ");
    }

    /**
     * Every point gets rows in the same order: header, name, polarity, expander/IO number, IO
     * type, sensor/actuator type, min/max, resolution, checkout, notes, then a separator.
     */
    private void buildItems(PointDataType type, List<ImportPreview.UI_PointData> items,   StringBuilder msg)
    {
        for (ImportPreview.UI_PointData p : items)
        {
            buildItemHeader(msg, type, p);

            buildDetail(msg, type, NAME_KEY, p.getDisplayName());

            buildDetail(msg, type, OFFSET_POLARITY_LABEL_KEY, p.getOffsetPolarity());

            buildDetailExp(msg, type, p);
            buildDetailIOType(msg, type, I_O_TYPE_KEY, p.getIO_Type());
            buildDetail(msg, type, SENS_ACT_TYPE_KEY, p.getSensorActuatorType());

            buildDetailMinMax(msg, type, p);

            buildDetail(msg, type, RESOLUTION_KEY, p.getResolution());

            buildDetailCheckout(msg, type, p);

            buildSeparator(msg);
        }
    }

    private void buildItemHeader(StringBuilder msg, PointDataType type, ImportPreview.UI_PointData p)
    {
        msg.append("<tr>");
        msg.append("<td style=\"font-weight:bold; padding-right:10px;\">").append(escapeHtml(getHeaderName(type,p))).append("</td>");

        // MissingDb adds an empty cell so its message lands under the Import column; the other
        // problem types place theirs under Existing, and Normal adds no message.
        switch (type)
        {
            case MissingDb:
                msg.append("<td/>");
                msg.append("<td class=\"errorTextBold\">").append(getResource(MISSING_IMPORT_DATA_KEY)).append("</td>");
                break;
            case MissingXml:
                msg.append("<td class=\"errorTextBold\">").append(getResource(MISSING_SYS_DATA_KEY)).append("</td>");
                break;
            case IoTypeMismatch:
                msg.append("<td class=\"errorTextBold\">").append(getResource(IO_TYPE_MISMATCH_KEY)).append("</td>");
                break;
            case Duplicate:
                msg.append("<td class=\"errorTextBold\">").append(getResource(DUPLICATE_DATA_KEY)).append("</td>");
                break;
            default:
                break;
        }

        msg.append("</tr>");
    }

    /**
     * Writes one label row with the old value under Existing and the new value under Import, both
     * HTML-escaped.
     */
    private void buildDetail(StringBuilder msg, PointDataType type,  String key,  ImportPreview.UI_Pair param)
    {
        msg.append("<tr>");
        msg.append(getLabelCell(type.hasData(), key));
        msg.append("<td class=\"item_old\">").append(escapeHtml(param.getOld()));
        msg.append("</td><td class=\"item_new\">").append(escapeHtml(param.getNew())).append("</td>");
        msg.append("<td>");
        msg.append("</tr>");
    }

    private void buildDetailIOType(StringBuilder msg, PointDataType type,  String key,  ImportPreview.UI_Pair param)
    {
        // IO type mismatch keeps the usual layout but colours the label and both values as errors.
        if (type == PointDataType.IoTypeMismatch)   // special presentation needed: both parameters in "error text" color
        {
            msg.append("<tr>");
            msg.append(getLabelCell(false, key));
            msg.append("<td class=\"item_old errorText\">").append(escapeHtml(param.getOld()));
            msg.append("</td><td class=\"item_new errorText\">").append(escapeHtml(param.getNew())).append("</td>");
            msg.append("<td>");
            msg.append("</tr>");
        }
        else    // don't change presentation -- call the more general method
        {
            buildDetail(msg, type, key, param);
        }    
    }

    /**
     * Joins expander and IO number with " : ", e.g. 2 and 5 give 2 : 5; if either part is empty
     * the cell is left blank.
     */
    private void buildDetailExp(StringBuilder msg, PointDataType type, ImportPreview.UI_PointData p)
    {
        msg.append("<tr>").append(getLabelCell(type.hasData(), EXP_NUM_HEADER_KEY));

        msg.append("<td class=\"item_old\">").append(escapeHtml(combineValues(p.getExpanderNumber().getOld(), p.getIO_Number().getOld(), " : ")));
        msg.append("</td><td class=\"item_new\">").append(escapeHtml(combineValues(p.getExpanderNumber().getNew(), p.getIO_Number().getNew(), " : ")));
        msg.append("</td><td>");

        msg.append("</tr>");
    }

    /**
     * Same joining as the expander row with " / ", e.g. 0 and 100 give 0 / 100.
     */
    private void buildDetailMinMax(StringBuilder msg, PointDataType type, ImportPreview.UI_PointData p)
    {
        msg.append("<tr>").append(getLabelCell(type.hasData(), MIN_MAX_KEY));

        msg.append("<td class=\"item_old\">").append(escapeHtml(combineValues(p.getMinimum().getOld(),p.getMaximum().getOld(), " / ")));
        msg.append("</td><td class=\"item_new\">").append(escapeHtml(combineValues(p.getMinimum().getNew(),p.getMaximum().getNew(), " / ")));
        msg.append("</td><td>");
        msg.append("</tr>");
    }

    /**
     * Writes two rows: the checkout summary for each side, then the checkout notes in fixed-size
     * scrollable boxes.
     */
    private void buildDetailCheckout(StringBuilder msg, PointDataType type, ImportPreview.UI_PointData p)
    {
        msg.append("<tr>").append(getLabelCell(type.hasData(), CHECKED_OUT_KEY));
        msg.append("<td class=\"item_old\">");
        msg.append(escapeHtml(buildCheckoutInfo(p.getCheckoutDone().getOld(), p.getCheckoutOperator().getOld(), p.getCheckoutDate().getOld(), p.getCheckoutTime().getOld())));

        msg.append("</td><td class=\"item_new\">");
        msg.append(escapeHtml(buildCheckoutInfo(p.getCheckoutDone().getNew(), p.getCheckoutOperator().getNew(), p.getCheckoutDate().getNew(), p.getCheckoutTime().getNew())));
        msg.append("</td></tr>");

        msg.append("<tr>").append(getLabelCell(type.hasData(), CHECKOUT_NOTES_KEY));
        msg.append("<td style=\"padding-bottom:10px; padding-right:10px;\">"); 
        msg.append("<div class=\"area area_old\">").append(escapeHtml(p.getCheckoutNotation().getOld())).append("</div>");
        msg.append("</td>");

        msg.append("<td>").append("<div class=\"area area_new\">").append(escapeHtml(p.getCheckoutNotation().getNew())).append("</div>");
        msg.append("</td><td>");

        msg.append("</tr>");

    }

    private String buildCheckoutInfo(String checkedOut, String operator, String cDate, String cTime)
    {
        String info = "";

        // Only a case-insensitive "true" produces text; any other value, empty included, leaves
        // the cell blank.
        if ("true".equalsIgnoreCase(checkedOut))
        {
            // Operator, date and time joined by single spaces, each of date and time falling back
            // to its raw text if it cannot be formatted.
            info = operator + " " + getFormattedDate(cDate) + " " + getFormattedTime(cTime);
        }

        return info;
    }

    private String combineValues(String value1, String value2, String separator)
    {
        String combined = ""; // this goes in space of attribute if either is empty

        // Both parts must be non-empty, so a half-filled pair shows nothing rather than a dangling
        // separator.
        if (!"".equals(value1) && !"".equals(value2))
        {
            combined = value1 + separator + value2;
        }

        return combined;
    }

    private String getFormattedDate(String dateString)
    {
        // Parses the stored date and renders it in the system date format; an empty string, no
        // formatter or a parse failure returns the input unchanged.
        if (!"".equals(dateString) && dFormatter != null)
        {
            try
            {
                return dFormatter.toDisplayString(new CJDateContent().parse(dateString));
            }
            catch (CJDataValueException e)
            {
                // fall through
            }
        }
        return dateString;  // if anything is screwed up, return the raw string
    }

    private String getFormattedTime(String timeString)
    {
        // A new SimpleDateFormat is made per call; an empty string or an unparsable time is
        // returned as given.
        if (!"".equals(timeString) && timeFormat != null)
        {
            try
            {
                Date date = new SimpleDateFormat(incomingTimeFormat).parse(timeString);
                return new SimpleDateFormat(timeFormat).format(date);
            }
            catch (ParseException e)
            {
                // fall through
            }
        }
        return timeString; // if the parse fails, default to raw string
    }

    private String getLabelCell( boolean isValid, String key)
    {
        // A valid label gets an empty class attribute; the label text is followed by a colon.
        return "<td class=\"" + (isValid ? "" : "errorText") + "\">" + getResource(key) + ":</td>";
    }

    private String getHeaderName(PointDataType type, ImportPreview.UI_PointData p)
    {
        // MissingXml points take name and type from the import side, every other category from the
        // existing side, e.g. AI1  ( analog ) with two spaces before the bracket.
        if (type == PointDataType.MissingXml)
        {
            return p.getDisplayName().getNew() + "  ( " + p.getMbType().getNew() + " )";
        }
        else
        {
            return p.getDisplayName().getOld() + "  ( " + p.getMbType().getOld() + " )";
        }
    }

    private void buildSeparator(StringBuilder msg)
    {
        // One cell spans all three columns to draw a line between points.
        msg.append("<tr><td colspan=\"3\" style=\"border-top:1px solid #9B9797; padding-bottom:4px; \"/></tr>");
    }
    
    private String getAuditReason()
    {
        return auditReason != null ? auditReason : "";
    }

    private String getResource(String key)
    {
        // Looks up the key in the StaticText resource for the operator's locale set in the
        // constructor.
        return pr.lookup(key);
    }

    /**
     * Escapes the five HTML special characters, e.g. a<b becomes a&lt;b. Null is returned as null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return null;
        }
        // Starts at the input length; the builder grows as entities lengthen the output.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
