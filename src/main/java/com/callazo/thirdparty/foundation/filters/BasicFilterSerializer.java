/*
 * Writes BasicFilter settings into JDOM filter elements and reads them back into new filters.
 * writeOutFilters adds one filter element per filter, tagged with type basic. The flags and
 * optional strings become attributes, and the model, vendor and object-type lists become child
 * elements that each carry a value attribute. readInFilters accepts only type basic: it creates
 * each filter through instantiateNewFilter, fills it with readInBasicFilter and appends it to the
 * caller's list, while anything else is reported through ErrorInteraction and skipped. The
 * protected methods and the B type parameter let a subclass handle a BasicFilter subtype.
 */
package com.callazo.thirdparty.foundation.filters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.BACnetObjectTypeLord;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BasicFilterSerializer<B extends BasicFilter>
{
	private static final String FILTER = "filter";
	private static final String BASIC = "basic";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String MODEL = "model";
	private static final String VENDOR = "vendor";
	private static final String OBJECT_TYPE = "object-type";
	private static final String SHOW_HIDDEN = "show-hidden";
	private static final String SHOW_ONLY_DEVICE_ID = "show-only-device-id";
	private static final String SHOW_ONLY_DESCRIPTION = "show-only-description";
	private static final String MATCH_EXACT_DESCRIPTION = "match-exact-description";

	public void writeOutFilters(List<B> filtersToWriteOut, Element parentElement, ErrorInteraction errorInteraction)
	{
		for (B basicFilter : filtersToWriteOut)
		{
			writeOutBasicFilter(basicFilter, parentElement, errorInteraction);
		}
	}

	/**
	 * The list is appended to, not cleared, so filters already in it stay ahead of those read
	 * here.
	 */
	public void readInFilters(List<B> readInFilters, Element parentElement, ErrorInteraction errorInteraction)
	{
		for (Object filterAsObject : parentElement.getChildren(FILTER))
		{
			Element childElement = (Element) filterAsObject;
			String type = childElement.getAttributeValue(TYPE);
			if (BASIC.equals(type))
			{
				readInBasicFilter(instantiateNewFilter(), readInFilters, childElement, errorInteraction);
			}
			else
			{
				// A filter element with no type attribute arrives here with type null, and reading
				// goes on with the next element.
				errorInteraction.reportError("Internal Error: Unknown filter type: " + type);
			}
		}
	}

	protected void writeOutBasicFilter(B basicFilter, Element parentElement, ErrorInteraction errorInteraction)
	{
		Element filterElement = new Element(FILTER);
		parentElement.addContent(filterElement);
		filterElement.setAttribute(TYPE, BASIC);
		writeOutFilterInformation(basicFilter, filterElement, parentElement, errorInteraction);
	}

	protected void writeOutFilterInformation(B basicFilter, Element filterElement, Element parentElement, ErrorInteraction errorInteraction)
	{
		JDomUtility.setAttributeAsBoolean(filterElement, SHOW_HIDDEN, basicFilter.isShowHidden());
		// A null device id or description writes no attribute. The missing attribute reads back as
		// null, so null survives a round trip, while an empty string stays empty.
		writeOutNullableString(filterElement, SHOW_ONLY_DEVICE_ID, basicFilter.getShowOnlyDeviceID());
		writeOutNullableString(filterElement, SHOW_ONLY_DESCRIPTION, basicFilter.getShowOnlyDescription());
		JDomUtility.setAttributeAsBoolean(filterElement, MATCH_EXACT_DESCRIPTION, basicFilter.isMatchExactDescription());

		writeModels(basicFilter.getShowOnlyModels(), filterElement);
		writeVendors(basicFilter.getShowOnlyVendors(), filterElement);
		// emptyObjectTypesMeansShowAll is not written, so a filter read back keeps whatever value
		// the new instance starts with.
		writeObjectTypes(basicFilter.getShowOnlyObjectTypes(), filterElement);
	}

	private void writeOutNullableString(Element element, String attribute, String nullableValue)
	{
		if (nullableValue != null)
		{
			element.setAttribute(attribute, nullableValue);
		}
	}

	private void writeModels(List<String> models, final Element filterElement)
	{
		ListUtil.forEach(models, new ListUtil.Operation<String>()
		{
			@Override
			public void operate(String model)
			{
				Element modelElement = new Element(MODEL);
				filterElement.addContent(modelElement);
				modelElement.setAttribute(VALUE, model);
			}
		});
	}

	private void writeVendors(List<String> vendors, final Element filterElement)
	{
		ListUtil.forEach(vendors, new ListUtil.Operation<String>()
		{
			@Override
			public void operate(String vendor)
			{
				Element vendorElement = new Element(VENDOR);
				filterElement.addContent(vendorElement);
				vendorElement.setAttribute(VALUE, vendor);
			}
		});
	}

	private void writeObjectTypes(List<BACnetObjectType> objectTypes, final Element filterElement)
	{
		ListUtil.forEach(objectTypes, new ListUtil.Operation<BACnetObjectType>()
		{
			@Override
			public void operate(BACnetObjectType objectType)
			{
				Element objectTypeElement = new Element(OBJECT_TYPE);
				filterElement.addContent(objectTypeElement);
				// Object types are stored by their integer value, which readObjectTypes parses
				// back with Integer.parseInt.
				objectTypeElement.setAttribute(VALUE, Integer.toString(objectType.getValue()));
			}
		});
	}

	protected void readInBasicFilter(B basicFilter, List<B> filters, Element filterElement, ErrorInteraction errorInteraction)
	{
		// For each boolean, the new filter's current value is passed as the fallback.
		basicFilter.setShowHidden(JDomUtility.getAttributeAsBoolean(filterElement, SHOW_HIDDEN, basicFilter.isShowHidden()));
		basicFilter.setShowOnlyDeviceID(filterElement.getAttributeValue(SHOW_ONLY_DEVICE_ID));
		basicFilter.setShowOnlyDescription(filterElement.getAttributeValue(SHOW_ONLY_DESCRIPTION));
		basicFilter.setMatchExactDescription(JDomUtility.getAttributeAsBoolean(filterElement, MATCH_EXACT_DESCRIPTION, basicFilter.isMatchExactDescription()));

		List<String> models = readModels(filterElement);
		basicFilter.setShowOnlyModels(models);

		List<String> vendors = readVendors(filterElement);
		basicFilter.setShowOnlyVendors(vendors);

		List<BACnetObjectType> objectTypes = readObjectTypes(filterElement, errorInteraction);
		basicFilter.setShowOnlyObjectTypes(objectTypes);

		// The filter is appended only after every field is set.
		filters.add(basicFilter);
	}

	protected B instantiateNewFilter()
	{
		// The cast is unchecked. A subclass that binds B to a BasicFilter subtype must return its
		// own instance here, or the list receives plain BasicFilter objects.
		return (B) new BasicFilter();
	}

	private List<String> readModels(Element filterElement)
	{
		final List<String> models = new ArrayList<String>();
		ListUtil.forEach(filterElement.getChildren(MODEL), new ListUtil.Operation<Element>()
		{
			@Override
			public void operate(Element modelElement)
			{
				// A model element without a value attribute adds null to the list.
				models.add(modelElement.getAttributeValue(VALUE));
			}
		});
		return models;
	}

	private List<String> readVendors(Element filterElement)
	{
		final List<String> vendors = new ArrayList<String>();
		ListUtil.forEach(filterElement.getChildren(VENDOR), new ListUtil.Operation<Element>()
		{
			@Override
			public void operate(Element vendorElement)
			{
				vendors.add(vendorElement.getAttributeValue(VALUE));
			}
		});
		return vendors;
	}

	private List<BACnetObjectType> readObjectTypes(Element filterElement, final ErrorInteraction errorInteraction)
	{
		final List<BACnetObjectType> objectTypes = new ArrayList<BACnetObjectType>();
		ListUtil.forEach(filterElement.getChildren(OBJECT_TYPE), new ListUtil.Operation<Element>()
		{
			@Override
			public void operate(Element objectTypeElement)
			{
				String objectTypeNumberText = objectTypeElement.getAttributeValue(VALUE);
				int objectTypeNumber;
				try
				{
					// Missing or non-numeric text, including null, fails here. That element is
					// reported and skipped, and the remaining elements are still read.
					objectTypeNumber = Integer.parseInt(objectTypeNumberText);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errorInteraction.reportError("Internal Error: Unable to parse object type by number: " + objectTypeNumberText);
					return;
				}

				BACnetObjectType objectType = BACnetObjectTypeLord.getObjectType(objectTypeNumber);
				if (objectType != null)
				{
					objectTypes.add(objectType);
				}
				else
				{
					// Numbers that BACnetObjectTypeLord does not map to a type are dropped after
					// the report, so a read filter can end up with fewer types than were written.
					errorInteraction.reportError("Internal Error: Unknown object type by number: " + objectTypeNumber);
				}
			}
		});
		return objectTypes;
	}

	/**
	 * Separate from DiscoveredObjectsLordSerializer.ErrorInteraction. Reports are messages only,
	 * and reading continues after each one.
	 */
	public interface ErrorInteraction
	{
		void reportError(String errorMessage);
	}
}
