/*
 * Rejects names Oracle would not accept as table, column or constraint names, and reports the
 * maximum name lengths for each. validate lower-cases the text once, then checks it in order
 * against a fixed set of reserved words, the sys_ prefix and the bin$ prefix, throwing
 * BridgeValidatorException at the first match and returning normally otherwise. The reserved-word
 * set is a static field filled on the first validate call and then shared by all instances.
 */
package com.callazo.green.xdatabase.impl.bridge;

import java.util.HashSet;
import java.util.Set;

public class OracleBridgeValidator implements BridgeValidator {
    /**
     * Stays null until buildReservedWords runs; validate calls that first so the contains check
     * never sees null.
     */
    private static Set<String> reservedWords = null;
    /**
     * Compared against the lower-cased text, so both prefixes must be written here in lower case.
     */
    private static final String SYSTEM_PREFIX = "sys_";
    private static final String BIN_PREFIX = "bin$";
    /**
     * validate does not check length; these limits are only handed out through the getters, with
     * tables allowed 128 characters and columns and constraints 30.
     */
    private final static int MAXIMUM_TABLE_NAME_LENGTH = 128;
    private final static int MAXIMUM_COLUMN_NAME_LENGTH = 30;
    private final static int MAXIMUM_CONSTRAINTS_NAME_LENGTH = 30;

    /**
     * Null text throws NullPointerException from toLowerCase. Reserved-word matching ignores case
     * but needs the whole name: "TABLE" and "Table" are rejected, while "tables" or "my_table"
     * pass. "SYS_Log" passes the reserved check and is then rejected by the sys_ prefix check.
     */
    public void validate(String text, ValidatedThing thing) throws BridgeValidatorException {
        buildReservedWords();
        text = text.toLowerCase();
        // The message quotes the lower-cased form, so "Select" is reported as 'select'.
        if(reservedWords.contains(text)) {
            throw new BridgeValidatorException("'"+text+"' is a reserved word");
        }

        // The prefix messages name the kind of thing being validated, not the rejected text.
        if(text.startsWith(SYSTEM_PREFIX)) {
            throw new BridgeValidatorException("A "+thing+" cannot start with 'sys_'");
        }

        // bin$ is the prefix Oracle gives tables held in its recycle bin.
        if(text.startsWith(BIN_PREFIX)) {
            throw new BridgeValidatorException("A "+thing+" cannot start with 'bin$'");
        }
    }

    public int getMaximumTableNameLength() {
        return MAXIMUM_TABLE_NAME_LENGTH;
    }

    public int getMaximumColumnNameLength() {
        return MAXIMUM_COLUMN_NAME_LENGTH;
    }

    public int getMaximumConstraintsNameLength() {
        return MAXIMUM_CONSTRAINTS_NAME_LENGTH;
    }

    /**
     * Fills the set once; later calls return at the null check. Entries must be lower case because
     * validate compares the lower-cased text.
     */
    private void buildReservedWords() {
        if (reservedWords != null) return;
        reservedWords = new HashSet<String>();
        reservedWords.add("access");
        reservedWords.add("add");
        reservedWords.add("all");
        reservedWords.add("alter");
        reservedWords.add("and");
        reservedWords.add("any");
        reservedWords.add("as");
        reservedWords.add("asc");
        reservedWords.add("audit");
        reservedWords.add("between");
        reservedWords.add("by");
        reservedWords.add("char");
        reservedWords.add("check");
        reservedWords.add("cluster");
        reservedWords.add("column");
        reservedWords.add("comment");
        reservedWords.add("compress");
        reservedWords.add("connect");
        reservedWords.add("create");
        reservedWords.add("current");
        reservedWords.add("date");
        reservedWords.add("decimal");
        reservedWords.add("default");
        reservedWords.add("delete");
        reservedWords.add("desc");
        reservedWords.add("distinct");
        reservedWords.add("drop");
        reservedWords.add("else");
        reservedWords.add("exclusive");
        reservedWords.add("exists");
        reservedWords.add("file");
        reservedWords.add("float");
        reservedWords.add("for");
        reservedWords.add("from");
        reservedWords.add("grant");
        reservedWords.add("group");
        reservedWords.add("having");
        reservedWords.add("identified");
        reservedWords.add("immediate");
        reservedWords.add("in");
        reservedWords.add("increment");
        reservedWords.add("index");
        reservedWords.add("initial");
        reservedWords.add("insert");
        reservedWords.add("integer");
        reservedWords.add("intersect");
        reservedWords.add("into");
        reservedWords.add("is");
        reservedWords.add("level");
        reservedWords.add("like");
        reservedWords.add("lock");
        reservedWords.add("long");
        reservedWords.add("maxextents");
        reservedWords.add("minus");
        reservedWords.add("mlslabel");
        reservedWords.add("mode");
        reservedWords.add("modify");
        reservedWords.add("noaudit");
        reservedWords.add("nocompress");
        reservedWords.add("not");
        reservedWords.add("nowait");
        reservedWords.add("null");
        reservedWords.add("number");
        reservedWords.add("of");
        reservedWords.add("offline");
        reservedWords.add("on");
        reservedWords.add("online");
        reservedWords.add("option");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("pctfree");
        reservedWords.add("prior");
        reservedWords.add("privileges");
        reservedWords.add("public");
        reservedWords.add("raw");
        reservedWords.add("rename");
        reservedWords.add("resource");
        reservedWords.add("revoke");
        reservedWords.add("row");
        reservedWords.add("rowid");
        reservedWords.add("rownum");
        reservedWords.add("rows");
        reservedWords.add("select");
        reservedWords.add("session");
        reservedWords.add("set");
        reservedWords.add("share");
        reservedWords.add("size");
        reservedWords.add("smallint");
        reservedWords.add("start");
        reservedWords.add("successful");
        reservedWords.add("synonym");
        reservedWords.add("sysdate");
        reservedWords.add("table");
        reservedWords.add("then");
        reservedWords.add("to");
        reservedWords.add("trigger");
        reservedWords.add("uid");
        reservedWords.add("union");
        reservedWords.add("unique");
        reservedWords.add("update");
        reservedWords.add("user");
        reservedWords.add("validate");
        reservedWords.add("values");
        reservedWords.add("varchar");
        reservedWords.add("varchar2");
        reservedWords.add("view");
        reservedWords.add("whenever");
        reservedWords.add("where");
        reservedWords.add("with");
    }
}
