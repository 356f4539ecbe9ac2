/*
 * Shared string keys for reading and writing the data store's XML: element tag names, attribute
 * names, and the keys of Salamander attributes, plus BACview control types, BACview screen names
 * and one int sentinel. Because this is an interface, every field is implicitly public static
 * final, so any class that implements it can use the names without qualifying them. Lookups
 * compare against these exact values, so the strings, not the constant names, are what a file or
 * record must contain.
 */
package com.callazo.salamander.foundation.datastore;

public interface DataStoreConstants
{
	/* tags */
	String TAG_MENU = "menu";
	/**
	 * Same value as TAG_MENUGROUP below, so either constant matches the same element.
	 */
	String TAG_MENU_GROUP = "menugroup";
	/**
	 * Same value as TAG_MENUITEM below; the two constants are interchangeable.
	 */
	String TAG_MENU_ITEM = "menuitem";
	String TAG_EQUIPMENT = "equipment";
	String TAG_ICE_CATEGORY = "ice_category";
	String TAG_ICE = "ice";
	String TAG_LINKS = "links";
	String TAG_LINK = "link";
	String TAG_SEQUENCES = "sequences";
	String TAG_SEQUENCE = "sequenceofoperation";
	String TAG_CONFIGURATION_TEXTS = "configuration_texts";
	String TAG_CONFIGURATION_TEXT = "configuration_text";
	String TAG_ICE_HELP = "ice_help";
	String TAG_PROGRAM_SPECS = "program_specs";
	String TAG_PROGRAM_SPEC = "program_spec";
	String TAG_BACVIEWS = "bacviews";
	String TAG_BACVIEW = "bacview";
	String TAG_BACVIEW_ALARMS = "bacview_alarms";
	String TAG_BACVIEW_ALARM = "bacview_alarm";
	String TAG_BACVIEW_SCREENS= "bacview_screens";
	String TAG_BACVIEW_SCREEN = "bacview_screen";
	String TAG_ATTACHMENTS = "attachments";
	String TAG_ATTACHMENT = "attachment";
	String TAG_PARSE_FILES = "parse_files";
	String TAG_PARSE_FILE = "parse_file";
	String TAG_POINT_LISTS = "point_lists";
	String TAG_POINT_LIST = "point_list";
	String TAG_POINT = "point";
	String TAG_LOGICS = "logics";
	String TAG_LOGIC = "logic";
	String TAG_LOGIC_UNIT = "logic_unit";
	String TAG_UNIT = "unit";
	String TAG_GRAPHICS = "graphics";
	String TAG_GRAPHIC = "graphic";
	String TAG_SCHEMATICS = "schematics";
	String TAG_SCHEMATIC = "schematic";
	String TAG_LON_MAPPINGS = "lon_mappings";
	String TAG_LON_MAPPING = "lon_mapping";
	String TAG_BACVIEW_FILES = "bacview_files";
	String TAG_BACVIEW_FILE = "bacview_file";
	String TAG_EQUIPMENT_TOUCHES = "equipment_touches";
	String TAG_EQUIPMENT_TOUCH = "equipment_touch";
	String TAG_MENUGROUP = "menugroup";
	String TAG_MENUITEM = "menuitem";
	String TAG_OPTIONS = "options";
	String TAG_OPTION = "option";
	String TAG_FILE_INFO = "file_info";
	/**
	 * Shares the value "version" with ATTRIBUTE_MINOR_VERSION. As a tag it names an element, and
	 * as an attribute it names the minor version on an element.
	 */
	String TAG_VERSION = "version";
	String TAG_TIMESTAMP = "timestamp";
	String TAG_CCN_PROPERTIES = "ccn_properties";
	String TAG_GLOBAL_ICE_REFERENCES = "global_ice_references";
	String TAG_DRIVERS = "drivers";
	String TAG_DRIVER = "driver";
	String TAG_FILE_PERMISSIONS = "file_permissions";
	String TAG_PERMISSIONS = "permissions";
	String TAG_SELECTION_MAPPINGS = "selection_mappings";
	String TAG_MAPPING = "mapping";
	String TAG_CONDITION = "condition";
	String TAG_SAL_ATTRIBUTES = "sal_attributes";
	String TAG_SAL_ATTRIBUTE = "sal_attribute";
	String TAG_AUTODISCOVERY = "ccn_autodiscovery";
	String TAG_CREATED_BY = "created_by";
	String TAG_APPENDED_TEXT = "appended_text";
	String TAG_SUPPORTED_LOCALES = "supported_locales";
	/**
	 * Parent and child tags for the locales a data source declares. ATTRIBUTE_LOCALE and
	 * ATTRIBUTE_IS_COMPLETE_TRANSLATION are the attribute keys kept next to them.
	 */
	String TAG_SUPPORTED_LOCALE = "supported_locale";
 	

	/* attributes */
	String ATTRIBUTE_DISPLAY_NAME = "display_name";
	String ATTRIBUTE_REFERENCE_NAME = "reference_name";
	String ATTRIBUTE_EQUIPMENT_CATEGORY = "equipment_category";
	String ATTRIBUTE_IS_MULTISELECT = "is_multiselect";
	String ATTRIBUTE_SHOW_IN_SPEC = "show_in_spec";
	String ATTRIBUTE_SHOW_IN_ENGINEERING = "show_in_engineering";
	String ATTRIBUTE_MARK_FOR_ZN = "mark_for_zn";
	String ATTRIBUTE_IS_SELECTED = "is_selected";
	String ATTRIBUTE_IS_HIDDEN = "is_hidden";
	String ATTRIBUTE_TYPE = "type";
	String ATTRIBUTE_IS_TREND = "is_trend";
	String ATTRIBUTE_IS_ALARM = "is_alarm";
	String ATTRIBUTE_IS_SHOW_ON_GRAPHIC = "is_show_on_graphic";
	String ATTRIBUTE_SORT_ORDER = "sort_order";
	String ATTRIBUTE_ICON = "icon";
	String ATTRIBUTE_USE_UNITARY_NAMING = "use_unitary_naming";
	String ATTRIBUTE_NAME = "name";
	String ATTRIBUTE_PATH = "path";
	String ATTRIBUTE_LARGE_SIZE = "large_size";
	/**
	 * The minor version is stored under the plain name "version", while the major version has its
	 * own "major_version" key. Code that reads "version" gets the minor part only.
	 */
	String ATTRIBUTE_MINOR_VERSION = "version";
	String ATTRIBUTE_MAJOR_VERSION = "major_version";
	/**
	 * The has_* flags below record whether an equipment carries each kind of content, such as a
	 * point list, a sequence or logic.
	 */
	String ATTRIBUTE_HAS_OPTION = "has_option";
	String ATTRIBUTE_IS_DEFAULT = "is_default";
	String ATTRIBUTE_HAS_POINT_LIST = "has_point_list";
	String ATTRIBUTE_HAS_SEQUENCE = "has_sequence";
	String ATTRIBUTE_HAS_CONFIGURATION_TEXT = "has_configuration_text";
	String ATTRIBUTE_HAS_PROGRAM_SPEC = "has_program_spec";
	String ATTRIBUTE_HAS_LOGIC = "has_logic";
	String ATTRIBUTE_HAS_GRAPHIC = "has_graphic";
	String ATTRIBUTE_HAS_BACVIEW = "has_bacview";
	String ATTRIBUTE_HAS_BACVIEW_ALARM = "has_bacview_alarm";
	String ATTRIBUTE_VALUE = "value";
	String ATTRIBUTE_EXPRESSION = "expression";
	String ATTRIBUTE_CONVERSION_METHOD = "conversion_method";
	String ATTRIBUTE_TABLE_TYPE = "table_type";
	String ATTRIBUTE_TABLE_NAME = "table_name";
	String ATTRIBUTE_POINT_NAME = "point_name";
	String ATTRIBUTE_DATA = "data";
	String ATTRIBUTE_PIC_TYPE = "pic_type";
	/**
	 * Attribute name for a stored hash code. Its value is compared as text wherever it is read.
	 */
	String ATTRIBUTE_HASH_CODE = "hash_code";
	String ATTRIBUTE_MODEL = "model";
	String ATTRIBUTE_SCREEN_NAME = "screen_name";
	String ATTRIBUTE_IS_SYSTEM_SCREEN = "is_system_screen";
	String ATTRIBUTE_IDENTIFIER = "identifier";
	String ATTRIBUTE_DESCRIPTION = "description";
	String ATTRIBUTE_ALARM_ID = "alarm_id";
	String ATTRIBUTE_USE_HORN = "use_horn";
	String ATTRIBUTE_RESTRICTION = "restriction";
	String ATTRIBUTE_EQUIPMENT_CLASSIFICATION = "equipment_classification";
	String ATTRIBUTE_CONTROL = "control";
	String ATTRIBUTE_EDITABLE = "editable";
	String ATTRIBUTE_DIGITS_RIGHT = "digits_right";
	String ATTRIBUTE_DIGITS_LEFT = "digits_left";
	String ATTRIBUTE_HALF_ROUND = "half_round";
	String ATTRIBUTE_SHOW_DEGREE = "show_degree";
	String ATTRIBUTE_USE_VALUE = "use_value";
	String ATTRIBUTE_VALUE_ARRAY = "value_array";
	String ATTRIBUTE_FIELD_WIDTH = "field_width";
	String ATTRIBUTE_FORMAT = "format";
	String ATTRIBUTE_FILE_TYPE = "file_type";
	String ATTRIBUTE_PERMIT_UPLOAD = "permit_upload";
	String ATTRIBUTE_PERMIT_DOWNLOAD = "permit_download";
	String ATTRIBUTE_PERMIT_VIEW_LOGIC = "permit_view_logic";
	String ATTRIBUTE_PERMIT_EDIT = "permit_edit";
	String ATTRIBUTE_IS_COMPLETE_TRANSLATION = "is_complete_translation";
	String ATTRIBUTE_LOCALE = "locale";
	
	/* Salamander Attributes tags */
	String SAL_ATTRIBUTE_SUPPORT_BACVIEW_HTML = "support_bacview_html";
	String SAL_ATTRIBUTE_ADD_VERSION_TO_FILENAMES = "add_version_to_filenames";
	String SAL_ATTRIBUTE_LOCK_VIEW = "lock_view";
	String SAL_ATTRIBUTE_LOCK_EQUIPMENT = "lock_equipment";
	String SAL_ATTRIBUTE_SIZE_GRAPHIC_ON_BACKGROUND = "size_graphic_on_background";
	/**
	 * These three values match SalConnection's ATTRIBUTE_VENDOR, ATTRIBUTE_SAL_ID and
	 * ATTRIBUTE_SAL_NAME, so getSalAttributeValue can be called with either set of constants.
	 */
	String SAL_ATTRIBUTE_VENDOR_NAME = "vendor_name";
	String SAL_ATTRIBUTE_SAL_ID = "sal_id";
	String SAL_ATTRIBUTE_SAL_NAME = "sal_name";	
	String SAL_ATTRIBUTE_PREFERRED_VIEW_TYPE = "preferred_view_type";
	/**
	 * The stored key reads "does_not_allow_custom_points". Data must use that spelling, whatever
	 * the constant is called.
	 */
	String SAL_ATTRIBUTE_DOES_NOT_SUPPORT_CUSTOM_POINTS = "does_not_allow_custom_points";
	String SAL_ATTRIBUTE_ENABLE_TREND_HISTORIAN = "enable_trend_historian";
	String SAL_ATTRIBUTE_SUPPORTED_PROTOCOL = "supported_protocol";
	String SAL_ATTRIBUTE_REMOVE_EQUIPMENT_PREVIEW = "remove_equipment_preview";
	String SAL_ATTRIBUTE_PERMISSIONS_VENDOR_ID = "permissions_vendor_id";
	String SAL_ATTRIBUTE_PERMISSIONS_ID = "permissions_id";
	/**
	 * Each key here names one Sal-level switch or setting. A lookup of a key that is absent gets
	 * whatever default the reading code applies.
	 */
	String SAL_ATTRIBUTE_SAVE_AS_PRE_FIVE_ZERO_VERSION = "save_as_pre_five_zero_version";
	String SAL_ATTRIBUTE_SHOW_EQUIPMENT_VERSION_IN_MENU = "show_equipment_version_in_menu";
	String SAL_ATTRIBUTE_SHOULD_SHOW_RESTRICTION_LEVELS = "should_show_restriction_levels";
	String SAL_ATTRIBUTE_IS_POST_MIXED_SYSTEMS = "is_post_mixed_systems";
	String SAL_ATTRIBUTE_SUPPORTS_DUAL_GRAPHIC_TYPES = "supports_dual_graphic_types";	
	String SAL_ATTRIBUTE_SUPPORTED_GRAPHIC_IDENTIFIERS = "supported_graphic_identifiers";
	String SAL_ATTRIBUTE_SHOULD_CHECK_PERMISSIONS = "should_check_permissions";
	String SAL_ATTRIBUTE_SUPPORTS_UNIT_CONVERSION = "supports_unit_conversion";
	String SAL_ATTRIBUTE_SUPPORTS_EQ_CLASS_SELECTION = "supports_eq_class_selection";
	
	String PASSWORD = "<PASSWORD>";
	
	/**
	 * The constant names are lowercase with underscores. Text turned into this enum with valueOf
	 * must match them exactly, for example "bacview_date"; "BACVIEW_DATE" would throw
	 * IllegalArgumentException.
	 */
	enum BacviewControlType 
	{ 
		bacview_number, 
		bacview_multistate, 
		bacview_date, 
		bacview_time, 
		bacview_link; 
	}
	
	// BACview screen names
	String BACVIEW_HOME_SCREEN_NAME = "home";
	String BACVIEW_STANDBY_SCREEN_NAME = "standby";
	String BACVIEW_ADMIN_SCREEN_NAME = "admin";
	// Screens that could have "attribute" tag
	String BACVIEW_USERPW_SCREEN_NAME = "USERPW";
	String BACVIEW_ALARM_SCREEN_NAME = "ALARM";
	String BACVIEW_CLOCKSET_SCREEN_NAME = "CLOCKSET";
	String BACVIEW_KEYPAD_SCREEN_NAME = "KEYPAD";
	
	/**
	 * Tag for the preferred view size, kept apart from SAL_ATTRIBUTE_PREFERRED_VIEW_TYPE.
	 */
	String TAG_PREFERRED_VIEW_SIZE = "view_size";
	
	/**
	 * Parent and child tags for the list of licenses an item supports.
	 */
	String TAG_SUPPORTED_LICENSES = "supported_licenses";
	String TAG_LICENSE = "license";
	
	/**
	 * Attribute name for the flag that marks breaking ZN rules. It sits beside
	 * ATTRIBUTE_MARK_FOR_ZN defined above.
	 */
	String ATTRIBUTE_BREAKS_ZN_RULES = "breaks_zn_rules";

	/**
	 * An int sentinel rather than null, so callers test for -1 to mean that no classification set
	 * applies.
	 */
	int NO_EQUIPMENT_CLASSIFICATION_SET = -1;

	/**
	 * Tag holding the name of the Sal file.
	 */
	String TAG_SAL_FILE_NAME = "sal_file_name";
}
