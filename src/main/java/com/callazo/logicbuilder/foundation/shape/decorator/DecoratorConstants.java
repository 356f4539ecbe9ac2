/*
 * String keys and fixed values shared by the decorator classes. They cover origin, alignment,
 * orientation, font, size and character limits, true/false images and colours, case branches and
 * the binary links, together with the accepted attribute words such as top, left, vertical, true
 * and false.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

public class DecoratorConstants {

    public static final String DECORATORS = "decorators";
    public static final String VALUE = "value";
    public static final String ATTRIBUTE = "attribute";
    public static final String ORIGIN_X = "origin-x";
    public static final String ORIGIN_Y = "origin-y";
    public static final String VERTICAL_ALIGNMENT = "vertical-alignment";
    public static final String HORIZONTAL_ALIGNMENT = "horizontal-alignment";
    public static final String ORIENTATION = "orientation";
    /**
     * These two are the text forms of orientation; the int codes below are a separate pair with 0
     * for horizontal and 1 for vertical.
     */
    public static final String VERTICAL_ATTRIBUTE_VALUE = "vertical";
    public static final String HORIZONTAL_ATTRIBUTE_VALUE = "horizontal";
    public static final String FONT_SIZE = "size";
    public static final String FONT_NAME = "name";
    public static final String USE_WAFER_EQUIVALENT = "use-wafer-equivalent";
    public static final String VERTICAL_SPACING = "vertical-spacing";
    public static final String MAX_NUMBER_OF_CHARACTERS = "maximum-number-of-characters";
    public static final String IS_DISPLAYED_ON_LOGIC_PAGE_BACKGROUND = "is-displayed-on-logic-page-background";

    public static final String TOP_ALIGNMENT_ATTRIBUTE_VALUE = "top";
    public static final String BOTTOM_ALIGNMENT_ATTRIBUTE_VALUE = "bottom";
    public static final String CENTER_ALIGNMENT_ATTRIBUTE_VALUE = "center";
    public static final String LEFT_ALIGNMENT_ATTRIBUTE_VALUE = "left";
    public static final String RIGHT_ALIGNMENT_ATTRIBUTE_VALUE = "right";
    /**
     * These int codes must stay distinct from each other because they are compared as numbers, not
     * as the attribute strings above.
     */
    public static final int HORIZONTAL_ORIENTATION = 0;
    public static final int VERTICAL_ORIENTATION = 1;

    public static final String RECTANGLE = "rectangle";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String MAXIMUM_WIDTH = "maximum-width";

    public static final String TRUE_IMAGE = "true-image";
    public static final String FALSE_IMAGE = "false-image";
    public static final String FORMAT = "format";
    public static final String VARIABLE = "variable";

    /**
     * VariableImageDecorator compares the evaluated expression with TRUE_VALUE exactly, so only
     * "true" selects the true image. BinaryDecorator also accepts "1".
     */
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    public static final String VECTOR_SHAPE = "vector-shape";

    public static final String CASE = "case";
    public static final String DEFAULT_CASE = "default";

    // Binary related
    public static final String TYPE_LINK = "type-link";
    public static final String ACTIVE_TEXT_LINK = "active-text-link";
    public static final String INACTIVE_TEXT_LINK = "inactive-text-link";

    public static final String TRUE_COLOR="true-color";
    public static final String FALSE_COLOR="false-color";
    public static final String TRUE_COLOR_IS_PATH="true-color-is-path";
    public static final String FALSE_COLOR_IS_PATH="false-color-is-path";

}
