/*
 * Holds only constants: XML element and attribute names for the pdd document, setting keys,
 * history action keys, type and template names, version strings, user interface codes and
 * stylesheet file names. It has no methods and no state. Every field is implicitly public static
 * final, and each String here is a compile-time constant that Java inlines into the classes that
 * use it, so changing a value means recompiling those classes as well. Some values repeat across
 * groups (for example "equipment" is a tag, a type name and a history key), so a string alone does
 * not show which group it came from.
 */
package com.callazo.salamander.foundation.types;

/**
 * Constants used for parsing the pdd xml
 *
 *
 */

public interface PDDConstants {
    /////// XML TAGNAMES ///////
    public static final String TAG_SPECIFICATION = "specification";
    /**
     * Element names are matched as exact, case-sensitive strings. All are lowercase, and most run
     * their words together, but some use underscores (configuration_text, ice_help,
     * ice_include_ref, section_reference, global_ices and the part_ names), so copy the literal
     * rather than deriving it from the constant name.
     */
    public static final String TAG_EQUIPMENT_DEF = "equipmentdefinition";
    public static final String TAG_SPEC_BODY = "specbody";
    public static final String TAG_SPEC_SECTION = "specsection";
    public static final String TAG_SPEC_SECTION_ITEM = "specsectionitem";
    public static final String TAG_ICE_CATEGORY = "icecategory";
    public static final String TAG_SPEC_SECTION_ITEM_DEF = "specsectionitemdef";
    public static final String TAG_ICECATEGORIES = "icecategories";
    /**
     * "icecategory" is a prefix of "icecategoryinstance", so element names must be compared with
     * equals, not startsWith, or an instance element would also match TAG_ICE_CATEGORY.
     */
    public static final String TAG_ICE_CATEGORY_INSTANCE = "icecategoryinstance";
    public static final String TAG_ICE = "ice";
    public static final String TAG_OVERRIDES = "overrides";
    public static final String TAG_OVERRIDE = "override";
    public static final String TAG_CATEGORY_DEFINITION = "categorydefinition";
    public static final String TAG_CATEGORY_DEFINITION_REF = "categorydefinitionref";
    public static final String TAG_SETTINGS = "settings";
    public static final String TAG_SETTING = "setting";
    public static final String TAG_CONSTRAINTS = "constraints";
    public static final String TAG_EQUIPMENTHEADER = "equipmentheader";
    public static final String TAG_EQUIPMENTSECTION = "equipmentsection";
    public static final String TAG_EQUIPMENTSUMMARY = "equipmentsummary";
    public static final String TAG_SEQUENCE_OF_OPERATION = "sequenceofoperation";
    public static final String TAG_CONFIGURATION_TEXT = "configuration_text";
    public static final String TAG_ICE_HELP = "ice_help";
    public static final String TAG_BACVIEW = "bacview";
    public static final String TAG_SEQUENCE = "sequence";
    /**
     * Same string as EQUIPMENT and HISTORY_EQUIPMENT below and as FOLDER_NAME_EQUIPMENT in
     * SalFileConstants, so equals is true between any of them.
     */
    public static final String TAG_EQUIPMENT = "equipment";
    public static final String TAG_POINT = "point";
    public static final String TAG_POINT_LIST = "pointlist";
    /**
     * Same value as ATTRIBUTE_PRODUCT, so "product" names both an element and an attribute;
     * TAG_PRODUCTS is a separate plural element.
     */
    public static final String TAG_PRODUCT = "product";
    public static final String TAG_ICE_INCLUDE_REF = "ice_include_ref";
    public static final String TAG_SOC_COLLECTION = "soccollection";
    public static final String TAG_USERDATA = "userdata";
    public static final String TAG_BIDDER = "bidder";
    public static final String TAG_BIDDERS = "bidders";
    public static final String TAG_CODES = "codes";
    public static final String TAG_CODE = "code";
    public static final String TAG_SECTION_REFERENCE = "section_reference";
    public static final String TAG_SECTION = "section";
    public static final String TAG_RELATEDSECTIONS = "relatedsections";
    public static final String TAG_PRODUCTS = "products";
    public static final String TAG_LINK = "link";
    public static final String TAG_STYLES = "styles";
    public static final String TAG_VERSIONS = "versions";
    public static final String TAG_VERSION = "version";
    public static final String TAG_SELECTIONS = "selections";
    /**
     * Same string as FOLDER_NAME_GLOBAL_ICES and GLOBAL_ICES_FILENAME in SalFileConstants.
     */
    public static final String TAG_GLOBAL_ICES = "global_ices";
    public static final String TAG_DEFAULTS = "defaults";
    public static final String TAG_INPUT = "input";
    public static final String TAG_SPAN = "span";
    /**
     * The TEMPLATE_PART constants further down are these values plus "_2004", for example
     * "part_1_general" + "_2004" = "part_1_general_2004".
     */
    public static final String TAG_PART_1_GENERAL = "part_1_general";
    public static final String TAG_PART_2_PRODUCTS = "part_2_products";
    public static final String TAG_PART_3_EXECUTION = "part_3_execution";
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_KEY = "key";

    public static final String TAG_HISTORY = "history";
    
    
    
    /////// XML ATTRIBUTES ///////
    public static final String ATTRIBUTE_DOCUMENT_VERSION = "document_version";
    public static final String ATTRIBUTE_SAL_VERSION = "sal_version";
    public static final String ATTRIBUTE_SAL_ID = "sal_id";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_CATEGORY = "category";
    public static final String ATTRIBUTE_DEF_REFERENCE_NAME = "def_reference_name";
    /**
     * The value "qty" is shorter than the constant name, so search the XML for "qty", not
     * "quantity".
     */
    public static final String ATTRIBUTE_QUANTITY = "qty";
    public static final String ATTRIBUTE_ICE_CATEGORY = "ice_category";
    /**
     * Holds "reference_name", the same value as ATTRIBUTE_REFERENCE_NAME, so both constants read
     * and write one attribute; an element cannot carry an ICE id and a separate reference name
     * under these two constants.
     */
    public static final String ATTRIBUTE_ICE_ID = "reference_name";
    public static final String ATTRIBUTE_ICE_VERSION = "ice_version";
    public static final String ATTRIBUTE_DEFAULT_ICE_ID = "default_ice_id";
    public static final String ATTRIBUTE_VERSION = "version";
    /**
     * Holds "version", the same as ATTRIBUTE_VERSION, while the major part has its own
     * "major_version" attribute. For an element with version="3" and major_version="2", reading by
     * either ATTRIBUTE_VERSION or ATTRIBUTE_MINOR_VERSION gives "3".
     */
    public static final String ATTRIBUTE_MINOR_VERSION = "version";
    public static final String ATTRIBUTE_MAJOR_VERSION = "major_version";
    public static final String ATTRIBUTE_LOCALE = "locale";
    public static final String ATTRIBUTE_REFERENCE_NAME = "reference_name";
    public static final String ATTRIBUTE_EXPRESSION = "expression";
    public static final String ATTRIBUTE_ID = "id";
    public static final String ATTRIBUTE_VALUE = "value";
    public static final String ATTRIBUTE_UNIT = "unit";
    public static final String ATTRIBUTE_CLASSIFICATION = "classification";
    /**
     * The value includes "def" ("spec_section_item_def_id"), which the constant name leaves out.
     */
    public static final String ATTRIBUTE_SPECSECTION_ITEM_ID = "spec_section_item_def_id";
    public static final String ATTRIBUTE_FILE_NAME = "filename";

    public static final String ATTRIBUTE_LABEL = "label";
    public static final String ATTRIBUTE_INDEX = "index";
    public static final String ATTRIBUTE_SELECTED_DRIVER_NAME = "selected_driver_name";
    /**
     * The value "selected_lon_mapping" has no file-name suffix, unlike the constant name.
     */
    public static final String ATTRIBUTE_SELECTED_LON_MAPPING_FILE_NAME = "selected_lon_mapping";
	public static final String ATTRIBUTE_RESTRICTION = "restriction";
	public static final String ATTRIBUTE_IS_ALARM = "is_alarm";
	public static final String ATTRIBUTE_IS_TREND = "is_trend";
	public static final String ATTRIBUTE_SHOW_ON_GRAPHIC = "show_on_graphic";
	/**
	 * "reference_name_index" begins with "reference_name", so attribute names need exact matching
	 * here too.
	 */
	public static final String ATTRIBUTE_REFNAME_INDEX = "reference_name_index";	
	/**
	 * Same string as SETTING_IS_METRIC, so "is_metric" serves as both an attribute name and a
	 * setting key.
	 */
	public static final String ATTRIBUTE_IS_METRIC = "is_metric";
	public static final String ATTRIBUTE_CONVERSION_METHOD = "conversion_method";
	public static final String ATTRIBUTE_IS_DEFAULT = "is_default";	
	public static final String ATTRIBUTE_IS_SELECTED = "is_selected";
	public static final String ATTRIBUTE_IS_HIDDEN = "is_hidden";
	public static final String ATTRIBUTE_IS_MULTISELECT = "is_multiselect";
	public static final String ATTRIBUTE_IS_EDITABLE = "is_editable";
	public static final String ATTRIBUTE_HAS_TEXT = "has_text";
	public static final String ATTRIBUTE_SECTION_NUMBER = "section_number";
	public static final String ATTRIBUTE_ARTIFACT_ID = "artifact_id";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_SUPPLIER = "supplier";
	public static final String ATTRIBUTE_MANUFACTURER = "manufacturer";
	public static final String ATTRIBUTE_PRODUCT = "product";
	public static final String ATTRIBUTE_IDENTIFIER = "identifier";
	public static final String ATTRIBUTE_MIN_LEFT_DIGITS = "min_left_digits";
	public static final String ATTRIBUTE_MAX_RIGHT_DIGITS = "max_right_digits";
	public static final String ATTRIBUTE_HALF_ROUND = "half_round";
	public static final String ATTRIBUTE_SIZE = "size";
	public static final String ATTRIBUTE_INPUTID = "inputid";
	public static final String ATTRIBUTE_CHECKED = "checked";
	public static final String ATTRIBUTE_CHECKED_BY_DEFAULT = "checked_by_default";
	public static final String ATTRIBUTE_CHECKED_VALUE = "checked_value";
	public static final String ATTRIBUTE_UNCHECKED_VALUE = "unchecked_value";
	public static final String ATTRIBUTE_VALUE_ARRAY = "value_array";
	/**
	 * The three BEHAVIOR_ATTRIBUTE_VALUE constants that follow are values for this attribute, not
	 * attribute names, even though they sit in the attribute block.
	 */
	public static final String ATTRIBUTE_BEHAVIOR = "behavior";
	public static final String BEHAVIOR_ATTRIBUTE_VALUE_PREPEND = "prepend";
	public static final String BEHAVIOR_ATTRIBUTE_VALUE_REPLACE = "replace";
	public static final String BEHAVIOR_ATTRIBUTE_VALUE_APPEND = "append";
	public static final String ATTRIBUTE_DATE = "date";
	public static final String ATTRIBUTE_USER = "user";
	/**
	 * The value is shortened to "msg_ref".
	 */
	public static final String ATTRIBUTE_MESSAGE_REFERENCE = "msg_ref";
	public static final String ATTRIBUTE_PARAM = "param";
	
	public static final String ATTRIBUTE_ENABLED = "enabled";
	
	public static final String ATTRIBUTE_PAGE = "page";
	public static final String ATTRIBUTE_ENGINEERING_OPTION = "engineering_option";
    
	    
    /////// SETTINGS ///////
    public static final String SETTING_COMPANY_NAME = "company_name";
    /**
     * Setting keys are lowercase words joined by underscores, a different shape from the
     * camel-case history keys below.
     */
    public static final String SETTING_PROJECT_NAME = "project_name";
    public static final String SETTING_PROJECT_NUMBER = "project_number";
    public static final String SETTING_LIMIT_BIDDERS = "limit_bidders";
    public static final String SETTING_IS_METRIC = "is_metric";
    /**
     * Each feature setting from here to SETTING_COMMUNICATING_SENSORS, and SETTING_LIMIT_BIDDERS
     * above, has a HISTORY_EDIT_ constant with the same words in its name in the history block. A
     * new feature setting here would follow that pattern with a matching history key.
     */
    public static final String SETTING_THIRD_PARTY_INTEGRATION = "third_party_integration";
    public static final String SETTING_DIGITAL_SUBMITTAL = "digital_submittal";
    public static final String SETTING_SHORT_SPEC = "short_spec";
    public static final String SETTING_FIBER_OPTICS = "fiber_optics";
    public static final String SETTING_DEDICATED_NETWORK = "dedicated_network";
    public static final String SETTING_BACNET_SC = "bacnet_sc";
    public static final String SETTING_VIDEO_TRAINING = "video_training";
    public static final String SETTING_LOGIC_PAGE = "logic_page";
    public static final String SETTING_ENVIRONMENTAL_INDEX = "environmental_index";
    public static final String SETTING_INDOOR_ENVIRONMENTAL_INDEX = "indoor_environmental_index";
    public static final String SETTING_TIME_SPAN_GRAPHIC_REPLAY = "time_span_graphic_replay";
    public static final String SETTING_SEMANTIC_TAGGING = "semantic_tagging";
    public static final String SETTING_NETWORK_HEALTH_MONITORING = "network_health_monitoring";
    public static final String SETTING_VAV_AUTO_COMMISSIONING = "vav_auto_commissioning";
    public static final String SETTING_WEATHER_DATA = "weather_data";
    public static final String SETTING_LIFE_SCIENCES = "life_sciences";
    public static final String SETTING_HOURLY_WEATHER_FORECAST = "hourly_weather_forecast";
    public static final String SETTING_DOOR_STATUS = "door_status";
    public static final String SETTING_LDAP = "ldap";
    public static final String SETTING_OPEN_ADR = "open_adr";
    public static final String SETTING_BACNET_SCHEDULING = "bacnet_scheduling";
    public static final String SETTING_EMS_SCHEDULING = "ems_scheduling";
    public static final String SETTING_MS_EXCHANGE_SCHEDULING = "ms_exchange_scheduling";
    public static final String SETTING_TREND_EXPORT = "trend_export";
    public static final String SETTING_HVAC_SCHEDULE_OPTIMIZATION = "hvac_schedule_optimization";
    public static final String SETTING_INTEGRATED_ALARM_MANAGEMENT = "integrated_alarm_management";
    public static final String SETTING_ONGUARD_DATA_CONNECTOR = "onguard_data_connector";
    public static final String SETTING_INFOSILEM_SCHEDULING = "infosilem_scheduling";
    public static final String SETTING_VIRTUAL_INTEGRATION = "virtual_integration";
    public static final String SETTING_CHILLED_WATER_OPTIMIZER = "chilled_water_optimizer";
    public static final String SETTING_CHILLER_PLANT_CONTROLLER = "chiller_plant_controller";
    public static final String SETTING_ON_PREMISE_FDD = "on_premise_fdd";
    public static final String SETTING_IP_ONLY = "ip_only";
    public static final String SETTING_DISPLAYS_AT_CONTROLLERS = "displays_at_controllers";
    public static final String SETTING_COMMUNICATING_ACTUATORS = "communicating_actuators";
    public static final String SETTING_COMMUNICATING_SENSORS = "communicating_sensors";
	
    /////// TYPE NAMES ///////
	public static final String DOCUMENT = "document";
	/**
	 * Same string as TAG_EQUIPMENT, so a type name and an element name compare as equal.
	 */
	public static final String EQUIPMENT = "equipment";		
	public static final String TEXT = "text";
	/**
	 * A version number placed among the type names; unlike the VERSION_ constants just below, its
	 * value is a number string, not a name.
	 */
	public static final String VERSION = "1.0";
	public static final String MENUGROUP = "menugroup";
	public static final String MENU_ITEM = "menuitem";			

    /**
     * These hold names ("ashrae_spec", "pdd", "sal"), not version numbers; the matching numbers
     * are CURRENT_ASHRAE_VERSION, CURRENT_PDD_VERSION and CURRENT_SAL_VERSION further down.
     */
    public static final String VERSION_ASHRAE_SPEC = "ashrae_spec";		
    public static final String VERSION_PDD = "pdd";				
    public static final String VERSION_SAL = "sal";		
    
    /////// CONSTANT VALUES ///////
    public static final String TRUE = "true";
    /**
     * TRUE and FALSE are the lowercase words Boolean.toString returns, so String.valueOf(flag)
     * always equals one of them, and Boolean.parseBoolean maps them back. HISTORY_TRUE and
     * HISTORY_FALSE below hold the same two strings.
     */
    public static final String FALSE = "false";    
    public static final String CUSTOM_TYPE_NAME = "custom";
    /**
     * The value is a run of ten hyphens, not a word, so it never matches any name built from
     * letters.
     */
    public static final String CUSTOM_EQUIPMENT_GROUP = "----------";
    public static final String CUSTOM_EQUIPMENT_MENU_ITEM = "Custom Equipment";
    /**
     * History action keys are camel-case strings starting lowercase, so a setting key cannot be
     * turned into its history key by simple text replacement. For example,
     * "third_party_integration" pairs with "editThirdPartyIntegration".
     */
    public static final String HISTORY_CREATED_PROJECT = "projectCreated";
    public static final String HISTORY_ADD_EQUIPMENT = "addEquipment";
    public static final String HISTORY_DELETE_EQUIPMENT = "deleteEquipment";
    public static final String HISTORY_DUPLICATE_EQUIPMENT = "duplicateEquipment";
    public static final String HISTORY_ADD_EQUIPMENT_FROM_PROJECTS = "addEquipmentFromProjects";
    public static final String HISTORY_COPY_EQUIPMENT_TO_PROJECT = "copyEquipmentToProject";
    public static final String HISTORY_EDIT_SEQUENCE_TEXT = "editSequenceText";
    public static final String HISTORY_EDIT_THIRD_PARTY_INTEGRATION = "editThirdPartyIntegration";    
    public static final String HISTORY_EDIT_DIGITAL_SUBMITTAL = "editDigitalSubmittal";
    public static final String HISTORY_EDIT_SHORT_SPEC = "editShortSpec";
    public static final String HISTORY_EDIT_FIBER_OPTICS = "editFiberOptics";
    public static final String HISTORY_EDIT_DEDICATED_NETWORK = "editDedicatedNetwork";
    public static final String HISTORY_EDIT_BACNET_SC = "editBacnetSc";
    public static final String HISTORY_EDIT_VIDEO_TRAINING = "editVideoTraining";
    public static final String HISTORY_EDIT_LOGIC_PAGE = "editLogicPage";
    public static final String HISTORY_EDIT_ENVIRONMENTAL_INDEX = "editEnvironmentalIndex";
    public static final String HISTORY_EDIT_INDOOR_ENVIRONMENTAL_INDEX = "editIndoorEnvironmentalIndex";
    public static final String HISTORY_EDIT_TIME_SPAN_GRAPHIC_REPLAY = "editTimeSpanGraphicReplay";
    public static final String HISTORY_EDIT_SEMANTIC_TAGGING = "editSemanticTagging";
    public static final String HISTORY_EDIT_NETWORK_HEALTH_MONITORING = "editNetworkHealthMonitoring";
    public static final String HISTORY_EDIT_VAV_AUTO_COMMISSIONING = "ediVavAutoCommissioning";
    public static final String HISTORY_EDIT_WEATHER_DATA = "editWeatherData";
    public static final String HISTORY_EDIT_LIFE_SCIENCES = "editLifeSciences";
    public static final String HISTORY_EDIT_HOURLY_WEATHER_FORECAST = "editHourlyWeatherForecast";
    public static final String HISTORY_EDIT_DOOR_STATUS = "editDoorStatus";
    public static final String HISTORY_EDIT_LDAP = "editLdap";
    public static final String HISTORY_EDIT_OPEN_ADR = "editOpenAdr";
    public static final String HISTORY_EDIT_BACNET_SCHEDULING = "editBacnetScheduling";
    public static final String HISTORY_EDIT_EMS_SCHEDULING = "editEmsScheduling";
    public static final String HISTORY_EDIT_MS_EXCHANGE_SCHEDULING = "editMsExchangeScheduling";
    public static final String HISTORY_EDIT_TREND_EXPORT = "editTrendExport";
    public static final String HISTORY_EDIT_HVAC_SCHEDULE_OPTIMIZATION = "editHvacScheduleOptimization";
    public static final String HISTORY_EDIT_INTEGRATED_ALARM_MANAGEMENT = "editIntegratedAlarmManagement";
    public static final String HISTORY_EDIT_ONGUARD_DATA_CONNECTOR = "editOnguardDataConnector";
    public static final String HISTORY_EDIT_INFOSILEM_SCHEDULING = "editInfosilemScheduling";
    public static final String HISTORY_EDIT_VIRTUAL_INTEGRATION = "editVirtualIntegration";
    public static final String HISTORY_EDIT_CHILLED_WATER_OPTIMIZER = "editChilledWaterOptimizer";
    public static final String HISTORY_EDIT_CHILLER_PLANT_CONTROLLER = "editChillerPlantController";
    public static final String HISTORY_EDIT_ON_PREMISE_FDD = "editOnPremiseFdd";
    public static final String HISTORY_EDIT_IP_ONLY = "editIpOnly";    
    public static final String HISTORY_EDIT_DISPLAYS_AT_CONTROLLERS = "editDisplaysAtControllers";
    public static final String HISTORY_EDIT_COMMUNICATING_ACTUATORS = "editCommunicatingActuators";
    public static final String HISTORY_EDIT_COMMUNICATING_SENSORS = "editCommunicatingSensors";         
    public static final String HISTORY_EDIT_LIMIT_BIDDERS = "editLimitBidders";
    public static final String HISTORY_EDIT_BIDDER_INFO = "editBidderInfo";           
    /**
     * Equal to TRUE and FALSE above, so values written with either pair compare as equal.
     */
    public static final String HISTORY_TRUE = "true";
    public static final String HISTORY_FALSE = "false";
    public static final String HISTORY_REMOVED = "removed";
    public static final String HISTORY_REUSED = "reused";
    public static final String HISTORY_DISABLED = "disabled";
    public static final String HISTORY_OPERATION = "operation";
    public static final String HISTORY_CHANGED_PROJECT_NAME = "changedProjectName"; 
    public static final String HISTORY_CHANGED_PROJECT_NUMBER = "changedProjectNumber";     
    public static final String HISTORY_CHANGED_PREPARED_BY = "changedPreparedBy";
    public static final String HISTORY_USING_ENGLISH = "usingEnglish";
    public static final String HISTORY_USING_METRIC = "usingMetric";
    
    /**
     * These name areas of the project rather than actions; HISTORY_EQUIPMENT has the same
     * "equipment" value as TAG_EQUIPMENT.
     */
    public static final String HISTORY_PROJECT_INFO = "projectInfo";
    public static final String HISTORY_EQUIPMENT = "equipment";
    public static final String HISTORY_OPERATOR_INTERFACE = "operatorInterface";
    public static final String HISTORY_COMMUNICATIONS = "communications";
    public static final String HISTORY_PROGRAMMING = "programming";
    public static final String HISTORY_SITE_CONDITIONS = "siteConditions";
    public static final String HISTORY_APPROVED_VENDORS = "approvedVendors";    
    public static final String HISTORY_RELATED_PRODUCTS = "relatedProducts";
    public static final String HISTORY_RELATED_WORK = "relatedWork";
    public static final String HISTORY_CODES_AND_STANDARDS = "codesAndStandards";    
    public static final String HISTORY_POINTS = "points";
    
    public static final String HISTORY_CHANGED_EQUIPMENT_NAME = "changedEquipmentName";
    public static final String HISTORY_CHANGED_EQUIPMENT_QUANTITY = "changedEquipmentQuantity";
    public static final String HISTORY_SELECTED_ICE = "selectedICE";
    public static final String HISTORY_UNSELECTED_ICE = "unselectedICE";
    public static final String HISTORY_CHANGED_SEQUENCE_INPUT = "changedSequenceInput";

    /**
     * Each related-products and related-work action key is its area key plus a verb, for example
     * "relatedProducts" + "SelectItem" = "relatedProductsSelectItem" and "relatedWork" + "AddItem"
     * = "relatedWorkAddItem".
     */
    public static final String HISTORY_RELATED_PRODUCTS_SELECT_ITEM = "relatedProductsSelectItem";
    public static final String HISTORY_RELATED_PRODUCTS_UNSELECT_ITEM = "relatedProductsUnselectItem";
    public static final String HISTORY_RELATED_PRODUCTS_ADD_ITEM = "relatedProductsAddItem";
    public static final String HISTORY_RELATED_PRODUCTS_EDIT_ITEM  = "relatedProductsEditItem";
    public static final String HISTORY_RELATED_PRODUCTS_EDIT_TEXT = "relatedProductsEditText";
    
    public static final String HISTORY_RELATED_WORK_ADD_ITEM = "relatedWorkAddItem";
    public static final String HISTORY_RELATED_WORK_EDIT_ITEM = "relatedWorkEditItem";    
    public static final String HISTORY_RELATED_WORK_SELECT_ITEM = "relatedWorkSelectItem";
    public static final String HISTORY_RELATED_WORK_UNSELECT_ITEM = "relatedWorkUnselectItem";
    
    /**
     * These begin with "customPoints", not with the HISTORY_POINTS value "points", so the
     * area-prefix pattern above does not hold for them.
     */
    public static final String HISTORY_CUSTOM_POINTS_ADD_POINT = "customPointsAddPoint";
    public static final String HISTORY_CUSTOM_POINTS_DELETE_POINT = "customPointsDeletePoint";
    public static final String HISTORY_CUSTOM_POINTS_EDIT_POINT_NAME = "customPointsEditPointName";
    public static final String HISTORY_CUSTOM_POINTS_CHANGE_TYPE = "customPointsChangeType";
    public static final String HISTORY_CUSTOM_POINTS_CHANGE_TREND = "customPointsChangeTrend";
    public static final String HISTORY_CUSTOM_POINTS_CHANGE_ALARM = "customPointsChangeAlarm";
    public static final String HISTORY_CUSTOM_POINTS_CHANGE_GRAPHIC = "customPointsChangeGraphic";                        

    public static final String HISTORY_UPDATE_EQUIPMENT = "updateEquipment";    
    
    
    // **************** DOCUMENT VERSION AND CONSTRUCTOR RELATED ****************//    
    
    public static final String CURRENT_EQUIPMENT_VERSION = "20060308";
    /**
     * Both equipment version strings are eight digits long, so String.compareTo orders them as
     * their numeric values would. "20040922".compareTo("20060308") is negative because the first
     * difference, at index 3, is '4' against '6'.
     */
    public static final String MINIMUM_EQUIPMENT_VERSION = "20040922";
    
    /**
     * These three hold the same string, mixing digits and letters, so the digit-order comparison
     * that works for the equipment versions above does not carry over to them.
     */
    public static final String CURRENT_PDD_VERSION = "08mar06";
    public static final String CURRENT_SAL_VERSION = "08mar06";
    public static final String CURRENT_ASHRAE_VERSION = "08mar06";

    // User Interface types.
    public static final int UI_ADMIN_TOOLS = 0;
    /**
     * The codes run from 0 to 5 with no gaps, so a range check is 0 to 5. An int field that was
     * never assigned defaults to 0, which reads as UI_ADMIN_TOOLS.
     */
    public static final int UI_CTRLSPECBUILDER = 1;
    public static final int UI_ENGINEERING_TOOLS = 2;
    public static final int UI_LOCAL_CLIENT = 3;
    public static final int UI_LOCAL_CLIENT_LOGICBUILDER = 4;
    public static final int UI_LOCAL_CLIENT_VIEWBUILDER = 5;
    
    // **************** DATA TEMPLATE RELATED ****************//
    
    public static final String TEMPLATE_SPECPROJECT = "specproject";
    /**
     * The three _2004 template names are the matching TAG_PART values with "_2004" appended.
     */
    public static final String TEMPLATE_PART1_GENERAL_2004 = "part_1_general_2004";
    public static final String TEMPLATE_PART2_PRODUCTS_2004 = "part_2_products_2004";
    public static final String TEMPLATE_PART3_EXECUTION_2004 = "part_3_execution_2004";
    public static final String TEMPLATE_PICTYPE_ALIASES = "pictype_aliases";
    public static final String TEMPLATE_GLOBAL_LOGIC_UNITS = "global_logic_units";	
        
    // **************** STYLE SHEETS ****************//    
    public static final String STYLESHEET_BIDDERS = "bidders.xsl";
    /**
     * Bare file names with the .xsl extension and no folder part.
     */
    public static final String STYLESHEET_BUILDING_CODES = "building_codes.xsl";    
    public static final String STYLESHEET_SEQUENCE_POINTS = "sequence_points.xsl";	
    public static final String STYLESHEET_EQUIPMENT_SPEC = "equipment_spec.xsl";		
    public static final String STYLESHEET_EQUIPMENT_HEADER = "equipment_header.xsl";
    public static final String STYLESHEET_EQUIPMENT_TO_TOC = "equipment_to_toc.xsl";
    public static final String STYLESHEET_EQUIPMENT_SUMMARY = "equipment_summary.xsl";
    public static final String STYLESHEET_DOCUMENT_TOC = "document_toc.xsl";
    public static final String STYLESHEET_NAVIGATION_TOC = "navigation_toc.xsl";
    public static final String STYLESHEET_EVALUATE = "evaluate.xsl";    
    public static final String STYLESHEET_PRODUCTS = "products.xsl";
    public static final String STYLESHEET_SECTIONS = "sections.xsl";

    // **************** ETC ****************//
   
    public static final String BUILDING_CODE_BACNET = "ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems";



}
