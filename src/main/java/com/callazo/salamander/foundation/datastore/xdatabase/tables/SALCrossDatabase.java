/*
 * Holds the schema object for every SAL table and manages the connection to the database those
 * tables live in. initialize builds the table objects against the inherited schema. After that,
 * createDatabase or openDatabase saves the connection info and then creates or connects.
 * createDatabase must come after initialize, because it writes through the access-control and
 * attribute tables. A timer made with each instance closes the connection every hour, and
 * getConnection reopens it from the saved info on the next use.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.Database;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;
import com.callazo.salamander.foundation.types.Sal;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This is a container class.  It has a reference to the various
 * tables that make up the SAL database.
 */
public class SALCrossDatabase extends Database {

    /**
     * Set only by initialize, so it is null until initialize runs.
     */
    private Sal sal;
    private LogicRendererAPI logicRenderer;
    private ViewRendererAPI viewRenderer;
    public  Database         database;
    private String           currentUserName;

    private DatabaseConnectionInfo     connectionInfo;
    /**
     * Created with the object, before any connection exists, so it first fires one hour after
     * construction and then every hour. The task it runs calls closeDatabase, which cancels this
     * timer, so getConnection replaces this field when it reconnects.
     */
    private SALCrossDatabaseConnectionTimer connectionTimer = new SALCrossDatabaseConnectionTimer(this);

    public   AccessControlTable accessControlTable;
    public   EquipmentTable equipmentTable;
    public   EquipmentCategoryTable equipmentCategoryTable;
    public   ICECategoryTable iceCategoryTable;
    public   ICETable iceTable;
    public   GlobalICEReferenceTable globalICEReferenceTable;
    public   OptionTable optionTable;
    public   AttachmentTable attachmentTable;
    public   ParseFileTable parseFileTable;
    public   BACViewScreenTable bacViewScreenTable;
    public   LinkTable           linkTable;
    public   BACViewAlarmTable   bacViewAlarmTable;
    public   BACViewTextTable    bacViewTextTable;
    public   CCNPropertiesTable  ccnPropertiesTable;
    public   GraphicTable        graphicTable;
    public   LogicTable          logicTable;
    public   LogicUnitTable      logicUnitTable;
    public   PointListTable      pointListTable;
    public   PointTable          pointTable;
    public   SALAttributeTable   salAttributeTable;
    public   SchematicTable      schematicTable;
    public   BACViewFileTable    bacViewFileTable;
    public   SequenceOfOperationTable sequenceOfOperationTable;
    public   ConfigurationTextTable configurationTextTable;
    public   ICEHelpTable        iceHelpTable;
    public   TemplateTable       templateTable;
    public   SourceControlTable  sourceControlTable;
    public   ResourceTable       resourceTable;
    public   ProgramSpecTable    programSpecTable;
    public   DriverTable         driverTable;
    public   DriverUsageTable    driverUsageTable;
    public   PermissionsTable    permissionsTable;
    public   SelectionMappingTable selectionMappingTable;
    public   LonMappingTable lonMappingTable;
    public   EquipmentTouchTable equipmentTouchTable;

    /**
     * Passes the name "SAL" and the number 1 to the base Database. No table objects exist until
     * initialize is called.
     */
    public  SALCrossDatabase() {
        super("SAL", 1);
    }

    public void initialize(Sal sal) {

        this.sal = sal;
        
        // Each table is built after every table its constructor takes, such as equipmentTable
        // after equipmentCategoryTable and pointTable after pointListTable. This lets foreign keys
        // refer to columns that already exist, so keep that order when adding a table.
        resourceTable        = new ResourceTable(schema);

        equipmentCategoryTable = new EquipmentCategoryTable(schema);
        driverTable            = new DriverTable(schema);
        equipmentTable         = new EquipmentTable(schema, equipmentCategoryTable);
        iceCategoryTable       = new ICECategoryTable(schema, equipmentTable, resourceTable);
        iceTable               = new ICETable(schema, iceCategoryTable, resourceTable);
        optionTable            = new OptionTable(schema, iceTable, resourceTable);
        accessControlTable     = new AccessControlTable(schema);
        driverUsageTable       = new DriverUsageTable(schema, equipmentTable, driverTable);
        globalICEReferenceTable= new GlobalICEReferenceTable(schema, equipmentTable, iceTable);
        attachmentTable        = new AttachmentTable(schema, equipmentTable);
        parseFileTable         = new ParseFileTable(schema, equipmentTable);
        linkTable              = new LinkTable(schema, iceTable);
        bacViewAlarmTable      = new BACViewAlarmTable(schema, resourceTable);
        bacViewScreenTable     = new BACViewScreenTable(schema, equipmentTable);
        bacViewTextTable       = new BACViewTextTable(schema, equipmentTable, bacViewScreenTable, iceTable, optionTable);
        ccnPropertiesTable     = new CCNPropertiesTable(schema);
        graphicTable           = new GraphicTable(schema, equipmentTable, iceTable, optionTable);
        logicTable             = new LogicTable(schema, iceTable, optionTable, equipmentTable);
        logicUnitTable         = new LogicUnitTable(schema, iceTable);
        pointListTable         = new PointListTable(schema, iceTable, optionTable);
        pointTable             = new PointTable(schema, pointListTable, resourceTable);
        salAttributeTable      = new SALAttributeTable(schema);
        schematicTable         = new SchematicTable(schema, equipmentTable);
        bacViewFileTable       = new BACViewFileTable(schema, equipmentTable);
        sequenceOfOperationTable= new SequenceOfOperationTable(schema, iceTable, optionTable);
        configurationTextTable = new ConfigurationTextTable(schema, iceTable, optionTable, resourceTable);
        iceHelpTable           = new ICEHelpTable(schema, optionTable, iceTable, resourceTable);
        templateTable          = new TemplateTable(schema);
        sourceControlTable     = new SourceControlTable(schema);
        programSpecTable       = new ProgramSpecTable(schema, iceTable, optionTable);
        permissionsTable       = new PermissionsTable(schema, equipmentTable);
        selectionMappingTable  = new SelectionMappingTable(schema, equipmentTable);
        lonMappingTable        = new LonMappingTable(schema, equipmentTable);
        equipmentTouchTable    = new EquipmentTouchTable(schema, equipmentTable);
    }

    public DatabaseConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void createDatabase(DatabaseConnectionInfo databaseConnectionInfo) throws DatabaseException {
        // Kept so getConnection can reconnect with the same info after the timer closes the
        // connection.
        connectionInfo = databaseConnectionInfo;
        create(connectionInfo);
        // Seeds a "full" access row for the account whose user name and password were used to
        // create the database; the mapper stores the password encrypted.
        AccessControlMapper.create(this, databaseConnectionInfo.getUser(), databaseConnectionInfo.getPasswd(), AccessControlDef.AccessLevel.full);
        // Seeds one attribute row with the value "false" and the export flag false. It goes
        // through salAttributeTable, so initialize must have run first or this line fails with a
        // null table.
        insert(salAttributeTable.name.set("supportsEikon"),
               salAttributeTable.value.set("false"),
               salAttributeTable.export.set(false));
    }

    public void openDatabase(DatabaseConnectionInfo databaseConnectionInfo) throws DatabaseException, DatabaseVersionMismatchException {
        // Saved before connecting, so the info is kept even if connect throws.
        connectionInfo = databaseConnectionInfo;
        connect(connectionInfo);
    }

    public void closeDatabase() {
        // A cancelled java.util.Timer cannot be scheduled again, which is why getConnection builds
        // a new one. connectionInfo stays set, so a later getConnection reconnects even after an
        // explicit close.
        connectionTimer.cancel();
        close();
    }

    public boolean isConnected() {
        // Only reports the current state; unlike getConnection, it never reconnects.
        return connection() != null;
    }

    /**
     * Get the connection to the database.  If it's been closed then reopen it
     * using the connection info.
     *
     * @return The db connection
     */
    @NotNull
    protected DatabaseConnection getConnection() {
        // Returns the live connection when there is one. Otherwise, if open or create ran earlier,
        // it reconnects with the saved info and starts a fresh hourly timer.
        try {
            if (connection() != null) {
                return connection();
            }

            if (connectionInfo != null) {
                System.out.println("***** Reconnecting to database after timeout: " + this);
                connect(connectionInfo);
                connectionTimer = new SALCrossDatabaseConnectionTimer(this);
                return connection();
            }
        } catch (DatabaseException | DatabaseVersionMismatchException e) {
            e.printStackTrace();
        }

        // Reached when no connection info was ever saved, or when reconnecting threw, since that
        // exception is only printed. Callers therefore get an unchecked exception rather than a
        // null connection.
        throw new IllegalStateException("Connection not established.  " +
                                        "Must call connect or create before using the database.");
    }

    /**
     * Builds an OR of equality tests from the lower-cased search parameters. With parameters
     * "pump" and "fan", the result is stringColumn = "pump" OR stringColumn = "fan". Returns null
     * when there are no parameters, so callers must handle null.
     */
    public SQLBool buildORedWhereClause(StringColumn stringColumn, String searchText) {
        List<String> parameterSearchList = StringUtility.getSearchParameters(searchText.toLowerCase());
        if (parameterSearchList.isEmpty()) {
            return null;
        } else {
            System.out.println("This is a reminder that we need to implement 'like' instead of 'eq' !!!! It's in TWO places below!");
            String firstSearchItem = parameterSearchList.get(0);
            SQLBool whereClause = stringColumn.eq(firstSearchItem);
            SQLBool lastWhereClause = whereClause;
            // Each pass wraps the clause so far in a new OR, so terms chain left to right. With
            // one parameter the loop does not run, and the single equality is returned.
            for (int index=1; index < parameterSearchList.size(); index++) {
                String searchItem = parameterSearchList.get(index);
                lastWhereClause = lastWhereClause.or(stringColumn.eq(searchItem));
            }
            return lastWhereClause;
        }
    }
    public Sal getSal() {
        return sal;
    }

    public LogicRendererAPI getLogicRenderer() {
        return logicRenderer;
    }

    public void setLogicRenderer(LogicRendererAPI logicRenderer) {
        this.logicRenderer = logicRenderer;
    }

    public ViewRendererAPI getViewRenderer() {
        return viewRenderer;
    }

    public void setViewRenderer(ViewRendererAPI viewRenderer) {
        this.viewRenderer = viewRenderer;
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    /**
     * Only stored here; nothing in this class reads it except the getter.
     */
    public void setCurrentUserName(String currentUserName) {
        this.currentUserName = currentUserName;
    }
}
