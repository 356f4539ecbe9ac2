package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The standard directory layout, relative to a base directory (by default the working
 * directory):
 * <pre>
 * base/bin, base/webroot
 * base/resources/{xmlfiles, properties, langpacks, factory}
 * programdata/{properties, resources, systems, logs, logs/diag, addons}
 * </pre>
 * The program data directory is found as the launcher finds it: system property
 * <code>cjprogramdata.dir</code>, then the environment variable of that name, then the key
 * <code>cjprogramdata.dir</code> of <code>programdata.properties</code> in the base directory,
 * else <code>base/programdata</code>. A relative path is taken from the base directory.
 */
public class StandardCJDirectory implements CJDirectory
{
    public static final String PROGRAM_DATA_PROPERTY = "cjprogramdata.dir";
    public static final String PROGRAM_DATA_FILE = "programdata.properties";

    private final File baseDir;
    private File programDataDir;

    public StandardCJDirectory()
    {
        // The working directory the JVM was started in.
        this(new File(System.getProperty("user.dir")));
    }

    public StandardCJDirectory(File baseDir)
    {
        // Made absolute once, so every path derived from it is absolute.
        this.baseDir = baseDir.getAbsoluteFile();
    }

    public File getBaseDir()
    {
        return baseDir;
    }

    public File getBinDir()
    {
        return new File(baseDir, "bin");
    }

    public File getResourcesDir()
    {
        return new File(baseDir, "resources");
    }

    public File getXmlfilesDir()
    {
        return new File(getResourcesDir(), "xmlfiles");
    }

    public File getPropertiesDir()
    {
        return new File(getResourcesDir(), "properties");
    }

    public File getLangpacksDir()
    {
        return new File(getResourcesDir(), "langpacks");
    }

    public File getFactoryApplicationsDir()
    {
        return new File(getResourcesDir(), "factory");
    }

    public File getWebrootDir()
    {
        return new File(baseDir, "webroot");
    }

    /**
     * Resolved on the first call and cached. Later changes to the property, the environment or the
     * file are not seen. Synchronized, so concurrent first calls get the same result.
     */
    public synchronized File getProgramDataDir()
    {
        if (programDataDir == null)
        {
            // An empty value counts as set and resolves to the base directory itself.
            String dir = System.getProperty(PROGRAM_DATA_PROPERTY);
            if (dir == null)
                dir = System.getenv(PROGRAM_DATA_PROPERTY);
            if (dir == null)
                dir = readProgramDataFile();
            if (dir == null)
                dir = "programdata";
            File f = new File(dir);
            // For example, "data" becomes base/data, while an absolute path is used as it is.
            programDataDir = f.isAbsolute() ? f : new File(baseDir, dir);
        }
        return programDataDir;
    }

    /**
     * A missing or unreadable file gives no value, and the default applies without any error being
     * reported.
     */
    private String readProgramDataFile()
    {
        File file = new File(baseDir, PROGRAM_DATA_FILE);
        if (!file.isFile())
            return null;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            return null;
        }
        return props.getProperty(PROGRAM_DATA_PROPERTY);
    }

    public File getProgramPropertiesDir()
    {
        return new File(getProgramDataDir(), "properties");
    }

    public File getProgramResourcesDir()
    {
        return new File(getProgramDataDir(), "resources");
    }

    public File getSystemsDir()
    {
        // made when first asked for, as an installation has it (a new system's folder is chosen in it)
        File systems = new File(getProgramDataDir(), "systems");
        // The only getter that creates its directory; if the directory already exists, this does
        // nothing.
        systems.mkdirs();
        return systems;
    }

    public File getLogsDir()
    {
        return new File(getProgramDataDir(), "logs");
    }

    public File getDiagDir()
    {
        return new File(getLogsDir(), "diag");
    }

    public File getAddonsDir()
    {
        return new File(getProgramDataDir(), "addons");
    }
}
