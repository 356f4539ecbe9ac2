/*
 * Ant resource selector that decides, for each compiled class file, whether the class is selected
 * under the current system properties. isSelected defines the class from the resource through a
 * FileClassLoader whose parent is a fresh AntClassLoader over the merged nested paths. It then
 * looks for an annotation named com.callazo.green.addonsupport.annotations.TestRestriction and
 * reads its property, equals and contains values by reflection. Those values are compared with
 * System.getProperty. The Ant loader is cleaned up on every exit path.
 */
package com.callazo.tools.ant.selectors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.selectors.ResourceSelector;

public class TestRestrictionSelector implements ResourceSelector
{

        /**
         * Defines classes from raw class-file bytes, leaving all other lookups to its parent.
         */
        private class FileClassLoader extends ClassLoader
        {
                public FileClassLoader(ClassLoader parent)
                {
                        super(parent);
                }

                /**
                 * Reads the file, then defines and links the class it holds; the name comes from
                 * the bytes. Any I/O failure, including a missing file, becomes
                 * ClassNotFoundException naming the absolute path.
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
         * Accepts the class name only once; a second call throws BuildException.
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
         * Built anew on each call, so the same class file can be defined again without clashing
         * with an earlier definition.
         */
        private FileClassLoader getClassLoader()
        {
                ClassLoader parent = new AntClassLoader(null, project, getSinglePath(), true);
                return new FileClassLoader(parent);
        }

        /**
         * Matches by canonical name rather than by Class object, so the annotation type need not
         * be visible to this selector's own loader. Returns the first match in getAnnotations()
         * order, or null.
         */
        private Annotation getFirstTestRestriction(Class clazz)
        {
                for (Annotation annotation : clazz.getAnnotations()) {
                        if (annotation.annotationType().getCanonicalName().equals("com.callazo.green.addonsupport.annotations.TestRestriction")) {
                                return annotation;
                        }
                }
                return null;
        }

        /**
         * Treated the same as a missing value for each annotation element read below.
         */
        private static final String DEFAULT_VALUE = "<<null>>";

        /**
         * Calls the element's accessor by name on the annotation instance. Any failure, such as no
         * such element or a non-String result, yields null.
         */
        String getAnnotationParameter(Annotation annotation, String paramName)
        {
                try {
                        Method pMethod = annotation.getClass().getMethod(paramName);
                        Object result = pMethod.invoke(annotation);
                        return (String) result;
                }
                catch (Exception e) {
                        return null;
                }
        }

        /**
         * r must be a FileResource. With no annotation or no property, the class is selected, and
         * if the property is not set in the JVM, it is rejected. Otherwise equals, if given, must
         * match exactly and takes precedence over contains; contains, if given, needs a substring
         * match; with neither, the class is selected. For example, property="db" and contains="pg"
         * with -Ddb=pg14 is selected.
         */
        public boolean isSelected(Resource r)
        {
                FileClassLoader cl = getClassLoader();
                Class classToTest;

                try {
                        classToTest = cl.getClassFromFile(((FileResource) r).getFile());
                        Annotation annotation = getFirstTestRestriction(classToTest);
                        if (annotation == null) {
                                return true;
                        } else {
                                String prop =  getAnnotationParameter(annotation, "property");
                                String equals =  getAnnotationParameter(annotation, "equals");
                                String contains =  getAnnotationParameter(annotation, "contains");

                                if (prop == null || prop.equals(DEFAULT_VALUE)) {
                                        return true;
                                }
                                
                                String systemPropValue = System.getProperty(prop);
                                if (systemPropValue == null) {
                                        return false;
                                } else if (equals != null && !equals.equals(DEFAULT_VALUE)) {
                                        return systemPropValue.equals(equals);
                                } else if (contains != null && !contains.equals(DEFAULT_VALUE)) {
                                        return systemPropValue.contains(contains);
                                } else {
                                        return true;
                                }
                        }
                }
                catch (ClassNotFoundException e) {
                        // A class file that cannot be read is reported on stderr and is not
                        // selected.
                        System.err.println("Error loading specified file in file set:" + e.getMessage());
                        return false;
                }
                finally {
                        ((AntClassLoader) cl.getParent()).cleanup();
                }
        }
}
