/*
 * Groups public integer constants for point and nib sizes, so that shape code shares one set of
 * values.
 */
package com.callazo.logicbuilder.foundation.shape;

/**
 * Common shape constants
 */
public class ShapeUtility {
    final public static int POINT_WIDTH = 115;
    final public static int POINT_HEIGHT = 15;
    final public static int NIB_Y_OFFSET = 8;
    final public static int MAXIMUM_NIB_WIDTH = 8;
    final public static int MAXIMUM_NIB_HEIGHT = 8;

}
