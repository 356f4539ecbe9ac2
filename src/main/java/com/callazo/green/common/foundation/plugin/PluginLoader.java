package com.callazo.green.common.foundation.plugin;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JarClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Discovers and instantiates Plugin classes from jars, first loading the dependency jars listed in
 * each jar's manifest.
 */
public class PluginLoader {
    private static final CJTrace trace = new CJTrace(PluginLoader.class);
    private PluginClassMatcher matcher = new PluginClassMatcher();
    public static final int DEPENDANCY_JAR_NOT_FOUND = 1;
    public static final int DEPENDANCY_JAR_IO = 2;

    /**
     * Return <code>true</code> if the given class should be loaded as a plugin and
     * <code>false</code> otherwise.
     */
    public interface PluginLoaderInteraction {
        boolean shouldLoadPlugin(Class plugin);
    }

    private PluginLoaderInteraction interaction;

    public PluginLoader(PluginLoaderInteraction interaction) {
        this.interaction = interaction;
    }

    /*
     Retrieve the plugin with the specified class name from the given jar file.
     May return null if appropriate otherwise throws a PluginException
     */
    public PluginInfo getPluginFromJar(File jarFile, String className) throws PluginException {
        // get a JarFile object for the jar file
        JarFile jar = null;
        try {
            // An unreadable jar yields null rather than a PluginException.
            jar = new JarFile(jarFile);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // create a JarClassLoader
        JarClassLoader loader = new JarClassLoader();
        loader.addJar(jar);

        // Load dependancies.
        loadDependancies(loader, jar);

        // attempt to load the specified class
        Class jarClass;
        try {
            jarClass = loader.loadClass(className);
            return instantiatePlugin(jarFile, jar, jarClass);

        } catch (ClassNotFoundException e) {
            // A class missing from the jar yields null, not an exception.
            return null;
        }
    }

    /**
     * Finds all the classes in the given jar that are valid <code>Plugin</code> implementations.
     * A List of PluginInfo objects is returned (may be empty if no plugins are located).
     */
    public List<PluginInfo> getAllPluginsFromJar(File jarFile) throws PluginException {
// get a JarFile object for the jar file
        JarFile jar = null;
        try {
            // An unreadable jar yields an empty list.
            jar = new JarFile(jarFile);

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<PluginInfo>();
        }

// create a JarClassLoader
        JarClassLoader loader = new JarClassLoader();
        // Classes are filtered by PluginClassMatcher, which also consults the interaction
        // callback.
        List jarClassList = loader.getClassesFromJar(jar, matcher);

        if (trace.general) trace.info("found " + jarClassList.size() + " plugins in jar " + jar.getName());

        //Plugins*MUST* load dependancies before instantiating any classes.
        loadDependancies(loader, jar);

        try {
            // The jar is closed before instantiation, yet each PluginInfo still holds a reference
            // to it.
            jar.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

// iterator over the List and instantiate the plugin objects
        return instantiatePlugins(jarFile, jar, jarClassList);
    }

    /**
     * Returns a file representing the location to look for dependancies.
     */
    private File getDependancyDirectory() {
        File dependancyDirectory;

        // Look in 'extras/add-ons' under the base directory
        dependancyDirectory = new File(CJProductDirectories.getBaseDir(), "extras/add-ons");

        return dependancyDirectory;
    }

    /*
     * Load all dependancies from the jar file
     * @param loader Classloader to load dependancy 'jar' into.
     */
    private void loadDependancies(JarClassLoader loader, JarFile jar) throws PluginException {
        // Load all the classes from each dependancy so that the plugin engine can use them.
        for (Iterator iterator = getDependancies(jar).iterator(); iterator.hasNext();) {
            String dependancyName = (String) iterator.next();
            // Dependency names are resolved relative to extras/add-ons under the base directory,
            // not the plugin jar's location.
            File dependancyFile = new File(getDependancyDirectory(), dependancyName);
            if (trace.general) trace.info("Loading dependancy jar: " + dependancyFile.getAbsolutePath());

            // One missing dependency aborts loading for the whole jar.
            if (!dependancyFile.exists()) {
                throw new PluginException(null, "Could not find file '" + dependancyFile.getAbsolutePath() +
                        "' for '" + jar.getName() + ".' No plugins will be loaded.", DEPENDANCY_JAR_NOT_FOUND);
            }

            JarFile dependantJar;
            try {
                dependantJar = new JarFile(dependancyFile);
                // Add the stuff from the dependancy jar to the loader.
                loader.addJar(dependantJar);
                // Closes the plugin jar, not the dependency jar that was just added.
                jar.close();
            } catch (Exception e) {
                String s = "Failed to load jar '";
                if (trace.general)
                    trace.error(s + dependancyFile.getAbsolutePath() + "' for '" + jar.getName() + ".' ;" + e.toString());
                throw new PluginException(e, "Failed to load file '" + dependancyFile.getAbsolutePath() + "' for '" + jar.getName() + ".' " +
                        "No plugins will be loaded.", DEPENDANCY_JAR_IO);
            }
        }
    }

    /**
     * Get the entire list of jars that this plugin dependends on.
     */
    private List getDependancies(JarFile jar) {
        List retVal = new Vector();
        Manifest manifest = null;
        try {
            manifest = jar.getManifest();
        } catch (IOException e) {
            if (trace.general) trace.error("getDependancies: " + e);
            return retVal;
        }

        // No manifest means no dependancies
        if (manifest == null) return retVal;

        Attributes attr = manifest.getMainAttributes();

        // Get how many dependacies there are.  They are listed as sequentially numbered attributes
        // in the manifests main attributes.
        String temp = attr.getValue("dependancy-count");
        int dependancyCount;
        if (temp == null)  /* dependancy-count is not even defined in the Manifest */
            return retVal;
        // A count that is not an integer throws NumberFormatException.
        dependancyCount = Integer.parseInt(temp);

        // Iterate though each potential dependancy
        for (int i = 1; i <= dependancyCount; i++) {
            temp = attr.getValue("dependancy-" + i);
            // Gaps in the numbering are skipped rather than treated as errors.
            if (temp != null)
                retVal.add(temp);
        }
        return retVal;
    }

    /*
     A JarClassMatcher which keeps classes from a jar which are valid
     <code>Plugin</code> implementations.
     */
    private class PluginClassMatcher implements JarClassLoader.JarClassMatcher {

        public boolean keepClass(Class c) {
            if (!canBeInstantiated(c))
                return false;

            if (!implementsInterface(c, Plugin.class))
                return false;

            // Checked last so the callback only ever sees concrete Plugin implementations.
            if (!interaction.shouldLoadPlugin(c))
                return false;

            return true;
        }

        private boolean canBeInstantiated(Class c) {
            int modifiers;

            // grab the modifiers
            modifiers = c.getModifiers();

            // if the modifiers indicate an abstract class or interface can not be instantiated
            if ((modifiers & Modifier.ABSTRACT) != 0 || (modifiers & Modifier.INTERFACE) != 0)
                return false;

            return true;
        }


    }

    /**
     * Method to check to see if a class implements a certain interface.
     * (e.g. if you wanted to know if "MyClass" implemented the "MyInterface")
     *
     * @param questionableClass The class you think extends/implements the interface.
     * @param soughtInterfaceClass The interface that may or may not be implemented directly or by a super class.
     * @return <code>true</code> if questionableClass directly or indirectly implements soughtInterfaceClass.  <code>false</code> otherwise
     */
    public static boolean implementsInterface(Class questionableClass, Class soughtInterfaceClass) {
        if (doesImplementInterface(questionableClass, soughtInterfaceClass)) return true;
        return doesExtendClassThatImplementsInterface(questionableClass, soughtInterfaceClass);
    }

    /*
    Return <code>true</code> if the given class implements the sought interface, itself or through
    the interfaces it implements, and <code>false</code> otherwise.
    */
    private static boolean doesImplementInterface(Class questionableClass, Class soughtInterfaceClass) {
        Class[] interfaces = questionableClass.getInterfaces();
        if (interfaces == null) return false;

        boolean value = false;
        // interfaces are compared by name, and those they extend are followed
        for (int i = 0; i < interfaces.length && !value; i++) {
            Class c = interfaces[i];
            String name = c.getName();

            if (name.equals(soughtInterfaceClass.getName()) || doesImplementInterface(c, soughtInterfaceClass))
                value = true;
        }

        return value;
    }

    /*
    Return <code>true</code> if the given class inherits from a class that implements
    the sought interface and <code>false</code> otherwise.
    */
    private static boolean doesExtendClassThatImplementsInterface(Class questionableClass, Class soughtInterfaceClass) {
        Class superClass;
        // Walks superclasses up to but excluding Object.
        for (superClass = questionableClass.getSuperclass(); superClass != null && !superClass.equals(Object.class); superClass = superClass.getSuperclass()) {
            if (doesImplementInterface(superClass, soughtInterfaceClass)) return true;
        }
        return false;
    }

    /**
     * Creates a new <code>PluginInfo</code> from the given class.
     */
    private PluginInfo instantiatePlugin(File jarFile, JarFile jar, Class jarClass) {
        Plugin ploogeen;

        // instantiate the class into a plugin

        try {
            // Any failure, including errors thrown by the constructor, is printed and gives null
            // so one bad class does not stop the others.
            ploogeen = (Plugin) jarClass.newInstance();

            return new PluginInfo(ploogeen, jarFile, jar);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Dynamically create <code>Plugin</code> objects from a <code>List</code> of the <code>Class</code> objects.
     *
     * @param jarFile that holds the plugins as a file
     * @param jar     that holds the plugins as a jar file object
     * @param jarClasses that holds a Class object for each plugin.
     *
     * @return a <code>List</code> of <code>PluginInfo</code> objects from the given jar file and <code>Class</code>
     *         objects.
     */
    private List<PluginInfo> instantiatePlugins(File jarFile, JarFile jar, List jarClasses) {
        List<PluginInfo> plugins;
        Iterator iterator;
        Class jarClass;

        // create list, used for return value
        plugins = new ArrayList<PluginInfo>();

        // iterate over jarClasses and create plugin objects

        iterator = jarClasses.iterator();

        while (iterator.hasNext()) {
            jarClass = (Class) iterator.next();

            PluginInfo pi = instantiatePlugin(jarFile, jar, jarClass);

            // Classes that failed to instantiate are dropped, so the list can be shorter than
            // jarClasses.
            if (pi != null) {
                plugins.add(pi);
            }
        }
        return plugins;
    }

}
