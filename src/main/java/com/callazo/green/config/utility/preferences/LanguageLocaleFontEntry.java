/*
 * Pairs a Locale with the Font chosen for showing text in that locale, with getters and setters
 * for both. Custom serialization writes the locale and then the font, and readObject reads them
 * back in that same order.
 */
package com.callazo.green.config.utility.preferences;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Given a java locale, return a font suitable for displaying in that locale.
 */
public class LanguageLocaleFontEntry implements Serializable {
    private Locale locale;
    private Font font;
    static final long serialVersionUID = 5094153795092134780L;
    
    public Locale getLocale() {
        return locale;
    }

    public Font getFont() {
        return font;
    }

    public void setLocale(Locale value) {
        locale = value;
    }

    public void setFont(Font value) {
        font = value;
    }

    public LanguageLocaleFontEntry(Locale locale, Font font)
    {
        this.locale = locale;
        this.font = font;
    }

    /**
     * Writes only these two objects, in the order readObject expects; changing one side alone
     * breaks reading files written by the other.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(locale);
        out.writeObject(font);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        locale = (Locale)in.readObject();
        font = (Font)in.readObject();
    }
}
