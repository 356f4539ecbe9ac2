/*
 * Builds a list of equipment icons from an icon XML list on the classpath and, if one exists, a
 * second list in the product base directory's extras folder, loading each listed image with
 * ImageIO. getAvailableEquipmentIcons passes each XML URL to addEquipmentIconsFromXml, which walks
 * the ICON elements and hands each one to readSingleIcon. readSingleIcon checks the requires
 * attribute through doesSupportIcon, then opens the image from the classpath or from the extras
 * directory. Nothing is cached, so every call, including each getEquipmentIcon lookup, parses the
 * XML and reloads all images again.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.Nullable;

public class EquipmentIconUtility
{
    private static final String PATH_PREFIX = "/resources/icons/";

    private static final String EXTRA_PATH_PREFIX = "/extras/equipmenticons/";

    private static final String ICON_XML_FILE = "icons.xml";

    private static final String ICON_ELEMENT = "ICON";

    private static final String DISPLAY_NAME_ATTRIBUTE = "name";

    private static final String REQUIRES_ATTRIBUTE = "requires";


    /**
     * Pairs a loaded image with the trimmed element text as imageName, which is the key
     * getEquipmentIcon matches on, and the name attribute as displayName, which is null when the
     * attribute is absent.
     */
    public static class EquipmentIcon
    {
        private BufferedImage image;
        private String imageName;
        private String displayName;

        public EquipmentIcon(BufferedImage image, String imageName, String displayName)
        {
            this.image = image;
            this.imageName = imageName;
            this.displayName = displayName;
        }

        public String getImageName()
        {
            return imageName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public BufferedImage getImage()
        {
            return image;
        }
    }

    /**
     * Bundled icons are added before extras, so the list keeps that order. Any exception ends
     * loading but still returns the icons gathered so far: if the bundled XML fails to parse, the
     * extras list is never read.
     */
    public static List<EquipmentIcon> getAvailableEquipmentIcons()
    {
        List<EquipmentIcon> equipmentIcons = new ArrayList<EquipmentIcon>();

        try
        {
            String iconXMLPath = PATH_PREFIX + ICON_XML_FILE;
            // getResource yields null when the XML is not on the classpath, and
            // addEquipmentIconsFromXml then adds nothing.
            URL iconXMLURL = EquipmentIconUtility.class.getResource(iconXMLPath);
            addEquipmentIconsFromXml(equipmentIcons, iconXMLURL);

            // Additional icons may be installed in the product's extras directory
            File extraIconXMLFile = new File(CJProductDirectories.getBaseDir(), EXTRA_PATH_PREFIX + ICON_XML_FILE);
            if (extraIconXMLFile.exists())
            {
                // Extras images are resolved against this directory instead of the classpath
                // prefix.
                File pathPrefix = new File(CJProductDirectories.getBaseDir(), EXTRA_PATH_PREFIX);
                addEquipmentIconsFromXml(equipmentIcons, extraIconXMLFile.toURI().toURL(), pathPrefix);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return equipmentIcons;
    }

    private static void addEquipmentIconsFromXml(List<EquipmentIcon> equipmentIcons, URL iconXMLURL) throws JDOMException, IOException
    {
        addEquipmentIconsFromXml(equipmentIcons, iconXMLURL, null);
    }

    /**
     * A null directory means images are read as classpath resources under PATH_PREFIX, otherwise
     * as files inside directory. Only direct children of the root element named ICON are read.
     */
    private static void addEquipmentIconsFromXml(List<EquipmentIcon> equipmentIcons, URL iconXMLURL, @Nullable File directory) throws JDOMException, IOException
    {
        if (iconXMLURL != null)
        {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(iconXMLURL);

            for (Iterator iterator = document.getRootElement().getChildren(ICON_ELEMENT).iterator(); iterator.hasNext();)
            {
                Element iconElement = (Element) iterator.next();
                readSingleIcon(iconElement, equipmentIcons, directory);
            }
        }
    }

    private static void readSingleIcon(Element iconElement, List<EquipmentIcon> equipmentIcons, File extraDirectory)
    {
        // Elements whose requirement is not met are skipped without any message.
        if (!doesSupportIcon(iconElement))
        {
            return;
        }

        String displayName = iconElement.getAttributeValue(DISPLAY_NAME_ATTRIBUTE);
        String imageName = iconElement.getText();
        imageName = imageName.trim();
        // path names the classpath resource, and the not-found message below prints it even when
        // the lookup was in the extras directory.
        String path = PATH_PREFIX + imageName;

        File imageFile = null;
        if (extraDirectory != null)
        {
            imageFile = new File(extraDirectory, imageName);
        }

        InputStream inputStream = null;
        try
        {
            // A missing classpath resource gives null, while a missing file throws
            // FileNotFoundException; both end up as null here, so one check handles them.
            inputStream = extraDirectory == null ? EquipmentIconUtility.class.getResourceAsStream(path) : new FileInputStream(imageFile);
        }
        catch (FileNotFoundException e)
        {
            inputStream = null;
        }

        if (inputStream == null)
        {
            System.out.println("Cannot find '" + path + "'");
        }
        else
        {
            try
            {
                // ImageIO.read returns null when no reader recognizes the format, so an icon can
                // be added with a null image.
                BufferedImage image = ImageIO.read(inputStream);
                EquipmentIcon equipmentIcon = new EquipmentIcon(image, imageName, displayName);
                equipmentIcons.add(equipmentIcon);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed whether or not reading succeeded.
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * No requires attribute means the icon is always shown. A requirement that
     * CJProduct.hasFeature rejects with CJParameterException counts as unsupported.
     */
    private static boolean doesSupportIcon(Element iconElement)
    {
        String requirements = iconElement.getAttributeValue(REQUIRES_ATTRIBUTE);
        if (requirements == null)
        {
            return true;
        }

        try
        {
            return CJProduct.hasFeature(requirements);
        }
        catch (CJParameterException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or empty name returns null without loading anything. Matching is exact and
     * case-sensitive, and the first match wins, so asking for Pump.png misses an icon listed as
     * pump.png, and a bundled icon shadows an extras icon with the same name.
     */
    public static EquipmentIcon getEquipmentIcon(String name)
    {
        if (name == null || name.length() == 0)
        {
            return null;
        }

        List<EquipmentIcon> availableEquipmentIcons = getAvailableEquipmentIcons();
        for (Iterator<EquipmentIcon> iterator = availableEquipmentIcons.iterator(); iterator.hasNext();)
        {
            EquipmentIcon equipmentIcon = iterator.next();
            if (equipmentIcon.getImageName().equals(name))
            {
                return equipmentIcon;
            }
        }

        return null;
    }
}
