/*
 * Position within a group. None puts a spec in the name-sorted middle.
 */
package com.callazo.green.builder.common.arrangement;

public enum ItemPlacement {
    first, last, before, after, none
}
