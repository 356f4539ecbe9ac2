/*
 * Builds and serves a process-wide cache of Swing icons for the configuration UI, each keyed by a
 * string name and, for most, paired with a greyed-out twin stored under the same key plus a
 * disabled suffix. The first construction of an instance fills three static tables: general icons,
 * icons keyed by node type name, and icons chosen from a node's driver definition; later
 * constructions do nothing, and the static lookups return null until that first construction. Node
 * lookups go from the driver-based table to the node-type table and finally to the unknown icon.
 * Disabled twins come from a checkerboard transparency filter over the regular image.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.DriverInfo;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class ConfigIconContainer
{
	/**
	 * General icons keyed by the string constants below; loadNodeTypeIcons also puts the CCN_SITE
	 * entry here.
	 */
	private static Hashtable<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();
	/**
	 * Keyed by NodeType.toString of a short node type and filled only through addNodeImage.
	 */
	private static Hashtable<String, ImageIcon> nodeTypeIcons = new Hashtable<String, ImageIcon>();
	/**
	 * Holds only the six router, module and driver variants, so other names that
	 * getIconNameFromNode returns, such as EQUIPMENT or UNKNOWN, miss here and the caller falls
	 * through to the node-type table.
	 */
	private static Hashtable<String, ImageIcon> nodeIcons = new Hashtable<String, ImageIcon>();
	
	public static final String SITEBUILDER_ICON	= "SITEBUILDER"; 

	public static final String UNKNOWN_ICON	= "UNKNOWN";
	public static final String NOTATION_ICON = "NOTATION";

	public static final String ROUTER_ICON = "ROUTER";
	public static final String NG_ROUTER_ICON = "NG_ROUTER";
	public static final String MODULE_ICON = "MODULE";
	public static final String NG_MODULE_ICON = "NG_MODULE";
	public static final String DRIVER_ICON = "DRIVER";
	public static final String NG_DRIVER_ICON = "NG_DRIVER";
	public static final String EQUIPMENT_ICON = "EQUIPMENT";
	public static final String PHANTOMEQUIPMENT_ICON = "PHANTOMEQUIPMENT";

	public static final String EXPANDED_ICON = "EXPANDED";
	public static final String COLLAPSED_ICON = "COLLAPSED";

	public static final String ERROR_ICON = "ERROR";
	public static final String CAUTION_ICON = "CAUTION";
	public static final String NO_ERROR_ICON = "NO_ERROR";
	public static final String BUSY_ICON = "BUSY";
	public static final String NOT_BUSY_ICON = "NOT_BUSY";

	public static final String TOOLBAR_NEW = "TOOLBAR_NEW";
	public static final String TOOLBAR_OPEN = "TOOLBAR_OPEN";
	public static final String TOOLBAR_CLOSE = "TOOLBAR_CLOSE";
	public static final String TOOLBAR_SAVE = "TOOLBAR_SAVE";
	public static final String TOOLBAR_PRINT = "TOOLBAR_PRINT";
	public static final String TOOLBAR_IMPORT_CLIPPING = "TOOLBAR_IMPORT_CLIPPING";
	public static final String TOOLBAR_EXIT = "TOOLBAR_EXIT";
	public static final String TOOLBAR_CUT = "TOOLBAR_CUT";
	public static final String TOOLBAR_COPY = "TOOLBAR_COPY";
	public static final String TOOLBAR_PASTE = "TOOLBAR_PASTE";
	public static final String TOOLBAR_DELETE = "TOOLBAR_DELETE";
	public static final String TOOLBAR_MOVE_DOWN = "TOOLBAR_MOVE_DOWN";
	public static final String TOOLBAR_MOVE_UP = "TOOLBAR_MOVE_UP";
	public static final String TOOLBAR_EXPAND_BRANCH = "TOOLBAR_EXPAND_BRANCH";
	public static final String TOOLBAR_COLLAPSE_BRANCH = "TOOLBAR_COLLAPSE_BRANCH";
	public static final String TOOLBAR_RUN_MODE_VIEW = "TOOLBAR_RUN_MODE_VIEW";
	public static final String TOOLBAR_RUN_MODE_EDIT = "TOOLBAR_RUN_MODE_EDIT";
	public static final String TOOLBAR_REFERENCE_NAME_GO = "TOOLBAR_REFERENCE_NAME_GO";
	public static final String HELP_ICON = "HELP_ICON";
	public static final String ABOUT_ICON = "ABOUT_ICON";
	public static final String BLANK_ICON = "BLANK_ICON";
	public static final String VIEW_ATTACH = "VIEW_ATTACH";
	public static final String VIEW_REMOVE = "VIEW_REMOVE";
	public static final String VIEW_NEW = "VIEW_NEW";
	public static final String VIEW_REFRESH = "VIEW_REFRESH";
	public static final String VIEW_DOWNLOAD = "VIEW_DOWNLOAD";

	public static final String CCN_SITE = "CNN_SITE";

	/**
	 * Appended to a key to find its disabled twin, e.g. UNKNOWN becomes UNKNOWN_DISABLED.
	 */
	private static final String DISABLE_EXTENSION = "_DISABLED"; 
	
	/**
	 * Shared by all instances and set only in loadIcons, so only the first constructor call runs
	 * the three loaders.
	 */
	private static boolean isLoaded = false;

	public ConfigIconContainer()
	{
		if (!isLoaded)
		{
			loadIcons();
			loadNodeTypeIcons();
			loadNodeIcons();
		}
	}
	
	public static ImageIcon getIcon(final String key, final boolean isDisabled)
	{
		return getIcon(key, isDisabled, icons);
	}
	
	/**
	 * Tries the type's own entry, then, for types in category 64, the entry registered for type
	 * 506 (io_point.gif), then UNKNOWN from the general table. The int is cast to short, so only
	 * its low 16 bits form the key. Example: type 309 is loaded without a disabled twin, so a
	 * disabled request for it misses and ends at the 506 entry or at UNKNOWN_DISABLED.
	 */
	public static ImageIcon getNodeIcon(final int nodeType, final boolean isDisabled)
	{
		ImageIcon image = getIcon(NodeType.toString((short) nodeType), isDisabled, nodeTypeIcons);
		if (image == null)
		{
			if (NodeType.isInCategory((short) nodeType, 64))
			{
				image = getIcon(NodeType.toString((short) 506), isDisabled, nodeTypeIcons);	
			}
			if (image == null)
			{			
				image = getIcon(ConfigIconContainer.UNKNOWN_ICON, isDisabled);			
			}
		}
		return image;
	}

	/**
	 * When the driver-based name is UNKNOWN or EQUIPMENT, the nodeIcons lookup misses and the
	 * node-type lookup decides; for types 207 and 302 that gives equipment.gif.
	 */
	public static ImageIcon getNodeIcon(final CoreNode node, final boolean isDisabled)
	{
		ImageIcon icon = getIcon(getIconNameFromNode(node), isDisabled, nodeIcons);
		if (icon == null)
			icon = getNodeIcon(node.getNodeType(), isDisabled);

		return icon;
	}

	/**
	 * Returns null on a miss instead of a fallback, so each caller picks its own default. With
	 * isDisabled false, a null key makes Hashtable.get throw NullPointerException.
	 */
	protected static ImageIcon getIcon(final String key, final boolean isDisabled, Hashtable table)
	{
		String thisKey;
		if (!isDisabled)
			thisKey = key;
		else
			thisKey = key + DISABLE_EXTENSION;
		return (ImageIcon) table.get(thisKey);
	}

	protected static String getIconNameFromNode(CoreNode node)
	{
		try
		{
			short nodeType = node.getNodeType();
			// Types outside the three categories never reach DriverInfo and get UNKNOWN, which
			// getNodeIcon(CoreNode) then turns into a node-type lookup.
			if (!hasNgIcon(nodeType))
				return ConfigIconContainer.UNKNOWN_ICON;

			// DriverInfo.create may throw CoreNotFoundException, which is handled below; the
			// definition name picks between the regular and NG variants.
			DriverInfo driverInfo = DriverInfo.create(node);
			String definitionName = driverInfo.getDefinitionName();
            switch (nodeType)
			{
				case 204:
				case 301:
				case 602:
                    // Example: a 301 node whose definition name starts with drv_ofvi gets
                    // NG_MODULE, and a node with any other prefix gets MODULE.
                    if ((definitionName.startsWith("drv_fwex") || (definitionName.startsWith("drv_ofvi") || definitionName.startsWith("drv_gen5"))))
						return NG_MODULE_ICON;
					else
						return MODULE_ICON;
				case 207:
				case 302:
					return EQUIPMENT_ICON;
				case 231:
				case 233:
                case 305:
				case 601:
					// Router types accept two prefixes, one fewer than module types.
					if ((definitionName.startsWith("drv_fwex") || definitionName.startsWith("drv_gen5")))
						return NG_ROUTER_ICON;
					else
						return ROUTER_ICON;
				case 253:
				case 306:
				case 603:
					// Driver types accept only the drv_gen5 prefix.
					if ((definitionName.startsWith("drv_gen5")))
						return NG_DRIVER_ICON;
					else
						return DRIVER_ICON;
				// Types that are in the categories but not listed above also fall back to the
				// node-type table through UNKNOWN.
				default:
					return ConfigIconContainer.UNKNOWN_ICON;
			}
		}
		// no driver info for the node, so decide by its node type categories alone
		catch (CoreNotFoundException ex)
		{
            // Example: a type in category 8192 but not in 4194304 still maps to EQUIPMENT, and its
            // icon then comes from the node-type table.
            if (NodeType.isInCategory(node.getNodeType(), 8192) && !NodeType.isInCategory(node.getNodeType(), 4194304))
                return EQUIPMENT_ICON;
			else
				return UNKNOWN_ICON;
		}
	}

	// node type categories whose icon depends on the driver definition
	private static boolean hasNgIcon(short nodeType)
	{
		return NodeType.isInCategory(nodeType, 4096)
				|| NodeType.isInCategory(nodeType, 1048576)
				|| NodeType.isInCategory(nodeType, 8192);
	}

	private void loadIcons()
	{
		isLoaded = true;

		// Each entry here loads from the classpath. A missing resource is skipped without error,
		// leaving lookups for that key null. Only entries passing true as the third argument get a
		// disabled twin.
		addImage(SITEBUILDER_ICON, "/resources/general/sitebuilder32.png", false, true, icons);
		addImage(ERROR_ICON, "/resources/general/error.png", false, true, icons);
		addImage(NO_ERROR_ICON, "/resources/general/noerror.gif", false, true, icons);
		addImage(BUSY_ICON, "/resources/general/busy.gif", false, true, icons);
		addImage(NOT_BUSY_ICON, "/resources/general/notbusy.gif", false, true, icons);

		addImage(CAUTION_ICON, "/resources/general/caution.png", false, true, icons);
		addImage(NOTATION_ICON, "/resources/tree/notation.gif", true, true, icons);

		addImage(COLLAPSED_ICON, "/resources/tree/collapsed.gif", false, true, icons);
		addImage(EXPANDED_ICON, "/resources/tree/expanded.gif", false, true, icons);
		addImage(UNKNOWN_ICON, "/resources/tree/unknown.gif", true, true, icons);
		addImage(PHANTOMEQUIPMENT_ICON, "/resources/tree/phantomequipment.gif", true, true, icons);

		addImage(TOOLBAR_NEW, "/resources/toolbar/new.gif", false, true, icons);
		addImage(TOOLBAR_OPEN, "/resources/toolbar/open.gif", false, true, icons);
		addImage(TOOLBAR_CLOSE, "/resources/toolbar/close.gif", false, true, icons);
		addImage(TOOLBAR_PRINT, "/resources/toolbar/print.gif", false, true, icons);
		addImage(TOOLBAR_IMPORT_CLIPPING, "/resources/toolbar/importclipping.gif", false, true, icons);
		addImage(TOOLBAR_SAVE, "/resources/toolbar/save.gif", false, true, icons);
		addImage(TOOLBAR_EXIT, "/resources/toolbar/exit.gif", false, true, icons);
		addImage(TOOLBAR_CUT, "/resources/toolbar/cut.gif", false, true, icons);
		addImage(TOOLBAR_COPY, "/resources/toolbar/copy.gif", false, true, icons);
		addImage(TOOLBAR_PASTE, "/resources/toolbar/paste.gif", false, true, icons);
		addImage(TOOLBAR_DELETE, "/resources/toolbar/delete.gif", false, true, icons);
		addImage(TOOLBAR_MOVE_DOWN, "/resources/toolbar/movedown.gif", false, true, icons);
		addImage(TOOLBAR_MOVE_UP, "/resources/toolbar/moveup.gif", false, true, icons);
		    
		addImage(TOOLBAR_EXPAND_BRANCH, "/resources/toolbar/expandbranch.gif", false, true, icons);
		addImage(TOOLBAR_COLLAPSE_BRANCH, "/resources/toolbar/collapsetree.gif", false, true, icons);
		addImage(TOOLBAR_RUN_MODE_VIEW, "/resources/toolbar/viewmode.gif", false, true, icons);
		addImage(TOOLBAR_RUN_MODE_EDIT, "/resources/toolbar/editmode.gif", false, true, icons);
		addImage(TOOLBAR_REFERENCE_NAME_GO, "/resources/toolbar/go.gif", false, true, icons);

		addImage(HELP_ICON, "/resources/toolbar/help.gif", false, true, icons);
		addImage(ABOUT_ICON, "/resources/toolbar/about.gif", false, true, icons);
		addImage(BLANK_ICON, "/resources/toolbar/empty.gif", false, true, icons);

		addImage(VIEW_ATTACH, "/resources/views/Attach32x16.gif",true, true, icons);
		addImage(VIEW_REMOVE, "/resources/views/Remove32x16.gif",true, true, icons);
		addImage(VIEW_NEW,    "/resources/views/New16x16.gif",   true, true, icons);
		addImage(VIEW_REFRESH,"/resources/views/Refresh16x16.gif",true,true, icons);
		addImage(VIEW_DOWNLOAD,"/resources/views/download16x16.png",true,true,icons);
	}

	protected void loadNodeTypeIcons()
	{
		// Each node type may appear only once across all calls here. Registering a type twice
		// throws RuntimeException and aborts the constructor.
		addNodeImage(5, "/resources/tree/system.gif", true, true);
		addNodeImage(9, "/resources/tree/area.png", true, true);

		addNodeImage(68, "/resources/tree/jumpto_another_server.gif", true, true);
		addNodeImage(66, "/resources/tree/hstree.gif", true, true);
		addNodeImage(67, "/resources/tree/jumpto_another_server.gif", true, true);

		addNodeImage(new int[]{207, 302}, "/resources/tree/equipment.gif", true, true);

		// All these types share one ImageIcon instance and one disabled twin. Type 506 here is the
		// fallback that getNodeIcon(int) uses for category 64.
		int[] points = new int[]{
				211, 212, 214, 215, 270, 274, 277, 245, 246, 249, 247, 250, 248, 217, 218, 219, 251, 243, 244,
				242, 241, 257, 260, 264, 252, 258, 259, 261, 262, 263, 265, 266, 267, 283, 284, 290, 291, 292, 293,
				506};
		addNodeImage(points, "/resources/tree/io_point.gif", true, true);

		addNodeImage(new int[]{256, 269, 272, 280, 281, 282},
				"/resources/tree/pointgroup.gif", true, true);

		addNodeImage(new int[]{203, 310}, "/resources/tree/moduledefinition.gif", true, true);
		addNodeImage(new int[]{202, 300, 600}, "/resources/tree/network.gif", true, true);
		addNodeImage(new int[]{232, 234, 311}, "/resources/tree/routerdefinition.gif", true, true);
		addNodeImage(new int[]{235, 237}, "/resources/tree/half_router.gif", true, true);

		addNodeImage(105, "/resources/tree/site.gif", true, true);
		
		addNodeImage(new int[]{216, 213}, "/resources/tree/valuepoint.gif", true, true);

        addNodeImage(4, "/resources/tree/directory.gif", true, true);
		addNodeImage(new int[]{2, 71}, "/resources/tree/link.gif", true, true);
		addNodeImage(3, "/resources/tree/reference.gif", true, true);

		addNodeImage(27, "/resources/tree/block.gif", true, true);
		addNodeImage(28, "/resources/tree/blockdef.gif", true, true);
		addNodeImage(16, "/resources/tree/operator.gif", true, true);

		addNodeImage(37, "/resources/tree/node.gif", true, true);

		addNodeImage(268, "/resources/tree/event.gif", true, true);

		// Built from the product webroot at load time, so these icons depend on that directory
		// rather than on the classpath.
		String webGraphicsPath = CJProductDirectories.getWebrootDir().getAbsolutePath() + File.separator + "_common" + File.separator + "lvl5" +
				File.separator + "skin" + File.separator + "graphics" + File.separator + "type" +File.separator;
		// Entries loaded from the file system get no disabled twin, so disabled lookups for these
		// types fall back in getNodeIcon. The file branch of loadImage never returns null, so
		// these types are registered even when the file cannot be read.
		addNodeImage( 309, webGraphicsPath + "fire.gif", false, false);
		addNodeImage(new int[]{230, 342, 344, 343, 345},
				webGraphicsPath + "trend_log.gif", false, false);
		addNodeImage(31,webGraphicsPath + "groups.gif", false, false);
		addNodeImage(new int[]{341,229},webGraphicsPath + "schedule.gif", false, false);
		addNodeImage(new int[]{304,228},webGraphicsPath + "program.gif", false, false);
		addNodeImage(220, webGraphicsPath + "calendar.gif", false, false);
		addNodeImage(32,  webGraphicsPath + "config.gif", false, false);
		addNodeImage(40, webGraphicsPath + "graph.gif",false, false);
		
		// Goes into the general table, not nodeTypeIcons, keyed by the value of the CCN_SITE
		// constant.
		addImage(CCN_SITE, "/resources/tree/site_ccn.gif", true, true, icons);
	}

    protected void loadNodeIcons()
    {
        // Names must match those that getIconNameFromNode returns; all six get disabled twins.
        addImage(ROUTER_ICON, "/resources/tree/router.gif", true, true, nodeIcons);
        addImage(NG_ROUTER_ICON, "/resources/tree/ng_router.png", true, true, nodeIcons);
        addImage(MODULE_ICON, "/resources/tree/module.gif", true, true, nodeIcons);
        addImage(NG_MODULE_ICON, "/resources/tree/ng_module.png", true, true, nodeIcons);
        addImage(DRIVER_ICON, "/resources/tree/driver.gif", true, true, nodeIcons);
        addImage(NG_DRIVER_ICON, "/resources/tree/ng_driver.png", true, true, nodeIcons);
    }

    protected void addNodeImage(int nodeType, String imagePath, boolean createDisabledImage, boolean loadFromResource)
	{
        // Wraps the single type in a one-element array so both overloads share the same
        // registration rules.
        int[] nodeTypes = new int[1];
		nodeTypes[0] = nodeType;
		addNodeImage(nodeTypes, imagePath, createDisabledImage, loadFromResource);
	}

	protected void addNodeImage(int[] nodeTypes, String imagePath, boolean createDisabledImage, boolean loadFromResource)
	{
		// Loads the image once and maps that one instance to every listed type.
		ImageIcon regualrImage = loadImage(imagePath, loadFromResource);
		ImageIcon disabledImage = null;

		if (regualrImage == null)
			return;

		// The twin is made before the loop, so a failed load or a failed twin leaves no partial
		// entries for any listed type.
		if (createDisabledImage)
		{
			disabledImage = createDisabledNodeIcon(regualrImage.getImage());
			if (disabledImage == null)
				return;
		}

		for (int index = 0; index < nodeTypes.length; index++)
		{
			// This builds the same key that getNodeIcon(int) looks up, through NodeType.toString
			// on the short value.
			String iconName = NodeType.toString((short) nodeTypes[index]);
			if (nodeTypeIcons.get(iconName) != null)
				throw new RuntimeException("Duplicate image name found: " + iconName);
			else
				nodeTypeIcons.put(iconName, regualrImage);

			if (createDisabledImage)
			{
				if (nodeTypeIcons.get(iconName + DISABLE_EXTENSION) != null)
					throw new RuntimeException("Duplicate image name found: " + iconName + DISABLE_EXTENSION);
				else
					nodeTypeIcons.put(iconName + DISABLE_EXTENSION, disabledImage);
			}
		}
	}

	/**
	 * Applies the same rules as addNodeImage to one explicit name in a caller-chosen table. The
	 * disabled twin is stored before the regular image.
	 */
	protected void addImage(String iconName, String imagePath, boolean createDisabledImage, boolean loadFromResource, Hashtable iconTable)
	{
		ImageIcon regualrImage = loadImage(imagePath, loadFromResource);
		ImageIcon disabledImage = null;

		if (regualrImage == null)
			return;

		if (createDisabledImage)
		{
			disabledImage = createDisabledNodeIcon(regualrImage.getImage());

			if (disabledImage == null)
				return;

			if (iconTable.get(iconName + DISABLE_EXTENSION) != null)
				throw new RuntimeException("Duplicate image name found: " + iconName + DISABLE_EXTENSION);
			else
				iconTable.put(iconName + DISABLE_EXTENSION, disabledImage);
		}

		if (iconTable.get(iconName) != null)
			throw new RuntimeException("Duplicate image name found: " + iconName);
		else
			iconTable.put(iconName, regualrImage);

	}

	/**
	 * Classpath paths resolve through this class's getResource, so a leading slash means the
	 * classpath root. A missing resource gives null, and the caller then skips the icon.
	 */
	protected ImageIcon loadImage(String imagePath, boolean loadFromResource)
	{
		if (!loadFromResource)
		{
			return new ImageIcon(imagePath);
		}
		else
		{
			URL imageURL = getClass().getResource(imagePath);
			if (imageURL == null)
			{
				return null;
			}
			else
			{
				return new ImageIcon(imageURL);
			}
		}
	}
	
	/**
	 * Public so other UI code can grey out any image; it returns null only for a null image.
	 */
	public static ImageIcon createDisabledNodeIcon(final Image image)
	{
		if (image == null)
		{
			return null;
		}


		// clears the alpha of every other pixel in a checkerboard pattern
		ImageFilter filter = new RGBImageFilter()
		{
			public final int filterRGB(int x, int y, int rgb)
			{
				// Pixels where x+y is even lose their alpha and become transparent: for example,
				// opaque 0xFFFF0000 at (0,0) or (1,1) becomes 0x00FF0000. Pixels at (1,0) and
				// (0,1) pass through unchanged.
				if (y % 2 == 0)
				{
					if (x % 2 == 0)
						return rgb & 0xffffff;
					else
						return rgb;
				}
				else
				{
					if (x % 2 == 0)
						return rgb;
					else
						return rgb & 0xffffff;
				}
			}
		};

		// The filtered source wraps the original producer, so the regular image stays as it was
		// and both icons can be cached side by side.
		ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(ip));
	}
}
