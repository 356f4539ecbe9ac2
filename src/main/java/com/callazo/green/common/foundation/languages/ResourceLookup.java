package com.callazo.green.common.foundation.languages;

import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Per-locale lookup of text, images and keystrokes.
 */
public interface ResourceLookup
{
    /**
     * lookup a text resource, for the specified locale, loading if necessary
     *
     * @param locale requested
     * @param key used to lookup text
     * @return found text resource
     */
    public String getText(Locale locale, String key);

    public BufferedImage getBufferedImage(Locale locale, String key);

    public ImageIcon getImageIcon(Locale locale, String key);

    public KeyStroke getKeyStroke(Locale locale, String key);

    public void visitResources(ResourceVisitor visitor, Locale locale);

    /**
     * Receives each key and resource in one locale's map.
     */
    public static interface ResourceVisitor
    {
        public void visitResource(String key, Object resource);
    }
}
