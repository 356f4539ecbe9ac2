/*
 * Holds the builder's help topic links as static HelpLink constants, each named by a topic id, and
 * lists them all in HELP_LINKS. The constants are created with ids only. Calling initialize runs
 * loadLinks, which reads ViewBuilderHelp.properties through HelpUtility and builds the link for
 * the default id under the webroot directory. It then hands the properties, that root directory
 * and that default link to every listed entry's loadLink. Other classes, such as the general
 * preferences panel, read a constant and call toString on it.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.HelpLink;
import com.callazo.green.common.HelpUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

public class HelpLinks {

    /**
     * These fields are static but not final, so any change made before initialize alters what
     * loadLinks reads.
     */
    protected static String HELP_FILE_NAME = "ViewBuilderHelp.properties";
    /**
     * Computed once when the class initializes: the product base directory path, then the platform
     * separator, then webroot.
     */
    protected static String ROOT_DIRECTORY = CJProductDirectories.getBaseDir().getPath() + File.separator + "webroot";
    /**
     * Id shared by HELP_LINK_DEFAULT and by the default link that loadLinks builds.
     */
    protected static String DEFAULT_LINK_ID = "help_main";

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private HelpLinks() {
    }

    /**
     * Must run before the links are used for anything that comes from the properties file.
     */
    protected static void initialize() {
        loadLinks();
    }

    private static void loadLinks() {
        try {
            Properties properties = HelpUtility.loadHelpProperties(HELP_FILE_NAME);

            // The default link is built once, before the loop, because every entry's loadLink
            // receives it.
            String defaultLink = HelpLink.buildLink(properties, DEFAULT_LINK_ID, ROOT_DIRECTORY);

            for (HelpLink helpLink : HELP_LINKS) {
                helpLink.loadLink(properties, ROOT_DIRECTORY, defaultLink);
            }

        } catch (FileNotFoundException fnf) {
            // A missing properties file is printed to standard output and loading stops, so no
            // entry's loadLink runs.
            System.out.println(fnf.getMessage());
        }
    }

    /**
     * Each constant is built at class initialization from its id alone.
     */
    public static HelpLink HELP_LINK_DEFAULT = new HelpLink(DEFAULT_LINK_ID);
    public static HelpLink HELP_LINK_1 = new HelpLink("view_properties_graphic");
    public static HelpLink HELP_LINK_2 = new HelpLink("create_units_control");
    public static HelpLink HELP_LINK_3 = new HelpLink("edit_style");
    public static HelpLink HELP_LINK_4 = new HelpLink("edit_show_hide_condition_graphic");
    public static HelpLink HELP_LINK_5 = new HelpLink("edit_enable_condition");
    public static HelpLink HELP_LINK_6 = new HelpLink("edit_variable_color");
    public static HelpLink HELP_LINK_7 = new HelpLink("edit_link");
    public static HelpLink HELP_LINK_8 = new HelpLink("view_builder_preferences_transparency");
    public static HelpLink HELP_LINK_9 = new HelpLink("view_builder_preferences_html_browser");
    public static HelpLink HELP_LINK_10 = new HelpLink("color_map");
    public static HelpLink HELP_LINK_11 = new HelpLink("view_builder_preferences_language");
    public static HelpLink HELP_LINK_12 = new HelpLink("view_properties_bacview");
    public static HelpLink HELP_LINK_13 = new HelpLink("edit_find_replace");
    public static HelpLink HELP_LINK_14 = new HelpLink("edit_move");
    public static HelpLink HELP_LINK_15 = new HelpLink("association_method");
    public static HelpLink HELP_LINK_16 = new HelpLink("view_builder_preferences_default_permissions");
    public static HelpLink HELP_LINK_17 = new HelpLink("permissions");
    public static HelpLink HELP_LINK_18 = new HelpLink("edit_show_hide_condition_bacview");
    public static HelpLink HELP_LINK_19 = new HelpLink("edit_show_hide_condition_equipmenttouch");
    public static HelpLink HELP_LINK_20 = new HelpLink("edit_show_hide_condition_systemtouch");
    public static HelpLink HELP_LINK_21 = new HelpLink("edit_show_hide_condition_layers");
    public static HelpLink HELP_LINK_22 = new HelpLink("table_editor");
    public static HelpLink HELP_LINK_23 = new HelpLink("table_attributes");
    public static HelpLink HELP_LINK_24 = new HelpLink("table_show_hide");
    public static HelpLink HELP_LINK_25 = new HelpLink("table_set_min_width");
    public static HelpLink HELP_LINK_26 = new HelpLink("table_set_min_height");
    public static HelpLink HELP_LINK_27 = new HelpLink("cell_attributes");
    public static HelpLink HELP_LINK_28 = new HelpLink("view_properties_local_variable");


    /**
     * Static initializers run in textual order, so this array must stay below the constants it
     * lists; moved above them it would hold nulls. A new link must be added here too, or loadLinks
     * never loads it.
     */
    protected static HelpLink HELP_LINKS[] = {
            HELP_LINK_DEFAULT,
            HELP_LINK_1,
            HELP_LINK_2,
            HELP_LINK_3,
            HELP_LINK_4,
            HELP_LINK_5,
            HELP_LINK_6,
            HELP_LINK_7,
            HELP_LINK_8,
            HELP_LINK_9,
            HELP_LINK_10,
            HELP_LINK_11,
            HELP_LINK_12,
            HELP_LINK_13,
            HELP_LINK_14,
            HELP_LINK_15,
            HELP_LINK_16,
            HELP_LINK_17,
            HELP_LINK_18,
            HELP_LINK_19,
            HELP_LINK_20,
            HELP_LINK_21,
            HELP_LINK_22,
            HELP_LINK_23,
            HELP_LINK_24,
            HELP_LINK_25,
            HELP_LINK_26,
            HELP_LINK_27,
            HELP_LINK_28,
    };
    
}
