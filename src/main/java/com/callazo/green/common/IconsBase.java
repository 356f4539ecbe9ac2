package com.callazo.green.common;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Base of the icon constant classes: one image read from a class path resource, loaded on first
 * use. A missing resource gives a blank 16 x 16 image (and is traced), so a missing picture never
 * stops a program.
 */
public class IconsBase
{
    private static final CJTrace trace = new CJTrace(IconsBase.class);

    private final String resourcePath;
    private ImageIcon icon;

    protected IconsBase(String resourcePath)
    {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public synchronized Icon getIcon()
    {
        return getImageIcon();
    }

    /**
     * Synchronized so that concurrent first calls load the resource once and all get the same
     * ImageIcon.
     */
    public synchronized ImageIcon getImageIcon()
    {
        if (icon == null)
        {
            // getClass() is the subclass, so a relative path resolves in the subclass's package
            // and a path starting with "/" from the class path root.
            URL url = getClass().getResource(resourcePath);
            if (url != null)
            {
                icon = new ImageIcon(url);
            }
            else
            {
                trace.error("Icon resource not found: " + resourcePath);
                // A transparent placeholder. It is kept like a loaded icon, so the error is traced
                // only once per icon.
                icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
            }
        }
        return icon;
    }

    public Image getImage()
    {
        return getImageIcon().getImage();
    }

    @Override
    public String toString()
    {
        return resourcePath;
    }
}
