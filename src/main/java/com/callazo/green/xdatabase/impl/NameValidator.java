/*
 * Checks proposed database, table, column, foreign-key and index names, throwing on the first rule
 * a name breaks and returning normally when it passes. Each public entry point runs the shared
 * format checks in validateBasics first and then a length limit. Table and column names then pass
 * the per-database rules of every BridgeValidator. All names except database names then get a
 * case-insensitive clash check against names already defined. Two pieces of static state are built
 * once at class load: the constraint-name limit, which is the smallest limit any database type
 * reports, and a lower-case set of reserved words. The checks written here throw
 * RuntimeValidationException with an ErrorCode, except the first-letter and character-set checks,
 * which throw BridgeValidator.BridgeValidatorException.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.xdatabase.impl.bridge.BridgeValidator;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.IndexDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for validating table names, column names, and index names, ensuring
 * they meet the rules of all of the supported databases.
 */
public class NameValidator
{
    public static int TABLE_NAME_INTERNAL_USE_MAXIMUM_NUMBER_OF_EXTRA_CHARACTERS = 7; //internal use only
    /**
     * Each of these limits allows names up to and including the value, because the checks reject
     * only lengths greater than it: an 18-character name passes and a 19-character one fails.
     */
    private static final int MAXIMUM_SOLO_DATABASE_NAME_LENGTH = 18;
    private static final int MAXIMUM_SOLO_TABLE_NAME_LENGTH = 18;
    private static final int MAXIMUM_SOLO_COLUMN_NAME_LENGTH = 18;
    /**
     * Static initializers run in declaration order, so the reserved-word set below is still null
     * while this value is computed. The computation must not depend on it.
     */
    private static final int MAXIMUM_CONSTRAINTS_NAME_LENGTH = determineMaximumConstraintsNameLength();
    /**
     * Every entry is lower case, so lookups must lower-case the name first, as isODBCReservedWord
     * does.
     */
    private static final Set<String> odbcReservedWords = generateODBCReserveredWords();

    private NameValidator()
    {
        //This is a utility class. No need to instantiate.
    }

    /**
     * This method validates the table name passed in. If the name is valid, the method returns.
     * If it is not valid, a RuntimeValidationException is thrown describing why.
     * @param tableName           the name of the table you wish to create which must be validated
     * @param databaseDefinition  the DatabaseDefinition to which this table belongs
     */
    public static void validateTableName(String tableName, DatabaseDefinition databaseDefinition)
    {
        // The ValidatedThing is passed into the error messages and to every bridge validator, so
        // each rule knows which kind of name it is judging.
        BridgeValidator.ValidatedThing thing = BridgeValidator.ValidatedThing.TableName;
        int maximumLength = MAXIMUM_SOLO_TABLE_NAME_LENGTH;

        validateBasics(tableName, thing);

        // This check is written inline rather than through validateLength, but it has the same
        // rule and error code. Only the message differs because it omits the rejected name.
        if(tableName.length() > maximumLength)
            throw new RuntimeValidationException("Table names must be less than "+maximumLength+" characters long", ErrorCode.TooLong);

        //run advanced rules *after* length rules so that length is always checked first
        validateAdvancedRules(tableName, thing);

        // The clash check compares against every table already in the database, ignoring case, so
        // adding "ORDERS" fails when "Orders" exists. A table already in the list would also match
        // its own name.
        for(TableDefinition table : databaseDefinition.getTables())
        {
            if(table.getName().equalsIgnoreCase(tableName))
                throw new RuntimeValidationException("Table '"+tableName+"' is already in use in this database", ErrorCode.AlreadyInUse);
        }
    }

    /**
     * This method validates the column name passed in. If the name is valid, the method returns.
     * If it is not valid, a RuntimeValidationException is thrown describing why.
     * @param columnName        the name of the column you wish to create which must be validated
     * @param tableDefinition   the TableDefinition to which this column belongs
     */
    public static void validateColumnName(String columnName, TableDefinition tableDefinition)
    {
        // For example, "Order_Id" starts with a letter, has 8 characters (within 18), uses only
        // letters and underscores, and is not reserved. It then goes to the bridge validators and
        // the column clash check.
        BridgeValidator.ValidatedThing thing = BridgeValidator.ValidatedThing.ColumnName;
        int maximumLength = MAXIMUM_SOLO_COLUMN_NAME_LENGTH;

        validateBasics(columnName, thing);
        validateLength(columnName, thing, maximumLength);

        //run advanced rules *after* length rules so that length is always checked first
        validateAdvancedRules(columnName, thing);

        // Duplicates are looked for only among this table's columns, so the same column name may
        // appear in different tables.
        for(ColumnDefinition column : tableDefinition.getColumns())
        {
            if(column.getName().equalsIgnoreCase(columnName))
                throw new RuntimeValidationException("Column '"+columnName+"' is already in use in this table ("+tableDefinition.getName()+")", ErrorCode.AlreadyInUse);
        }
    }

    /**
     * This shared length check is used for column, database, foreign-key and index names. The
     * message is built from the ValidatedThing's toString plus "s", followed by the rejected name.
     */
    private static void validateLength(String roughName, BridgeValidator.ValidatedThing thing, int maximumLength)
    {
        if(roughName.length() > maximumLength)
        {
            throw new RuntimeValidationException(
                    thing.toString()+"s must be less than "+maximumLength+" characters long. " +
                    "'" + roughName + "' is too long.", ErrorCode.TooLong);

        }
    }

    /**
     * This method validates the database name passed in. If the name is valid, the method returns.
     * If it is not valid, a RuntimeValidationException is thrown describing why.
     * @param databaseName      the name of the database you wish to check for validity
     */
    public static void validateDatabaseName(String databaseName)
    {
        // Database names get only the basic and length checks. Nothing here compares them with
        // other databases.
        BridgeValidator.ValidatedThing thing = BridgeValidator.ValidatedThing.DatabaseName;
        int maximumLength = MAXIMUM_SOLO_DATABASE_NAME_LENGTH;

        validateBasics(databaseName, thing);
        validateLength(databaseName, thing, maximumLength);

        //NOTE: there are currently no 'advanced' validation rules for database names
    }

    /**
     * This applies the format rules shared by every kind of name, in a fixed order, so a name
     * breaking several rules reports only the first. For example, "1 a" fails on the space before
     * the first-letter rule is reached.
     */
    private static void validateBasics(String roughName, BridgeValidator.ValidatedThing thing)
    {
        // The null test must come first because the || short-circuits and so trim never runs on
        // null. trim removes every character up to U+0020, so a name made only of tabs also counts
        // as blank.
        if(roughName == null || roughName.trim().length() == 0)
            throw new RuntimeValidationException(thing + " names cannot be blank", ErrorCode.CannotBeBlank);

        // Only the plain space character is caught here. Tabs or other whitespace inside a name
        // fall through to the character loop and fail there with a different exception type.
        if(roughName.indexOf(' ') != -1)
            throw new RuntimeValidationException(thing+" names cannot contain spaces", ErrorCode.CannotContainSpaces);
        
        // charAt(0) is safe here because the blank check guarantees at least one non-whitespace
        // character, and a leading space was already rejected. Character.isLetter accepts
        // non-ASCII letters too.
        char firstCharacter = roughName.charAt(0);
        if(!Character.isLetter(firstCharacter))
            throw new BridgeValidator.BridgeValidatorException(thing+" names must start with a letter");

        // This runs before the character loop, so "order__" is rejected with this error code even
        // though its characters are all allowed.
        if(roughName.endsWith("__"))
            throw new RuntimeValidationException(thing+" names cannot end with two underscores.", ErrorCode.CannotEndWithTwoUnderscores);

        //make sure every character in the name is a letter, a digit or an underscore
        for(int i=1; i<roughName.length(); i++)
        {
            // The loop starts at index 1 because the first character was already required to be a
            // letter.
            char c = roughName.charAt(i);
            if(!Character.isLetterOrDigit(c) && c != '_')
                throw new BridgeValidator.BridgeValidatorException(thing+" names can contain only letters, digits, and underscores (for Oracle support)");
        }

        // The reserved-word test runs last, so a well-formed name such as "Select" passes every
        // format rule and is rejected only here. Case is ignored.
        if(isODBCReservedWord(roughName))
            throw new RuntimeValidationException(roughName + " is a reserved word", ErrorCode.ReservedWord);
    }

    /**
     * These codes let callers tell failures apart without parsing messages. The first-letter and
     * character-set failures throw a different exception and carry no code.
     */
    public enum ErrorCode
    {
        CannotBeBlank,
        CannotContainSpaces,
        AlreadyInUse,
        ReservedWord,
        TooLong,
        CannotEndWithTwoUnderscores
    }

    /**
     * This is unchecked, so the validate methods can throw it without declaring it and callers are
     * not forced to catch it.
     */
    public static class RuntimeValidationException extends RuntimeException
    {
        /**
         * The code is set once in the constructor and never changes.
         */
        private final ErrorCode errorCode;
        
        public RuntimeValidationException(String message, ErrorCode errorCode) 
        {
            super(message);
            this.errorCode = errorCode;
        }

        public ErrorCode getErrorCode()
        {
            return errorCode;
        }
    }

    //Performs the advanced rules of all of the supported databases.
    private static void validateAdvancedRules(String roughName, BridgeValidator.ValidatedThing thing)
    {
        // A name must satisfy every database type at once. The loop has no catch, so the first
        // exception any bridge validator throws propagates and skips the remaining types.
        for(DatabaseType type : DatabaseType.values())
        {
            BridgeValidator bridgeValidator = DatabaseFactory.forType(type).getBridgeValidator();
            bridgeValidator.validate(roughName, thing);
        }
    }

    public static void validateForeignKeyName(String roughName, TableDefinition tableDefinition)
    {
        // Foreign-key names skip the bridge validators. They get the basic rules, the shared
        // constraint-name limit and the database-wide clash check.
        BridgeValidator.ValidatedThing thing = BridgeValidator.ValidatedThing.ForeignKeyName;

        validateBasics(roughName, thing);

        // The limit is the smallest constraint-name length among all database types, so a name
        // that fits here fits every supported database.
        validateLength(roughName, thing, MAXIMUM_CONSTRAINTS_NAME_LENGTH);
        validateUniqueConstraintsName(roughName, tableDefinition);
    }

    //This method checks for naming conflicts of Indices and Foreign Keys (they are not allowed to have even matching names)
    private static void validateUniqueConstraintsName(String name, TableDefinition namesTableDefinition)
    {
        // The search covers every table in the owning database, not just the given table, because
        // foreign keys and indices share one namespace across it.
        DatabaseDefinition databaseDefinition = namesTableDefinition.getDatabaseDefinition();
        for(TableDefinition table : databaseDefinition.getTables())
        {
            // Within each table, foreign keys are searched before indices. Tables are visited in
            // the order getTables returns them, so the first match found decides which message is
            // thrown.
            for(ForeignKeyImpl key : table.getForeignKeyConstraints())
                if(key.getName().equalsIgnoreCase(name))
                    throw new RuntimeValidationException("'"+name+"' (in table "+namesTableDefinition.getName()+") is already in use by a foreign key in table ("+table.getName()+")", ErrorCode.AlreadyInUse);

            for(IndexDefinition index : table.getIndices())
                if(index.getName().equalsIgnoreCase(name))
                    throw new RuntimeValidationException("'"+name+"' (in table "+namesTableDefinition.getName()+") is already in use by an index in table ("+table.getName()+")", ErrorCode.AlreadyInUse);
        }
    }

    /**
     * Index names follow the same steps as foreign-key names, including the clash check against
     * both foreign keys and indices.
     */
    public static void validateIndexName(String roughName, TableDefinition tableDefinition)
    {
        BridgeValidator.ValidatedThing thing = BridgeValidator.ValidatedThing.IndexName;

        validateBasics(roughName, thing);

        validateLength(roughName, thing, MAXIMUM_CONSTRAINTS_NAME_LENGTH);
        validateUniqueConstraintsName(roughName, tableDefinition);
    }

    private static boolean isODBCReservedWord(String roughName)
    {
        // Lower-casing makes the lookup case-insensitive: "SELECT", "Select" and "select" all
        // match the stored "select".
        roughName = roughName.toLowerCase();

        return odbcReservedWords.contains(roughName);
    }

    /**
     * This takes the minimum over all database types. For example, limits of 30 and 64 give 30.
     * With no types at all, the loop never runs and the result stays Integer.MAX_VALUE, so the
     * length check would reject nothing.
     */
    private static int determineMaximumConstraintsNameLength()
    {
        int minimum = Integer.MAX_VALUE;
        for(DatabaseType type : DatabaseType.values())
        {
            BridgeValidator bridgeValidator = DatabaseFactory.forType(type).getBridgeValidator();
            // This is called during static initialization, so each database type's validator is
            // created or fetched through DatabaseFactory when NameValidator first loads.
            minimum = Math.min(minimum, bridgeValidator.getMaximumConstraintsNameLength());
        }
        return minimum;
    }

    private static Set<String> generateODBCReserveredWords()
    {
        // The set is built once and is only read afterwards, through isODBCReservedWord.
        Set<String> odbcReservedWords = new HashSet<String>();
        
        odbcReservedWords.add("absolute");
        odbcReservedWords.add("action");
        odbcReservedWords.add("ada");
        odbcReservedWords.add("add");
        odbcReservedWords.add("all");
        odbcReservedWords.add("allocate");
        odbcReservedWords.add("alter");
        odbcReservedWords.add("and");
        odbcReservedWords.add("any");
        odbcReservedWords.add("are");
        odbcReservedWords.add("as");
        odbcReservedWords.add("asc");
        odbcReservedWords.add("assertion");
        odbcReservedWords.add("at");
        odbcReservedWords.add("authorization");
        odbcReservedWords.add("avg");
        odbcReservedWords.add("begin");
        odbcReservedWords.add("between");
        odbcReservedWords.add("bit");
        odbcReservedWords.add("bit_length");
        odbcReservedWords.add("both");
        odbcReservedWords.add("by");
        odbcReservedWords.add("cascade");
        odbcReservedWords.add("cascaded");
        odbcReservedWords.add("case");
        odbcReservedWords.add("cast");
        odbcReservedWords.add("catalog");
        odbcReservedWords.add("char");
        odbcReservedWords.add("char_length");
        odbcReservedWords.add("character");
        odbcReservedWords.add("character_length");
        odbcReservedWords.add("check");
        odbcReservedWords.add("close");
        odbcReservedWords.add("coalesce");
        odbcReservedWords.add("collate");
        odbcReservedWords.add("collation");
        odbcReservedWords.add("column");
        odbcReservedWords.add("commit");
        odbcReservedWords.add("connect");
        odbcReservedWords.add("connection");
        odbcReservedWords.add("constraint");
        odbcReservedWords.add("constraints");
        odbcReservedWords.add("continue");
        odbcReservedWords.add("convert");
        odbcReservedWords.add("corresponding");
        odbcReservedWords.add("count");
        odbcReservedWords.add("create");
        odbcReservedWords.add("cross");
        odbcReservedWords.add("current");
        odbcReservedWords.add("current_date");
        odbcReservedWords.add("current_time");
        odbcReservedWords.add("current_timestamp");
        odbcReservedWords.add("current_user");
        odbcReservedWords.add("cursor");
        odbcReservedWords.add("date");
        odbcReservedWords.add("day");
        odbcReservedWords.add("deallocate");
        odbcReservedWords.add("dec");
        odbcReservedWords.add("decimal");
        odbcReservedWords.add("declare");
        odbcReservedWords.add("default");
        odbcReservedWords.add("deferrable");
        odbcReservedWords.add("deferred");
        odbcReservedWords.add("delete");
        odbcReservedWords.add("desc");
        odbcReservedWords.add("describe");
        odbcReservedWords.add("descriptor");
        odbcReservedWords.add("diagnostics");
        odbcReservedWords.add("disconnect");
        odbcReservedWords.add("distinct");
        odbcReservedWords.add("domain");
        odbcReservedWords.add("double");
        odbcReservedWords.add("drop");
        odbcReservedWords.add("else");
        odbcReservedWords.add("end");
        odbcReservedWords.add("end-exec");
        odbcReservedWords.add("escape");
        odbcReservedWords.add("except");
        odbcReservedWords.add("exception");
        odbcReservedWords.add("exec");
        odbcReservedWords.add("execute");
        odbcReservedWords.add("exists");
        odbcReservedWords.add("external");
        odbcReservedWords.add("extract");
        odbcReservedWords.add("false");
        odbcReservedWords.add("fetch");
        odbcReservedWords.add("first");
        odbcReservedWords.add("float");
        odbcReservedWords.add("for");
        odbcReservedWords.add("foreign");
        odbcReservedWords.add("fortran");
        odbcReservedWords.add("found");
        odbcReservedWords.add("from");
        odbcReservedWords.add("full");
        odbcReservedWords.add("get");
        odbcReservedWords.add("global");
        odbcReservedWords.add("go");
        odbcReservedWords.add("goto");
        odbcReservedWords.add("grant");
        odbcReservedWords.add("group");
        odbcReservedWords.add("having");
        odbcReservedWords.add("hour");
        odbcReservedWords.add("identity");
        odbcReservedWords.add("immediate");
        odbcReservedWords.add("in");
        odbcReservedWords.add("include");
        odbcReservedWords.add("index");
        odbcReservedWords.add("indicator");
        odbcReservedWords.add("initially");
        odbcReservedWords.add("inner");
        odbcReservedWords.add("input");
        odbcReservedWords.add("insensitive");
        odbcReservedWords.add("insert");
        odbcReservedWords.add("int");
        odbcReservedWords.add("integer");
        odbcReservedWords.add("intersect");
        odbcReservedWords.add("interval");
        odbcReservedWords.add("into");
        odbcReservedWords.add("is");
        odbcReservedWords.add("isolation");
        odbcReservedWords.add("join");
        odbcReservedWords.add("key");
        odbcReservedWords.add("language");
        odbcReservedWords.add("last");
        odbcReservedWords.add("leading");
        odbcReservedWords.add("left");
        odbcReservedWords.add("level");
        odbcReservedWords.add("like");
        odbcReservedWords.add("local");
        odbcReservedWords.add("lower");
        odbcReservedWords.add("match");
        odbcReservedWords.add("max");
        odbcReservedWords.add("min");
        odbcReservedWords.add("minute");
        odbcReservedWords.add("module");
        odbcReservedWords.add("month");
        odbcReservedWords.add("names");
        odbcReservedWords.add("national");
        odbcReservedWords.add("natural");
        odbcReservedWords.add("nchar");
        odbcReservedWords.add("next");
        odbcReservedWords.add("no");
        odbcReservedWords.add("none");
        odbcReservedWords.add("not");
        odbcReservedWords.add("null");
        odbcReservedWords.add("nullif");
        odbcReservedWords.add("numeric");
        odbcReservedWords.add("octet_length");
        odbcReservedWords.add("of");
        odbcReservedWords.add("on");
        odbcReservedWords.add("only");
        odbcReservedWords.add("open");
        odbcReservedWords.add("option");
        odbcReservedWords.add("or");
        odbcReservedWords.add("order");
        odbcReservedWords.add("outer");
        odbcReservedWords.add("output");
        odbcReservedWords.add("overlaps");
        odbcReservedWords.add("pad");
        odbcReservedWords.add("partial");
        odbcReservedWords.add("pascal");
        odbcReservedWords.add("position");
        odbcReservedWords.add("precision");
        odbcReservedWords.add("prepare");
        odbcReservedWords.add("preserve");
        odbcReservedWords.add("primary");
        odbcReservedWords.add("prior");
        odbcReservedWords.add("privileges");
        odbcReservedWords.add("procedure");
        odbcReservedWords.add("public");
        odbcReservedWords.add("read");
        odbcReservedWords.add("real");
        odbcReservedWords.add("references");
        odbcReservedWords.add("relative");
        odbcReservedWords.add("restrict");
        odbcReservedWords.add("revoke");
        odbcReservedWords.add("right");
        odbcReservedWords.add("rollback");
        odbcReservedWords.add("rows");
        odbcReservedWords.add("schema");
        odbcReservedWords.add("scroll");
        odbcReservedWords.add("second");
        odbcReservedWords.add("section");
        odbcReservedWords.add("select");
        odbcReservedWords.add("session");
        odbcReservedWords.add("session_user");
        odbcReservedWords.add("set");
        odbcReservedWords.add("size");
        odbcReservedWords.add("smallint");
        odbcReservedWords.add("some");
        odbcReservedWords.add("space");
        odbcReservedWords.add("sql");
        odbcReservedWords.add("sqlca");
        odbcReservedWords.add("sqlcode");
        odbcReservedWords.add("sqlerror");
        odbcReservedWords.add("sqlstate");
        odbcReservedWords.add("sqlwarning");
        odbcReservedWords.add("substring");
        odbcReservedWords.add("sum");
        odbcReservedWords.add("system_user");
        odbcReservedWords.add("table");
        odbcReservedWords.add("temporary");
        odbcReservedWords.add("then");
        odbcReservedWords.add("time");
        odbcReservedWords.add("timestamp");
        odbcReservedWords.add("timezone_hour");
        odbcReservedWords.add("timezone_minute");
        odbcReservedWords.add("to");
        odbcReservedWords.add("trailing");
        odbcReservedWords.add("transaction");
        odbcReservedWords.add("translate");
        odbcReservedWords.add("translation");
        odbcReservedWords.add("trim");
        odbcReservedWords.add("true");
        odbcReservedWords.add("union");
        odbcReservedWords.add("unique");
        odbcReservedWords.add("unknown");
        odbcReservedWords.add("update");
        odbcReservedWords.add("upper");
        odbcReservedWords.add("usage");
        odbcReservedWords.add("user");
        odbcReservedWords.add("using");
        odbcReservedWords.add("value");
        odbcReservedWords.add("values");
        odbcReservedWords.add("varchar");
        odbcReservedWords.add("varying");
        odbcReservedWords.add("view");
        odbcReservedWords.add("when");
        odbcReservedWords.add("whenever");
        odbcReservedWords.add("where");
        odbcReservedWords.add("with");
        odbcReservedWords.add("work");
        odbcReservedWords.add("write");
        odbcReservedWords.add("year");
        odbcReservedWords.add("zone");
        
        return odbcReservedWords;
    }
}
