/*
 * Builds `Launcher` objects from a launcher properties file and loads or saves each launcher's
 * `Configuration`. The constructor eagerly reads the properties and merges any `cp_alias*` files
 * in the same directory into a table of class-path replacements. `createLauncher` reads the keys
 * under one prefix, expands class-path entries through that table and adds inherited VM arguments.
 * It also attaches a configuration read from a file under the program-data directory, falling back
 * to defaults built from the properties.
 */
package com.callazo.launcher;

import com.callazo.Bootstrap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A utility class to build launchers from properties.
 */
public class LauncherBuilder
{
    File propertiesFile;
    Properties properties;
    /**
     * Maps a class-path entry to a ';'-separated list of replacement entries.
     */
    Properties classPathReplaceProperties;

    public LauncherBuilder(File propertiesFile) throws IOException
    {
        this.propertiesFile = propertiesFile;
        // A missing or unreadable file throws here, before any launcher is built.
        properties = fromPropertiesFile(propertiesFile);
        classPathReplaceProperties = classPathReplaceFromPropertiesFile(propertiesFile);
    }

    /* package */ LauncherBuilder(Properties properties, Properties classPathReplaceProperties, File propertiesFile)
    {
        this.properties = properties;
        this.classPathReplaceProperties = classPathReplaceProperties;
        this.propertiesFile = propertiesFile;
    }

    protected File getPropertiesFile()
    {
        return propertiesFile;
    }

    protected File getConfigurationFile(String propPrefix)
    {
        if (propertiesFile == null)
            return new File("programdata/binconfig" + File.separator + "System.config");

        // The file name comes from the `<prefix>config.configFileName` key.
        return new File(getProgramDataDir() + File.separator + "binconfig" + File.separator + properties.get(propPrefix + "config.configFileName"));
    }

    /**
     * Looks in this order: the system property, the environment variable, `programdata.properties`
     * in the working directory, then the literal `programdata`.
     */
    private String getProgramDataDir()
    {
        String sysProp = System.getProperty("cjprogramdata.dir");
        if (sysProp != null)
            return sysProp;

        String sysEnv = System.getenv("cjprogramdata.dir");
        if (sysEnv != null)
            return sysEnv;

        try
        {
            final Properties props = fromPropertiesFile(new File("programdata.properties"));
            final String programdata = props.getProperty("cjprogramdata.dir");

            if (programdata == null)
                return "programdata";

            return programdata;
        }
        catch (IOException e)
        {
            return "programdata";
        }

    }

    public List<String> getLaunchModes()
    {
        // The value is split on commas without trimming, so `update, app` yields ` app`. The
        // returned list has a fixed size.
        return Arrays.asList(properties.getProperty("cjgreen.modes", "").split(","));
    }

    public Launcher createLauncher(String propPrefix)
    {
        Launcher launcher = new Launcher();

        launcher.setName(properties.getProperty(propPrefix + "name"));
        launcher.setMainClass(properties.getProperty(propPrefix + "class"));
        launcher.setProcessName(properties.getProperty(propPrefix + "vmname", "java"));
        launcher.setDockName(properties.getProperty(propPrefix + "dockname"));
        launcher.setDockIconPath(properties.getProperty(propPrefix + "dockiconpath"));
        // Only the exact value `true` creates a child process; any other value or a missing key
        // runs the class in this JVM.
        launcher.setLaunchNewProcess("true".equals(properties.getProperty(propPrefix + "new_process")));

        List<String> paths = parseClassPaths(properties.getProperty(propPrefix + "cp"));
        launcher.setClassPath(paths);
        List<String> args = getTokenizedValues(properties.getProperty(propPrefix + "args"));
        launcher.setArguments(args);
        List<String> vmArgs = getTokenizedValues(properties.getProperty(propPrefix + "vmargs"));
        if (propertiesFile != null)
            vmArgs.add("-Dcjgreen.properties.file.path=bin/launchers/" + propertiesFile.getName() + "");

        // Passes this JVM's extension and endorsed directories on to the child when they are
        // defined.
        String extArg = getJavaExtArg();
        if(extArg != null)
            vmArgs.add(extArg);

        String endorsedArg = getJavaEndorsedArg();
        if (endorsedArg != null)
            vmArgs.add(endorsedArg);

        launcher.setVmArgs(vmArgs);
        launcher.setConfiguration(loadConfiguration(propPrefix));

        Bootstrap.log("class=" + launcher.getMainClass());
        Bootstrap.log("new_process=" + launcher.isLaunchNewProcess());

        Bootstrap.log("args=" + Arrays.toString(launcher.getArgumentsAsArray()));

        return launcher;
    }

    public Configuration loadConfiguration(String propPrefix)
    {
        Configuration defaultConfiguration = ConfigurationFactory.createConfiguration(properties, propPrefix);
        // The file's settings are read over defaults taken from the properties; a missing file or
        // a read error leaves the defaults.
        return loadConfigurationInternal(getConfigurationFile(propPrefix), propPrefix, defaultConfiguration);
    }

    protected Configuration loadConfigurationInternal(File configFile, String prefix, Configuration defaultConfiguration)
    {
        if (configFile.exists())
        {
            try
            {
                return ConfigurationFactory.readConfiguration(configFile, prefix, defaultConfiguration);
            }
            catch (IOException e)
            {
                return defaultConfiguration;
            }
        }
        else
        {
            return defaultConfiguration;
        }
    }

    private Properties fromPropertiesFile(File propertiesFile) throws IOException
    {
        if (propertiesFile == null)
            return System.getProperties();

        InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
        try
        {
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Loads class path overrides from the <code>cp_alias</code> files next to the properties file.
     * If no <code>cp_alias</code> file is found, then result from this method will be empty
     *
     * @param propertiesFile the launcher properties file
     * @return {@link java.util.Properties} result or empty {@link java.util.Properties}
     * if no <code>cp_alias</code> is found
     * @throws IOException when an alias file could not be read
     */
    public Properties classPathReplaceFromPropertiesFile(File propertiesFile) throws IOException
    {
        final Properties results = new Properties();
        if (propertiesFile != null)
        {
            String[] cp_aliases = propertiesFile.getParentFile().list((dir, name) -> name.startsWith("cp_alias"));
            if (cp_aliases != null && cp_aliases.length > 0)
            {
                // The names are sorted so that later files override earlier ones. For example, if
                // `cp_alias` and `cp_alias2` both define a key, the value from `cp_alias2` wins.
                Arrays.sort(cp_aliases);
                for (String aliasFile : cp_aliases) {
                    File cpReplacefile = new File(propertiesFile.getParentFile(), aliasFile);
                    if (cpReplacefile.exists()) {
                        results.putAll(fromPropertiesFile(cpReplacefile));
                    }
                }

            }
        }
        return results;
    }

    public List<String> parseClassPaths(String classPath)
    {
        final List<String> paths = new ArrayList<>();
        if (classPath != null)
        {
            // Entries are split on ';' on every platform. Example: `lib/a.jar;core` with
            // `core=lib/b.jar; lib/c.jar` gives [lib/a.jar, lib/b.jar, lib/c.jar]. Replacement
            // parts are trimmed and empty ones dropped, while unaliased entries are kept exactly
            // as written.
            final String[] parts = classPath.split(";");
            for (String part : parts)
            {
                final String newValue = classPathReplaceProperties.getProperty(part);
                if (newValue != null)
                {
                    final String[] newParts = newValue.split(";");
                    for (String newPart : newParts)
                    {
                        newPart = newPart.trim();
                        if (!newPart.isEmpty())
                            paths.add(newPart);
                    }
                }
                else paths.add(part);
            }
        }
        return paths;
    }

    public static List<String> getTokenizedValues(String values)
    {
        List<String> list = new ArrayList<>();
        if (values != null)
        {
            // Splits on whitespace only, so no quoted argument can contain a space.
            final StringTokenizer tok = new StringTokenizer(values);
            while (tok.hasMoreElements())
                list.add(tok.nextToken());
        }
        return list;
    }

    public void saveConfiguration(Configuration config) throws IOException
    {
        // The target file is chosen from the configuration's own prefix, matching the file
        // `loadConfiguration` reads.
        ConfigurationFactory.writeConfiguration(getConfigurationFile(config.getPropPrefix()), config);
    }

    private String getJavaExtArg()
    {
        String result = null;

        String extArg = System.getProperty("java.ext.dirs");
        if(extArg != null)
            result = "-Djava.ext.dirs=" + extArg;

        return result;
    }

    private String getJavaEndorsedArg()
    {
        String result = null;

        String endorsedArg = System.getProperty("java.endorsed.dirs");
        if (endorsedArg != null)
            result = "-Djava.endorsed.dirs=" + endorsedArg;

        return result;
    }

}
