/*
 * Ant resource selector that accepts a compiled class file when the class it defines is concrete
 * and assignable to the class named by setClass. Nested paths given through addPath or
 * addPathelement are merged into one classpath. Each isSelected call builds a fresh AntClassLoader
 * on that classpath, with a FileClassLoader child that defines the class straight from the
 * resource's bytes. The named class is loaded through that child, which delegates to the Ant
 * loader, and the Ant loader is cleaned up before the call returns.
 */
package com.callazo.tools.ant.selectors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.selectors.ResourceSelector;

public class InstanceOf implements ResourceSelector
{

        /**
         * Defines classes from raw class-file bytes. Its parent resolves everything else,
         * including the supertypes of the defined class.
         */
        private class FileClassLoader extends ClassLoader
        {
                public FileClassLoader(ClassLoader parent)
                {
                        super(parent);
                }

                /**
                 * Reads the file, then defines and links the class it holds; the class name comes
                 * from the bytes, not from the path. Any I/O failure, including a missing file, is
                 * reported as ClassNotFoundException naming the absolute path.
                 */
                Class getClassFromFile(File file)
                        throws ClassNotFoundException
                {
                        try {

                                FileInputStream is = new FileInputStream(file);
                                try {
                                        byte[] classBytes = new byte[is.available()];
                                        is.read(classBytes);
                                        Class clazz = defineClass(classBytes, 0, classBytes.length);
                                        resolveClass(clazz);
                                        return clazz;
                                }
                                finally {
                                        is.close();
                                }
                        }
                        catch (FileNotFoundException e) {
                                throw new ClassNotFoundException("Can't load from file:" + file.getAbsolutePath());
                        }
                        catch (IOException e) {
                                throw new ClassNotFoundException("Can't load from file:" + file.getAbsolutePath());
                        }
                }
        }

        private static final String ONE_ONLY = "Exactly one class must be set.";
        private static final String CANT_LOAD = "Can't load the specified class, check that a nested path is provided.";
        private Project project;
        private String className;
        private FileClassLoader loader;

        public void setProject(Project p)
        {
                project = p;
        }

        /**
         * The class may be set only once; a second call fails with BuildException.
         */
        public void setClass(String className)
        {
                if (this.className != null) {
                        throw new BuildException("The class attribute has already been set.");
                }
                this.className = className;
        }

        List<Path> classPaths = new ArrayList<Path>();
        List<Path> sourceRootPaths = new ArrayList<Path>();

        public void addPath(Path path)
        {
                classPaths.add(path);
        }

        public void addPathelement(Path element)
        {
                classPaths.add(element);
        }

        private Path getSinglePath()
        {
                Path single = new Path(project);
                for (Path path : classPaths) {
                        single.add(path);
                }
                return single;
        }

        /**
         * A new loader pair on each call means the same class file can be defined again without
         * clashing with an earlier definition.
         */
        private FileClassLoader getClassLoader()
        {
                ClassLoader parent = new AntClassLoader(null, project, getSinglePath(), true);
                return new FileClassLoader(parent);
        }

        /**
         * r must be a FileResource. A missing className, or one that cannot be loaded from the
         * nested paths, stops the build. A class file that cannot be read is reported on stderr
         * and is not selected.
         */
        public boolean isSelected(Resource r)
        {
                FileClassLoader cl = getClassLoader();
                Class clazz;
                Class classToTest;

                try {
                        if (className == null) {
                                throw new BuildException(ONE_ONLY);
                        }

                        try {
                                clazz = cl.loadClass(className);
                        }
                        catch (ClassNotFoundException e) {
                                throw new BuildException(CANT_LOAD);
                        }

                        try {
                                // The file's class is defined in a child of the loader that loaded
                                // className, so its supertypes resolve through the same parent.
                                // The assignability check below therefore compares the same Class
                                // objects.
                                classToTest = cl.getClassFromFile(((FileResource) r).getFile());
                        }
                        catch (ClassNotFoundException e) {
                                System.err.println("Error loading specified file in file set:" + e.getMessage());
                                return false;
                        }
                }
                finally {
                        ((AntClassLoader) cl.getParent()).cleanup();
                }

                // Abstract classes are never selected.
                if ((classToTest.getModifiers() & Modifier.ABSTRACT) != 0) {
                        return false;
                }

                // Check if the loaded class (from the file) is assignable (instance of) to the specified class.
                return clazz.isAssignableFrom(classToTest);
        }
}
