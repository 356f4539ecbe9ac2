package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ObserverLord;

import java.util.Collection;
import java.util.Locale;

/**
 * Holds an application's translation resources, the fonts of its languages and its current
 * language, and tells observers when the current language changes.
 */
public class InternationalizationLord implements LanguageLocaleCorrelator
{
    private final ResourceLord resourceLord;
    private final LanguageFontRelations languageFontRelations;
    private final ObserverLord<InternationalizationObserver> observerLord = new ObserverLord<InternationalizationObserver>();
    private LanguageInfo currentApplicationLanguageInfo;

    /**
     * Loads the installed language packs and starts in the application's default language (see
     * LanguageFontRelations.getDefaultLanguageFontRelationForApplication). Load problems are
     * printed; hasResourcesLoaded tells whether anything was found.
     */
    public InternationalizationLord()
    {
        this(new ResourceLordInstance(), new LanguageFontRelations());
    }

    public InternationalizationLord(ResourceLord resourceLord, LanguageFontRelations languageFontRelations)
    {
        this.resourceLord = resourceLord;
        this.languageFontRelations = languageFontRelations;
        // Initialization failures are only printed, so the lord is always built.
        // hasResourcesLoaded tells whether anything loaded.
        LanguageFontRelation relation = languageFontRelations.getDefaultLanguageFontRelationForApplication();
        try
        {
            resourceLord.initialize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Goes through getLanguageInfo, so the start locale's resources are loaded here.
        currentApplicationLanguageInfo = getLanguageInfo(relation.getLocale());
    }

    public ResourceLord getResourceLord()
    {
        return resourceLord;
    }

    public LanguageFontRelations getLanguageFontRelations()
    {
        return languageFontRelations;
    }

    public boolean hasResourcesLoaded()
    {
        return resourceLord.hasResourcesLoaded();
    }

    /**
     * @return the languages that have a font relation, i.e. the installed languages
     */
    public Collection<Locale> getSupportedLocales()
    {
        // getLanguages is static, so the list does not come from this lord's languageFontRelations
        // instance.
        return LanguageFontRelations.getLanguages();
    }

    /**
     * Loads the locale's resources if needed. A null locale stands for the application's default
     * language.
     *
     * @return the language info of the locale, with the font assigned to that language
     */
    public LanguageInfo getLanguageInfo(Locale locale)
    {
        if (locale == null)
        {
            locale = languageFontRelations.getDefaultLanguageFontRelationForApplication().getLocale();
        }
        try
        {
            // A load failure is only printed. The info is still returned, and its texts may then
            // be null.
            resourceLord.loadLocaleResources(locale);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        LanguageFontRelation relation = languageFontRelations.getLanguageFontRelation(locale);
        // The relation found may belong to another locale. Its font is kept but paired with the
        // requested locale, so the info reports the locale asked for. With no relation,
        // FONT_DEFAULT is used.
        if (relation == null || !relation.getLocale().equals(locale))
        {
            relation = new LanguageFontRelation(relation != null ? relation.getFont() : LanguageFontRelations.FONT_DEFAULT, locale);
        }
        // Every info shares this one resource lord as its lookup, and LanguageInfo.equals compares
        // lookups by identity.
        return new LanguageInfo(resourceLord, relation);
    }

    public LanguageInfo getCurrentApplicationLanguageInfo()
    {
        return currentApplicationLanguageInfo;
    }

    /**
     * Makes the locale the application's language and tells the observers.
     */
    public void setCurrentLocale(Locale locale)
    {
        // The default relation is updated even when no observer is told, which happens when the
        // new info equals the current one.
        languageFontRelations.setDefaultLanguageFontRelationForApplication(locale);
        setCurrentApplicationLanguageInfo(getLanguageInfo(locale));
    }

    /**
     * Tells the observers when the language info differs from the current one.
     */
    public void setCurrentApplicationLanguageInfo(final LanguageInfo languageInfo)
    {
        // languageInfo must not be null. An equal info (same lookup, font and locale) changes
        // nothing and tells nobody.
        if (languageInfo.equals(currentApplicationLanguageInfo))
        {
            return;
        }
        currentApplicationLanguageInfo = languageInfo;
        observerLord.notifyObservers(new ObserverLord.ObserverNotification<InternationalizationObserver>()
        {
            public void notify(InternationalizationObserver toBeNotified)
            {
                toBeNotified.languageInfoChanged(languageInfo);
            }
        });
    }

    /**
     * @param notifyInEventQueue true to be told on the Swing event queue
     */
    public void addInternationalizationObserver(InternationalizationObserver observer, boolean notifyInEventQueue)
    {
        observerLord.addObserver(observer, notifyInEventQueue);
    }

    public void removeInternationalizationObserver(InternationalizationObserver observer)
    {
        observerLord.removeObserver(observer);
    }

    /**
     * Drops every observer, so tests can reuse one lord without old windows being told.
     */
    public void removeObserversForTestingPurposes()
    {
        observerLord.removeAllObservers();
    }
}
