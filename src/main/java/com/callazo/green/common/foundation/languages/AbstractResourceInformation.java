package com.callazo.green.common.foundation.languages;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Shared loading rules of the resource sources that hold plain files (directories, jars,
 * archives):
 * <ul>
 * <li>text: properties files. A name with a locale suffix, an ISO 639 language code (foo_de.properties,
 * foo_zh_CN.properties),
 * is loaded only for that language; a name without one is the base, loaded for every locale
 * before the suffixed files so those override it.</li>
 * <li>images (.png, .gif, .jpg, .jpeg, .bmp): loaded for every locale, keyed by their path in the
 * source and by their plain file name.</li>
 * </ul>
 */
abstract class AbstractResourceInformation implements ResourceInformation
{
    /**
     * A language of two or three lowercase letters, then an optional upper case country, at the
     * very end. foo_zh_CN gives zh; foo_bar matches but fails the ISO check.
     */
    private static final Pattern LOCALE_SUFFIX = Pattern.compile("_([a-z]{2,3})(_[A-Z]{2})?$");
    /**
     * Locale.getISOLanguages lists two-letter codes, so a three-letter suffix counts as no locale
     * and the file loads as a base.
     */
    private static final Set<String> ISO_LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
    private static final String PROPERTIES_EXTENSION = ".properties";
    private static final String[] IMAGE_EXTENSIONS = {".png", ".gif", ".jpg", ".jpeg", ".bmp"};

    /**
     * Reads one entry of the source.
     */
    protected static interface EntryOpener
    {
        public InputStream open(String entryName) throws IOException;
    }

    /**
     * Loads the named entries that are resources for the locale into the map.
     *
     * @param entryNames paths of the entries, '/' separated, relative to the resource root
     */
    protected void loadEntries(List<String> entryNames, EntryOpener opener, Locale locale, HashMap<String, Object> map) throws IOException
    {
        List<String> baseTexts = new ArrayList<String>();
        List<String> localeTexts = new ArrayList<String>();
        for (String entryName : entryNames)
        {
            // Extensions match regardless of case; the name as given is still used to open and key
            // entries.
            String lowerName = entryName.toLowerCase();
            if (lowerName.endsWith(PROPERTIES_EXTENSION))
            {
                String language = getSuffixLanguage(getFileName(entryName));
                if (language == null)
                {
                    baseTexts.add(entryName);
                }
                else if (language.equals(locale.getLanguage()))
                {
                    localeTexts.add(entryName);
                }
            }
            else if (isImage(lowerName))
            {
                // Images load during the scan, for every locale, before any text.
                loadImage(entryName, opener, map);
            }
        }
        // Base files go first so locale files override them; within each group a later entry
        // overrides an earlier one.
        for (String entryName : baseTexts)
        {
            loadText(entryName, opener, map);
        }
        for (String entryName : localeTexts)
        {
            loadText(entryName, opener, map);
        }
    }

    private static boolean isImage(String lowerName)
    {
        for (String extension : IMAGE_EXTENSIONS)
        {
            if (lowerName.endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }

    private static String getFileName(String entryName)
    {
        // Without a '/', lastIndexOf gives -1 and the whole name is kept.
        return entryName.substring(entryName.lastIndexOf('/') + 1);
    }

    /**
     * @return the language of the file name's locale suffix (foo_de, foo_zh_CN), or null if it has
     * none. The name alone decides: LocaleSuffixHelper is not asked, since it keeps the languages
     * installed at its first use for good.
     */
    static String getSuffixLanguage(String fileName)
    {
        Matcher matcher = LOCALE_SUFFIX.matcher(LocaleSuffixHelper.getFileNameMinusExtension(fileName));
        return matcher.find() && ISO_LANGUAGES.contains(matcher.group(1)) ? matcher.group(1) : null;
    }

    private void loadText(String entryName, EntryOpener opener, HashMap<String, Object> map) throws IOException
    {
        try (InputStream stream = opener.open(entryName))
        {
            // An entry that cannot be opened is skipped.
            if (stream == null)
            {
                return;
            }
            PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
            for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); )
            {
                String key = keys.nextElement();
                // Text keys replace anything already mapped, including images keyed by the same
                // name.
                map.put(key, bundle.getString(key));
            }
        }
    }

    private void loadImage(String entryName, EntryOpener opener, HashMap<String, Object> map)
    {
        // Image failures are printed and skipped, unlike text, whose IOException reaches the
        // caller.
        try (InputStream stream = opener.open(entryName))
        {
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            if (image == null)
            {
                System.out.println("Unreadable image resource: '" + entryName + "'");
                return;
            }
            map.put(entryName, image);
            String fileName = getFileName(entryName);
            // The plain name goes to the first image loaded with it. A later image with the same
            // file name is found only by its path.
            if (!map.containsKey(fileName))
            {
                map.put(fileName, image);
            }
        }
        catch (IOException e)
        {
            System.out.println("Unreadable image resource: '" + entryName + "': " + e);
        }
    }
}
