/*
 * Gives where a moved node lands relative to its target.
 */
package com.callazo.green.commissioningtree.record;

public enum TreeMoveType {
    BEFORE,
    AFTER,
    UNDER
}
