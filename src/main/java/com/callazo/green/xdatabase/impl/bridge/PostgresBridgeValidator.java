/*
 * Rejects identifiers that exactly match a fixed list of SQL and PostgreSQL keywords, and reports
 * fixed maximum lengths for table, column and constraint names. validate lowercases the given name
 * and looks it up in a static set. buildReservedWords fills that set on the first call, and every
 * later call reuses it, so all instances share one set. A match ends validation with
 * BridgeValidatorException; otherwise the method returns normally. The three length getters only
 * return constants, and validate does not compare the name against them.
 */
package com.callazo.green.xdatabase.impl.bridge;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no instance state. Everything it uses is static, so any number of instances behave the
 * same and share the one keyword set once it is built.
 */
public class PostgresBridgeValidator implements BridgeValidator
{
    /**
     * Stays null until the first validate call. buildReservedWords treats null as "not built yet",
     * so giving this field a value anywhere earlier would make it skip the filling step and leave
     * validate checking an empty or partial list.
     */
    private static Set<String> reservedWords = null;
    /**
     * Reported as 63 by getMaximumTableNameLength. Nothing in this class measures a name against
     * it; enforcement is up to whoever reads the getter.
     */
    private static final int MAXIMUM_TABLE_NAME_LENGTH = 63;
    /**
     * Reported as 63 by getMaximumColumnNameLength. Like the table limit, it is only returned and
     * never checked here.
     */
    private static final int MAXIMUM_COLUMN_NAME_LENGTH = 63;
    /**
     * Reported as 63 by getMaximumConstraintsNameLength. Changing any of these three constants
     * changes only what the matching getter returns.
     */
    private static final int MAXIMUM_CONSTRAINTS_NAME_LENGTH = 63;

    /**
     * Checks only whether the whole name, once lowercased, is one of the listed words. The same
     * list applies whatever kind of thing is being named, so tables, columns and constraints are
     * judged alike. Length and character rules are not checked here.
     */
    @Override
    public void validate(String name, ValidatedThing thing) throws BridgeValidatorException
    {
        // Must run before the lookup below. On the first call it fills the shared set; on later
        // calls it returns at once, so calling it on every validation costs only a null check.
        buildReservedWords();
        // Every stored word is lowercase, so this step makes the check case-insensitive: SELECT,
        // Select and select all become select. A null name throws NullPointerException here. The
        // no-argument toLowerCase uses the JVM default locale, so the lowercased form can depend
        // on that setting. Nothing is trimmed, so a name with a leading or trailing space does not
        // match any entry.
        name = name.toLowerCase();
        // This is an exact whole-string lookup. validate("Order", t) lowercases to "order", finds
        // it and throws with the message 'order' is a reserved word, which shows the lowercased
        // form. validate("order_id", t) finds no entry and returns normally, and so does an empty
        // name.
        if (reservedWords.contains(name))
            throw new BridgeValidatorException("'" + name + "' is a reserved word");
    }

    /**
     * Returns the constant 63 on every call, with no dependence on the reserved-word set or on
     * whether validate has run.
     */
    @Override
    public int getMaximumTableNameLength()
    {
        return MAXIMUM_TABLE_NAME_LENGTH;
    }

    /**
     * Returns the constant 63. Callers that build column names must apply this limit themselves,
     * because validate never does.
     */
    @Override
    public int getMaximumColumnNameLength()
    {
        return MAXIMUM_COLUMN_NAME_LENGTH;
    }

    /**
     * Returns the constant 63 for constraint names, the same value as the table and column limits.
     */
    @Override
    public int getMaximumConstraintsNameLength()
    {
        return MAXIMUM_CONSTRAINTS_NAME_LENGTH;
    }

    /**
     * Fills the static set once. Entries must be written in lowercase, because validate lowercases
     * the input before the lookup; an entry with any uppercase letter could never match. Adding a
     * word that is already present leaves the set unchanged, since HashSet ignores duplicates.
     */
    private void buildReservedWords()
    {
        // A non-null set means an earlier call has already built the list, whichever instance made
        // that call.
        if (reservedWords != null)
            return;

        // Replaces the null marker with a new set. From here on, the null check above returns
        // early on every later call.
        reservedWords = new HashSet<String>();

        // The words below are in alphabetical order only for readability; the lookup does not
        // depend on order. Membership is all that counts: any name equal to one of these strings
        // after lowercasing is refused.
        reservedWords.add("abort");
        reservedWords.add("abs");
        reservedWords.add("absolute");
        reservedWords.add("access");
        reservedWords.add("action");
        reservedWords.add("ada");
        reservedWords.add("add");
        reservedWords.add("admin");
        reservedWords.add("after");
        reservedWords.add("aggregate");
        reservedWords.add("alias");
        reservedWords.add("all");
        reservedWords.add("allocate");
        reservedWords.add("alter");
        reservedWords.add("analyse");
        reservedWords.add("analyze");
        reservedWords.add("and");
        reservedWords.add("any");
        reservedWords.add("are");
        reservedWords.add("array");
        reservedWords.add("as");
        reservedWords.add("asc");
        reservedWords.add("asensitive");
        reservedWords.add("assertion");
        reservedWords.add("assignment");
        reservedWords.add("asymmetric");
        reservedWords.add("at");
        reservedWords.add("atomic");
        reservedWords.add("authorization");
        reservedWords.add("avg");
        reservedWords.add("backward");
        reservedWords.add("before");
        reservedWords.add("begin");
        reservedWords.add("between");
        reservedWords.add("bigint");
        reservedWords.add("binary");
        reservedWords.add("bit");
        // Entries with underscores are also matched as whole strings, so bit_length is refused
        // while bit_len passes.
        reservedWords.add("bit_length");
        reservedWords.add("bitvar");
        reservedWords.add("blob");
        reservedWords.add("boolean");
        reservedWords.add("both");
        reservedWords.add("breadth");
        reservedWords.add("by");
        // Single-letter names such as c (and g, k and m further down) are in the set, so a column
        // called C or c is refused, while other single letters such as x pass.
        reservedWords.add("c");
        reservedWords.add("cache");
        reservedWords.add("call");
        reservedWords.add("called");
        reservedWords.add("cardinality");
        reservedWords.add("cascade");
        reservedWords.add("cascaded");
        reservedWords.add("case");
        reservedWords.add("cast");
        reservedWords.add("catalog");
        reservedWords.add("catalog_name");
        reservedWords.add("chain");
        reservedWords.add("char");
        reservedWords.add("char_length");
        reservedWords.add("character");
        reservedWords.add("character_length");
        reservedWords.add("character_set_catalog");
        reservedWords.add("character_set_name");
        reservedWords.add("character_set_schema");
        reservedWords.add("characteristics");
        reservedWords.add("check");
        reservedWords.add("checked");
        reservedWords.add("checkpoint");
        reservedWords.add("class");
        reservedWords.add("class_origin");
        reservedWords.add("clob");
        reservedWords.add("close");
        reservedWords.add("cluster");
        reservedWords.add("coalesce");
        reservedWords.add("cobol");
        reservedWords.add("collate");
        reservedWords.add("collation");
        reservedWords.add("collation_catalog");
        reservedWords.add("collation_name");
        reservedWords.add("collation_schema");
        reservedWords.add("column");
        reservedWords.add("column_name");
        reservedWords.add("command_function");
        reservedWords.add("command_function_code");
        reservedWords.add("comment");
        reservedWords.add("commit");
        reservedWords.add("committed");
        reservedWords.add("completion");
        reservedWords.add("condition_number");
        reservedWords.add("connect");
        reservedWords.add("connection");
        reservedWords.add("connection_name");
        reservedWords.add("constraint");
        reservedWords.add("constraint_catalog");
        reservedWords.add("constraint_name");
        reservedWords.add("constraint_schema");
        reservedWords.add("constraints");
        reservedWords.add("constructor");
        reservedWords.add("contains");
        reservedWords.add("continue");
        reservedWords.add("conversion");
        reservedWords.add("convert");
        reservedWords.add("copy");
        reservedWords.add("corresponding");
        // Aggregate names such as count, avg, max, min and sum are listed, so a column named Count
        // is refused. A name such as item_count passes because matching is exact.
        reservedWords.add("count");
        reservedWords.add("create");
        reservedWords.add("createdb");
        reservedWords.add("createuser");
        reservedWords.add("cross");
        reservedWords.add("cube");
        reservedWords.add("current");
        reservedWords.add("current_date");
        reservedWords.add("current_path");
        reservedWords.add("current_role");
        reservedWords.add("current_time");
        reservedWords.add("current_timestamp");
        reservedWords.add("current_user");
        reservedWords.add("cursor");
        reservedWords.add("cursor_name");
        reservedWords.add("cycle");
        reservedWords.add("data");
        reservedWords.add("database");
        // Type names such as date, time, timestamp, integer and varchar are refused as identifiers
        // too, so a column called Date fails validation.
        reservedWords.add("date");
        reservedWords.add("datetime_interval_code");
        reservedWords.add("datetime_interval_precision");
        reservedWords.add("day");
        reservedWords.add("deallocate");
        reservedWords.add("dec");
        reservedWords.add("decimal");
        reservedWords.add("declare");
        reservedWords.add("default");
        reservedWords.add("deferrable");
        reservedWords.add("deferred");
        reservedWords.add("defined");
        reservedWords.add("definer");
        reservedWords.add("delete");
        reservedWords.add("delimiter");
        reservedWords.add("delimiters");
        reservedWords.add("depth");
        reservedWords.add("deref");
        reservedWords.add("desc");
        reservedWords.add("describe");
        reservedWords.add("descriptor");
        reservedWords.add("destroy");
        reservedWords.add("destructor");
        reservedWords.add("deterministic");
        reservedWords.add("diagnostics");
        reservedWords.add("dictionary");
        reservedWords.add("disconnect");
        reservedWords.add("dispatch");
        reservedWords.add("distinct");
        reservedWords.add("do");
        reservedWords.add("domain");
        reservedWords.add("double");
        reservedWords.add("drop");
        reservedWords.add("dynamic");
        reservedWords.add("dynamic_function");
        reservedWords.add("dynamic_function_code");
        reservedWords.add("each");
        reservedWords.add("else");
        reservedWords.add("encoding");
        reservedWords.add("encrypted");
        reservedWords.add("end");
        // This entry contains a hyphen. It matches only a name written exactly as end-exec, in any
        // letter case.
        reservedWords.add("end-exec");
        reservedWords.add("equals");
        reservedWords.add("escape");
        reservedWords.add("every");
        reservedWords.add("except");
        reservedWords.add("exception");
        reservedWords.add("exclusive");
        reservedWords.add("exec");
        reservedWords.add("execute");
        reservedWords.add("existing");
        reservedWords.add("exists");
        reservedWords.add("explain");
        reservedWords.add("external");
        reservedWords.add("extract");
        // false and true are both listed, so a boolean column cannot be named True or False. null
        // is listed separately further down.
        reservedWords.add("false");
        reservedWords.add("fetch");
        reservedWords.add("final");
        reservedWords.add("first");
        reservedWords.add("float");
        reservedWords.add("for");
        reservedWords.add("force");
        reservedWords.add("foreign");
        reservedWords.add("fortran");
        reservedWords.add("forward");
        reservedWords.add("found");
        reservedWords.add("free");
        reservedWords.add("freeze");
        reservedWords.add("from");
        reservedWords.add("full");
        reservedWords.add("function");
        reservedWords.add("g");
        reservedWords.add("general");
        reservedWords.add("generated");
        reservedWords.add("get");
        reservedWords.add("global");
        reservedWords.add("go");
        reservedWords.add("goto");
        reservedWords.add("grant");
        reservedWords.add("granted");
        reservedWords.add("group");
        reservedWords.add("grouping");
        reservedWords.add("handler");
        reservedWords.add("having");
        reservedWords.add("hierarchy");
        reservedWords.add("hold");
        reservedWords.add("host");
        reservedWords.add("hour");
        reservedWords.add("identity");
        reservedWords.add("ignore");
        reservedWords.add("ilike");
        reservedWords.add("immediate");
        reservedWords.add("immutable");
        reservedWords.add("implementation");
        reservedWords.add("implicit");
        reservedWords.add("in");
        reservedWords.add("increment");
        reservedWords.add("index");
        reservedWords.add("indicator");
        reservedWords.add("infix");
        reservedWords.add("inherits");
        reservedWords.add("initialize");
        reservedWords.add("initially");
        reservedWords.add("inner");
        reservedWords.add("inout");
        reservedWords.add("input");
        reservedWords.add("insensitive");
        reservedWords.add("insert");
        reservedWords.add("instance");
        reservedWords.add("instantiable");
        reservedWords.add("instead");
        reservedWords.add("int");
        reservedWords.add("integer");
        reservedWords.add("intersect");
        reservedWords.add("interval");
        reservedWords.add("into");
        reservedWords.add("invoker");
        reservedWords.add("is");
        reservedWords.add("isnull");
        reservedWords.add("isolation");
        reservedWords.add("iterate");
        reservedWords.add("join");
        reservedWords.add("k");
        reservedWords.add("key");
        reservedWords.add("key_member");
        reservedWords.add("key_type");
        reservedWords.add("lancompiler");
        reservedWords.add("language");
        reservedWords.add("large");
        reservedWords.add("last");
        reservedWords.add("lateral");
        reservedWords.add("leading");
        reservedWords.add("left");
        reservedWords.add("length");
        reservedWords.add("less");
        reservedWords.add("level");
        reservedWords.add("like");
        reservedWords.add("limit");
        reservedWords.add("listen");
        reservedWords.add("load");
        reservedWords.add("local");
        reservedWords.add("localtime");
        reservedWords.add("localtimestamp");
        reservedWords.add("location");
        reservedWords.add("locator");
        reservedWords.add("lock");
        reservedWords.add("lower");
        reservedWords.add("m");
        reservedWords.add("map");
        reservedWords.add("match");
        reservedWords.add("max");
        reservedWords.add("maxvalue");
        reservedWords.add("message_length");
        reservedWords.add("message_octet_length");
        reservedWords.add("message_text");
        reservedWords.add("method");
        reservedWords.add("min");
        reservedWords.add("minute");
        reservedWords.add("minvalue");
        reservedWords.add("mod");
        reservedWords.add("mode");
        reservedWords.add("modifies");
        reservedWords.add("modify");
        reservedWords.add("module");
        reservedWords.add("month");
        reservedWords.add("more");
        reservedWords.add("move");
        reservedWords.add("mumps");
        // Both name and names are listed, so a column called Name is refused, while customer_name
        // passes.
        reservedWords.add("name");
        reservedWords.add("names");
        reservedWords.add("national");
        reservedWords.add("natural");
        reservedWords.add("nchar");
        reservedWords.add("nclob");
        reservedWords.add("new");
        reservedWords.add("next");
        reservedWords.add("no");
        reservedWords.add("nocreatedb");
        reservedWords.add("nocreateuser");
        reservedWords.add("none");
        reservedWords.add("not");
        reservedWords.add("nothing");
        reservedWords.add("notify");
        reservedWords.add("notnull");
        reservedWords.add("null");
        reservedWords.add("nullable");
        reservedWords.add("nullif");
        reservedWords.add("number");
        reservedWords.add("numeric");
        reservedWords.add("object");
        reservedWords.add("octet_length");
        reservedWords.add("of");
        reservedWords.add("off");
        reservedWords.add("offset");
        reservedWords.add("oids");
        reservedWords.add("old");
        reservedWords.add("on");
        reservedWords.add("only");
        reservedWords.add("open");
        reservedWords.add("operation");
        reservedWords.add("operator");
        reservedWords.add("option");
        reservedWords.add("options");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("ordinality");
        reservedWords.add("out");
        reservedWords.add("outer");
        reservedWords.add("output");
        reservedWords.add("overlaps");
        reservedWords.add("overlay");
        reservedWords.add("overriding");
        reservedWords.add("owner");
        reservedWords.add("pad");
        reservedWords.add("parameter");
        reservedWords.add("parameter_mode");
        reservedWords.add("parameter_name");
        reservedWords.add("parameter_ordinal_position");
        reservedWords.add("parameter_specific_catalog");
        reservedWords.add("parameter_specific_name");
        reservedWords.add("parameter_specific_schema");
        reservedWords.add("parameters");
        reservedWords.add("partial");
        reservedWords.add("pascal");
        reservedWords.add("password");
        reservedWords.add("path");
        reservedWords.add("pendant");
        reservedWords.add("placing");
        reservedWords.add("pli");
        reservedWords.add("position");
        reservedWords.add("postfix");
        reservedWords.add("precision");
        reservedWords.add("prefix");
        reservedWords.add("preorder");
        reservedWords.add("prepare");
        reservedWords.add("preserve");
        reservedWords.add("primary");
        reservedWords.add("prior");
        reservedWords.add("privileges");
        reservedWords.add("procedural");
        reservedWords.add("procedure");
        // public is listed, so an identifier spelled Public in any case is refused.
        reservedWords.add("public");
        reservedWords.add("read");
        reservedWords.add("reads");
        reservedWords.add("real");
        reservedWords.add("recheck");
        reservedWords.add("recursive");
        reservedWords.add("ref");
        reservedWords.add("references");
        reservedWords.add("referencing");
        reservedWords.add("reindex");
        reservedWords.add("relative");
        reservedWords.add("rename");
        reservedWords.add("repeatable");
        reservedWords.add("replace");
        reservedWords.add("reset");
        reservedWords.add("restrict");
        reservedWords.add("result");
        reservedWords.add("return");
        reservedWords.add("returned_length");
        reservedWords.add("returned_octet_length");
        reservedWords.add("returned_sqlstate");
        reservedWords.add("returns");
        reservedWords.add("revoke");
        reservedWords.add("right");
        reservedWords.add("role");
        reservedWords.add("rollback");
        reservedWords.add("rollup");
        reservedWords.add("routine");
        reservedWords.add("routine_catalog");
        reservedWords.add("routine_name");
        reservedWords.add("routine_schema");
        reservedWords.add("row");
        reservedWords.add("row_count");
        reservedWords.add("rows");
        reservedWords.add("rule");
        reservedWords.add("savepoint");
        reservedWords.add("scale");
        reservedWords.add("schema");
        reservedWords.add("schema_name");
        reservedWords.add("scope");
        reservedWords.add("scroll");
        reservedWords.add("search");
        reservedWords.add("second");
        reservedWords.add("section");
        reservedWords.add("security");
        reservedWords.add("select");
        reservedWords.add("self");
        reservedWords.add("sensitive");
        reservedWords.add("sequence");
        reservedWords.add("serializable");
        reservedWords.add("server_name");
        reservedWords.add("session");
        reservedWords.add("session_user");
        reservedWords.add("set");
        reservedWords.add("setof");
        reservedWords.add("sets");
        reservedWords.add("share");
        reservedWords.add("show");
        reservedWords.add("similar");
        reservedWords.add("simple");
        reservedWords.add("size");
        reservedWords.add("smallint");
        reservedWords.add("some");
        reservedWords.add("source");
        reservedWords.add("space");
        reservedWords.add("specific");
        reservedWords.add("specific_name");
        reservedWords.add("specifictype");
        reservedWords.add("sql");
        reservedWords.add("sqlcode");
        reservedWords.add("sqlerror");
        reservedWords.add("sqlexception");
        reservedWords.add("sqlstate");
        reservedWords.add("sqlwarning");
        reservedWords.add("stable");
        reservedWords.add("start");
        reservedWords.add("state");
        reservedWords.add("statement");
        reservedWords.add("static");
        reservedWords.add("statistics");
        reservedWords.add("stdin");
        reservedWords.add("stdout");
        reservedWords.add("storage");
        reservedWords.add("strict");
        reservedWords.add("structure");
        reservedWords.add("style");
        reservedWords.add("subclass_origin");
        reservedWords.add("sublist");
        reservedWords.add("substring");
        reservedWords.add("sum");
        reservedWords.add("symmetric");
        reservedWords.add("sysid");
        reservedWords.add("system");
        reservedWords.add("system_user");
        reservedWords.add("table");
        reservedWords.add("table_name");
        reservedWords.add("temp");
        reservedWords.add("template");
        reservedWords.add("temporary");
        reservedWords.add("terminate");
        reservedWords.add("than");
        reservedWords.add("then");
        reservedWords.add("time");
        reservedWords.add("timestamp");
        reservedWords.add("timezone_hour");
        reservedWords.add("timezone_minute");
        reservedWords.add("to");
        reservedWords.add("toast");
        reservedWords.add("trailing");
        reservedWords.add("transaction");
        reservedWords.add("transaction_active");
        reservedWords.add("transactions_committed");
        reservedWords.add("transactions_rolled_back");
        reservedWords.add("transform");
        reservedWords.add("transforms");
        reservedWords.add("translate");
        reservedWords.add("translation");
        reservedWords.add("treat");
        reservedWords.add("trigger");
        reservedWords.add("trigger_catalog");
        reservedWords.add("trigger_name");
        reservedWords.add("trigger_schema");
        reservedWords.add("trim");
        reservedWords.add("true");
        reservedWords.add("truncate");
        reservedWords.add("trusted");
        // type is listed here and user further down, so the common column names Type and User both
        // fail validation.
        reservedWords.add("type");
        reservedWords.add("uncommitted");
        reservedWords.add("under");
        reservedWords.add("unencrypted");
        reservedWords.add("union");
        reservedWords.add("unique");
        reservedWords.add("unknown");
        reservedWords.add("unlisten");
        reservedWords.add("unnamed");
        reservedWords.add("unnest");
        reservedWords.add("until");
        reservedWords.add("update");
        reservedWords.add("upper");
        reservedWords.add("usage");
        reservedWords.add("user");
        reservedWords.add("user_defined_type_catalog");
        reservedWords.add("user_defined_type_name");
        reservedWords.add("user_defined_type_schema");
        reservedWords.add("using");
        reservedWords.add("vacuum");
        reservedWords.add("valid");
        reservedWords.add("validator");
        // Both value and values are refused, while a longer name such as value_1 passes.
        reservedWords.add("value");
        reservedWords.add("values");
        reservedWords.add("varchar");
        reservedWords.add("variable");
        reservedWords.add("varying");
        reservedWords.add("verbose");
        reservedWords.add("version");
        reservedWords.add("view");
        reservedWords.add("volatile");
        reservedWords.add("when");
        reservedWords.add("whenever");
        reservedWords.add("where");
        reservedWords.add("with");
        reservedWords.add("without");
        reservedWords.add("work");
        reservedWords.add("write");
        // year is listed along with day, month, hour, minute and second, so columns named after
        // date parts are refused.
        reservedWords.add("year");
        // Words added to this method take effect only when the set is first built. Once
        // reservedWords is non-null, the method returns before reaching any add, so the set does
        // not change again while the class stays loaded.
        reservedWords.add("zone");
    }
}
