/*
 * Orders AccessSpecifier values and decides whether two of them share a group.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;

import java.util.Comparator;

public interface GroupingStrategy extends Comparator<AccessSpecifier> {
    boolean isInSameGroup(AccessSpecifier s1, AccessSpecifier s2);
}
