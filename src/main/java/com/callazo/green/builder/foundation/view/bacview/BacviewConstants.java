package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

public class BacviewConstants {
	/** the extensions used to differentiate the executables (exec6 has .kpd, execb has .s37) */
	public static final String EXEC6_EXTENSION = "kpd";
	public static final String EXECB_EXTENSION = "s37";
	
	/**
	 * Buttons top row
	 */
	public static final String BUTTON_MUTE = "MUTE";
	public static final String BUTTON_FN = "FN";
	/**
	 * Buttons second row
	 */
	public static final String BUTTON_PERIOD = "PERIOD";
	public static final String BUTTON_ENTER = "ENTER";
	/**
	 * buttons third row
	 */
	public static final String BUTTON_HOME = "HOME";
	public static final String BUTTON_CANCEL = "CANCEL";

	/**
     * The hot key values for the bacview
     */
	public enum HOT_KEY {
		/**
		 * NONE uses -1 so it never matches a real digit key; getHotKeyFromInt returns it for any
		 * value outside 0 to 9.
		 */
		NONE(-1), KEY_0 (0), KEY_1 (1), KEY_2 (2), KEY_3(3), KEY_4 (4), KEY_5 (5), KEY_6 (6), KEY_7(7), KEY_8 (8), KEY_9 (9);
		
		/**
		 * Boxed so toString can call value.toString(); every constant passes an int, so it is
		 * never null after construction.
		 */
		private Integer value = null;
		private HOT_KEY(int value) {
			this.value = value;
		}

		/**
		 * @return integer value of the hot key
		 */
		public int intValue() {
			return (this.value);
		}

		@Override
		public String toString() {
			// Yields the number as text, e.g. "7" for KEY_7 and "-1" for NONE, not the constant
			// name.
			return value.toString();
		}
	}
	
	/**
	 * @param intValue - integer value of the HOT_KEY
	 * @return the hot key with the given integer value, or NONE if there is none
	 */
	public static final HOT_KEY getHotKeyFromInt (int intValue) {
    	// Linear scan over eleven constants; NONE is checked first but only matches an input of
    	// -1.
    	for (HOT_KEY hotKey : HOT_KEY.values())
    	{
    		if (hotKey.intValue() == intValue)
    			return hotKey;
    	}
    	return HOT_KEY.NONE;
    }
	
	/**
	 * All the arrow key directional values
	 */
	public enum DIRECTION {
		UP, DOWN, LEFT, RIGHT
	}
	
    /**
     * Function key values
     */
	public enum FUNCTION_KEY {
		/**
		 * NONE has no html value, so getFunctionKeyFromHTML can never return it by a match, only
		 * as the fallback.
		 */
		NONE(0), KEY_1 (1, "F1"), KEY_2 (2, "F2"), KEY_3 (3, "F3"), KEY_4(4, "F4");
		private Integer value = null;
		private String htmlValue = null;
		private FUNCTION_KEY(int value, String htmlValue) {
			this.value = value;
			this.htmlValue = htmlValue;
		}
		/**
		 * Used only by NONE, leaving htmlValue null.
		 */
		private FUNCTION_KEY(int value)	{
			this.value = value;
		}

		/**
		 * @return integer value of the function key
		 */
		public int intValue() {
			return (this.value);
		}

		@Override
		public String toString() {
			// Yields the number, e.g. "3" for KEY_3, not the "F3" html string.
			return value.toString();
		}

		/**
		 * @return the html string value for the function key
		 */
		public String htmlValue() {
			return htmlValue;
		}
	}
	
	
	/**
	 * @param htmlString - the html string value of the function key
	 * @return the function_key attached to the given html value, or NONE if there is none
	 */
	public static final FUNCTION_KEY getFunctionKeyFromHTML (String htmlString) {
    	for (FUNCTION_KEY functionKey : FUNCTION_KEY.values())
    	{
    		// The null check skips NONE; the match ignores case, so "f2" gives KEY_2, and a null
    		// argument matches nothing and falls through to NONE.
    		if (functionKey.htmlValue() != null && functionKey.htmlValue().equalsIgnoreCase(htmlString))
    			return functionKey;
    	}
    	return FUNCTION_KEY.NONE;
    }

	/**
	 * @param intValue - integer value of the desired function key
	 * @return the function_key attached to the given intValue, or NONE if there is none
	 */
	public static final FUNCTION_KEY getFunctionKeyFromInt (int intValue) {
    	for (FUNCTION_KEY functionKey : FUNCTION_KEY.values())
    	{
    		// An input of 0 returns NONE by a direct match; any value outside 0 to 4 also returns
    		// NONE.
    		if (functionKey.intValue() == intValue)
    			return functionKey;
    	}
    	return FUNCTION_KEY.NONE;
    }
	
    /**
     * Password value for none
     */
    public static final Integer PASSWORD_LEVEL_NONE = CompilerConstants.NOT_LOGGED_IN;

    /**
     * Password value for user
     */
    public static final Integer PASSWORD_LEVEL_USER = CompilerConstants.USER_LEVEL;

    /**
     * Password value for admin level
     */
    public static final Integer PASSWORD_LEVEL_ADMIN = CompilerConstants.ADMIN_LEVEL;
    
    /**
     * Standby screen name
     */
    public static final String STANDBY_SCREEN_NAME = "standby";
    
    /**
     * Home screen name
     */
    public static final String HOME_SCREEN_NAME = "home";

	/**
	 * default screen name
	 */
	public static final String DEFAULT_SCREEN_NAME = "untitled";

	/**
	 * Default labels for link controls, one for a forward link and one for the previous-screen
	 * link.
	 */
	public static final String DEFAULT_LINK_TEXT = "Link";
	public static final String DEFAULT_PREV_LINK_TEXT = "Prev";
}
