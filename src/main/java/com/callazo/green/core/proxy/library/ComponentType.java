/*
 * Maps named kinds of system components to where their files live on disk under the system
 * directory and where the same files sit inside a zip library under webroot/_SYSTEM. Every
 * instance registers itself by name when it is constructed in the static block, so valueOf can
 * turn a case-insensitive string back into a constant, falling back to UNDEFINED. A type supplies
 * parallel arrays of real and phantom location prefixes. createEntryName and createRealName swap
 * one prefix for its partner at the same index. findEntries and findFiles pick the zip entries or
 * disk files that make up one component, described by a data value of type E.
 */
package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.DriverxGcpFile;
import com.callazo.green.core.data.FirmwareGcpFile;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;

/**
 * The constructor is private, so only the nested classes below can extend it and the constants
 * form a closed set. E is the value that names one component: a GcpFile for the driver-like types,
 * a String for the others, and Object for types that ignore it.
 */
public abstract class ComponentType<E> implements Comparable<ComponentType<?>> {
    /**
     * Used only by UndefinedComponentType to log unsupported requests.
     */
    private final static CJTrace trace = new CJTrace(ComponentType.class);

    private static final String WEBROOT_DIRNAME = "webroot";
    private static final String PHANTOM_SYSDIR = "_SYSTEM";
    private static final String DRIVERS_DIR = "drivers";
    private static final String PROGRAMS_DIR = "programs";
    private static final String M68_DIR = "m68";
    private static final String INDEXES_DIR = "indexes";
    private static final String REPORTS_DIR = "reports";
    private static final String GRAPHICS_DIR = "graphics";
    private static final String RESOURCES_DIR = "resources";
    private static final String VIEWS_DIR = "views";
    private static final String TABLES_DIR = "tables";
    private static final String SCH_RPTS_DIR = "scheduled_reports";

    private static final String JSP_EXT = "jsp";
    private static final String GRAPHICS_EXT = "graphic";
    private static final String INDEX_EXT = "index";

    /**
     * Filled by the constructor, so it must be initialized before the static block that creates
     * the constants. Static initializers run in textual order, and moving this below that block
     * would leave it null when the first constant registers.
     */
    private static final Map<String,ComponentType<?>> compTypeMap = new HashMap<String,ComponentType<?>>();

    public static final ComponentType<?> UNDEFINED;
    public static final ComponentType<GcpFile> DRIVER;
    public static final ComponentType<GcpFile> EQUIPMENT;
    public static final ComponentType<String> SCREENFILE;
    public static final ComponentType<String> REPORT;
    public static final ComponentType<String> VIEW;
    public static final ComponentType<String> INDEX;
    public static final ComponentType<GcpFile> FIRMWARE;
    public static final ComponentType<GcpFile> DRIVERX;


    public static final ComponentType<?> ALL_GRAPHICS;
    public static final ComponentType<?> ALL_PROGRAMS;
    public static final ComponentType<?> ALL_VIEWS;
    public static final ComponentType<?> ALL_EXTRAS;
    public static final ComponentType<?> ALL_REPORTS;


    static {
        // Constructing each constant here is what registers it, so a type not built in this block
        // can never be returned by valueOf.
        UNDEFINED = new UndefinedComponentType();

        DRIVER = new DriverComponentType();
        EQUIPMENT = new EquipmentComponentType();
        SCREENFILE = new ScreenFileComponentType("SCREENFILE");
        REPORT = new ReportComponentType();
        VIEW = new ViewComponentType();
        INDEX = new IndexFileComponentType();
        FIRMWARE = new FirmwareComponentType();
        DRIVERX = new DriverxComponentType();

        ALL_GRAPHICS = new AllGraphicsComponentType();
        ALL_PROGRAMS = new AllProgramsComponentType();
        ALL_VIEWS = new AllViewsComponentType();
        ALL_EXTRAS = new AllExtrasComponentType();
        ALL_REPORTS = new AllReportsComponentType();
    }

    /**
     * Serves as registry key, display string and sort key; it is set once, by the constructor.
     */
    private String name;

    /**
     * A second type with the same name would replace the first in compTypeMap, so valueOf would
     * return only the later one.
     */
    private ComponentType(String name) {
        this.name = name;
        compTypeMap.put(name, this);
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Orders types alphabetically by name, so ALL_GRAPHICS sorts before DRIVER.
     */
    public int compareTo(ComponentType<?> o) {
        return name.compareTo(o.name);
    }

    /**
     * The argument is upper-cased before lookup, so "driver" and "Driver" both give DRIVER. An
     * unknown name gives UNDEFINED rather than null, and a null argument throws from toUpperCase.
     */
    public static ComponentType<?> valueOf(String stringForm) {
        ComponentType<?> retVal;
        retVal = compTypeMap.get(stringForm.toUpperCase());
        return (retVal == null) ? UNDEFINED : retVal;
    }

    /**
     * Creates the entry name of a file from its name on disk.
     *
     * @param realName the file name
     * @return a String that corresponds to the entry name in a zip file
     */
    public String createEntryName(final String realName) {
        // Both arrays come from the same subclass and are built in the same order, so index i of
        // one is the partner of index i of the other.
        String[] realLocations = getRealLocations();
        String[] phantomLocations = getPhantomLocations();
        for (int i = 0; i < realLocations.length; i++) {
            String loc = realLocations[i];
            // This is a plain string prefix test and the first match wins, so a catch-all ""
            // directory listed last only catches what the specific ones miss. With system dir
            // /opt/sys, REPORT turns /opt/sys/reports/a/b.txt into
            // webroot/_SYSTEM/reports/a/b.txt.
            if (realName.startsWith(loc)) {
                String entryName = realName.substring(loc.length());
                return phantomLocations[i] + entryName;
            }
        }
        // Reached when no real location is a prefix, including every call on UNDEFINED, whose
        // arrays are empty. DriverComponentType catches this exception to try its extra directory.
        throw new CJRuntimeException("Failure to create a zip entry name from the file name \"" + realName + "\"");
    }

    /**
     * Create the file name of an entry from its name in the zip file.
     *
     * @param entryName the entry name
     * @return the File name that corresponds to the entry name
     */
    public String createRealName(final String entryName) {
        String[] realLocations = getRealLocations();
        String[] phantomLocations = getPhantomLocations();
        for (int i = 0; i < phantomLocations.length; i++) {
            String loc = phantomLocations[i];
            // This reverses createEntryName: with system dir /opt/sys,
            // webroot/_SYSTEM/reports/a/b.txt becomes /opt/sys/reports/a/b.txt.
            if (entryName.startsWith(loc)) {
                String realName = realLocations[i] + entryName.substring(loc.length());
                // Rejects entry names that climb out of the location with "..". For example,
                // webroot/_SYSTEM/reports/../x gives /opt/sys/reports/../x, which normalizes to
                // /opt/sys/x and is not under /opt/sys/reports, so the loop moves on to the next
                // location.
                if (staysWithin(realLocations[i], realName))
                    return realName;
            }
        }
        // Thrown when no location both prefixes the entry and still contains the result after
        // normalization.
        throw new CJRuntimeException("Failure to create a file name from the zip entry name \"" + entryName + "\"");
    }

    /**
     * Path.startsWith compares whole name elements, not characters, so /opt/sys/reports2/x does
     * not count as inside /opt/sys/reports.
     */
    private static boolean staysWithin(String location, String realName) {
        return Paths.get(realName).normalize().startsWith(Paths.get(location).normalize());
    }

    /**
     * Backslashes become forward slashes so the result joins with the "/"-separated directory
     * names and prefix-matches the paths built elsewhere in this class. The value is looked up
     * again on every call.
     */
    private static String getSystemDirName() {
        try {
            //noinspection ConstantConditions
            return Core.getSystemDirectory().getCanonicalPath().replace('\\','/');
        } catch (IOException e) {
            // Turns the checked IOException into the unchecked exception used throughout this
            // class, so the location methods need not declare it.
            throw new CJRuntimeException("Exception getting system directory in canonical form");
        }
    }

    /**
     * By default a component is identified by its string form; the driver-like types override this
     * to use the definition name.
     */
    public String getName(E data) { return String.valueOf(data); }

    /**
     * The cast is unchecked, so this default only gives a real E where E is String or Object; the
     * GcpFile types override it to build a GcpFile.
     */
    @SuppressWarnings({"unchecked"})
    public E getData(String n) { return (E)n; }  // this is layered a little goofy, but it provides a hook to get an identifier other than a string

    /**
     * Returns absolute disk prefixes with forward slashes under the system directory; the array
     * must be the same length as getPhantomLocations and in matching order.
     */
    protected abstract String[] getRealLocations();

    /**
     * Returns zip-entry prefixes under webroot/_SYSTEM, paired index by index with
     * getRealLocations.
     */
    protected abstract String[] getPhantomLocations();

    public abstract List<ZipEntry> findEntries(ZipLibrary library, E data);

    public abstract List<File> findFiles(E data) throws IOException;


// Private classes

    private static class UndefinedComponentType extends ComponentType<Object> {
        /**
         * Empty arrays make both name conversions fall straight through to their exceptions.
         */
        private static final String[] NO_LOCATIONS = new String[0];

        UndefinedComponentType() { super("UNDEFINED"); }

        protected String[] getRealLocations() { return NO_LOCATIONS; }

        protected String[] getPhantomLocations() { return NO_LOCATIONS; }

        @SuppressWarnings({"UnusedDeclaration"})
        protected String[] getRequiredFilenames(Object data) { return null;}

        /**
         * Logs an error only when general tracing is on, and returns an empty list rather than
         * failing.
         */
        public List<ZipEntry> findEntries(ZipLibrary library, Object data) {
            if (trace.general)
                trace.error("Unsupported component extract requested [" + toString() + "][" + data + "]");
            return new ArrayList<ZipEntry>(0);
        }

        public List<File> findFiles(Object data) throws IOException {
            if (trace.general)
                trace.error("Unsupported component insert requested [" + toString() + "][" + data + "]");
            return new ArrayList<File>(0);
        }
    }

    /**
     * Covers component types whose files all sit in one directory under the system directory;
     * subclasses give that directory and a regex naming the files of one component.
     */
    private abstract static class SingleLocComponentType<E> extends ComponentType<E> {
        SingleLocComponentType(String name) { super(name); }

        protected abstract String getDirectoryName();

        protected abstract String getComponentPattern(E data);

        /**
         * For example, /opt/sys/m68 for directory name m68.
         */
        protected String getRealLocation() {
            return getSystemDirName() + "/" + getDirectoryName();
        }

        /**
         * For example, webroot/_SYSTEM/m68; it uses the same directory name as getRealLocation so
         * the two prefixes pair up.
         */
        protected String getPhantomLocation() {
            return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + getDirectoryName();
        }

        @Override
        protected String[] getRealLocations() { return new String[] { getRealLocation() }; }

        @Override
        protected String[] getPhantomLocations() { return new String[] { getPhantomLocation() }; }

        /**
         * Searches the zip under the single phantom directory with the same regex that findFiles
         * applies on disk, so both sides select names by one rule.
         */
        public List<ZipEntry> findEntries(ZipLibrary library, E data) {
            return library.findEntries(getPhantomLocation(), getComponentPattern(data), true);
        }

        public List<File> findFiles(E data) throws IOException {
            return CJFileUtils.findFiles(new File(getRealLocation()), getComponentPattern(data), true);
        }
    }

    /**
     * Works like SingleLocComponentType but over several directories; both location arrays are
     * built from getDirectoryNames in the same order, which keeps real and phantom prefixes
     * paired.
     */
    private abstract static class MultiLocComponentType<E> extends ComponentType<E> {
        MultiLocComponentType(String name) { super(name); }

        protected abstract String[] getDirectoryNames();

        protected abstract String getComponentPattern(E data);

        protected String[] getRealLocations() {
            String[] dirNames = getDirectoryNames();
            String[] locs = new String[dirNames.length];
            // An empty directory name gives the system directory itself with a trailing slash,
            // such as /opt/sys/, which as a prefix matches anything under it.
            for (int i = 0; i < dirNames.length; i++)
                locs[i] = getSystemDirName() + "/" + dirNames[i];
            return locs;
        }

        @Override
        protected String[] getPhantomLocations() {
            String[] dirNames = getDirectoryNames();
            String[] locs = new String[dirNames.length];
            for (int i = 0; i < dirNames.length; i++)
                locs[i] = WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + dirNames[i];
            return locs;
        }

        /**
         * The whole array of phantom directories is passed with one regex, so one search covers
         * every location.
         */
        public List<ZipEntry> findEntries(ZipLibrary library, E data) {
            return library.findEntries(getPhantomLocations(), getComponentPattern(data), true);
        }

        public List<File> findFiles(E data) throws IOException {
            return CJFileUtils.findFiles(getRealLocations(), getComponentPattern(data), true);
        }
    }

    /**
     * A driver component is made of object files in m68, found by a regex built from the
     * definition name, plus the driver file itself at its own relative path; drivers serves as a
     * second directory for name conversion.
     */
    private static class DriverComponentType extends SingleLocComponentType<GcpFile> {
        DriverComponentType() { super("DRIVER"); }

        protected DriverComponentType(String name) { super(name); }

        protected String getDirectoryName() {
            return M68_DIR;
        }

        /**
         * The m68 regex is built from the definition name, not from the path.
         */
        @Override
        public String getName(GcpFile data) {
            return data.getDefinitionName();
        }

        /**
         * Builds a GcpFile with the flag set to true; EQUIPMENT passes false for the same string.
         */
        @Override
        public GcpFile getData(String name) {
            return new GcpFile(name, true);
        }

	    /**
	     * This extra directory is tried by the name conversions when none of the m68 mappings fit;
	     * subclasses override it to pick their own.
	     */
	    public String getMainDir() {
		    return DRIVERS_DIR;
	    }

	    @Override
	    public String createRealName(final String entryName) {
		    try {
			    return super.createRealName(entryName);
		    } catch (CJRuntimeException e) {
			    // Falls back to webroot/_SYSTEM/ plus the main directory, with the same
			    // containment check as the base method, so a driver file outside m68 still maps to
			    // disk.
			    String loc = toPhantomLocation(getMainDir());
			    if (entryName.startsWith(loc)) {
				    String realLoc = toRealLocation(getMainDir());
				    String realName = realLoc + entryName.substring(loc.length());
				    if (staysWithin(realLoc, realName))
					    return realName;
			    }
			    // The original exception from the m68 attempt is rethrown when the fallback also
			    // fails.
			    throw e;
		    }
	    }

	    @Override
	    public String createEntryName(final String realName) {
		    try {
			    return super.createEntryName(realName);
		    } catch (CJRuntimeException e) {
			    // For example, /opt/sys/drivers/x.drv becomes webroot/_SYSTEM/drivers/x.drv; in
			    // this direction no containment check is applied.
			    String loc = toRealLocation(getMainDir());
			    if (realName.startsWith(loc)) {
				    return toPhantomLocation(getMainDir()) + realName.substring(loc.length());
			    }
			    throw e;
		    }
	    }

	    protected String toRealLocation(String path) {
		    return getSystemDirName() + "/" + path;
	    }

	    protected String toPhantomLocation(String path) {
		    return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + path;
	    }

	    /**
	     * Adds three alternatives, each starting with '|': defName.obj or defName.fb,
	     * defNamerp.obj, and sysvdefName.dat, where [.] is a literal dot.
	     */
	    private void appendM68Pattern(StringBuffer buf, String defName) {
            buf.append('|').append(defName).append("[.](obj|fb)");
            buf.append('|').append(defName).append("rp[.]obj");
            buf.append('|').append("sysv").append(defName).append("[.]dat");
        }

        protected final String buildM68Pattern(String defName) {
            StringBuffer buf = new StringBuffer();
            appendM68Pattern(buf, defName);
            // A name with a leading underscore also gets the same alternatives without it, so
            // "_abc" also matches abc.obj, abcrp.obj and sysvabc.dat. The length check keeps an
            // empty name from throwing at charAt(0).
            if (defName.length() > 0 && defName.charAt(0) == '_')
                appendM68Pattern(buf, defName.substring(1));
            return buf.toString();
        }

        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
			List<ZipEntry>  ret = super.findEntries(library, data);
			// The driver file itself lives at its relative path under webroot/_SYSTEM, outside the
			// m68 pattern, so it is looked up directly and added only when the library has it.
			ZipEntry drvEntry = library.getEntry(toPhantomLocation(data.getRelativeFilePath()));
			if (drvEntry != null)
				ret.add(drvEntry);
			return ret;
        }

	    @Override
	    public List<File> findFiles(GcpFile data) throws IOException {
		    List<File> ret = super.findFiles(data);
		    // Unlike on the zip side, this file is added without checking that it exists.
		    ret.add(new File(toRealLocation(data.getRelativeFilePath())));
		    return ret;
	    }

        @Override
        protected String getComponentPattern(GcpFile data) {
            return buildM68Pattern(data.getDefinitionName());
        }
    }

	/**
	 * Firmware reuses the driver name conversions, but the component is just its own file; no m68
	 * object files are gathered.
	 */
	private static class FirmwareComponentType extends DriverComponentType {
		FirmwareComponentType()
		{
			super("FIRMWARE");
		}

		@Override
		public GcpFile getData(String name) {
			return new FirmwareGcpFile(name, false);
		}

		@Override
		public String getMainDir() {
			return DRIVERS_DIR;
		}

		/**
		 * Returns only the single entry at the relative path, or an empty list if the library
		 * lacks it.
		 */
		@Override
		public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
			List<ZipEntry>  ret = new ArrayList<>();
			ZipEntry drvEntry = library.getEntry(toPhantomLocation(data.getRelativeFilePath()));
			if (drvEntry != null)
				ret.add(drvEntry);
			return ret;
		}

		@Override
		public List<File> findFiles(GcpFile data) throws IOException {
			// Returns one file whether or not it exists on disk.
			List<File> ret = new ArrayList<>();
			ret.add(new File(toRealLocation(data.getRelativeFilePath())));
			return ret;
		}
	}

	/**
	 * Same shape as FIRMWARE, differing only in the GcpFile subtype that getData builds.
	 */
	private static class DriverxComponentType extends DriverComponentType {
		DriverxComponentType()
		{
			super("DRIVERX");
		}

		@Override
		public GcpFile getData(String name) {
			return new DriverxGcpFile(name, false);
		}

		@Override
		public String getMainDir() {
			return DRIVERS_DIR;
		}

		@Override
		public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
			List<ZipEntry>  ret = new ArrayList<>();
			ZipEntry drvEntry = library.getEntry(toPhantomLocation(data.getRelativeFilePath()));
			if (drvEntry != null)
				ret.add(drvEntry);
			return ret;
		}

		@Override
		public List<File> findFiles(GcpFile data) throws IOException {
			List<File> ret = new ArrayList<>();
			ret.add(new File(toRealLocation(data.getRelativeFilePath())));
			return ret;
		}
	}

    /**
     * Equipment gathers the same m68 files and main file as a driver, plus a companion .eiw file,
     * and routes fallback names through programs instead of drivers.
     */
    private static class EquipmentComponentType extends DriverComponentType {
        EquipmentComponentType() { super("EQUIPMENT"); }

        protected String[] getDirectoryNames() {
            return new String[] { M68_DIR };
        }

        @Override
        protected String getComponentPattern(GcpFile data) {
            return buildM68Pattern(data.getDefinitionName());
        }

        @Override
        public GcpFile getData(String name) {
            return new GcpFile(name, false);
        }

	    @Override
	    public String getMainDir() {
		    return PROGRAMS_DIR;
	    }

	    @Override
	    public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
		    List<ZipEntry> ret = super.findEntries(library, data);
		    // Every ".equipment" in the path is replaced, so programs/pump.equipment becomes
		    // programs/pump.eiw; a path without it is left unchanged.
		    String eiwPath = data.getRelativeFilePath().replaceAll("[.]equipment", ".eiw");
		    ZipEntry eiwEntry = library.getEntry(toPhantomLocation(eiwPath));
		    if (eiwEntry != null) ret.add(eiwEntry);
		    return ret;
	    }

	    @Override
	    public List<File> findFiles(GcpFile data) throws IOException {
		    List<File> ret = super.findFiles(data);
		    String eiwPath = data.getRelativeFilePath().replaceAll("[.]equipment", ".eiw");
		    File eiwFile = new File(toRealLocation(eiwPath));
		    // The .eiw file is added only when it exists, while the equipment file from the driver
		    // logic is added unconditionally.
		    if (eiwFile.exists()) ret.add(eiwFile);
		    return ret;
	    }
    }


    /**
     * An index component is named by a base name; on disk it is the single file
     * indexes/<name>/<name>.index, while in the zip it is found by exact path or a name.* search.
     */
    private static class IndexFileComponentType extends MultiLocComponentType<String> {
        IndexFileComponentType() {
            super("INDEX");
        }

        @Override
        protected String[] getDirectoryNames() {
            // The "" entry, listed last, maps the system directory itself, so names outside
            // indexes still convert, while indexes wins when both prefixes fit.
            return new String[] { INDEXES_DIR, "" };
        }

        /**
         * For example, "cust" gives cust[.].*, meaning the name, a literal dot, then any
         * extension.
         */
        @Override
        protected String getComponentPattern(String data) {
            return data + "[.].*";
        }

		@Override
		public List<ZipEntry> findEntries(ZipLibrary library, String data) {
			String fullPathEntry = WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + data;
			ZipEntry entry = library.getEntry(fullPathEntry);
			// A data value that is a full path under webroot/_SYSTEM returns just that entry, as
			// an unmodifiable singleton list. Only when no such entry exists is the value treated
			// as a base name for the pattern search.
			if (entry != null )
				return Collections.singletonList(entry);
			else
				return super.findEntries(library, data);
		}

		@Override
        public List<File> findFiles(String data) throws IOException {
			List<File> rval;
			// Only the fixed index layout is tried. When it finds nothing, the result is an empty,
			// unmodifiable list, with no pattern search as findEntries does.
			rval = searchForFullPathComponent(data);
			//noinspection unchecked
			return Objects.requireNonNullElse(rval, Collections.EMPTY_LIST);

        }

		private List<File> searchForFullPathComponent(String name) {
			if ((name == null) || (name.length() == 0))
				return null;
			// For example, "cust" checks /opt/sys/indexes/cust as a directory and then cust.index
			// inside it; this path is joined with File.separator rather than "/".
			String testName = getSystemDirName() + File.separator + INDEXES_DIR + File.separator + name;
			File testFile = new File(testName);
			if (testFile.exists() && testFile.isDirectory()) {
				File indexFile = new File(testFile, name + "." + INDEX_EXT);
				if (indexFile.exists()) {
					List<File> rval = new ArrayList<File>(1);
					rval.add(indexFile);
					return rval;
				}
			}
			return null;
		}
    }

	/**
	 * Screen files are found by exact path when one exists, and otherwise by name.* across
	 * programs, m68 and the system directory itself.
	 */
	private static class ScreenFileComponentType extends MultiLocComponentType<String> {

		ScreenFileComponentType(String name) {

			super(name);
		}

		@Override
		protected String[] getDirectoryNames() {
			// Order matters for prefix matching: programs and m68 must come before the catch-all
			// "", which prefixes every path under the system directory.
			return new String[] { PROGRAMS_DIR, M68_DIR, "" };
		}

		@Override
		protected String getComponentPattern(String data) {
			return data + "[.].*";
		}

		@Override
		public List<ZipEntry> findEntries(ZipLibrary library, String data) {
			String fullPathEntry = WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + data;
			ZipEntry entry = library.getEntry(fullPathEntry);
			if (entry != null )
				return Collections.singletonList(entry);
			else
				return super.findEntries(library, data);
		}

		@Override
		public List<File> findFiles(String data) throws IOException {
			List<File> rval;
			// An exact file wins; otherwise the multi-location search with name[.].* runs.
			rval = searchForFullPathComponent(data);
			if (rval != null)
				return rval;
			return super.findFiles(data);
		}

		private List<File> searchForFullPathComponent(String name) {
			if ((name == null) || (name.length() == 0))
				return null;
			String testName = getSystemDirName() + "/" + name;
			File testFile = new File(testName);
			// Directories are skipped, so a name that matches a folder falls back to the pattern
			// search, as does a null or empty name.
			if (testFile.exists() && !testFile.isDirectory()) {
				List<File> rval = new ArrayList<File>(1);
				rval.add(testFile);
				return rval;
			}
			return null;
		}
	}

    /**
     * A report is a subdirectory of reports named by data, and the component is everything under
     * it.
     */
    private static class ReportComponentType extends SingleLocComponentType<String> {
        ReportComponentType() { super("REPORT"); }

        @Override
        protected String getDirectoryName() {
            return REPORTS_DIR;
        }

        @Override
        protected String getComponentPattern(String data) {
            return ".*";
        }

        /**
         * Searches webroot/_SYSTEM/reports/<data> with .*, so data "sales" matches every name
         * under webroot/_SYSTEM/reports/sales.
         */
        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, String data) {
            return library.findEntries(getPhantomLocation() + "/" + data, ".*", true);
        }

        @Override
        public List<File> findFiles(String data) throws IOException {
            // Applies the same rule on disk, starting at <system dir>/reports/<data>.
            return CJFileUtils.findFiles(new File(getRealLocation(), data), ".*", true);
        }
    }

    /**
     * A view is one file named by its path relative to the system directory; a JSP under graphics
     * also brings the graphic files that share its base name.
     */
    private static class ViewComponentType extends ComponentType<String> {
        ViewComponentType() { super("VIEW"); }

        /**
         * The whole system directory is the single location, so any file under it converts.
         */
        private String getRealLocation() {
            return getSystemDirName();
        }

        private String getPhantomLocation() {
            return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR;
        }

        private String getRealInteropGraphicsLocation() {
            return getRealLocation() + "/" + GRAPHICS_DIR;
        }

        private String getPhantomInteropGraphicsLocation() {
            return getPhantomLocation() + "/" + GRAPHICS_DIR;
        }

        @Override
        protected String[] getRealLocations() { return new String[] { getRealLocation() }; }

        @Override
        protected String[] getPhantomLocations() { return new String[] { getPhantomLocation() }; }

        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, String data) {
            List<ZipEntry> ret = new ArrayList<ZipEntry>(1);
            // This lookup uses data in its original case, before the lower-casing below.
            ZipEntry entry = library.getEntry(getPhantomLocation() + "/" + data);
            ret.add(entry);

            // Lower-casing makes the graphics/ and .jsp tests case-insensitive, and it lowercases
            // the base name searched for below.
            data = data.toLowerCase();
            if (data.startsWith(GRAPHICS_DIR + "/") && data.endsWith("." + JSP_EXT)) {
                // The base name lies between the last '/' and the last '.'. For example,
                // graphics/sub/Pump.JSP becomes graphics/sub/pump.jsp, then pump, and the search
                // is for pump[.]graphic under webroot/_SYSTEM/graphics.
                int startIdx = data.lastIndexOf('/') + 1;
                int endIdx = data.lastIndexOf('.');
                String filename;
                if (endIdx != -1)
                    filename = data.substring(startIdx, endIdx);
                else
                    filename = data.substring(startIdx);
                ret.addAll(library.findEntries(getPhantomInteropGraphicsLocation(), filename + "[.]" + GRAPHICS_EXT, true));
            }

            return ret;
        }

        @Override
        public List<File> findFiles(String data) throws IOException {
            List<File> ret = new ArrayList<File>(1);
            // data is a portable path turned into a File by PlatformUtility, and that file is
            // added as given.
            File file = PlatformUtility.getFileFromPortablePath(data);
            ret.add(file);

            File realLoc = new File(getRealInteropGraphicsLocation());
            // Compares canonical paths, so a JSP reached through a relative path still counts as
            // under the graphics directory. Here the base name keeps its case, unlike in
            // findEntries.
            if (file.getCanonicalPath().startsWith(realLoc.getCanonicalPath()) && file.getName().endsWith("." + JSP_EXT)) {
                int startIdx = data.lastIndexOf('/') + 1;
                int endIdx = data.lastIndexOf('.');
                String filename;
                if (endIdx != -1)
                    filename = data.substring(startIdx, endIdx);
                else
                    filename = data.substring(startIdx);
                ret.addAll(CJFileUtils.findFiles(realLoc, filename + "[.]" + GRAPHICS_EXT, true));
            }

            return ret;
        }
    }

    /**
     * The .* pattern ignores data, so the component is every file in the directory.
     */
    private static abstract class AllDirSingleLocComponentType extends SingleLocComponentType<Object> {
        AllDirSingleLocComponentType(String name) { super(name); }

        @Override
        protected String getComponentPattern(Object data) { return ".*"; }
    }

    private static abstract class AllDirMultiLocComponentType extends MultiLocComponentType<Object> {
        AllDirMultiLocComponentType(String name) { super(name); }

        @Override
        protected String getComponentPattern(Object data) { return ".*"; }
    }

    /**
     * Covers the graphics and resources directories together.
     */
    private static class AllGraphicsComponentType extends AllDirMultiLocComponentType {
        AllGraphicsComponentType() { super("ALL_GRAPHICS"); }

        @Override
        protected String[] getDirectoryNames() {
            return new String[] { GRAPHICS_DIR, RESOURCES_DIR };
        }
    }

    /**
     * Covers programs and m68 together.
     */
    private static class AllProgramsComponentType extends AllDirMultiLocComponentType {
        AllProgramsComponentType() { super("ALL_PROGRAMS"); }

        @Override
        protected String[] getDirectoryNames() {
            return new String[] { PROGRAMS_DIR, M68_DIR };
        }
    }

    /**
     * Covers the views directory.
     */
    private static class AllViewsComponentType extends AllDirSingleLocComponentType {
        AllViewsComponentType() { super("ALL_VIEWS"); }
        @Override
        protected String getDirectoryName() { return VIEWS_DIR; }
    }

    /**
     * The extras directory is named by a literal rather than a constant.
     */
    private static class AllExtrasComponentType extends AllDirSingleLocComponentType {
        AllExtrasComponentType() { super("ALL_EXTRAS"); }
        @Override
        protected String getDirectoryName() { return "extras"; }
    }

    /**
     * Covers tables and scheduled_reports together.
     */
    private static class AllReportsComponentType extends AllDirMultiLocComponentType {
        AllReportsComponentType() { super("ALL_REPORTS"); }

        @Override
        protected String[] getDirectoryNames() {
            return new String[] { TABLES_DIR, SCH_RPTS_DIR };
        }
    }
}
