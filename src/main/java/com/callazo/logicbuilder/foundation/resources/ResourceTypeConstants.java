/*
 * Defines the built-in resource types as shared constants and keeps most of them in a static list,
 * in declaration order, so they can be found by name. Lookups scan that list for an exact name
 * match, and getOrCreateResourceType falls back to a new ResourceType when none matches.
 */
package com.callazo.logicbuilder.foundation.resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourceTypeConstants
{
	/**
	 * Declared before the constants so the list exists when the static block fills it;
	 * getResourcesTypes hands out this same list, so changes made through it affect every later
	 * lookup.
	 */
	private static List<ResourceType> resourcesTypes = new ArrayList<ResourceType>();
	
	public static final ResourceType ORIGINAL_EIKON = new ResourceType("original Eikon file");
	public static final ResourceType USER_IMAGE = new ResourceType("user image");
	public static final ResourceType VIEW_BUILDER_FILE = new ResourceType("ViewBuilder file");
	public static final ResourceType VIEW_BUILDER_BACVIEW_FILE = new ResourceType("ViewBuilder BACview file");
	public static final ResourceType SEQUENCE_OF_OPERATIONS = new ResourceType("sequence of operations");

	// Specifier for use for internationalization 
	public static final ResourceType INTERNATIONALIZATION_FILE = new ResourceType("internationalization");

	
	/*
	 * EquipmentBuilder WebCTRL resources types
	 */
	public static final ResourceType WEBCTRL_JSP_FILE = new ResourceType("WebCTRL jsp");
	/**
	 * Not added to resourcesTypes below, so getExistingresourceType never returns this instance
	 * for its name.
	 */
	public static final ResourceType EquipmentBuilderInternal = new ResourceType("EquipmentBuilder Internal");

	
	public static final ResourceType USER_MISCELLANEOUS = new ResourceType("user miscellaneous");
	
	
	static
	{
		resourcesTypes.add(ORIGINAL_EIKON);
		resourcesTypes.add(USER_IMAGE);
		resourcesTypes.add(VIEW_BUILDER_FILE);
		resourcesTypes.add(VIEW_BUILDER_BACVIEW_FILE);
		resourcesTypes.add(SEQUENCE_OF_OPERATIONS);
		resourcesTypes.add(INTERNATIONALIZATION_FILE);
		resourcesTypes.add(WEBCTRL_JSP_FILE);
		resourcesTypes.add(USER_MISCELLANEOUS);
	}
	

	/**
	 * Get the ResourceType object for resourceTypeText or null if none exist.
	 * 
	 * @param resourceTypeText
	 * @return
	 */
	public static ResourceType getExistingresourceType(String resourceTypeText)
	{
		Iterator<ResourceType> iterator = resourcesTypes.iterator();
		while (iterator.hasNext())
		{
			ResourceType resourceType = iterator.next();
			// Matching is exact and case-sensitive, and the first match in list order is returned.
			if (resourceType.getName().equals(resourceTypeText))
			{
				return resourceType;
			}
		}			
		
		return null;
	}
	
	
	/**
	 * Get the ResourceType object for resourceTypeText.  Create and return a new resourceType
	 * object if one is does not exist yet.
	 * 
	 * @param resourceTypeText
	 * @return
	 */
	public static ResourceType getOrCreateResourceType(String resourceTypeText)
	{
		ResourceType resourceType = getExistingresourceType(resourceTypeText);
		if (resourceType == null)
		{
			// The new type is not added to resourcesTypes, so two calls with the same unknown text
			// return two separate objects.
			return new ResourceType(resourceTypeText);
		}
		else
		{
			return resourceType;
		}
	}	
	
	public static List<ResourceType> getResourcesTypes()
	{
		return resourcesTypes;
	}

}
