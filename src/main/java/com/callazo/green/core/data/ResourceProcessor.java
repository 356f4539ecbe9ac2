/*
 * Resolves text values that may be resource keys into localized strings for core nodes. A value
 * beginning with '@' names a key: its remainder is looked up in a PropertyResource for the
 * equipment, then in the system equipment resource on a miss, and a key found in neither comes
 * back as "??key??". PropertyResources are created lazily and cached per instance. The two class
 * loaders they read through are static, shared by every instance and created once on first need.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResourceProcessor {
    private final static CJTrace trace = new CJTrace(ResourceProcessor.class);

    /**
     * Caches one PropertyResource per key: the equipment name, '/' and the language for equipment resources, "equipment_"
     * plus the language for system resources, so both kinds can share this map without clashing.
     */
    private Map propertyResourceMap = new HashMap();

    /**
     * Shared by all instances and created together by createClassLoaders, so they are read only
     * after calling it.
     */
    private static EquipmentClassLoader programsLoader = null;
    private static PropertyClassLoader resourcesLoader = null;

    /**
     * Passed unchanged to each PropertyResource this instance creates; the no-argument constructor
     * sets it to true.
     */
    private boolean overwrite;

    public ResourceProcessor() {
        this(true);
    }

    public ResourceProcessor(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Converts a text value for the given language. Values starting with '@' are resource keys and are
     * looked up in the equipment resources, falling back to the system resources.
     */
    public String convertKey(CoreNode textNode, String textValue,
                             String equipmentName, String language) throws CoreXmlParsingException {
    	final int keyMarker = (int)'@';
    	if (trace.verbose) trace.info("converting \"" + textValue + "\" for block " + textNode.getReferenceName());
        String result = "";
        // A null or empty value passes neither test and yields the empty string. The else pairs
        // with the inner test, so only non-empty values without a leading '@' are returned
        // unchanged.
        if (textValue != null && !textValue.equals("")) 
	        if (textValue.indexOf(keyMarker) == 0) {	        	
	        		// Example: "@title" with no entry in either resource resolves to "??title??".
	        		result = getResourceString(textNode, equipmentName, language, textValue);
	        } else {
            result = textValue;
        }

        return result;
    }

    public void convertKeyToAttribute(CoreNode textNode, String textValue,
                                      String equipmentName, NodeAttribute baseAttribute) throws CoreXmlParsingException {
    	final int keyMarker = (int) '@';
    	if (trace.verbose) trace.info("converting " + baseAttribute + " attribute \"" + textValue + "\" for block " + textNode.getReferenceName());
        try {
            // Non-key values are stored only under the "en" variant of the attribute, and
            // textValue must be non-null because its length is read below.
            String langKey = "en"; // default
            NodeAttribute currAttribute = NodeAttribute.lookup(baseAttribute, langKey);

	        if (textValue.length() != 0 && textValue.charAt(0) == keyMarker) {
		        // resolve the key once for every active language
		        List langs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		        Iterator iter = langs.iterator();
		        while(iter.hasNext()) {
			        LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo) iter.next();
				    String langKey2 = langInfo.getLangExt();
				    currAttribute = NodeAttribute.lookup(baseAttribute, langKey2);
					// Each active language gets its own attribute variant, so one key fills one
					// attribute per language; a language whose lookup fails still receives the
					// "??key??" marker.
					String result = getResourceString(textNode, equipmentName, langKey2, textValue);
			        textNode.setAttribute(currAttribute, result);
		        }

	        } else {
		        textNode.setAttribute(currAttribute, textValue);
	        }

        } catch (CJDataValueException ex) {
        	// Data value errors from setAttribute are logged and rethrown as a parsing error, so
        	// callers handle one exception type.
        	trace.error("Cannot set " + baseAttribute + " attribute for " + textNode.getFullPath() + " - " + ex.toString());
            throw new CoreXmlParsingException("Cannot set " + baseAttribute + " attribute for " + textNode.getFullPath() + " - " + ex.toString());
        }
    }

    /**
     * Static and synchronized so that concurrent callers create each loader at most once; an
     * existing loader is never replaced.
     */
    private synchronized static void createClassLoaders() {
        if(programsLoader == null) {
            programsLoader = new EquipmentClassLoader("programs");
        }

        if(resourcesLoader == null) {
            resourcesLoader = new PropertyClassLoader("");
        }
    }

    public static EquipmentClassLoader getEquipmentClassLoader() {
        createClassLoaders();
        return programsLoader;
    }

    /**
     * Strips the leading marker from key and treats a lookup result equal to "??name??" as a miss.
     * With an equipment name, a miss or a missing bundle retries once with null, which selects the
     * system resource; at system level the failure is logged as error 1003 instead. An empty
     * outcome, including an empty stored value, is returned as the marker, so callers never
     * receive an empty string.
     */
    private String getResourceString(CoreNode textNode, String equipmentName, String language, String key) {
        PropertyResource pr = equipmentName != null ? getPropertyResource(equipmentName, language) : getSystemPropertyResource(language);
        String realValue = "";
        String keyNotFound = "??" + key.substring(1) + "??";
        if(pr.hasBundle()) {
            realValue = pr.lookup(key.substring(1));

            if(realValue.equals(keyNotFound)) {
                realValue = "";
                if(equipmentName != null) {
                    realValue = getResourceString(textNode, null, language, key);
                } else {
                    textNode.getSession().logError(1003, "no value for " + key + " in language " + language + " in system resource");
                }
            }
        } else {
            if(equipmentName != null) {
                realValue = getResourceString(textNode, null, language, key);
            } else {
                textNode.getSession().logError(1003, "no system resource file for language '" + language + "': needed for lookup of key " + key);
            }
        }
        return realValue.equals("") ? keyNotFound : realValue;
    }

    private PropertyResource getPropertyResource(String equipmentName, String language) {
        String key = equipmentName == null ? "equipment_" + language : equipmentName + "/" + language;
        // System resources load from resources/equipment under the system directory's name through
        // resourcesLoader, while equipment resources use the equipment name as file name through
        // programsLoader.
        String filename = (equipmentName == null ? Core.getSystemDirectory().getName() + File.separator + "resources" + File.separator + "equipment" : equipmentName);
        PropertyResource pr = (PropertyResource)propertyResourceMap.get(key);
        // Built once per key and then reused; the map itself has no locking.
        if(pr == null) {
            Locale locale = CoreLanguageManager.createLocaleFromString(language);
            createClassLoaders();
            PropertyClassLoader loader = equipmentName == null ? resourcesLoader : programsLoader;
            pr = new PropertyResource(locale, filename, loader, overwrite);
            propertyResourceMap.put(key, pr);
        }
        return pr;
    }

    private PropertyResource getSystemPropertyResource(String language) {
    	return getPropertyResource(null, language);
    }

}
