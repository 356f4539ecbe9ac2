/*
 * Builds a sorted report of the tuning properties under one equipment node that are downloaded or
 * uploaded. reportAccessWithObjects resets the shared list and path-length fields and then hands
 * this object to GcpWalker.walkInstanceProperties, which calls gcpNodeCallback for each node. The
 * callback turns each qualifying node into an AccessTestObject, classified by its access type, and
 * appends it to the list. After the walk the list is sorted by type code and then by offset. The
 * callback depends on both fields having been set by the report method first.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class processes all tuning parameters that are downloaded or uploaded and returns them in a sorted list.
 */
public class MpxAccessTestReporter implements GcpWalker.NodeCallback
{
    /**
     * Raw list of AccessTestObject entries, replaced with a new list on each report and returned
     * to the caller as is.
     */
    private ArrayList list;

    /**
     * Length of the equipment's full path, so the callback can strip that prefix plus one
     * separator character from each node's path.
     */
    private int initialPathLength;

    /**
     * Type codes whose numeric order is also the report's sort order, so parameters come first and
     * base entries come last.
     */
    public static final int TYPE_PARAMETER = 1;
    public static final int TYPE_STATUS    = 2;
    public static final int TYPE_OSPC      = 3;
    public static final int TYPE_ISPC      = 4;
    public static final int TYPE_OTHER     = 5;
    public static final int TYPE_INVALID   = 6;
    public static final int TYPE_CORE      = 7;
    public static final int TYPE_BASE      = 8;

    public static class AccessTestObject {
        int offset;
        String path;
        int type;
        String originalAccess;
        short dataType;
        String encoding;

        public int getOffset() {
            return offset;
        }

        public String getPath() {
            return path;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return originalAccess;
        }

        /**
         * Maps the numeric base data type to a name, and any code outside 0 to 14 gives "unknown".
         */
        public String getDataType() {
            switch (dataType) {
                case 0: return "complex";
                case 1: return "boolean";
                case 2: return "bitstring";
                case 3: return "unsigned";
                case 4: return "integer";
                case 5: return "real";
                case 6: return "double";
                case 7: return "octetstring";
                case 8: return "string";
                case 9: return "enumerated";
                case 10: return "date";
                case 11: return "time";
                case 12: return "objid";
                case 13: return "null";
                case 14: return "enum_string";
                default: return "unknown";
            }
        }

        /**
         * Returns the third comma-separated field of the stored access text; with fewer than three
         * fields, StringTokenizer.nextToken throws NoSuchElementException.
         */
        public String getEncoding() {
            StringTokenizer tokens = new StringTokenizer(originalAccess,",");
            tokens.nextToken();
            tokens.nextToken();
            return tokens.nextToken();
        }

        /**
         * Section label for a type code; an unmatched code is returned as its number, so 9 gives
         * "9".
         */
        public static String getStringType(int type) {
            switch (type) {
                case 1: return "Parameters:";
                case 2: return "Status:";
                case 3: return "Ospace:";
                case 4: return "Ispace:";
                case 5: return "Other:";
                case 6: return "Invalid:";
                case 7: return "Core:";
                case 8: return "Base:";
            }
            return "" + type;
        }

        /**
         * Two entries are equal when path, offset and type all match; data type and access text
         * are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof AccessTestObject) {
                AccessTestObject that = (AccessTestObject) o;

                if (!this.path.equals(that.path)) return false;
                if (this.offset != that.offset) return false;
                if (this.type != that.type) return false;
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return type + " " + offset + " " + path;
        }

    }

    /**
     * Orders entries by type code and then by offset, with the result clamped to -1, 0 or 1. For
     * example, type 1 at offset 5 sorts before type 2 at offset 0, and a tie on type falls back to
     * the offset difference.
     */
    private static class myComparator implements Comparator {
        @Override
        public int compare(Object o, Object that) {
            if ((o instanceof AccessTestObject) && (that instanceof AccessTestObject)) {
                AccessTestObject ato = (AccessTestObject) o;
                AccessTestObject thatato = (AccessTestObject) that;

                int diffs = ato.getType() - thatato.getType();
                if (diffs == 0) diffs = ato.getOffset() - thatato.getOffset();
                if (diffs > 0) return 1;
                if (diffs < 0) return -1;
                return 0;
            }
            // Any argument that is not an AccessTestObject is reported as less.
            return -1;
        }

    }

    /**
     * Synchronized so that two reports on this instance cannot share the list and path-length
     * fields. Any failure during the walk or the sort is rethrown as a CJException with the
     * message prefixed by "reportAccess():".
     */
    public  synchronized List reportAccessWithObjects(CoreNode equipment) throws CJException {
        list = new ArrayList();
        initialPathLength = 0;


        try {
            initialPathLength = equipment.getFullPath().length();

            GcpWalker.walkInstanceProperties(equipment, this);

            Collections.sort(list, new myComparator());

            return list;

        } catch (Exception e) {
            throw new CJException("reportAccess():" + e.getMessage());
        }
    }


    /**
     * Report all of the mapping data on a per-object basis.
     */
    @Override
    public void gcpNodeCallback(CoreNode node) {
        // For example, equipment path "a/b" has length 3, so node "a/b/c" yields substring(4),
        // which is "c".
        String relativePath = node.getFullPath().substring(initialPathLength + 1);

        // Nodes that are neither downloaded nor uploaded are left out of the report.
        if ((!node.getIsDownloaded()) && (!node.getIsUploaded())) {
            return;
        }


        // The type starts at 0, so an access type matching none of the branches below leaves it
        // unclassified, and the entry is dropped at the end.
        AccessTestObject ato = new AccessTestObject();

        try {
            AccessSpecifier access = node.getAccess();
            String accessType = access.getType();

            if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_SUB) return;  // Don't display sub-object.

            // Baseprop targets are reported with an offset of -1.
            if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP) {
                // Without this branch, base-property targets would carry whatever offset the
                // access specifier returns.
                ato.offset = -1;
            } else {
                ato.offset = access.getOffset();
            }

            ato.path = relativePath;

            ato.dataType = node.getBaseDataType();
            ato.originalAccess = node.getAccessString();

            // Maps the access type string to a type code; "prop" and "obj" both fall under the
            // other category.
            if (accessType.equals("par")) {
                ato.type = TYPE_PARAMETER;
            } else if (accessType.equals("stat")) {
                ato.type = TYPE_STATUS;
            } else if (accessType.equals("ospc")) {
                ato.type = TYPE_OSPC;
            } else if (accessType.equals("ispc")) {
                ato.type = TYPE_ISPC;
            } else if (accessType.equals("core")) {
                ato.type = TYPE_CORE;
                ato.originalAccess = node.getAccessString();
            } else if (accessType.equals("base")) {
                ato.type = TYPE_BASE;
                ato.originalAccess = node.getAccessString();
            } else if (accessType.equals("prop") || accessType.equals("obj")) {
                ato.type = TYPE_OTHER;
                ato.originalAccess = node.getAccessString();
            }

            // A method of "?" overrides whatever type was chosen above and stores the specifier's
            // own text in place of the access string.
            if (access.getMethod().equals("?")) {
                ato.type = TYPE_INVALID;
                ato.originalAccess = access.toString();
            }

        } catch (Exception e) {
            // Any failure while reading the access data still produces an invalid entry, whose
            // text holds the relative path, the access string and the exception message.
            ato.type = TYPE_INVALID;
            ato.originalAccess = relativePath + " -- " + node.getAccessString() + " Reason=" + e.getMessage();
        }

        // Only entries that got a positive type code are added to the list.
        if (ato.type > 0) list.add(ato);
    }
}
