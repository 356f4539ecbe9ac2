/*
 * Requests moving a node from the source id before, after or under the target id.
 */
package com.callazo.green.commissioningtree.record;

public class TreeMoveRecord {
    public String sourceId;
    public String targetId;
    public TreeMoveType type;
    public Boolean renameIfDuplicate;
    public Boolean isNetworkTree;
}
