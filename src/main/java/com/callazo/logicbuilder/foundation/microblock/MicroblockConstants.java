/*
 * Holds the fixed values that name the tags, attributes, reference names, directories, file names
 * and pin-text types of microblock definitions and libraries, plus two current format version
 * numbers. The interface declares no methods, and every field is implicitly public, static and
 * final. A class can read the values by qualified name or by implementing the interface. Each
 * field is a compile-time constant that the Java compiler copies into every class using it, so a
 * changed value only reaches classes compiled after the change.
 */
package com.callazo.logicbuilder.foundation.microblock;

/**
 *  A set of constants for writing definition xml
 */
public interface MicroblockConstants
{
    /**
     * Holds the same text as LOGIC_BUILDER_PROPERTY_PARENT_REFERENCE_NAME, so the two constants
     * are equal under String.equals and a comparison on the string alone cannot tell these two
     * uses apart.
     */
    String LOGIC_BUILDER_DIRECTORY_TAG = "logic-builder";

    /**
     * Each of these directory names is a single path segment with no slash, so joining them with a
     * parent path needs a separator added by the caller.
     */
    String MICROBLOCK_LIBRARY_RESOURCES_DIRECTORY_NAME = "resources";
    String MICROBLOCK_LIBRARY_MENU_IMAGES_DIRECTORY_NAME = "menu-images";
    String MICROBLOCK_LIBRARY_PREVIEW_IMAGES_DIRECTORY_NAME = "preview";
    /**
     * Concatenating a base name with this suffix gives a PNG file name, e.g. "pump" +
     * MENU_IMAGE_SUFFIX is "pump-menu-image.png"; the leading hyphen belongs to the suffix, so the
     * base name needs none of its own.
     */
    String MENU_IMAGE_SUFFIX = "-menu-image.png";
    /**
     * Follows the same pattern as the menu image suffix: "pump" + PREVIEW_IMAGE_SUFFIX is
     * "pump-preview.png".
     */
    String PREVIEW_IMAGE_SUFFIX = "-preview.png";

    /**
     * Unlike most values here these short codes are upper case without hyphens, and String.equals
     * is case-sensitive, so "dir" would not match DIRECTORY.
     */
    String DIRECTORY = "DIR";
    String CHARACTER_STRING = "CHSTR";

    String REFERENCE_NAME = "reference-name";

    // Top level constants
    String MICROBLOCK_DEFINITION = "BLKD";
    String MULTIBLOCK = "multiblock-definition";
    String SECURE_MULTIBLOCK = "secure-multiblock-definition";
    String IS_MULTIBLOCK_IO = "is-multiblock-io";
    String IS_INPUT = "is-input";
    String IS_ANALOG = "is-analog";
    String HAS_OWN_DISPLAY_NAME = "has-own-display-name";
    String HAS_OWN_CORE_PROPERTIES = "has-own-core-properties";
    String IS_BACNET = "is-bacnet";
    String IS_IN_PROGRESS = "is-in-progress";

    // property constants
    String PROPERTIES = "properties";
    String PROPERTY = "property";
    /**
     * PROPERTY_UNITS holds "include", the same text as INCLUDE, not the word "units"; that word is
     * the value of UNITS on the next line.
     */
    String PROPERTY_UNITS = "include";
    String UNITS = "units";

    // shape constants
    String SHAPE_DEFINITION = "shape-definition";
    String SHAPE = "shape";
    String TYPE = "type";
    String COLOR = "color";
    String MINIMUM_WIDTH = "min-width";
    String MINIMUM_HEIGHT = "min-height";
    String X_OFFSET = "x-offset";
    String Y_OFFSET = "y-offset";
    String WIDTH = "width";
    String HEIGHT = "height";
    String ORIENTATION = "orientation";
    String IS_BOLD = "is-bold";
    String NIB = "nib";
    String INPUTS = "inputs";
    String OUTPUTS = "outputs";

    // editor definition constants
    String EDITOR_DEFINITION = "editor-definition";
    String OLD_EDITOR_DEFINITION = "old-editor-definition";
    String PROPERTY_GROUP = "property-group";
    String EDITOR_HINT = "editor-hint";
    String INCLUDE = "include";
    String PATH = "path";
    String DISPLAYED_FIELD_CLASS = "displayed-field-class";
    String DUPLICATED_EDITOR_PROPERTIES = "duplicated-editor-properties";
    String IGNORE_ALARM_AND_FAULT = "ignore-alarm-and-fault";
    String EDIT_ORDER_PROPERTIES = "edit-order-properties";
    String METRIC_PROPERTIES = "metric-properties";
    String CONDITIONAL_TYPE = "conditional-type";
    String CONDITIONAL_VALUE = "conditional-value";
    String CONDITIONAL_EXPRESSION = "conditional-expression";
    String CONDITIONAL_ATTRIBUTE = "conditional-attribute";
    String CONDITIONAL_LICENSE = "conditional-license";
    String CONDITIONAL_LICENSE_TYPE = "conditional-license";
    String CONDITIONAL_PROPERTY_VALUE = "conditional-property";
    String CONDITIONAL_EQUIPMENT_CLASSIFICATION = "conditional-equipment-classification";
    String NOTE = "note";
    String TARGET = "target";
    String TARGET_PATH = "target-path";
    String TARGET_ATTRIBUTE = "target-attribute";
    String SENSOR_TARGET_PATH = "sensor-target-path";
    String SENSOR_TARGET_ATTRIBUTE = "sensor-target-attribute";
    String ENABLE_STATE_PATH_PATTERN = "enable-state-path-pattern";
    String ENABLE_SENSOR_STATE_TEXT_TARGET_FULL_PATH = "enable-sensor-state-text-target-full-path";
    String COMPOUND = "compound";
    String KEY = "key";

    // metric-imperial constants
    String METRIC_IMPERIAL = "metric-imperial";
    String FOR_METRIC = "for-metric";

    // named property constants
    String DEFAULT_REFERENCE_NAME = "default-reference-name";
    String DISPLAY_NAME_KEY = "display-name-key";
    String DISPLAY_NAME = "display-name";
    String IS_RESOURCE_KEY = "is-resource-key";
    String VALUE_SET_CONSISTENT = "value-set-consistent";
    String CHOICES = "choices";
    String CHOICE = "choice";
    String MINIMUM_VALUE = "minimum";
    String MAXIMUM_VALUE = "maximum";
    /**
     * The value is written as one word, "maxlength", with no hyphen, unlike the other hyphenated
     * names such as "min-width".
     */
    String MAXIMUM_LENGTH = "maxlength";
    /**
     * CHOICE_VALUE and VALUE both hold "value", so they compare equal wherever either is used.
     */
    String CHOICE_VALUE = "value";
    String CHOICE_RESOURCE_KEY = "resource-key";
    String RED = "red";
    String GREEN = "green";
    String BLUE = "blue";
    /**
     * NAME, NAMED_PROPERTY_NAME_ATTRIBUTE and MANIFEST_NAME_ATTRIBUTE all hold "name", so any of
     * them matches an attribute written with another.
     */
    String NAME = "name";
    String MINIMUM_INDEX = "min-index";
    String EVALUATION_INDEX = "evaluation-index";
    String DESCRIPTION = "description";
    String SHOW_NAME = "show-name";
    String VALUE = "value";
    String DEFINITION = "definition";

    // Other constants
    String CORE_PROPERTY_PARENT_REFERENCE_NAME = "core";
    String LOGIC_BUILDER_PROPERTY_PARENT_REFERENCE_NAME = "logic-builder";
    String META_PROPERTY_PARENT_REFERENCE_NAME = "meta";
    String VISIBLE_PROPERTIES_REFERENCE_NAME = "visible-properties";
    String FLAGS_REFERENCE_NAME = "flags";
    String FONT_SIZE = "font-size";
    String FONT_NAME = "font-name";
    String REQUIRES_UPDATE = "requires-update";
    String CONTROL_PROGRAM_VALIDATION_REQUIRED_IF_MODIFIED = "control-program-validation-required-if-modified";
    String WELL_KNOWN_PROPERTIES_REFERENCE_NAME = "well-known-properties";
    /**
     * Holds "property", the same text as PROPERTY and PROPERTY_EDIT_ORDER_FIELD.
     */
    String NAMED_PROPERTY_TAG = "property";
    String CONFIRMED_EMPTY = "confirmed-empty";
    String NAMED_PROPERTY_NAME_ATTRIBUTE = "name";
    String ROWS = "rows";
    String COLS = "cols";
    String XDATA_TAG = "xdata";
    String METRIC_XDATA = "metric-value";
    String STANDARD_XDATA = "standard-value";
    String HINT = "hint";
    String IS_COMMON = "is-common";
    String OVERRIDDEN_GQL = "overridden-gql";
    String VIEW_BUILDER_CONTROL = "view-builder-control";
    String CONFIRMED_HAS_NO_COMPILED_PROPERTIES = "confirmed-has-no-compiled-properties";
    String CONFIRMED_HAS_NO_USER_VISIBLE_PROPERTIES = "confirmed-has-no-user-visible-properties";
    String CONFIRMED_HAS_NO_EDIT_ORDER_PROPERTIES = "confirmed-has-no-edit-order-properties";
    /**
     * The value spells "translations" in the plural although the identifier says TRANSLATION, so
     * text searches or hand-written XML must use the value exactly as written.
     */
    String CONFIRMED_HAS_NO_PATH_TRANSLATION_PROPERTIES = "confirmed-has-no-path-translations-properties";
    String CONFIRMED_HAS_NO_METRIC_PROPERTIES = "confirmed-has-no-metric-properties";
    String MICROBLOCK_CATEGORY = "category";
    String SHOWS_UP_ON_LOGIC_PAGE = "shows-up-on-logic-page";
    String SHOWS_UP_ON_PROPERTY_PAGE = "shows-up-on-property-page";
    String SHOWS_UP_IN_GEOGRAPHIC_TREE = "shows-up-in-geographic-tree";
    String IS_ALLOWED_IN_MULTIBLOCK = "is-allowed-in-multiblock";

    /**
     * Like DIRECTORY and CHARACTER_STRING, these are upper-case codes rather than hyphenated
     * names.
     */
    String SEQUENCE = "SEQ";
    String FIXEDBOOLSET = "FIXEDBOOLSET";

    String COMPILER = "compiler";

    String SIMULATION = "simulation-properties";
    String SIMULATION_VALUES_REFERENCE_NAME = "simulation-values";

    String CONDITIONAL_DEFINITION = "conditional-definition";
    String STATIC_DEFINITION = "static-definition";
    String SWITCH = "switch";
    String CASE = "case";
    String RESULT = "result";
    String CODE_DEFINITION = "code-definition";
    String CLASS_PATH = "classpath";
    String GQL_EXPRESSION = "gql-expression";

    String VERSION_INFO = "version-info";
    String DEFINITION_FORMAT_VERSION = "definition-format-version";
    String LIBRARY_FORMAT_VERSION = "library-format-version";
    String MINIMUM_LOGIC_BUILDER_VERSION = "minimum-logic-builder-version";

    /**
     * The version numbers are ints, so ordering tests compare them numerically: 10 is greater than
     * 9, whereas the strings "10" and "9" would sort the other way.
     */
    int CURRENT_MICROBLOCK_DEFINITION_FORMAT_VERSION = 1;
    int CURRENT_LIBRARY_FORMAT_VERSION = 9;

    String DEFINITION_ENTRY_NAME = "entry";
    /**
     * MANIFEST_ENTRY_NAME and PALETTE_ENTRY_NAME include the ".xml" extension, while MANIFEST_TAG
     * is the bare word "manifest", so the entry name and the tag name are not interchangeable.
     */
    String MANIFEST_ENTRY_NAME = "manifest.xml";
    String MANIFEST_TAG = "manifest";
    String PALETTE_ENTRY_NAME = "palette.xml";

    String DEFINITION_LIST_REFERENCE_NAME = "definitions";
    String DEFINITION_TAG = "definition";

    /**
     * The extension includes the leading dot, so "lib" + MICROBLOCK_LIBRARY_EXTENSION is
     * "lib.mbs", and String.endsWith with it matches "lib.mbs" but not "libmbs".
     */
    String MICROBLOCK_LIBRARY_EXTENSION = ".mbs";
    String MANIFEST_NAME_ATTRIBUTE = "name";
    String HAS_EIKON_EQUIVALENT = "has-eikon-equivalent";

    // panel constants
    String TAB = "tab";
    String TAB_SET = "tab-set";
    String MAIN_PANEL = "main-panel";
    String HIDE_SCROLL_PANEL = "hide-scroll-panel";
    String ROW = "row";
    String RADIO_BUTTON = "radio-button";
    String TEXT = "text";
    String TITLED_BORDER = "titled-border";
    String IMAGE_PANEL = "image-panel";
    String IMAGE_FIELD = "image-field";
    String IMAGE_NAME = "image-name";
    String VERTICAL_SPACER = "vertical-spacer";
    String CHECKBOX_SPACER = "checkbox-spacer";
    String COLUMN = "column";
    String COLUMN_SET = "column-set";
    String EDITOR_TYPE = "editor-type";
    String REAL_EDITOR_TYPE = "real-editor-type";
    String RULE = "rule";
    String OCL_TEXT = "ocl-text";
    String IS_RESIZABLE = "is-resizable";
    String TABLE = "table";
    String TABLE_CELL = "table-cell";
    String IS_TRUE_IF_IN_BOUNDS = "is-true-if-in-bounds";
    String TRIGGER_VALUE = "trigger-value";
    String TRIGGER_VALUE_MIN = "trigger-value-min";
    String TRIGGER_VALUE_MAX = "trigger-value-max";
    String NUMBER_OF_ROWS = "number-of-rows";
    String NUMBER_OF_COLUMNS = "number-of-columns";
    String TRUE_VALUE = "true-value";
    String FALSE_VALUE = "false-value";

    String COMPILER_OPERATION = "compiler-operation";
    String COMPILER_OPERATION_INCLUDE = "compiler-operation-include";

    String EXTENTS = "extents";

    /**
     * The words of the value, "is-value-user-preset", come in a different order from the
     * identifier, so a search for "is-user-preset" finds nothing.
     */
    String IS_USER_PRESET_VALUE = "is-value-user-preset";

    // path constants
    String OBJECT_INSTANCE_NUMBER = "object-instance-number";
    String OBJECT_TYPE = "object-type";
    String OBJECT_INDEX = "object-index";
    String NETWORK_VISIBLE = "network-visible";

    // xml tags
    String PATH_TRANSLATIONS_REFERENCE_NAME = "path-translations";
    String PROPERTY_ASSOCIATIONS_REFERENCE_NAME = "property-associations";
    String PROPERTY_ASSOCIATION = "property-association";
    String BOUNDED_PROPERTY_ASSOCIATION = "bounded-property-association";
    String LOGIC_PROPERTY_ASSOCIATION = "logic-property-association";
    String REFERENCE_NAME_PROPERTY_ASSOCIATION = "reference-name-property-association";
    /**
     * Differs from SIMULATION_VALUES_REFERENCE_NAME by only the final "s", so using one constant
     * in place of the other silently produces a different name.
     */
    String SIMULATION_VALUE_REFERENCE_NAME = "simulation-value";

    // defaultValue element
    String DEFAULT_VALUE = "default-value";

    // conditional attributes
    String IF_ELEMENT = "if";
    String EQUALS_VALUE = "equals-value";
    String THEN_VALUE = "then-value";
    String CONDITIONALLY_COMPILE = "conditionally-compile";

    String HELP_ID = "help-id";
    String USE_TEXT_BELOW_RESOURCE_KEY = "use-text-below-resource-key";

    // edit order elements
    String EDIT_ORDER_FIELD = "edit-order-field";
    String PROPERTY_EDIT_ORDER_FIELD = "property";
    String ENUMERATED_EDIT_ORDER_FIELD = "enumerated";
    String CUSTOM_TEXT_EDIT_ORDER_FIELD = "custom-text";

    // attributes read from or written to the property editor only
    String DESIGN_TIME_EDITABLE_ONLY = "design-time-editable-only";
    String OVERRIDES_DISALLOWED = "overrides-disallowed";
    String IS_READ_ONLY_MARKABLE = "is-read-only-markable";
    String IS_META_PROPERTY = "is-meta-property";

    String JUSTIFICATION = "justification";
    String BACKGROUND_COLOR = "background-color";

    // licensing related
    String PARENT = "license";
    String MINIMUM_COMPILE_VERSION = "minimum-version";
    String MAXIMUM_COMPILE_VERSION = "maximum-version";
    String IS_ABSENT_ATTRIBUTE = "is-absent";
    String SECTION_ATTRIBUTE = "section";
    String OSPACE_SECTION_VALUE = "ospace";
    String ISPACE_SECTION_VALUE = "ispace";
    /**
     * Prefix and suffix surround a middle part, e.g. DEFAULT_OVERRIDE_PREFIX + "abc" +
     * DEFAULT_OVERRIDE_SUFFIX is "override-defaults_abc.xml"; the underscore belongs to the prefix
     * and the dot to the suffix.
     */
    String DEFAULT_OVERRIDE_PREFIX = "override-defaults_";
    String DEFAULT_OVERRIDE_SUFFIX = ".xml";

    // retrictions
    String RESTRICTION = "restriction";
    String ALLOWED_EQUIPMENT_CLASSIFICATIONS = "allowed-equipment-classifications";
    String COMPARABLE_PROPERTIES_REFERENCE_NAME = "comparable-properties";
    String PROTOCOL_MAPPABLE_PROPERTIES_REFERENCE_NAME = "protocol-mappable-properties";
    String CONTEXT = "context";
    String STRUCTURE = "structure";

    // Types used in pin text
    String UNKNOWN_TYPE = "???";
    String MULTIBLOCKIO_TYPE = "MULTIIO";
    String MULTIBLOCK_TYPE = "MULTBLK";
    String SECURE_MULTIBLOCK_TYPE = "SECURE_MULTBLK";
    String OCL_TYPE = "OCL";
    String META_TYPE = "META";

    String IS_DEFAULT = "is-default";
    String IS_READ_ONLY = "is-read-only";

    String CONDITIONAL = "conditional";
    String BACNET_OBJECT = "bacnet-object";

    String SOURCE_PATH = "source-path";
    String DESTINATION_PATH = "destination-path";

    String LINK = "link";
    String EXTERNAL_LINKS = "external-links";

    String WRITE_OUT_PREVIEW_IMAGE = "write-out-preview-image";

    String CUSTOMIZABLE_CHOICES = "customizable-choices";

    String ENABLE_FIELD = "enable-field";

    /**
     * Uses an underscore where the other multi-word values in the file use hyphens, so
     * "present-value" would not match it.
     */
    String PRESENT_VALUE = "present_value";
    String CONNECTIONS = "connections";
    String CONNECTION = "connection";
    String OUTPUT = "output";
    String INPUT = "input";
    String EXTERNAL_PROPERTY_NAME_ATTRIBUTE = "external-name";

}
