package com.callazo.green.core.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.database.DatabaseProperties;
import org.apache.commons.io.FileUtils;
import org.apache.derby.jdbc.EmbeddedDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One temporary installation (database brands, xmlfiles and language packs copied from install/) for all core tests
 * of a test run; each test class makes its own system in it. Embedded Derby reads its home only when
 * it boots, so the engine is restarted on the way in and out. The folder is removed when the test
 * JVM ends.
 */
public final class CoreTestSystems
{
    /**
     * Made on the first enter only; later test classes reuse the same installation.
     */
    private static File base;
    /**
     * Saved on every enter and given back by leave, so enter and leave must alternate.
     */
    private static String derbyHome;

    private CoreTestSystems()
    {
    }

    /** Points the installation directories at the temporary installation and returns its base. */
    public static synchronized File enter() throws IOException
    {
        derbyHome = System.getProperty("derby.system.home");
        if (base == null)
        {
            File dir = Files.createTempDirectory("coretest").toFile();
            // Relative paths resolve against the working directory, so tests must run from the
            // project directory.
            FileUtils.copyDirectory(new File("install/resources/core"), new File(dir, "resources/core"));
            FileUtils.copyDirectory(new File("install/resources/xmlfiles"), new File(dir, "resources/xmlfiles"));
            FileUtils.copyDirectory(new File("install/resources/langpacks"), new File(dir, "resources/langpacks"));
            // the semantics of the installation are written here when first read
            new File(dir, "resources/semantics").mkdirs();
            // One hook per JVM, because base is made only once.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // only java.base here: the test class path may be gone when the hook runs
                try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath()))
                {
                    // Reverse order visits children before their parent, so each directory is
                    // empty when File.delete reaches it.
                    all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                catch (IOException | RuntimeException ignored)
                {
                }
            }));
            base = dir;
        }
        // Run on every enter, because leave sets the directories back to null.
        CJProductDirectories.init(new StandardCJDirectory(base));
        // Derby reads its home only at boot, so the engine is restarted with the systems directory
        // as home.
        restartDerby(CJProductDirectories.getSystemsDir().getAbsolutePath());
        return base;
    }

    /** Closes an open system and gives back the directories and the Derby home of before. */
    public static synchronized void leave()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CJProductDirectories.init(null);
        restartDerby(derbyHome);
    }

    /** Shuts the embedded engine down and boots it again with the given home (null: none). */
    private static void restartDerby(String home)
    {
        try
        {
            // An empty database name with shutdown=true stops the whole embedded engine, not one
            // database.
            DriverManager.getConnection("jdbc:derby:;shutdown=true").close();
        }
        catch (SQLException expected)
        {
            // a full shutdown always reports itself as an SQLException
        }
        if (home == null)
            System.clearProperty("derby.system.home");
        else
            System.setProperty("derby.system.home", home);
        // After a full shutdown the driver has to be loaded again before the next connection.
        new EmbeddedDriver();
    }

    /** Creates an empty system on the turnkey database. */
    public static File create(String name) throws CoreDatabaseException
    {
        CoreDatabaseServer.createSystem(name, DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType()));
        return DatabaseProperties.getSystemRootDir(name);
    }

    /**
     * A control program below /defs/equipment as the configuration tool makes one (a copy of
     * /defs/master/bacnet/equdef, EquipmentDefinitionBuilder.createEquipmentDefinition). An equipment
     * is a delta master of its control program: set it as the equipment's definition before making
     * any child of the equipment.
     */
    public static CoreNode controlProgram(CoreDataSession session, String name)
    {
        // The copy is /defs/equipment/<name>, the path to give as an equipment's DEFINITION.
        return session.getExpectedNode("/defs/master/bacnet/equdef").clone(session.getExpectedNode("/defs/equipment"), name);
    }
}
