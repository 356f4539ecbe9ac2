package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Names and tags used in the native source file format; changing any value changes what existing
 * files can be read.
 */
public class NativeFormatConstants {

    /**
     * The extension used for all LogicBuilder source files.
     */
    public static final String SOURCE_EXTENSION = ".equipment";

    /**
     * The original extension used for LogicBuilder source files.
     */
    public static final String OLD_SOURCE_EXTENSION = ".logic";

    /**
     * The prefix to the path of all entries that are internal to the source file.
     */
    public static final String PREFIX = "source/";
    
    /**
     * Name of the XML file that describes the internal structure of the source file.
     */
    public static final String INTERNAL_SOURCE_FILE_NAME = "source.xml";

    /**
     * The name of the XML file that contains general information about the source file. 
     */
    public static final String INFO_FILE_NAME = "info.xml";

    /**
     * The extension used for all LogicBuilder symbol files.
     */
    public static final String SYMBOL_EXTENSION = ".logicsymbol";

    /**
     * The original extension used for all LogicBuilder symbol files.
     */
    public static final String OLD_SYMBOL_EXTENSION = ".logic-symbol";

    /**
     * The extension used for source-only LogicBuilder files.
     */
    public static final String LOGIC_SOURCE_ONLY_EXTENSION = ".logicsource";

    /**
     * The name used for the top level element of the 'source' file
     */
    public static final String ROOT_TAG = "SOURCE";

    /**
     * The tag used for a directory element
     */
    public static final String DIR_TAG = "DIR";

    /**
     * The tag used for a boolean data element.
     */
    public static final String BOOL_TAG = "BOOL";

    /**
     * The element name for a MicroBlock
     */
    public static final String MICROBLOCK_TAG = "microblock";

    /**
     * The element name for a wire
     */
    public static final String WIRE_TAG = "wire";

    /**
     * The element name for a label
     */
    public static final String LABEL_TAG = "label";

    /**
     * The element name for a figure
     */
    public static final String FIGURE_TAG = "figure";


    // LogicBlock related tags

    /**
     * The element name used to represent a multiblock's embedded LogicBlock
     */
    public static final String MULTIBLOCK_LOGIC_BLOCK = "logic-block";

    // Point Sink related tags

    /**
     * The element name for a PointSink's starting Joint
     */
    public static final String JOINT_TAG = "JOINT";

    /**
     * The attribute used to hold the x coordinate of a Point
     */
    public static final String POINT_X = "x";

    /**
     * The attribute used to hold the y coordinate of a Point
     */
    public static final String POINT_Y = "y";


    // MicroBlock related attributes
    public static final String REFERENCE_NAME = "reference-name";
    /**
     * Several constants share a string, such as TYPE and FIGURE_TYPE, or ID and GROUP_MEMBER_ID,
     * so they are interchangeable in the written XML.
     */
    public static final String DEFINITION = "definition";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String IS_LABEL_INPUT = "is_input";
    public static final String IS_FIGURE_FILLED = "is_filled";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FONT = "font";
    public static final String FONT_SIZE = "font-size";
    public static final String FONT_STYLE = "font-style";
    public static final String TEXT = "text";
    public static final String TEXT_DIRECTION = "text-direction";
    public static final String FIGURE_TYPE = "type";
    public static final String RECTANGLE_FIGURE = "rectangle";
    public static final String ELLIPSE_FIGURE = "ellipse";
    public static final String LINE_FIGURE = "line";
    public static final String ARC_FIGURE = "arc";
    public static final String POLYGON_FIGURE = "polygon";
    public static final String POINT_FIGURE = "point";
    public static final String TEXT_FIGURE = "text";
    public static final String IMAGE_FIGURE = "image";
    public static final String CONDITIONAL_FIGURE = "conditional";
    public static final String CENTER_POINT = "center-point";
    public static final String STARTING_POINT = "starting-point";
    public static final String ENDING_POINT = "ending-point";
    public static final String FOREGROUND_COLOR = "foreground_color";
    public static final String BACKGROUND_COLOR = "background_color";
    public static final String LINE_PATTERN_KEY = "line_pattern_key";
    public static final String FILL_PATTERN_KEY = "fill_pattern_key";

    // Multi-block related tags
    /**
     * The sub tag that contains all of the microblocks that belong to a multiblock.
     */
    public static final String BLOCKS = "microblocks";

    /**
     * The sub tag that contains all of the wires used by the microblocks that belong to a multiblock.
     */
    public static final String WIRES = "wires";

    /**
     * The sub tag that contains all of the labels used by the microblocks that belong to a multiblock.
     */
    public static final String LABELS = "labels";

    /**
     * The sub tag that contains all of the figures used by the microblocks that belong to a multiblock.
     */
    public static final String FIGURES = "figures";

    /**
     * The multiblock tag 
     */
    public static final String MULTIBLOCKS = "multiblocks";



    // Tags used under a macro

    /**
     * The element name for an expression.
     */
    public static final String EXPRESSION = "expression";

    /**
     * The attribute used to hold a target path
     */
    public static final String TARGET_PATH = "target-path";

    /**
     * The attribute used to hold a target attribute
     */
    public static final String TARGET_ATTRIBUTE = "target-attribute";

    /**
     * The attribute used to hold the value portion of string elements
     */
    public static final String VALUE = "value";

    /**
     * Element's listed under the INFO tag
     */
    public static final String DESCRIPTION = "description";

    /**
     * The element that holds a property description
     */
    public static final String DESCRIPTION_TAG = "description";

    /**
     * The attribute that marks a default
     */
    public static final String IS_DEFAULT = "is-default";

    /**
     * TRUE_VALUE and FALSE_VALUE are the literal texts written for boolean attributes.
     */
    public static final String DEFAULTS_VALUE = "defaults";

    public static final String TRUE_VALUE = "true";

    public static final String FALSE_VALUE = "false";

    // META tag elements and attributes
    public static final String FILE_TYPE = "file-type";

    /**
     * Values for the FILE_TYPE attribute distinguishing source files from symbol files.
     */
    public static final String SOURCE_FILE_TYPE_VALUE = "source";

    public static final String SYMBOL_FILE_TYPE_VALUE = "symbol";

    /**
     * Resource entries are stored under this prefix, with hidden and visible subdirectories
     * appended.
     */
    public static final String RESOURCE_DIRECTORY_PREFIX = "resources/";

    public static final String HIDDEN_RESOURCE_DIRECTORY = "hidden/";

    public static final String VISIBLE_RESOURCE_DIRECTORY = "visible/";

    public static final String RESOURCE_DIRECTOR = "resources";

    public static final String RESOURCE_TAG = "resource";


    public static final String RESOURCE_ORIGINAL_NAME = "original-name";

    public static final String RESOURCE_ID = "key";

    public static final String RESOURCE_IS_HIDDEN = "is-hidden";

    public static final String RESOURCE_ENTRY_NAME = "entry";

    public static final String RESOURCE_TYPE = "type";

    // value-set element and attributes

    public static final String VALUE_SET_ID = "value-set-id";

    public static final String VALUE_SET_DIRECTORY_REF_NAME = "value-sets";

    public static final String VALUE_SET_TAG = "value-set";

    public static final String LOCALE = "locale";

    // locale element and attributes

    public static final String LOCALE_TAG = "locale";

    // graphic property element and attributes

    public static final String GRAPHIC_PROPERTIES_DIRECTORY = "graphic-properties";

    public static final String GRAPHIC_PROPERTY = "property";

    public static final String INCLUDE = "include";

    // meta microblock entry and attributes

    public static final String MICROBLOCK_REFERENCE_NAME = "microblock-reference-name";

    public static final String MULTIBLOCK_PARENTS_PATH = "multiblock-path";

    public static final String COMMENT = "comment";

    public static final String VIEW_BUILDER_CONTROL = "view-builder-control";

    // general property elements and element attributes

    public static final String GENERAL_PROPERTIES_DIRECTORY = "general-properties";

    public static final String GENERAL_PROPERTIES_PROPERTY = "property";

    public static final String GENERAL_PROPERTY_KEY = "key";

    public static final String GENERAL_PROPERTY_VALUE = "value";

    // applied fixers and element/attributes

    public static final String APPLIED_FIXERS_DIRECTORY = "applied-fixers";

    public static final String APPLIED_SOURCE_FIXERS_DIRECTORY = "applied-source-fixers";

    public static final String FIXER = "fixer";

    public static final String FIXER_ID = "fixer_id";


    // edit order element and attributes
    public static final String EDIT_ORDER_DIRECTORY_REFERENCE_NAME = "edit-order";

    public final static String RNET_MENU_ORDER_DIRECTORY_REFERENCE_NAME = "rnet-menu-order";

    public static final String SHOW_FIRST_VALUE_FOR_10_SECONDS = "show-first-value-for-10-seconds";

    public static final String USER_EXECUTION_ORDER_DIRECTORY_REFERENCE_NAME = "execution-order";

    public static final String TARGET_REFERENCE_TAG = "target";

    // Static 'info.xml' file related elements and attributes
    public static final String PROPERTY = "property";

    public static final String INFORMATION = "information";

    public static final String VERSION_INFO = "version-info";

    public static final String STRUCTURE_MODIFIED_DATE = "structure-modified-date";

    public static final String PROPERTY_MODIFIED_DATE = "property-modified-date";

    public static final String PROPERTY_PAGE_MODIFIED_DATE = "property-page-modified-date";

    public static final String FILE_CREATION_DATE = "file-creation-date";

    public static final String FILE_MODIFIED_DATE = "file-modified-date";

    public static final String CREATION_LOGICBUILDER_VERSION = "creation-logicbuilder-version";

    public static final String MODIFIED_LOGICBUILDER_VERSION = "modified-logicbuilder-version";

    public static final String LAST_SAVED_FILE_FORMAT_VERSION = "last-saved-file-format-version";

    public static final String IS_PRE_RELEASE_VERSION = "is-prerelease-version";

    /**
     * Pattern for the date attributes in info.xml; S is milliseconds, so 2020.01.02 03:04:05 6 is
     * valid output.
     */
    public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss S";

    public static final String DOWNLOAD_SIGNATURE = "download-signature";

    public static final String METRIC = "metric";

    public static final String SUPPRESS_LOGIC_PAGE = "suppress-logic-page";

    public static final String COMPILE_TYPE = "compile-type";

    public static final String HIGHEST_PGID = "highest-pgid";

    public static final String OVERRIDES = "overrides";

    public static final String FILE_NAME = "file-name";

    /**
     * This flag is set to true when the object file (from the equipment block) is embedded in the control program.
     * If the flag does not exist then the equipment block does not contain a reference to an object file.
     */
    public static final String EMBEDDED_FLAG = "embedded";

    public static final String MINIMUM_LOGIC_BUILDER_VERSION = "minimum-logic-builder-version";

    public static final String STATISTICS = "statistics";

    public static final String NUMBER_OF_MICROBLOCKS = "number-of-microblocks";

    public static final String NUMBER_OF_WIRES = "number-of-wires";

    public static final String NUMBER_OF_LABELS = "number-of-labels";

    public static final String NUMBER_OF_FIGURES = "number-of-figures";


    public static final String IS_BACKGROUND_TRANSPARENT = "is-background-transparent";

    //creation information

    public static final String CREATED_BY = "created-by";

    public static final String LICENSED_AUTHOR = "licensed-author-name";

    public static final String LAST_EDITED_BY = "last-edited-by";

    /**
     * The attribute text spells "serialier" as written; keep it so existing files still match.
     */
    public static final String SERIALIZER_FORMAT_VERSION = "serialier-format-version";

    public static final String FILE_FORMAT_VERSION = "file-format-version";

    public static final String LAST_SAVED_FILE_NAME = "last-saved-file-name";

    public static final String ALTERNATE_ICON_DIRECTORY = "icon";

    /**
     *  The relative path within the zip of the preview image.
     */
    public static final String PREVIEW_IMAGE_NAME = "preview.png";

    /**
     *  The offset within the control program's file for the beginning of the preview image.
     */
    public static final String PREVIEW_IMAGE_OFFSET = "preview-image-offset";

    public static final String ALTERNATE_ICON = "alternate-icon";

    public static final String DISPLAY_NAME = "display-name";

    public static final String IS_LOCKED_FROM_USER = "is-locked-from-user";
    public static final String ARE_ZN_RULES_OVERRIDEN = "are-zn-rules-overridden";
    public static final String ZN_LOCK_SIGNATURE = "zn-lock-signature";

    /**
     * Add Equipment Block elements and attributes
     */
    public static final String IS_GENERIC = "is-generic";

    public static final String USE_UNITARY_NAMING = "use_unitary_naming";

    public static final String UNIQUE_ID = "unique-id";

    public static final String GQL_PATH = "gql-path";

    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    // tags/attributes for equipment classifications
    public static final String EQUIPMENT_CLASSIFICATIONS_VALUE = "equipment_classification";
    public static final String CONTEXTS = "contexts";
    public static final String CONTEXT_ID = "context_id";

    // Read-only properties
    public static final String READ_ONLY_PROPERTIES = "read-only-properties";


    public static final String META_MICROBLOCKS = "meta-microblocks";

    /**
     * This constant is not final, so it can be reassigned at runtime unlike the others.
     */
    public static String PARENT = "parent";

    public final static String CUSTOMIZED_CHOICES = "customized-choices";

    public final static String CUSTOMIZED_CHOICE_ITEM = "choice";

    public final static String CUSTOMIZED_CHOICE_KEY = "key";

    // Logic Grouping constants
    public final static String GROUP_ROOT = "groups";

    public final static String GROUP = "group";

    public final static String MICROBLOCK_GROUP_MEMBER = "microblock";

    public final static String WIRE_GROUP_MEMBER = "wire";

    public final static String LABEL_GROUP_MEMBER = "label";

    public final static String FIGURE_GROUP_MEMBER = "figure";

    public final static String GROUP_MEMBER_ID = "id";

    public static final String IS_LOGIC_GROUPED = "is-logic-grouped";

    /**
     * Adds an element to the given parent element. The specified parent will
     * have the new element added as a child with a reference name attribute
     * of the specified value.
     * @param parent Element to the new element will be a child
     * @param tagName String tag name of the new element
     * @param referenceName String value for the reference name attribute of the new element
     * @param value String value for the standard value attribute of the new element, can be null if not desired
     * @return Element The new element that was added to the given parent
     */
    public static Element addElement(org.jdom.Element parent, String tagName,
                                     String referenceName, String value) {

        // The element is attached to the parent before attributes are set; the returned element is
        // already in the tree.
        Element newElement = new Element(tagName);

        parent.addContent(newElement);
        newElement.setAttribute(REFERENCE_NAME, referenceName);

        // A null value leaves the value attribute off entirely rather than writing an empty one.
        if(value != null) {
            newElement.setAttribute(VALUE, value);
        }

        return newElement;

    }

    /**
     * Adds a directory element to the given parent element. The specified parent will
     * have the new directory added as a child with a given reference name.
     *
     * @param parent Element to the new directory element will be a child
     * @param referenceName String value for the reference name attribute of the new directory element
     * @return Element The new directory element that was added to the given parent
     */
    public static Element addDirectoryElement(org.jdom.Element parent, String referenceName) {

        Element directoryNode = new Element(DIR_TAG);

        parent.addContent(directoryNode);

        directoryNode.setAttribute(REFERENCE_NAME, referenceName);

        return directoryNode;
    }

    /**
     * Adds a directory element to the given parent element if and only if a like directory element doesn't exist.
     * The like attribute is the 'reference-name'. If an existing directory
     * is not found then a new one will be created and added. In either case it's reference
     * is returned.
     *
     * @param parent Element to the new directory element will be a child if it's not already there.
     * @param referenceName String value for the reference name attribute of the directory element
     * @return Element The directory element that is a child of the parent element, either pre-existing or new.
     */
    public static Element addUniqueDirectoryElement(org.jdom.Element parent, String referenceName) {

        // Matches an existing DIR child by reference name, so repeated calls with the same name
        // return the same element.
        Element directoryNode = JDomUtility.getChild(parent, DIR_TAG, REFERENCE_NAME, referenceName);

        if(directoryNode == null) {
            directoryNode = addDirectoryElement(parent, referenceName);
        }

        return directoryNode;
    }

    /**
     * Takes a Point and places the x and y coordinates in the given element. These attributes are identified
     * using the constants POINT_X and POINT_Y.
     * @param pointElement Element that shall hold the x and y coordinates of the point.
     * @param point Point to be placed in the attributes of the given element.
     */
    public static void writePoint(org.jdom.Element pointElement, Point point ) {

        // Coordinates are written as decimal text, for example a point at 10, -5 gives x="10"
        // y="-5".
        pointElement.setAttribute(POINT_X, Integer.toString(point.x));
        pointElement.setAttribute(POINT_Y, Integer.toString(point.y));

    }

    /**
     * Attempt to construct a Point object by parsing the given element's x and y attributes. These attributes 
     * are identified using the constants POINT_X and POINT_Y. If either of the attributes are missing than 
     * null is returned.
     * @param element Element holding the x and y attributes.
     * @return Object Null is returned if either of the x or y attributes is missing. Otherwise, a Point object
     * is returned that represents the x and y attributes.
     */
    public static Point readPoint( Element element ) {

        String xText = element.getAttributeValue(POINT_X);
        String yText = element.getAttributeValue(POINT_Y);

        // A missing coordinate yields null, but present text that is not an integer throws
        // NumberFormatException.
        if(xText == null || yText == null) {
            return null;
        }

        return new Point(Integer.parseInt(xText), Integer.parseInt(yText));

    }

    /**
     * Stores the given color integer value in the given attribute
     */
    public static void writeOutColor(org.jdom.Element element, String colorAttributeName, Color color) {

        // Stores the packed ARGB int from getRGB, so opaque red becomes -65536.
        element.setAttribute(colorAttributeName, Integer.toString(color.getRGB()));
    }

    /**
     * Returns null when the attribute is absent; reading uses the single-int Color constructor,
     * which drops the alpha channel, so transparency is not restored.
     */
    public static Color readInColor(Element element, String colorAttributeName) {

        String colorText = element.getAttributeValue(colorAttributeName);
        if(colorText == null) {
            return null;
        }
        else {
            return new Color(Integer.parseInt(colorText));
        }
    }


    /**
     * Describes the native format: entries live under source/, with info.xml at source/info.xml.
     */
    public static final NativeCompiledSerializer.SerializerInfo SERIALIZER_INFO = new NativeCompiledSerializer.SerializerInfo() {
        public String getName() {
            return "Native";
        }

        public String getInfoXMLEntryPath() {
            return PREFIX + INFO_FILE_NAME;
        }

        public String getSourceDirectory() {
            return PREFIX;
        }

        // Only one filter is built, covering the old ".logic" extension together with the
        // source-only extension.
        public List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext applicationContext) {
            ArrayList<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();
            String filterResourceKey = "control-program-file-description";

            // Add filter for '.logic' files
            fileFilters.add(
                SerializerFormat.getAppropriateFileFilter(
                    fileSerializer,
                    filterResourceKey,
                    OLD_SOURCE_EXTENSION,
                    LOGIC_SOURCE_ONLY_EXTENSION
                )
            );

            return fileFilters;
        }

        public String getCompiledResourceDirectory() {
            return RESOURCE_DIRECTORY_PREFIX;
        }

        public String getCompiledEntriesDirectory() {
            // Compiled entries are stored under this fixed directory whatever the source entry
            // name.
            return "equipment/";
        }

        public String getRootElementReferenceName(String suggestedName) {
            // Null means no override of the suggested root name.
            return null;
        }

        public boolean isInEikonCompatibiltyMode() {
            return false;
        }

        public boolean shouldWriteOutLogicPageURL() {
            return false;
        }

        public String getEquipmentName(String sourceEntryName) {
            return "equipment";
        }
    };

}
