/*
 * Builds a list of application icon images for a given name prefix, looked up through a class
 * loader over the branding jar under the product base directory. The constructor first loads the
 * 16 and 32 pixel defaults (named with "_d_") into the list, then, if the jar exists, loads
 * branded icons from its "icons/" folder for every size. Branded 16 and 32 pixel images overwrite
 * the defaults in slots 0 and 1, and larger sizes are appended. getIcons hands back the resulting
 * list.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.CJProductDirectories;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ApplicationIconUtility {

	/**
	 * Sizes tried by loadIcons; only 16 and 32 have defaults, so only those two overwrite slots
	 * instead of appending.
	 */
	private final static int[] DIMENSION_VALUES = new int[] {16, 32, 48, 96, 128, 256, 512};
	
	private static final String APPLICATION_BASE_DIRECTORY = CJProductDirectories.getBaseDir() + "/";
	
	private static final String RELATIVE_JAR_PATH = "bin/lib/";
	
	private static final String RESOURCES_JAR_NAME = "branding.jar";
	
	/**
	 * Resolved once when the class loads, from the product base directory plus
	 * "bin/lib/branding.jar".
	 */
	private static final String RESOURCES_JAR_PATH = APPLICATION_BASE_DIRECTORY + RELATIVE_JAR_PATH + RESOURCES_JAR_NAME;
	
	private static final String ICON_IMAGE_NAME_SEPARATOR = "_";
	private static final String DEFAULT_ICON_IMAGE_NAME_SEPARATOR = "_d_";
	
	private static final String IMAGE_FILE_EXTENSION = ".png";
	
	private static final String ICON_IMAGES_DIRECTORY = "icons/";
	
	private List<Image> iconImages =  new ArrayList<Image>();
	
	public ApplicationIconUtility(final String imagesPrefix) {
		initialize(imagesPrefix);
	}
	
	private void initialize(final String imagesPrefix) {
		
		URLClassLoader urlClassLoader;
		
		URL resourcesJarUrl = getResourcesJarURL(RESOURCES_JAR_PATH);
		
		if (resourcesJarUrl != null) {
			urlClassLoader = URLClassLoader.newInstance(new URL[] {resourcesJarUrl});
		}
		else {
			// Without the jar an empty loader is still built, so the default icons are looked up
			// through its parent class loader alone.
			urlClassLoader = URLClassLoader.newInstance(new URL[] {});
		}
		
		// Defaults must come first: loadIcons assumes index 0 holds the 16 pixel entry and index 1
		// the 32 pixel entry.
		loadDefaultIcons(imagesPrefix, urlClassLoader);
		
		if (resourcesJarUrl != null) {
			boolean foundAnIcon = loadIcons(imagesPrefix, urlClassLoader);
			if (!foundAnIcon) {
				System.out.println(getClass().getName() + ".initialize() No images found in " + resourcesJarUrl + " file");
			}
		}
		else {
			System.out.println(getClass().getName() + ".initialize() Could not find " + RESOURCES_JAR_PATH + " file");
		}
	}
	
	private URL getResourcesJarURL(final String resourcesJarName) {
		
		URL resourcesJarUrl = null; 
		
		try {
			File jarFile = new File(resourcesJarName);
		
			if (jarFile.exists())
				resourcesJarUrl = jarFile.toURI().toURL();
		}catch (MalformedURLException e) {
			System.out.println(getClass().getName() + ".getResourcesJarURL() Invalid file URL: " + resourcesJarName);
		}
		return resourcesJarUrl;
	}
	
	private boolean loadIcons(final String imagesPrefix, final URLClassLoader urlClassLoader) {
		
		for (int dimensionValue : DIMENSION_VALUES) {
			// For prefix "app" and size 48 this builds "icons/app_48x48.png"; a missing resource
			// yields null, which keeps the default for 16 and 32 but is appended for larger sizes.
			String imageFileName = ICON_IMAGES_DIRECTORY + imagesPrefix + ICON_IMAGE_NAME_SEPARATOR + dimensionValue + "x" + dimensionValue + IMAGE_FILE_EXTENSION;
			try {
				Image iconImage = getIconImage(imageFileName, urlClassLoader);
				// the 16 and 32 pixel slots already hold the default icons, replace them when branded ones exist
				if (dimensionValue == 16) {
					if (iconImage != null)
						iconImages.set(0, iconImage);
				}
				else if (dimensionValue == 32) {
					if (iconImage != null)
						iconImages.set(1, iconImage);
				}
				else
 					iconImages.add(iconImage);
			}
			catch (IOException ioe) {
				continue;
			}
		}
		
		// The list already holds what loadDefaultIcons added, so this is false only when both
		// default reads threw an IOException.
		return (!iconImages.isEmpty());
	}
	
	private void loadDefaultIcons(final String imagesPrefix, final URLClassLoader urlClassLoader) {
		
		loadDefaultIcon(imagesPrefix, urlClassLoader, 16);
		loadDefaultIcon(imagesPrefix, urlClassLoader, 32);
	}
	
	private void loadDefaultIcon(final String imagesPrefix, 
								 final URLClassLoader urlClassLoader, 
								 final int dimensionValue) {
		
		// For prefix "app" and 16 this builds "app_d_16x16.png" at the loader root; a missing
		// resource still appends null, and only an IOException leaves the list unchanged.
		String imageFileName = imagesPrefix + DEFAULT_ICON_IMAGE_NAME_SEPARATOR + dimensionValue + "x" + dimensionValue + IMAGE_FILE_EXTENSION;
		try {
			Image imageIcon = getIconImage(imageFileName, urlClassLoader);
			iconImages.add(imageIcon);
		}
		catch (IOException ioe) {
		}
	}
	
	private Image getIconImage(final String imageFileName, final URLClassLoader urlClassLoader) 
		throws IOException {
		
		Image imageIcon = null;
		
		// No resource gives null here rather than an exception.
		URL iconImageUrl = urlClassLoader.getResource(imageFileName);
		
		if (iconImageUrl != null) {
			imageIcon = ImageIO.read(iconImageUrl);
		}
		return imageIcon;
	}
	
	public List<Image> getIcons() {
		// Returns the internal list itself, so changes made through it affect this object.
		return iconImages;
	}
}
