package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.CryptUtility;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.AccessControlDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Database Mapper Class that manages the conversion to and from
 * AccessControlDef instances to data relating AccessControl definitions
 */

@SuppressWarnings("WeakerAccess")
public class AccessControlMapper {

    /**
     * Static method called to create an instance of a {@link AccessControlDef} from {@link SALCrossDatabase} data fetched from a {@link Result} instance.
     * @param database  the {@link SALCrossDatabase} used to gather data from.
     * @param result the {@link Result} data used to build the instance of {@link AccessControlDef}.
     * @return an instance of {@link AccessControlDef} object.  This may return null is a exception occurs during processing.
     * @throws DatabaseException if a database error occurs.
     */
    public static AccessControlDef extractAccessControlDef(SALCrossDatabase database, Result result) throws DatabaseException {
        // Every failure in this block is caught and printed, not only database errors. A row that
        // exists but cannot be read therefore comes back as null.
        try {
            AccessControlDefInstance accessControlDef = new AccessControlDefInstance(database);
            String raw = result.get(database.accessControlTable.password);
            // The column holds Base64 text of the encrypted bytes. Text that is not valid Base64,
            // or that does not decrypt, throws here and the row yields null.
            String passwordString = decryptPassword(raw);
            accessControlDef.setPassword(passwordString);
            accessControlDef.setID(result.get(database.accessControlTable.accessControlID));
            accessControlDef.setUserName(result.get(database.accessControlTable.userName));
            String accessString = result.get(database.accessControlTable.accessLevel);
            // valueOf needs the stored text to equal an AccessLevel constant name exactly, case
            // included. Unknown text throws IllegalArgumentException and null text throws
            // NullPointerException; the catch below turns both into a null result.
            AccessControlDef.AccessLevel accessLevel = AccessControlDef.AccessLevel.valueOf(accessString);
            accessControlDef.setAccessLevel(accessLevel);

            return accessControlDef;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method that will build and save a new {@link AccessControlDef} for the {@link SALCrossDatabase} data source.
     * @param database the {@link SALCrossDatabase} to update.
     * @param userName the name to assign to the new {@link AccessControlDef} instance
     * @param password the data source login password to assign to the new {@link AccessControlDef} instance
     * @param accessLevel the {@link AccessControlDef.AccessLevel} to assign to the new {@link AccessControlDef} instance
     * @return returns the created{@link AccessControlDef} instance.
     * @throws DatabaseException if an error occurs while saving the new record.
     */
    public static AccessControlDef create(SALCrossDatabase database, String userName, String password, AccessControlDef.AccessLevel accessLevel) throws DatabaseException {
        AccessControlDefInstance accessControlDef = new AccessControlDefInstance(database);
        accessControlDef.setUserName(userName);
        // The clear text is kept on the instance; it is encrypted only when the insert or update
        // expression is built.
        accessControlDef.setPassword(password);
        accessControlDef.setAccessLevel(accessLevel);
        // add assigns the generated ID, so the returned instance can go straight to save or
        // delete.
        add(database, accessControlDef);
        return accessControlDef;
    }

    /**
     * Private method used to save the new {@link AccessControlDef} instance to the data source and sets the assigned unique record identifier to the instance.
     * @param database the {@link SALCrossDatabase} to update.
     * @param definition the {@link AccessControlDefInstance} to assign to the new record.
     * @throws DatabaseException if an error occurs while saving the new record.
     */
    private static void add(SALCrossDatabase database, AccessControlDefInstance definition) throws DatabaseException {
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        // The instance has no ID until this line stores the value returned by the insert as a
        // long.
        definition.setID(id.longValue());
    }

    /**
     * Will save the values in the {@link AccessControlDef} instance to the current data source.
     * @param database the {@link SALCrossDatabase} to update.
     * @param definition the {@link AccessControlDefInstance} contianing the record values to save.
     * @throws DatabaseException if an error occurs while saving the new record.
     */
    public static void save(SALCrossDatabase database, AccessControlDef definition) throws DatabaseException {
        // The three mapped columns are all rewritten from the definition's current values. The row
        // is matched only by ID, so an ID that matches no row updates nothing.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.accessControlTable.accessControlID.eq(definition.getID())));
    }

    /**
     * Private method that will create an array of {@link SetExpression} records which will be used to build the update statement for saving the new or update {@link AccessControlDefInstance} to the data source.
     * @param database the {@link SALCrossDatabase} to update
     * @param definition the record to save
     * @return an array of {@link SetExpression} records.  May return null if an error occurs during the processing
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, AccessControlDef definition) {
        String encryptedPassword;
        try {
            // The definition must hold the clear-text password, because it is encrypted here on
            // every insert and update. If encryption throws, the error is printed and null is
            // returned instead of an expression array.
            encryptedPassword = encryptPassword(definition.getPassword());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The ID column is not among these, so the insert leaves it to the database and an update
        // never changes it. The access level is written with toString and read back with valueOf,
        // so the round trip only holds while toString returns the constant name.
        return new SetExpression[]{
                database.accessControlTable.userName.set(definition.getUserName()),
                database.accessControlTable.password.set(encryptedPassword),
                database.accessControlTable.accessLevel.set(definition.getAccessLevel().toString())
        };
    }


    /**
     * Will remove the {@link AccessControlDef} identified by the passed in identifier {@code id} from the data source.
     * @param database the {@link SALCrossDatabase} data source.
     * @param id the identifier for the record to remove
     * @throws DatabaseException if an error occurs.
     */
    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.accessControlTable.tableSchema).where(database.accessControlTable.accessControlID.eq(id)));
    }

    /**
     * Will find and return all {@link AccessControlDef} records within the passed in {@link SALCrossDatabase} data source, ordered by user name
     * @param database the {@link SALCrossDatabase} data source to use.
     */
    public static List<AccessControlDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.accessControlTable.allColumns()).orderBy(database.accessControlTable.userName.asc()));
    }


    /**
     * This method is used to fetch an item of type {@link AccessControlDef} from the datastore by the IDENTIFIER of the item
     *
     * @param id long representing the IDENTIFIER of the item.
     * @return AccessControlDef or null if the IDENTIFIER is invalid.
     */
    public static AccessControlDef findByID(SALCrossDatabase database, long id) {
        return selectSingle(database, database.buildSelect(database.accessControlTable.allColumns()).where(database.accessControlTable.accessControlID.eq(id)));
    }

    /**
     * This method is used to fetch an item of type {@link AccessControlDef}.  If an item is found with a matching {@link AccessControlDef#getUserName()} then the matching object will be returned.
     * @param database the {@link SALCrossDatabase} data source to use.
     * @param userName the user name to match
     * @return an instance of {@link AccessControlDef} with a matching user name value.  Returns nulls if there was no match found.
     */
    public static AccessControlDef findByUserName(SALCrossDatabase database, String userName) {
        // No ordering is set, so if several rows share a user name, only the first row the
        // database returns is used.
        return selectSingle(database, database.buildSelect(database.accessControlTable.allColumns()).where(database.accessControlTable.userName.eq(userName)));
    }

    /**
     * This method is used to execute the query passed in as {@code query} and process the result set as a single {@link AccessControlDef} return value.
     *
     * @param database the {@link SALCrossDatabase} data source to use.
     * @param query    the query being issued.
     * @return an instance of {@link AccessControlDef} containing the values found in first row of the executed query.
     */
    private static AccessControlDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<AccessControlDef>() {
                @Override
                public AccessControlDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    // With no rows the result is null, and any rows after the first are ignored.
                    if (!result.next()) {
                        return null;
                    }
                    AccessControlDef resultingItem = AccessControlMapper.extractAccessControlDef(database, result);
                    return resultingItem;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to execute the query passed in as {@code query} and process the result set as a {@link List} of {@link AccessControlDef} objects representing each returned row.
     *
     * @param database the {@link SALCrossDatabase} data source to use.
     * @param query    the query being issued.
     * @return a {@link List} of {@link AccessControlDef} objects representing each row return after executing the issued query.
     */
    private static List<AccessControlDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<AccessControlDef>>() {
                @Override
                public List<AccessControlDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<AccessControlDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        AccessControlDef definition = extractAccessControlDef(database, result);
                        // extractAccessControlDef returns null for a row it cannot read, and that
                        // null is added as is, so the list may hold null entries.
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        // This is reached only when runQuery threw. The caller gets an empty immutable list and
        // cannot tell a failure from an empty table.
        return Collections.emptyList();
    }

    /**
     * Private method used to convert the to be saved password to a secured and obfuscated String value.
     * @param clearTextPassword the data source login password to encrypt
     * @return an instance of String encoded password for saving in the data source
     * @throws Exception if the password cannot be encoded or encrypted
     */
    private static String encryptPassword(String clearTextPassword) throws Exception {
        // UTF-8 is used here and in decryptPassword, so any String round-trips. Base64 makes the
        // encrypted bytes fit a text column.
        byte inUTF8[] = clearTextPassword.getBytes("UTF8");
        ByteArrayInputStream bais = new ByteArrayInputStream(inUTF8);
        byte[] encrypted = StringUtility.getBytesFromInputStream(CryptUtility.encryptStream(bais, "CHANGE_ME_CRYPT_PASSWORD"));
        String base64 = Base64.getEncoder().encodeToString(encrypted);
        return base64;
    }

    /**
     * Private method uses to convert the encrypted password back to clear text
     * @param encryptedPassword the encoded password value used by the data source.
     * @return an instance of String containing the clear text password
     * @throws Exception if the password cannot be decoded or decrypted
     */
    private static String decryptPassword(String encryptedPassword) throws Exception {
        byte[] encodedBytes = Base64.getDecoder().decode(encryptedPassword);
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedBytes);
        byte[] decryptedBytes = StringUtility.getBytesFromInputStream(CryptUtility.decryptStream(bais, "CHANGE_ME_CRYPT_PASSWORD"));
        // The charset must match the one used in encryptPassword.
        String decryptedText = new String(decryptedBytes, "UTF8");
        return decryptedText;
    }


}
