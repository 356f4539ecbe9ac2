/*
 * Maps tree nodes to small Swing icons, each constant pairing an image file with the node type
 * codes it stands for. Every constant loads its image once, during class initialization, either
 * from the classpath under /resources/tree/ or from a file under the web root graphics folder. A
 * lookup first tries getIconException, which handles phantom equipment and picks driver-dependent
 * icons. If that gives nothing, it scans ICONS in order for the first constant whose sorted type
 * list contains the node type. ICON_UNKNOWN is the fallback when nothing matches.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.utility.DriverInfo;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class SystemIcon {

	/**
	 * Constructors pass this flag, or its negation, to choose between a classpath resource and a
	 * file under iconsPath.
	 */
	private static final Boolean LOAD_ICON_FROM_RESOURCES = Boolean.TRUE;

	/**
	 * This must be declared above the icon constants: static fields initialize top to bottom, and
	 * each constant's constructor reads this path at once, so a later declaration would still be
	 * null then. It ends with a separator so a bare file name can be appended.
	 */
	private static final String iconsPath =
			CJProductDirectories.getWebrootDir().getAbsolutePath() + File.separator +
					"_common" + File.separator +
					"lvl5" + File.separator +
					"skin" + File.separator +
					"graphics" + File.separator +
					"type" + File.separator;

	/**
	 * Has no node types and is not in ICONS, so it is only ever reached as the fallback.
	 */
	public static final SystemIcon ICON_UNKNOWN = new SystemIcon("unknown.gif", LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_AREA   = new SystemIcon("area.gif", new short[]{9});
	public static final SystemIcon ICON_SERVER_LINK   = new SystemIcon("jumpto_another_server.gif", new short[]{67, 68});
	public static final SystemIcon ICON_EQUIPMENT  = new SystemIcon("equipment.gif", new short[]{207, 302});
	public static final SystemIcon ICON_SYSTEM = new SystemIcon("system.gif", new short[]{5});
	public static final SystemIcon ICON_HIERARCHICAL_SERVER = new SystemIcon("hstree.gif", new short[]{66}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_ROOT = new SystemIcon("root.gif", new short[]{1});
	public static final SystemIcon ICON_DIR = new SystemIcon("dir.gif", new short[]{4, 39});
	public static final SystemIcon ICON_IO_POINT = new SystemIcon("io_point.gif",
		                                                             new short[]{211, 212, 214, 215, 245, 246, 249, 247, 250, 217, 218,
		                                                                         243, 244, 242, 241, 261, 267, 283, 284, 609, 610});

	public static final SystemIcon ICON_VALUE_POINT = new SystemIcon("value_point.gif",
		                                                                new short[]{216, 213, 219, 248, 251, 611, 612, 608, 619});

	public static final SystemIcon ICON_PROGRAM_GROUP =
			new SystemIcon("value_point.gif", new short[]{106});
	/**
	 * Shares its type codes with ICON_NG_MODULE. ICON_MODULE comes first in ICONS, so a plain type
	 * lookup returns it. The NG variant only comes from getIconException, and the router and
	 * driver pairs work the same way.
	 */
	public static final SystemIcon ICON_MODULE = new SystemIcon("module.gif", new short[]{204, 301, 602}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_NG_MODULE  = new SystemIcon("ng_module.png", new short[]{204, 301, 602}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_MODULE_DEFINITION = new SystemIcon("generic.gif", new short[]{203, 310, 606});
	public static final SystemIcon ICON_NETWORK = new SystemIcon("network.gif", new short[]{202, 300, 600});
	public static final SystemIcon ICON_ROUTER = new SystemIcon("router.gif",
		                                                            new short[]{231, 233, 305, 601});

	public static final SystemIcon ICON_NG_ROUTER = new SystemIcon("ng_router.png",
		new short[]{231, 233, 305, 601});
	public static final SystemIcon ICON_ROUTER_DEFINITION = new SystemIcon("generic.gif",
		                                                                       new short[]{232, 234, 311, 607});
	public static final SystemIcon ICON_HALF_ROUTER  = new SystemIcon("half_router.gif", new short[]{235, 237});
	public static final SystemIcon ICON_SITE  = new SystemIcon("site.gif", new short[]{105});
	public static final SystemIcon ICON_DIRECTORY  = new SystemIcon("dir.gif", new short[]{4});
	public static final SystemIcon ICON_DRIVER    = new SystemIcon("driver.gif", new short[]{253, 306, 603}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_NG_DRIVER = new SystemIcon("ng_driver.png", new short[]{253, 306, 603}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_LINK      = new SystemIcon("equipment.gif", new short[]{2});
	public static final SystemIcon ICON_REFERENCE = new SystemIcon("reference.gif", new short[]{3}, LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_BLOCK     = new SystemIcon("generic.gif", new short[]{27});
	public static final SystemIcon ICON_BLOCK_DEFINITION    = new SystemIcon("generic.gif", new short[]{28});
	public static final SystemIcon ICON_OPERATOR  = new SystemIcon("generic.gif", new short[]{16});
	public static final SystemIcon ICON_NODE      = new SystemIcon("generic.gif", new short[]{37});
	public static final SystemIcon ICON_EVENT      = new SystemIcon("event.gif", new short[]{268});
	public static final SystemIcon ICON_PROGRAM      = new SystemIcon("program.gif",new short[]{304, 265, 228});
	/**
	 * The type codes come from TrendCategory rather than a literal. The constructor sorts whatever
	 * array it is given in place.
	 */
	public static final SystemIcon ICON_TREND_LOG  = new SystemIcon("trend_log.gif",TrendCategory.ALL.getNodeTypes());
	public static final SystemIcon ICON_CALENDAR   = new SystemIcon("calendar.gif",new short[]{257, 220});
	public static final SystemIcon ICON_NOTIFICATION = new SystemIcon("notification.gif",new short[]{264, 227});
	public static final SystemIcon ICON_GROUPS       = new SystemIcon("groups.gif", new short[]{31, 108, 617});
	public static final SystemIcon ICON_PRINTER      = new SystemIcon("printer.gif", new short[]{35});//printer
	public static final SystemIcon ICON_GENERIC      = new SystemIcon("generic.gif", new short[]{210, 258, 260, 262, 263,
		                                                                             223, 221, 225, 226});
	public static final SystemIcon ICON_CONFIG    = new SystemIcon("config.gif", new short[]{259, 32});
	public static final SystemIcon ICON_GRAPH    = new SystemIcon("graph.gif", new short[]{40});
	public static final SystemIcon ICON_SCHEDULE    = new SystemIcon("schedule.gif", new short[]{20, 21, 22, 23, 24, 25, 26,
		                                                                             341, 266, 229, 615});
	public static final SystemIcon ICON_POINT_GROUP = new SystemIcon("point_group.gif",
		                                                                new short[]{29, 506, 256, 270, 274, 277, 269, 272, 280, 281, 282});
	public static final SystemIcon ICON_FIRE = new SystemIcon("fire.gif", new short[]{309, 616});
	/**
	 * The resource loader already prefixes /resources/tree/, so only the file name is given
	 * here.
	 */
	public static final SystemIcon ICON_COLLAPSED = new SystemIcon("collapsed.gif", LOAD_ICON_FROM_RESOURCES);
	public static final SystemIcon ICON_EXPANDED = new SystemIcon("expanded.gif", LOAD_ICON_FROM_RESOURCES);
	/**
	 * Has no node types and is not in ICONS, so only getIconException returns it.
	 */
	public static final SystemIcon ICON_PHANTOM_EQUIPMENT = new SystemIcon("phantomequipment.gif");
	public static final SystemIcon ICON_TABLES = new SystemIcon("/tables.gif",
		                                                                 new short[]{604});

	/**
	 * Searched front to back, and the first match wins. For example, type 4 is listed by both
	 * ICON_DIR and ICON_DIRECTORY, and lookup returns ICON_DIR. Constants left out of this array
	 * are never returned by type lookup.
	 */
	public static final SystemIcon[] ICONS = {
			ICON_AREA,
			ICON_SERVER_LINK,
			ICON_EQUIPMENT,
			ICON_SYSTEM,
			ICON_HIERARCHICAL_SERVER,
			ICON_ROOT,
			ICON_DIR,
			ICON_IO_POINT,
			ICON_MODULE,
			ICON_NG_MODULE,
			ICON_MODULE_DEFINITION,
			ICON_NETWORK,
			ICON_ROUTER,
			ICON_NG_ROUTER,
			ICON_ROUTER_DEFINITION,
			ICON_HALF_ROUTER,
			ICON_SITE,
			ICON_VALUE_POINT,
			ICON_PROGRAM_GROUP,
			ICON_DIRECTORY,
			ICON_DRIVER,
			ICON_NG_DRIVER,
			ICON_LINK,
			ICON_REFERENCE,
			ICON_BLOCK,
			ICON_BLOCK_DEFINITION,
			ICON_OPERATOR,
			ICON_NODE,
			ICON_EVENT,
			ICON_PROGRAM,
			ICON_TREND_LOG,
			ICON_CALENDAR,
			ICON_NOTIFICATION,
			ICON_GROUPS,
			ICON_PRINTER,
			ICON_GENERIC,
			ICON_CONFIG,
			ICON_GRAPH,
			ICON_SCHEDULE,
			ICON_POINT_GROUP,
			ICON_FIRE,
			ICON_TABLES
	};

	private String     iconResource;
	private Boolean loadIconFromResources;
	private ImageIcon  theIcon;
	/**
	 * Kept in ascending order by the constructor, because isForNodeType relies on binary search.
	 */
	private short[]    nodeTypes = new short[0];

	/**
	 * The shorter constructors fill in the defaults: no node types and file loading, unless told
	 * otherwise.
	 */
	private SystemIcon(String iconResource) {
		this(iconResource, !LOAD_ICON_FROM_RESOURCES);
	}

	private SystemIcon(String iconResource, Boolean loadIconFromResources) {
		this(iconResource, new short[0], loadIconFromResources);
	}

	private SystemIcon(String iconResource, short[] nodeTypes) {
		this(iconResource, nodeTypes, !LOAD_ICON_FROM_RESOURCES);
	}

	/**
	 * The image is loaded eagerly here. For a resource icon whose file is missing on the
	 * classpath, theIcon stays null for the life of the constant.
	 */
	private SystemIcon(String iconResource, short[] nodeTypes, Boolean loadIconFromResources) {
		this.iconResource = iconResource;
		this.loadIconFromResources = loadIconFromResources;
		this.theIcon = loadImage();

		// Sorting must happen before any lookup, because Arrays.binarySearch gives undefined
		// results on unsorted input.
		Arrays.sort(nodeTypes);
		this.nodeTypes = nodeTypes;
	}

	/**
	 * A non-null result from getIconException overrides the type table. Null means no special case
	 * applies, so the lookup falls back to ICONS by node type.
	 */
	public static ImageIcon getIconForNodeType(CoreNode coreNode) {
		ImageIcon nodesIcon = getIconException(coreNode);
		if (nodesIcon == null) {
			short nodeType = coreNode.getNodeType();
			nodesIcon = getIconForNodeType(Short.valueOf(nodeType));
		}
		return nodesIcon;
	}

	/**
	 * A null or unmatched type yields the unknown icon.
	 */
	public static ImageIcon getIconForNodeType(Short nodeType) {
		if (nodeType != null) {
			for (int index = 0; index < ICONS.length; index++) {
				if (isForNodeType(ICONS[index], nodeType)) {
					return ICONS[index].getIcon();
				}
			}
		}
		return ICON_UNKNOWN.getIcon();
	}

	/**
	 * Returns null whenever the caller should use the ordinary type table instead.
	 */
	private static ImageIcon getIconException(CoreNode coreNode) {
		short nodeType = coreNode.getNodeType();
		// A node in category 8192 is cast to CoreEquipmentNode, so any node in that category must
		// be one, or a ClassCastException is thrown.
		if (NodeType.isInCategory(nodeType, 8192) && ((CoreEquipmentNode)coreNode).isPhantom()) {
			return ICON_PHANTOM_EQUIPMENT.getIcon();
		}
		else if (!hasNgIcon(nodeType)) {
			return null;
		}
		else {
			try {
				// DriverInfo.create can throw CoreNotFoundException, which is handled in the catch
				// below.
				DriverInfo driverInfo = DriverInfo.create(coreNode);
				String definitionName = driverInfo.getDefinitionName();

				switch (nodeType) {
					case 207:
					case 302:
						return ICON_EQUIPMENT.getIcon();
					case 204:
					case 301:
					case 602:
						// The prefixes differ per family. A module with definition "drv_ofvi…"
						// gets the NG module icon, while a router type such as 231 with the same
						// prefix gets the plain router icon. Drivers switch only on "drv_gen5".
						if (definitionName.startsWith("drv_fwex") || definitionName.startsWith("drv_ofvi") || definitionName.startsWith("drv_gen5")) {
							return ICON_NG_MODULE.getIcon();
						}
						else {
							return ICON_MODULE.getIcon();
						}
					case 231:
					case 233:
					case 305:
					case 601:
						if (definitionName.startsWith("drv_fwex") || definitionName.startsWith("drv_gen5")) {
							return ICON_NG_ROUTER.getIcon();
						}
						else {
							return ICON_ROUTER.getIcon();
						}
					case 253:
					case 306:
					case 603:
						if (definitionName.startsWith("drv_gen5")) {
							return ICON_NG_DRIVER.getIcon();
						}
						else {
							return ICON_DRIVER.getIcon();
						}
					// Any other type in these categories returns null, so the normal table lookup
					// decides.
					default:
						return null;
				}
			}
			catch (CoreNotFoundException e) {
				// Without driver info, nodes in category 8192 but not in 4194304 get the equipment
				// icon. Everything else falls back to the type table.
				if (NodeType.isInCategory(coreNode.getNodeType(), 8192) && !NodeType.isInCategory(coreNode.getNodeType(), 4194304)) {
					return ICON_EQUIPMENT.getIcon();
				}
				else {
					return null;
				}
			}
		}
	}

	private static boolean hasNgIcon(short nodeType) {
		// The category codes are used as they stand. A match on any of the three sends the node
		// through the driver-based lookup.
		return NodeType.isInCategory(nodeType, 4096) || NodeType.isInCategory(nodeType, 1048576) || NodeType.isInCategory(nodeType, 8192);
	}

	private static boolean isForNodeType(SystemIcon systemIcon, short nodeType) {
		// Arrays.binarySearch returns an index of zero or more when the value is found, and a
		// negative number otherwise, so "> -1" means present. An empty type list never matches.
		return (Arrays.binarySearch(systemIcon.nodeTypes, nodeType) > -1);
	}

	private ImageIcon loadImage() {
		// Unboxes the Boolean field. The file path is simply iconsPath followed by the icon's
		// name.
		if (!loadIconFromResources) {
			return new ImageIcon(iconsPath + iconResource);
		}
		else {
			return loadImageFromResources();
		}
	}

	private ImageIcon loadImageFromResources() {
		// The absolute classpath location is rooted at /resources/tree/. Class.getResource returns
		// null for a missing resource, and null is then passed on as the icon.
		URL imageURL = this.getClass().getResource("/resources/tree/" + iconResource);
		if (imageURL != null) {
			return new ImageIcon(imageURL);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the image cached at construction, which can be null for a missing resource icon.
	 */
	public ImageIcon getIcon() {
		return theIcon;
	}
}
