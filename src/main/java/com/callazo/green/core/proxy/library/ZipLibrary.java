/*
 * Keeps a library inside a zip archive whose file table_of_contents.xml holds a manifest root with
 * one entry element per named entry. The constructor opens the archive and loads or creates that
 * manifest; callers then pick an entry with selectEntry, and every method that builds names from
 * the current entry fails until one is chosen. In write mode the inherited insertComponent adds
 * each file under "entryName/..." and records its component here, and commit rewrites the manifest
 * and then commits the archive. In read mode getAllComponents expands the recorded components into
 * concrete zip entries, which the base class extracts or reconciles against local files.
 */
package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ChannelValidationRule;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RestrictedSystemAccessException;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.permissions.FoundationConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.CMnetGraphicsPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PageNotMadeException;
import com.callazo.green.core.ui.CJFileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This is the Zip-archive subclass of Library.
 */
public class ZipLibrary extends Library
{
    private static final CJTrace trace = new CJTrace(ZipLibrary.class);

    /**
     * Archive holding every entry, the manifest, XSL files, structure files and key files; all
     * reads and writes go through it.
     */
    private ZippedFile zfile;
    /**
     * Parsed manifest, or a new one built in memory when the archive has none; insertTOC writes it
     * back to the archive.
     */
    private org.jdom.Document tocDoc;
    /**
     * Null until selectEntry is called; createLibName, createRealName, getStructureEntryName,
     * getEntry and findEntries dereference it without a check.
     */
    private Entry entry;    // currently selected entry

    /**
     * Uses the running product's family key as the product written to a newly created manifest.
     */
    public ZipLibrary(String zipFile, Type type, OpenMode mode)
            throws LibraryInvalidException
    {
        this(zipFile, type, mode, CJProduct.getFamilyKey());
    }

    /**
     * Any failure while opening the archive or reading the manifest is wrapped as
     * LibraryInvalidException, so callers see a single exception type for an unusable file.
     */
    public ZipLibrary(String zipFile, Type type, OpenMode mode, @NotNull String productFamilyKey)
            throws LibraryInvalidException
    {
        super(type, mode);

        try
        {
            zfile = new ZippedFile(zipFile);
            loadToc(productFamilyKey);
        }
        catch (Exception e)
        {
            throw new LibraryInvalidException("Error opening library", e);
        }

        // Autolib libraries skip the platform check; for all other types the check only takes
        // effect in read mode.
        if (type != Library.AUTOLIB_TYPE)
            assertValidLibraryForPlatform();
    }

    /**
     * Rejects a library read for import when its product family does not suit this system. If
     * CJProduct.isAOpen() is true, both the running family and the manifest's family must be
     * IVU_PLUS. After that the channel rule checks the manifest family, and a
     * RestrictedSystemAccessException from it is turned into LibraryInvalidException. Each
     * rejection is logged when tracing is on.
     */
    private void assertValidLibraryForPlatform() throws LibraryInvalidException
    {
        if (mode != READ_MODE)
            return;

        try {
            if ((CJProduct.isAOpen() && (CJProduct.getFamily() != CJProduct.Family.IVU_PLUS || getProductFamily() != CJProduct.Family.IVU_PLUS))) {
                throw new LibraryInvalidException("Clipping is not from a valid source to be imported into iVu Plus.");
            }
            CJProduct.Family clippingFamily = getProductFamily();
            ChannelValidationRule.assertChannelIsValid(clippingFamily);
        } catch (LibraryInvalidException ex) {
            if (trace.on)
                trace.error("Clipping of type: "+getProductKey()+" cannot be imported into target type: "+CJProduct.getFamily());
            throw ex;
        } catch (RestrictedSystemAccessException e) {
            if (trace.on)
                trace.error("Clipping of type: "+getProductKey()+" cannot be imported into target type: "+CJProduct.getFamily());
            throw new LibraryInvalidException("This clipping is for a different product and cannot be imported into "+CJProduct.getDistName()+" system.", e);
        }
    }
    
    /**
     * Checks if this library contains any packed trend data files.
     * @return true if this library includes packed trend data; false otherwise
     */
    public boolean hasTrendData()
    {
       // Scans the raw archive entries and not the manifest, returning on the first name under
       // "trenddata/"; an archive with no entries gives false.
       for (ZipEntry zipEntry : zfile.getEntries())
       {
           if (zipEntry.getName().startsWith("trenddata/"))
               return true;
       }
       
        return false;
    }
    
    /**
     * Selects a new entry in the TOC
     * @param entryName the entry name to be read from or written to
     * @return an object describing the entry
     * @throws LibraryEntryNotFoundException if an entry with a matching name is
     * not found
     */
    public Entry selectEntry(String entryName)
        throws LibraryEntryNotFoundException
    {
        // In write mode a fresh empty Entry replaces whatever the manifest held for that name, so
        // commit will overwrite the old entry element. In read mode the name is looked up
        // case-insensitively and a missing name throws.
        if (mode == WRITE_MODE)
        {
            entry = new Entry(entryName);
        }
        else
        {
            org.jdom.Element elem = findEntryElement(entryName);
            if (elem == null)
                throw new LibraryEntryNotFoundException("Entry named " + entryName + " not found in " + zfile.getPath());
            entry = new Entry(elem);
        }

        // Resets the duplicate-file set that the base insertComponent uses, so the same file can
        // be inserted again under a different entry.
        newComponents.clear();

        // Passes the entry's directory prefix to the archive so files stored by an earlier write
        // of this entry are dropped before new ones are added.
        if (mode == WRITE_MODE)
            zfile.removeEntry(entryName + "/");

        return entry;
    }

    /**
     * Linear scan of the manifest's entry elements; matching ignores case and the first match
     * wins, so "Clip1" finds an element named "clip1". Returns null when nothing matches.
     */
    private org.jdom.Element findEntryElement(String entryName)
    {
        for (final Object aChildren : tocDoc.getRootElement().getChildren("entry"))
        {
            org.jdom.Element elem = (org.jdom.Element) aChildren;
            if (elem.getAttributeValue("name").equalsIgnoreCase(entryName))
                return elem;
        }

        return null;
    }

    /**
     * Builds a new Entry for each manifest element in document order; it does not change the
     * selected entry.
     */
    public List<Entry> getEntries()
    {
        List<Entry> result = new ArrayList<Entry>();
        for (final Object aChildren : tocDoc.getRootElement().getChildren("entry"))
        {
            org.jdom.Element elem = (org.jdom.Element) aChildren;
            result.add(new Entry(elem));
        }

        return result;
    }


    /**
     * Parses the manifest with the Xerces SAX parser, with external entities and external DTD
     * loading turned off. An IOException while reading it leads to a new manifest carrying the
     * given product key, the server revision as version, and this library's type. Afterwards the
     * root must be named "manifest", and a type attribute, when present, must equal this library's
     * type.
     */
    private void loadToc(String productFamilyKey)
            throws org.jdom.JDOMException
    {
        InputStream docStream = null;
        try
        {
            docStream = zfile.getInputStream("table_of_contents.xml");

            org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder("org.apache.xerces.parsers.SAXParser");
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            tocDoc = builder.build(docStream);
        }
        catch (IOException e)
        {
            // no table of contents; start a new manifest
            org.jdom.Element rootElement = new org.jdom.Element("manifest");
            rootElement.setAttribute("product", productFamilyKey);
            rootElement.setAttribute("version", String.valueOf(CJProduct.getServerRevision()));
            rootElement.setAttribute("type", type.toString());
            tocDoc = new org.jdom.Document(rootElement);
        }
        finally
        {
            IOUtils.closeQuietly(docStream);
        }

        org.jdom.Element rootElem = tocDoc.getRootElement();
        if (rootElem == null)
            throw new org.jdom.JDOMException("Library invalid, TOC has no root element");
        // noinspection StringEquality
        if (rootElem.getName() != "manifest")
            throw new org.jdom.JDOMException("Library invalid, TOC has unexpected root element: " + rootElem.getName());

        String typeVal = rootElem.getAttributeValue("type");
        // A manifest with no type attribute is accepted for any library type.
        if (typeVal != null && !typeVal.equals(type.toString()))
            throw new org.jdom.JDOMException("Library invalid, TOC of unexpected document type: " + typeVal);

        // For autolib libraries an existing non-empty product value is kept, and only a missing or
        // empty one is filled with the given key.
        if (type == AUTOLIB_TYPE) {
            // prefer a product value already present in the TOC
            String productVal = tocDoc.getRootElement().getAttributeValue("product");
            if (productVal == null || "".equalsIgnoreCase(productVal))
                tocDoc.getRootElement().setAttribute("product", productFamilyKey);
        }
    }

    /**
     * Each component recorded in the entry carries only a type and a name; its type turns the name
     * into data and searches this archive, so one component can yield several zip entries. Each
     * entry found becomes a Component whose library name is the zip entry name and whose real path
     * comes from createRealName; null results are skipped.
     */
    @Override
    protected List<Library.Component> getAllComponents()
    {
        if (entry == null)
            throw new IllegalStateException("Must first select an entry before reading the library");

        List<Library.Component> compList = new ArrayList<Library.Component>();
        for (Library.Component baseComp : entry.components) {
            List<ZipEntry> entries = baseComp.getType().findEntries(this, baseComp.getType().getData(baseComp.getName()));
            for (ZipEntry zipEntry : entries) {
                // entries that could not be found are skipped
                if (zipEntry != null) {
                    String libName = zipEntry.getName();
                    String realName = createRealName(baseComp.getType(), libName);
                    compList.add(new Library.Component(baseComp.getType(), baseComp.getName(), realName, libName));
                }
            }
        }
        return compList;
    }

    public CJProduct.Family getProductFamily() {
        String productKey = getProductKey();
        return CJProduct.Family.valueOfKey(productKey);
    }

    /**
     * The key is upper-cased before lookup, so a manifest value "abc" resolves as "ABC"; a missing
     * product attribute falls back to the WEBCTRL family key.
     */
    private String getProductKey() {
        String productKey = tocDoc.getRootElement().getAttributeValue("product");
        if (productKey == null) {
            // no product in the TOC; default to WebCTRL
            productKey = CJProduct.Family.WEBCTRL.getKey();
        }
        return productKey.toUpperCase();
    }

    /**
     * Integer.parseInt throws NumberFormatException if the version attribute is missing or not
     * numeric.
     */
    public int getVersion()
    {
        return Integer.parseInt(tocDoc.getRootElement().getAttributeValue("version"));
    }

    @Override
    public void insertXsl(File source)
        throws LibraryCreationException
    {
        // XSL files share a flat "xsl/" folder keyed only by file name, so when two sources have
        // the same name the first one inserted stays.
        String entryName = "xsl/" + source.getName();
        if (zfile.getEntry(entryName) == null)        // check for possible duplicates
        {
            try
            {
                zfile.addEntry(entryName, source);
            }
            catch (IOException e)
            {
                throw new LibraryCreationException("Error adding xsl " + source.getName() + " to library", e);
            }
        }
    }

    @Override
    public InputStream getXsl(String name)
        throws LibraryInvalidException
    {
        // Returns null, not an exception, when no XSL by that name exists; only a read failure
        // throws.
        ZipEntry zentry = zfile.getEntry("xsl/" + name);

        try
        {
            return zentry == null ? null : zfile.getInputStream(zentry);
        }
        catch (IOException e)
        {
            throw new LibraryInvalidException("Error reading xsl from entry: " + e.getMessage(), e);
        }
    }

    @Override
    protected void insertComponent(Library.Component comp)
            throws LibraryCreationException
    {
        // Removing any archive entry with the same library name first lets a re-inserted file
        // replace the stored copy. The component is then recorded in the entry's TreeSet, which
        // orders by type then name, so several files of one component collapse into a single
        // manifest record.
        if (entry == null)
            throw new IllegalStateException("Must first select an entry before modifying the library");

        zfile.removeEntry(comp.getLibName());
        try
        {
            zfile.addEntry(comp.getLibName(), new File(comp.getRealName()));
        }
        catch (IOException e)
        {
            throw new LibraryCreationException("Error adding file " + comp.getRealName() + " to library", e);
        }

        entry.components.add(comp);
    }

    /**
     * The returned stream writes to a temporary file that the archive uses as the entry's content.
     */
    public OutputStream getInsertStream(String name)
        throws LibraryCreationException
    {
        try
        {
            return zfile.addEntryUsingTempFile(name);
        }
        catch (IOException e)
        {
            throw new LibraryCreationException("Error getting insert stream for " + name, e);
        }
    }

    public InputStream getEntryInputStream(String name)
            throws IOException
    {
        return zfile.getInputStream(name);
    }

    /**
     * Example: with entry "clip1" and real path "C:\\data\\a.gfx", the path becomes
     * "C:/data/a.gfx", and the result is "clip1/" followed by whatever the component type makes of
     * that path.
     */
    protected String createLibName(ComponentType type, String realName)
    {
        realName = realName.replace('\\', '/');
        return entry.getName() + "/" + type.createEntryName(realName);
    }


    /**
     * Inverse of createLibName: with entry "clip1", "clip1/graphics/a.view" is cut to
     * "graphics/a.view" before the component type maps it to a real path; names without the prefix
     * pass through unchanged.
     */
    protected String createRealName(ComponentType type, String libName)
    {
        libName = libName.replace('\\', '/');
        String entryStart = entry.getName() + "/";
        if (libName.startsWith(entryStart))
            libName = libName.substring(entryStart.length());
        return type.createRealName(libName);
    }

    /**
     * The temporary file is registered as the structure entry before any data is written, and the
     * stream then fills that file; because it is buffered, data not yet flushed or closed stays in
     * memory and not in the file.
     */
    public OutputStream getStructureOutputStream()
        throws LibraryCreationException
    {
        if (mode != WRITE_MODE)
            throw new IllegalStateException("This method requires the library be opened in write mode");

        try
        {
            File sourceFile = File.createTempFile("zlstruct", null);
            sourceFile.deleteOnExit();
            zfile.removeEntry(getStructureEntryName());
            zfile.addEntry(getStructureEntryName(), sourceFile);
            return new BufferedOutputStream(new FileOutputStream(sourceFile));
        }
        catch (IOException e)
        {
            throw new LibraryCreationException("Error creating temporary file for structure data", e);
        }
    }

    public InputStream getStructure()
        throws LibraryInvalidException
    {
        if (mode != READ_MODE)
            throw new IllegalStateException("This method requires the library be opened in read mode");

        try
        {
            return zfile.getInputStream(getStructureEntryName());
        }
        catch (IOException e)
        {
            throw new LibraryInvalidException("No structure data for entry", e);
        }
    }

    /**
     * The structure file sits beside the entry's folder and not inside it; for example entry
     * "clip1" uses "clip1_structure.xml".
     */
    private String getStructureEntryName()
    {
        return entry.getName() + "_structure.xml";
    }

    /**
     * The archive entry is written to the component's real path, with the system directory also
     * passed to the archive. Files ending in ".graphic", in any case, are then rebuilt by the
     * graphics page builder; if that fails the error is only logged and the extraction still
     * counts as done.
     */
    protected void extractComponent(Library.Component comp)
        throws LibraryExtractionException
    {
        File destFile = new File(comp.getRealName());
        
        try
        {
            zfile.extractEntry(destFile, comp.getLibName(), Core.getSystemDirectory());
            /*
            * if it's an Exec6 graphic, we need to upgrade it - do it alone here
            */
            if(destFile.getName().toLowerCase().endsWith(".graphic")) {
                try {
                    CMnetGraphicsPageBuilder_lvl5.buildGraphicPage(destFile);
                } catch (PageNotMadeException e) {
                    if(trace.general)
                        trace.error("Error re-converting Exec6 graphics files.", e);
                }
            }
        }
        catch (IOException e)
        {
            throw new LibraryExtractionException("Error extracting component " + comp.getRealName(), e);
        }
    }

    /**
     * True when the archive copy and the local file do not differ; the base class uses this to
     * decide whether a local file may be overwritten. The local variable hides the selected-entry
     * field.
     */
    protected boolean isComponentReconciled(File file, String libName)
    {
        ZipEntry entry = zfile.getEntry(libName);
        return !CJFileHelper.isFileInZipDifferent(zfile, entry, file);
    }

    /**
     * Resolves a path relative to the selected entry's folder, so "graphics/a.view" under entry
     * "clip1" looks up "clip1/graphics/a.view".
     */
    ZipEntry getEntry(String path)
    {
        return zfile.getEntry(entry.getName() + "/" + path);
    }
    
    List<ZipEntry> findEntries(String parentDirectory, String pattern, boolean recurse)
    {
        Pattern ptrn = createFindEntriesPattern(entry.getName() + "/" + parentDirectory, pattern, recurse);
        return zfile.findEntries(ptrn, false);
    }

    /**
     * Runs one search per directory and joins the results in the order the directories are given.
     */
    List<ZipEntry> findEntries(String[] parentDirectories, String pattern, boolean recurse)
    {
        ArrayList<ZipEntry> matchingEntries = new ArrayList<ZipEntry>();
        for (int i = 0; i < parentDirectories.length; i++)
        {
            Pattern ptrn = createFindEntriesPattern(entry.getName() + "/" + parentDirectories[i], pattern, recurse);
            matchingEntries.addAll(zfile.findEntries(ptrn, false));
        }
        
        return matchingEntries;
    }
    
    private static Pattern createFindEntriesPattern(String directory, String pattern, boolean recurse)
    {
        directory = directory.replace('\\', '/');
        String matchString = directory + "/(" + pattern + (recurse ? "|.*/" + pattern : "") + ")";

        return Pattern.compile(matchString, Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * The manifest is written into the archive before the archive commits, so the commit includes
     * the updated table of contents.
     */
    public void commit()
            throws LibraryCreationException
    {
        if (mode != WRITE_MODE)
            throw new IllegalStateException("This method requires the library be opened in write mode");

        if (entry == null)
            throw new IllegalStateException("Must first select an entry before modifying the library");
        
        insertTOC();

        try
        {
            zfile.commit();
        }
        catch (IOException e)
        {
            throw new LibraryCreationException("Error writing library data: " + e.getMessage(), e);
        }
    }

    /**
     * Any IOException on close is discarded, so callers cannot tell whether closing failed.
     */
    public void close()
    {
        try
        {
            zfile.close();
        }
        catch (IOException e)
        {
            // ignore
        }
    }

    /**
     * Only the selected entry changes: its old element, found by case-insensitive name, is
     * removed, and a newly built element is appended at the end of the root. The whole manifest is
     * then written with three-space indents and whitespace-only text trimmed to a temporary file,
     * which replaces table_of_contents.xml in the archive.
     */
    private void insertTOC()
            throws LibraryCreationException
    {
        org.jdom.Element oldEntry = findEntryElement(entry.getName());
        if (oldEntry != null)
            oldEntry.detach();

        tocDoc.getRootElement().addContent(entry.createEntryElement());

        OutputStream os = null;
        try
        {
            File sourceFile = File.createTempFile("zltoc", null);
            sourceFile.deleteOnExit();
            os = new BufferedOutputStream(new FileOutputStream(sourceFile));

            org.jdom.output.Format fmt = org.jdom.output.Format.getCompactFormat();
            fmt.setIndent("   ");
            fmt.setTextMode(org.jdom.output.Format.TextMode.TRIM_FULL_WHITE);
            org.jdom.output.XMLOutputter outputter = new org.jdom.output.XMLOutputter(fmt);
            outputter.output(tocDoc, os);

            zfile.removeEntry("table_of_contents.xml");
            zfile.addEntry("table_of_contents.xml", sourceFile);
        }
        catch (IOException e)
        {
            throw new LibraryCreationException("Error creating table of contents", e);
        }
        finally
        {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * One named entry in the manifest, with optional notation and node type, fragment records, and
     * the type and name of each component. Equality ignores case in the name, the same way
     * findEntryElement matches.
     */
    public static class Entry
    {
        private final String name;
        private String note;
        private String nodeType;
        private final List<FragmentInfo> fragments;

        private final Set<Component> components;

        private Entry(String name)
        {
            this.name = name;
            fragments = new ArrayList<FragmentInfo>(0);
            components = new TreeSet<Component>();
        }

        /**
         * Components read here get null real and library names; getAllComponents later rebuilds
         * the concrete paths from the archive.
         */
        private Entry(org.jdom.Element entryElem)
        {
            name = entryElem.getAttributeValue("name");
            note = entryElem.getAttributeValue("notation");
            nodeType = entryElem.getAttributeValue("nodetype");
            @SuppressWarnings("unchecked")
            List<org.jdom.Element> fragElems = entryElem.getChildren("fragment");
            fragments = new ArrayList<FragmentInfo>(fragElems.size());
            for (org.jdom.Element fragElem : fragElems)
            {
                String id = fragElem.getAttributeValue("pid");
                String nodetype = fragElem.getAttributeValue("nodetype");
                String dispname = fragElem.getAttributeValue("dispname");
                String path = fragElem.getTextTrim();
                fragments.add(new FragmentInfo(id, nodetype, dispname, path));
            }

            components = new TreeSet<Component>();
            for (Object o : entryElem.getChildren("component"))
            {
                org.jdom.Element compElem = (org.jdom.Element) o;
                ComponentType type = ComponentType.valueOf(compElem.getAttributeValue("type"));
                String name = compElem.getAttributeValue("name");
                components.add(new Library.Component(type, name, null, null));
            }
        }

        /**
         * Empty or null notation and node type are left out. Each fragment becomes a child with
         * its path as text, and each component is stored by name and type only, because file paths
         * are rebuilt from the archive on read.
         */
        private org.jdom.Element createEntryElement()
        {
            org.jdom.Element entryElem = new org.jdom.Element("entry");
            entryElem.setAttribute("name", name);
            if (note != null && note.length() > 0)
                entryElem.setAttribute("notation", note);
            if (nodeType != null && nodeType.length() > 0)
                entryElem.setAttribute("nodetype", nodeType);
            for (FragmentInfo info : fragments)
            {
                org.jdom.Element newElem = JDomHelper.addChildWithText(entryElem, "fragment", info.path);
                newElem.setAttribute("pid", info.id);
                newElem.setAttribute("nodetype", info.nodeType);
                newElem.setAttribute("dispname", info.dispName);
            }

            for (Library.Component component : components)
            {
                org.jdom.Element compElem = JDomHelper.addChild(entryElem, "component");
                compElem.setAttribute("name", component.getName());
                compElem.setAttribute("type", component.getType().toString());
            }

            return entryElem;
        }

        public String getName()
        {
            return name;
        }

        public String getNotation()
        {
            return note;
        }

        public String getNodeType()
        {
            return nodeType;
        }

        /**
         * Callers get a read-only view; addFragment is the only way to add fragments.
         */
        public List<FragmentInfo> getFragments()
        {
            return Collections.unmodifiableList(fragments);
        }

        public void setNotation(String note)
        {
            this.note = note;
        }

        public void setNodeType(String nodeType)
        {
            this.nodeType = nodeType;
        }

        public void addFragment(FragmentInfo info)
        {
            fragments.add(info);
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof Entry))
                return false;
            return name.equalsIgnoreCase(((Entry) obj).name);
        }

        public int hashCode()
        {
            return name.hashCode();
        }
    }

    /**
     * Fixed values for one fragment child of an entry: the pid, nodetype and dispname attributes
     * and its trimmed text as path.
     */
    public static class FragmentInfo
    {
        public final String id;
        public final String nodeType;
        public final String dispName;
        public final String path;

        public FragmentInfo(String id, String nodeType, String dispName, String path)
        {
            this.id = id;
            this.nodeType = nodeType;
            this.dispName = dispName;
            this.path = path;
        }
    }

    /**
     * Works on the whole archive, with no selected entry or mode check. Each entry matching the
     * ".key" pattern is extracted under the keys directory at its archive path; a failure is
     * reported and the rest are still tried.
     */
    @Override
    public void extractKeyFiles() {
        List<ZipEntry> keyFiles = zfile.findEntries(Pattern.compile(".*\\.key"), false);
        keyFiles.forEach(zipEntry -> {
            String name = zipEntry.getName();
            File keyFile = new File(FoundationConstants.keysDir, name);
            try {
                zfile.extractEntry(keyFile, name, FoundationConstants.keysDir);
            } catch (IOException e) {
                CJProduct.logFault("Cannot extract permission key '" + name + "'", e);
            }
        });
    }
}
