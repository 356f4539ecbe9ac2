package com.callazo.green.ccn.backup;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableRow;
import com.callazo.green.common.CJException;

import java.io.CharArrayReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The CcnRestore class is responsible for restoring a CCN controller.
 *
 * <p> This class will load the necessary information from the controller and
 * compare that with information from a file or xml text; it will then
 * update all changed values in the controller.
 **/
public class CcnRestore
{

    /**
     * Restores the ccn controller with the backup information provided.
     *
     *
     * @param ccnAddress The address of the controller
     *
     * @param restoreFrom The text of an ccn controller backup to restore from.
     *
     * @param tableReader The table reader to be used in restoring the ccn.
     *
     * @throws CcnBackupException
     */
    public List<CcnRestoreResult> restoreBackup(CcnAddress ccnAddress, String restoreFrom, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        Document doc = loadDocumentFromString(restoreFrom);
        return restoreBackup(ccnAddress, tableReader, doc);
    }

    /**
     * Restores the ccn controller with the backup information provided.
     *
     * @param ccnAddress The address of the controller
     *
     * @param restoreFrom The file to restore from.
     *
     * @param tableReader The table reader to be used in restoring the ccn.
     *
     * @throws CcnBackupException
     */
    public List<CcnRestoreResult> restoreBackup(CcnAddress ccnAddress, File restoreFrom, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        Document doc = loadDocumentFromFile(restoreFrom);
        return restoreBackup(ccnAddress, tableReader, doc);
    }

    /**
     * Restores the ccn controller with the backup information provided.
     *
     *
     * @param ccnAddress The address of the controller
     *
     * @param tableReader The table reader to be used in restoring the ccn.
     *
     * @param doc The document
     * 
     * @throws CcnBackupException
     */
    private List<CcnRestoreResult> restoreBackup(CcnAddress ccnAddress, CcnBackupTableReader tableReader, Document doc) throws CcnBackupException
    {
        //get the root element
        Element deviceElement = doc.getRootElement();

        //get the device table
        CcnDeviceTable deviceTable = tableReader.readDeviceTable(ccnAddress);

        //check the controller type and version against the backup file information...
        validateBackupVersionAndModel(deviceTable, deviceElement);

        //get the tables from the controller
        List<CcnTable> tables = tableReader.readTables(ccnAddress);

        // Results collect in restore order: every changed service-table point comes before any
        // other table's points, and an empty list means nothing was written.
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();

        //save service tables first...
        results.addAll(saveServiceTables(deviceElement, tables, tableReader));

        //if we restored a service table then do the following...
        boolean serviceTablesChanged = !results.isEmpty();
        // A non-empty list here proves at least one service-table point got a new value, because
        // restorePoint only adds a result when the value changed. Service tables that matched the
        // backup exactly trigger no rebuild.
        if (serviceTablesChanged)
        {
            //If this is a comfort controller then all the tables are rebuilt.
            rebuildTablesForComfortController(ccnAddress, tableReader, deviceTable);
            
        }

        //save tables that are *not* service tables
        results.addAll(saveOtherTables(deviceElement, tables, tableReader));

        return results;
    }

    /**
     * Based on the device table determine if we are dealing with comfort controller
     * and if we are then call the tableReader method to rebuild the all the tables.
     *
     * @param ccnAddress The address of the controller
     * @param tableReader The table reader used to rebuild the tables
     * @param deviceTable The device table of the controller
     *
     * @throws CcnBackupException
     */
    private void rebuildTablesForComfortController(CcnAddress ccnAddress, CcnBackupTableReader tableReader, CcnDeviceTable deviceTable) throws CcnBackupException
    {
        // The device table's unique id is treated as the model here, the same value
        // validateBackupVersionAndModel compares with the backup's "model" attribute.
        boolean requiresRebuild = CcnDeviceType.valueOfCcnModel(deviceTable.getUniqueId()).equals(CcnDeviceType.CCN_COMFORT_CONTROLLER);

        if (requiresRebuild)
        {
            tableReader.rebuildTablesForComfortController(ccnAddress);            
        }

    }

    private List<CcnRestoreResult> saveServiceTables(Element deviceElement, List<CcnTable> tables, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();

        //iterate through the loaded tables
        for (CcnTable serviceTable : tables)
        {
            if (isServiceTable(serviceTable))
            {
                results.addAll(handleTable(serviceTable, deviceElement, tableReader));
            }
        }


        return results;
    }

    private List<CcnRestoreResult> saveOtherTables(Element deviceElement, List<CcnTable> tables, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();

        //iterate through the loaded tables
        for (CcnTable otherTable : tables)
        {
            if (!isServiceTable(otherTable))
            {
                results.addAll(handleTable(otherTable, deviceElement, tableReader));
            }
        }


        return results;
    }

    /**
     * Convenience method to determine if a table is a service table
     *
     * @param table - the table
     * @return true if it is otherwise false.
     */
    private boolean isServiceTable(CcnTable table)
    {
        // Types 19 and 22 are the only ones treated as service tables. saveServiceTables and
        // saveOtherTables split on this test, so each top-level table is restored exactly once.
        return table.getType() == 19 || table.getType() == 22;
    }

    /**
     * Handles restoring points from a table and its sub tables.
     *
     *
     * @param table The table to have points restored.
     * @param parentElement The element for the parent
     *
     * @param tableReader The CcnBackupTableReader used to read and save values.
     * 
     * @return A list of the results for all the points that were restored.
     *
     * @throws CcnBackupException
     */
    private List<CcnRestoreResult> handleTable(CcnTable table, Element parentElement, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();

        // get the xml element for the table
        Element tableElement = getElementForTable(table.getName(), parentElement);
        // A controller table with no TABLE element of the same name in the backup is skipped,
        // along with its sub tables, and produces no results rather than an error.
        if (tableElement != null)
        {
            //restore all the points
            results.addAll(restorePointsForTable(table, tableElement, tableReader));

            //restore all the sub tables
            results.addAll(restoreSubTables(table, tableElement, tableReader));
        }

        return results;
    }

    /**
     * Validates the CCN against the backup information.
     *
     * Checks for controller model information, and controller version information.
     * Also checks the backup version.
     *
     * @param deviceTable The device table
     *
     * @param deviceElement The element for the device
     *
     * @throws CcnBackupException If a problem occurs
     */
    private void validateBackupVersionAndModel(CcnDeviceTable deviceTable, Element deviceElement) throws CcnBackupException
    {
        //get the model & version of the controller
        String controllerModel = deviceTable.getUniqueId();
        // All three attribute checks go through isValueDifferent, so a missing attribute only
        // passes when the compared value is also null. A missing "backup-version" always fails,
        // because it is compared against the literal "1.0".
        String backupControllerModel = deviceElement.getAttributeValue("model");
        if (isValueDifferent(backupControllerModel, controllerModel))
        {
            throw new CcnBackupException("Controller model mismatch. Backup file has model of " + backupControllerModel +
                    " controller has " + controllerModel);
        }

        // The software version is turned into text with String.valueOf, so the backup's "version"
        // attribute must match that text form exactly.
        String controllerVersion = String.valueOf(deviceTable.getPicAppSoftwareVer());
        String backupControllerVersion = deviceElement.getAttributeValue("version");
        if (isValueDifferent(backupControllerVersion, controllerVersion))
        {
            throw new CcnBackupException("Controller version mismatch. Backup file has version of " + backupControllerVersion +
                    " controller has " + controllerVersion);
        }

        //get the version of the backup
        String backupVersion = deviceElement.getAttributeValue("backup-version");
        // The "1.0" literal is the only backup format version accepted here.
        if (isValueDifferent(backupVersion, "1.0"))
        {
            throw new CcnBackupException("Invalid backup file version " + backupVersion);
        }
    }

    /**
     * Returns the element from the parent element
     * for the specified table
     *
     * @param name The name of the table to get
     *
     * @param parentElement The element to look for the table on.
     *
     * @return The element representing the table, or null if it could not be found.
     */
    private Element getElementForTable(String name, Element parentElement)
    {
        // Only direct TABLE children are searched, and the first one with a matching name wins. A
        // TABLE element without a "name" attribute makes equals fail on null.
        List<Element> childTableElements = parentElement.getChildren("TABLE");
        for (Element childTableElement : childTableElements)
        {
            if (childTableElement.getAttributeValue("name").equals(name))
            {
                return childTableElement;
            }
        }
        return null;
    }

    /**
     * Restores value to sub tables.
     *
     * @param table The table to restore.
     *
     * @param parentElement The element for the table.
     *
     * @param tableReader The table reader used to restore the table.
     *
     * @throws CcnBackupException If a problem occurs.
     * @return The results for all the points restored in the sub tables.
     */
    private List<CcnRestoreResult> restoreSubTables(CcnTable table, Element parentElement, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();
        // Sub tables are matched against children of the parent table's element, not the document
        // root, so the nesting in the backup must follow the controller's table nesting. Recursion
        // continues until readSubTables returns an empty list.
        List<CcnTable> subTables = tableReader.readSubTables(table);
        for (CcnTable subTable : subTables)
        {
            //recursively process sub tables...
            results.addAll(handleTable(subTable, parentElement, tableReader));
        }

        return results;
    }

    /**
     * Restores the points for a given table.
     *
     * @param table The table to store the points to.
     *
     * @param tableElement The element for the parent
     *
     * @param tableReader CcnBackupTableReader responsible for reading and writing the points.
     * 
     * @throws CcnBackupException If a problem occurs.
     */
    private List<CcnRestoreResult> restorePointsForTable(CcnTable table, Element tableElement, CcnBackupTableReader tableReader) throws CcnBackupException
    {
        List<CcnRestoreResult> results = new ArrayList<CcnRestoreResult>();

        //read all the table rows for the given table
        List<CcnTableRow> points = tableReader.readRows(table);

        //create a cache of points that can be used to search
        Map<String, CcnTableRow> pointsByName = createPointMap(points);

        // POINT elements that name no row in the controller are ignored. Rows the backup does not
        // mention keep their current values.
        List<Element> pointElements = tableElement.getChildren("POINT");
        for (Element pointElement : pointElements)
        {
            CcnRestoreResult result = restorePoint(table.getName(), pointElement, pointsByName);
            if(result != null)
            {
                results.add(result);
            }
        }

        //if table items were updated then call sava changes
        if(!results.isEmpty())
        {
            // Values from setValue are committed with a single saveTableChanges per table, and
            // only when at least one point changed. A table with no changes is never saved.
            saveChanges(table);
        }

        return results;
    }

    /**
     * Saves  the table
     *
     * @param table The table to save
     *
     * @throws CcnBackupException If a problem occurs
     */
    private void saveChanges(CcnTable table) throws CcnBackupException
    {
        try
        {
            table.saveTableChanges();
        }
        catch (CJException e)
        {
            throw new CcnBackupException("Failed to save changes to the " + table.getName() + " table", e);
        }
    }

    /**
     * Restores the individual point
     *
     * @param tableName The name of the parent.
     *
     * @param pointElement The element for the point.
     *
     * @param pointsByName Points information.
     *
     * @throws CcnBackupException If a problem occurs.
     */
    private CcnRestoreResult restorePoint(String tableName, Element pointElement, Map<String, CcnTableRow> pointsByName) throws CcnBackupException
    {
        //get the name of the point from the element
        String restoreName = pointElement.getAttributeValue("name");
        String restoreValue = pointElement.getText();
        // The lookup uses the name attribute as given, so a POINT with no name only matches if
        // some row was mapped under a null name.
        CcnTableRow point = pointsByName.get(restoreName);
        if (point != null)
        {
            try
            {
                String fieldValue = point.getValue();
                // Comparison is by exact string, including whitespace from getText. For example, a
                // current "72.0" against a backup "72" counts as different and is written.
                if (isValueDifferent(fieldValue, restoreValue))
                {
                    point.setValue(restoreValue);
                    // The result records the value before the write and the value written, so it
                    // lists what the restore changed on the controller.
                    return new CcnRestoreResultImpl(tableName, restoreName, fieldValue, restoreValue);
                }
            }
            catch (CJException e)
            {
                // The CJException cause is not chained here, unlike in saveChanges.
                throw new CcnBackupException("Failed to write the restore value of " + restoreValue + " to " + restoreName + " in table " + tableName);
            }
        }
        return null;
    }

    /**
     * Convenience method for checking values
     *
     * @param pointValue The current value of the point.
     *
     * @param restoreValue The restore value for the point
     *
     * @return true if the values are different otherwise false.
     */
    private boolean isValueDifferent(String pointValue, String restoreValue)
    {
        // Two nulls count as equal. A null on only one side counts as different.
        if (pointValue == null)
        {
            return restoreValue != null;
        }
        return !pointValue.equals(restoreValue);
    }

    /**
     * Creates a map of points from the list of table rows.
     *
     * @param points The list of table rows.
     *
     * @throws CcnBackupException If an exception occurs
     *
     * @return A map of CcnTableRows keyed off the name of the point
     */
    private Map<String, CcnTableRow> createPointMap(List<CcnTableRow> points) throws CcnBackupException
    {
        try
        {
            Map<String, CcnTableRow> pointsByName = new HashMap<String, CcnTableRow>();
            for (CcnTableRow point : points)
            {
                // If two rows share a name, the later one in the list replaces the earlier one, so
                // a backup point only reaches the last of them.
                pointsByName.put(point.getName(), point);
            }
            return pointsByName;
        }
        catch (CcnException e)
        {
            //getting the name fails if the point has not been loaded
            throw new CcnBackupException("Failed to get the point name, it has not been loaded yet", e);
        }
    }

    /**
     * Creates a SAX builder that does not resolve external entities or DTDs.
     *
     * @return The builder
     */
    private SAXBuilder createBuilder()
    {
        SAXBuilder builder = new SAXBuilder();
        // Turning off external entities and external DTD loading keeps the parsed backup limited
        // to its own text, with no files or URLs fetched during the build.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Loads a JDOM document from the backup file.
     *
     * @param backupFile The path to the backup file.
     *
     * @return The loaded document
     *
     * @throws CcnBackupException If a problem occurs
     */
    private Document loadDocumentFromFile(File backupFile) throws CcnBackupException
    {
        try
        {
            SAXBuilder builder = createBuilder();
            // Any failure, including parse and I/O errors, is wrapped into a CcnBackupException.
            return builder.build(backupFile);
        }
        catch (Exception e)
        {
            throw new CcnBackupException("Failed to load backup file " + backupFile, e);
        }
    }

    /**
     * Loads a JDOM document from the backup text.
     *
     * @param backup The backup text.
     *
     * @return The loaded document
     *
     * @throws CcnBackupException If a problem occurs
     */
    private Document loadDocumentFromString(String backup) throws CcnBackupException
    {
        try
        {
            SAXBuilder builder = createBuilder();
            return builder.build(new CharArrayReader(backup.toCharArray()));
        }
        catch (Exception e)
        {
            // The whole backup text goes into the exception message, so a large backup makes a
            // message just as large.
            throw new CcnBackupException("Failed to load backup string " + backup, e);
        }
    }

}
