/*
 * Declares how the converter passes each file reference to a manager, as a path plus the element
 * that refers to it. It also declares how the gathered files are then written as entries of a zip
 * stream alongside the view.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.ConversionException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * Collects the files a converted page refers to and packs them with the view.
 */
public interface IResourceManager {

	void handle(String filePath, Element resourceReference) throws ConversionException;

	void addResourceFiles(ZipOutputStream out) throws IOException;

	String getResourceFileName(String fileName);

	File getFile(String path);

	boolean isSystemFile(File file);

	boolean isInCurrentDirectory(File file);

	PropertyResource retrievePropertyResource(String resource, Locale locale) throws ConversionException;
}
