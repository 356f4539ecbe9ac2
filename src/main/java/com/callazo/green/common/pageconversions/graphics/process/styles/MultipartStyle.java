/*
 * Keeps named part Styles under one style name and turns them into a single property map for
 * output. Parts stay in insertion order, and addPart merges a repeated part name into the existing
 * Style. getOutputPropertyMap uses a fixed table to choose, from the control type, which parts to
 * read. compareToBase walks these parts against the same-named parts of another MultipartStyle.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class MultipartStyle extends AbstractStyle {
    /**
     * Maps each control type to the part names its properties come from; the names are lowercased,
     * so parts must be added under lowercase names for these lookups to find them.
     */
    private final static Map controlExtensionMap;
    static {
        HashMap temp = new HashMap();
        temp.put("gql:charstr", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:number", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:droplist", new Object[] {"WidgetLightDropList-base".toLowerCase()});
        temp.put("gql:minsec", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:date", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:time", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:textarea", new Object[] {"WidgetTextArea-base".toLowerCase()});
        temp.put("gql:octetstr", new Object[] {"WidgetTextInput-base".toLowerCase()});
        temp.put("gql:bacnetoid", new Object[] {"WidgetTextInput-base".toLowerCase()});
        controlExtensionMap = Collections.unmodifiableMap(temp);
    }
    /**
     * Maps part name to Style; the LinkedHashMap keeps insertion order, which decides the part
     * used when no type applies.
     */
    private final Map parts = new LinkedHashMap();

    MultipartStyle(String name) { super(name); }

    MultipartStyle(MultipartStyle old) {
        this(old.name);
        // Copies the map entries only; the Style values are the same objects that old holds.
        this.parts.putAll(old.parts);
    }

    void addPart(String partName, Map partProperties) {
        if ( parts.containsKey(partName) ) {
            Style style = (Style) parts.get(partName);
            // Merging in place works because Style hands out its internal map, so new values
            // overwrite old ones for the same property.
            style.getOutputPropertyMap().putAll(partProperties);
        }
        else {
            parts.put(partName, new Style(partName, partProperties));
        }
    }

    @Override
    public void compareToBase(GenericStyle style) {
        // Any other kind of GenericStyle is ignored.
        if ( style instanceof MultipartStyle ) {
            compareToBase((MultipartStyle)style);
        }
    }

    public void compareToBase(MultipartStyle multipartStyle) {
        // Parts missing from the base are skipped, and the walk stops at the first pair for which
        // doStylesUnusedPartsMatch returns false.
        Iterator iterator = parts.keySet().iterator();
        while ( iterator.hasNext() ) {
            String key = (String) iterator.next();
            Style style = (Style) parts.get(key);
            Style baseStyle = (Style) multipartStyle.parts.get(key);
            if ( baseStyle != null ) {
                if ( ! doStylesUnusedPartsMatch(style, baseStyle) ) break;
            }
        }
    }

    @Override
    public Map getOutputPropertyMap() {
        return getOutputPropertyMap(null);
    }

    Map getOutputPropertyMap(String type) {
        Object[] typeExtensions = null;
        // A null, empty or unknown type falls back to the first part added.
        if ( type != null && type.length() != 0 && controlExtensionMap.containsKey(type) ) {
            typeExtensions = (Object[]) controlExtensionMap.get(type);
        }
        if ( typeExtensions == null ) {
            Iterator keys = parts.keySet().iterator();
            if ( keys.hasNext() ) {
                String key = (String)keys.next();
                // Returns that part's own map, not a copy, so changes made by the caller reach the
                // part.
                return ((Style)parts.get(key)).getOutputPropertyMap();
            }
            else return new HashMap();
        }
        else {
            // Combines the listed parts into a new map; if parts share a key, the later part's
            // value wins.
            HashMap properties = new HashMap();
            for ( int i = 0; i < typeExtensions.length; i++ ) {
                String typeExtension = (String) typeExtensions[i];
                properties.putAll(((Style)parts.get(typeExtension)).getOutputPropertyMap());
            }
            return properties;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for( Object key : parts.keySet() ) {
            // Writes one line per part: the style name, a dash, then the part's own text.
            builder.append(name).append("-").append(parts.get(key)).append("\n");
        }
        return builder.toString();
    }
}
