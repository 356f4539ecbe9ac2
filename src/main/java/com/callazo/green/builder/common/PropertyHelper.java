package com.callazo.green.builder.common;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.filechooser.FileSystemView;

/**
 * Holds the shared, static ViewBuilder settings; properties stays null until
 * getViewBuilderResourcesLocation or loadViewbuilderProperties is first called.
 */
public class PropertyHelper {

    private static final int DEFAULT_SCREEN_DPI = 96;

    public static Properties properties = null;
    private static boolean viewbuilderPropertiesLoaded = false;
    private static String rootLocation = "";

    /**
     * Loads viewbuilder.properties at most once into the shared properties, which fall back to
     * the JVM system properties as in getViewBuilderResourcesLocation.
     */
    public static void loadViewbuilderProperties() throws IOException {
        if (viewbuilderPropertiesLoaded) return; //Already loaded
        if (properties == null) {
            properties = System.getProperties();
        }

        //----- Load the viewbuilder.properties file from the root location

        if (rootLocation == null || rootLocation.length() == 0) {
            setRootLocation();
        }
        String viewbuilderPropertiesPath = rootLocation + File.separator + "viewbuilder.properties";
        File viewbuilderPropertiesFile = new File(viewbuilderPropertiesPath);
        // A missing file is not an error; the flag is still set, so later calls will not retry.
        if (viewbuilderPropertiesFile.exists()) {
            try (FileInputStream inFile = new FileInputStream(viewbuilderPropertiesFile)) {
                properties.load(inFile);
            } catch (IOException ex) {
                throw ex;
            }
        }

        viewbuilderPropertiesLoaded = true;
    }

    /**
     * Gets the build number of this product.
     *
     * @return the build number
     */
    public static String getBuildNumber() {
        return CJProduct.getSystemViewVersion();
    }

    /**
     * Gets the build description of this product.
     *
     * @return the build description
     */
    public static String getBuildDescription() {
        return CJProduct.getBuildDescription();
    }

    /**
     * Gets the location of the ViewBuilder resources directory. If the resource.path property
     * is set use that location instead of the default.
     *
     * @return the ViewBuilder resources directory, relative to the root location.
     */


    public static String getViewBuilderResourcesLocation() {
        // Falls back to the JVM system properties, so values loaded later by
        // loadViewbuilderProperties are added to the system properties themselves.
        if (properties == null) {
            properties = System.getProperties();
        }

        if (rootLocation == null || rootLocation.length() == 0) {
            setRootLocation();
        }
        // Determine the location of the resources
        String resourcePath = properties.getProperty("resource.path");
        if (resourcePath == null) {
            resourcePath = BuilderConstants.DEFAULT_RESOURCE_DIRECTORY;
        } else {
            // Paths in the property use forward slashes; for example "a/b" becomes "a\b" on
            // Windows.
            resourcePath = resourcePath.replace("/", File.separator);
        }
        return rootLocation + File.separator + resourcePath;
    }

    /**
     * Gets a File object for the ViewBuilder resources directory.
     *
     * @return the ViewBuilder resources directory.
     */
    public static File getViewBuilderResources() {
        String resources = getViewBuilderResourcesLocation();
        return new File(resources);
    }

    /**
     * Gets the View Suite web root directory.
     *
     * @return the View Suite Web root directory.
     */
    public static File getWebroot() {
        return CJProductDirectories.getWebrootDir();
    }

    /**
     * Returns 96 when properties is unset or screen.dpi is not an integer.
     */
    public static int getScreenDPI() {
        int dpi = DEFAULT_SCREEN_DPI;
        try {
            if (properties != null) {
                String screenDPI = properties.getProperty("screen.dpi", Integer.toString(DEFAULT_SCREEN_DPI));
                dpi = Integer.parseInt(screenDPI);
            }
        } catch (NumberFormatException e) {
            // Just return the default value
        }
        return dpi;
    }


    /**
     * Gets the working file directory. If the systems directory does not
     * exist a FileSystemView default directory will be used.
     *
     * @return the working directory
     */
    public static File getWorkingDirectory() {

        // Returns the systems directory only if it exists on disk.
        File systemsDir = CJProductDirectories.getSystemsDir();

        if (systemsDir.exists()) {
            return systemsDir;
        }

        return FileSystemView.getFileSystemView().getDefaultDirectory();
    }

    /**
     * Determines the root location from the root.dir property, falling back
     * to user.dir.
     *
     */
    private static void setRootLocation() {

        // root.dir may name another property holding the path, or be a path itself. A value with
        // no colon or backslash is looked up as a property name first; otherwise, or if that
        // lookup is empty, it is used as a file path, and user.dir is the last resort.
        String rootDir = properties.getProperty("root.dir");
        if (rootDir != null) {
            // Got the property.
            String root = "";

            // We need to be able to get here if the property wasn't an explicit file reference. We'll
            // assume if there was a colon or backslash in it that we should just create the file from it.
            if (rootDir.indexOf(':') == -1 && rootDir.indexOf('\\') == -1) {
                root = properties.getProperty(rootDir);
                // If this is null, it's ok, we'll use the rootDir value and try that...
            }

            if (root != null && root.length() != 0) {
                // The property names another property holding the directory path
                rootLocation = root;
            } else {
                // Could have just passed a well formed path...
                File rootFile = new File(rootDir);
                if (rootFile.exists()) {
                    rootLocation = rootFile.getAbsolutePath();
                } else {
                    // Resort to the user.dir
                    rootLocation = properties.getProperty("user.dir");
                }
            }
        } else {
            // Fall back to the user.dir
            rootLocation = properties.getProperty("user.dir");
        }
    }

}
