/*
 * Keeps a process-wide list of locale-to-font entries and works out the font for a locale by
 * taking the entry's font name with the default font's style and size. The list and the observer
 * registry are static, so every instance reads and writes the same state. Deserializing any
 * instance replaces the shared list. Replacing the entries, or calling issueFontChangeEvent, works
 * out the font for the signed-in operator's locale, applies it to the main frame and passes it to
 * each registered observer.
 */
package com.callazo.green.config.utility.preferences;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.data.Operator;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

public class LanguagePreferences implements Serializable
{
	static final long serialVersionUID = -3698838353753587921L;

	/**
	 * Shared by all instances; the custom serialization below writes and reads only this field.
	 */
	private static Vector languageLocaleFontEntryVector = new Vector();
    private static ObservableOverlord observableOverlord;


    public LanguagePreferences()
    {
        init();
    }

    public void init()
    {
        // Created lazily because deserialization does not run the constructor, so an instance read
        // from a stream needs init before observers can be added or notified.
        if (observableOverlord == null)
        {
        	observableOverlord = new ObservableOverlord();
        }
    }

    public Vector getLanguageLocaleFontEntries()
    {
        // Returns a shallow copy: adding or removing elements does not touch the shared list, but
        // the entry objects are the same ones.
        return (Vector)languageLocaleFontEntryVector.clone();
    }

    public LanguageLocaleFontEntry getLanguageLocaleFontEntry(Locale locale)
    {
    	LanguageLocaleFontEntry llfe = null;

        // Linear scan that returns the first match, so when a locale was added twice the earlier
        // entry wins; null when nothing matches.
        for (int i = 0; i < languageLocaleFontEntryVector.size(); i++)
        {
        	llfe = (LanguageLocaleFontEntry)languageLocaleFontEntryVector.get(i);
            if (llfe.getLocale().equals(locale))
            {
                return llfe;
            }
        }

        return null;
    }

    public Font getPreferredFont(ConfigMainFrame configMainFrame)
    {
        Operator theOperator = configMainFrame.getSiteBuilderController().getUserSession().getOperator();
        Locale loc = theOperator.getUserLocale();

        return getPreferredFont(loc);
    }

    public Font getPreferredFont(Locale loc)
    {
        LanguageLocaleFontEntry llf = getLanguageLocaleFontEntry(loc);
        Font newFont = null;

        //Combine the language font with the system default size and trait.
        Font defaultFont = ComponentUtility.getDefaultFont();
        if (llf != null)
        {
            // Only the family name comes from the entry; for example, a bold size 20 entry font
            // with a plain size 12 default yields a plain size 12 font in the entry's family.
            newFont = new Font(llf.getFont().getName(), defaultFont.getStyle(), defaultFont.getSize());
        }
        else
        {
            newFont = defaultFont;
        }
        return newFont;
    }

    public void setLanguageLocaleFontEntries(ConfigMainFrame configMainFrame, Vector value)
    {
        // Stores the caller's vector itself, not a copy, so later edits the caller makes to it
        // show up here.
        languageLocaleFontEntryVector = value;
        issueFontChangeEvent(configMainFrame);
    }

    public void issueFontChangeEvent(ConfigMainFrame configMainFrame)
    {
        final Font newFont = getPreferredFont(configMainFrame);
        configMainFrame.setFont(newFont);
        // Each registered observer must implement LanguagePreferencesObserver or the cast fails.
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	((LanguagePreferencesObserver)observer).fontChanged(newFont);
            }
        });
    }

    public void addLanugageLocaleFontEntry(Locale locale, Font font)
    {
    	LanguageLocaleFontEntry entry = new LanguageLocaleFontEntry(locale, font);
        // No duplicate check is made.
        languageLocaleFontEntryVector.addElement(entry);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The serialized form carries only the shared list, no per-instance state.
        out.writeObject(languageLocaleFontEntryVector);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        languageLocaleFontEntryVector = (Vector)in.readObject();
    }

	public void addLanguagePreferencesObserver(LanguagePreferencesObserver observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeLanguagePreferencesObserver(LanguagePreferencesObserver observer)
    {
        observableOverlord.removeObserver(observer);
    }

    public interface LanguagePreferencesObserver
    {
        public void fontChanged(Font newFont);
    }
}
