package com.callazo.green.ccn.backup;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableRow;
import com.callazo.green.common.CJException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class can create a backup of CCN tables.
 *
 */
public class CcnBackup
{

    /**
     * Create a backup for the given {@code ccnAddress}. The backup will be created
     * in the file {@code saveTo}. Any {@code File} that was already located there will
     * be overwritten (no warning will be given).
     *
     * <p>The {@code tableReader} is used to do any CCN reading/writing necessary
     * to do the backup. It is used so that users of this class can also limit
     * exactly which tables they are including.
     *
     * @param ccnAddress the CCN address for which to do a backup
     * @param saveTo the file to which the backup contents are written
     * @param tableReader the {@link CcnBackupTableReader} which is used to
     *                    do all of the CCN reading required to return the correct
     *                    set of tables to include in the backup.
     * @throws CcnBackupException if there is a failure reading the CCN data
     *              or writing a backup file.
     * @see CcnBackupTableReader
     */
    public void createBackup(CcnAddress ccnAddress, File saveTo, CcnBackupTableReader tableReader) throws CcnBackupException {
        // Only IOException from building or writing is wrapped here; read failures already arrive
        // as CcnBackupException from the document step.
        try {
            Document document = createBackup(ccnAddress, tableReader);
            // The document is fully built before the file is opened, so a failed CCN read leaves
            // any existing file at saveTo untouched.
            saveDocumentToFile(document, saveTo);
        } catch (IOException e) {
            throw new CcnBackupException("Failed to backup table data for " + ccnAddress + " to " + saveTo, e);
        }
    }

    /**
     * Create a string containing the contents of a backup for the given {@code ccnAddress}.
     *
     * <p>The {@code tableReader} is used to do any CCN reading/writing necessary
     * to do the backup. It is used so that users of this class can also limit
     * exactly which tables they are including.
     *
     * @param ccnAddress the CCN address for which to do a backup
     * @param tableReader the {@link CcnBackupTableReader} which is used to
     *                    do all of the CCN reading required to return the correct
     *                    set of tables to include in the backup.
     * @return a string containing the XML content of the backup.
     * @throws CcnBackupException if there is a failure reading the CCN data
     *             or formatting the data.
     * @see CcnBackupTableReader
     */
    public String createBackupString(CcnAddress ccnAddress, CcnBackupTableReader tableReader) throws CcnBackupException {
        // Same document as the file variant, formatted by the same outputter, so string and file
        // backups are byte-for-byte alike in layout.
        Document document = createBackup(ccnAddress, tableReader);
        return saveDocumentToString(document);
    }

    /**
     * Create a JDOM document containing all of the backup data for the given {@code ccnAddress}.
     *
     * <p>The {@code tableReader} is used to do any CCN reading/writing necessary
     * to do the backup. It is used so that users of this class can also limit
     * exactly which tables they are including.
     *
     * @param ccnAddress the CCN address for which to do a backup
     * @param tableReader the {@link CcnBackupTableReader} which is used to
     *                    do all of the CCN reading required to return the correct
     *                    set of tables to include in the backup.
     * @return a JDOM document containing the backup.
     * @throws CcnBackupException if there is a failure reading the CCN data.
     * @see CcnBackupTableReader
     */
    public Document createBackup(CcnAddress ccnAddress, CcnBackupTableReader tableReader) throws CcnBackupException {
        // create a CCN-BACKUP element for this device
        Element deviceElement = null;

        // we have to read the device type first in order to
        // put it into the XML document
        CcnDeviceTable deviceTable = tableReader.readDeviceTable(ccnAddress);
        // The root element needs the device name and model, so the device table must be read
        // before any table is added.
        deviceElement = createDeviceElement(ccnAddress, deviceTable);

        // now add each table
        List<CcnTable> tables = tableReader.readTables(ccnAddress);
        // Tables are appended in the order the reader returns them; restore reads the same order
        // back.
        for (CcnTable table : tables) {
            handleTable(table, deviceElement, tableReader);
        }
        // create an XML document, with the CCN-BACKUP element as the root
        return new Document(deviceElement);
    }

    /**
     * Builds one TABLE element and attaches it to the parent only if it ended up with children,
     * either nested sub-tables or POINT rows.
     */
    private void handleTable(CcnTable table, Element parentElement, CcnBackupTableReader tableReader)
            throws CcnBackupException
    {
        Element tableElement = createTableElement(table);
        // Sub-tables go in before rows, so a POC table's nested TABLE elements precede any POINT
        // elements.
        handleSubTables(table, tableElement, tableReader);
        handleRows(table, tableElement, tableReader);

        // only add a table if it has some rows to save
        if (!tableElement.getChildren().isEmpty()) {
            parentElement.addContent(tableElement);
        } else {
            System.out.println("Skipped table " + table.getName() + " 0x" + Integer.toHexString(table.getType()) + " it had no editable points");
        }
    }

    /**
     * Recursion depth follows the sub-table nesting reported by the reader; each sub-table passes
     * through the same empty-table check.
     */
    private void handleSubTables(CcnTable table, Element parentElement, CcnBackupTableReader tableReader)
            throws CcnBackupException
    {
        List<CcnTable> subTables = tableReader.readSubTables(table);
        for (CcnTable subTable : subTables) {
            handleTable(subTable, parentElement, tableReader);
        }
    }

    private void handleRows(CcnTable table, Element tableElement, CcnBackupTableReader tableReader)
            throws CcnBackupException
    {
        List<CcnTableRow> rows = tableReader.readRows(table);
        for (CcnTableRow row : rows) {
            Element rowElement = createRowElement(row);
            tableElement.addContent(rowElement);
        }
    }

    private Element createTableElement(CcnTable table) {
        Element tableElement = new Element("TABLE");
        tableElement.setAttribute("name", table.getName());
        tableElement.setAttribute("number", String.valueOf(table.getNumber()));
        tableElement.setAttribute("instance", String.valueOf(table.getInstance()));
        // Types are written in lowercase hex with a 0x prefix, e.g. 1556 becomes "0x614".
        tableElement.setAttribute("type", toHexValue(table.getType()));
        if (table.isPOCType()) {
            // The attribute is written only when true; a missing poc attribute means not a POC
            // table.
            tableElement.setAttribute("poc", "true");
        }
        return tableElement;
    }

    /**
     * Reading a point's value can hit the device, hence the CJException wrapping.
     */
    private Element createRowElement(CcnTableRow point) throws CcnBackupException {
        try {
            Element pointElement = new Element("POINT");
            pointElement.setAttribute("name", point.getName());
            pointElement.setAttribute("type", toHexValue(point.getType()));
            // setText escapes markup characters, so values with < or & stay well-formed.
            pointElement.setText(point.getValue());
            return pointElement;
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read point information", e);
        }
    }

    private Element createDeviceElement(CcnAddress address, CcnDeviceTable deviceTable) {
        Element deviceElement = new Element("CCN-BACKUP");
        deviceElement.setAttribute("bus", String.valueOf(address.getBus()));
        deviceElement.setAttribute("element", String.valueOf(address.getElement()));
        deviceElement.setAttribute("name", deviceTable.getDeviceName());
        deviceElement.setAttribute("description", deviceTable.getDeviceDescription());
        deviceElement.setAttribute("model", deviceTable.getUniqueId());
        deviceElement.setAttribute("version", String.valueOf(deviceTable.getPicAppSoftwareVer()));
        // Fixed format marker for the XML layout, independent of the device version above.
        deviceElement.setAttribute("backup-version", "1.0");
        // SHORT style with Locale.US gives e.g. "3/7/24 2:05 PM", so the timestamp text does not
        // vary with the host locale.
        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.US);
        Date date = getDateForTimestamp();
        deviceElement.setAttribute("timestamp", format.format(date));
        return deviceElement;
    }

    /**
     * Get the Date object that is stored in the backup XML.
     * @return current date
     */
    protected Date getDateForTimestamp() {
        return new Date();
    }

    private String toHexValue(int value) {
        return "0x" + Integer.toHexString(value);
    }

    private void saveDocumentToFile(Document doc, File file) throws IOException {
        // Creates missing directories so the first backup for a new path does not fail;
        // getParentFile is null for a bare file name with no directory part.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // try-with-resources flushes the buffer and closes the file even if writing fails partway.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            saveDocumentToStream(doc, out);
        }
    }

    private void saveDocumentToStream(Document doc, OutputStream out) throws IOException {
        XMLOutputter outPutter = getXmlOutputer();
        outPutter.output(doc, out);
    }

    private String saveDocumentToString(Document doc) {
        XMLOutputter outPutter = getXmlOutputer();
        return outPutter.outputString(doc);
    }

    private XMLOutputter getXmlOutputer() {
        // Compact format trims whitespace, but the indent still puts elements on separate lines
        // three spaces deep.
        Format format = Format.getCompactFormat().setIndent("   ");
        // PRESERVE keeps point values exactly, including leading or trailing spaces, so restore
        // writes back the same text.
        format.setTextMode(Format.TextMode.PRESERVE);
        return new XMLOutputter(format);
    }

}
