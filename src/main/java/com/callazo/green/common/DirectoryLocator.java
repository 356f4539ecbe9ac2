/*
 * Resolves locations in a project tree from JVM system properties. The root comes from
 * gradle-root-directory or, failing that, two levels above user.dir. Module folders sit beneath
 * root/modules, their test-resource folders beneath each module, and per-module build folders
 * under root/working/build. The lookups of module and test folders return null when any directory
 * along the path is missing, while the build paths are built without checking existence.
 */
package com.callazo.green.common;

import java.io.File;

public class DirectoryLocator
{
    public static final String WORKING_DIRECTORY_PROPERTY = "gradle-working-directory";
    public static final String ROOT_DIRECTORY_PROPERTY = "gradle-root-directory";

    public static File getTestDirectory(String name)
    {
        return getTestDirectory(name, "test-functional");
    }

    public static File getTestDirectory(String name, String testDirectoryName)
    {
        File dir = getModuleDirectory(name);
        if (dir == null)
        {
            return null;
        }

        // Yields root/modules/<name>/src/<testDirectoryName>/test-resources, and null unless that
        // directory exists.
        dir = new File(dir, "src" + File.separator + testDirectoryName + File.separator + "test-resources");
        if (!dir.exists())
        {
            return null;
        }
        else
        {
            return dir;
        }
    }

    public static File getModuleDirectory(String name)
    {
        File dir = getRootDirectory();
        if (dir == null)
        {
            return null;
        }

        dir = new File(dir, "modules" + File.separator + name);
        if (!dir.exists())
        {
            return null;
        }
        else
        {
            return dir;
        }
    }

    public static String getWorkingName()
    {
        String name = System.getProperty("user.dir");
        String workingProperty = System.getProperty(WORKING_DIRECTORY_PROPERTY, null);
        if (workingProperty != null)
        {
            name = new File(workingProperty).getName();
        }
        // When the property is set, getName has already returned a bare name, so location is -1
        // and the whole name is kept.
        int location = name.lastIndexOf(File.separator);
        return name.substring(location + 1, name.length());
    }

    public static File getBuildDirectory(String moduleName)
    {

        // If getRootDirectory returns null, File treats the null parent as absent, so this becomes
        // the relative path working/build.
        File buildDir = new File(DirectoryLocator.getRootDirectory(), "working/build");
        
        return new File(buildDir, getWorkingName() + File.separator + moduleName);
    }

    public static File getBuildTmpDirectory(String moduleName)
    {
        return new File(getBuildDirectory(moduleName), "tmp");
    }

    public static File getRootDirectory()
    {
        String rootPath = System.getProperty(ROOT_DIRECTORY_PROPERTY, null);
        if (rootPath != null)
        {
            return new File(rootPath);
        }

        // The property is known to be unset here, so this resolves to user.dir. The two
        // getParentFile calls then climb two levels, so /a/b/c becomes /a, and a path with fewer
        // ancestors gives null.
        File dir = new File(System.getProperty(ROOT_DIRECTORY_PROPERTY, System.getProperty("user.dir")));
        int parentFolderLevels = 2;

        for (int i = 0; i < parentFolderLevels; i++)
        {
            if (dir != null)
            {
                dir = dir.getParentFile();
            }
            else
            {
                break;
            }
        }
        return dir; //todo can this be null? How can we be sure we are in the right place
    }

}
