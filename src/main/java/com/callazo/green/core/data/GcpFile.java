/*
 * Wraps one .driver or .equipment package. Each instance starts from a definition name or a node
 * and derives a path relative to the system directory. The package is opened lazily as an
 * EquipmentBundle: the first accessor that calls checkForInit runs initialize. After that,
 * accessors read named entries as streams (definition XML, source, images, icon, preview info) or
 * check for marker entries to classify the package. copyToSystemIfNecessary puts the file into the
 * system directory by expanding a .driverx or asking GcpFileProvider to install it. isOnDisk runs
 * that step first, then looks for the file.
 */
package com.callazo.green.core.data;

import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DriverUtility;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class represents the .equipment and the .driver packages
 */
public class GcpFile
{
	/**
	 * Each constant pairs a folder prefix with an extension, and paths are built as prefix + name
	 * + extension. For example, driver with name "Foo" gives "drivers/Foo.driver".
	 */
	public enum GCPFileType
	{
		driver("drivers/", ".driver"), equipment("programs/", ".equipment");

		private String filesRelativePathPrefix;
		private String fileExtension;

		GCPFileType(String filesRelativePathPrefix, String fileExtension)
		{
			this.filesRelativePathPrefix = filesRelativePathPrefix;
			this.fileExtension = fileExtension;
		}

		public String getFilesRelativePathPrefix()
		{
			return filesRelativePathPrefix;
		}

		public String getFileExtension()
		{
			return fileExtension;
		}

		public boolean isDriver()
		{
			return this == driver;
		}

		/**
		 * Only the "drivers/" prefix is checked and the extension is ignored. So
		 * "programs/X.equipment" and any other path map to equipment.
		 */
		public static GCPFileType getTypeFromPath(String relativeFilePath)
		{
			if (relativeFilePath.startsWith(driver.filesRelativePathPrefix)) return driver;
			else return equipment;
		}
	}

	private String definitionName; // Discovered, Physical or logical
	/**
	 * Both constructors overwrite this default.
	 */
	private GCPFileType fileType = GCPFileType.driver; // .equipment or .driver
	private String relativeFilePath;
	@SuppressWarnings("unused")
	protected String fileName;
	/**
	 * Stays null until the first checkForInit; its nullness is the only "opened" flag, and file is
	 * assigned alongside it.
	 */
	private EquipmentBundle equipmentBundle;
	private File file;

	private static final CJTrace trace = new CJTrace(GcpFile.class);

	/**
	 * fileType must be set before initializePathToDefinition runs, because the path prefix and
	 * extension are read from it. For example, ("Foo", false) gives "programs/Foo.equipment".
	 */
	public GcpFile(String definitionName, boolean isDriver)
	{
		this.definitionName = definitionName;
		this.fileType = isDriver ? GCPFileType.driver : GCPFileType.equipment;
		this.relativeFilePath = initializePathToDefinition(definitionName);
	}

	/**
	 * When the node has no FILE_PATH attribute, an equipment path is assumed. The type is then
	 * inferred from whichever path was chosen. For example, name "Pump" with no attribute gives
	 * "programs/Pump.equipment" and type equipment.
	 */
	public GcpFile(CoreNode gcpNode)
	{
		this.definitionName = gcpNode.getReferenceName();
		this.relativeFilePath = gcpNode.getAttribute(CoreNodeConstants.FILE_PATH);

		if (relativeFilePath == null)
		{
			relativeFilePath = GCPFileType.equipment.filesRelativePathPrefix + definitionName + GCPFileType.equipment.fileExtension;
		}
		this.fileType = GCPFileType.getTypeFromPath(relativeFilePath);
	}

	/**
	 * Resolves the package against the system directory only, never the product base directory.
	 * Any failure while opening is rethrown as a CJException that names the file.
	 */
	private void initialize() throws CJException
	{
		try
		{

			this.file = new File(Core.getSystemDirectory(), getRelativeFilePath());
			this.equipmentBundle = new EquipmentBundle(this.file);
		}
		catch (Exception e)
		{
			if (trace.on)
			{
				trace.error("Error initializing GcpFile object for file: " + file.getName()
						+ " Error Msg: " + e.getMessage());
			}
			throw new CJException("Error initializing GcpFile object for file: " + file.getName() + " Error Msg: " + e.getMessage());

		}
	}

	public String getDefinitionName()
	{
		return definitionName;
	}

	public String getRelativeFilePath()
	{
		return relativeFilePath;
	}

	/**
	 * Opens the bundle if needed. If opening fails, this prints the stack trace and returns null
	 * rather than throwing.
	 */
	public File getEquipmentFile()
	{
		try
		{
			checkForInit();
			return this.file;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Copies the GcpFile to the system directory if needed, then returns true if it can be located in
	 * (priority ordered): (a) the system directory (b) the product base directory
	 *
	 * @return true if the GcpFile can be found in the system directory or in the product base
	 * directory
	 */
	public boolean isOnDisk()
	{
		try
		{
			// A failed copy is only traced. The lookup below still runs, so true can come from a
			// copy in the base directory.
			copyToSystemIfNecessary();
		}
		catch (IOException e)
		{
			if (trace.on)
			{
				trace.error("Could not copy (" + getRelativeFilePath() + ") to the system directory. ", e);
			}
		}

		return isOnDisk(getRelativeFilePath());
	}

	/**
	 * Returns true if the GcpFile can be located in (priority ordered): (a) the system directory (b)
	 * the product base directory
	 *
	 * @param relativePath want to know the existence of this file
	 * @return true if the GcpFile can be located in (priority ordered): (a) the system directory (b) the product
	 * base directory
	 */
	private static boolean isOnDisk(String relativePath)
	{
		// The system directory is checked first and the product base directory second; the first
		// existing file decides the result.
		File deviceFile = new File(Core.getSystemDirectory(), relativePath);
		if (!deviceFile.exists())
		{
			deviceFile = new File(CJProductDirectories.getBaseDir(), relativePath);
			if (!deviceFile.exists()) return false;
		}
		return true;
	}

	/**
	 * @return the absolute path of this GcpFile within the system directory
	 */
	public Path getAbsolutePath()
	{
		// Always points into the system directory, even when the file exists only in the base
		// directory.
		return Paths.get(Core.getSystemDirectory().getPath(), getRelativeFilePath());
	}

	/**
	 * @param name definition name of a equipment node
	 * @return Returns the relative path of an equipment directory
	 */
	private String initializePathToDefinition(String name)
	{
		return fileType.getFilesRelativePathPrefix() + name + fileType.getFileExtension();
	}

	/**
	 * @return Input stream for file
	 */
	public InputStream getXMLInputStream() throws CJException
	{
		// The entry sits at the bundle root and is named after the definition name with the
		// discovered-driver suffix removed, plus ".xml".
		String path = CoreEquipmentNode.stripDiscoveredDriverSuffix(this.definitionName) + ".xml";
		return getStreamFromEquipmentDriver(path);
	}

	public InputStream getSourceXmlInputStream() throws CJException
	{
		String sourceXmlEntry = "source/source.xml";
		return getStreamFromEquipmentDriver(sourceXmlEntry);
	}

	public InputStream getNativeResourceInputStream(String resourcePath) throws CJException
	{
		return getStreamFromEquipmentDriver(resourcePath);
	}

	/**
	 * @return Input stream for file
	 */
	public InputStream getLogicImageInputStream() throws CJException
	{
		// Tries .png, then .gif, then .jpg. Only the failure from the .jpg attempt propagates to
		// the caller.
		try
		{
			return getStreamFromEquipmentDriver(CoreEquipmentNode.stripDiscoveredDriverSuffix(this.definitionName) + ".png");
		}
		catch (CJException e)
		{
			try
			{
				return getStreamFromEquipmentDriver(
						CoreEquipmentNode.stripDiscoveredDriverSuffix(this.definitionName) + ".gif");
			}
			catch (CJException jpegE)
			{
				return getStreamFromEquipmentDriver(
						CoreEquipmentNode.stripDiscoveredDriverSuffix(this.definitionName) + ".jpg");
			}
		}
	}

	/**
	 * @return the display name of the alternate icon, or an empty string if there is none
	 */
	public String getIconDisplayName()
	{
		// Any failure, including a missing source/info.xml, yields an empty string. An
		// alternate-icon element without a display-name attribute yields null, because that is
		// what JDOM's getAttributeValue returns.
		String name = "";
		try
		{
			checkForInit();

			SAXBuilder builder = new SAXBuilder();
			// Turning off external general and parameter entities stops the parser from loading
			// outside resources that the document refers to.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document d = builder.build(this.equipmentBundle.getEntry("source/info.xml").inputStream);
			Element rootElement = d.getRootElement();
			Element alternateIconElement = rootElement.getChild("alternate-icon");

			if (alternateIconElement != null) name = alternateIconElement.getAttributeValue("display-name");
		}
		catch (Exception e)
		{
			name = "";
		}

		return name;
	}

	/**
	 * @return Input stream for file
	 */
	public InputStream getIconImageInputStream() throws CJException
	{
		// Goes through getStreamFromLogic, so the bundle's signature is validated before the icon
		// stream is returned.
		return getStreamFromLogic("icon/" + getIconImageName());
	}

	/**
	 * @return the name of the first entry in the icon folder
	 */
	public String getIconImageName() throws CJException
	{
		checkForInit();

		String iconPrefix = "icon/";
		List<String> list = this.equipmentBundle.getEntryNames();
		// Returns the first match in the bundle's entry order. A bare "icon/" entry is skipped by
		// the length test, and "icon/pump.png" gives "pump.png".
		for(String entry : list)
		{
			if(entry.startsWith(iconPrefix) && entry.length() > iconPrefix.length())
			{
				return entry.substring(iconPrefix.length());
			}
		}
		throw new CJException("Icon image not found");
	}

	/**
	 * If there is potential driverX, then explode it and don't check anything else
	 *
	 * @param systemPath File object to a .driver
	 */
	private void expandDriverXInSystemDirectory(File systemPath)
	{
		// Looks for a sibling archive with the same base name, e.g. drivers/Foo.driver becomes
		// drivers/Foo.driverx. Extraction errors are only traced; callers detect success by
		// checking whether the .driver now exists.
		File driverx = new File(systemPath.getParent(),
				FilenameUtils.removeExtension(systemPath.getName()) + ".driverx");
		if (driverx.exists())
		{
			try
			{
				DriverUtility.explodeDriverX(driverx);
			}
			catch (CJException e)
			{
				if (trace.on)
				{
					trace.error("Could not extract files from the .driverx.", e);
				}
			}
		}
	}

	/**
	 * Guarantees that the GcpFile is present in the system directory.
	 *
	 * @throws IOException
	 */
	public void copyToSystemIfNecessary() throws IOException
	{
		// Nothing is done when the package is already in the system directory.
		File systemPath = new File(Core.getSystemDirectory(), getRelativeFilePath());
		if (systemPath.exists()) return;

		// Drivers try three sources in order. First a .driverx already in the system directory,
		// then a .driverx installed by the provider and expanded, and only then a direct .driver
		// install.
		if (fileType == GCPFileType.driver)
		{
			expandDriverXInSystemDirectory(systemPath);
			if (systemPath.exists()) return;

			// The base-directory File is used only to take the .driverx file name. The provider
			// installs that name into the system directory next to the .driver.
			File driverx = new File(CJProductDirectories.getBaseDir(),
					FilenameUtils.removeExtension(getRelativeFilePath()) + ".driverx");
			String driverxName = driverx.getName();
			File systemPathx = new File(systemPath.getParent(), driverxName);
			GcpFileProvider.getProvider().installDriver(driverxName, systemPathx);

			// Now extract the installed driverx
			expandDriverXInSystemDirectory(systemPath);
			if (systemPath.exists()) return;
		}

		// Equipment packages skip the .driverx steps and go straight to the provider's equipment
		// install.
		String gcpFileName = systemPath.getName();
		if (fileType == GCPFileType.driver)
			GcpFileProvider.getProvider().installDriver(gcpFileName, systemPath);
		else
			GcpFileProvider.getProvider().installEquipment(gcpFileName, systemPath);
	}

	/**
	 * A package counts as logic format when it has source/source.xml or, failing that,
	 * augmentations.zip without source/source.xml.
	 */
	public boolean isLogicFormat()
	{
		boolean isLogicFormat = isLogicBuilderCreatedEquipment();

		if (!isLogicFormat)
		{
			isLogicFormat = isGatewayCreatedEquipment();
		}

		return isLogicFormat;
	}


	/**
	 * A bundle that cannot be opened is reported as false, the same as a missing entry.
	 */
	public boolean isLogicBuilderCreatedEquipment()
	{
		try
		{
			checkForInit();
			return this.equipmentBundle.getEntry("source/source.xml") != null;
		}
		catch (Exception e)
		{
			if (trace.general)
			{
				trace.error("cannot find source/source.xml", e);
			}
			return false;
		}
	}

	//check if the driver with embedded webapp
	public boolean isDriverWithEmbeddedWebApp()
	{
		try
		{
			checkForInit();
			// Detection relies on the bundle holding a "webapp/" directory entry.
			return this.equipmentBundle.getEntry("webapp/") != null;
		}
		catch (Exception e)
		{
			if (trace.general)
			{
				trace.error("cannot find 'webapp/' folder", e);
			}
			return false;
		}
	}

	//check if the driver with embedded device definition
	public boolean isDriverWithEmbeddedDeviceDefinition()
	{
		try
		{
			checkForInit();
			// Checks for info.xml at the bundle root, not source/info.xml.
			return this.equipmentBundle.getEntry("info.xml") != null;
		}
		catch (Exception e)
		{
			if (trace.general)
			{
				trace.error("cannot find 'webapp/' folder", e);
			}
			return false;
		}
	}

	public boolean isGatewayCreatedEquipment()
	{
		try
		{
			checkForInit();
			// This makes gateway-created and builder-created results mutually exclusive: a package
			// with source/source.xml is never gateway-created.
			if (isLogicBuilderCreatedEquipment()) return false;
			return this.equipmentBundle.getEntry("augmentations.zip") != null;
		}
		catch (Exception e)
		{
			if (trace.general)
			{
				trace.error("cannot find source/source.xml", e);
			}
			return false;
		}
	}

	/**
	 * Reads only root-level entries (no '/') whose names end in .xml, compared case-insensitively.
	 * The loop does not stop early, so the last matching entry wins, and a parse failure there
	 * leaves null. For example, with "A.xml" and "b/C.xml", only A.xml is read. Any exception
	 * while opening gives null.
	 */
	public String getOriginalNameIfRenamed()
	{
		try
		{
			String originalName = null;
			checkForInit();
			List<String> entryNames = this.equipmentBundle.getEntryNames();
			for (String entryName : entryNames)
			{
				if (entryName.toLowerCase().endsWith(".xml") && entryName.indexOf('/') == -1)
				{
					originalName = getDefinitionNameFromCompiledXMLEntry(this.equipmentBundle.getEntry(entryName).inputStream);
				}
			}
			return originalName;

		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Opens the bundle if needed and delegates the permission check to it.
	 */
	public boolean isPermitted(PermissionsType permissionsType) throws CJException
	{
		checkForInit();
		return this.equipmentBundle.isPermitted(permissionsType);
	}

	/**
	 * Opens the bundle if needed and delegates to it.
	 */
	public String getPermissionsAsEncryptedString() throws CJException
	{
		checkForInit();
		return this.equipmentBundle.getPermissionsAsEncryptedString();
	}

	/**
	 * Opens the bundle if needed and delegates to it.
	 */
	public void setPermissionsFromEncryptedString(String permissions) throws CJException
	{
		checkForInit();
		this.equipmentBundle.setPermissionsFromEncryptedString(permissions);
	}

	/**
	 * Every exception is swallowed, including the one from a bundle that was never opened. The
	 * field is not cleared, so checkForInit will not reopen the bundle afterwards.
	 */
	public void closeZipFileQuiet()
	{
		try
		{
			this.equipmentBundle.close();
		}
		catch (Exception e)
		{
			//okay
		}
	}

	/**
	 * A missing entry also ends in a CJException. getEntry's null result is dereferenced inside
	 * the try, and that exception is wrapped with the entry and package names.
	 */
	private InputStream getStreamFromEquipmentDriver(String entryName) throws CJException
	{
		try
		{
			checkForInit();
			InputStream inputStream = equipmentBundle.getEntry(entryName).inputStream;
			return inputStream;
		}
		catch (Exception e)
		{
			throw new CJException("Cannot load '" + entryName + "' from '" + relativeFilePath + "': " + e.getMessage());
		}
	}

	/**
	 * Unlike getStreamFromEquipmentDriver, this checks for a missing entry explicitly. It also
	 * rejects the bundle when its digital signature is not valid.
	 */
	private InputStream getStreamFromLogic(String entryName) throws CJException
	{
		EntryInputStreamInfo inputStreamInfo;

		try
		{
			checkForInit();
			inputStreamInfo = equipmentBundle.getEntry(entryName);
		}
		catch (Exception e)
		{
			throw new CJException("Cannot load '" + entryName + "' from '" + relativeFilePath + "': " + e.getMessage());
		}

		if (equipmentBundle == null || inputStreamInfo == null)
		{
			throw new CJException("Logic for '" + relativeFilePath + "' has errors and cannot be used");
		}

		if (!equipmentBundle.isValid())
		{
			throw new CJException(
					"The data file '" + relativeFilePath + "' is corrupt.  The digital signature is invalid.");
		}

		return inputStreamInfo.inputStream;
	}

	/**
	 * Returns the root element's reference-name attribute. It returns null when parsing fails or
	 * the attribute is absent.
	 */
	private String getDefinitionNameFromCompiledXMLEntry(InputStream inputStream)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document d = builder.build(inputStream);

			Element rootElement = d.getRootElement();
			return rootElement.getAttributeValue(CoreNode.REFERENCE_NAME.toString());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Must run before any use of equipmentBundle or file; every accessor that touches the bundle
	 * calls it first.
	 */
	private void checkForInit() throws CJException
	{
		// Determine whether the zip file has been opened yet
		if (this.equipmentBundle == null) initialize();
	}

	/**
	 * Holds one preview image: its reference name, its image stream, and the extents that
	 * getAllMBImageInfo adds after construction.
	 */
	public class MBImageInfo
	{
		String refName;
		InputStream stream;
		List<MBLogicExtents> extents;

		public MBImageInfo(String refName, InputStream is)
		{
			this.refName = refName;
			this.stream = is;
			this.extents = new ArrayList<MBLogicExtents>();
		}

		public String getRefName()
		{
			return refName;
		}

		public InputStream getStream()
		{
			return stream;
		}

		public List<MBLogicExtents> getExtents()
		{
			return extents;
		}
	}

	/**
	 * The offsets are kept as the raw attribute strings. getX and getY parse them on every call,
	 * so "12" gives 12 and a non-integer throws NumberFormatException.
	 */
	public class MBLogicExtents
	{
		private String xOffset;
		private String yOffset;
		private String name;

		public MBLogicExtents(String x, String y, String name)
		{
			this.xOffset = x;
			this.yOffset = y;
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public String getXOffset()
		{
			return xOffset;
		}

		public String getYOffset()
		{
			return yOffset;
		}

		public int getX()
		{
			return Integer.parseInt(xOffset);
		}

		public int getY()
		{
			return Integer.parseInt(yOffset);
		}
	}

	/**
	 * Returns an empty list when preview-info/info.xml is absent. Each preview element must have
	 * reference-name and preview-image-entry attributes and an outputs child, and each nib must
	 * have x-offset, y-offset and name. Only JDOMException and IOException are converted to
	 * CJException; other failures, such as a missing attribute, propagate unchanged.
	 */
	public List<MBImageInfo> getAllMBImageInfo() throws CJException
	{
		String path = "preview-info/info.xml";

		try
		{
			List<MBImageInfo> objs = new ArrayList<MBImageInfo>();
			checkForInit();
			EntryInputStreamInfo info = equipmentBundle.getEntry(path);
			if (info != null)
			{
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document d = builder.build(info.inputStream);
				Element root = d.getRootElement();
				for (Object previewObj : root.getChildren("preview"))
				{
					Element preview = (Element) previewObj;
					String refName = preview.getAttribute("reference-name").getValue();
					String imageEntryName = preview.getAttribute("preview-image-entry").getValue();

					EntryInputStreamInfo inputStreamInfo = equipmentBundle.getEntry(imageEntryName);
					MBImageInfo imageInfo = new MBImageInfo(refName, inputStreamInfo.inputStream);

					Element outputsElement = preview.getChild("outputs");
					for (Object nibObj : outputsElement.getChildren("nib"))
					{
						Element nib = (Element) nibObj;
						MBLogicExtents extents = new MBLogicExtents(
								nib.getAttribute("x-offset").getValue(),
								nib.getAttribute("y-offset").getValue(),
								nib.getAttribute("name").getValue());
						imageInfo.extents.add(extents);
					}
					objs.add(imageInfo);
				}
			}
			return objs;
		}
		catch (JDOMException e)
		{
			throw new CJException("could not get process " + path, e);
		}
		catch (IOException e)
		{
			throw new CJException("could not read files", e);
		}
	}


	/**
	 * String.replace removes every occurrence of the suffix, not only one at the end of the name.
	 */
	protected String removeDiscoveredDriverSuffix(String discoveredDriverName)
	{
		return discoveredDriverName.replace(RefName.DISCOVERED_DRIVER_SUFFIX.toString(), "");
	}

	public GCPFileType getGCPFileType()
	{
		return fileType;
	}
}
