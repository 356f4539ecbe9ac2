/*
 * Draws a fixed-size, gray-bordered thumbnail of an ImageResource. init scales the resource's
 * image to fit an 80 by 45 preview area, and paint draws it inside a 3-pixel inset, centred
 * vertically. init can be called again to swap in a new image, followed by a repaint.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

class ImagePanel extends JPanel
{
    ImagePanel(ImageResource imageResource)
    {
        init(imageResource);
    }

    private static final Dimension FixedImagePreviewSize = new Dimension(80, 45);
    private static final Dimension FixedPanelBorderSize = new Dimension(3, 3);
    /**
     * 86 by 51: the 80 by 45 preview area plus a 3-pixel inset on each side.
     */
    private static final Dimension FixedImagePanelSize = new Dimension(FixedImagePreviewSize.width + (FixedPanelBorderSize.width * 2), FixedImagePreviewSize.height + (FixedPanelBorderSize.height * 2));
    private BufferedImage previewImage;

    void init(ImageResource imageResource)
    {
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        setPreferredSize(FixedImagePanelSize);
        setMinimumSize(FixedImagePanelSize);
        // The width may stretch, but the height stays fixed at 51.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, FixedImagePanelSize.height));

        previewImage = ImageManipulationUtility.scaleImageToFit(imageResource.getImage(), FixedImagePreviewSize);
        add(Box.createHorizontalGlue());
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);
        
        int imageHeight = previewImage.getHeight();
        // Centres the image vertically. For a scaled height of 30 the spacer is (45 - 30) / 2 = 7,
        // so the image is drawn at y = 10 and x = 3. Horizontally it is always left-aligned.
        int heightSpacer = (FixedImagePreviewSize.height - imageHeight) / 2;
        
        g.drawImage(previewImage, FixedPanelBorderSize.width, heightSpacer + FixedPanelBorderSize.height, null);
    }
}
