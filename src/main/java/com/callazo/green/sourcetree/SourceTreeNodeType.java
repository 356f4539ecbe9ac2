/*
 * Entry kinds; SourceTreeNodeImpl maps any non-system, non-site node to Equipment.
 */
package com.callazo.green.sourcetree;

public enum SourceTreeNodeType
{
    System,
    Site,
    Equipment,
}
