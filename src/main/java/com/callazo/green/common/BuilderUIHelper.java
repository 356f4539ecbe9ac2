package com.callazo.green.common;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Look and feel settings shared by the desktop tools.
 */
public class BuilderUIHelper
{
    private BuilderUIHelper()
    {
    }

    /**
     * Makes the default fonts of all Swing components plain (the Metal look and feel draws most
     * labels bold). Call before the first component is made.
     */
    public static void setGlobalFonts()
    {
        // Must be set before the Metal look and feel loads its fonts, or the bold defaults stay.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        UIDefaults defaults = UIManager.getDefaults();
        // The keys are copied first, because UIManager.put runs during the loop.
        List<Object> keys = new ArrayList<Object>(defaults.keySet());
        for (Object key : keys)
        {
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource)
            {
                Font font = (Font) value;
                // Titled border captions keep their bold font.
                if (font.isBold() && !"TitledBorder.font".equals(key))
                    UIManager.put(key, new FontUIResource(font.deriveFont(Font.PLAIN)));
            }
        }
    }
}
