package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.CJFatalGraphicsConversionException;
import com.callazo.green.common.pageconversions.graphics.ConversionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The resource manager, when present, is used to write a list of resources written within the 
 * graphics files. For further bundling of files, the locale files and associated images are
 * bundled as well. The system files are writing in their respective formats, as they are the system
 * files of the building project, already auditable.
 * 
 */
public class ResourceManager implements IResourceManager {
	/** The name of the source graphics file. */
	private String sourceFileName;
	/** The directory where the source graphics file is located (for locales
	 *  and other resources that can be bundled). */
	private File directory;
	/**
	 * The _common directory under the webroot. Resources in it are referenced by path
	 * rather than bundled.
	 */
	private static File _commonDirectory = new File(CJProductDirectories.getWebrootDir(), "_common");
	/** The system directory that the source file directs itself to */
	private File systemDirectory;
	/** The length of the path part of the canonical webroot url */
	private int lengthOfWebrootPth;

	/**
	 * Stores the files in a local map. The string is a resource name, so that the original is known.
	 * The map key is what the resource name is renamed to once it is copied to the output (the view). 
	 */
	private Map resources = new LinkedHashMap();
	/**
	 * This property loader references the directory of the source file, where its own
	 * locale .properties files are located.
	 */
	private PropertyClassLoader currentPropertyLoader;
	/**
	 * This property loader references the classloader of resource files. These predominantly
	 * are of the form resources/sysimages and resources/<some locale>.properties
	 */
	private PropertyClassLoader systemResourcesPropertyLoader;
	
	/**
	 * Constructor for the resource manager
	 * @param sourceDirectory the resource directory of the source file
	 * @param sourceFileName the source file name
	 * @throws CJFatalGraphicsConversionException if the source file does not exist in this system
	 */
	public ResourceManager(File sourceDirectory, String sourceFileName) throws CJFatalGraphicsConversionException {
		directory = sourceDirectory;
		this.sourceFileName = sourceFileName;

		// must always keep in mind the currentPropertyloader, which is the file it is referenced to
		// and the system files, which are present to form substitute .properties files
		systemDirectory = sourceDirectory;
		File systemsDir = CJProductDirectories.getSystemsDir();
		if (!CJFileUtils.isDescendantOfFile(systemsDir, sourceDirectory)) {
			throw new CJFatalGraphicsConversionException("Imported file must be child of valid system");
		}
		
		// Climbs from the source directory until its parent is the systems directory, so
		// systemDirectory ends as the top-level system folder; reaching the file-system root means
		// no such folder exists.
		while (!systemDirectory.getParentFile().equals(systemsDir)) {
			if ((systemDirectory = systemDirectory.getParentFile()).getParentFile() == null) {
				throw new CJFatalGraphicsConversionException("Imported file must be child of valid system");
			}
		}

		// property loader that looks up its resources in the given directory
		class RMPropertyClassLoader extends PropertyClassLoader {
			RMPropertyClassLoader(File dir) {
				resourceLocation = dir;
			}
		}
		currentPropertyLoader = new RMPropertyClassLoader(sourceDirectory);
		systemResourcesPropertyLoader = new RMPropertyClassLoader(new File(systemDirectory, "resources"));
		try {
			// Stores the length of the webroot's canonical URL path so later paths can be cut to
			// their webroot-relative part.
			lengthOfWebrootPth = CJProductDirectories.getWebrootDir().getCanonicalFile().toURL().getFile().length();
		} catch (IOException e) {
			throw new CJFatalGraphicsConversionException(e.getMessage());
		}
	}
	
	/**
	 * Retrieves the resource map, a collection of resource files
	 * @return the resources map
	 */
	private Map getResources() {
		return resources;
	}
	
	/**
	 * Handles the resource files by marking them in the resources.xml file
	 * @param filePath the resource file value
	 * @param resourceReference the jdom element that references the resource
	 * @throws ConversionException if the resource file cannot be found
	 */
	public void handle(String filePath, Element resourceReference) throws ConversionException {
		File srcFile;
		
		// A leading slash resolves against the systems directory; any other path resolves against
		// the source file's directory.
		if (filePath.startsWith("/")) {		// check to see if the file is relative to the systems dir.
			srcFile = new File(CJProductDirectories.getSystemsDir(), filePath);
		} else {
			srcFile = new File(directory, filePath);
		}
				
		if (!srcFile.exists()) {
			// Retries with the path decoded from URL form, for example when it holds escaped
			// spaces.
			srcFile = new File(filePath.startsWith("/") ? CJProductDirectories.getSystemsDir() : directory, CJIO.urlPathToString(filePath));
			if (!srcFile.exists()) {
				throw new ConversionException(0, filePath);
			}
		}

		// Canonical paths are compared, so ".." segments or links that lead outside the systems
		// and _common directories are refused.
		if (!isWithin(CJProductDirectories.getSystemsDir(), srcFile) && !isWithin(_commonDirectory, srcFile)) {
			throw new ConversionException(0, filePath);
		}

		// Files under _common are referenced in place, not bundled, except map source images,
		// which are always bundled.
		if (CJFileUtils.isDescendantOfFile(_commonDirectory, srcFile) &&
		    	!"map-source-image".equals(resourceReference.getName())) {
			resourceReference.setAttribute("bundled", "false");
			try {
				// For instance, if the webroot URL path is 10 characters long, the first 10
				// characters are dropped and "../" is put in front, giving a path relative to the
				// webroot.
				String newPath = new StringBuffer("../").append(srcFile.getCanonicalFile().toURL().getFile().substring(lengthOfWebrootPth)).toString();
				resourceReference.setAttribute("path", CJIO.urlPath(newPath));
			} catch (IOException e) {
				// When the canonical path cannot be resolved, the path as written in the source is
				// used.
				resourceReference.setAttribute("path", CJIO.urlPath(filePath));
			}
		} else {
			resourceReference.setAttribute("bundled", "true");
			resourceReference.setAttribute("path", CJIO.urlPathToString(addResource(srcFile)));
		}
	}
	
	/**
	 * @param base the base directory
	 * @param file the file in question
	 * @return true if the resolved file lies under the resolved base directory
	 */
	private static boolean isWithin(File base, File file) {
		try {
			return CJFileUtils.isDescendantOfFile(base.getCanonicalFile(), file.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Add the file to the collection, renaming it if another file already uses its name
	 * @param resource - the resource file
	 * @return the path of the resource within the view
	 */
	private String addResource(File resource) {
		String originalName = resource.getName();
		String resourceName = originalName;
		
		int i = 0;
		
		// The same canonical file reuses its name; a different file with that name gets the
		// prefixes "_0", "_1" and so on until a free name is found, for example "_0logo.png".
		while (resources.containsKey(resourceName)) {
			try {
				if (resource.getCanonicalFile().equals(((File)resources.get(resourceName)).getCanonicalFile()))
					break;
			} catch (IOException e1) {
			}
			resourceName = new StringBuffer("_").append(i++).append(originalName).toString();
		}
		// A LinkedHashMap keeps insertion order, so resources.xml and the zip entries list
		// resources in the order they were first referenced.
		resources.put(resourceName, resource);
		
		return new StringBuffer("resources/").append(resourceName).toString();
	}

	public void addResourceFiles(ZipOutputStream out) throws IOException {
		Document resourcesXml = new Document();
		resourcesXml.setRootElement(renderResourcesXml());
        // resources.xml is written before the resource files, from the same map, so its keys match
        // the entry names.
        out.putNextEntry(new ZipEntry ("resources.xml"));
        XMLOutputter outputter = new XMLOutputter();
        outputter.output(resourcesXml, out);
        out.closeEntry();
		
        for (Iterator iterator = resources.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String resourceBaseName = (String) entry.getKey();
			File originalResource = (File) entry.getValue();
			
			out.putNextEntry(new ZipEntry(getResourceFileName(resourceBaseName)));
			FileInputStream in = null;
			try {
				in = new FileInputStream(originalResource);
				int next = in.read();
				while (next != -1) {
					out.write(next);
					next = in.read();
				}
			} catch (IOException e) {
			} finally {
				if (in != null) { 
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			out.closeEntry();
		}
	}

	private Element renderResourcesXml() {
		Element resources = new Element("resources");
		
		Map resourceMap = getResources();
		for (Iterator iterator = resourceMap.keySet().iterator(); iterator.hasNext();) {
			String resourceName = (String) iterator.next();
			Element nextResource = new Element("resource");
			nextResource.setAttribute("original-file-name", resourceName);
			nextResource.setAttribute("key", getResourceFileName(resourceName));
			nextResource.setAttribute("is-hidden", "false"); //default for group
			resources.addContent(nextResource);
		}

		return resources;
	}
	
	/**
	 * 
	 * @param fileName
	 * @return the resource file replacement
	 */
	public String getResourceFileName(String fileName) {
		return new StringBuffer("resources/").append(CJIO.urlPathToString(fileName)).toString();
	}

	/**
	 * 
	 * @param path the absolute (retrieve from system files) or relative (retrieve from current
	 * 			path location) file
	 * @return the file, represented by path
	 */
	public File getFile(String path) {
		File file;
		if (path.startsWith("/")) {		// check to see if the file is relative to the systems dir.
			file = new File(CJProductDirectories.getSystemsDir(), path);
		} else {
			file = new File(directory, path);
		}
		try {
			return file.getCanonicalFile();
		}
		catch (IOException e) {
			return file;
		}
	}

	/**
	 * Detects if the file is a system file, that is, a file within the _common directory
	 * @param file the file in question
	 * @return true if the file is a system file
	 */
	public boolean isSystemFile(File file) {
		return CJFileUtils.isDescendantOfFile(_commonDirectory, file);
	}
	
	/**
	 * If the resource string is null, the system will presume to use the local property files and
	 * search for the source file name (the derived properties at runtime). The local class loader,
	 * a PropertyClassLoader, searches for and locates the .properties files to "bundle" at runtime.
	 * If resource is not null, the class loader to use is the systems resources class loader, as
	 * the resource can be a resources/<locale>.properties file
	 * @param resource the resource object that may be null
	 * @param locale the locale of the resource
	 * @return a property resource that cannot be null
	 * @throws ConversionException if the search resource is not of viable name 
	 */
	public PropertyResource retrievePropertyResource(String resource, Locale locale) throws ConversionException {
		PropertyClassLoader loader;
		if (resource == null) {
			loader = currentPropertyLoader;
			// With no resource named, the bundle name is the source file name without its last
			// extension: "page.jsp" gives "page".
			int lastPeriod = sourceFileName.lastIndexOf('.');
			if (lastPeriod > -1)
				resource = sourceFileName.substring(0, lastPeriod);
			else
				resource = this.sourceFileName;
		} else {
			loader = systemResourcesPropertyLoader;
			if (!resource.startsWith("resources/")) {
				throw new ConversionException(2, resource + " is not of the correct format");
			}
			// Removes the "resources/" prefix because the system loader is rooted at the resources
			// directory already.
			resource = resource.substring(resource.indexOf('/') + 1);
		}
		
		return new PropertyResource(locale, resource, loader);
	}

	/**
	 * 
	 * @param file - the file in question
	 * @return - true if the file is in the current directory
	 */
	public boolean isInCurrentDirectory(File file) {
		return CJFileUtils.isDescendantOfFile(directory, file);
	}


}
