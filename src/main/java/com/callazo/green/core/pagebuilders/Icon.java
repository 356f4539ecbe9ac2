/*
 * Works out the image URL shown for a node and maintains the alternate icon files those URLs point
 * at. getIconUrl follows a type-3 node to its target and applies the feature switches. It then
 * uses the node's ALT_ICON attribute, or else a per-type icon under /defs/ui/graphics/nodeicon,
 * with an ng_ variant chosen from the driver definition name. checkForDefaultIcons copies default
 * and custom alternate icons into a generated directory under the system directory, and
 * getAltIconUrl builds URLs from that directory.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.ErrorManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Icon
{
    // Alt icon names with this prefix are used directly as the icon url
    public static final String ADDONURL = "addonurl:";

    public static final String GENERIC_GIF = "generic.gif";
    public static final String GENERIC_CR_GIF = "generic_cr.gif";

    public static String BLANK = "/_common/lvl5/skin/graphics/type/blank.gif";
    public static String DEFAULT = "/_common/lvl5/skin/graphics/type/unknown.gif";

    private static String DEFAULT_EQU_PREFIX = "/_common/lvl5/skin/graphics/type/";
    private static String DEFAULT_EQU = "equipment.gif";
    private static String DEFAULT_EQU_CR_BACNET = "equipment_cr.gif";
    private static String DEFAULT_EQU_CR_CCN = "equipment_cr_ccn.gif";

    private static final File DEFAULT_ALT_DIR = new File("webroot/_common/lvl5/skin/graphics/type/alt");
    /**
     * The list is read once, when the class loads; it is null if the directory is missing, and no
     * icon then counts as a default icon.
     */
    private static final File[] DEFAULT_ALT_FILES = DEFAULT_ALT_DIR.listFiles();

    private static String CCN_SITE = "/_common/lvl5/skin/graphics/type/site_ccn.gif";

    private static final CJTrace trace = new CJTrace(Icon.class);

    private Icon() {}

    /**
     * Checks run in a fixed order and the first that applies wins: a missing target gives DEFAULT,
     * a disabled feature gives BLANK, a CCN site gives CCN_SITE, and generic equipment icons give
     * a type-graphics path. After those come the ALT_ICON attribute and finally the per-type
     * lookup.
     */
    public static String getIconUrl(CoreNode node)
    {
        if (node.getNodeType() == 3)
        {
            try
            {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch (CoreNotFoundException e)
            {
                return DEFAULT;
            }
        }

        // With area icons switched off, node types 5 and 9 get the blank image; the equipment-icon
        // switch does the same for nodes in category 2105344.
        if (!Feature.AreaIcons.isSupported() && (node.getNodeType() == 5 || node.getNodeType() == 9))
            return BLANK;

        if (!Feature.EquipmentIcons.isSupported() && node.isInCategory(2105344))
            return BLANK;

        // Because of the else, a type-105 node never takes the generic equipment branch, and one
        // that is not a CCN site goes on to the ALT_ICON check.
        if (node.getNodeType() == 105)
        {
            if (isCcnSite(node))
            	return CCN_SITE;
        }
		else if (Feature.GenericEquipmentIcons.isSupported() && node.isInCategory(2105344))
        	{
            	return DEFAULT_EQU_PREFIX + getGenericIconName((CoreEquipmentNode) node);
        	}

        String iconPath = node.getAttribute(CoreNode.ALT_ICON);
        if (iconPath == null)
        	{
            	return getIconUrlHelper(node);
        	}
          
        // An equipment node whose alt icon is exactly "generic.gif" gets the generic name instead
        // of the alt file; with CR icons on and a non-CR node this gives DEFAULT_EQU_PREFIX +
        // "equipment_cr.gif".
        if (  node.isInCategory(2105344) && GENERIC_GIF.equals(iconPath))
        {
            return DEFAULT_EQU_PREFIX + getGenericIconName((CoreEquipmentNode) node);
        }
        return getAltIconUrl(node.getAttribute(CoreNode.ALT_ICON));
    }

    /**
     * Returns equipment.gif when CR icons are off. When they are on, it returns
     * equipment_cr_ccn.gif for CR equipment and equipment_cr.gif otherwise, including when the CR
     * check throws.
     */
    public static String getGenericIconName(CoreEquipmentNode node)
    {
        if (Feature.CrIcons.isSupported())
        {
        	try
        	{
        		if (node.isCREquipment())
        		{
            		return DEFAULT_EQU_CR_CCN;
        		}
        	}
        	catch (CJException e)
        	{
        		// lets not fail just because we can't get isCREquipment
        	}
            return DEFAULT_EQU_CR_BACNET;
        }
    	else
    		return DEFAULT_EQU;
    }

    /**
     * A site counts as CCN when it has a child of type 599; getChildByType reports absence by
     * throwing CoreNotFoundException.
     */
    private static boolean isCcnSite(CoreNode siteNode)
    {
        try
        {
            siteNode.getChildByType((short) 599);
            return true;
        }
        catch (CoreNotFoundException ignored)
        {
            return false;
        }
    }

    /**
     * Builds the definition path from the lower-cased type name and returns that node's URL
     * attribute. For example, a type named "Abc" gives /defs/ui/graphics/nodeicon/abc_lvl5, or
     * ng_abc_lvl5 with a next-gen driver. A failed lookup falls back to none_lvl5, then to
     * DEFAULT.
     */
    private static String getIconUrlHelper(CoreNode node)
	{
		short nodeType = node.getNodeType();

		if (nodeType == 0) return DEFAULT;

		String nodeTypeString = NodeType.toString(nodeType);
		String typeString = nodeTypeString.toLowerCase();
		if (hasNgIcon(node))
			typeString = "ng_" + typeString;
		String iconPath = "/defs/ui/graphics/nodeicon/" + typeString + "_lvl5";
		CoreDataSession session = node.getSession();

		try
		{
			return session.getRoot().evalToNode(iconPath).getAttribute(CoreNode.URL);
		}
		catch (CoreExpressionException e)
		{
			if (trace.general)
				trace.error("Icon for standard node type " + nodeTypeString + " not found - using default");
			try
			{
				return session.getRoot().evalToNode("/defs/ui/graphics/nodeicon/none_lvl5").getAttribute(CoreNode.URL);
			}
			catch (CoreExpressionException e2)
			{
				if (trace.general)
					trace.error("Default node type icon not found.");
				return DEFAULT;
			}
		}
	}

	/**
	 * Only types in a category accepted by isNextGenCompatible are examined, and the driver
	 * definition name prefix then decides per group of types. A type outside the switch groups, or
	 * a node whose driver info cannot be built, gives false.
	 */
	private static boolean hasNgIcon(CoreNode node)
	{
		short nodeType = node.getNodeType();
		if (!isNextGenCompatible(nodeType))
			return false;

		try
		{
			DriverInfo driverInfo = DriverInfo.create(node);
			String definitionName = driverInfo.getDefinitionName();
			switch(nodeType)
			{
                case 207 :
                case 253 :
                case 302 :
                case 306 :
                case 603 :
                	return definitionName.startsWith("drv_gen5");
                case 231 :
                case 233 :
                case 305 :
                case 601 :
					return definitionName.startsWith("drv_fwex")
							|| definitionName.startsWith("drv_gen5");
				case 204 :
				case 301 :
				case 602 :
					return definitionName.startsWith("drv_fwex")
							|| definitionName.startsWith("drv_ofvi")
							|| definitionName.startsWith("drv_gen5");
			}
		}
		catch (CoreNotFoundException e)
		{
			if (trace.general)
				trace.error("Could not create driver info from node.", e);
		}
		return false;
	}

	private static boolean isNextGenCompatible(short nodeType)
	{
		return NodeType.isInCategory(nodeType, 4096) ||
				NodeType.isInCategory(nodeType, 1048576) ||
				NodeType.isInCategory(nodeType, 8192);
	}

	public static File[] getDefaultAltIcons()
	{
		return DEFAULT_ALT_FILES;
	}

	/**
	 * Lists the directory again on every call; returns null when it does not exist.
	 */
	public static File[] getCustomAltIcons()
	{
		File[] returnList = null;
		File customAltDir = new File("extras/equipmenticons");
		if (customAltDir.exists())
			returnList = customAltDir.listFiles();
		return returnList;
	}

	public static File getAltIconFile(String iconName)
	{
		return getGeneratedAltIconFile(iconName);
	}

	/**
	 * Creates the parent directories as a side effect, so even hasAltIconFile makes
	 * generated/icons under the system directory.
	 */
	private static File getGeneratedAltIconFile(String iconName)
	{
		File altIconFile = new File(Core.getSystemDirectory(), "generated" + File.separator + "icons" + File.separator + iconName);
		altIconFile.getParentFile().mkdirs();
		return altIconFile;
	}

	public static boolean hasAltIconFile(String iconName)
	{
		return getGeneratedAltIconFile(iconName).exists();
	}

	/**
	 * Replaces any earlier generated file of that name. For a default icon name the passed image
	 * is ignored, and the matching webroot file is re-read and written as gif. Other names must
	 * end in png, gif or jpg in any case, and that extension picks the ImageIO format; "pump.jpg"
	 * gives "jpg", while "pump" yields the whole name and is rejected. IO failures are logged with
	 * code 3000, not thrown.
	 */
	public static void createAltIconFile(String name, BufferedImage image)
	{
		File altIconFile = getGeneratedAltIconFile(name);
		try
		{
			if (altIconFile.exists())
				altIconFile.delete();
			else
				altIconFile.createNewFile();

			String ext = "png";
			if (isDefaultIcon(name))
			{
				File defaultAltFile = null;

				ext = "gif";
				for (int i = 0; i < DEFAULT_ALT_FILES.length; i++)
				{
					defaultAltFile = DEFAULT_ALT_FILES[i];
					if (defaultAltFile.getName().equals(name))
						break;
				}
				if (defaultAltFile != null)
					image = ImageIO.read(defaultAltFile);
			}
			else
			{
				int index = name.lastIndexOf(".");
				ext = name.substring(index + 1);
				if (!"png".equalsIgnoreCase(ext) && !"gif".equalsIgnoreCase(ext) && !"jpg".equalsIgnoreCase(ext))
					throw new IOException("invalid extension on icon file named \"" + name + "\"");
			}
			ImageIO.write(image, ext, altIconFile);
		}
		catch (IOException e)
		{
			ErrorManager.logError(3000, "Could not create alt icon file named \"" + name + "\": " + e.getMessage());
		}
	}

	/**
	 * Exact, case-sensitive file name match; false when the default directory was missing.
	 */
	public static boolean isDefaultIcon(String iconName)
	{
		for (int i = 0; DEFAULT_ALT_FILES != null && i < DEFAULT_ALT_FILES.length; i++)
		{
			File defaultAltFile = DEFAULT_ALT_FILES[i];
			if (defaultAltFile.getName().equals(iconName))
				return true;
		}

		return false;
	}

	/**
	 * Rescans the custom directory on each call and keeps scanning after a match without changing
	 * the result.
	 */
	public static boolean isCustomIcon(String iconName)
	{
		boolean retVal = false;
		File [] customIconsList = getCustomAltIcons();
		if (customIconsList != null)
		{
			for (int i = 0; i < customIconsList.length; i++)
			{
				File altFile = customIconsList[i];
				if (altFile.getName().equals(iconName))
					retVal = true;
			}

		}
		return retVal;
	}

	/**
	 * iconName must not be null. A name with the addonurl: prefix is returned without it, so
	 * "addonurl:/img/a.png" gives "/img/a.png". Any other name maps to its file in the generated
	 * directory, turned into a URL through a portable path.
	 */
	public static String getAltIconUrl(String iconName)
	{
		if (iconName.startsWith(ADDONURL))
			return iconName.substring(ADDONURL.length());
		else
		{
			File iconFile = getAltIconFile(iconName);
			return PlatformUtility.getUrlFromPortablePath(PlatformUtility.makePortablePath(iconFile));
		}
	}

	public static String getDefaultIconUrl()
	{
		return DEFAULT;
	}

	/**
	 * Default icons are copied before custom ones, so a custom icon sharing a default icon's name
	 * is skipped because its generated file already exists.
	 */
	public static void checkForDefaultIcons()
	{
		// Copies default and custom alt icons that are not yet in the generated icons directory
		File[] defaultIconsList = Icon.getDefaultAltIcons();
		if (defaultIconsList != null)
		{
			for (int i = 0; i < defaultIconsList.length; i++)
			{
				File iconFile = defaultIconsList[i];
				if (iconFile != null)
				{
					copyAltIconFile(iconFile);				
				}
			}
		}
		File[] customIconsList = Icon.getCustomAltIcons();
		if (customIconsList != null)
		{
			for (int i = 0; i < customIconsList.length; i++)
			{
				File iconFile = customIconsList[i];
				if (iconFile != null)
				{
					copyAltIconFile(iconFile);				
				}
			}
		}
	}
	
	private static void copyAltIconFile(File altFile)
	{
        String name = altFile.getName();
        // The test looks for "png" or "gif" anywhere in the name, not only as the extension.
        // Existing generated files are left alone, and files that fail to read are skipped
        // silently.
        if (name.lastIndexOf("png") >= 0 || name.lastIndexOf("gif") >= 0)
        {
            if (!Icon.hasAltIconFile(name))
            {
                try
                {
                	BufferedImage image = ImageIO.read(altFile);
                    Icon.createAltIconFile(name, image);
                }
                catch (IOException ignored)
                {
                }
            }
        }
	}
}
