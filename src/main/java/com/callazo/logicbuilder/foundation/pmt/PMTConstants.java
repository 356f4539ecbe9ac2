/*
 * Gathers the protocol mapping tool's shared values in one interface. It holds integer slots 0 to
 * 3 for the BACnet, N2, Modbus and LonWorks protocols, and numeric address or register bounds for
 * each. It also holds many string keys: hyphenated "pmt-" text keys, underscore-style keys, image
 * file names ending in .png, a .csv extension, and short field names such as "object_name" or
 * "nv_number". Nothing here holds state or runs code, and every member is a compile-time constant.
 */
package com.callazo.logicbuilder.foundation.pmt;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers below
 * add nothing. Because each value is a compile-time constant, it is inlined into the code that
 * reads it, and changing one means recompiling that code.
 */
public interface PMTConstants
{
	/**
	 * The four protocol indices run 0 to 3 with no gaps, so they fit positions in a four-element
	 * array or list.
	 */
	static final int BACNET_INDEX = 0;
	static final int N2_INDEX = 1;
	static final int MODBUS_INDEX = 2;
	static final int LONWORKS_INDEX = 3;

	/**
	 * BACnet addresses span 1 to 9999999, a seven-digit decimal ceiling that still fits easily in
	 * an int.
	 */
	static final int BACNET_MIN_ADDRESS = 1;
	static final int BACNET_MAX_ADDRESS = 9999999;

	/**
	 * Unlike the BACnet pair, the N2 pair lists the maximum first; 1 to 255 fits in one unsigned
	 * byte.
	 */
	static final int N2_MAX_ADDRESS = 255;
	static final int N2_MIN_ADDRESS = 1;
	
	/**
	 * LonWorks is the only protocol here whose lowest address is 0; 0 through 4095 covers 4096
	 * values, the range of a 12-bit number.
	 */
	static final int LON_MAX_ADDRESS = 4095;
	static final int LON_MIN_ADDRESS = 0;
	

	/**
	 * Modbus registers start at 1 rather than 0 and top out at 65535, the largest unsigned 16-bit
	 * value.
	 */
	static final int MODBUS_MIN_REGISTER = 1;
	static final int MODBUS_MAX_REGISTER = 65535;

	static final String ENABLE_ALL_NETWORK_VISIBLE = "pmt-enable-all-network-visible";
	static final String DISABLE_ALL_NETWORK_VISIBLE = "pmt-disable-all-network-visible";
	static final String CLEAR_ALL_OBJECT_IDS = "pmt-clear-all-object-ids";
	static final String CLEAR_SELECTED_OBJECT_IDS = "pmt-clear-selected-object-ids";
	static final String ENABLE_ALL = "pmt-enable-all";
	static final String DISABLE_ALL = "pmt-disable-all";
	static final String CLEAR_ALL = "pmt-clear-all";
	static final String SET_STARTING_VALUE = "pmt-set-starting-value";

	static final String REMOVE_TEXT = "pmt-remove-text";
	static final String REMOVE_BACNET_PROPERTY_TOOLTIP = "pmt-remove-tooltip";
	static final String REMOVE_PNG = "remove.png";

	static final String ADD_TEXT = "pmt-add-text";
	static final String ADD_PNG = "add.png";
	static final String ADD_BACNET_PROPERTY_TOOLTIP = "pmt-add-tooltip";
	static final String ADD_DESC = "pmt-add-description";
	static final String REMOVE_DESC = "pmt-remove-description";
	static final String MOVE_UP_DESC = "pmt-move-up-desc";
	static final String MOVE_DOWN_DESC = "pmt-move-down-desc";
	static final String ADD_SNVT_DESC = "pmt-add-snvt-description";
	static final String REMOVE_SNVT_DESC = "pmt-remove-snvt-description";
	static final String ADD_SNVT_TOOLTIP = "pmt-add-snvt-tooltip";
	static final String REMOVE_SNVT_TOOLTIP = "pmt-remove-snvt-tooltip";	
	static final String RESTORED_SNVT_DESC = "pmt-restored-snvt-description";

	/**
	 * These values use capitalised, underscore-separated text instead of the hyphenated "pmt-"
	 * style, so a lookup must use the exact string.
	 */
	static final String BACNET_EDITS = "PMT_BACnet_Edits";
	static final String BUILD_OBJECT_IDS = "pmt-build-object-ids";
	static final String BACNET_PROPERTY_CHANGED = "Changed_Bacnet_Property_from_0_to_1";
	

	static final String CHANGED_N2_POINT_TYPE = "Changed_N2_Point_Type_from_0_to_1";
	static final String CHANGED_N2_POINT_ADDRESS = "Changed_N2_Point_Address_from_0_to_1";
	static final String BUILD_N2_POINT_ADDRESSES = "Build_N2_Point_Addresses";
	static final String CLEAR_SELECTED_N2_ADDRESSES = "Clear_Selected_N2_Addresses";
	static final String CLEAR_SELECTED_LON_MAPPINGS = "Clear_Selected_Lon_Mappings";

	
	static final String MODBUS_TITLE = "MODBUS_Title";
	static final String CHANGED_MODBUS_REGISTER_TYPE = "Changed_MODBUS_Register_Type_from_0_to_1";
	static final String CHANGED_MODBUS_REGISTER_NUMBER = "Changed_MODBUS_Register_Number_from_0_to_1";
	static final String BUILD_MODBUS_REGISTERS = "Build_MODBUS_Registers";
	static final String CLEAR_SELECTED_MODBUS_REGISTERS = "Clear_Selected_MODBUS_Registers";
	
	/**
	 * Icon names are bare file names with no directory part.
	 */
	static final String CLEAR_MAP_ICON = "icon_map.png";
	static final String BUILD_ICON = "icon_build.png";
	static final String PRINT_ICON = "icon_print.png";
	static final String EXPORT_ICON = "icon_export.png";
	static final String IMPORT_ICON = "icon_import.png";
	static final String UNDO_ICON = "icon_back.png";
	static final String REDO_ICON = "icon_forward.png";
	static final String TABLE_UP_ARR = "table_ico_arr_up.png";
	static final String TABLE_DOWN_ARR = "table_ico_arr_down.png";
	static final String TABLE_ADD = "table_ico_plus.png";
	static final String TABLE_MINUS = "table_ico_minus.png";
	
	static final String BUILD_REBUILD_TOOLTIP = "build-rebuild-tooltip";
	static final String CLEAR_SELECTED = "clear-selected-tooltip";
	static final String CLEAR_MNEMONIC = "clear-mnemonic";
	static final String REFRESH_MNEMONIC = "refresh-mnemonic";
	static final String PRINT_MNEMONIC = "print-mnemonic";
	static final String PMT_PRINT_TOOLTIP = "pmt-print-tooltip";
	static final String EXTENSION_CSV = ".csv";
	static final String CSV_DESCRIPTION = "csv-description";
	static final String THIRD_PARTY_EDITOR_TITLE = "third-party-editor-title";
	static final String IMPORT_MNEMONIC = "import-mnemonic";
	static final String IMPORT = "import";
	static final String EXPORT_MNEMONIC = "export-mnemonic";
	static final String EXPORT = "export";

	static final String ERROR_TITLE = "Error_Title";
	static final String FAILED_TO_PRINT = "Failed_To_Print";
	static final String CLOSE = "Close";
	
	static final String EMPTY = "";

	static final String MOVE_UP_MNEMONIC = "move-up-mnemonic";
	static final String MOVE_UP_TOOLTIP = "move-up-tooltip";
	static final String MOVE_DOWN_MNEMONIC = "move-down-mnemonic";
	static final String MOVE_DOWN_TOOLTIP = "move-down-tooltip";
	static final String MOVE_UP_PNG = "move-up.png";
	static final String MOVE_DOWN_PNG = "move-down.png";
	static final String PARENT = "parent";

	/**
	 * Enabled and disabled flags are the strings "1" and "0", not booleans, so compare them by
	 * string content with equals.
	 */
	static final String BIT_DISABLED = "0";
	static final String BIT_ENABLED = "1";

	/**
	 * NO_VALUE is the string "-1", not the integer; Integer.parseInt turns it into -1.
	 */
	static final String NO_VALUE = "-1";

	static final String LONWORKS_TITLE = "Lonworks";

	static final String IS_ENABLED = "is_enabled";
	static final String BACNET_POINTS_VIEW = "bacnet_view";
	static final String NETWORK_VARIABLE_VIEW = "nv_view";
	static final String CONFIG_ICON = "gear.png";
	static final String CONFIG_MNEMONIC = "pmt-config-mnemonic";
	static final String CONFIG_TOOLTIP = "pmt-config-tooltip";
	/**
	 * LON_PROGRAM_ID and PROGRAM_ID hold the same value "program_id", and LON_SELF_DOC_STR and
	 * SELF_DOC_STR both hold "self_doc_str", so either name of a pair gives an identical key.
	 */
	static final String LON_PROGRAM_ID = "program_id";
	static final String LON_SELF_DOC_STR = "self_doc_str";
	static final String LENGTH = "length";
	static final String DISPLAY_NAME = "display_name";
	static final String READ_ONLY = "Read_Write_Title";
	static final String UNITS = "units";
	static final String DEFAULT_VALUE = "default_value";
	static final String OBJECT_NAME = "object_name";
	static final String OBJECT_TYPE = "object_type";
	static final String BACNET_PROPERTY = "bacnet-property";
	static final String DIRECTION = "direction";
	static final String SNVT = "snvt";
	static final String ELEMENT_NAME = "element_name";
	static final String REFRESH_TIME = "refresh_time";
	static final String PRIORITY = "priority";
	static final String ACKNOWLEDGE = "acknowledge";
	static final String NV_NUMBER = "nv_number";
	static final String PROGRAM_ID = "program_id";
	static final String SELF_DOC_STR = "self_doc_str";
	static final String BUILD_SNVTS = "pmt-build-snvts";
	static final String SELECT_SNVT_TYPE = "pmt-select-snvt-type";
	static final String SELECT_DIRECTION = "pmt-select-direction";
	static final String SET_NETWORK_VARIABLE_NAME = "pmt-set-network-variable-name";
	static final String SET_ENABLED = "pmt-set-enabled";
	static final String SET_PRIORITY = "pmt-set-priority";
	static final String SET_REFRESH_TIME = "pmt-set-refresh-time";
	static final String SET_ACKNOWLEDGE = "pmt-set-acknowledge";
	static final String SET_PROGRAM_ID = "pmt-set-program-id";
	static final String SET_SELF_DOC_STR = "pmt-set-self-doc-str";

	static final String ROW_ID = "row_id";
	static final String ENABLED = "enabled";
	static final String INDEX = "index";
	static final String POINT_ADDRESS = "point_address";
	static final String POINT_TYPE = "point_type";
	
	static final String REGISTER_NUMBER = "register_number";
	static final String REGISTER_TYPE = "register_type";
	/**
	 * ROW_INDEX shares the value "row_id" with ROW_ID, and EXCEL_INDEX shares "excel_id" with
	 * EXCEL_ID, so maps keyed by these strings treat each pair as one key.
	 */
	static final String ROW_INDEX = "row_id";
	static final String EXCEL_INDEX = "excel_id";
	static final String PROPERTY_PATH = "property_path";
	/**
	 * OBJECT_ID uses a hyphen ("object-id") while the neighbouring field names use underscores.
	 */
	static final String OBJECT_ID = "object-id";
	static final String IS_FLOAT = "is_float";
	static final String NETWORK_VARIABLE_NAME = "nv_name";
	static final String ADD_REMOVE_POINTS = "add_remove_points";
	static final String NETWORK_VISIBLE = "network_visible";
	static final String EXCEL_ID = "excel_id";
}
