/*
 * Gives lookup of built-in images by key, with default helpers that derive sizes from those
 * images. Painters get an implementation per resource size through
 * TouchViewResourceSize.getImageResourceMap and call getImageResource with keys from the enum. The
 * helpers give the button height from the center image, the widest of the four occupancy images,
 * and a scaled SVG resource built from an existing resource's file name.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.InternalSVGImageResource;

public interface InternalImageResourceMap
{
    /**
     * Keys for built-in images; the check box painter maps its four keys to theme image names, and
     * the button painter uses the three button keys.
     */
    public static enum ResourceKey
    {
        ALL_OPTIONS_IMAGE,
        JUST_SETPOINT_IMAGE,
        JUST_OFFSET_IMAGE,
        BASIC_IMAGE,
        OOA_ON_IMAGE,
        OOA_OFF_IMAGE,
        OOA_AUTO_IMAGE,
        BUTTON_CENTER_IMAGE,
        BUTTON_LEFT_CAP_IMAGE,
        BUTTON_RIGHT_CAP_IMAGE,
        OCCUPIED_IMAGE,
        UNOCCUPIED_IMAGE,
        OCCUPIED_OVERRIDE_IMAGE,
        UNOCCUPIED_OVERRIDE_IMAGE,
        CHECKBOX_IMAGE,
        CHECKBOX_SELECTED_IMAGE,
        CHECKBOX_EDITABLE_IMAGE,
        CHECKBOX_EDITABLE_SELECTED_IMAGE,
        RADIO_IMAGE,
        RADIO_SELECTED_IMAGE,
        RADIO_EDITABLE_IMAGE,
        RADIO_EDITABLE_SELECTED_IMAGE,
        HEADER_BAR,
        HEADER_BACK_BUTTON_TOUCHVIEW,
        HEADER_HOME_BUTTON_TOUCHVIEW,
        HEADER_ALARM_BUTTON_TOUCHVIEW,
        HEADER_HOME_BUTTON_SYSTEM_TOUCH,
        UNASSIGNED_CUSTOM_BUTTON_IMAGE,
        DISABLED_CUSTOM_BUTTON_IMAGE,
        DEFAULT_CUSTOM_1,
        DEFAULT_CUSTOM_2,
        DEFAULT_CONNECTION,
        DROP_DOWN_ARROW,
        SCROLL_BAR_DOWN_BUTTON_TOUCHVIEW,
        SCROLL_BAR_UP_BUTTON_TOUCHVIEW,
        SCROLL_BAR_LEFT_BUTTON_TOUCHVIEW,
        SCROLL_BAR_RIGHT_BUTTON_TOUCHVIEW,
        HORIZONTAL_THUMB_PATH_TOUCHVIEW,
        VERTICAL_THUMB_PATH_TOUCHVIEW,
        HORIZONTAL_SLIDER_TOUCHVIEW,
        VERTICAL_SLIDER_TOUCHVIEW,
    }

    public InternalImageResource getImageResource(ResourceKey imageType);

    /**
     * Button height is the center image's height, so the button painter forces every button to
     * this height while drawing its caps at their own heights.
     */
    public default int getButtonHeight()
    {
        return getImageResource(ResourceKey.BUTTON_CENTER_IMAGE).getHeight();
    }

    /**
     * Running maximum over the occupied, unoccupied and both override image widths, e.g. widths
     * 20, 24, 22 and 18 give 24.
     */
    public default int getTimeLocalOverrideLargestImageWidth()
    {
        int largestImageWidth = getImageResource(ResourceKey.OCCUPIED_IMAGE).getWidth();
        int unoccupiedImageWidth = getImageResource(ResourceKey.UNOCCUPIED_IMAGE).getWidth();

        if (unoccupiedImageWidth > largestImageWidth)
        {
            largestImageWidth = unoccupiedImageWidth;
        }

        int occupiedOverrideImageWidth = getImageResource(ResourceKey.OCCUPIED_OVERRIDE_IMAGE).getWidth();

        if (occupiedOverrideImageWidth > largestImageWidth)
        {
            largestImageWidth = occupiedOverrideImageWidth;
        }

        int unoccupiedOverrideImageWidth = getImageResource(ResourceKey.UNOCCUPIED_OVERRIDE_IMAGE).getWidth();

        if (unoccupiedOverrideImageWidth > largestImageWidth)
        {
            largestImageWidth = unoccupiedOverrideImageWidth;
        }

        return largestImageWidth;
    }

    /**
     * Looks up the resource for the key and builds a new SVG resource with the same file name and
     * dimensions scaled by the factor and rounded, e.g. 40x15 at 1.5 gives 60x23, since 22.5
     * rounds up to 23.
     */
    public static InternalSVGImageResource scaleSVGImageResource(InternalImageResourceMap.ResourceKey resourceKey,
                                                                 float scalingFactor,
                                                                 InternalImageResourceMap imageMap)
    {
        final InternalImageResource originalImage = imageMap.getImageResource(resourceKey);
        final int width = Math.round(originalImage.getWidth() * scalingFactor);
        final int height = Math.round(originalImage.getHeight() * scalingFactor);
        return new InternalSVGImageResource(originalImage.getFileName(), width, height);
    }
}
