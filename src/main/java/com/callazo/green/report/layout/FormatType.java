/*
 * Defines six report format kinds as fixed instances, each holding an integer code. A static map
 * links five of them to formatter class names. CUSTOM has no entry, so its getFormatterClass()
 * returns null. A static lookup turns a format name, ignoring case, into the matching instance, or
 * throws CJException for a name it doesn't know.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;

import java.util.HashMap;

public class FormatType {
    public static final FormatType FLAT_TREE = new FormatType(1);
    public static final FormatType GROUPED_TREE = new FormatType(2);
    public static final FormatType NESTED_TREE = new FormatType(3);
    public static final FormatType CUSTOM = new FormatType(4);
    public static final FormatType TREND_FLIPPER = new FormatType(5);
    public static final FormatType GROUPED_TREE_OBJECT = new FormatType(6);

    private int type;
    /**
     * The map is keyed by the instances themselves. It is filled once in the static block below.
     * Static initializers run in textual order, so the constants above already exist when the
     * block runs.
     */
    private static HashMap formatterClassMap = new HashMap();

    static {
        formatterClassMap.put(FLAT_TREE, "com.callazo.green.web.reports.enhancedreporting.formatter.GenericFormatter");
        formatterClassMap.put(GROUPED_TREE, "com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter");
        formatterClassMap.put(NESTED_TREE, "com.callazo.green.web.reports.enhancedreporting.formatter.NestedTreeFormatter");
        formatterClassMap.put(TREND_FLIPPER, "com.callazo.green.web.reports.enhancedreporting.formatter.TrendFlipperFormatter");
        formatterClassMap.put(GROUPED_TREE_OBJECT, "com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeObjectFormatter");
    }

    private FormatType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getFormatterClass() {
        return (String) formatterClassMap.get(this);
    }

    /**
     * Returns a FormatType rather than a class name. For example, "Grouped_Tree" yields
     * GROUPED_TREE. A null formatType throws NullPointerException when equalsIgnoreCase is called
     * on it.
     */
    public static FormatType getFormatterClass(String formatType) throws CJException {
        if (formatType.equalsIgnoreCase("flat_tree")) {
            return FLAT_TREE;
        }
        if (formatType.equalsIgnoreCase("grouped_tree")) {
            return GROUPED_TREE;
        }
        if (formatType.equalsIgnoreCase("nested_tree")) {
            return NESTED_TREE;
        }
        if (formatType.equalsIgnoreCase("custom")) {
            return CUSTOM;
        }
        if (formatType.equalsIgnoreCase("trend_flipper")) {
            return TREND_FLIPPER;
        }
        if (formatType.equalsIgnoreCase("grouped_tree_object")) {
            return GROUPED_TREE_OBJECT;
        }
        throw new CJException("Format type " + formatType + " is unknown for this report");
    }
}
