/*
 * Resets the display name key of standard alarm categories that still read 'New' to a fixed
 * default, and strips the extended display-name attributes from categories whose key is no longer
 * 'New'. builtinMain opens a data session, resetDisplayNames walks each child of the event
 * categories container, and each category goes through the key reset first and the attribute
 * cleanup second. Each change is printed as it is made, and everything is committed once at the
 * end, only when the session reports a modified node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Resetalarmcatname extends CoreBuiltinBase
{
	/**
	 * Maps a category reference name, matched exactly including case, to the key it should get;
	 * filled once by the static block below and read-only after that.
	 */
	private static final Map<String, String> DEFAULT_DISPLAY_NAME_KEYS;

	public static final CoreProcInfo info = new CoreProcInfo();
	public static final CoreProcInfo getProcInfo() { return info; }

	public Resetalarmcatname()
	{
	}

	/**
	 * Returns 0 whether or not anything changed and 2 on any CJException; the try-with-resources
	 * closes the session on every path, so when nothing was modified it is closed without a commit
	 * call.
	 */
	@Override
	public int builtinMain()
	{
		try
		{
			try(CoreDataSession coreDataSession = CoreDataSession.open(currentNode.getSession()))
			{
				resetDisplayNames(coreDataSession);

				if(coreDataSession.hasModifiedNode())
				{
					coreDataSession.commit();

					stdout.println("Alarm category display names have been reset.");
				}
				else
				{
					stdout.println("No problems found.");
				}
			}

			return 0;
		}
		catch(CJException e)
		{
			stderr.println("Unexpected failure: ");
			showException(e);
			return 2;
		}
		
	}

	private void resetDisplayNames(CoreDataSession coreDataSession) throws CoreExpressionException, CJDataValueException
	{
		CoreNode alarmCategoriesContainer = coreDataSession.getRoot().evalToNode(RefName.EVENT_CATEGORIES.toString());

		// The extension list is looked up once and shared by every category instead of being
		// fetched per child.
		List<? extends NodeAttribute> extendedDisplayNameAttributes = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);

		for(CoreNode alarmCategory : alarmCategoriesContainer.getChildren())
			resetDisplayNames(alarmCategory, extendedDisplayNameAttributes);
	}

	/**
	 * Order matters: the key reset runs first, so a key just changed from 'New' is already read as
	 * a default by the cleanup, which removes the extended attributes in the same run.
	 */
	void resetDisplayNames(CoreNode alarmCategory, List<? extends NodeAttribute> extendedDisplayNameAttributes) throws CJDataValueException
	{
		String alarmCategoryReferenceName = alarmCategory.getReferenceName();

		resetDisplayNameKey(alarmCategory, alarmCategoryReferenceName);

		resetExtendedDisplayNameAttributes(alarmCategory, alarmCategoryReferenceName, extendedDisplayNameAttributes);
	}

	private void resetDisplayNameKey(CoreNode alarmCategory, String alarmCategoryReferenceName) throws CJDataValueException
	{
		String defaultDisplayNameKey = DEFAULT_DISPLAY_NAME_KEYS.get(alarmCategoryReferenceName);

		// Categories missing from the map are left alone even when their key is 'New'.
		if(defaultDisplayNameKey != null)
		{
			String currentDisplayNameKey = alarmCategory.getAttribute(CoreNode.DISPLAY_NAME_KEY);

			// Case-insensitive and null-tolerant: 'new' or 'NEW' match, while a missing key does
			// not.
			if("New".equalsIgnoreCase(currentDisplayNameKey))
				setAttributeOnCoreNode(CoreNode.DISPLAY_NAME_KEY, defaultDisplayNameKey, alarmCategory, alarmCategoryReferenceName);
		}
	}

	private void resetExtendedDisplayNameAttributes(CoreNode alarmCategory,
													String alarmCategoryReferenceName,
													List<? extends NodeAttribute> extendedDisplayNameAttributes)
	{
		String currentDisplayNameKey = alarmCategory.getAttribute(CoreNode.DISPLAY_NAME_KEY);

		// A null key skips cleanup, as does any spelling of 'New', so a non-standard category
		// still named 'New' keeps its extended attributes.
		if(currentDisplayNameKey != null && !currentDisplayNameKey.equalsIgnoreCase("New"))
		{
			for(NodeAttribute extendedDisplayNameAttribute : extendedDisplayNameAttributes)
				removeAttributeFromCoreNode(extendedDisplayNameAttribute, alarmCategory, alarmCategoryReferenceName);
		}
	}

	private void setAttributeOnCoreNode(NodeAttribute attribute,
										String newValue,
										CoreNode coreNode,
										String coreNodeReferenceName) throws CJDataValueException
	{
		// Compares against the stored value, so an attribute that already holds the default is
		// neither logged nor set. Example: a stored 'New' on fdd_critical becomes 'FDD_Critical',
		// and a second run finds the values equal and does nothing.
		String oldValue = coreNode.getDbNodeData().getString(attribute, null);

		if(!newValue.equals(oldValue))
		{
			stdout.println("Resetting '" + attribute + "' on '" + coreNodeReferenceName + "' from '" + oldValue + "' to '" + newValue + "'");

			coreNode.setAttribute(attribute, newValue);
		}
	}

	private void removeAttributeFromCoreNode(NodeAttribute attribute, CoreNode coreNode, String coreNodeReferenceName)
	{
		String oldValue = coreNode.getDbNodeData().getString(attribute, null);

		// Only attributes that actually hold a stored value are cleared and logged, so a repeated
		// run prints nothing for categories that are already cleaned.
		if(oldValue != null)
		{
			stdout.println("Removing '" + attribute + "' of '" + oldValue + "' from '" + coreNodeReferenceName + "'");

			coreNode.clearAttribute(attribute);
		}
	}

	static
	{
		Map<String, String> defaultDisplayNameKeys = new HashMap<>();

		defaultDisplayNameKeys.put("fdd_critical", "FDD_Critical");
		defaultDisplayNameKeys.put("fdd_general", "FDD_General");
		defaultDisplayNameKeys.put("fdd_maintenance", "FDD_Maintenance");
		defaultDisplayNameKeys.put("fdd_comfort", "FDD_Comfort");
		defaultDisplayNameKeys.put("fdd_energy", "FDD_Energy");
		defaultDisplayNameKeys.put("electricpower_critical", "Electric_Power_Critical");
		defaultDisplayNameKeys.put("electricpower_general", "Electric_Power_General");
		defaultDisplayNameKeys.put("electricpower_maintenance", "Electric_Power_Maintenance");

		DEFAULT_DISPLAY_NAME_KEYS = Collections.unmodifiableMap(defaultDisplayNameKeys);
	}

	static
	{
		// Sets the command's user type, help visibility, privilege and help text, which are read
		// through getProcInfo.
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.userPriv = 0xFC;

		info.description = "Resets display name of standard alarm categories - removes 'New'.";
		info.usage = "resetalarmcatname";
	}
}
