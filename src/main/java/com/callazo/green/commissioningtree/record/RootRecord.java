/*
 * Holds the tree root's display name, notations and assigned views.
 */
package com.callazo.green.commissioningtree.record;

import java.util.List;

public class RootRecord {
    public String displayName;
    public String notations;
    public List<ViewRecord> views;
}
