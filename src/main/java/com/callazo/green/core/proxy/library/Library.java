package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This abstract class provides a library wrapper.
 */
@SuppressWarnings("rawtypes")
public abstract class Library
    implements LibraryInserter, LibraryExtractor
{
    /**
     * Describes the overall type of library.
     */
    public static class Type extends Constant
    {
        public Type(String stringForm)
        {
            super(stringForm);
        }
    }

    /**
     * Indicates a library containing an editor "clipping"
     */
    public static final Type LIBRARY_TYPE = new Type("library");

    /**
     * Indicates a library containing an editor "autolib"
     */
    public static final Type AUTOLIB_TYPE = new Type("autolib");

    /**
     * Indicates a library containing a controller "fragment"
     */
    public static final Type SYSFRAG_TYPE = new Type("sysfrag");

    public static class OpenMode extends Constant
    {
        public OpenMode(String stringForm)
        {
            super(stringForm);
        }
    }

    public static final OpenMode READ_MODE = new OpenMode("READ_MODE");
    public static final OpenMode WRITE_MODE = new OpenMode("WRITE_MODE");

    private static final CJTrace trace = new CJTrace(Library.class);

    protected Type type;
    protected OpenMode mode;
    /**
     * Holds the canonical paths already inserted since the last entry selection, so the same file
     * reached by two different paths or names is added only once; the TreeSet orders them by path.
     */
    protected Set<File> newComponents = new TreeSet<File>();

    protected Library(Type type, OpenMode mode)
    {
        this.type = type;
        this.mode = mode;
    }

    /**
     * Returns the type of this library
     * @return the type of this library
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Inserts a new component in the library. A component is a tuple of objects,
     * including the original delivery name (any functional name for the component tuple),
     * the type of component, and a List of one or more source files comprising the component.
     * @param  type the type of component e.g. which directory to load files from
     * @param  name the original delivery name for the component
     * @throws LibraryCreationException thrown if a problem occurs during library insertion
     */
    @SuppressWarnings("unchecked")
    public void insertComponent(ComponentType type, String name)
        throws LibraryCreationException
    {
        List<File> files;
        try
        {
            // Finding the files can fail for any reason, so every exception is logged and rethrown
            // as a creation failure before anything is inserted.
            files = type.findFiles(name);
        }
        catch (Exception e)
        {
            String msg = "Error attempting to insert component " + type + ":" + name;
            if (trace.on)
                trace.error(msg, e);
            throw new LibraryCreationException(msg, e);
        }
        
        insertComponent(type, name, files);
    }


    /**
     * Inserts a new component in the library. A component is a tuple of objects,
     * including the original delivery name (any functional name for the component tuple),
     * the type of component, and a List of one or more source files comprising the component.
     * @param  type the type of component
     * @param  name the original delivery name for the component
     * @param  files a List of objects providing access to the source files of the component
     * @throws LibraryCreationException thrown if a problem occurs during library insertion
     */
    @Override
    public void insertComponent(ComponentType type, String name, List<File> files)
        throws LibraryCreationException
    {
        // Insertion is allowed only in write mode; a library opened for reading throws here before
        // any file is touched.
        if (mode != WRITE_MODE)
            throw new IllegalStateException("This method requires the library be opened in write mode");

        try
        {
            for (File file : files)
            {
                // Canonicalizing first makes "a/../b.txt" and "b.txt" compare equal in
                // newComponents, so duplicates are caught even when callers spell the path
                // differently.
                File conFile = file.getCanonicalFile();
                // Only files not seen before are inserted; a duplicate in this list or from an
                // earlier call for the same entry is silently skipped.
                if (newComponents.add(conFile))
                    insertComponent(new Component(type, name, conFile.getPath(), createLibName(type, conFile.getPath())));
            }
        }
        catch (Exception e)
        {
            String msg = "Error attempting to insert component " + type + ":" + name;
            if (trace.on)
                trace.error(msg, e);
            throw new LibraryCreationException(msg, e);
        }
    }

    /**
     * Extracts the files associated with the specified list of components to
     * their configured locations.
     * @param componentList a List containing valid Libraries.Component objects for
     * this Library
     * @throws LibraryExtractionException if an error occurs during file extraction
     */
    @Override
    public void extractComponents(List<Component> componentList)
        throws LibraryExtractionException
    {
        // Extraction requires read mode; the component list is processed in order and the first
        // failure stops the remaining extractions.
        if (mode != READ_MODE)
            throw new IllegalStateException("This method requires the library be opened in read mode");

        for (Component comp : componentList)
        {
            extractComponent(comp);
        }
    }

    /**
     * Extracts the files associated with the library to their configured locations,
     * but only for files that do not exist locally or do not differ from what exists locally.
     * @return the components whose local files differ and were therefore not extracted
     * @throws LibraryExtractionException if an error occurs during file extraction
     */
    @Override
    public List<Component> extractAndReconcileComponents()
        throws LibraryExtractionException
    {
        if (mode != READ_MODE)
            throw new IllegalStateException("This method requires the library be opened in read mode");

        List<Component> unreconciledComps = new ArrayList<Component>();
        // A file that is missing locally, or whose local copy matches the library, is extracted;
        // only an existing file that differs is kept aside so local changes are never overwritten.
        for (Component comp : getAllComponents())
        {
            File file = new File(comp.getRealName());
            // exists() is checked first so isComponentReconciled is only asked about files that
            // are actually present.
            if (file.exists() && !isComponentReconciled(file, comp.getLibName()))
                unreconciledComps.add(comp);
            else
                extractComponent(comp);
        }

        return unreconciledComps;
    }

    /**
     * Commits the library.
     * @throws LibraryCreationException if an error occurs commiting the library
     */
    public abstract void commit()
        throws LibraryCreationException;


    /**
     * Closes the library
     */
    public abstract void close();

    ///////////////////////////////////////////////////////////////////
    // protected methods

    protected abstract List<Component> getAllComponents();
    /**
     * Returns true when the local file matches the stored entry with the given library name.
     */
    protected abstract boolean isComponentReconciled(File file, String libName);
    /**
     * Insert a new component object in the library.
     * @param  comp object describing the component to add to the library
     * @throws LibraryCreationException thrown if an error occurs during the insertion
     */
    protected abstract void insertComponent(Component comp)
        throws LibraryCreationException;


    /**
     * extracts or rebuilds the source files associated with the specified component
     * to the configured destination file
     * @param comp object describing the extraction
     * @throws LibraryExtractionException if an error occurs during file extraction
     */
    protected abstract void extractComponent(Component comp)
        throws LibraryExtractionException;


    /**
     * Creates a library name for a component from its destination path.
     * @param  type the type of the component
     * @param  realName the actual destination path for the component
     * @return an internal library name for the component
     */
    protected abstract String createLibName(ComponentType type, String realName);


    /**
     * Creates the real source-file name for a component from its library name
     * @param  type the type of the component
     * @param  libName the library name for the component
     * @return the complete path to which the source files should be extracted
     */
    protected abstract String createRealName(ComponentType type, String libName);

    /**
     * This class defines an opaque library component
     */
    public static class Component implements Comparable<Component>
    {
        private ComponentType type;
        private String name;
        private String realName;
        private String libName;

        Component(ComponentType type, String name, String realName, String libName)
        {
            this.type = type;
            this.name = name;
            this.realName = realName;
            this.libName = libName;
        }
        public ComponentType getType()
        {
            return type;
        }
        public String getName()
        {
            return name;
        }
        String getRealName()
        {
            return realName;
        }
        String getLibName()
        {
            return libName;
        }

        /**
         * This overloads rather than overrides Object.equals, so collections use identity
         * equality; the TreeSet of components relies on compareTo instead.
         */
        public boolean equals(Component co)
        {
            return co.type.equals(type) && co.name.equals(name);
        }

        public int hashCode()
        {
            return type.hashCode() + name.hashCode();
        }

        /**
         * Order is by type, then name, both reversed because the argument is compared against this
         * object; two components with equal type and name are treated as duplicates in a TreeSet.
         */
        public int compareTo(Component co)
        {
            int result = co.type.compareTo(type);
            return result != 0 ? result : co.name.compareTo(name);
        }
    }
}
