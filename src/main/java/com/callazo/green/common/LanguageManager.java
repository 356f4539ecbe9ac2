package com.callazo.green.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
 * <BR>                                                                 <br>
 * This class is a common interface for all language related functions
 * including the current system locale for product deployment. All
 * language and locale specific data manipulation methods and access
 * points for overriding the PropertyResource classes that hold the
 * key/value relations are declared here.
 * <br>
 *
 */
public class LanguageManager
{
    /**
     * English with ISO-8859-1 is the starting system language, used until setSystemLocale picks
     * another pack.
     */
    public static final LangInfo ENGLISH_LANG_INFO = new LangInfo("en", "ISO-8859-1");

    // The default singleton LanguageManager
    private static LanguageManager singleton = new LanguageManager();

    // A cache of the list of available languages.
    protected List <LangInfo> availableLanguagesCache;

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method returns the singleton instance of this class which may be
     * set by calling @link #setLanguageManager. However, it will usually
     * just point at itself.
     * <br>
     * @return the currently configured LanguageManager singleton.
     */
    public static LanguageManager getLanguageManager()
    {
        return singleton;
    }

    /**
     * Replacing the singleton does not carry over the old instance's cached resources or language
     * list.
     */
    protected static void setLanguageManager(LanguageManager man)
    {
        singleton = man;
    }

    /**
     * This method searches through the list of known language resources
     * and return the first available entry with the specified label
     * encoding or null if no match could be found.
     * <BR>                                                                 <br>
     *
     * @param langExt the language extension to search for
     * @return the language info matching the searched for label,
     *          or null if not found.
     */
    public LangInfo findLangInfo(String langExt)
    {
        // The list is built on first use from the langpacks directory, so this can read pack
        // files; the first match by extension wins.
        for (LangInfo availInfo: getAvailableLanguages()) {
            if (availInfo.getLangExt().equals(langExt)) {
                return availInfo;
            }
        }
        /* No match found, just bail with null. */
        return null;
    }

    /**
     * This method searches through the list of known language resources
     * and return the first available entry with the specified locale
     * or null if no match could be found.
     * <BR>                                                                 <br>
     *
     * @param locale the language locale to search for
     * @return the language info matching the searched for locale,
     *          or null if not found.
     */
    public LangInfo findLangInfoForLocale(Locale locale)
    {
        for (LangInfo availInfo: getAvailableLanguages()) {
            if (availInfo.langLocale.equals(locale)) {
                return availInfo;
            }
        }
        /* No match found, just bail with null. */
        return null;
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is a helper to return the current system locale.
     * This will be used to set the String
     * values for the textual representation of objects that
     * might be shown to human users.
     * <BR>                                                                 <br>
     * @return the current system Locale.
     */
    public static Locale getSystemLocale()
    {
        return systemLangInfo.getLangLocale();
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is a helper to return the current system language info.
     * This contains additional information about
     * the current language besides just the locale.
     * <BR>                                                                 <br>
     * @return the current system language info.
     */
    public static LangInfo getSystemLangInfo()
    {
        return systemLangInfo;
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is a helper to return the system default date format object
     * to be used for display of timestamps. The class is NOT thread safe
     * so one must make sure to access it from within a synchronize block
     * until the value is actually used.
     * <BR>                                                                 <br>
     * @return The currently configured system default format for display of
     * timestamps.
     */
    public static DateFormat getSystemDateFormat()
    {
        return systemDateFormat;
    }


    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is a helper to set the system locale.
     * This will be used to set the String
     * values for the textual representation of objects that
     * might be shown to human users.
     * <BR>                                                                 <br>
     * <b>WARNING: This can have a very negative performance impact on the
     * system if done improperly. Always cache any references to getters
     * on the sysLangResource or systemDateFormat values to avoid the
     * overhead and blocking behavior that occurs if this value is changed
     * during runtime.
     * <BR>                                                                 <br>
     * @param newLoc A String containing the language extension for the system
     * @throws CJException this exception is thrown if the new setting is
     * not found in the existing list of available language packs.
     */
    synchronized public void setSystemLocale(String newLoc)
        throws CJException
    {
        // The lookup goes through the available-language list, so only extensions with a readable
        // pack manifest are accepted.
        LangInfo newSystemLangInfo = findLangInfo(newLoc);
        if (newSystemLangInfo == null) {
            throw new CJException("Cannot find language info for \"" + newLoc + "\"");
        }
        // If nothing is to change, just return quietly
        if (newSystemLangInfo == systemLangInfo) {
            return;
        }
        // Hold the current system resource under its own locale
        otherLangResources.put(systemLangInfo.getLangLocale(), sysLangResource);
        // Set the system lang info to the new value
        systemLangInfo = newSystemLangInfo;
        // Now fetch out the now current system lang resource
        sysLangResource = otherLangResources.remove(systemLangInfo.getLangLocale());
        /* Create a new DateFormat instance using the new locale. */
        systemDateFormat = DateFormat.getDateTimeInstance
            (DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * Same as getAvailableLanguages.
     * <br>
     * @return a List of language info for the packs that currently exist in the langpacks directory
     */
    public List<LangInfo> getKnownLanguages()
    {
        return getAvailableLanguages();
    }

    /**
     * Returns a list of all available languages. The list is cached once
     * calculated; if language packs are added or removed, the
     * resetAvailableLanguagesCache method should be called to reset it.
     * @return a List of language info for the packs that currently exist in the langpacks directory
     */
    synchronized public List<LangInfo> getAvailableLanguages()
    {
        // Cache misses read every pack's manifest while holding this instance's lock;
        // resetAvailableLanguagesCache clears under the same lock.
        if (availableLanguagesCache == null) {
            File [] packFiles = LangPackClassLoader.langPacks.listFiles(new FileFilter() {public boolean accept(File file)
            {
                return !file.isDirectory() && file.getName().endsWith(".pack");
            }});

            // listFiles returns null when the directory is missing or unreadable, which gives an
            // empty list rather than an error.
            if (packFiles == null) {
                availableLanguagesCache = Collections.emptyList();
            }
            else {
                List <LangInfo> availLangs = new ArrayList<>(packFiles.length);
                for (File packFile : packFiles)
                {
                    try {
                        availLangs.add(readManifest(packFile));
                    }
                    catch (Exception e)
                    {
                        // A pack with a bad manifest is logged and left out, so one corrupt file
                        // does not hide the rest.
                        CJProduct.logFault("Error reading language pack file " + packFile, e);
                    }
                }
                availableLanguagesCache = Collections.unmodifiableList(availLangs);
            }
        }

        return availableLanguagesCache;
    }

    /**
     * Resets the cache of available languages.
     */
    public static void resetAvailableLanguagesCache()
    {
        LanguageManager langMan = getLanguageManager();
        synchronized (langMan) {
            langMan.availableLanguagesCache = null;
        }
    }

    /**
     * Reads the "extension" attribute of the manifest root and its trimmed "encoding" child; a
     * missing encoding gives a null encoding in the LangInfo.
     */
    private LangInfo readManifest(File packFile) throws JDOMException, IOException
    {
        ZippedFile zfile = null;
        try
        {
            zfile = new ZippedFile(packFile.getPath());
            InputStream manifestIS = zfile.getInputStream("manifest.xml");
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(manifestIS);
            String langExt = doc.getRootElement().getAttributeValue("extension");
            String encoding = doc.getRootElement().getChildTextTrim("encoding");
            return new LangInfo(langExt, encoding);
        }
        finally
        {
            IOUtils.closeQuietly(zfile);
        }
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is used to look up some text in whatever country
     * resource data is available in this system.
     * <BR>                                                                 <br>
     * @param locale the locale to map to language pack
     * @param key The name of the resource whose value is to be retrieved
     * @return the text found for the key
     * @throws CJRuntimeException if the resources for the locale cannot be loaded
     */
    synchronized public String lookupKey (Locale locale, String key)
        throws CJRuntimeException
    {
        // Resources are created on first request and kept for the life of the manager, one per
        // locale; these fields are read and written under this instance's lock.
        PropertyResource useLangResource = null;
        // If we are getting for our current system resource, then use it
        if (locale.equals(systemLangInfo.getLangLocale())) {
            // First check to see if we have gotten it for this call before
            if (sysLangResource == null) {
                // did not have it, so create and set the system one
                sysLangResource = new PropertyResource(locale, "database");
            }
            useLangResource = sysLangResource;
        }
        else {
            // Not the system resource, so check for it being in the list already
            PropertyResource otherLangResource = otherLangResources.get(locale);
            if (otherLangResource == null) {
                // create the new object and hold in the list
                otherLangResource = new PropertyResource(locale, "database");
                otherLangResources.put(locale, otherLangResource);
            }
            useLangResource = otherLangResource;
        }
        // Do a defensive check to make sure the bundle is actually loaded.
        if (! useLangResource.hasBundle()) {
            String msg = "Cannot load database resource values for locale "+locale;
            CJProduct.logFault(msg);
            throw new CJRuntimeException(msg);
        }

        return useLangResource.lookup(key);
    }

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This method is used to create a Locale object using the description
     * string, which is in a few forms depending upon the language
     * selected.
     * <BR>                                                                 <br>
     * @param strLoc The String version of the locale to be created as an object
     * @return Locale : the supported locale represented by the string parameter
     */
    public static Locale createLocaleFromString(String strLoc)
    {
        // "en_int" is special-cased to Locale.UK. Otherwise "xx_YY" is split at the first "_" into
        // language and country, e.g. "fr_CA" gives Locale("fr", "CA"). Any locale the JDK does not
        // list as available falls back to English.
        Locale locale;
        if (strLoc.equalsIgnoreCase("en_int")) {
            locale = Locale.UK;
        }
        else {
            int sepPos = strLoc.indexOf("_");
            if (sepPos < 0) {
                locale =  new Locale (strLoc);
            }
            else {
                String country = strLoc.substring(0,sepPos);
                String language = strLoc.substring(sepPos + 1);
                locale =  new Locale (country, language);
            }
        }
        if (LocaleUtils.isAvailableLocale(locale)) {
            return locale;
        }
        else {
            return Locale.ENGLISH;
        }
    }

    //
    // Starting here are the actual language manager fields and methods.
    //

    /** The system defaults to be primarily English speaking */
    protected static LangInfo systemLangInfo = ENGLISH_LANG_INFO;

    /** The current date/time format to use for the current locale */
    protected static DateFormat systemDateFormat = DateFormat.getDateTimeInstance
        (DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());

    /** The direct link to the resources to use for the system language */
    protected PropertyResource sysLangResource = null;

    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This holds the resource data for the languages other than the
     * system language, keyed by locale.
     */
    protected Map <Locale, PropertyResource> otherLangResources =
        new HashMap<>(10);


    /**
     * <FONT SIZE="2"><i>For internal-use only by CJ engineering.</i></FONT>
     * <BR>                                                                 <br>
     * This constructor is protected as we have a Singleton.
     */
    protected LanguageManager()
    {
    }

    //
    // This is just a simple class to hold the data for the list of supported
    // language packs.
    //
    public static class LangInfo
    {
        private static final Locale EN_LOCALE = Locale.ENGLISH;

        private String langExt;
        private Locale langLocale;
        private String langKey;
        private String encoding;

        /**
         * Constructor that creates the locale from the label
         * @param langExt the extension Label of the file
         * @param encoding the encoding to be expected for the native to ascii conversion
         */
        public LangInfo(String langExt, String encoding)
        {
            this.langExt = langExt;
            // Derived from the extension, e.g. "fr" gives Locale.FRENCH and the display key
            // "langname_fr".
            this.langLocale = LanguageManager.createLocaleFromString(langExt);
            this.langKey = "langname_" + langExt;
            this.encoding = encoding;
        }

        public String getLangExt()
        {
            return langExt;
        }

        public Locale getLangLocale()
        {
            return langLocale;
        }

        public String getEncoding()
        {
            return encoding;
        }

        public String getDisplayName(Locale locale)
        {
            return getLanguageManager().lookupKey(locale, langKey);
        }

        public String toString()
        {
            // Looks up the display name through the language manager, so it can throw
            // CJRuntimeException if the English resources cannot be loaded.
            return getDisplayName(EN_LOCALE);
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof LangInfo))
                return false;

            LangInfo info = (LangInfo) o;
            return langExt.equals(info.langExt);
        }

        public int hashCode()
        {
            return langExt.hashCode();
        }
    }
}
