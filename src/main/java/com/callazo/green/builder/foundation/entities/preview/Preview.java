/*
 * Builds a control's preview image from its XML preview definition by rendering each segment child
 * through Segment and joining the results into one transparent image. A plane attribute of
 * vertical stacks segments top to bottom; any other value lays them left to right. A first pass
 * measures, summing each segment image along the stacking axis and keeping the largest across it.
 * A second pass draws each image at the origin and then translates past it. Most of the class is
 * the table of XML element, attribute and value names that the preview parts and SegmentHelper
 * look up.
 */
package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Element;

public class Preview
    {
    protected static final int DEFAULT_TEXT_CONTROL_HEIGHT = 20;
    /**
     * Names of XML elements a preview definition may contain; renderPreview here reads only the
     * segment children.
     */
    public static String PREVIEW_ELEMENT = "preview";
    protected static String SEGMENT_ELEMENT = "segment";
    protected static String BACKGROUND_ELEMENT = "background";
    protected static String DROPLIST_ELEMENT = "droplist";
    protected static String IMAGE_ELEMENT = "image";
    protected static String TEXT_ELEMENT = "text";
    protected static String EXPRESSION_ELEMENT = "expression";
    protected static String BORDER_ELEMENT = "border";
    protected static String UNDERLINE_ELEMENT = "underline";
    protected static String PIXEL_SPACER = "pixel-spacer";
    protected static String TEXT_AREA = "text-area";
    protected static String SIZEABLE_IMAGE_ELEMENT = "sizeable-image";
    /**
     * Attribute names; each key- prefixed one names an entry in the preview values map, which
     * SegmentHelper.getValue tries before the plain attribute of the same base name, as key-value
     * before value.
     */
    public static final String THEME_ATTRIBUTE = "theme";
    protected static String VALUE_ATTRIBUTE = "value";
    protected static String KEY_VALUE_ATTRIBUTE = "key-value";
    protected static String REPEAT_ATTRIBUTE = "repeat";
    protected static String KEY_REPEAT_ATTRIBUTE = "key-repeat";
    protected static String X_OFFSET_ATTRIBUTE = "x-offset";
    protected static String Y_OFFSET_ATTRIBUTE = "y-offset";
    protected static String SHOW_SIGN_ATTRIBUTE = "show-sign";
    protected static String KEY_SHOW_SIGN_ATTRIBUTE = "key-show-sign";
    protected static String FILE_ATTRIBUTE = "file";
    protected static String KEY_FILE_ABSOLUTE_ATTRIBUTE = "key-file-absolute";
    protected static String KEY_FILE_RELATIVE_ATTRIBUTE = "key-file-relative";
    protected static String KEY_BACKGROUND_COLOR_ATTRIBUTE = "key-background-color";
    protected static String BACKGROUND_COLOR_ATTRIBUTE = "background-color";
    protected static String KEY_FOREGROUND_COLOR_ATTRIBUTE = "key-foreground-color";
    protected static String FOREGROUND_COLOR_ATTRIBUTE = "foreground-color";
    protected static String THICKNESS_ATTRIBUTE = "thickness";
    protected static String TWO_TONE_ATTRIBUTE = "two-tone";
    protected static String SIZE_ATTRIBUTE = "size";
    protected static String PLANE_ATTRIBUTE = "plane";
    protected static String ROWS_ATTRIBUTE = "rows";
    protected static String KEY_ROWS_ATTRIBUTE = "key-rows";
    protected static String COLUMNS_ATTRIBUTE = "columns";
    protected static String KEY_COLUMNS_ATTRIBUTE = "key-columns";
    protected static String SCROLLBAR_ATTRIBUTE = "scrollbar";
    protected static String KEY_SCROLLBAR_ATTRIBUTE = "key-scrollbar";
    protected static String KEY_WIDTH = "key-width";
    protected static String KEY_HEIGHT = "key-height";
    protected static String BORDER_COLOR_TOP_ATTRIBUTE = "border-color-top";
    protected static String BORDER_COLOR_BOTTOM_ATTRIBUTE = "border-color-bottom";
    protected static String SIZEABLE_IMAGE_BORDER = "border";
    /**
     * Plane values are compared with equals, so case matters; only vertical changes layout here
     * and in PixelSpacer, and every other value behaves as horizontal.
     */
    protected static String PLANE_HORIZONTAL_VALUE = "horizontal";
    protected static String PLANE_VERTICAL_VALUE = "vertical";
    protected static String RGB_VALUE_DELIMETER = ",";
    protected static String BORDER_TYPE_FLAT_VALUE = "flat";
    protected static String BORDER_TYPE_RAISED_VALUE = "raised";
    protected static String BORDER_TYPE_RECESSED_VALUE = "recessed";
    protected static String EXPRESSION_TRUE_ELEMENT = "true";
    protected static String EXPRESSION_FALSE_ELEMENT = "false";
    protected static String EXPRESSION_EQUAL_OPERATOR_ELEMENT = "equal";
    protected static String EXPRESSION_GREATER_THAN_OPERATOR_ELEMENT = "greater-than";
    protected static String EXPRESSION_LESS_THAN_OPERATOR_ELEMENT = "less-than";
    protected static String EXPRESSION_OPERAND_ELEMENT = "operand";
    protected static String EXPRESSION_AND_CONJUNCTION_ELEMENT = "and";
    protected static String EXPRESSION_OR_CONJUNCTION_ELEMENT = "or";
    protected static String ADD_MATH_OPERATION_ELEMENT = "add";
    protected static String SUBTRACT_MATH_OPERATION_ELEMENT = "subtract";
    protected static String REPEAT_ELEMENT = "repeat";
    protected static int VIEWBUILDER_THEME = 0;
    protected static int FRONTPAGE_THEME = 1;
    protected static int LEGACY_THEME = 2;

    /**
     * Kept on the instance and overwritten at the start of every renderPreview call, then read in
     * both passes.
     */
    private boolean verticalPlane = false;

    /**
     * Returns null when the definition is null, when no segment yields an image, or when the
     * combined width or height is zero; otherwise returns an ARGB image.
     */
    public java.awt.Image renderPreview(Control control, Element previewDefenition, boolean oldStyling, Rectangle boundary, ResourceDirector resourceDirector, Locale locale)
        {
        BufferedImage image = null;
        if (previewDefenition != null)
            {
            List segmentList = previewDefenition.getChildren(SEGMENT_ELEMENT);
            String planeValue = previewDefenition.getAttributeValue(PLANE_ATTRIBUTE);
            verticalPlane = planeValue != null && planeValue.equals(PLANE_VERTICAL_VALUE);
            Vector segmentImageList = new Vector();
            Element segmented = null;
            Segment segment = null;
            java.awt.Image segmentImage = null;
            Dimension bufferedImageSize = new Dimension();
            // The first pass only measures: horizontally, segments of 30x20 and 10x25 need 40x25;
            // vertically the same pair needs 30x45.
            for (int i = 0; i < segmentList.size(); i++)
                {
                segmented = (Element)segmentList.get(i);
                segment = new Segment(segmented);
                segmentImage = segment.renderPreview(control, resourceDirector, locale, oldStyling);
                // Segments that render nothing add no size and take no slot in the list, so they
                // leave no gap.
                if (segmentImage != null)
                    {
                    if (verticalPlane)
                        {
                        bufferedImageSize.height += segmentImage.getHeight(null);
                        int imageWidth = segmentImage.getWidth(null);
                        if (imageWidth > bufferedImageSize.width)
                            {
                            bufferedImageSize.width = imageWidth;
                            }
                        }
                    else
                        {
                        bufferedImageSize.width += segmentImage.getWidth(null);
                        int imageHeight = segmentImage.getHeight(null);
                        if (imageHeight > bufferedImageSize.height)
                            {
                            bufferedImageSize.height = imageHeight;
                            }
                        }
                    segmentImageList.add(segmentImage);
                    }
                }
            // BufferedImage rejects a zero width or height, so an empty total yields null instead.
            if (bufferedImageSize.width > 0 && bufferedImageSize.height > 0)
                {
                image = new BufferedImage(bufferedImageSize.width, bufferedImageSize.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D)image.getGraphics();
                for (int i = 0; i < segmentImageList.size(); i++)
                    {
                    segmentImage = (java.awt.Image)segmentImageList.get(i);
                    // Each image is drawn at the translated origin, then the origin advances by
                    // its size along the plane, so images abut; a shorter or narrower image stays
                    // aligned to the top or left, and the uncovered area stays transparent.
                    g2d.drawImage(segmentImage, 0, 0, null);
                    if (verticalPlane)
                        {
                        g2d.translate(0, segmentImage.getHeight(null));
                        }
                    else
                        {
                        g2d.translate(segmentImage.getWidth(null), 0);
                        }
                    }
                g2d.dispose();
                }
            }
        return image;
        }


    }
