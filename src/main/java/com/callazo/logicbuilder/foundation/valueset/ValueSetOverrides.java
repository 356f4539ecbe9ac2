/*
 * Stores string overrides for one value set, keyed first by Locale and then by Path, with a
 * LocaleOverrides map made for a locale on its first setValue. Reads return null when either the
 * locale or the path has no entry. Removing a path leaves the locale's map in place, so isEmpty
 * and getLocales still count a locale whose map has emptied; only clearValueSet drops a locale.
 */
package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps track of the overrides for a single value set
 */
public class ValueSetOverrides {

    /**
     * Holds a map only for locales that have had setValue called and have not been cleared.
     */
    private Map<Locale, LocaleOverrides> overridesByLocale;
    private ValueSetIdentifier valueSetIdentifier;
    
    public ValueSetOverrides(ValueSetIdentifier valueSetIdentifier ) {
        this.valueSetIdentifier = valueSetIdentifier;
        overridesByLocale = new HashMap<Locale, LocaleOverrides>();
    }
    
    public String getValue( Locale locale, Path path ) {
        String value = null;
        LocaleOverrides localeOverrides = overridesByLocale.get( locale );
        if ( localeOverrides != null ) {
            value = localeOverrides.getValue( path );
        }
        return value;
    }
    
    public void setValue( Locale locale, Path path, String value ) {
        LocaleOverrides localeOverrides = overridesByLocale.get( locale );
        if ( localeOverrides == null ) {
            localeOverrides = new LocaleOverrides();
            overridesByLocale.put( locale, localeOverrides );
        }
        
        localeOverrides.setValue( path, value );
    }
    
    public List<Locale> getLocales() {
        return new ArrayList<Locale>( overridesByLocale.keySet() );
    }
    
    public void clearValueSet( Locale locale ) {
        overridesByLocale.remove( locale );
    }
    
    public boolean isEmpty() {
        return overridesByLocale.size() == 0;
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    public void removeValue( Locale locale, Path path ) {
        LocaleOverrides localeOverrides = overridesByLocale.get( locale );
        if ( localeOverrides != null ) {
            localeOverrides.removeValue( path );
        }
    }
    
    public LocaleOverrides getLocaleOverrides( Locale locale ) {
        return overridesByLocale.get( locale );
    }
    
    public class LocaleOverrides {
        private Map<Path, String> overrides = new HashMap<Path, String>();

        public String getValue( Path path ) {
            return overrides.get( path );
        }

        public void setValue( Path path, String value ) {
            overrides.put( path, value );
        }
        
        public void removeValue( Path path ) {
            overrides.remove( path );
        }
        
        public List<Path> getPaths() {
            // Returns a new list, so callers can iterate it while overrides are added or removed.
            return new ArrayList<Path>( overrides.keySet() );
        }

    }

    /**
     * Is the property overridden in more than one language
     * @param property
     * @return
     */
    public boolean isOverriddenInMultipleLanguages( Path property ) {
        int overrideCount = 0;
        // Counting stops once a second locale has the property, so with three locales overriding
        // it the loop exits after two and returns true, while a single locale returns false.
        for ( Iterator<Locale> iterator = overridesByLocale.keySet().iterator(); iterator.hasNext() && overrideCount < 2; ) {
            Locale locale = iterator.next();
            LocaleOverrides localeOverrides = overridesByLocale.get( locale );
            String propertyValue = localeOverrides.getValue( property );
            if ( propertyValue != null ) {
                overrideCount++;
            }
        }
        
        return overrideCount > 1;
    }
}
