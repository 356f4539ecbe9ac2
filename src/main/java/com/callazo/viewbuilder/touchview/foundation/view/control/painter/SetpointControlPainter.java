/*
 * Paints a setpoint control as one stock image chosen from the control's display option and its
 * show-effective-setpoints setting. The image comes from the internal resource map for the view
 * type's resource size. It is copied into a new ARGB image, and the adapter is sized to match, so
 * the control's size always equals the chosen image's size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class SetpointControlPainter extends AbstractTouchViewPainter
{
    public BufferedImage paint(TouchViewControlAdapter controlAdapter,
                               TouchView touchView)
    {
        SetpointControl setpointControl = (SetpointControl) controlAdapter.getTouchViewControl();

        InternalImageResourceMap.ResourceKey imageResourceKey = determineImageToDisplay(setpointControl);
        InternalImageResourceMap imageResourceMap =
           TouchViewResourceSize.getImageResourceMap(touchView.getType().getTouchViewResourceSize());
        BufferedImage imageToUse = imageResourceMap.getImageResource(imageResourceKey).getImage();

        // Drawing into a new ARGB buffer means callers get their own image rather than the
        // resource map's image.
        BufferedImage bufferedImage =
            new BufferedImage(imageToUse.getWidth(), imageToUse.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(imageToUse, 0, 0, null);
        graphics.dispose();
        // The control takes its size from the image, so a larger resource size yields a larger
        // control.
        controlAdapter.setSize(new Dimension(imageToUse.getWidth(), imageToUse.getHeight()));

        return bufferedImage;

    }

    /**
     * Maps option pairs to keys: TemperatureOffset gives the offset image whatever the show
     * setting is. EffectiveSetpoints gives the setpoint image with Always and the basic image with
     * WhenAdjusting. All gives the all-options image with Always and the offset image with
     * WhenAdjusting.
     */
    private InternalImageResourceMap.ResourceKey determineImageToDisplay(SetpointControl setpointControl)
    {
        SetpointControl.DisplayOption displayOption = setpointControl.getDisplayOption();
        SetpointControl.ShowEffectiveSetpoints showEffectiveSetpoints = setpointControl.getShowEffectiveSetpoints();

        // Just Offset (don't display the setpoints)
        if(displayOption == SetpointControl.DisplayOption.TemperatureOffset)
        {
           return InternalImageResourceMap.ResourceKey.JUST_OFFSET_IMAGE;
        }
        else if(displayOption == SetpointControl.DisplayOption.EffectiveSetpoints)
        {
            // Always present the setpoint images
            if(showEffectiveSetpoints == SetpointControl.ShowEffectiveSetpoints.Always)
            {
                return InternalImageResourceMap.ResourceKey.JUST_SETPOINT_IMAGE;
            }
            else if(showEffectiveSetpoints == SetpointControl.ShowEffectiveSetpoints.WhenAdjusting)
            {
                return InternalImageResourceMap.ResourceKey.BASIC_IMAGE;
            }
        }
        else if(displayOption == SetpointControl.DisplayOption.All)
        {
            // Any pair not matched above drops to the final return, e.g. a display option of null
            // or a show setting that is neither Always nor WhenAdjusting yields the all-options
            // image.
            if(showEffectiveSetpoints == SetpointControl.ShowEffectiveSetpoints.Always)
            {
                return InternalImageResourceMap.ResourceKey.ALL_OPTIONS_IMAGE;
            }
            else if(showEffectiveSetpoints == SetpointControl.ShowEffectiveSetpoints.WhenAdjusting)
            {
                return InternalImageResourceMap.ResourceKey.JUST_OFFSET_IMAGE;
            }
        }

        // Catch anything else that may slip through
        return InternalImageResourceMap.ResourceKey.ALL_OPTIONS_IMAGE;
    }
}
