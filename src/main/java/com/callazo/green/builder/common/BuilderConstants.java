/*
 * Holds the shared constants of the view builder as public static final fields, with no methods.
 * They cover labels for who created or last edited an item, resource keys for titles, XML element
 * and attribute names, XPath fragments, directory names, file extensions and resource-key pieces.
 * Directory constants joined with File.separator take the host separator, while the zip-related
 * resource constants always use forward slashes. Only VIEWBUILDER_PREFERENCES_FILE calls other
 * code: it is built during class initialization from
 * CJProductDirectories.getProgramPropertiesDir(), and a failure there stops this class from
 * initializing.
 */
package com.callazo.green.builder.common;

import com.callazo.green.common.CJProductDirectories;

import java.awt.Color;
import java.io.File;

/**
 * Class to hold ViewBuilder constants.
 */
public class BuilderConstants {

    // Is Modified application types
    public static final String CREATED_BY_EQUIPMENT_BUILDER = "EquipmentBuilder";
    /**
     * Most of these labels are single CamelCase words, but END_USER and TEST_FRAMEWORK contain a
     * space, so a label cannot be assumed to be one token.
     */
    public static final String CREATED_BY_CCN_AUTODISCOVER = "CcnAutoDiscover";
    public static final String CREATED_BY_END_USER = "End User";
    public static final String LAST_EDITED_BY_TEST_FRAMEWORK = "Test Framework";
    public static final String CREATED_BY_VIEWBUILDER_EXPRESS = "ViewBuilderExpress";
    public static final String CREATED_BY_FRONTPAGE_JSP_IMPORT = "FrontPageJSPImport";

    // Common Named Resources
    public static final String OK_BUTTON_TITLE = "general.ok";
    /**
     * These hold resource keys sharing the "general." prefix, not the captions themselves.
     */
    public static final String CANCEL_BUTTON_TITLE = "general.cancel";
    public static final String BROWSE_BUTTON_TITLE = "general.browse";
    public static final String TEST_BUTTON_TITLE = "general.test";
    public static final String SELECT_BUTTON_TITLE = "general.select";

    // Manifest XML document
    public static final String APPLICATION = "application";
    /**
     * APPLICATION and VERSION name parts of the manifest read from XML_MANIFEST_FILENAME below.
     */
    public static final String VERSION = "version";

    public static final String XML_MANIFEST_FILENAME = "main.xml";  // Manifest file name inside ZIP file
    /**
     * Each of these names uses lowercase words joined by hyphens, like the rest of the XML
     * vocabulary in this class.
     */
    public static final String LIBRARY_DEFINITION = "library-definition";
    public static final String FILE_PATH = "file-path";
    public static final String REFERENCE_NAME = "reference-name";
    public static final String VIEW_LIBRARIAN = "view-librarian";
    public static final String ELEMENT_DEFINITION = "element-definition";

    // General XML document
    public static final String DEFINITION = "definition";
    public static final String TYPE = "type";
    public static final String CLASS = "class";
    public static final String STRUCTURE = "structure";

    public static final String BLOCK = "block";
    public static final String PROJECT = "project";
    public static final String ELEMENT = "element";
    /**
     * ELEMENTS and ELEMENT_LIST below both hold "elements", so the two names always mean the same
     * XML name; changing only one would make them differ.
     */
    public static final String ELEMENTS = "elements";
    public static final String DOCUMENT = "document";
    public static final String CONTAINER = "container";
    public static final String PARAGRAPH = "paragraph";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String EDITOR = "editor";
    public static final String PROPERTY = "property";
    public static final String EXPRESSION = "expression";
    public static final String PREVIEW_TEXT = "preview-text";
    public static final String CURRENT_DOCUMENT = "current-document";
    public static final String CURRENT_PROJECT = "current-project";
    public static final String INSTANCE = "instance";
    public static final String FONT = "font";
    public static final String TEXT = "text";
    public static final String VALUE = "value";
    public static final String LIST = "list";
    public static final String TABLE = "table";
    public static final String ROW = "row";
    public static final String COLUMN = "column";
    public static final String INDEX = "index";
    /**
     * DEFINITION_LIST, DOCUMENT_LIST and PROJECT_LIST carry a "-list" suffix, but ELEMENT_LIST
     * does not; it is simply "elements".
     */
    public static final String DEFINITION_LIST = "definition-list";
    public static final String ELEMENT_LIST = "elements";
    public static final String DOCUMENT_LIST = "document-list";
    public static final String PROJECT_LIST = "project-list";

    // General XML attributes.
    public static final String POSITION_LEFT = "position-left";
    public static final String POSITION_TOP = "position-top";
    public static final String POSITION_WIDTH = "position-width";
    public static final String POSITION_HEIGHT = "position-height";
    public static final String LANGUAGE = "language";
    public static final String NEEDS_TRANSLATION = "needs-translation";

    // The Document Library for the THE_GREEN TouchView.
    public static final String EQUIPMENT_TOUCHVIEW_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.touchview";
    public static final String SYSTEM_TOUCHVIEW_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.systemtouchview";
    public static final String CUSTOM_TOUCHVIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.customtouchview";
    public static final String CUSTOM_EQUIPMENT_TOUCHVIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.custom-equipment-touchview";
    public static final String CUSTOM_SYSTEM_TOUCHVIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.custom-system-touchview";
    public static final String PIC6_TOUCHVIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.pic6-touchview";
    public static final String GRAPHIC_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.graphic";
    /**
     * "graphic" is the same value as BUILDER_GRAPHIC_FILE_EXTENSION.
     */
    public static final String GRAPHIC_VIEW_DOCUMENT_NAME = "graphic";
    public static final String AREA_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.area-view";
    public static final String CONTROLLER_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.controller-view";
    public static final String BACVIEW1_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.bacview1";
    public static final String BACVIEW2_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.bacview2";
    /**
     * "bacview" is the same value as BUILDER_BACVIEW_SOURCE_FILE_EXTENSION.
     */
    public static final String BACVIEW_VIEW_DOCUMENT_NAME = "bacview";

    // XML attribute names
    public static final String IS_MODIFIED = "is-modified";
    public static final String LOCATION = "location";
    public static final String DIMENSION = "dimension";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * Boolean attribute values such as is-modified are held as the strings "true" and "false", not
     * as boolean values.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    // XML element names.
    public static final String UNIT_CONTROL_NAME = "DroplistControl";
    public static final String UNITS_PROPERTY = "units";

    // XML path names for select objects or attributes.
    public static final String IMAGE_LIST_LIST_ID = "image-list/list-image[@path]";
    public static final String IMAGE_LIST_EXPRESSION_PATH = "image-list/list-image/expression[@value]";
    public static final String IMAGE_LIST_DEFAULT_IMAGE_PATH = "/default-image[@path]";
    public static final String IMAGE_MOUSEOVER_IMAGE_PATH = "/over-image[@path]";
    public static final String IMAGE_WIDTH_PATH = "[@width]";
    public static final String IMAGE_HEIGHT_PATH = "[@height]";
    public static final String SLIDER_ORIENTATION_PATH = "slider[@vertical]";
    public static final String SLIDER_MINIMUM_RANGE_PATH = "slider[@desired-minimum]";
    public static final String SLIDER_MAXIMUM_RANGE_PATH = "slider[@desired-maximum]";
    public static final String SLIDER_TICK_INTERVAL_PATH = "slider[@tick-interval]";
    /**
     * The image paths step into a child of slider and require its path attribute.
     */
    public static final String SLIDER_BAR_IMAGE_PATH = "slider/bar-image[@path]";
    public static final String SLIDER_SLIDE_CONTROL_IMAGE_PATH = "slider/control-image[@path]";
    public static final String SLIDER_TICK_IMAGE_PATH = "slider/tick-image[@path]";
    public static final String SLIDER_MINIMUM_END_IMAGE_PATH = "slider/minimum-end-image[@path]";
    public static final String SLIDER_MAXIMUM_END_IMAGE_PATH = "slider/maximum-end-image[@path]";

    // Resource ResourceFileName.
    public static final String RESOURCE_FILE_MASK = ".*resources_{0}\\.properties$";

    // Property file for ViewBuilder.
    public static final File VIEWBUILDER_PREFERENCES_FILE = new File(CJProductDirectories.getProgramPropertiesDir(), "viewbuilder_preferences.properties");
    
    // **********************************************************************
    // Directory Names
    // **********************************************************************

    // Subdirectory (Document, Template, Entity, etc. Containers) directory name used by all libraries.
    public static final String DOCUMENT_DEFINITION_DIRECTORY = "documents";
    public static final String ENTITY_DEFINITION_DIRECTORY = "definitions";

    // These directories are part of the Apache Tomcat server's directory structure.
    public static final String COMMON_DIRECTORY = "_common";
    public static final String WEB_INF_DIRECTORY = "WEB-INF";

    // Symbols Library Related directory Names.
    public static final String SYMBOLS_DIRECTORY = COMMON_DIRECTORY + File.separator + "symbols";
    public static final String SYMBOLS_LIBRARY_DIRECTORY_STANDARD = SYMBOLS_DIRECTORY + File.separator + "standard";
    public static final String SYMBOLS_LIBRARY_DIRECTORY_CARRIER = SYMBOLS_DIRECTORY + File.separator + "carrier";

    // Image Library Related directory Names.
    public static final String IMAGES_LIBRARY_DIRECTORY_BASE =
            COMMON_DIRECTORY + File.separator + "lvl5" + File.separator + "graphics" +
                    File.separator + "image-library";
    public static final String IMAGES_LIBRARY_DIRECTORY_STANDARD = IMAGES_LIBRARY_DIRECTORY_BASE + File.separator +
            "standard";
    public static final String IMAGES_LIBRARY_DIRECTORY_CARRIER = IMAGES_LIBRARY_DIRECTORY_BASE + File.separator +
            "carrier";

    // For the installation directory
    public static final String DEFAULT_RESOURCE_DIRECTORY = "resources" + File.separator + "viewbuilder";
    /**
     * ResourceReferenceBuilder appends "/" and COMMON_DIRECTORY to this name to find where public
     * paths begin.
     */
    public static final String DEFAULT_WEBROOT_DIRECTORY = "webroot";
    public static final String DEFAULT_CORE_PROPERTIES_PATH = "core.properties";
    public static final String DEFAULT_VIEWBUILDER_PROPERTIES_PATH = "viewbuilder.properties";

    /**
     * Extensions are stored without a leading dot, as are the view export extensions below.
     */
    public static final String LOGIC_FILE_EXTENSION = "logic";
    public static final String EQUIPMENT_FILE_EXTENSION = "equipment";

    // Miscellaneous constants.
    public static final String LINKED_DIRECTORY_NAME = "linked_resources";
    public static final String RELATIVE_PATH_INDICATOR = "..";
    /**
     * Gives "../_common" on Unix, one level up and then into the common directory.
     */
    public static final String UP_TO_COMMON = RELATIVE_PATH_INDICATOR + File.separator + COMMON_DIRECTORY;

    public static final String VIEW_BUILDER_EXPORT_FILE_PREFIX = "viewbuilder_database_extract";

    public static final String CURRENT_LOCALE = "current-locale";

    // Constants for exporting views.
    public static final String BUILDER_VIEW_SOURCE_FILE_EXTENSION = "view";
    public static final String BUILDER_VIEW_SOURCE_ONLY_FILE_EXTENSION = "viewsource";
    public static final String BUILDER_SYMBOL_FILE_EXTENSION = "viewsymbol";
    public static final String BUILDER_TEMPLATE_FILE_EXTENSION = "viewtemplate";
    public static final String BUILDER_JSP_FILE_EXTENSION = "jsp";
    public static final String BUILDER_BV_HTM_FILE_EXTENSION = "htm";
    public static final String BUILDER_GRAPHIC_FILE_EXTENSION = "graphic";
    public static final String BUILDER_BACVIEW_SOURCE_FILE_EXTENSION = "bacview";

    // Constants for structure paths.
    public static final String VIEWS_DIRECTORY = "views";
    public static final String IMAGES_DIRECTORY = "images";

    /* Constants for use in the CoreResourceLoader and the ViewBuilderResourceLoader. */
    // The following variable will take the form: $locale$
    public static final String LOCALE_X_PATH_VARIABLE = "$locale$";

    // Constants for sections of the Core Resources that need to be loaded.
    public static final String ACTION_PORTION_OF_X_PATH = "actions.";
    public static final String MENU_MNEMONIC_PORTION_OF_X_PATH = "menu-mnemonics.";
    public static final String MENU_ACCELERATOR_PORTION_OF_X_PATH = "accelerators.";
    public static final String MENU_TOOLTIP_PORTION_OF_X_PATH = "tooltips.";
    public static final String MENU_ACCELERATOR_CONTROL_ATTRIBUTE = ".control";
    public static final String MENU_ACCELERATOR_ALT_ATTRIBUTE = ".alt";
    public static final String MENU_ACCELERATOR_SHIFT_ATTRIBUTE = ".shift";

    /**
     * These type names are short lowercase words, separate from the extensions above even where
     * the text is the same.
     */
    public static final String VIEW_FILE_TYPE = "view";
    public static final String IMAGE_FILE_TYPE = "image";
    public static final String IMPORT_FILE_TYPE = "import";
    
    // Validation of Components and Properties.
    public static final String VALIDATION = "validation";
    public static final String VALIDATION_GQL_EXPRESSION = "gql_expression";
    public static final String VALIDATION_BACNET_PATH = "bacnet_path";
    public static final String VALIDATION_BACNET_DEVICE_ID = "bacnet_device_id";
    public static final String VALIDATION_CJV_PATH = "cjv_path";
    public static final String VALIDATION_FACET_INSTANCE_CATEGORY = "facet_instance_category";
    public static final String VALIDATION_PASSWORD = "password";

    public static final String RESOUCES_DIRECTORY = "resources";          // this directory does not change across Unix/Windows for zip/unzip
    public static final String RESOUCES_ZIP_DIRECTORY = RESOUCES_DIRECTORY + "/"; // need this for zip, forward slash, no matter what

    /**
     * Always "resources/sign/", with forward slashes and a trailing slash, whatever the platform.
     */
    public static final String SIGN_INFO_DIRECTORY = RESOUCES_ZIP_DIRECTORY + "sign/";

    /**
     * These theme names are internal identifiers. The human-readable names are the DISPLAY_NAME
     * constants below.
     */
    public static final String VIEW_THEME_VIEWBUILDER_NAME = "viewbuilder";
    public static final String VIEW_THEME_FRONTPAGE_JSP_NAME = "front-page";
    public static final String VIEW_THEME_LEGACY_GRAPHIC_NAME = "legacy";
    /**
     * A java.awt.Color object rather than a string, and it is always black.
     */
    public static final Color VIEW_DEFAULT_BACKGROUND_COLOR = Color.BLACK;

    public static final String VIEW_THEME_FRONTPAGE_DISPLAY_NAME = "FrontPage JSP";
    public static final String VIEW_THEME_VIEWBUILDER_DISPLAY_NAME = "ViewBuilder";

    /**
     * Carries a trailing forward slash, so it can be prefixed directly to a file name.
     */
    public static final String RESOURCE_ADDITIONS_DIRECTORY = "additions/";

}
