/*
 * Tracks which locales are fully translated across several locale lists. The first addLocales call
 * only seeds the set; each later call marks as partial any locale found in just one of the new
 * list and everything seen so far.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.project.SupportedLocale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class I18nHelper {
    private Set<Locale>  allSupportedLocales= new HashSet<>();
    private Set<Locale> partiallySupportedLocales = new HashSet<>();
    private boolean isInitialized = false;

    public void addLocales(List<Locale> locales) {
        if(isInitialized) {
            // locales present in only one of the lists are only partially supported
            Collection<Locale> differences = CollectionUtils.disjunction(locales, allSupportedLocales);
            partiallySupportedLocales.addAll(differences);
        }

        allSupportedLocales.addAll(locales);
        isInitialized = true;
    }

    public List<SupportedLocale> getSupportedLocales() {
        List<SupportedLocale> supportedLocales = new ArrayList<>();
        for(Locale locale : allSupportedLocales) {
            boolean isCompleteTranslation = ! partiallySupportedLocales.contains(locale);
            supportedLocales.add(new SupportedLocale(locale,isCompleteTranslation ));
        }
        return supportedLocales;
    }
}
