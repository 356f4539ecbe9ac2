/*
 * Paints an on/off/auto control as one of three fixed images chosen by the control's show state,
 * taken from the internal image set for the touch view's resource size. The chosen image is copied
 * onto a new ARGB image, and the adapter's size is set to match it exactly.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.OnOffAutoControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class OnOffAutoControlPainter extends AbstractTouchViewPainter
{
    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        OnOffAutoControl onOffAutoControl = (OnOffAutoControl) controlAdapter.getTouchViewControl();
        // On is the default, so any show state other than Off or Auto paints the On image.
        InternalImageResourceMap.ResourceKey imageResourceKey = InternalImageResourceMap.ResourceKey.OOA_ON_IMAGE;

        if (onOffAutoControl.getShowState() == OnOffAutoControl.ShowState.Off)
        {
            imageResourceKey = InternalImageResourceMap.ResourceKey.OOA_OFF_IMAGE;
        }
        else if (onOffAutoControl.getShowState() == OnOffAutoControl.ShowState.Auto)
        {
            imageResourceKey = InternalImageResourceMap.ResourceKey.OOA_AUTO_IMAGE;
        }

        BufferedImage imageToUse = TouchViewResourceSize.getImageResourceMap(touchView.getType().getTouchViewResourceSize()).getImageResource(imageResourceKey).getImage();
        // Drawing onto a new ARGB image yields a separate copy, so later drawing on the result
        // does not touch the resource image.
        BufferedImage bufferedImage = new BufferedImage(imageToUse.getWidth(), imageToUse.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(imageToUse, 0, 0, null);
        graphics.dispose();
        // The control's size always equals the image's size, with no border or padding added.
        controlAdapter.setSize(new Dimension(imageToUse.getWidth(), imageToUse.getHeight()));
        return bufferedImage;

    }

}
