/*
 * Each color constant adds itself to a shared list when constructed, which lets getColor find a
 * constant by its numeric value. A constant holds a color, a display-name key and a description
 * key that defaults to the display-name key when not given.
 */
package com.callazo.logicbuilder.foundation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorConstants
{
	/**
	 * Must stay above the constants. Static initializers run in textual order and each constructor
	 * adds to this list, so declaring it later leaves it null and the first constant throws
	 * NullPointerException.
	 */
	private static List colors = new ArrayList();

	public static class ColorConstant
	{
		public int  value;
		public Color color;
		public String displayNameKey;
		public String descriptionKey;

		public ColorConstant(Color color, String displayNameKey, int value)
		{
			this(color, displayNameKey, value, displayNameKey);
		}

		public ColorConstant(Color color, String displayNameKey, int value, String descriptionKey)
		{
			this.color = color;
			this.descriptionKey = descriptionKey;
			this.displayNameKey = displayNameKey;
			this.value = value;

			// The constructor is public, so any constant built elsewhere also joins the lookup
			// list.
			ColorConstants.colors.add(this);
		}
	}

	public static final ColorConstant BLACK = new ColorConstant(new Color(0,0,0), "Black", 0);
	public static final ColorConstant LIGHT_GRAY = new ColorConstant(new Color(168,168,168), "Gray", 1);
	/**
	 * RED_LOW and RED_HIGH share the same color and display key; only their value and description
	 * key tell them apart.
	 */
	public static final ColorConstant RED_LOW = new ColorConstant(new Color(255,0,0), "Red", 2, "Heating_alarm");
	public static final ColorConstant DARK_BLUE = new ColorConstant(new Color(0,0,255), "Dark_Blue", 3);
	public static final ColorConstant LIGHT_BLUE	= new ColorConstant(new Color(0,255,255), "Light_Blue", 4);
	public static final ColorConstant GREEN = new ColorConstant(new Color(136,252,0), "Green", 5);
	public static final ColorConstant SPECKLED_GREEN = new ColorConstant(new Color(0,252,136), "Speckled_Green", 6, "Free_cool");
	public static final ColorConstant YELLOW = new ColorConstant(new Color(255,255,0), "Yellow", 7);
	public static final ColorConstant ORANGE = new ColorConstant(new Color(252,136,0), "Orange", 8);
	public static final ColorConstant RED_HIGH = new ColorConstant(new Color(255,0,0), "Red", 9, "Cooling_alarm");
	public static final ColorConstant WHITE = new ColorConstant(new Color(255,255,255), "White", 10);
	/**
	 * Values skip 11, 12 and 14, so getColor returns null for those, as for any value without a
	 * constant.
	 */
	public static final ColorConstant CORAL = new ColorConstant(new Color(252,172,164), "Coral", 13);
	public static final ColorConstant PURPLE = new ColorConstant(new Color(252, 0,252), "Purple", 15);


	public static ColorConstant getColor(int value)
	{
		// Linear scan in registration order; the first constant with a matching value is returned.
		Iterator i = colors.iterator();

		while(i.hasNext())
		{
			ColorConstant colorConstant = (ColorConstant) i.next();
			if(colorConstant.value == value)
			{
				return colorConstant;
			}
		}

		return null;
	}
}
