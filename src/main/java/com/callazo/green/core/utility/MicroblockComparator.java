package com.callazo.green.core.utility;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Orders microblocks by the configured type sort, then by localized display name, then by
 * reference name, and then by the same rules applied to their parents.
 */
public class MicroblockComparator implements Comparator<CoreNode>
{
	// cache of Microblock sort order.
	private static volatile Map<String, Integer> typeMap = null;

	// Comparator for names in the comparator's locale.
	private Comparator<String> systemLangComparator = null;

	// If true, use name in the compare method.
	// set to false when we need to ensure that only microblock types are compared.
	private boolean useName = true;

	// locale for language comparisons
	private Locale locale;

	// construct a comparator for the default locale
	public MicroblockComparator()
	{
		this(true);
	}

	// construct a comparator for the default locale
	public MicroblockComparator(boolean useName)
	{
		this(useName, LanguageManager.getSystemLocale());
	}

	// construct a comparator for the locale specified
	public MicroblockComparator(boolean useName, Locale locale)
	{
		this.locale = locale;
		this.useName = useName;

		if (useName)
		{
			initCollator();
		}
	}

	/**
	 * Initialize the Collator (string comparator) for the comparator's
	 * locale.
	 */
	private void initCollator()
	{
		systemLangComparator = new StringWithNumbersComparator(locale);
	}

	/**
	 * <p/>
	 * Compare two microblocks based on name and then reference name.
	 * <p/>
	 * Microblock comparisons are first based on the type of Microblock, then the name, and, if the devices have the same
	 * name, then the reference name. The name is in the comparator's locale. This ensures that the results of this
	 * comparison are always consistent.
	 *
	 * @param node1 first node to compare
	 * @param node2 second node to compare
	 * @return negative, zero or positive for less than, equal to, greater than respectively
	 */
	@Override
	public int compare(CoreNode node1, CoreNode node2)
	{
		// The type cache is filled on first use, so the session of the first compared node decides
		// the order for every later comparison.
		initTypeMap(node1.getSession());

		// compare by the type of the microblock.
		int sort1 = getSort(node1);
		int sort2 = getSort(node2);

		int result;

		// if microblocks are of the same type then compare by name followed by ref name.
		if (sort1 == sort2)
		{
			if (useName)
			{
				// compare by name.
				String str1 = node1.getAttribute(CoreNodeConstants.DISPLAY_NAME, locale);
				String str2 = node2.getAttribute(CoreNodeConstants.DISPLAY_NAME, locale);

				result = systemLangComparator.compare(str1, str2);

				//  if name is the same then compare by reference name.
				if (result == 0)
				{
					result = compareRefName(node1, node2);
				}
			}
			else
			{
				result = 0;
			}
		}
		else
		{
			// Sorts come from configuration, so this subtraction assumes they are small enough not
			// to overflow.
			result = sort1 - sort2;
		}
		return result;
	}



	private int compareRefName(CoreNode node1, CoreNode node2)
	{
		int refCompare = node1.getReferenceName().compareTo(node2.getReferenceName());
		// Distinct nodes with equal reference names are ordered by their parents, recursing upward
		// until a difference is found.
		if (refCompare == 0 && node1 != node2)
		{
			return MicroblockComparator.this.compare(node1.getParent(), node2.getParent());
		}
		return refCompare;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MicroblockComparator;
	}

	/**
	 * Get the order for the specified microblock.
	 *
	 * @param node the node
	 * @return the order for the node
	 */
	public static Integer getTypeSort(CoreNode node)
	{
		initTypeMap(node.getSession());
		return getSort(node);
	}

	private static int getSort(CoreNode node)
	{
		String nodeType = NodeType.toString(node.getNodeType());
		Integer sortInt = typeMap.get(nodeType);
		if (sortInt == null)
		{
			// Unknown types take the "NONE" sort. If neither entry exists, unboxing the null
			// throws NullPointerException.
			sortInt = typeMap.get("NONE");
		}
		return sortInt;
	}

	/**
	 * Initialize the microblock sort order cache.
	 *
	 * @param session the Core session to use
	 */
	private static void initTypeMap(CoreDataSession session)
	{
		if (typeMap == null)
		{
			Map<String, Integer> map = new HashMap<>(60);
			CoreNode mbSorts = session.getExpectedNode(XMLPath.MB_SORT_PATH.toString());
			for (CoreNode nextChild : mbSorts.getChildren())
			{
				// Keys are uppercased with Locale.US so they match NodeType.toString regardless of
				// the default locale.
				map.put(nextChild.getReferenceName().toUpperCase(Locale.US), nextChild.getSort());
			}
			typeMap = map;
		}
	}

}
