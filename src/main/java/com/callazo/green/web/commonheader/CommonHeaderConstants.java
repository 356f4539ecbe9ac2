package com.callazo.green.web.commonheader;

public class CommonHeaderConstants {

	/**
	 * Request parameter to determine which common header skin to use. Valid values are 
	 * {@link #PROPERTIES}, 
	 * {@link #GRAPHICS}, 
	 * {@link #LOGIC} and
	 * {@link #EXCLUDE_COMMON_HEADER}
	 */
	public static final String PAGE_TYPE = "pagetype";
	
	/**
	 * Value for {@link #PAGE_TYPE} that indicates common header is to be 
	 * configured for properties tabs.
	 */
	public static final String PROPERTIES = "properties";

	/**
	 * Value for {@link #PAGE_TYPE} that indicates common header is to be 
	 * configured for graphic editor tab.
	 */
	public static final String GRAPHICS = "graphics";
	
	/**
	 * Value for {@link #PAGE_TYPE} that indicates common header is to be 
	 * configured for logic editor tab.
	 */
	public static final String LOGIC = "logic";
	
	/**
	 * Value for {@link #PAGE_TYPE} that indicates the common header should be
	 * excluded from the page.
	 */
	public static final String EXCLUDE_COMMON_HEADER = "exclude";

	/**
	 * If set to true, the common header will skip the parameter mismatch check on downloads.
	 */
	public static final String SKIP_PARM_MISMATCH = "skipPM";
	
	/**
	 * Provide a key to a css color to set the button color.
	 */
	public static final String BUTTON_COLOR = "buttonColor";
	
	/**
	 * Provide true to check the communications status for the device before trying to communicate
	 * with the device.
	 */
	public static final String CHECK_FOR_OFFLINE = "checkOffline";
	
	/**
	 * Provide true when the resolve button is to be shown for this page. 
	 */
	public static final String IS_RESOLVE_MODE = "resolveMode";
	
	/**
	 * Private constructor: this class only holds constants.
	 */
	private CommonHeaderConstants() {
		// this class should be non-instantiable.
	}
}
