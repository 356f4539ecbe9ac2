/*
 * Holds all preferences in one static Hashtable keyed by string, with typed getters that fall back
 * to a default. It saves and restores the whole table to a file by Java serialization. Call load
 * with a file name before save, since both use the static file name it sets. The language
 * preferences are stored in the same table under a fixed key, so reading the file back also
 * replaces the shared font list in LanguagePreferences.
 */
package com.callazo.green.config.utility.preferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

public class SiteBuilderPreferences
{
    private static LanguagePreferences languagePreferences = null;
    /**
     * Static, so all instances share one table; Hashtable rejects null keys and values with a
     * NullPointerException.
     */
    private static Hashtable preferenceClassContainer= new Hashtable();
    private static String fileName = null;

    private final static String LANGUAGE_PREF_KEY = "LANGUAGE_PREF";

    public final static String ENCOURAGE_GLOBAL_REFERENCE_NAMES_KEY = "Encourage Global Reference Names";
    
    public void load(String fileName)
    {
    	SiteBuilderPreferences.fileName = fileName;
    	this.load();
    }

    public LanguagePreferences getLanguagePreferences()
    {
    	LanguagePreferences lp = null;
        if (preferenceClassContainer.containsKey(LANGUAGE_PREF_KEY))
        {
            lp = (LanguagePreferences)preferenceClassContainer.get(LANGUAGE_PREF_KEY);
            // A deserialized instance skipped its constructor, so init is needed to create the
            // observer registry.
            lp.init();
        }
        else
        {
            lp = new LanguagePreferences();
            preferenceClassContainer.put(LANGUAGE_PREF_KEY, lp);
        }
        languagePreferences = lp;

        return languagePreferences;
    }

    public Object get(String key)
    {
    	return preferenceClassContainer.get(key);
    }    

    public Object get(String key, Object defaultValue)
    {
    	// Because the table cannot hold null, the default comes back only when the key is absent.
    	if (!preferenceClassContainer.containsKey(key))
        {
            return defaultValue;
        }
        return get(key);
    } 

    public void put(String key, Object value)
    {
    	preferenceClassContainer.put(key, value);
    }

    public void putInt(String key, int value)
    {
    	preferenceClassContainer.put(key, Integer.valueOf(value));
    }
    
    public int getInt(String key, int defaultValue)
    {
    	Object o = preferenceClassContainer.get(key);
    	// A value of another type also falls back: a Boolean stored under the key makes this
    	// return defaultValue.
    	if(o != null && o instanceof Integer)
		{
    		return ((Integer)o).intValue();
		}
    	return defaultValue;
    }
    
    public void putBoolean(String key, boolean value)
    {
    	preferenceClassContainer.put(key, Boolean.valueOf(value));
    }
    
    public boolean getBoolean(String key, boolean defaultValue)
    {
    	Object o = preferenceClassContainer.get(key);
    	if(o != null && o instanceof Boolean)
		{
    		return ((Boolean)o).booleanValue();
		}
    	return defaultValue;
    }
    
    public void put(String key, String value)
    {
    	preferenceClassContainer.put(key, value);
    }

    public String get(String key, String defaultValue)
    {
        // Any stored type is turned into text, so an Integer 5 gives "5". A String default selects
        // this overload over the Object one.
        Object o = preferenceClassContainer.get(key);
        if(o == null)
        {
        	return defaultValue;
        }
        return o.toString();
    }
    

    public void save()
    {
    	try
        {
    		// Overwrites the file with the full table; any failure, including an unset file name,
    		// is only printed.
    		FileOutputStream out = new FileOutputStream(fileName);
            ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(preferenceClassContainer);
            stream.close();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void load()
    {
        try
        {
            FileInputStream in = new FileInputStream(fileName);
            ObjectInputStream stream = new ObjectInputStream(in);
            // Replaces the whole in-memory table; a missing or corrupt file leaves the current
            // table as it was.
            preferenceClassContainer = (Hashtable)stream.readObject();
            stream.close();
            in.close();
        }
        catch (FileNotFoundException fe)
        {
            // ignore.  Just start with new prefs.
        }
        catch (StreamCorruptedException se)
        {
            // ignore.  Just start with new prefs.
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
}
