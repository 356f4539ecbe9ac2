/*
 * Copies the resources of a view bundle that ViewXFormHelper's reference builder reports as forced
 * into generated/images_usedinview, naming each copy with its CRC32 checksum, and records each
 * copy's path from "generated" on under the entry's bare file name.
 * updateViewExtensionEmbeddedPaths then uses that map to rewrite "embedded-path" attributes into
 * web paths under the system directory's name. The map is per instance and is cleared by each
 * processImagePath call, so processImagePath must run for the view first.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.builder.common.ResourceReferenceBuilder;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.ChecksumUtils;
import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewXFormHelper
{
	private final static ResourceReferenceBuilder referenceBuilder = new ResourceReferenceBuilder();
	/**
	 * Bare file name to path from "generated" on; two forced entries with the same file name keep
	 * only the last one.
	 */
	private Map<String, String> forcedImages = new HashMap<>();

	/**
	 * Only the first "properties" child is examined. A matching path becomes, for a system
	 * directory named sys, "/sys/generated/images_usedinview/img/logo123.png"; attributes with no
	 * resolved image are left unchanged.
	 */
	public NodeList updateViewExtensionEmbeddedPaths(NodeList parameter)
	{
		List<Element> propertiesElements = getElementChildrenByName("properties", parameter);
		if (propertiesElements.isEmpty())
			return parameter;

		Element properies = propertiesElements.get(0);
		List<Element> propertyElements = getElementChildrenByName("property", properies.getChildNodes());
		for (Element propXml : propertyElements)
		{
			String path = propXml.getAttribute("embedded-path");
			if (path != null && !path.isEmpty())
			{
				String extractedPath = getImagePath(path);
				if (extractedPath != null)
				{
					String value = "/" + getSystemDirectory().getName() + "/" + extractedPath;
					propXml.setAttribute("embedded-path", value);
				}
			}
		}

		return parameter;
	}

	/**
	 * Looks only at direct children, not at deeper descendants.
	 */
	private List<Element> getElementChildrenByName(String name, NodeList childNodes)
	{
		List<Element> element = new ArrayList<>();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node item = childNodes.item(i);
			if (item instanceof Element)
			{
				if ( item.getNodeName().equals(name) )
				{
					element.add( (Element)item);
				}
			}
		}
		return element;
	}

	/**
	 * An IOException stops processing; images recorded before it stay in the map.
	 */
	public void processImagePath(String viewName)
	{
		forcedImages.clear();
		try
		{
			ViewBundle viewBundle = createViewBundle(viewName);
			List<String> entryNames = viewBundle.getEntryNames();
			for (String entryName : entryNames)
			{
				if (referenceBuilder.isResource(entryName) && referenceBuilder.isForced(entryName))
				{
					try (InputStream entryInputStream = viewBundle.getEntry(entryName).inputStream)
					{
						long checksum = ChecksumUtils.crc32Checksum(entryInputStream);
						// The checksum consumed the stream, so it is rewound before the bytes are
						// saved; this needs an entry stream that supports reset.
						entryInputStream.reset();
						File image = getImageFile(entryName, checksum);
						// A file with the same name and checksum is taken to hold the same bytes
						// and is not written again.
						if (!isFileOnDisk(image))
							saveFile(entryInputStream, image);

						String path = image.getCanonicalPath();
						// For /sys/generated/images_usedinview/img/logo123.png this yields
						// "generated/images_usedinview/img/logo123.png".
						String imageStr = path.substring(path.indexOf("generated")).replace(File.separatorChar, '/');
						forcedImages.put(FilenameUtils.getName(entryName), imageStr);

					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Public path "_common/img/logo.png" with checksum 123 loses "_common", giving extension
	 * ".png" and prefix "/img/logo", so the file is generated/images_usedinview/img/logo123.png.
	 */
	@NotNull
	private File getImageFile(String entryName, long checksum)
	{
		File generatedDir = new File(getSystemDirectory() + File.separator + "generated");
		String imagePath = referenceBuilder.getPublicPath(entryName);
		if (imagePath.startsWith("_common"))
			imagePath = imagePath.substring("_common".length());
		String extn = "." + FilenameUtils.getExtension(imagePath);
		String prefix = imagePath.substring(0, imagePath.length() - extn.length());
		return new File(generatedDir + File.separator + "images_usedinview", prefix + checksum + extn);
	}

	protected boolean isFileOnDisk(File image)
	{
		return image.exists();
	}

	protected File getSystemDirectory()
	{
		return com.callazo.green.core.main.Core.getSystemDirectory();
	}

	@NotNull
	protected ViewBundle createViewBundle(String viewName)
			throws IOException
	{
		try
		{
			File viewFile = new File(getSystemDirectory() + File.separator + viewName);
			ViewFileInfo.ViewInteraction viewInteraction = new ViewFileInfo.ViewInteraction();
			return new ViewBundle(viewFile, viewInteraction);
		}
		catch (Exception e)
		{
			throw new IOException("Error creating ViewBundle resource for " + FilenameUtils.getName(viewName) + " " + e.getMessage());
		}
	}

	/*
		 Save one resource to generated images.
	 */
	protected void saveFile(InputStream entryInputStream, File image)
			throws IOException
	{
		image.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(image))
		{
			CJIoUtils.streamCopy(entryInputStream, out);
		}
	}

	/**
	 * Only the file name of the given path is used for the lookup.
	 */
	public String getImagePath(String path)
	{
		return CJIO.urlPath(forcedImages.get(FilenameUtils.getName(path)));
	}

}
