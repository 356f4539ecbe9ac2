/*
 * Renders a check box as one of four state images picked from the control's editable and selected
 * flags, and lets a theme image with the matching name override it. When the adapter's force flag
 * is set, the image is padded by two pixels on every side and a border is painted with the
 * inherited paintForcedBorder. The adapter's size is then set to the final image size, so layout
 * accounts for the padding.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.CheckBoxControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class CheckBoxControlPainter extends AbstractTouchViewPainter
{
    public CheckBoxControlPainter()
    {
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(
                touchView.getType().getTouchViewResourceSize());
        final CheckBoxControlBase checkBoxControl = (CheckBoxControlBase) controlAdapter.getTouchViewControl();
        final InternalImageResourceMap.ResourceKey resourceKey = getImageResourceKey(checkBoxControl);
        final String themeNameUsed = getThemeNameUsed(resourceKey);
        final BufferedImage image = touchView.findThemeImage(themeNameUsed, getImageUsed(resourceKey,
                internalImageResourceMap));
        int width = image.getWidth();
        int height = image.getHeight();
        int offset = 0;

        // leave room for the forced border around the image
        if (controlAdapter.isEnableForce())
        {
            // With force, e.g. a 20x20 image becomes 24x24 and is drawn at (2, 2), leaving a
            // two-pixel band on each side for the border.
            width += 4;
            height += 4;
            offset += 2;
        }

        final BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, offset, offset, null);

        if (controlAdapter.isEnableForce())
        {
            // The border is painted after the check box image, so it is drawn on top of it.
            paintForcedBorder(graphics, bufferedImage);
        }

        graphics.dispose();
        // The size is set from the padded width and height, not the source image's.
        controlAdapter.setSize(new Dimension(width, height));
        return bufferedImage;
    }

    /**
     * Built-in image for the key, taken from the resource map of the view's resource size; it is
     * passed to the theme lookup in paint.
     */
    private BufferedImage getImageUsed(InternalImageResourceMap.ResourceKey resourceKey,
                                       InternalImageResourceMap internalImageResourceMap)
    {
        return internalImageResourceMap.getImageResource(resourceKey).getImage();
    }

    /**
     * Editable and selected gives CHECKBOX_EDITABLE_SELECTED_IMAGE, editable alone gives
     * CHECKBOX_EDITABLE_IMAGE, selected alone gives CHECKBOX_SELECTED_IMAGE, and neither keeps
     * CHECKBOX_IMAGE.
     */
    private InternalImageResourceMap.ResourceKey getImageResourceKey(CheckBoxControlBase checkBoxControl)
    {
        InternalImageResourceMap.ResourceKey resourceKey = InternalImageResourceMap.ResourceKey.CHECKBOX_IMAGE;

        if (checkBoxControl.isEditable())
        {
            if (checkBoxControl.getShowSelected())
            {
                resourceKey = InternalImageResourceMap.ResourceKey.CHECKBOX_EDITABLE_SELECTED_IMAGE;
            }
            else
            {
                resourceKey = InternalImageResourceMap.ResourceKey.CHECKBOX_EDITABLE_IMAGE;
            }
        }
        else if (checkBoxControl.getShowSelected())
        {
            resourceKey = InternalImageResourceMap.ResourceKey.CHECKBOX_SELECTED_IMAGE;
        }

        return resourceKey;
    }

    /**
     * Theme image name for each state key; CHECKBOX_IMAGE and any key not listed fall through to
     * "checkbox".
     */
    private String getThemeNameUsed(InternalImageResourceMap.ResourceKey resourceKey)
    {
        switch (resourceKey)
        {
            case CHECKBOX_SELECTED_IMAGE:
                return "checkbox_selected";
            case CHECKBOX_EDITABLE_IMAGE:
                return "checkbox_editable";
            case CHECKBOX_EDITABLE_SELECTED_IMAGE:
                return "checkbox_editable_selected";
        }

        return "checkbox";
    }
}
