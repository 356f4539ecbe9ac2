package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.util.Locale;

/**
 * Manages the translation resources (language packs, resource directories and archives) and looks
 * them up per locale.
 */
public interface ResourceLord extends ResourceLookup
{
    /**
     * Told each time resources were loaded or reloaded.
     */
    public static interface ResourceLoadedObserver
    {
        public void resourcesLoaded(ResourceLord resourceLord);
    }

    public void addLanguagePackDirectory(File languagePackDir) throws Exception;

    public void addAndLoadNewResourceInformation(ResourceInformation newInformation) throws Exception;

    public void addResourceDirectory(File resourceDirectory) throws Exception;

    public void addJarFileResource(File jarFile) throws Exception;

    public void addArchiveResource(File archiveFile, String classResourcePath) throws Exception;

    public void addCompressedArchiveResource(File archiveFile, String classResourcePath) throws Exception;

    public void reload() throws Exception;

    /**
     * InternationalizationLord calls this from its constructor and only prints what it throws.
     */
    public void initialize() throws Exception;

    /**
     * @return false if the locale was already loaded
     */
    public boolean loadLocaleResources(Locale locale) throws Exception;

    /**
     * This no-argument form is what InternationalizationLord.hasResourcesLoaded reports.
     */
    public boolean hasResourcesLoaded();

    public boolean hasResourcesLoaded(Locale locale);

    public LanguagePackFontLord getLanguagePackFontLord();

    /**
     * Observers are told after every load or reload, not only the first.
     */
    public void addResourceLoadedObserver(ResourceLoadedObserver toBeAdded, boolean useInvokeLaterQueue);

    public void removeResourceLoadedObserver(ResourceLoadedObserver toBeRemoved);

    public void clearAllObservers();
}
