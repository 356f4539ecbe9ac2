/*
 * Reads and writes line-based key=value translation files that a control program stores as
 * internationalization-file resources, one per locale. The locale comes from each resource's
 * original file name. getEncoding maps that locale to the charset used both to decode bytes in
 * getKeyValuePairs and to encode them in overwriteInternationalizedResource, so a file written for
 * a locale is read back with the same charset. Parsing splits on line breaks and the first '='.
 * Writing joins lines with CRLF after flattening line breaks inside values, so the two directions
 * stay symmetric.
 */
package com.callazo.logicbuilder.foundation.resources.nativefiles;

import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class for working with native files stored within a LogicBuilder control program.
 */
public class NativeFileAssistant {
    
    /**
     * Prefix for the file name made up when no resource exists yet for the locale; for
     * Locale("fr","FR") the name becomes translations_fr_FR.native.
     */
    private static final String GENERATED_NATIVE_FILE_BASENAME = "translations_";

    /**
     * Returns an empty list for a null resource or for a charset the platform cannot decode.
     * Otherwise the pairs come out in file order, with duplicates included.
     */
    public List<ResourceKeyValue> getKeyValuePairs(Resource internationalizedResource) {
        if(internationalizedResource == null) {
            return Collections.emptyList();
        }
        // A file name with no recognizable locale falls back to English, which decodes as
        // iso-8859-1.
        Locale locale = getSafeLocale(internationalizedResource);
        String entirePropertiesAsText;
        try {
            entirePropertiesAsText = new String(
                internationalizedResource.getBuffer(),
                getEncoding(locale));
            return convertNativeFileToKeyValuePairs(entirePropertiesAsText);
        } catch (UnsupportedEncodingException e) {
            // TODO: what's the best way to tell the user something bad happened?
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    private Locale getSafeLocale(Resource internationalizedResource) {
        Locale locale = getLocaleFromFileName(internationalizedResource.getOriginalFileName());
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    @NotNull
    private List<ResourceKeyValue> convertNativeFileToKeyValuePairs(
            String entirePropertiesAsText) {
        List<ResourceKeyValue> resourceKeyValuePairs = new ArrayList<>();
        // With returnDelims false, runs of CR and LF act as one separator, so blank lines yield no
        // token at all; the length check below still drops lines made only of spaces.
        StringTokenizer tokenizer = new StringTokenizer(entirePropertiesAsText, "\r\n", false);
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Trimming strips only the ends of the line, so "  a = b " gives key "a " and value "
            // b".
            token = token.trim();
            if(token.length() > 0) {
                // Splitting at the first '=' lets values contain '=': "x==y" gives key "x" and
                // value "=y". Lines without any '=' are dropped silently.
                int indexOfEquals = token.indexOf('=');
                if(indexOfEquals != -1) {
                    String key = token.substring(0, indexOfEquals);
                    String value = token.substring(indexOfEquals + 1);

                    resourceKeyValuePairs.add(new ResourceKeyValue(key, value));
                }
            }
        }
        return resourceKeyValuePairs;
    }

    public Map<String, String> getKeyValuePairsMap(Resource internationalizedResource) {
        // Always returns a new mutable map, empty when the resource is null or has no pairs.
        Map<String, String> keyValuePairMap = new HashMap<>();
        if(internationalizedResource != null) {
            List<ResourceKeyValue> keyValueList = getKeyValuePairs(internationalizedResource);
            Iterator<ResourceKeyValue> iterator = keyValueList.iterator();
            while (iterator.hasNext()) {
                ResourceKeyValue resourceKeyValue = iterator.next();
                // When a key occurs on several lines, each later line overwrites the earlier one,
                // so the last value wins.
                keyValuePairMap.put(
                        resourceKeyValue.key,
                        resourceKeyValue.value);
            }
        }
        return keyValuePairMap;
    }

    /**
     * A linear scan returns the first pair whose key equals soughtKey, or null when none does.
     * soughtKey must be non-null because equals is called on it.
     */
    public ResourceKeyValue getResourceKeyValue(List<ResourceKeyValue> keyValuePairs, String soughtKey) {
        for (ResourceKeyValue resourceKeyValue : keyValuePairs) {
            if (soughtKey.equals(resourceKeyValue.key)) {
                return resourceKeyValue;
            }
        }
        return null;
    }

    /*
    Picks the character encoding used for a locale's native file.
    */
    public String getEncoding(Locale locale) {
        // Locale.equals compares language, country and variant, so en_US does not match
        // Locale.ENGLISH here and reaches the final default, which is also iso-8859-1.
        if (locale.equals(Locale.ENGLISH) || locale.equals(new Locale("de")) ||
            locale.equals(new Locale("es")) || locale.equals(new Locale("fr")) ||
            locale.equals(new Locale("fr","FR")))
        {
            return "iso-8859-1";
        }
        else if (locale.equals(new Locale("it")) || locale.equals(new Locale("fi")) ||
            locale.equals(new Locale("nl")) || locale.equals(new Locale("no")) ||
            locale.equals(new Locale("sv")))
        {
            return "iso-8859-1";
        }
        else if (locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA))
        {
            return "EUC-KR";
        }
        else if (locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN))
        {
            return "EUC-JP";
        }
        else if ("ru".equals(locale.getLanguage()))
        {
            return "KOI8_R";
        }
        else if (locale.equals(new Locale("th")))
        {
            return "TIS620";
        }
        else if (locale.equals(new Locale("vi")))
        {
            return "Cp1258";
        }
        else if (locale.equals(new Locale("zh")) || locale.equals(Locale.SIMPLIFIED_CHINESE) ||
            locale.equals(new Locale("zh","SG")))
        {
            return "GB2312";
        }
        else if (locale.equals(new Locale("zh","TW")))
        {
            return "Big5";
        }
        else
        {
            return "iso-8859-1"; // a default
        }
    }

    /**
     * The order of the resulting list, and so the order of lines in a generated file, follows the
     * iteration order of the given map.
     */
    public List<ResourceKeyValue> convertToResourceKeyValueList(
            Map<String, String> translations) {
        return translations.entrySet().stream()
                .map(stringStringEntry -> new ResourceKeyValue(stringStringEntry.getKey(), stringStringEntry.getValue()))
                .collect(Collectors.toList());
    }

    public String generateNativeFileText(Collection<ResourceKeyValue> resourceKeyValuePairs) {
        return resourceKeyValuePairs.stream()
                .map(this::formatNativeFileLine)
                .collect(Collectors.joining("\r\n"));
    }

    private String formatNativeFileLine(ResourceKeyValue resourceKeyValue) {
        // Line breaks inside a value become spaces because the reader splits on CR and LF, so
        // "a\r\nb" is written as "a  b". The key is written unchanged.
        String valueToWriteOut = resourceKeyValue.value.replace('\n',' ').replace('\r', ' ');
        return resourceKeyValue.key + "=" + valueToWriteOut;
    }

    public void overwriteInternationalizedResource(Locale locale,
            Collection<ResourceKeyValue> resourceKeyValuePairs,
            ResourceDirector destinationResourceDirector) {
        String nativeFileContents = generateNativeFileText(resourceKeyValuePairs);
        // An empty collection joins to an empty string, so nothing is written and any existing
        // file for the locale is left as it is.
        if (!nativeFileContents.isEmpty()) {
            Resource destinationResource = getInternationalizationResource(destinationResourceDirector, locale);
            
            String name;
            // Reusing the existing resource's original file name keeps the locale suffix that
            // getInternationalizationResource later parses. The old resource is removed before the
            // new one is added under that name.
            if (destinationResource != null)
            {
                name = destinationResource.getOriginalFileName();
                destinationResourceDirector.removeResource(destinationResource);
            }
            else
            {
                name = GENERATED_NATIVE_FILE_BASENAME + locale.toString() + ".native";
            }

            String encoding = getEncoding(locale);
            try {
                // Encoded with the same charset getKeyValuePairs uses for this locale. On an
                // unsupported charset the exception is printed and no resource is added.
                byte[] bytes = nativeFileContents.getBytes(encoding);
                destinationResourceDirector.addResource(
                    name, // resource name
                    bytes, 
                    name, // file name
                    false, // isSystemIndependent
                    ResourceTypeConstants.INTERNATIONALIZATION_FILE);
            } catch (UnsupportedEncodingException e) {
                // TODO: what's the best way to tell the user something bad happened?
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first resource whose file-name locale equals soughtLocale exactly, or null.
     * Resources with no recognizable locale never match.
     */
    public Resource getInternationalizationResource(ResourceDirector resourceDirector, Locale soughtLocale) {
        List<Resource> allNativeFileResources = getAllNativeFileResources(resourceDirector);
        for (Resource resource : allNativeFileResources) {
            Locale locale = getResourceLocale(resource);
            if (soughtLocale.equals(locale)) {
                return resource;
            }
        }
        return null;
    }

    private List<Resource> getAllNativeFileResources(
            ResourceDirector resourceDirector) {
        // Copying into a new list gives callers a snapshot to iterate.
        return new ArrayList<>(resourceDirector.getResourcesWithResourceType(ResourceTypeConstants.INTERNATIONALIZATION_FILE));
    }

    private Locale getResourceLocale(Resource resource) {
        String originalFileName = resource.getOriginalFileName();
        return getLocaleFromFileName(originalFileName);
    }

    public Locale getLocaleFromFileName(String fileName) {
        return LocaleSuffixHelper.getLocale(fileName);
    }

    public Set<Locale> getExistingTranslationLocales(ResourceDirector resourceDirector) {
        Set<Locale> locales = new HashSet<>();
        // Resources whose names carry no locale are skipped, and the set collapses several files
        // for the same locale into one entry.
        for (Resource resource : getAllNativeFileResources(resourceDirector)) {
            Locale locale = getResourceLocale(resource);
            if(locale != null) {
                locales.add(locale);
            }
        }
        return locales;
    }
    
}
