/*
 * Scales an image icon once, when the component is made, to fit within a fixed size, and paints
 * the result centred.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * A component showing an image scaled down, keeping its proportions, to fit the given size.
 */
public class ImagePreview extends JComponent
{
    private final ImageIcon thumbnail;

    public ImagePreview(ImageIcon icon, Dimension size)
    {
        // Preferred, minimum and maximum are all the same, so layouts that honour these hints keep
        // the component at exactly this size.
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        thumbnail = scale(icon, size);
    }

    private static ImageIcon scale(ImageIcon icon, Dimension size)
    {
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        // Icons with no known size, or that already fit, are used as they are, so small images are
        // never enlarged.
        if (width <= 0 || height <= 0 || (width <= size.width && height <= size.height))
            return icon;
        // The smaller ratio makes both sides fit; a 400x200 image in 100x100 gives 0.25 and a
        // 100x50 thumbnail.
        double factor = Math.min((double) size.width / width, (double) size.height / height);
        int scaledWidth = Math.max(1, (int) (width * factor));
        int scaledHeight = Math.max(1, (int) (height * factor));
        return new ImageIcon(icon.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH));
    }

    public ImageIcon getThumbnail()
    {
        return thumbnail;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Centres the thumbnail; a thumbnail larger than the component gets a negative offset,
        // clamped to 0 so its top-left corner shows.
        int x = (getWidth() - thumbnail.getIconWidth()) / 2;
        int y = (getHeight() - thumbnail.getIconHeight()) / 2;
        thumbnail.paintIcon(this, g, Math.max(0, x), Math.max(0, y));
    }
}
