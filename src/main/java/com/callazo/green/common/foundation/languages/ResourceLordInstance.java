package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.ObserverLord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * ResourceLord manages our translation resources
 *
 */
public class ResourceLordInstance implements ResourceLord
{
    /**
     * Static, so the setting is shared by every instance.
     */
    private static boolean reportMissingResources = true;

    private ObserverLord<ResourceLoadedObserver> resourceLoadedObservableOverlord = new ObserverLord<ResourceLoadedObserver>();

    /**
     * Maps are keyed by language only, so locales that differ only in country share one map.
     */
    private Map<String, HashMap<String, Object>> resourceMap = new HashMap<String, HashMap<String, Object>>();
    private Locale defaultLocale = Locale.ENGLISH;
    private List<Locale> loadedLocales = new ArrayList<Locale>();
    private List<ResourceInformation> resources = new ArrayList<ResourceInformation>();
    private LanguagePackFontLord languagePackFontLord = new LanguagePackFontLord();

    public ResourceLordInstance()
    {
        loadDefaults(CJProductDirectories.getLangpacksDir(), defaultLocale);
    }

    private void loadDefaults(File langDir, Locale locale)
    {
        this.defaultLocale = locale;

        try
        {
            addLanguagePackDirectory(langDir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * add a given language pack dir and load it
     *
     * @param languagePackDir file set to the resource dir to attempt to load
     * @throws Exception if something unexpected occurs, like a corrupt file
     */
    public void addLanguagePackDirectory(final File languagePackDir) throws Exception
    {
        // A pack directory that is already registered, as judged by ResourceInformation.equals, is
        // ignored.
        ResourceInformation newResourceObject = new LanguagePackResourceInformation(languagePackDir, languagePackFontLord);

        addAndLoadNewResourceInformation(newResourceObject);
    }

    /**
     * validate and add a new resource, if it is not already added
     *
     * @param newInformation to add
     * @throws Exception if there was a problem
     */
    public void addAndLoadNewResourceInformation(ResourceInformation newInformation) throws Exception
    {
        // check our resources against this one
        if (isAlreadyAdded(newInformation))
        {
            // already added. no need to add this one
            return;
        }

        // no matches, so go ahead and add this one and load it up
        resources.add(newInformation);

        // have we loaded any language codes?
        for (Locale locale : loadedLocales)
        {
            // okay, so it makes sense to load this one as well. so let's do so
            HashMap<String, Object> map = getLocaleMap(locale);

            // add to the overall resources this resource information
            newInformation.load(locale, map);
        }
    }

    /**
     * is the same resource already part of our current resource set
     *
     *
     * @param newInformation to test
     * @return true if already added, otherwise false
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private boolean isAlreadyAdded(ResourceInformation newInformation)
    {
        // Uses the ResourceInformation overload of equals, not Object.equals.
        boolean sameFound = false;

        // check all our resources
        Iterator<ResourceInformation> iter = resources.iterator();
        while (iter.hasNext() && !sameFound)
        {
            ResourceInformation present = iter.next();
            if (present.equals(newInformation))
            {
                sameFound = true;
            }
        }

        return sameFound;
    }

    private HashMap<String, Object> getLocaleMap(Locale locale)
    {
        HashMap<String, Object> map = resourceMap.get(locale.getLanguage());
        if (map == null)
        {
            map = new HashMap<String, Object>();
            resourceMap.put(locale.getLanguage(), map);
        }
        return map;
    }

    /**
     * add a resource directory to the resource manager
     *
     * @param resourceDirectory to be added
     * @throws Exception on a problem
     */
    public void addResourceDirectory(final File resourceDirectory) throws Exception
    {
        ResourceInformation newResourceObject = new DirectoryResourceInformation(resourceDirectory);

        addAndLoadNewResourceInformation(newResourceObject);
    }

    /**
     * add a jar file to the resource manager.
     * 
     * @param jarFile a valid jar file
     * @throws Exception if there is a problem
     */
    public void addJarFileResource(final File jarFile) throws Exception
    {
        ResourceInformation newResourceObject = new JarFileResourceInformation(jarFile);

        addAndLoadNewResourceInformation(newResourceObject);
    }

    /**
     * add a jar like archive to the resource manager
     * 
     * @param archiveFile is main archive file
     * @param classResourcePath is the path of the resources within the archive
     * @throws Exception if there is a problem
     */
    public void addArchiveResource(final File archiveFile, final String classResourcePath) throws Exception
    {
        ResourceInformation newResourceObject = new ArchiveFileResourceInformation(archiveFile, classResourcePath);

        addAndLoadNewResourceInformation(newResourceObject);
    }

    /**
     * add a compressed jar like archive to the resource manager
     *
     * @param archiveFile is main archive file
     * @param classResourcePath is the path of the resources within the archive
     * @throws Exception if there is a problem
     */
    public void addCompressedArchiveResource(final File archiveFile, final String classResourcePath) throws Exception
    {
        ResourceInformation newResourceObject = new CompressedArchiveFileResourceInformation(archiveFile, classResourcePath);

        addAndLoadNewResourceInformation(newResourceObject);
    }

    /**
     * reload every code already loaded with all the current resources
     */
    public void reload() throws Exception
    {
        // force reload to support dynamically reloading

        // have we loaded any language codes?
        for (Locale locale : loadedLocales)
        {
            loadResourcesForLocale(locale, true);
        }
    }

    public void initialize() throws Exception
    {
        loadLocaleResources(defaultLocale);
    }

    public boolean loadLocaleResources(final Locale _locale) throws Exception
    {
        return loadResourcesForLocale(_locale, false);
    }

    /**
     * With forceReload, every source loads again into the existing maps. Old entries are not
     * cleared, so keys that were removed survive the reload. Observers are told each time loading
     * happens.
     */
    private boolean loadResourcesForLocale(final Locale _locale, final boolean forceReload) throws Exception
    {
        boolean alreadyLoaded = loadedLocales.contains(_locale);
        if (!forceReload && alreadyLoaded)
        {
            return false;
        }

        // for all the resources in our resource vector
        for (ResourceInformation resourceObject : resources)
        {
            // load them...
            HashMap<String, Object> map = getLocaleMap(_locale);
            resourceObject.load(_locale, map);
        }

        // A forced reload does not add the locale a second time.
        if (!alreadyLoaded)
        {
            // we just loaded them, so mark them loaded
            loadedLocales.add(_locale);
        }

        // tell anybody who is interested
        resourceLoadedObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<ResourceLoadedObserver>()
        {
            public void notify(ResourceLoadedObserver toBeNotified)
            {
                toBeNotified.resourcesLoaded(ResourceLordInstance.this);
            }
        });

        return true;
    }

    /**
     * @param _locale resource is in
     * @param resourceKey to lookup
     * @param what type of resource is in case of an error
     * @param useDefaultLocale report an error if the resource cannot be found
     * @return the resource requested, or null if not found
     */
    private Object getResource(Locale _locale, String resourceKey, String what, boolean useDefaultLocale)
    {
        if (resourceKey == null) return null;

        Object resource = null;

        HashMap<String, Object> map = resourceMap.get(_locale.getLanguage());

        if (map != null)
        {
            resource = map.get(resourceKey);
        }

        if (resource == null)
        {
            // The check compares languages, not locales, which stops the recursion when the
            // default is reached.
            if (!_locale.getLanguage().equals(defaultLocale.getLanguage()))
            {
                // didn't find a match
                // so see if the default resources has one

                resource = getResource(defaultLocale, resourceKey, what, useDefaultLocale);
            }
        }

        if (useDefaultLocale)
        {
            if (resource == null)
            {
                reportError(what, resourceKey);
            }
        }
        return resource;
    }

    protected static void reportError(String what, String resourceKey)
    {
        if (reportMissingResources)
        {
            System.out.println("Failed to locate " + what + " resource: '" + resourceKey + "'");
            // Prints the caller's stack so that the missing lookup can be traced.
            Thread.dumpStack();
        }
    }

    /**
     * get the keystroke resource for the specified locale.
     * will use the default locale resource if no specific found
     *
     * @param _locale for the resource
     * @param _key of the resource
     * @return keystroke resource
     */
    public KeyStroke getKeyStroke(Locale _locale, String _key)
    {
        return (KeyStroke) getResource(_locale, _key, "keystroke", true);
    }

    /**
     * get the text resource for the specified locale.
     * will use the default locale resource if no specific found
     *
     * @param _locale for the resource
     * @param _key of the resource
     * @return text resource
     */
    public String getText(Locale _locale, String _key)
    {
        // A non-String stored under a text key is logged and then rethrown.
        try
        {
            return (String) getResource(_locale, _key, "text", true);
        }
        catch (ClassCastException exception)
        {
            System.out.println("ClassCastException for key '" + _key + "'");

            throw exception;
        }
    }

    /**
     * get the image resource, as a BufferedImage, for the specified locale.
     * will use the default locale resource if no specific found
     *
     * @param _locale for the resource
     * @param _key of the resource
     * @return image resource
     */
    public BufferedImage getBufferedImage(Locale _locale, String _key)
    {
        return (BufferedImage) getResource(_locale, _key, "image", true);
    }


    /**
     * get the image resource, as an ImageIcon, for the specified locale.
     * will use the default locale resource if no specific found
     *
     * @param _locale for the resource
     * @param _key of the resource
     * @return image resource
     */
    public ImageIcon getImageIcon(Locale _locale, String _key)
    {
        // Checks the locale maps without reporting, then tries the classpath with a leading slash
        // added. Only a failure on both paths is reported. Any exception is reported and gives a
        // null icon.
        ImageIcon icon = null;

        try
        {
            Object image = getResource(_locale, _key, "image", false);
            if (image != null)
            {
                icon = new ImageIcon((BufferedImage) image);
            }
            else
            {
                // as a default action we will just search the class path
                String imagePath = _key;
                if (!imagePath.startsWith("/"))
                {
                    imagePath = "/" + _key;
                }

                InputStream stream = getClass().getResourceAsStream(imagePath);
                if (stream != null)
                {
                    // ImageIO.read returns null for data it cannot decode, and the ImageIcon
                    // constructor then throws, which lands in the catch below.
                    BufferedImage bufferedImage = ImageIO.read(stream);
                    icon = new ImageIcon(bufferedImage);
                }
                else
                {
                    reportError("image", _key);
                }

            }
        }
        catch (Exception problem)
        {
            reportError("image", _key);
        }

        return icon;
    }

    /**
     * Returns true when no locale map exists at all. Otherwise it is true only if some map is
     * non-empty.
     */
    public boolean hasResourcesLoaded()
    {
        if (resourceMap.isEmpty())
        {
            return true;
        }

        boolean foundSomething = false;

        Iterator<HashMap<String, Object>> hashMapIterator = resourceMap.values().iterator();
        while (hashMapIterator.hasNext() && !foundSomething)
        {
            HashMap<String, Object> map = hashMapIterator.next();
            if (!map.isEmpty())
            {
                foundSomething = true;
            }
        }

        return foundSomething;
    }

    public boolean hasResourcesLoaded(final Locale locale)
    {
        return loadedLocales.contains(locale);
    }

    public void visitResources(ResourceVisitor visitor, Locale locale)
    {
        // Creates an empty map for an unseen locale, so the visitor simply gets no calls.
        HashMap<String, Object> map = getLocaleMap(locale);
        for (String key : map.keySet())
        {
            Object resource = map.get(key);

            visitor.visitResource(key, resource);
        }
    }

    public LanguagePackFontLord getLanguagePackFontLord()
    {
        return languagePackFontLord;
    }

    public void addResourceLoadedObserver(ResourceLoadedObserver toBeAdded, boolean useInvokeLaterQueue)
    {
        resourceLoadedObservableOverlord.addObserver(toBeAdded, useInvokeLaterQueue);
    }

    public void removeResourceLoadedObserver(ResourceLoadedObserver toBeRemoved)
    {
        resourceLoadedObservableOverlord.removeObserver(toBeRemoved);
    }

    public void clearAllObservers()
    {
        resourceLoadedObservableOverlord.removeAllObservers();
    }

    public static boolean getReportMissingResources()
    {
        return reportMissingResources;
    }

    public static void setReportMissingResources(boolean report)
    {
        reportMissingResources = report;
    }

}
