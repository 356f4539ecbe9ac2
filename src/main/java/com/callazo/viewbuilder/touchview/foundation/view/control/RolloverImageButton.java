/*
 * A Swing button that draws only its icon, with no border or filled background, and switches to a
 * brightened copy of the image when the pointer is over it. setImage must be called with a
 * non-null image to install both icons.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A borderless button showing an image, which is shown brightened when moused over.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class RolloverImageButton extends JButton {

    public RolloverImageButton() {
        init();
    }

    private void init() {
        setRolloverEnabled(true);
        // Turning off the content fill and the border leaves only the icon drawn.
        setContentAreaFilled(false);
        setBorder(null);
    }

    public void setImage(Image defaultImage) {
        // A null image throws a RuntimeException instead of leaving the button without icons.
        if (defaultImage != null) {
            super.setIcon(new ImageIcon(defaultImage));

            setRolloverIcon(new ImageIcon(createRolloverImage(defaultImage)));
        } else {
            throw new RuntimeException("RolloverImageButton constructor requires a valid image icon upon construction");
        }
    }

    private BufferedImage createRolloverImage(Image image) {
        // The size comes from the image's reported width and height. Image.getWidth(null) returns
        // -1 for an image that is not loaded yet, and BufferedImage rejects a non-positive size.
        BufferedImage brightenImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) brightenImage.getGraphics();
        g2d.drawImage(image, null, null);
        // Alpha 60 out of 255 gives about 24% white coverage, which lightens the image while
        // keeping it visible.
        g2d.setColor(new Color(255, 255, 255, 60));  //White with transparency, want to still be able to see normal.
        g2d.fillRect(0, 0, brightenImage.getWidth(), brightenImage.getHeight());

        // Releases the graphics context once the image has been drawn and covered.
        g2d.dispose();

        return brightenImage;
    }
}
