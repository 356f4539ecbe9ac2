/*
 * Holds only constants used to read and write sal files: folder names, file extensions, fixed file
 * names, two version date patterns, a name prefix and license ids. There are no methods or state,
 * and every String here is a compile-time constant that Java inlines into the classes that use it.
 */
package com.callazo.salamander.foundation.types;

/**
 *  Constants used for salfile reading and writing.  This is SALamander specific.
 *
 */
public interface SalFileConstants {
	public static final String FOLDER_NAME_EXPORT = "equipment_export";
	public static final String FOLDER_NAME_EQUIPMENT = "equipment";
	public static final String FOLDER_NAME_TEMPLATE = "template";
	public static final String FOLDER_NAME_ATTACHMENT = "attachment";
	public static final String FOLDER_NAME_PARSE_FILE = "parse_file";		
	public static final String FOLDER_NAME_SCHEMATIC = "schematic";	
	public static final String FOLDER_NAME_LOGIC = "logic";	
	public static final String FOLDER_NAME_GRAPHIC = "graphic";	
	public static final String FOLDER_NAME_GLOBAL_ICES = "global_ices";			
	public static final String FOLDER_NAME_DRIVER = "driver";			

	
	/**
	 * These are SimpleDateFormat patterns: the first gives eight digits, and the second gives a
	 * two-digit day, a month abbreviation that depends on the locale, and a two-digit year.
	 */
	public static final String SAL_VERSION_DATE_FORMAT = "yyyyMMdd";
	public static final String OLD_SAL_VERSION_DATE_FORMAT = "ddMMMyy";
	
	/**
	 * Extensions include the leading dot. The FILENAME constants after them are bare names without
	 * an extension, except the verification report, which carries ".html".
	 */
	public static final String FILE_EXT_SAL = ".sal"; 
	public static final String FILE_EXT_XML = ".xml"; 
	public static final String FILE_EXT_XCRYPT = ".xcrypt"; 
	public static final String FILE_EXT_SCHEMATIC = ".vdx"; 	
	public static final String FILE_INFO_FILENAME = "file_info";
	public static final String GLOBAL_ICES_FILENAME = "global_ices";		
	public static final String EQUIPMENT_MENU_FILENAME = "menu";	
	public static final String DRIVER_LIST_FILENAME = "driver";		
	public static final String CCN_AUTODISCOVERY_FILENAME = "ccn_autodiscovery";		
	public static final String SAL_VERIFICATION_REPORT_FILENAME = "sal_verification_report.html";
	
	public static final String IVU_SAL_PREFIX = "ivu";
	
	public static final String LICENSE_ID_CARRIER_CCN = "carrier-ccn";
	public static final String LICENSE_ID_CARRIER_CUSTOM = "carrier-custom";
	public static final String LICENSE_ID_CARRIER_BACNET = "carrier-bacnet";
	public static final String LICENSE_ID_ALC = "alc";
	public static final String LICENSE_ID_PSM = "psm";
	public static final String LICENSE_ID_OPT = "opt";
}
