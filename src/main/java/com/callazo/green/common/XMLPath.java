package com.callazo.green.common;

/**
 * Fixed places in the database node tree that code looks up by path or by child name.
 */
public class XMLPath extends Constant
{
    /**
     * Parent of the default driver information, used when a driver lacks a node; the wanted
     * node's relative path (e.g. "limits/max_cps") is appended.
     */
    public static final XMLPath DEFAULT_DRIVER_INFO_PATH = new XMLPath("/defs/core/default_driver_info/");

    /**
     * Node whose children, named by microblock type, give each type's sort order.
     */
    public static final XMLPath MB_SORT_PATH = new XMLPath("/defs/core/mb_sort");

    /**
     * Child of an operator node that holds the operator's reports.
     */
    public static final XMLPath OPERATOR_REPORTS = new XMLPath("reports");

    /**
     * Private, so the three paths above are the only instances.
     */
    private XMLPath(String path)
    {
        super(path);
    }
}
