package com.callazo.green.common.dluux;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icons of the Dluux controls, read from the class path; a missing image gives a blank icon.
 */
public enum Icons
{
    ICON_BROWSE_FOR_FILE("/resources/dluux/browse-for-file.png");

    private final String path;
    private ImageIcon icon;

    private Icons(String path)
    {
        this.path = path;
    }

    /**
     * synchronized, so first calls made at the same time load the icon once.
     */
    public synchronized ImageIcon getTheIcon()
    {
        if (icon == null)
        {
            URL url = Icons.class.getResource(path);
            // A blank 16x16 image stands in for a missing resource, so this never returns null.
            icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        return icon;
    }
}
