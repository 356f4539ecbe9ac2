package com.callazo.thirdparty.foundation.filters;

import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.VisibilityLord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One filter used both for devices and for objects. Object matching checks visibility, type and
 * description; device matching checks visibility, device id, model and vendor. Every criterion
 * must pass.
 */
public class BasicFilter implements DeviceFilter, ObjectFilter
{
	/**
	 * include hidden objects in the results
	 */
	private boolean showHidden;

	/**
	 * show only objects that are children of this device
	 */
	private String showOnlyDeviceID;

	/**
	 * show only objects description matches this value
	 */
	private String showOnlyDescription;

	/**
	 * if show only description is not null then does the value have to
	 * match exactly or does it only need to contain the value case insensitive.
	 */
	private boolean matchExactDescription;

	/**
	 * show only objects with this type
	 */
	protected List<BACnetObjectType> showOnlyObjectsTypes = new ArrayList<BACnetObjectType>();

	/**
	 * When true an empty type list shows every type; when false it shows none. equals and toString
	 * ignore this flag.
	 */
	private boolean emptyObjectTypesMeansShowAll = true;

	/**
	 * show only objects from one of these vendors
	 */
	private List<String> showOnlyVendors = new ArrayList<String>();

	/**
	 * show only objects from one of these models
	 */
	private List<String> showOnlyModels = new ArrayList<String>();


	public boolean isShowHidden()
	{
		return showHidden;
	}

	public void setShowHidden(boolean showHidden)
	{
		this.showHidden = showHidden;
	}

	public String getShowOnlyDescription()
	{
		return showOnlyDescription;
	}

	public void setShowOnlyDescription(String showOnlyDescription)
	{
		this.showOnlyDescription = showOnlyDescription;
	}

	public boolean isMatchExactDescription()
	{
		return matchExactDescription;
	}

	public void setMatchExactDescription(boolean matchExactDescription)
	{
		this.matchExactDescription = matchExactDescription;
	}

	/**
	 * Returns a read-only view; change the list only through the setter.
	 */
	public List<BACnetObjectType> getShowOnlyObjectTypes()
	{
		return Collections.unmodifiableList(showOnlyObjectsTypes);
	}

	/**
	 * Sets the object types that can be shown in this filter.
	 * @param showOnlyTypes new object types.
	 */
	public void setShowOnlyObjectTypes(List<BACnetObjectType> showOnlyTypes)
	{
		// Copies the given list, so later changes to the caller's list do not affect the filter;
		// null clears it.
		this.showOnlyObjectsTypes.clear();
		if (showOnlyTypes != null)
		{
			this.showOnlyObjectsTypes.addAll(showOnlyTypes);
		}
	}

	/**
	 * Controls if an empty showOnlyObjectTypes list means we should not show results or show all.
	 * @return true to show all object types.
	 */
	public boolean isEmptyObjectTypesMeansShowAll()
	{
		return emptyObjectTypesMeansShowAll;
	}

	public void setEmptyObjectTypesMeansShowAll(boolean emptyObjectTypesMeansShowAll)
	{
		this.emptyObjectTypesMeansShowAll = emptyObjectTypesMeansShowAll;
	}

	public List<String> getShowOnlyVendors()
	{
		return Collections.unmodifiableList(showOnlyVendors);
	}

	public void setShowOnlyVendors(List<String> showOnlyVendor)
	{
		this.showOnlyVendors.clear();
		if (showOnlyVendor != null)
		{
			this.showOnlyVendors.addAll(showOnlyVendor);
		}
	}

	public List<String> getShowOnlyModels()
	{
		return Collections.unmodifiableList(showOnlyModels);
	}

	public void setShowOnlyModels(List<String> showOnlyModels)
	{
		this.showOnlyModels.clear();
		if (showOnlyModels != null)
		{
			this.showOnlyModels.addAll(showOnlyModels);
		}
	}

	public String getShowOnlyDeviceID()
	{
		return showOnlyDeviceID;
	}

	public void setShowOnlyDeviceID(String showOnlyDeviceID)
	{
		this.showOnlyDeviceID = showOnlyDeviceID;
	}

	@Override
	public boolean matches(DiscoveredObject object, VisibilityLord visibilityLord)
	{
		// if we are not showing hidden objects and visibility is set to hidden then the object should not be included.
		if (!showHidden && !visibilityLord.isVisible(object))
		{
			return false;
		}

		// see if object type matches
		if (!matchesType(object))
		{
			return false;
		}

		// check if the description matches
		if (showOnlyDescription != null && !matchesDescription(object.getDescription()))
		{
			return false;
		}

		return true;
	}

	protected boolean matchesType(DiscoveredObject object)
	{
		if (emptyObjectTypesMeansShowAll && showOnlyObjectsTypes.isEmpty())
		{
			return true;
		}
		return showOnlyObjectsTypes.contains(object.getObjectType());
	}

	protected boolean matchesDescription(String description)
	{
		// Objects without a description never pass an active description filter.
		if (description == null) return false;

		if (matchExactDescription)
		{
			return description.equals(showOnlyDescription);
		}
		else
		{
			// A substring match ignoring case in the default locale; an empty description filter
			// matches every non-null description.
			return description.toLowerCase().indexOf(showOnlyDescription.toLowerCase()) != -1;
		}
	}

	@Override
	public boolean matches(DiscoveredDevice device, VisibilityLord visibilityLord)
	{
		if (!showHidden && !visibilityLord.isVisible(device))
		{
			return false;
		}
		// ask the filter if this device matches
		if (showOnlyDeviceID != null && !showOnlyDeviceID.equals(device.getId()))
		{
			return false;
		}

		// check if model filter is on and if this device matches
		if (!showOnlyModels.isEmpty() && !showOnlyModels.contains(device.getModel()))
		{
			return false;
		}

		// check if the filter is on vendor and if this device matches
		if (!showOnlyVendors.isEmpty() && !showOnlyVendors.contains(device.getVendorName()))
		{
			return false;
		}

		return true;
	}

	/**
	 * Are 2 filters exactly the same.
	 *
	 * @param obj the other filters.
	 * @return are they the same?
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BasicFilter))
		{
			return false;
		}

		BasicFilter otherFilter = (BasicFilter) obj;

		return showHidden == otherFilter.showHidden
				&& areEqual(showOnlyDeviceID, otherFilter.showOnlyDeviceID)
				&& areEqual(showOnlyDescription, otherFilter.showOnlyDescription)
				&& matchExactDescription == otherFilter.matchExactDescription
				&& areUnorderedListsEquals(showOnlyObjectsTypes, otherFilter.showOnlyObjectsTypes)
				&& areUnorderedListsEquals(showOnlyVendors, otherFilter.showOnlyVendors)
				&& areUnorderedListsEquals(showOnlyModels, otherFilter.showOnlyModels);
	}

	/**
	 * Are the given objects equal using the equals(...) method.
	 * However this method will handle the case where either object could be null.
	 *
	 * @return true if object1 and object2 are equal by their equals(...) method or both are null.
	 */
	public static boolean areEqual(Object string1, Object string2)
	{
		if (string1 == null || string2 == null)
		{
			return (string2 == string1);
		}

		return string1.equals(string2);
	}

	/**
	 * Every expected item must appear in the actual list and the sizes must match. Duplicates are
	 * not counted, so [a, a, b] and [a, b, b] compare equal.
	 */
	private static <T> boolean areUnorderedListsEquals(List<T> actualDefinitions, List<T> expectedDefinitions)
	{
		List<T> expectedDefinitionsList = new ArrayList<T>(expectedDefinitions);

		while (!expectedDefinitionsList.isEmpty())
		{
			T expectedDefinition = expectedDefinitionsList.remove(0);
			if (!contains(expectedDefinition, actualDefinitions))
			{
				return false;
			}
		}

		return actualDefinitions.size() == expectedDefinitions.size();
	}

	private static <T> boolean contains(T soughtObject, List<T> listOfObjects)
	{
		for (T object : listOfObjects)
		{
			// Items in the list must not be null, or equals throws.
			if (object.equals(soughtObject))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		// The label showOnlyVisible actually prints showHidden, and the lists appear only as their
		// sizes.
		return "showOnlyVisible=" + showHidden +
				" showOnlyDeviceID=" + showOnlyDeviceID +
				" showOnlyTypes=" + showOnlyObjectsTypes.size() +
				" showOnlyVendors=" + showOnlyVendors.size() +
				" showOnlyModels=" + showOnlyModels.size();
	}
}
