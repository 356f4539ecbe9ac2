package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class centralizes the knowledge about Eikon colors.  It reads the file containing Eikon colors
 * and provides easy lookup of a color given an index.  It also provides the reverse--lookup of an index
 * given a color (imperfect, since the entire color space is not represented.)
 */
public class EikColorLord
{
	private static HashMap<String,Color> indexToColorMap = new HashMap<String, Color>();
	private static HashMap<String,ColorGroup> nameToGroupColorMap = new HashMap<String,ColorGroup>();

	// static initialization
	static
	{
		// Loaded once when the class is first used; every lookup below sees only what this block
		// managed to read.
		File eikColors = new File(Foundation.RESOURCES_DIRECTORY, "eikcolors.xml");
		SAXBuilder saxBuilder = new SAXBuilder();

		// Any failure, including a missing file or a non-numeric red, green or blue, is printed
		// and swallowed, so the maps keep whatever colors were added before the failure and may be
		// empty.
		try {
			Document colorDoc = saxBuilder.build(eikColors);
			List colorElems = colorDoc.getRootElement().getChildren("color");
			for (Object colorElem : colorElems)
			{
				Element nextColor = (Element) colorElem;

				String index = nextColor.getAttributeValue("index");
				int red = Integer.parseInt(nextColor.getAttributeValue("red"));
				int green = Integer.parseInt(nextColor.getAttributeValue("green"));
				int blue = Integer.parseInt(nextColor.getAttributeValue("blue"));
				String groupName = nextColor.getAttributeValue("group");
				String indexInGroup = nextColor.getAttributeValue("index-in-group");
				String groupIndex = nextColor.getAttributeValue("group-number");
				// A color without the visible-in-eikon attribute counts as not visible.
				boolean isVisible = JDomUtility.getAttributeAsBoolean(nextColor,"visible-in-eikon",false);
				
				Color color = new Color(red, green, blue);
				addColor(color,index,groupName,indexInGroup,groupIndex,isVisible);
			}

            // Must run after every color is added, because groups are filled in document order and
            // only sorted here.
            sortColors();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Adds the color info to the appropriate map.
	 *
	 * @param color The actual color
	 * @param index The color's Eikon index
	 * @param groupName The name of the group the color belongs to
	 * @param indexInGroup The index of the color within the group
	 * @param groupIndex The index of the group of colors this color belongs to.
	 * @param isVisible Tells whether this color should be displayed in Eikon's GUI.
	 */
	private static void addColor(Color color,String index,String groupName,String indexInGroup,String groupIndex,boolean isVisible)
	{
		// A repeated index replaces the earlier color in this map, but the earlier color stays in
		// its group.
		indexToColorMap.put(index, color);

		int indexIntoGroupNumber = convertToIntegerSafely(indexInGroup);

		ColorGroup colorGroup = nameToGroupColorMap.get(groupName);

		// The group number and visibility come only from the first color seen in a group; later
		// colors with different values do not change them.
		if (colorGroup == null)
		{
			int groupIndexNumber = convertToIntegerSafely(groupIndex);
			colorGroup = new ColorGroup(groupIndexNumber,isVisible);
			nameToGroupColorMap.put(groupName,colorGroup);
		}

		colorGroup.colorInfo.add(new ColorInfo(color,indexIntoGroupNumber));
	}

	/**
	 * Converts the passed string to an integer.  If the string is null, empty or not a valid integer
	 * it returns 0.
	 *
	 * @param text A number in text form
	 *
	 * @return The number.
	 */
	private static int convertToIntegerSafely(String text)
	{
		try
		{
			// A missing or blank attribute gives 0 without a stack trace; only unparseable text is
			// printed.
			if ( (text == null) || text.equals("") )
				return 0;
			else
				return Integer.parseInt(text);
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			return 0;
		}

	}

	/**
	 * The class containing info for a group of colors
	 */
	public static class ColorGroup
	{
		/**
		 * The list is handed out directly by getColorInfo, so callers can reorder or change a
		 * group's colors.
		 */
		private List<ColorInfo> colorInfo = new ArrayList<ColorInfo>();
		private int groupIndex;
		private boolean visible;

		public ColorGroup(int groupIndex, boolean isVisible)
		{
			this.groupIndex = groupIndex;
			visible = isVisible;
		}

		public List<ColorInfo> getColorInfo()
		{
			return colorInfo;
		}

		public int getGroupIndex()
		{
			return groupIndex;
		}

		public boolean isVisible()
		{
			return visible;
		}
	}

	/**
	 * The class containing info for one color.
	 */
	public static class ColorInfo
	{
		private Color color;
		private int indexInGroup;

		public ColorInfo(Color color, int indexInGroup)
		{
			this.color = color;
			this.indexInGroup = indexInGroup;
		}

		public Color getColor()
		{
			return color;
		}

		public int getIndexInGroup()
		{
			return indexInGroup;
		}
	}

	/**
	 * Returns a color, given the index of that color in the Eikon scheme.
	 *
	 * @param index The Eikon color index
	 *
	 * @return The color associated with the index, or null if the index is invalid.
	 */
	public static Color getColor(String index)
	{
		return indexToColorMap.get(index);
	}

	/**
	 * Gets the Eikon index of the color which is closest (by simple comparison) to the passed-in color.
	 *
	 * Note that because Eikon does not support the entire color spectrum, an exact color may not be
	 * available.  In this case we return the index of the closest color we can.
	 *
	 * @param color The color whose Eikon index is to be found.
	 *
	 * @return The Eikon index of the closest color
	 */
	public static String getIndex(Color color)
	{
		String index = null;

		// Starting at 255 means a candidate whose largest channel gap is exactly 255 is never
		// chosen; if every gap is 255, or the map is empty, null is returned.
		int difference = 255;
		Set<String> keySet = indexToColorMap.keySet();

		for (String key : keySet)
		{
			Color color1 = indexToColorMap.get(key);

			// A channel more than 100 below both other channels is treated as 0.
			// This effectively "buckets" certain colors.
			int colorRed = (color.getBlue()-color.getRed() > 100) && (color.getGreen()-color.getRed() > 100) ? 0 : color.getRed();
			int colorGreen = (color.getRed()-color.getGreen() > 100) && (color.getBlue()-color.getGreen() > 100) ? 0 : color.getGreen();
			int colorBlue = (color.getRed()-color.getBlue() > 100) && (color.getGreen()-color.getBlue() > 100) ? 0 : color.getBlue();

			int redDiff = Math.abs(colorRed - color1.getRed());
			int greenDiff = Math.abs(colorGreen - color1.getGreen());
			int blueDiff = Math.abs(colorBlue - color1.getBlue());

			// Distance is the largest single-channel gap, so (10, 10, 60) against (0, 0, 0) scores
			// 60. On a tie the first key in hash order wins.
			int newDiff = Math.max(blueDiff, Math.max(redDiff,greenDiff));

			if (newDiff < difference)
			{
				difference = newDiff;
				index = key;
			}
		}

		return index;
	}

	/**
	 * Returns the color groups, sorted by group index.
	 *
	 * @return The sorted list of color groups
	 */
	public static List<ColorGroup> getColorGroups()
	{
		List<ColorGroup> groups = new ArrayList<ColorGroup>();
		// Groups with the same group index, including those defaulted to 0, keep the order in
		// which the map hands them out.
		groups.addAll(nameToGroupColorMap.values());
		Collections.sort(groups,new Comparator<ColorGroup>()
		{
			public int compare(ColorGroup cg1, ColorGroup cg2)
			{
				if (cg1.groupIndex == cg2.groupIndex)
					return 0;
				else if (cg1.groupIndex < cg2.groupIndex)
					return -1;
				else
					return 1;
			}
		});

		return groups;
	}


    /**
     * Sorts each group of colors by index in that group.
     */
    private static void sortColors()
    {
        Iterator<ColorGroup> iterator = nameToGroupColorMap.values().iterator();
        while (iterator.hasNext())
        {
            ColorGroup colorGroup = iterator.next();
            Collections.sort(colorGroup.getColorInfo(),new Comparator<ColorInfo>()
            {
                public int compare(ColorInfo ci1, ColorInfo ci2)
                {
                    if (ci1.getIndexInGroup() == ci2.getIndexInGroup())
                        return 0;
                    else if (ci1.getIndexInGroup() < ci2.getIndexInGroup())
                        return -1;
                    else
                        return 1;
                }
            });


        }

    }

}
