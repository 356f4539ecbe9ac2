/*
 * Rejects identifiers that match a fixed list of reserved words and reports a limit of 128
 * characters for table, column and constraint names. validate lowercases the name and looks it up
 * in a static set that every instance shares. The set is filled on the first validate call and
 * reused after that, so nothing is built until a name is first checked. A match throws
 * BridgeValidatorException and any other name returns normally. Length is not checked here; the
 * limits are only returned through the getters for callers to apply.
 */
package com.callazo.green.xdatabase.impl.bridge;

import java.util.HashSet;
import java.util.Set;

public class DerbyBridgeValidator implements BridgeValidator
{

    /**
     * The set is built before the lookup because the static field stays null until the first call.
     * Only whole-name matches are rejected: 'Select' becomes 'select' and throws, while 'selected'
     * or 'select_id' pass. A null name throws NullPointerException from toLowerCase before any
     * lookup happens.
     */
    @Override
    public void validate(String name, ValidatedThing validatedThing) throws BridgeValidatorException {
        buildReservedWords();

        // Because the parameter is reassigned, the exception message shows the lowercased form, so
        // 'Table' is reported as 'table', not as the caller spelled it.
        name = name.toLowerCase(); // reserved words list is all lower case

        if (reservedWords.contains(name))
            throw new BridgeValidatorException("'" + name + "' is a reserved word");
    }

    /**
     * The same 128 is returned for tables, columns and constraints; validate never compares a name
     * against any of these limits.
     */
    @Override
    public int getMaximumTableNameLength() {
        return 128;
    }

    @Override
    public int getMaximumColumnNameLength() {
        return 128;
    }

    @Override
    public int getMaximumConstraintsNameLength() {
        return 128;
    }

    /**
     * Shared by all instances and null until buildReservedWords runs; a non-null value is the only
     * sign that the list has been loaded.
     */
    private static Set<String> reservedWords = null;

    /**
     * The field is assigned an empty set first and then filled in place. Once it is non-null,
     * later calls return at once, so the adds below run at most once per loaded class.
     */
    private void buildReservedWords()
    {
        if (reservedWords != null)
            return;

        reservedWords = new HashSet<>();

        // Every entry must be lowercase because validate compares against the lowercased name, so
        // an entry with a capital letter could never match. The alphabetical order is only for
        // reading, since HashSet ignores order, and adding a word twice leaves the set unchanged.
        reservedWords.add("add");
        reservedWords.add("all");
        reservedWords.add("allocate");
        reservedWords.add("alter");
        reservedWords.add("and");
        reservedWords.add("any");
        reservedWords.add("are");
        reservedWords.add("as");
        reservedWords.add("asc");
        reservedWords.add("assertion");
        reservedWords.add("at");
        reservedWords.add("authorization");
        reservedWords.add("avg");
        reservedWords.add("begin");
        reservedWords.add("between");
        reservedWords.add("bit");
        reservedWords.add("boolean");
        reservedWords.add("both");
        reservedWords.add("by");
        reservedWords.add("call");
        reservedWords.add("cascade");
        reservedWords.add("cascaded");
        reservedWords.add("case");
        reservedWords.add("cast");
        reservedWords.add("char");
        reservedWords.add("character");
        reservedWords.add("check");
        reservedWords.add("close");
        reservedWords.add("collate");
        reservedWords.add("collation");
        reservedWords.add("column");
        reservedWords.add("commit");
        reservedWords.add("connect");
        reservedWords.add("connection");
        reservedWords.add("constraint");
        reservedWords.add("constraints");
        reservedWords.add("continue");
        reservedWords.add("convert");
        reservedWords.add("corresponding");
        reservedWords.add("count");
        reservedWords.add("create");
        reservedWords.add("current");
        // Terms joined by underscores such as current_date block only that exact spelling;
        // current_dates or date alone pass.
        reservedWords.add("current_date");
        reservedWords.add("current_time");
        reservedWords.add("current_timestamp");
        reservedWords.add("current_user");
        reservedWords.add("cursor");
        reservedWords.add("deallocate");
        reservedWords.add("dec");
        reservedWords.add("decimal");
        reservedWords.add("declare");
        reservedWords.add("deferrable");
        reservedWords.add("deferred");
        reservedWords.add("delete");
        reservedWords.add("desc");
        reservedWords.add("describe");
        reservedWords.add("diagnostics");
        reservedWords.add("disconnect");
        reservedWords.add("distinct");
        reservedWords.add("double");
        reservedWords.add("drop");
        reservedWords.add("else");
        reservedWords.add("end");
        reservedWords.add("endexec");
        reservedWords.add("escape");
        reservedWords.add("except");
        reservedWords.add("exception");
        reservedWords.add("exec");
        reservedWords.add("execute");
        reservedWords.add("exists");
        reservedWords.add("explain");
        reservedWords.add("external");
        // false, true and null are rejected as well, so a column named Null or True fails
        // validation.
        reservedWords.add("false");
        reservedWords.add("fetch");
        reservedWords.add("first");
        reservedWords.add("float");
        reservedWords.add("for");
        reservedWords.add("foreign");
        reservedWords.add("found");
        reservedWords.add("from");
        reservedWords.add("full");
        reservedWords.add("function");
        reservedWords.add("get");
        reservedWords.add("get_current_connection");
        reservedWords.add("global");
        reservedWords.add("go");
        reservedWords.add("goto");
        reservedWords.add("grant");
        reservedWords.add("group");
        reservedWords.add("having");
        reservedWords.add("hour");
        reservedWords.add("identity");
        reservedWords.add("immediate");
        // Short words such as in, is, of and on are blocked only as complete names; names like
        // info, issue or offset are accepted.
        reservedWords.add("in");
        reservedWords.add("indicator");
        reservedWords.add("initially");
        reservedWords.add("inner");
        reservedWords.add("inout");
        reservedWords.add("input");
        reservedWords.add("insensitive");
        reservedWords.add("insert");
        reservedWords.add("int");
        reservedWords.add("integer");
        reservedWords.add("intersect");
        reservedWords.add("into");
        reservedWords.add("is");
        reservedWords.add("isolation");
        reservedWords.add("join");
        reservedWords.add("key");
        reservedWords.add("last");
        reservedWords.add("left");
        reservedWords.add("like");
        reservedWords.add("longint");
        reservedWords.add("lower");
        reservedWords.add("ltrim");
        reservedWords.add("match");
        reservedWords.add("max");
        reservedWords.add("min");
        reservedWords.add("minute");
        reservedWords.add("national");
        reservedWords.add("natural");
        reservedWords.add("nchar");
        reservedWords.add("nvarchar");
        reservedWords.add("next");
        reservedWords.add("no");
        reservedWords.add("not");
        reservedWords.add("null");
        reservedWords.add("nullif");
        reservedWords.add("numeric");
        reservedWords.add("of");
        reservedWords.add("on");
        reservedWords.add("only");
        reservedWords.add("open");
        reservedWords.add("option");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("out");
        reservedWords.add("outer");
        reservedWords.add("output");
        reservedWords.add("overlaps");
        reservedWords.add("pad");
        reservedWords.add("partial");
        reservedWords.add("prepare");
        reservedWords.add("preserve");
        reservedWords.add("primary");
        reservedWords.add("prior");
        reservedWords.add("privileges");
        reservedWords.add("procedure");
        reservedWords.add("public");
        reservedWords.add("read");
        reservedWords.add("real");
        reservedWords.add("references");
        reservedWords.add("relative");
        reservedWords.add("restrict");
        reservedWords.add("revoke");
        reservedWords.add("right");
        reservedWords.add("rollback");
        reservedWords.add("rows");
        reservedWords.add("rtrim");
        reservedWords.add("schema");
        reservedWords.add("scroll");
        reservedWords.add("second");
        reservedWords.add("select");
        reservedWords.add("session_user");
        reservedWords.add("set");
        reservedWords.add("smallint");
        reservedWords.add("some");
        reservedWords.add("space");
        reservedWords.add("sql");
        reservedWords.add("sqlcode");
        reservedWords.add("sqlerror");
        reservedWords.add("sqlstate");
        reservedWords.add("substr");
        reservedWords.add("substring");
        reservedWords.add("sum");
        reservedWords.add("system_user");
        reservedWords.add("table");
        reservedWords.add("temporary");
        reservedWords.add("timezone_hour");
        reservedWords.add("timezone_minute");
        reservedWords.add("to");
        reservedWords.add("trailing");
        reservedWords.add("transaction");
        reservedWords.add("translate");
        reservedWords.add("translation");
        reservedWords.add("true");
        reservedWords.add("union");
        reservedWords.add("unique");
        reservedWords.add("unknown");
        reservedWords.add("update");
        reservedWords.add("upper");
        reservedWords.add("user");
        reservedWords.add("using");
        reservedWords.add("values");
        reservedWords.add("varchar");
        reservedWords.add("varying");
        reservedWords.add("view");
        reservedWords.add("whenever");
        reservedWords.add("where");
        reservedWords.add("with");
        reservedWords.add("work");
        reservedWords.add("write");
        // Each xml form is listed separately because there is no prefix matching: xml does not
        // block xmlfoo, and xmlexists would pass if it were not listed itself.
        reservedWords.add("xml");
        reservedWords.add("xmlexists");
        reservedWords.add("xmlparse");
        reservedWords.add("xmlserialize");
        reservedWords.add("year");
    }

}
