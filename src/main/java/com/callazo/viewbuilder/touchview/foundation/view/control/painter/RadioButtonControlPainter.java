/*
 * Paints a radio button as one of four images chosen from the control's editable and selected
 * flags. The choice is a resource key; the same key picks both the theme image name and the
 * internal image for the touch view's resource size, and both are passed to the theme lookup. The
 * found image is copied onto a new ARGB image, and the adapter's size is set to the image's size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.RadioButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class RadioButtonControlPainter extends AbstractTouchViewPainter
{
    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(touchView.getType().getTouchViewResourceSize());
        RadioButtonControlBase radioButtonControl = (RadioButtonControlBase) controlAdapter.getTouchViewControl();
        // The key is computed once and drives both the theme name and the internal image, so the
        // two always refer to the same state.
        InternalImageResourceMap.ResourceKey resourceKey = getImageResourceKey(radioButtonControl);

        String themeNameUsed = getThemeNameUsed(resourceKey);
        // The internal resource image for the same key is supplied with the theme name.
        BufferedImage image = touchView.findThemeImage(themeNameUsed, getImageUsed(resourceKey, internalImageResourceMap));
        // Copying onto a new ARGB image yields a separate result, so later drawing on it does not
        // change the source image.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        controlAdapter.setSize(new Dimension(image.getWidth(), image.getHeight()));
        return bufferedImage;
    }

    private BufferedImage getImageUsed(InternalImageResourceMap.ResourceKey resourceKey, InternalImageResourceMap internalImageResourceMap)
    {
        return internalImageResourceMap.getImageResource(resourceKey).getImage();
    }

    private InternalImageResourceMap.ResourceKey getImageResourceKey(RadioButtonControlBase checkBoxControl)
    {
        InternalImageResourceMap.ResourceKey resourceKey = InternalImageResourceMap.ResourceKey.RADIO_IMAGE;
        if (checkBoxControl.isEditable())
        {
            if (checkBoxControl.getShowSelected())
            {
                resourceKey = InternalImageResourceMap.ResourceKey.RADIO_EDITABLE_SELECTED_IMAGE;
            }
            else
            {
                resourceKey = InternalImageResourceMap.ResourceKey.RADIO_EDITABLE_IMAGE;
            }
        }
        else if (checkBoxControl.getShowSelected())
        {
            resourceKey = InternalImageResourceMap.ResourceKey.RADIO_SELECTED_IMAGE;
        }
        return resourceKey;
    }

    private String getThemeNameUsed(InternalImageResourceMap.ResourceKey resourceKey)
    {
        switch (resourceKey)
        {
            case RADIO_SELECTED_IMAGE:
                return "radio_selected";
            case RADIO_EDITABLE_IMAGE:
                return "radio_editable";
            case RADIO_EDITABLE_SELECTED_IMAGE:
                return "radio_editable_selected";
            default:
                return "radio";
        }
    }
}
