/*
 * Loads the BACnet object type list from ashraedatatypes.xml on first lookup and answers lookups
 * by number against it. getObjectTypePure returns null for an unlisted number, while getObjectType
 * substitutes an UnknownBACnetObjectType that prints as "Unknown (n)". The list is cached in a
 * static field, but buildObjectTypes is public and reparses the file on every direct call. The int
 * constants name object type numbers for callers; the lookups go through the XML list, not these
 * constants.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BACnetObjectTypeLord
{
	/**
	 * Null until the first lookup builds it. If parsing failed, an empty list is cached and never
	 * retried, so every later lookup misses.
	 */
	private static List<BACnetObjectType> objectTypes;

	public static final int ANALOG_INPUT = 0;
	public static final int ANALOG_OUTPUT = 1;
	public static final int ANALOG_VALUE = 2;
	public static final int BINARY_INPUT = 3;
	public static final int BINARY_OUTPUT = 4;
	public static final int BINARY_VALUE = 5;
	public static final int CALENDAR = 6;
	public static final int DEVICE = 8;
	public static final int EVENT_ENROLLMENT = 9;
	public static final int FILE = 10;
	public static final int GROUP = 11;
	public static final int LOOP = 12;
	public static final int MULTI_STATE_INPUT = 13;
	public static final int MULTI_STATE_OUTPUT = 14;
	public static final int NOTIFICATION_CLASS = 15;
	public static final int PROGRAM = 16;
	public static final int SCHEDULE = 17;
	public static final int MULTI_STATE_VALUE = 19;
	public static final int TREND_LOG = 20;
	public static final int ACCUMULATOR = 23;
	public static final int PULSE_CONVERTER = 24;

	/**
	 * Return the BACnetObjectType that matches a given
	 * number. This will return an UnknownBACnetObjectType
	 * for all numbers that are not accounted for in the
	 * xml file.
	 */
	public static BACnetObjectType getObjectType( int number)
	{
		if(objectTypes == null)
		{
			objectTypes = buildObjectTypes();
		}

		// Example: if the XML lists no entry with value 7, object is null here and becomes an
		// unknown type that prints as "Unknown (7)".
		BACnetObjectType object = getObjectTypePure(number);

		if(object == null)
		{
			object = new UnknownBACnetObjectType(number);
		}

		return object;
	}

	/**
	 * Return the BACnetObjectType that matches a given
	 * number. This will return NULL for all numbers that
	 * are not accounted for in the xml file.
	 */
	public static BACnetObjectType getObjectTypePure( final int number)
	{
		if(objectTypes == null)
		{
			objectTypes = buildObjectTypes();
		}

		return ListUtil.find(objectTypes, new ListUtil.Criteria<BACnetObjectType>() {
			@Override
			public boolean matches(BACnetObjectType e) {
				return e.getValue() == number;
			}
		});
	}

	public static List<BACnetObjectType> buildObjectTypes()
	{
		// The file lies in the xml files directory under the working directory (user.dir).
		File file = new File(Foundation.XML_FILES_DIRECTORY, "ashraedatatypes.xml");
		// A missing file is a hard failure, unlike a parse error below, which only prints the
		// stack trace and returns an empty list.
		if(!file.exists())
		{
			throw new RuntimeException("missing file " + file.getAbsolutePath());
		}
		List<BACnetObjectType> types = new ArrayList<BACnetObjectType>();
		SAXBuilder builder = new SAXBuilder();
		// Declared outside the try so the loop can use it after a successful parse.
		Element objectTypesElement = null;
		try
		{
			Document document = builder.build(file);
			Element dataTypesElement = JDomUtility.getChild(document.getRootElement(), "DIR", "reference-name", "datatypes");
			objectTypesElement = JDomUtility.getChild(dataTypesElement, "SETDEF", "reference-name", "BACnetObjectType");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return types;
		}
		for(Object o : objectTypesElement.getChildren("NODE"))
		{
			Element typeNode = (Element) o;

			String displayNameKey = typeNode.getAttributeValue("display-name-key");
			String key = typeNode.getAttributeValue("key");

			// A missing or non-numeric key attribute makes parseInt throw NumberFormatException
			// here, outside the try, so it reaches the caller.
			int number = Integer.parseInt(key);
			BACnetObjectType type = new BACnetObjectType(number, displayNameKey);
			types.add(type);
		}
		return types;
	}

	private static class UnknownBACnetObjectType extends BACnetObjectType
	{
		public UnknownBACnetObjectType(int value)
		{
			// There is no display key. The override below supplies the localized text, while the
			// inherited plain toString would give "null (7)" for value 7.
			super(value, null);
		}

		@Override
		public String toString(LanguageInfo languageInfo)
		{
			return "Unknown (" + getValue() + ")";
		}
	}
}
