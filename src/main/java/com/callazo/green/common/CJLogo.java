/*
 * Wraps a class path image as a logo and loads it lazily. The shared LogoId constants name the
 * resources, and each CJLogo holds one id. getIcon reads the resource on its first call and caches
 * the result, and getImage goes through it. Resources are looked up relative to this class, so the
 * absolute paths resolve from the class path root.
 */
package com.callazo.green.common;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A product logo or splash picture, read from a class path resource. A missing resource gives a
 * blank picture.
 */
public class CJLogo
{
    /** Names the class path resource of a logo. */
    public static class LogoId
    {
        private final String resourcePath;

        public LogoId(String resourcePath)
        {
            this.resourcePath = resourcePath;
        }

        public String getResourcePath()
        {
            return resourcePath;
        }

        @Override
        public String toString()
        {
            return resourcePath;
        }
    }

    public static final LogoId WEBSERVER_LOGO = new LogoId("/resources/general/logo_webserver.png");
    public static final LogoId SITEBUILDER_LOGO = new LogoId("/resources/general/logo_sitebuilder.png");
    public static final LogoId VIEWBUILDER_LOGO = new LogoId("/resources/general/logo_viewbuilder.png");
    public static final LogoId LOGICBUILDER_LOGO = new LogoId("/resources/general/logo_logicbuilder.png");
    public static final LogoId SITEBUILDER_SPLASH = new LogoId("/resources/general/splash_sitebuilder.png");
    public static final LogoId LOGICBUILDER_SPLASH = new LogoId("/resources/general/splash_logicbuilder.png");

    private static final CJTrace trace = new CJTrace(CJLogo.class);

    private final LogoId id;
    /**
     * Null until the first getIcon call; after that it is never reset, so a resource is read at
     * most once per CJLogo.
     */
    private ImageIcon icon;

    public CJLogo(LogoId id)
    {
        this.id = id;
    }

    public LogoId getLogoId()
    {
        return id;
    }

    /**
     * Synchronized so two threads making the first call cannot both load the resource or see a
     * half-set icon.
     */
    public synchronized ImageIcon getIcon()
    {
        if (icon == null)
        {
            URL url = CJLogo.class.getResource(id.getResourcePath());
            if (url != null)
            {
                icon = new ImageIcon(url);
            }
            else
            {
                trace.error("Logo resource not found: " + id.getResourcePath());
                // A 1x1 transparent image stands in for a missing resource, so callers never get
                // null. It is cached too, which means the error is traced only once.
                icon = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            }
        }
        return icon;
    }

    public Image getImage()
    {
        // Triggers the same lazy load as getIcon.
        return getIcon().getImage();
    }
}
