/*
 * Holds one static HelpLink per help topic, each built with a topic key and the shared helpLinks
 * list. initialize reads the help properties file and has every link in that list load its target
 * from it, passing the default topic's link as a fallback. The installed flag records whether
 * loading reached at least one link, and HelpButton reads it only when constructed, so buttons
 * created before initialize stay disabled. setHelpHandler connects a properties editor's help
 * action to opening a link in the HTML viewer.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.HelpLink;
import com.callazo.green.common.HelpUtility;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesSwingEditor;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

public class HelpLinks
{
	private final static CJTrace trace = new CJTrace(HelpLinks.class);
	
	/**
	 *	Class Constructor.
	 */
	private HelpLinks()
	{
	}
	
	/**
	 * The enabled state is taken once from installed at construction and never refreshed
	 * afterwards.
	 */
	public static class HelpButton extends JButton
	{
		public HelpButton(String text)
		{
			super(text);
			setEnabled(installed);
		}
	}
	
	/**
	 * Becomes true only when the properties file loads and the list holds at least one link; a
	 * missing file leaves it false.
	 */
	protected static boolean installed = false;
	
	protected static String HELP_FILE_NAME = "SiteBuilderHelp.properties";
	/**
	 * Evaluated during class initialization, so the webroot directory is resolved on the first use
	 * of HelpLinks.
	 */
	protected static String ROOT_DIRECTORY = CJProductDirectories.getWebrootDir().getPath();
	protected static String DEFAULT_LINK_ID = "sitebuilder_overview";
	
	/**
	 *	Loads the help links from the help properties file.
	 */
	protected static void initialize()
	{
		loadLinks();
	}
	
	private static void loadLinks()
	{
		try
		{
			Properties properties = HelpUtility.loadHelpProperties(HELP_FILE_NAME);
			// The default topic's link is built first and handed to every loadLink call as the
			// fallback target.
			final String defaultLink = HelpLink.buildLink(properties, DEFAULT_LINK_ID, ROOT_DIRECTORY);
			for (HelpLink helpLink : helpLinks)
			{
				helpLink.loadLink(properties, ROOT_DIRECTORY, defaultLink);
				// Set inside the loop, so an empty list leaves installed false even after a
				// successful load.
				installed = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing help file is only printed; installed keeps its previous value.
			System.out.println(e.getMessage());
		}
	}

	
	//-----------------------------------------
	// Help Links
	//-----------------------------------------
	
	protected static List<HelpLink> helpLinks = new ArrayList<HelpLink>();
	
	/**
	 * Static fields initialize in textual order, so helpLinks and DEFAULT_LINK_ID declared above
	 * already hold values when these constructors receive them; declaring the list below these
	 * lines would hand them null.
	 */
	public static HelpLink HELP_LINK_DEFAULT = new HelpLink(helpLinks, DEFAULT_LINK_ID);
	public static HelpLink HELP_LINK_1 = new HelpLink(helpLinks, "create_a_database");
	public static HelpLink HELP_LINK_2 = new HelpLink(helpLinks, "merging_a_system");
	public static HelpLink HELP_LINK_3 = new HelpLink(helpLinks, "to_create_a_database");
	public static HelpLink HELP_LINK_4 = new HelpLink(helpLinks, "upgrading_a_system");
	public static HelpLink HELP_LINK_5 = new HelpLink(helpLinks, "using_the_library");
	public static HelpLink HELP_LINK_6 = new HelpLink(helpLinks, "reload_selected");
	public static HelpLink HELP_LINK_AREA_PROPERTIES = new HelpLink(helpLinks, "area_properties");
	public static HelpLink HELP_LINK_8 = new HelpLink(helpLinks, "point_properties");
	public static HelpLink HELP_LINK_SYSTEM_PROPERTIES = new HelpLink(helpLinks, "system_properties");
	public static HelpLink HELP_LINK_SITE_PROPERTIES = new HelpLink(helpLinks, "site_properties");
	public static HelpLink HELP_LINK_DEVICE_PROPERTIES = new HelpLink(helpLinks, "device_properties");
	public static HelpLink HELP_LINK_DRIVER_PROPERTIES = new HelpLink(helpLinks, "driver_properties");
	public static HelpLink HELP_LINK_EQUIPMENT_PROPERTIES = new HelpLink(helpLinks, "equipment_properties");
	public static HelpLink HELP_LINK_NETWORK_PROPERTIES = new HelpLink(helpLinks, "network_properties");
	public static HelpLink HELP_LINK_15 = new HelpLink(helpLinks, "cmnet_gateway");
	public static HelpLink HELP_LINK_16 = new HelpLink(helpLinks, "preferences_language");
	public static HelpLink HELP_LINK_17 = new HelpLink(helpLinks, "changing_the_html_viewer");
	public static HelpLink HELP_LINK_18 = new HelpLink(helpLinks, "scan_for_drivers");
	public static HelpLink HELP_LINK_19 = new HelpLink(helpLinks, "getting_help");
	public static HelpLink HELP_LINK_20 = new HelpLink(helpLinks, "helpset");
	public static HelpLink HELP_LINK_21 = new HelpLink(helpLinks, "integrity_check_help");
	public static HelpLink HELP_LINK_22 = new HelpLink(helpLinks, "hierarchical_server_properties");
	public static HelpLink HELP_LINK_23 = new HelpLink(helpLinks, "migrate_replicate");
	public static HelpLink REPLICATE_HELP_LINK = new HelpLink(helpLinks, "replicate_node");
	public static HelpLink HELP_LINK_25 = new HelpLink(helpLinks, "source_tree");
	public static HelpLink HELP_LINK_26 = new HelpLink(helpLinks, "preferences_general");
	public static HelpLink HELP_LINK_27 = new HelpLink(helpLinks, "preferences_connections");
	public static HelpLink HELP_LINK_28 = new HelpLink(helpLinks, "preferences_font");
	public static HelpLink HELP_LINK_29 = new HelpLink(helpLinks, "preferences_web_server");
	public static HelpLink HELP_LINK_30 = new HelpLink(helpLinks, "error_log");
	public static HelpLink HELP_LINK_31 = new HelpLink(helpLinks, "point_count");
	public static HelpLink HELP_LINK_32 = new HelpLink(helpLinks, "apply_update");
	public static HelpLink HELP_LINK_33 = new HelpLink(helpLinks, "check_database_integrity");
	public static HelpLink HELP_LINK_34 = new HelpLink(helpLinks, "clipping_export");
	public static HelpLink HELP_LINK_35 = new HelpLink(helpLinks, "display_options");
	public static HelpLink HELP_LINK_36 = new HelpLink(helpLinks, "compile_jsp_cache");
	public static HelpLink HELP_LINK_FIND = new HelpLink(helpLinks, "find");
	
	
	//-----------------------------------------
	// API
	//-----------------------------------------
	/**
	 * Sets the "help" handler.
	 * @param editor
	 * @param helpLink
	 */
	public static void setHelpHandler(AbstractPropertiesSwingEditor editor, final HelpLink helpLink)
	{
		// The handler keeps the given link and calls its toString each time help is invoked, not
		// when the handler is set.
		editor.setHelpHandler(new PropertiesSwingEditor.HelpHandler()
		{
			@Override
			public void helpInvoked(Window parent)
			{
				HTMLViewer.runViewer(helpLink.toString(), parent);
			}
		});
	}
}
