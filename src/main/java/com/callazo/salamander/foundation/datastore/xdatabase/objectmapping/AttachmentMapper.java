package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.AttachmentDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.AttachmentTable;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database Mapper Class that manages the conversion to and from
 * Attachment Instances to data
 */
public class AttachmentMapper {


    /**
     * Static method called to create an instance of a {@link AttachmentDef} from {@link SALCrossDatabase} data fetched from a {@link Result} instance.
     * @param database  the {@link SALCrossDatabase} used to gather data from.
     * @param result the {@link Result} data used to build the instance of {@link AttachmentDef}.
     * @return an instance of {@link AttachmentDef} object.
     * @throws DatabaseException if a database error occurs.
     */
    public static AttachmentDef extractAttachmentDef(SALCrossDatabase database, Result result) throws DatabaseException {

        AttachmentDefInstance attachmentDef = new AttachmentDefInstance(database);
        attachmentDef.setID(result.get(database.attachmentTable.attachmentID));
        attachmentDef.setName(result.get(database.attachmentTable.name));
        attachmentDef.setEquipmentID(result.get(database.attachmentTable.equipmentID));
        byte[] data = result.get(database.attachmentTable.data);
        attachmentDef.setData(data);
        attachmentDef.setDescription(result.get(database.attachmentTable.description));
        String identifierString = result.get(database.attachmentTable.identifier);
        // The stored text must equal an AttachmentIdentifier constant name. Null or unknown text
        // throws, and nothing in this method catches it, unlike the access control mapper.
        AttachmentIdentifier identifier = AttachmentIdentifier.valueOf(identifierString);
        attachmentDef.setIdentifier(identifier);
        return attachmentDef;


    }

    /**
     * Static method that will create a new {@link AttachmentDef} instance and
     * save the supplied record and attachment data to the {@code database} data source.
     * If saving to source control fails, the new attachment is deleted again.
     * @param database the {@link SALCrossDatabase} instance.
     * @param equipmentDef the {@link EquipmentDef} to which this attachment is being added.
     * @param description  a short description used for the attachment
     * @param fileName a name to use for this attachment.
     * @param data the attachment data to assign to this record.
     * @param comment any supplied comment text for saving.
     * @param identifier the {@link AttachmentIdentifier} enum type.
     * @return returns the saved {@link AttachmentDef} instance
     * @throws DatabaseException if an error occurs while writing changes to the data source.
     */
    public static AttachmentDef createAttachment(SALCrossDatabase database, EquipmentDef equipmentDef, String description, String fileName, byte[] data, String comment, AttachmentIdentifier identifier) throws DatabaseException {
        AttachmentDefInstance attachmentDef = new AttachmentDefInstance(database);
        attachmentDef.setIdentifier(identifier);
        attachmentDef.setName(fileName);
        attachmentDef.setDescription(description);
        attachmentDef.setData(data);
        attachmentDef.setComment(comment);
        attachmentDef.setEquipment(equipmentDef);
        // The file name is used as the name, the source ID and the file name alike.
        attachmentDef.setSourceID(fileName);
        attachmentDef.setParentID(equipmentDef.getID());
        attachmentDef.setParentName(equipmentDef.getDBTableName());
        attachmentDef.setFileName(fileName);

            // The insert runs first so the instance has an ID before the versions are incremented
            // and the source-control copy is saved.
            add(database, attachmentDef);

            attachmentDef.incrementEquipmentVersions();
            try {
                attachmentDef.saveSourceControl();
            } catch (DatabaseException e) {

                // This removes the record inserted above, then rethrows the original exception.
                // The version increment is not undone in this method, and if delete itself throws,
                // that exception propagates instead.
                attachmentDef.delete();
                throw e;
            }

        return attachmentDef;



    }


    /**
     * Private Method used to save the newly created attachment to the data store.
     * @param database the {@link SALCrossDatabase} instance to use for saving the attachment.
     * @param attachmentDef the {@link AttachmentDefInstance} implementation representing the attachment data.
     * @throws DatabaseException if an error occurs while saving the attachment record and data.
     */
    private static void add(SALCrossDatabase database, AttachmentDefInstance attachmentDef) throws DatabaseException {

        Number number = database.insert(buildInsertOrUpdateExpression(database, attachmentDef));
        // The instance has no ID until the value returned by the insert is stored here.
        attachmentDef.setID(number.longValue());


    }

    /**
     * Method used to update an existing {@link AttachmentDef} entry in the data source
     * @param database the {@link SALCrossDatabase} instance to use for saving the record.
     * @param definition the {@link AttachmentDef} entry to save
     * @throws DatabaseException if an error occurs during processing
     */

    public static void save(SALCrossDatabase database, AttachmentDef definition) throws DatabaseException {
        // Every mapped column is rewritten, including the whole data blob, and the row is matched
        // only by attachment ID.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.attachmentTable.attachmentID.eq(definition.getID())));
    }


    /**
     * Private method that will create an array of {@link SetExpression} records which will be used to build the update statement for saving the new or update {@link AttachmentDef} to the data source.
     * @param database the {@link SALCrossDatabase} to update
     * @param definition the record to save
     * @return an array of {@link SetExpression} records.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, AttachmentDef definition) {
        // Only these five columns are written. Comment, source ID, parent and file name values set
        // on the instance are not stored by this mapper. The identifier is written with toString
        // and read with valueOf, so toString must return the constant name; a null identifier
        // throws NullPointerException here.
        return new SetExpression[]{

                database.attachmentTable.equipmentID.set(definition.getEquipmentID()),
                database.attachmentTable.name.set(definition.getName()),
                database.attachmentTable.description.set(definition.getDescription()),
                database.attachmentTable.data.set(definition.getData()),
                database.attachmentTable.identifier.set(definition.getIdentifier().toString())

        };

    }

    /**
     * Returns the attachment table of the given database.
     * @param database the {@link SALCrossDatabase} to use.
     * @return the {@link AttachmentTable} for the given {@link SALCrossDatabase} instance
     */

    public static AttachmentTable getTable(SALCrossDatabase database) {
        return database.attachmentTable;
    }

    /**
     * method used to remode an existing attachment entry from the data source.
     * @param database the {@link SALCrossDatabase} used as the data source for the request.
     * @param id the ID number of the attachment entry to remove.
     * @throws DatabaseException if an error occurs while processing the delete action
     */
    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.attachmentTable.tableSchema).where(database.attachmentTable.attachmentID.eq(id)));
    }

    /**
     * Method used to query and return all {@link AttachmentDef} instances which have a parent equipment referenceID identified by the passed in value for {@code equipmentID}
     *
     * @param database the {@link SALCrossDatabase} used as the data source for the request.
     * @param equipmentID the {@link EquipmentDef#getID()} reference identifier used to query the attachment list.
     * @return the list of {@link AttachmentDef} instances found for the specified equipment identifier.
     */
    public static List<AttachmentDef> findByEquipment(SALCrossDatabase database, long equipmentID) {
        // No ordering is applied, and equipment with no attachments gives an empty list.
        return selectMultiple(database, database.buildSelect(database.attachmentTable.allColumns()).where(database.attachmentTable.equipmentID.eq(equipmentID)));
    }

    /**
     * Method used to query and return all {@link AttachmentDef} instances in the current data source.
     *
     * @param database the {@link SALCrossDatabase} used as the data source for the request.
     * @return the list of {@link AttachmentDef} instances found the data source.
     */

    public static List<AttachmentDef> findAll(SALCrossDatabase database) {
        // The data column of every attachment row is read into memory.
        return selectMultiple(database, database.buildSelect(database.attachmentTable.allColumns()));
    }


    /**
     * Method used to query and return a single {@link AttachmentDef} instance in the current data source that has a matching {@link AttachmentDef#getID()} number to the
     * {@code attachmentID} identifier.
     *
     * @param database the {@link SALCrossDatabase} used as the data source for the request.
     * @param attachmentID the reference identifier used to obtain the {@link AttachmentDef} instance
     * @return the matching {@link AttachmentDef} instance, or null if none was found.
     */
    public static AttachmentDef findByID(SALCrossDatabase database, long attachmentID) {

        return selectSingle(database, database.buildSelect(database.attachmentTable.allColumns()).where(database.attachmentTable.attachmentID.eq(attachmentID)));
    }

    /**
     * This method is used to execute the query passed in as {@code query} and process the result set as a single {@link AttachmentDef} return value.
     *
     * @param database the {@link SALCrossDatabase} data source to use.
     * @param query    the query being issued.
     * @return an instance of {@link AttachmentDef} containing the values found in first row of the executed query.
     */
    private static AttachmentDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<AttachmentDef>() {
                @Override
                public AttachmentDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    // With no rows the result is null, and rows after the first are ignored.
                    if (!result.next()) {
                        return null;
                    }
                    AttachmentDef resultingItem = AttachmentMapper.extractAttachmentDef(database, result);
                    return resultingItem;
                }
            });
        } catch (DatabaseException e) {
            // A failed query is printed and swallowed, so null also covers database errors.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to execute the query passed in as {@code query} and process the result set as a {@link List} of {@link AttachmentDef} objects representing each returned row.
     *
     * @param database the {@link SALCrossDatabase} data source to use.
     * @param query    the query being issued.
     * @return a {@link List} of {@link AttachmentDef} objects representing each row return after executing the issued query.
     */
    private static List<AttachmentDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<AttachmentDef>>() {
                @Override
                public List<AttachmentDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<AttachmentDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        AttachmentDef definition = extractAttachmentDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        // This is reached only when runQuery threw, giving an empty immutable list.
        return Collections.emptyList();
    }

}
