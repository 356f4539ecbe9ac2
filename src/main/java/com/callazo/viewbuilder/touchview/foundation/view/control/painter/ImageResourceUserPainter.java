/*
 * Paints any control that is itself an ImageResourceUser: the control's own resource key selects a
 * theme image resource, which is produced at the control's size. When the validator flags the
 * resource as too large for the view type, the image is swapped for a size-exceeded rendering
 * built with the language info captured at construction. Unlike the image list painter there is no
 * type check, so a control of another type fails the cast.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.verify.TouchViewSizeValidator;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

import java.awt.image.BufferedImage;

public class ImageResourceUserPainter extends AbstractTouchViewPainter
{
    /**
     * Fetched once in the constructor and reused for every size-exceeded rendering.
     */
    private LanguageInfo languageInfo;

    public ImageResourceUserPainter(InternationalizationLord internationalizationLord)
    {
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final ImageResourceUser imageResourceUser = (ImageResourceUser) controlAdapter.getTouchViewControl();
        final ImageResource imageResource = touchView.findThemeImageResource(imageResourceUser.getImageResourceKey());
        final Size size = imageResourceUser.getSize();
        BufferedImage bufferedImage = imageResource.getImage(size);

        // The check takes the user, the resolved theme resource and the view type.
        if (TouchViewSizeValidator.exceedsMaximumImageSize(imageResourceUser, imageResource, touchView.getType()))
        {
            bufferedImage = paintImageSizeExceeded(size, bufferedImage, languageInfo);
        }

        return bufferedImage;
    }
}
