/*
 * Holds the equipment builder's fixed folders as File objects built once, when the class loads,
 * from the product base and resources directories. The getters return those same objects, except
 * getDeployedResourcesDirectory, which asks CJProductDirectories on every call.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;

public class EquipmentBuilderDirectory
{
    private static File sals_directory                       = new File(CJProductDirectories.getBaseDir(), "sals");
    /**
     * Must be declared before images_directory and stylesheet_directory; if it were still null
     * when they are built, new File(null, "images") would give the relative path "images".
     */
    private static File deployed_equipmentbuilder_resources_directory = new File(getDeployedResourcesDirectory(), "equipmentbuilder");
    private static File development_resources_directory               = new File(CJProductDirectories.getBaseDir(),
                                                                                "development" + File.separator + "equipmentbuilder");
    private static File test_resources_directory                      = new File(CJProductDirectories.getBaseDir(),
                                                                                "tests" + File.separator + "equipmentbuilder");
    private static File  images_directory                   = new File(
            deployed_equipmentbuilder_resources_directory,
            "images");
    private static File  stylesheet_directory               = new File(
            deployed_equipmentbuilder_resources_directory,
            "xslt");
    /**
     * Lives under the development folder, not the deployed resources used for images and
     * stylesheets.
     */
    private static File  xml_directory                      = new File(development_resources_directory, "xml");

    public static File getSalsDirectory()
    {
        return sals_directory;
    }

    public static File getDeployedResourcesDirectory()
    {
        return CJProductDirectories.getResourcesDir();
    }

    public static File getTestResourcesDirectory()
    {
        return test_resources_directory;
    }

    public static File getImagesDirectory()
    {
        return images_directory;
    }

    public static File getStylesheetDirectory()
    {
        return stylesheet_directory;
    }

    public static File getXmlDirectory()
    {
        return xml_directory;
    }
}
