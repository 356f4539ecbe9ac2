/*
 * Rejects identifiers that equal a SQL Server reserved word, ignoring case, and reports fixed
 * name-length limits. validate fills a static set on its first call, lowercases the text and
 * throws BridgeValidatorException on an exact match. The ValidatedThing argument is not used, so
 * tables, columns and constraints all get the same word check.
 */
package com.callazo.green.xdatabase.impl.bridge;

import java.util.HashSet;
import java.util.Set;

public class SQLServerBridgeValidator implements BridgeValidator {
    /**
     * The set is static, so every validator instance shares it; it stays null until the first
     * validate call fills it.
     */
    private static Set<String> reservedWords = null;

    @Override
    public void validate(String text, ValidatedThing thing) throws BridgeValidatorException {
        // This must come before the contains check, because the set is null until this call fills
        // it.
        buildReservedWords();

        // The entries are all lowercase, so "SELECT" and "Select" both match "select". Only
        // whole-text matches are rejected: "select_col" passes. The error message shows the
        // lowercased text.
        text = text.toLowerCase();

        if (reservedWords.contains(text)) {
            throw new BridgeValidatorException("'"+text+"' is a reserved word");
        }
    }

    @Override
    public int getMaximumTableNameLength() {
        // 128 - 9 - 3 gives 116, which makes the table limit 12 characters shorter than the column
        // and constraint limits.
        return (128-9-3);
    }

    @Override
    public int getMaximumColumnNameLength() {
        return 128;
    }

    @Override
    public int getMaximumConstraintsNameLength() {
        return 128;
    }

    private void buildReservedWords() {
        // Later calls return here, so the list below is built once for each class load.
        if (reservedWords != null) {
            return;
        }

        reservedWords = new HashSet<String>();

        // Every entry must be lowercase to be matchable, because validate lowercases the text
        // before looking it up.
        reservedWords.add("add");
        reservedWords.add("all");
        reservedWords.add("alter");
        reservedWords.add("and");
        reservedWords.add("any");
        reservedWords.add("as");
        reservedWords.add("asc");
        reservedWords.add("authorization");
        reservedWords.add("backup");
        reservedWords.add("begin");
        reservedWords.add("between");
        reservedWords.add("break");
        reservedWords.add("browse");
        reservedWords.add("bulk");
        reservedWords.add("by");
        reservedWords.add("cascade");
        reservedWords.add("case");
        reservedWords.add("check");
        reservedWords.add("checkpoint");
        reservedWords.add("close");
        reservedWords.add("clustered");
        reservedWords.add("coalesce");
        // SQLServerBridge writes COLLATE into string comparisons, so this word must not be usable
        // as a name.
        reservedWords.add("collate");
        reservedWords.add("column");
        reservedWords.add("commit");
        reservedWords.add("compute");
        reservedWords.add("constraint");
        reservedWords.add("contains");
        reservedWords.add("containstable");
        reservedWords.add("continue");
        reservedWords.add("convert");
        reservedWords.add("create");
        reservedWords.add("cross");
        reservedWords.add("current");
        reservedWords.add("current_date");
        reservedWords.add("current_time");
        reservedWords.add("current_timestamp");
        reservedWords.add("current_user");
        reservedWords.add("cursor");
        reservedWords.add("database");
        reservedWords.add("dbcc");
        reservedWords.add("deallocate");
        reservedWords.add("declare");
        reservedWords.add("default");
        reservedWords.add("delete");
        reservedWords.add("deny");
        reservedWords.add("desc");
        reservedWords.add("disk");
        reservedWords.add("distinct");
        reservedWords.add("distributed");
        reservedWords.add("double");
        reservedWords.add("drop");
        reservedWords.add("dummy");
        reservedWords.add("dump");
        reservedWords.add("else");
        reservedWords.add("end");
        reservedWords.add("errlvl");
        reservedWords.add("escape");
        reservedWords.add("except");
        reservedWords.add("exec");
        reservedWords.add("execute");
        reservedWords.add("exists");
        reservedWords.add("exit");
        reservedWords.add("fetch");
        reservedWords.add("file");
        reservedWords.add("fillfactor");
        reservedWords.add("for");
        reservedWords.add("foreign");
        reservedWords.add("freetext");
        reservedWords.add("freetexttable");
        reservedWords.add("from");
        reservedWords.add("full");
        reservedWords.add("function");
        reservedWords.add("goto");
        reservedWords.add("grant");
        reservedWords.add("group");
        reservedWords.add("having");
        reservedWords.add("holdlock");
        // IDENTITY appears in auto-increment column text, and IDENTITY_INSERT in the statement
        // from getIdentityInsertSQL; both words are blocked as names.
        reservedWords.add("identity");
        reservedWords.add("identity_insert");
        reservedWords.add("identitycol");
        reservedWords.add("if");
        reservedWords.add("in");
        reservedWords.add("index");
        reservedWords.add("inner");
        reservedWords.add("insert");
        reservedWords.add("intersect");
        reservedWords.add("into");
        reservedWords.add("is");
        reservedWords.add("join");
        reservedWords.add("key");
        reservedWords.add("kill");
        reservedWords.add("left");
        reservedWords.add("like");
        reservedWords.add("lineno");
        reservedWords.add("load");
        reservedWords.add("national");
        reservedWords.add("nocheck");
        reservedWords.add("nonclustered");
        reservedWords.add("not");
        reservedWords.add("null");
        reservedWords.add("nullif");
        reservedWords.add("of");
        reservedWords.add("off");
        reservedWords.add("offsets");
        reservedWords.add("on");
        reservedWords.add("open");
        reservedWords.add("opendatasource");
        reservedWords.add("openquery");
        reservedWords.add("openrowset");
        reservedWords.add("openxml");
        reservedWords.add("option");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("outer");
        reservedWords.add("over");
        reservedWords.add("percent");
        reservedWords.add("plan");
        reservedWords.add("precision");
        reservedWords.add("primary");
        reservedWords.add("print");
        reservedWords.add("proc");
        reservedWords.add("procedure");
        reservedWords.add("public");
        reservedWords.add("raiserror");
        reservedWords.add("read");
        reservedWords.add("readtext");
        reservedWords.add("reconfigure");
        reservedWords.add("references");
        reservedWords.add("replication");
        reservedWords.add("restore");
        reservedWords.add("restrict");
        reservedWords.add("return");
        reservedWords.add("revoke");
        reservedWords.add("right");
        reservedWords.add("rollback");
        reservedWords.add("rowcount");
        reservedWords.add("rowguidcol");
        reservedWords.add("rule");
        reservedWords.add("save");
        reservedWords.add("schema");
        reservedWords.add("select");
        reservedWords.add("session_user");
        // SET is the keyword that starts the IDENTITY_INSERT statement built by SQLServerBridge.
        reservedWords.add("set");
        reservedWords.add("setuser");
        reservedWords.add("shutdown");
        reservedWords.add("some");
        reservedWords.add("statistics");
        reservedWords.add("system_user");
        reservedWords.add("table");
        reservedWords.add("textsize");
        reservedWords.add("then");
        reservedWords.add("to");
        reservedWords.add("top");
        reservedWords.add("tran");
        reservedWords.add("transaction");
        reservedWords.add("trigger");
        reservedWords.add("truncate");
        reservedWords.add("tsequal");
        reservedWords.add("union");
        reservedWords.add("unique");
        reservedWords.add("update");
        reservedWords.add("updatetext");
        reservedWords.add("use");
        reservedWords.add("user");
        reservedWords.add("values");
        reservedWords.add("varying");
        reservedWords.add("view");
        reservedWords.add("waitfor");
        reservedWords.add("when");
        reservedWords.add("where");
        reservedWords.add("while");
        reservedWords.add("with");
        // This is the last entry; a word added after it follows the same lowercase rule and is
        // picked up on the first validate call.
        reservedWords.add("writetext");
    }
}
