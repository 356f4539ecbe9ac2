/*
 * Rejects identifiers that match a fixed set of reserved words and reports a limit of 64
 * characters for table, column and constraint names. validate lowercases the name and checks it
 * against a static set that every instance shares. The set is built on the first validate call and
 * reused for all later calls. A match throws BridgeValidatorException. Names are not
 * length-checked here; the limits are only returned through the getters for callers to apply.
 */
package com.callazo.green.xdatabase.impl.bridge;

import java.util.HashSet;
import java.util.Set;

public class MySQLBridgeValidator implements BridgeValidator
{

    /**
     * Builds the set if needed, then rejects only exact whole-name matches after lowercasing.
     * 'Order' fails because order is listed, while 'orders' passes because it is not. A null name
     * throws NullPointerException from toLowerCase.
     */
    @Override
    public void validate(String name, ValidatedThing validatedThing) throws BridgeValidatorException {
        buildReservedWords();

        // The reassigned parameter is what goes into the message, so callers see the lowercased
        // form of the rejected name.
        name = name.toLowerCase(); // reserved words list is all lower case

        if (reservedWords.contains(name))
            throw new BridgeValidatorException("'" + name + "' is a reserved word");
    }

    /**
     * The three limits hold the same value but are separate constants, so one can be changed
     * without touching the others.
     */
    @Override
    public int getMaximumTableNameLength() {
        return MAXIMUM_TABLE_NAME_LENGTH;
    }

    @Override
    public int getMaximumColumnNameLength() {
        return MAXIMUM_COLUMN_NAME_LENGTH;
    }

    @Override
    public int getMaximumConstraintsNameLength() {
        return MAXIMUM_CONSTRAINTS_NAME_LENGTH;
    }

    /**
     * Null until the first build; a non-null value is the only signal that the words are loaded.
     */
    private static Set<String> reservedWords = null;
    /**
     * Lengths in characters, returned unchanged by the three getters.
     */
    private static final int MAXIMUM_TABLE_NAME_LENGTH = 64;
    private static final int MAXIMUM_COLUMN_NAME_LENGTH = 64;
    private static final int MAXIMUM_CONSTRAINTS_NAME_LENGTH = 64;

    /**
     * Assigns the empty set to the field first and then fills it in place. Once the field is set,
     * later calls return at once, so the adds below run at most once per loaded class.
     */
    private void buildReservedWords()
    {
        if (reservedWords != null)
            return;

        reservedWords = new HashSet<>();

        // Entries must be lowercase to match the lowercased name. Their order is only for reading,
        // since HashSet ignores it.
        reservedWords.add("add");
        reservedWords.add("all");
        reservedWords.add("alter");
        reservedWords.add("analyze");
        reservedWords.add("and");
        reservedWords.add("as");
        reservedWords.add("asc");
        reservedWords.add("asensitive");
        reservedWords.add("before");
        reservedWords.add("between");
        reservedWords.add("bigint");
        reservedWords.add("binary");
        reservedWords.add("blob");
        reservedWords.add("both");
        reservedWords.add("by");
        reservedWords.add("call");
        reservedWords.add("cascade");
        reservedWords.add("case");
        reservedWords.add("change");
        reservedWords.add("char");
        reservedWords.add("character");
        reservedWords.add("check");
        reservedWords.add("collate");
        reservedWords.add("column");
        reservedWords.add("condition");
        reservedWords.add("constraint");
        reservedWords.add("continue");
        reservedWords.add("convert");
        reservedWords.add("create");
        reservedWords.add("cross");
        reservedWords.add("current_date");
        reservedWords.add("current_time");
        reservedWords.add("current_timestamp");
        reservedWords.add("current_user");
        reservedWords.add("cursor");
        reservedWords.add("database");
        reservedWords.add("databases");
        // Compound interval units such as day_hour are single tokens with underscores. The set
        // blocks only that exact spelling, so day or hour alone still pass.
        reservedWords.add("day_hour");
        reservedWords.add("day_microsecond");
        reservedWords.add("day_minute");
        reservedWords.add("day_second");
        reservedWords.add("dec");
        reservedWords.add("decimal");
        reservedWords.add("declare");
        reservedWords.add("default");
        reservedWords.add("delayed");
        reservedWords.add("delete");
        reservedWords.add("desc");
        reservedWords.add("describe");
        reservedWords.add("deterministic");
        reservedWords.add("distinct");
        reservedWords.add("distinctrow");
        reservedWords.add("div");
        reservedWords.add("double");
        reservedWords.add("drop");
        reservedWords.add("dual");
        reservedWords.add("each");
        reservedWords.add("else");
        reservedWords.add("elseif");
        reservedWords.add("enclosed");
        reservedWords.add("escaped");
        reservedWords.add("exists");
        reservedWords.add("exit");
        reservedWords.add("explain");
        reservedWords.add("false");
        reservedWords.add("fetch");
        reservedWords.add("float");
        reservedWords.add("float4");
        reservedWords.add("float8");
        reservedWords.add("for");
        reservedWords.add("force");
        reservedWords.add("foreign");
        reservedWords.add("from");
        reservedWords.add("fulltext");
        reservedWords.add("grant");
        reservedWords.add("group");
        reservedWords.add("having");
        reservedWords.add("high_priority");
        reservedWords.add("hour_microsecond");
        reservedWords.add("hour_minute");
        reservedWords.add("hour_second");
        // Short words such as if, in, is and on are blocked only as complete names; names like
        // info, ifx or island are accepted.
        reservedWords.add("if");
        reservedWords.add("ignore");
        reservedWords.add("in");
        reservedWords.add("index");
        reservedWords.add("infile");
        reservedWords.add("inner");
        reservedWords.add("inout");
        reservedWords.add("insensitive");
        reservedWords.add("insert");
        reservedWords.add("int");
        // Type synonyms are listed one by one (int1, int2, int3, int4 and int8, then float4 and
        // float8) because the lookup does no prefix or pattern matching.
        reservedWords.add("int1");
        reservedWords.add("int2");
        reservedWords.add("int3");
        reservedWords.add("int4");
        reservedWords.add("int8");
        reservedWords.add("integer");
        reservedWords.add("interval");
        reservedWords.add("into");
        reservedWords.add("is");
        reservedWords.add("iterate");
        reservedWords.add("join");
        reservedWords.add("key");
        reservedWords.add("keys");
        reservedWords.add("kill");
        reservedWords.add("leading");
        reservedWords.add("leave");
        reservedWords.add("left");
        reservedWords.add("like");
        reservedWords.add("limit");
        reservedWords.add("lines");
        reservedWords.add("load");
        reservedWords.add("localtime");
        reservedWords.add("localtimestamp");
        reservedWords.add("lock");
        reservedWords.add("long");
        reservedWords.add("longblob");
        reservedWords.add("longtext");
        reservedWords.add("loop");
        reservedWords.add("low_priority");
        reservedWords.add("match");
        reservedWords.add("mediumblob");
        reservedWords.add("mediumint");
        reservedWords.add("mediumtext");
        reservedWords.add("middleint");
        reservedWords.add("minute_microsecond");
        reservedWords.add("minute_second");
        reservedWords.add("mod");
        reservedWords.add("modifies");
        reservedWords.add("natural");
        reservedWords.add("not");
        reservedWords.add("no_write_to_binlog");
        // null, true and false are rejected too, so a column named Null or False fails validation.
        reservedWords.add("null");
        reservedWords.add("numeric");
        reservedWords.add("on");
        reservedWords.add("optimize");
        reservedWords.add("option");
        reservedWords.add("optionally");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("out");
        reservedWords.add("outer");
        reservedWords.add("outfile");
        reservedWords.add("precision");
        reservedWords.add("primary");
        reservedWords.add("procedure");
        reservedWords.add("purge");
        reservedWords.add("read");
        reservedWords.add("reads");
        reservedWords.add("real");
        reservedWords.add("references");
        reservedWords.add("regexp");
        reservedWords.add("release");
        reservedWords.add("rename");
        reservedWords.add("repeat");
        reservedWords.add("replace");
        reservedWords.add("require");
        reservedWords.add("restrict");
        reservedWords.add("return");
        reservedWords.add("revoke");
        reservedWords.add("right");
        reservedWords.add("rlike");
        reservedWords.add("schema");
        reservedWords.add("schemas");
        reservedWords.add("second_microsecond");
        reservedWords.add("select");
        reservedWords.add("sensitive");
        reservedWords.add("separator");
        reservedWords.add("set");
        reservedWords.add("show");
        reservedWords.add("smallint");
        reservedWords.add("soname");
        reservedWords.add("spatial");
        reservedWords.add("specific");
        reservedWords.add("sql");
        reservedWords.add("sqlexception");
        reservedWords.add("sqlstate");
        reservedWords.add("sqlwarning");
        // Words that start with sql_ are separate entries; sql alone is listed as well, and each
        // form must appear on its own to be blocked.
        reservedWords.add("sql_big_result");
        reservedWords.add("sql_calc_found_rows");
        reservedWords.add("sql_small_result");
        reservedWords.add("ssl");
        reservedWords.add("starting");
        reservedWords.add("straight_join");
        reservedWords.add("table");
        reservedWords.add("terminated");
        reservedWords.add("then");
        reservedWords.add("tinyblob");
        reservedWords.add("tinyint");
        reservedWords.add("tinytext");
        reservedWords.add("to");
        reservedWords.add("trailing");
        reservedWords.add("trigger");
        reservedWords.add("true");
        reservedWords.add("undo");
        reservedWords.add("union");
        reservedWords.add("unique");
        reservedWords.add("unlock");
        reservedWords.add("unsigned");
        reservedWords.add("update");
        reservedWords.add("usage");
        reservedWords.add("use");
        reservedWords.add("using");
        reservedWords.add("utc_date");
        reservedWords.add("utc_time");
        reservedWords.add("utc_timestamp");
        reservedWords.add("values");
        reservedWords.add("varbinary");
        reservedWords.add("varchar");
        reservedWords.add("varcharacter");
        reservedWords.add("varying");
        reservedWords.add("when");
        reservedWords.add("where");
        reservedWords.add("while");
        reservedWords.add("with");
        reservedWords.add("write");
        reservedWords.add("xor");
        reservedWords.add("year_month");
        reservedWords.add("zerofill");

        // Most words in this second block were already added above, and HashSet.add ignores them.
        // The only new entries it contributes are connection, goto, label and upgrade.
        reservedWords.add("asensitive");
        reservedWords.add("call");
        reservedWords.add("condition");
        // connection is not in the first block, so this add is what makes a name like Connection
        // fail.
        reservedWords.add("connection");
        reservedWords.add("continue");
        reservedWords.add("cursor");
        reservedWords.add("declare");
        reservedWords.add("deterministic");
        reservedWords.add("each");
        reservedWords.add("elseif");
        reservedWords.add("exit");
        reservedWords.add("fetch");
        reservedWords.add("goto");
        reservedWords.add("inout");
        reservedWords.add("insensitive");
        reservedWords.add("iterate");
        reservedWords.add("label");
        reservedWords.add("leave");
        reservedWords.add("loop");
        reservedWords.add("modifies");
        reservedWords.add("out");
        reservedWords.add("reads");
        reservedWords.add("release");
        reservedWords.add("repeat");
        reservedWords.add("return");
        reservedWords.add("schema");
        reservedWords.add("schemas");
        reservedWords.add("sensitive");
        reservedWords.add("specific");
        reservedWords.add("sql");
        reservedWords.add("sqlexception");
        reservedWords.add("sqlstate");
        reservedWords.add("sqlwarning");
        reservedWords.add("trigger");
        reservedWords.add("undo");
        // upgrade is the last of the four words this block adds beyond the first list; the lines
        // around it change nothing in the set.
        reservedWords.add("upgrade");
        reservedWords.add("while");
    }

}
