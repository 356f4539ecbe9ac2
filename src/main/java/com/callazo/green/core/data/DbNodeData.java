/*
 * Holds one node's fixed fields (type, reference name, flag bits, children categories, sort,
 * value, dbid, parent dbid) and a growable pair of parallel arrays for its other attributes, with
 * typed getters and setters that route each attribute to a field, a flag bit or an array slot.
 * setString updates an existing slot or appends one through addAttribute, and clearing leaves the
 * slot in place with a null value, which the writers, getNodeAttributes and ztest_equals then
 * skip. writeData and readData move the node through a binary stream, and readData also accepts an
 * older layout whose attribute ids are translated by getMapping. writeXmlAttributes writes flags
 * as letters that computeEffectiveFlags parses back. computeOverrides, applyOverrides and the
 * processor methods express a node as its differences from a definition node.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the raw data for a node and allows convenience methods for setting and getting attributes.
 */
public final class DbNodeData implements Cloneable, CoreNodeConstants {
    /**
     * Used only to log rejected flag letters and the IS_INVISIBLE adjustment, and only when its
     * general switch is on.
     */
    private static final CJTrace trace = new CJTrace(DbNodeData.class);

    /**
     * Bit masks that fit the short dbFlags field; setDbFlags sets or clears whatever bits the
     * given mask holds, so these can be passed singly or OR-ed together.
     */
    public static final short HAS_EXTENDED_ATTRIBUTES = 0x0001;
    public static final short IS_XML_ONLY_NODE        = 0x0002;
    public static final short DELETED                 = 0x0004;


    /**
     * The parent node id for this node
     */
    private long parentDbid;

    /**
     * The type of node
     */
    private short nodeType;

    /**
     * The reference name of this node
     */
    private String referenceName;

    /**
     * The flag bits of this node
     */
    private int flags;

    /**
     * The children categories of this node
     */
    private int childrenCats;

    /**
     * The sort number of this node
     */
    private short sort = -1;

    /**
     * The value of this node that can be a reference to a node, text, logic string, etc.
     */
    private String value;

    /**
     * The dbid of this node
     */
    private Long dbidObj;

    /**
     * Internal state
     */
    private short dbFlags;

    /**
     * Array of attribute database ids
     */
    private short[] attrKeys;

    /**
     * Array of string values to be kept in sync with the attribute keys array
     */
    private String[] attrValues;

    /**
     * The next slot in the keys array to be used when adding other attributes
     */
    private int nextSlot;

    /**
     * The initial size of the attribute array
     */
    private static final int initSize = 5;

    /**
     * The number of attribute slots to grow a new array size by
     */
    private static final int growSize = 5;

    /**
     * The total number of adds of new attributes
     */
    public static long numAdds = 0;

    /**
     * The total number of grows of any node attribute array
     */
    public static long numGrows = 0;

    /**
     * The total number of first times of initialization of some attribute array
     */
    public static long numFirsts = 0;

    /**
     * Maps attribute ids of the old persisted format to attribute keys
     */
    private static String[] naKeys;

    /**
     * Returns the attribute key for an attribute id of the old persisted format. The table is built on first use.
     *
     * @param index The old attribute id
     * @return The attribute key for that id, or null if there is none
     */
    static synchronized String getMapping(int index) {
        // The table is filled lazily under the class lock that the static synchronized method
        // takes, so a second caller waits until every entry is in place instead of reading a
        // half-filled array.
        if (naKeys == null) {
            // With 281 entries the highest valid index is 280; indexes with no assignment, such as
            // 14, 23 or 142 to 149, stay null and map to no key, while an index below 0 or above
            // 280 throws ArrayIndexOutOfBoundsException at the return.
            naKeys = new String[281];

            naKeys[1] = "id";
            naKeys[2] = "p-id";
            naKeys[3] = "type";
            naKeys[4] = "ref";
            naKeys[5] = "v";
            naKeys[6] = "s";
            naKeys[7] = "c";
            naKeys[8] = "U";
            naKeys[9] = "D";
            naKeys[10] = "O";
            naKeys[11] = "A";
            naKeys[12] = "R";
            naKeys[13] = "M";
            naKeys[15] = "P";
            naKeys[16] = "B";
            // The mapping is many-to-one: ids 17, 20, 100 and 101 all give "*", and 240 to 249 all
            // give "text", so an old id cannot be recovered from its key.
            naKeys[17] = "*";
            naKeys[18] = "m";
            naKeys[19] = "b";
            naKeys[20] = "*";
            naKeys[21] = "dsp";
            naKeys[22] = "tmpl";
            naKeys[24] = "def";
            naKeys[25] = "dis-def";
            naKeys[26] = "tar";
            naKeys[27] = "tree-type";
            naKeys[28] = "trees";
            naKeys[29] = "actset";
            naKeys[30] = "actdis";
            naKeys[31] = "actdef";
            naKeys[32] = "default";
            naKeys[33] = "graphics";
            naKeys[34] = "properties";
            naKeys[35] = "schedules";
            naKeys[36] = "events";
            naKeys[37] = "trends";
            naKeys[38] = "text";
            naKeys[39] = "expression";
            naKeys[40] = "acc";
            naKeys[41] = "acctyp";
            naKeys[42] = "inum";
            naKeys[43] = "ver";
            naKeys[44] = "pfs";
            naKeys[45] = "sfs";
            naKeys[46] = "ofs";
            naKeys[47] = "netnum";
            naKeys[48] = "mac-address";
            naKeys[49] = "media-type";
            naKeys[50] = "priv-view";
            naKeys[51] = "priv-edit";
            naKeys[52] = "priv-func";
            naKeys[53] = "members";
            naKeys[54] = "logic";
            naKeys[55] = "sccat";
            naKeys[56] = "evcat";
            naKeys[57] = "min";
            naKeys[58] = "max";
            naKeys[59] = "resnumerator";
            naKeys[60] = "resdenominator";
            naKeys[61] = "restolerance";
            naKeys[62] = "precision";
            naKeys[63] = "allowed";
            naKeys[64] = "charset";
            naKeys[65] = "maxlength";
            naKeys[66] = "resolution";
            naKeys[67] = "maxbits";
            naKeys[68] = "width";
            naKeys[69] = "height";
            naKeys[70] = "url";
            naKeys[71] = "up";
            // Ids 200 to 209, 220 to 229 and 260 to 269 use the same ten locale suffixes in the
            // same order, so the last digit picks the locale within each block.
            naKeys[72] = "down";
            naKeys[73] = "disabled";
            naKeys[74] = "editurl";
            naKeys[75] = "alignment";
            naKeys[76] = "key";
            naKeys[77] = "max-programs";
            naKeys[78] = "max-expanders";
            naKeys[79] = "firmware";
            naKeys[80] = "notations";
            naKeys[81] = "mount";
            naKeys[82] = "vendor-id";
            naKeys[83] = "phone";
            naKeys[84] = "fax";
            naKeys[85] = "email";
            naKeys[86] = "web";
            naKeys[87] = "time-zone";
            naKeys[88] = "gmt-offset";
            naKeys[89] = "priority";
            naKeys[90] = "location";
            naKeys[91] = "phantom";
            naKeys[92] = "alt-disp";
            naKeys[93] = "week";
            naKeys[94] = "priv-feat";
            naKeys[95] = "task";
            naKeys[96] = "allownull";
            naKeys[97] = "screen-file";
            naKeys[98] = "T";
            naKeys[99] = "d";
            naKeys[100] = "*";
            naKeys[101] = "*";
            naKeys[102] = "device";
            naKeys[103] = "gcp-type";
            naKeys[104] = "lgnet-id";
            naKeys[105] = "last-scan";
            naKeys[106] = "gcp-text";
            naKeys[107] = "resources";
            naKeys[108] = "min-server-revision";
            naKeys[109] = "version";
            naKeys[110] = "site-number";
            naKeys[111] = "t";
            naKeys[112] = "parameters";
            naKeys[113] = "status";
            naKeys[114] = "table";
            naKeys[115] = "next-child-number";
            naKeys[116] = "tools-locked";
            naKeys[117] = "x";
            naKeys[118] = "reports";
            naKeys[119] = "C";
            naKeys[120] = "I";
            naKeys[121] = "source-tree-error";
            naKeys[122] = "disconnect";
            naKeys[123] = "tilde-parameter-path";
            naKeys[124] = "sourcetrees";
            naKeys[125] = "default-tab";
            naKeys[126] = "a";
            naKeys[127] = "summary";
            naKeys[128] = "cache-access";
            naKeys[129] = "simpleconfig";
            naKeys[130] = "subnet-mask";
            naKeys[131] = "default-gateway";
            naKeys[132] = "auto-ip-config";
            naKeys[133] = "bbmd-router";
            naKeys[134] = "use-default-ip-address";
            naKeys[135] = "link-type";
            naKeys[136] = "logic-popup-set";
            naKeys[137] = "w";
            naKeys[138] = "level";
            naKeys[139] = "S";
            naKeys[140] = "domain-priv";
            naKeys[141] = "sort-type";
            naKeys[150] = "vpw";
            naKeys[151] = "dnpw";
            naKeys[152] = "pd";
            naKeys[153] = "tpw";
            naKeys[154] = "on-target-delete";
            naKeys[197] = "child";
            naKeys[198] = "child-changed";
            naKeys[199] = "delete";

            naKeys[200] = "dsp_en";
            naKeys[201] = "dsp_zh";
            naKeys[202] = "dsp_ko";
            naKeys[203] = "dsp_default";
            naKeys[204] = "dsp_en_INT";
            naKeys[205] = "dsp_it";
            naKeys[206] = "dsp_de";
            naKeys[207] = "dsp_fr";
            naKeys[208] = "dsp_es";
            naKeys[209] = "dsp_zh_TW";

            naKeys[220] = "tmpl_en";
            naKeys[221] = "tmpl_zh";
            naKeys[222] = "tmpl_ko";
            naKeys[223] = "tmpl_default";
            naKeys[224] = "tmpl_en_INT";
            naKeys[225] = "tmpl_it";
            naKeys[226] = "tmpl_de";
            naKeys[227] = "tmpl_fr";
            naKeys[228] = "tmpl_es";
            naKeys[229] = "tmpl_zh_TW";
            naKeys[240] = "text";
            naKeys[241] = "text";
            naKeys[242] = "text";
            naKeys[243] = "text";
            naKeys[244] = "text";
            naKeys[245] = "text";
            naKeys[246] = "text";
            naKeys[247] = "text";
            naKeys[248] = "text";
            naKeys[249] = "text";

            naKeys[260] = "alt-disp_en";
            naKeys[261] = "alt-disp_zh";
            naKeys[262] = "alt-disp_ko";
            naKeys[263] = "alt-disp_default";
            naKeys[264] = "alt-disp_en_INT";
            naKeys[265] = "alt-disp_it";
            naKeys[266] = "alt-disp_de";
            naKeys[267] = "alt-disp_fr";
            naKeys[268] = "alt-disp_es";
            naKeys[269] = "alt-disp_zh_TW";
            naKeys[270] = "action";
            naKeys[271] = "actcat";
            naKeys[272] = "facet";
            naKeys[273] = "process-type";
            naKeys[274] = "uitype";
            naKeys[275] = "hidden";
            naKeys[276] = "locale";
            naKeys[277] = "actinst";
            naKeys[278] = "alturl";
            naKeys[279] = "promote-instances";
            naKeys[280] = "show-single-instances";

        }
        // Runs on every call, including the one that just built the table.
        return naKeys[index];
    }

    /**
     * Appends at nextSlot without checking for an existing slot with this id, so callers must
     * search first as setString does. Capacity grows by fixed steps: the first add allocates 5
     * slots, the sixth grows to 10 and the eleventh to 15. The three counters are static totals
     * across all instances.
     */
    private void addAttribute(NodeAttribute attr, String value) {
        synchronized (this) {
            numAdds++;
            if (attrKeys == null) {
                numFirsts++;
                // The arrays are created lazily, so a node that never gets an extra attribute
                // keeps both arrays null and nextSlot at 0.
                ensureAttributeCapacity(initSize);
            }
            if (nextSlot >= attrKeys.length) {
                numGrows++;
                ensureAttributeCapacity(attrKeys.length + growSize);
            }

            // Key and value go to the same index, which keeps the two arrays parallel; every
            // reader pairs attrKeys[i] with attrValues[i].
            attrKeys[nextSlot] = attr.getId();
            attrValues[nextSlot] = value;
            nextSlot++;
        }
    }

    /**
     * Only ever grows: a request at or below the current length, or below 1, changes nothing, and
     * a null array is created at exactly the requested size. readData relies on the zero case
     * leaving the arrays null when the stream holds no attributes.
     */
    public void ensureAttributeCapacity(int cap) {
        if (cap <= 0)
            return;

        if (attrKeys == null) {
            attrKeys = new short[cap];
            attrValues = new String[cap];
        } else if (attrKeys.length < cap) {
            // grow to the requested capacity
            short[] newKeys = new short[cap];
            String[] newValues = new String[cap];
            // The whole old length is copied, cleared null slots included, so existing slot
            // indexes and nextSlot stay valid after the swap.
            System.arraycopy(attrKeys, 0, newKeys, 0, attrKeys.length);
            System.arraycopy(attrValues, 0, newValues, 0, attrKeys.length);
            attrKeys = newKeys;
            attrValues = newValues;
        }
    }

    /**
     * DBID and PARENT_DBID come straight from fields; every other attribute is read as text
     * through getString and parsed, so a stored "42" gives 42, a missing or cleared one gives
     * defVal, and text that is not a long throws NumberFormatException.
     */
    public long getLong(NodeAttribute attr, long defVal) {
        if (attr == CoreNodeConstants.DBID)
            return dbidObj;
        if (attr == CoreNodeConstants.PARENT_DBID)
            return parentDbid;
        String rval = getString(attr, null);
        if (rval == null)
            return defVal;
        else
            return Long.parseLong(rval);
    }

    /**
     * DBID is boxed into dbidObj; any attribute other than the two id fields is stored as decimal
     * text, so it passes through the length limit and slot handling in setString.
     */
    public void setLong(NodeAttribute attr, long val) {
        if (attr == CoreNodeConstants.DBID)
            dbidObj = val;
        else if (attr == CoreNodeConstants.PARENT_DBID)
            parentDbid = val;
        else
            setString(attr, Long.toString(val));
    }

    /**
     * The order of checks matters: reference name, sort and node type are answered first whatever
     * category the attribute has, and the reference name never yields null or defVal, only "" when
     * unset. Extensible base attributes throw, flags give "true" or "false", the remaining primary
     * fields are read from fields, and anything else is looked up in the slots. A primary
     * attribute that none of the branches names falls through to defVal.
     */
    public String getString(NodeAttribute attr, String defVal) {
        if (attr == CoreNodeConstants.REFERENCE_NAME)
            return referenceName == null ? "" : referenceName;
        if (attr == CoreNodeConstants.SORT)
            return Integer.toString(sort);
        if (attr == CoreNodeConstants.NODE_TYPE)
            return Integer.toString(nodeType);

        if (attr.isExtensible())
            throw new RuntimeException("Cannot get the base extensible attribute " + attr); // this shouldn't happen

        if (attr.isFlag())
            return getFlag(attr) ? "true" : "false";
        else if (attr.isPrimary()) {
            // Only VALUE among the primary fields honours defVal; children categories and the ids
            // always produce text, for example SORT never set gives "-1".
            if (attr == CoreNodeConstants.VALUE)
                return value == null ? defVal : value;
            if (attr == CoreNodeConstants.CHILDREN_CATS)
                return Integer.toString(childrenCats);
            if (attr == CoreNodeConstants.DBID)
                return Long.toString(dbidObj);
            if (attr == CoreNodeConstants.PARENT_DBID)
                return Long.toString(parentDbid);
        } else {
            // Linear scan up to nextSlot: the first slot with the id wins, and a cleared slot
            // returns defVal just as an absent one does.
            if (attrKeys != null) {
                int attrId = attr.getId();
                for (int i = 0; i < nextSlot; i++) {
                    if (attrKeys[i] == attrId) {
                        String rval = attrValues[i];
                        return rval == null ? defVal : rval;
                    }
                }
            }
        }

        return defVal;
    }

    /**
     * The length check runs before anything else and is skipped for null values and for any node
     * whose reference name is "xdata". Flag attributes are set only for "true" in any letter case,
     * and any other text clears them. Numeric primary fields are parsed and can throw
     * NumberFormatException. Other attributes overwrite their existing slot, even a cleared one,
     * or are appended.
     */
    public void setString(NodeAttribute attr, String val) {
        if ((val != null) && (val.length() > attr.getMaxLength()) && !"xdata".equals(referenceName))
            throw new CoreIntegrityException("value length " + val.length() + " exceeds '" + attr + "' limit " + attr.getMaxLength());

        if (attr.isExtensible())
            throw new RuntimeException("Cannot set the base extensible attribute " + attr); // this shouldn't happen

        if (attr.isFlag()) {
            setFlag(attr, val.equalsIgnoreCase("true"));
        } else if (attr.isPrimary()) {
            if (attr == CoreNodeConstants.VALUE)
                value = val;
            else if (attr == CoreNodeConstants.CHILDREN_CATS)
                childrenCats = Integer.parseInt(val);
            else if (attr == CoreNodeConstants.REFERENCE_NAME)
                referenceName = val;
            else if (attr == CoreNodeConstants.SORT)
                sort = Short.parseShort(val);
            else if (attr == CoreNodeConstants.NODE_TYPE)
                nodeType = Short.parseShort(val);
            else if (attr == CoreNodeConstants.DBID)
                dbidObj = Long.valueOf(val);
            else if (attr == CoreNodeConstants.PARENT_DBID)
                parentDbid = Long.parseLong(val);
        } else {
            // Reusing the matching slot keeps a single slot per id, so repeated sets and
            // set-after-clear never make the arrays grow.
            if (attrKeys != null) {
                int attrId = attr.getId();

                for (int i = 0; i < nextSlot; i++) {
                    if (attrKeys[i] == attrId) {
                        synchronized (this) {
                            attrValues[i] = val;
                        }
                        return;
                    }
                }
            }

            // Also reached while attrKeys is still null, which is how the first extra attribute
            // allocates the arrays.
            addAttribute(attr, val);
        }
    }

    /**
     * Node type, sort and children categories are returned from fields without building text; the
     * rest parse the string form, so a missing value gives defVal and non-numeric text throws
     * NumberFormatException.
     */
    public int getInt(NodeAttribute attr, int defVal) {
        if (attr == CoreNodeConstants.NODE_TYPE)
            return nodeType;
        if (attr == CoreNodeConstants.SORT)
            return sort;
        if (attr == CoreNodeConstants.CHILDREN_CATS)
            return childrenCats;

        String rval = getString(attr, null);
        if (rval == null)
            return defVal;
        else
            return Integer.parseInt(rval);
    }

    /**
     * Sort and node type are narrowed to short, so 40000 is stored as -25536; other attributes go
     * through setString as decimal text.
     */
    public void setInt(NodeAttribute attr, int val) {
        if (attr == CoreNodeConstants.CHILDREN_CATS)
            childrenCats = val;
        else if (attr == CoreNodeConstants.SORT)
            sort = (short) val;
        else if (attr == CoreNodeConstants.NODE_TYPE)
            nodeType = (short) val;
        else
            setString(attr, Integer.toString(val));
    }

    /**
     * The int result is truncated to short, so a stored "70000" comes back as 4464.
     */
    protected short getShort(NodeAttribute attr, short defVal) {
        return (short) getInt(attr, defVal);
    }

    protected void setShort(NodeAttribute attr, short val) {
        setInt(attr, val);
    }

    /**
     * Each flag attribute supplies its own bit through getDbFlagBit, and the test is true when any
     * bit of that mask is set.
     */
    public boolean getFlag(NodeAttribute attr) {
        return (flags & attr.getDbFlagBit()) != 0;
    }

    /**
     * Only the attribute's bit changes: with flags 0x13 and bit 0x10, clearing gives 0x03 and
     * setting again gives 0x13.
     */
    public void setFlag(NodeAttribute attr, boolean val) {
        if (val)
            flags |= attr.getDbFlagBit();
        else
            flags &= ~attr.getDbFlagBit();
    }

    /**
     * A flag just has its bit cleared and the method returns. VALUE and REFERENCE_NAME have their
     * fields nulled and, like every other attribute, the slots are also scanned. The first
     * matching slot keeps its id with a null value, so nextSlot does not shrink and a later
     * setString reuses that slot.
     */
    protected void clearAttribute(NodeAttribute attr) {
        if (attr.isFlag()) {
            setFlag(attr, false);
            return;
        } else if (attr == CoreNodeConstants.VALUE)
            value = null;
        else if (attr == CoreNodeConstants.REFERENCE_NAME)
            referenceName = null;

        synchronized (this) {
            if (attrKeys != null) {
                int attrId = attr.getId();

                for (int i = 0; i < nextSlot; i++) {
                    if (attrKeys[i] == attrId) {
                        attrValues[i] = null;
                        break;
                    }
                }
            }
        }
    }

    protected void clearAttributeAndExtensions(NodeAttribute attr) {
        // DISPLAY_NAME is cleared whatever attr is passed in. Every matching slot is then
        // cleared, including all stored extensions of attr.
        clearAttribute(CoreNodeConstants.DISPLAY_NAME);

        synchronized (this) {
            if (attrKeys != null) {
                for (int i = 0; i < nextSlot; i++) {
                    // Each stored id is resolved back to its attribute, and a slot is cleared when
                    // that attribute is attr itself or has attr as its base, so every stored
                    // variant of attr goes.
                    NodeAttribute testAttr = NodeAttribute.lookup(attrKeys[i]);
                    if (attr == testAttr || attr == testAttr.getBaseAttribute()) {
                        attrValues[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Order of the result: core attributes first (with VALUE removed when value is null), then
     * each non-null slot in slot order, then every flag attribute. Cleared slots are left out.
     */
    public List getNodeAttributes() {
        List core = NodeAttribute.getCoreAttributes();
        List flags = NodeAttribute.getAllFlags();

        // Sized to the largest possible result so the list does not regrow while being filled.
        List list = new ArrayList(core.size() + flags.size() + nextSlot);

        list.addAll(core);
        if (value == null)
            list.remove(CoreNode.VALUE);
        if (attrKeys != null) {
            for (int i = 0; i < nextSlot; i++) {
                if (attrValues[i] != null)
                    list.add(NodeAttribute.lookup(attrKeys[i]));
            }
        }

        list.addAll(flags);

        return list;
    }

    /**
     * Returns the internal array itself, whose length can exceed nextSlot; only the first nextSlot
     * entries are meaningful, and writes through it change this node.
     */
    public short[] getAttrIds() {
        return attrKeys;
    }

    /**
     * Same internal array as used for reads and writes here; entries for cleared slots are null
     * and entries past nextSlot are unused.
     */
    public String[] getAttrValues() {
        return attrValues;
    }

    public Long getDbidObject() {
        return dbidObj;
    }

    public void setDbidObject(Long dbidObject) {
        this.dbidObj = dbidObject;
    }

    public long getParentDbid() {
        return parentDbid;
    }

    /**
     * The raw word, including bits that writeXmlAttributes never writes.
     */
    public int getAllFlagBits() {
        return flags;
    }

    /**
     * Replaces the word whole without the checks that computeEffectiveFlags applies to letters.
     */
    public void setAllFlagBits(int flags) {
        this.flags = flags;
    }

    public short getDbFlags() {
        return dbFlags;
    }

    /**
     * With dbFlags 0x0001, setDbFlags(DELETED, true) gives 0x0005, and then
     * setDbFlags(HAS_EXTENDED_ATTRIBUTES, false) gives 0x0004.
     */
    public void setDbFlags(short mask, boolean value) {
        if (value)
            dbFlags |= mask;
        else
            dbFlags &= ~mask;
    }

    /**
     * Builds a new flag word instead of adding to the current one: from the current flags only the
     * 0x32880 bits survive, plus the 0x9000 bits for node types in either tested category, and
     * every other bit must come from a letter. An empty string yields only the carried bits, a
     * repeated letter changes nothing, and an unknown letter is logged and throws
     * CoreIntegrityException.
     */
    int computeEffectiveFlags(String flagStr) {
        int tempFlags = 0;
        // When true, the 'b' (0x1000) and 'd' (0x8000) bits are copied from the current flags and
        // the letters add nothing. Otherwise those bits drop out unless their letter is present,
        // so current flags 0x1000 with "U" give 0x0001, but give 0x1001 when this is true.
        final boolean preserveBlobAndDelta = NodeType.isInCategory(nodeType, 131072) ||
                                             NodeType.isInCategory(nodeType, 262144);
        // carry over the delta/blob child bits and the model bits
        tempFlags = flags & 0x32880;

        if (preserveBlobAndDelta)
            tempFlags |= flags & 0x9000;

        if (flagStr.length() > 0) {
            int len = flagStr.length();
            for (int i = 0; i < len; i++) {
                switch (flagStr.charAt(i)) {
                    case 'A':
                        tempFlags |= 0x10;
                        break;
                    case 'B':
                        tempFlags |= 0x400;
                        break;
                    case 'C':
                        tempFlags |= 0x100000;
                        break;
                    case 'D':
                        tempFlags |= 0x2;
                        break;
                    case 'F':
                        tempFlags |= 0x8000000;
                        break;
                    case 'I':
                        tempFlags |= 0x200000;
                        break;
                    case 'M':
                        tempFlags |= 0x40;
                        break;
                    case 'O':
                        tempFlags |= 0x8;
                        break;
                    case 'P':
                        tempFlags |= 0x200;
                        break;
                    case 'R':
                        tempFlags |= 0x20;
                        break;
                    case 'S':
                        tempFlags |= 0x1000000;
                        break;
                    case 'T':
                        tempFlags |= 0x4000;
                        break;
                    case 'U':
                        tempFlags |= 0x1;
                        break;
                    case 'a':
                        tempFlags |= 0x400000;
                        break;
                    case 'b':

                        // A 'b' that is refused is only logged and the letter is ignored. It is
                        // refused when the current flags have 0x80 without 0x1000, or any of
                        // 0x32000. So current flags 0x80 reject it, while 0x1080 accept it because
                        // the node already has 0x1000.
                        if (preserveBlobAndDelta) {
                            // the blob master bit was already carried over above
                        } else if (((flags & 0x80) != 0) && ((flags & 0x1000) == 0)) {
                            if (trace.general) trace.error("Cannot set IS_BLOB_MASTER on a node that already has children");
                        } else if ((flags & 0x32000) != 0) {
                            if (trace.general) trace.error("Cannot set IS_BLOB_MASTER on a delta or blob child");
                        } else tempFlags |= 0x1000;
                        break;

                    case 'd':

                        // Same rules as for 'b', keyed on 0x8000: current flags 0x80 reject 'd',
                        // while 0x8080 keep it.
                        if (preserveBlobAndDelta) {
                            // the delta master bit was already carried over above
                        } else if (((flags & 0x80) != 0) && ((flags & 0x8000) == 0)) {
                            if (trace.general) trace.error("Cannot set IS_DELTA_MASTER on a node that already has children");
                        } else if ((flags & 0x32000) != 0) {
                            if (trace.general) trace.error("Cannot set IS_DELTA_MASTER on a delta or blob child");
                        } else tempFlags |= 0x8000;
                        break;
                    case 'h':
                        tempFlags |= 0x4000000;
                        break;
                    case 'm':
                        tempFlags |= 0x800;
                        break;
                    case 'o':
                        tempFlags |= 0x2000000;
                        break;
                    case 'p':
                        tempFlags |= 0x10000000;
                        break;
                    case 't':
                        tempFlags |= 0x40000;
                        break;
                    case 'w':
                        tempFlags |= 0x800000;
                        break;
                    case 'x':
                        tempFlags |= 0x80000;
                        break;
                    // Unknown letters, including unlisted ones such as 'E', abort the whole parse,
                    // so setFlagsFromXml leaves flags untouched.
                    default:
                        final String msg = "Invalid flag (" + flagStr.charAt(i) + ") !!";
                        if (trace.general) trace.error(msg);
                        throw new CoreIntegrityException(msg);
                }
            }
        }

        // a model node also gets the model children bit
        if ((tempFlags & 0x800) != 0)
            tempFlags |= 0x80;

        // For example "m" on a node whose current flags carry nothing gives 0x800 and then 0x80,
        // returning 0x880.
        return tempFlags;
    }

    /**
     * The assignment happens only after the parse returns, so a CoreIntegrityException from an
     * invalid letter leaves the old flags in place.
     */
    public void setFlagsFromXml(String flagStr) {
        flags = computeEffectiveFlags(flagStr);
    }

    // scratch array shared by all instances, used by writeXmlAttributes to order attributes by id
    private static String[] sortAttrs = new String[NodeAttribute.getMaxAttributeNumber()];

    private final static int IMPORTANT_FLAGS = ~0x32000;

    /**
     * Writes the reference name, the value, the flag letters and then every non-null extra
     * attribute in ascending id order. replaceNAs and replaceValues are parallel lists: a listed
     * attribute is written with its replacement value, and a null replacement leaves it out
     * entirely. A VALUE replacement is written even when the node's own value is null, but other
     * replacements apply only to attributes the node holds.
     */
    public void writeXmlAttributes(final XmlPrintWriter out, int indent, List replaceNAs, List replaceValues) {
        out.writeXmlItem(CoreNodeConstants.REFERENCE_NAME.toString(), referenceName, indent);

        if (replaceNAs != null && replaceNAs.contains(CoreNodeConstants.VALUE)) {
            String replaceValue = (String) replaceValues.get(replaceNAs.indexOf(CoreNodeConstants.VALUE));
            if (replaceValue != null)
                out.writeXmlItem(CoreNodeConstants.VALUE.toString(), replaceValue, indent);
        } else if (value != null)
            out.writeXmlItem(CoreNodeConstants.VALUE.toString(), value, indent);

        // Bits 0x32080 are never written, so they do not travel through the XML;
        // computeEffectiveFlags carries them over from the current flags instead, since 0x32080
        // lies inside its 0x32880 carry mask.
        final int dontWriteBits = 0x32080;
        final int useFlags = flags & ~dontWriteBits;
        if (useFlags != 0) {
            out.ensure(10, indent);
            out.print(" flags=\"");
            // The letter for each bit matches the one computeEffectiveFlags parses, so the output
            // reads back; the letter order is fixed here, so flags 0x31 are written as "URA".
            if ((useFlags & 0x1) != 0) out.write('U');
            if ((useFlags & 0x2) != 0) out.write('D');
            if ((useFlags & 0x8) != 0) out.write('O');
            if ((useFlags & 0x20) != 0) out.write('R');
            if ((useFlags & 0x10) != 0) out.write('A');
            if ((useFlags & 0x40) != 0) out.write('M');
            if ((useFlags & 0x200) != 0) out.write('P');
            if ((useFlags & 0x400) != 0) out.write('B');
            if ((useFlags & 0x800) != 0) out.write('m');
            if ((useFlags & 0x1000) != 0) out.write('b');
            if ((useFlags & 0x4000) != 0) out.write('T');
            if ((useFlags & 0x8000) != 0) out.write('d');
            if ((useFlags & 0x40000) != 0) out.write('t');
            if ((useFlags & 0x80000) != 0) out.write('x');
            if ((useFlags & 0x100000) != 0) out.write('C');
            if ((useFlags & 0x200000) != 0) out.write('I');
            if ((useFlags & 0x400000) != 0) out.write('a');
            if ((useFlags & 0x800000) != 0) out.write('w');
            if ((useFlags & 0x1000000) != 0) out.write('S');
            if ((useFlags & 0x2000000) != 0) out.write('o');
            if ((useFlags & 0x4000000) != 0) out.write('h');
            if ((useFlags & 0x8000000) != 0) out.write('F');
            if ((useFlags & 0x10000000) != 0) out.write('p');

            out.print('"');
        }

        // The scratch array is static and shared by all instances, so it is only used while
        // holding the class lock. It is regrown if the attribute number space has
        // grown since class load.
        synchronized (DbNodeData.class) {
        // Regrows the scratch array when the attribute number space has grown, so the indexing
        // below stays in bounds.
        if (sortAttrs.length < NodeAttribute.getMaxAttributeNumber())
            sortAttrs = new String[NodeAttribute.getMaxAttributeNumber()];

        // Slots are placed by attribute id, which sorts them; if two slots share an id, the later
        // one wins.
        if (attrKeys != null) {
            for (int i = 0; i < nextSlot; i++)
                if (attrValues[i] != null)
                    sortAttrs[attrKeys[i]] = attrValues[i];

            for (int i = 0; i < sortAttrs.length; i++) {
                // NEXT_BLOB_DBID is never written, whatever its value.
                if (sortAttrs[i] != null && i != CoreNodeConstants.NEXT_BLOB_DBID.getId()) {
                    int replaceIndex = -1;
                    // For each present id the replacement list is searched linearly; the first
                    // entry with that id wins.
                    if (replaceNAs != null) {
                        for (int j = 0; j < replaceNAs.size(); j++) {
                            NodeAttribute na = (NodeAttribute) replaceNAs.get(j);
                            if (na.getId() == i) {
                                replaceIndex = j;
                                break;
                            }
                        }
                    }

                    if (replaceIndex != -1) {
                        String replaceValue = (String) replaceValues.get(replaceIndex);
                        if (replaceValue != null)
                            out.writeXmlItem(NodeAttribute.lookup((short) i).toString(), replaceValue, indent);
                    } else
                        out.writeXmlItem(NodeAttribute.lookup((short) i).toString(), sortAttrs[i], indent);
                }
            }

            // Emptied before the lock is released so the next call, for any instance, starts from
            // an all-null array; when attrKeys is null nothing was placed in it.
            Arrays.fill(sortAttrs, null);
        }
        }

    }

    /**
     * The clone has its own attribute arrays, so applying the overrides leaves this node
     * unchanged; a null override gives a plain copy.
     */
    public DbNodeData cloneForValueSet(OverrideString vsOverride) {
        DbNodeData workingDbnd = (DbNodeData) clone();
        workingDbnd.applyOverrides(vsOverride);
        return workingDbnd;
    }

    /**
     * This must be done while both instances are not being updated elsewhere.
     *
     * @param defData The canonical instance to base overrides off of.
     * @return A list of overridden values if any different or null if all the same
     */
    public OverrideString computeOverrides(DbNodeData defData) {

        // Only value, the flag word without bits 0x32000, children categories and extra attributes
        // are compared; reference name, sort and the ids are not. For example instance flags 0x13
        // against definition flags 0x03 give an IS_UPLOADED override of "19".
        if (nodeType != defData.nodeType)
            throw new IllegalArgumentException("Definition cannot differ by nodeType");

        OverrideString oString = new OverrideString();

        // Null-safe comparison: a null value against a non-null definition value is recorded as a
        // null override.
        if (value == null ? defData.value != null : !value.equals(defData.value))
            oString.addOverride(CoreNodeConstants.VALUE, value);

        // the delta and blob child bits are not part of the override
        if ((flags & ~0x32000) != (defData.flags & ~0x32000))
            oString.addOverride(CoreNode.IS_UPLOADED, String.valueOf(flags & ~0x32000));

        if (childrenCats != defData.childrenCats)
            oString.addOverride(CoreNodeConstants.CHILDREN_CATS, String.valueOf(childrenCats));

        // Nested scan over both slot lists: a differing value, including a cleared instance slot
        // against a non-null definition slot, gives an override with the instance's value.
        if (attrKeys != null) {
            attrLoop:
            for (int i = 0; i < nextSlot; i++) {
                short key = attrKeys[i];
                String val = attrValues[i];

                if (defData.attrKeys != null) {
                    for (int j = 0; j < defData.nextSlot; j++) {
                        if (defData.attrKeys[j] == key) {
                            String defVal = defData.attrValues[j];
                            if (val == null ? defVal != null : !val.equals(defVal))
                                oString.addOverride(NodeAttribute.lookup(key), val);
                            continue attrLoop;
                        }
                    }
                }

                // not in definition so it is automatically an override if it is not null
                if (val != null)
                    oString.addOverride(NodeAttribute.lookup(key), val);
            }
        }

        // attributes in the definition that are missing from the instance get a null override
        if (defData.attrKeys != null) {
            // Each definition slot whose id has no slot in this node, cleared or not, is recorded
            // as a null override.
            defAttrLoop:
            for (int i = 0; i < defData.nextSlot; i++) {
                short key = defData.attrKeys[i];

                if (attrKeys != null) {
                    for (int j = 0; j < nextSlot; j++) {
                        if (attrKeys[j] == key) {
                            continue defAttrLoop;
                        }
                    }
                }

                oString.addOverride(NodeAttribute.lookup(key), null);
            }
        }

        // Returns null rather than an empty OverrideString when nothing differs.
        return oString.isEmpty() ? null : oString;
    }

    /**
     * Convenience method to apply an OverrideString instance to this instance.
     *
     * @param overrideData The data that may contain overrides
     */
    public void applyOverrides(OverrideString overrideData) {
        // A null argument is a no-op, which cloneForValueSet relies on.
        if (overrideData == null)
            return;

        // The IS_UPLOADED pair holds the whole flag word in decimal and replaces flags outright,
        // so bits masked out when it was built (0x32000 in computeOverrides) end up clear. Other
        // pairs go through setString with its length check, and a null value nulls VALUE or clears
        // an extra attribute's slot.
        for (OverrideString.AttributeValuePair pair : overrideData) {
            if (pair.getAttribute() == CoreNode.IS_UPLOADED)
                flags = Integer.parseInt(pair.getValue());
            else if (pair.getAttribute() != null)
                setString(pair.getAttribute(), pair.getValue());
        }
    }

    /**
     * Feeds the values of this node data to the given processor and returns the override string it builds.
     *
     * @param overrideProcessor The processor that walks the old override
     * @param oldDefFlags       The old definition flag bits
     * @return The new OverrideString instance from the processor
     */
    @Nullable
    OverrideString getNewOverride(@NotNull NewOverrideStringProcessor overrideProcessor, int oldDefFlags) {

        // Walks the processor's attributes in its own order and hands it this node's current text
        // for each (null when absent); IS_UPLOADED is merged separately because it stands for the
        // whole flag word.
        while (overrideProcessor.hasNext()) {
            NodeAttribute attr = overrideProcessor.next();

            if (attr == IS_UPLOADED)
                handleIsUploadedSpecialCase(overrideProcessor, oldDefFlags);
            else if (attr != null)
                overrideProcessor.examineValues(getString(attr, null));
        }

        return overrideProcessor.getNewOverrideString();
    }

    /**
     * Merges flag words: bits the old instance had and the old definition lacked are kept, and
     * every other bit is taken from this node's flags. With old definition 0x3, old instance 0x5
     * and new flags 0xB, the differing bits are 0x6, the kept instance bits 0x4, the new
     * definition bits 0xB, and the result is 0xF. Bit 0x2, which the instance lacked, returns
     * because the new definition sets it.
     */
    private void handleIsUploadedSpecialCase(NewOverrideStringProcessor overrideProcessor, int oldDefFlags) {
        String currentValue = overrideProcessor.getCurrentValue();

        // The current value is the instance's old flag word in decimal, in the form
        // computeOverrides writes.
        int oldInstFlags = Integer.parseInt(currentValue);
        int flagsThatDiffer = oldDefFlags ^ oldInstFlags;
        int keepOldInstFlags = flagsThatDiffer & oldInstFlags;
        int keepNewDefFlags = ~keepOldInstFlags & getAllFlagBits();

        int newInstFlags = keepOldInstFlags | keepNewDefFlags;

        // a visible instance stays visible even if the new definition sets IS_INVISIBLE
        if (((oldInstFlags & IS_INVISIBLE.getDbFlagBit()) == 0) && ((keepNewDefFlags & IS_INVISIBLE.getDbFlagBit()) == IS_INVISIBLE.getDbFlagBit())) {
            if (trace.general)
                trace.info("Modifying the IS_INVISIBLE flag for node " + referenceName);
            newInstFlags = newInstFlags & ~IS_INVISIBLE.getDbFlagBit();
        }

        // An override is added only when the merged word, ignoring bits 0x32000, differs from this
        // node's flags.
        if ((newInstFlags & ~0x32000) != (getAllFlagBits() & ~0x32000)) {
            overrideProcessor.addOverride(CoreNode.IS_UPLOADED, String.valueOf(newInstFlags & ~0x32000));
        }
    }

    /**
     * Performs a deep clone of this instance.
     *
     * @return An identical copy of this instance
     */
    @Override
    public Object clone() {
        // super.clone copies every field, nextSlot included, and shares the immutable Long and
        // String objects; only the two arrays need duplicating so slot edits on one copy do not
        // reach the other. The class implements Cloneable, so the catch is not reached here.
        DbNodeData cloneData = null;

        try {
            cloneData = (DbNodeData) super.clone();

            if (attrKeys != null) {
                cloneData.attrKeys = attrKeys.clone();
                cloneData.attrValues = attrValues.clone();
                // nextSlot is already copied by super.clone()
            }
        } catch (CloneNotSupportedException e) {
            // ignore
        }

        return cloneData;
    }

    /**
     * Overwrites every field of this node from the argument, duplicating the arrays so the two
     * nodes share no mutable state afterwards; a source without arrays leaves this node with null
     * arrays and nextSlot 0.
     */
    public void copy(DbNodeData copy) {
        dbidObj = copy.dbidObj;
        parentDbid = copy.parentDbid;
        nodeType = copy.nodeType;
        flags = copy.flags;
        dbFlags = copy.dbFlags;
        childrenCats = copy.childrenCats;
        sort = copy.sort;
        referenceName = copy.referenceName;
        value = copy.value;
        if (copy.attrKeys == null) {
            attrKeys = null;
            attrValues = null;
            nextSlot = 0;
        }
        else {
            attrKeys = copy.attrKeys.clone();
            attrValues = copy.attrValues.clone();
            nextSlot = copy.nextSlot;
        }
    }

    /**
     * Counts the slots that still hold a value, so nextSlot 4 with one cleared slot gives 3.
     */
    private int calculateNumAttributes() {
        int size = nextSlot;
        for (int i = 0; i < nextSlot; i++)
            if (attrValues[i] == null)
                size--;

        return size;
    }

    /**
     * Layout: a -1 marker, node type, reference name, flags, children categories, sort, value,
     * dbid, then a count and that many key/value string pairs. parentDbid and dbFlags are not
     * written, so readData leaves them at their defaults.
     */
    public void writeData(ObjectOutputStream out) throws IOException {
        // Trick to tell the reader this is a new version of persisted data
        out.writeShort(-1);

        out.writeShort(nodeType);
        writeUTFHelper(referenceName, out);
        out.writeInt(flags);
        out.writeInt(childrenCats);
        out.writeShort(sort);
        writeUTFHelper(value, out);
        out.writeLong(dbidObj);

        // need to do this here because some may be null
        int size = calculateNumAttributes();
        // The count must equal the pairs that follow, which is why cleared slots are subtracted
        // rather than writing nextSlot.
        out.writeInt(size);
        for (int i = 0; i < nextSlot; i++) {
            String val = attrValues[i];
            if (val != null) {
                // The attribute's key string is written, not its numeric id, so the stream does
                // not depend on how ids are numbered.
                out.writeUTF(NodeAttribute.lookup(attrKeys[i]).getKey());
                out.writeUTF(val);
            }
        }
    }

    /**
     * The boolean marker lets null come back as null, distinct from an empty string. writeUTF
     * rejects strings whose modified UTF-8 encoding exceeds 65535 bytes.
     */
    private static void writeUTFHelper(String data, ObjectOutput out) throws IOException {
        if (data == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(data);
        }
    }

    private static String readUTFHelper(ObjectInput in) throws IOException {
        boolean hasRef = in.readBoolean();
        if (hasRef) {
            return in.readUTF();
        } else {
            return null;
        }
    }

    /**
     * The first short tells the layouts apart: a non-negative value is the node type of the old
     * layout, and a negative one (writeData writes -1) is followed by the node type. The old
     * layout stores attribute ids as shorts mapped through getMapping, the new one stores key
     * strings. When lookup yields null the value is still read to stay aligned, and slot i keeps
     * id 0 with a null value, so it counts as cleared.
     */
    public static DbNodeData readData(ObjectInputStream in) throws IOException {
        DbNodeData data = new DbNodeData();
        short version = in.readShort();
        if (version >= 0) {
            data.nodeType = version;
            version = 0; // old version
        } else data.nodeType = in.readShort();

        data.referenceName = readUTFHelper(in);
        data.flags = in.readInt();
        data.childrenCats = in.readInt();
        data.sort = in.readShort();
        data.value = readUTFHelper(in);
        data.dbidObj = in.readLong();

        // nextSlot is set to the stored count before the arrays are sized, and a count of 0 leaves
        // the arrays null.
        data.nextSlot = in.readInt();
        data.ensureAttributeCapacity(data.nextSlot);
        for (int i = 0; i < data.nextSlot; i++) {
            NodeAttribute na = null;
            if (version == 0) {
                short oldId = in.readShort();
                na = NodeAttribute.lookup(getMapping(oldId), true);
            } else {
                String attrKey = in.readUTF();
                na = NodeAttribute.lookup(attrKey, true);
            }

            String value = in.readUTF();
            if (na != null) {
                data.attrKeys[i] = na.getId();
                data.attrValues[i] = value;
            }
        }
        return data;
    }

    /**
     * Maps each string to the first equal instance seen; shared by all nodes under its own lock,
     * and it only grows until resetInternCache empties it.
     */
    private static HashMap stringInterns = new HashMap();
    private static String emptyString = "";

    public static void resetInternCache() {
        synchronized (stringInterns) {
            stringInterns.clear();
        }
    }

    /**
     * Empty strings all become the one shared empty instance. Otherwise the first string seen is
     * stored and returned for every later equal string, so equal values across many nodes end up
     * as one object.
     */
    private String intern(String s) {
        if (s.length() == 0)
            return emptyString;

        synchronized (stringInterns) {
            String newS = (String) stringInterns.get(s);
            if (newS != null) {
                return newS;
            }
            stringInterns.put(s, s);
            return s;
        }
    }

    /**
     * The slot loop is bounded by nextSlot, which is 0 whenever the arrays are null, so a node
     * without extra attributes never touches them.
     */
    public void internStrings() {
        if (referenceName != null) {
            referenceName = intern(referenceName);
        }

        if (value != null) {
            value = intern(value);
        }

        for (int i = 0; i < nextSlot; i++) {
            if (attrValues[i] != null) {
                attrValues[i] = intern(attrValues[i]);
            }
        }
    }

    /**
     * Compares everything writeData persists, so it leaves out parentDbid and dbFlags. Attributes
     * are matched by id regardless of slot order, and cleared slots are ignored. Comparing the
     * non-null counts first means the other node cannot hide an extra value: two values here
     * against three there fail before any lookup.
     */
    boolean ztest_equals(DbNodeData other) {
        if (other == null)
            return false;

        // check primitive values
        if (nodeType != other.nodeType ||
            flags != other.flags ||
            childrenCats != other.childrenCats ||
            sort != other.sort ||
            dbidObj.longValue() != other.dbidObj.longValue())
            return false;

        // check direct string compares
        if (referenceName == null ? other.referenceName != null : !referenceName.equals(other.referenceName))
            return false;
        if (value == null ? other.value != null : !value.equals(other.value))
            return false;

        // check number of attributes
        final int thisSize = calculateNumAttributes();
        final int otherSize = other.calculateNumAttributes();
        if (thisSize != otherSize)
            return false;

        // check each attribute value
        for (int i = 0; i < nextSlot; i++) {
            final short thisKey = attrKeys[i];
            final String thisVal = attrValues[i];

            if (thisVal != null) {
                String otherVal = null;
                for (int j = 0; j < other.nextSlot; j++) {
                    if (other.attrKeys[j] == thisKey) {
                        otherVal = other.attrValues[j];
                        break;
                    }
                }
                // A null otherVal, from an absent or cleared slot, fails here because thisVal is
                // non-null.
                if (!thisVal.equals(otherVal))
                    return false;
            }
        }

        return true;
    }

    /**
     * Records this node's current text for each given attribute, nulls included, without comparing
     * against any definition; null is returned instead of an OverrideString that reports itself
     * empty.
     */
    public OverrideString encodeOverrides(NodeAttribute[] attrs) {
        OverrideString newString = new OverrideString();

        for (NodeAttribute attr : attrs) {
            String value = getString(attr, null);
            newString.addOverride(attr, value);
        }

        return newString.isEmpty() ? null : newString;
    }
}
