package com.callazo.green.core.download.impl.gen5;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Generate a JSON structure describing a Gen5 DBDL instance of a CP equipment, including its overrides
 * and view files.
 */
public class J5InstanceJsonSerializer
{
	/**
	 * Construct a JSON representation of the DBDL override data for a CP equipment.
	 *
	 * @param cpInstanceInfo the info needed to populate the JSON for the equipment instance
	 * @return JSON representation of the instance's overrides
	 */
	public ObjectNode format(J5InstanceInfo cpInstanceInfo)
	{
		ObjectNode instanceNode = JsonNodeFactory.instance.objectNode();
		// The name is derived from the instance number, not the reference name, which is written
		// separately below.
		instanceNode.put("name", "cp" + cpInstanceInfo.getInstanceNumber());
		instanceNode.put("id", cpInstanceInfo.getInstanceNumber());
		instanceNode.put("version", "1.0");
		// Links the instance to its definition by file name, so instances sharing a definition
		// share this value.
		instanceNode.put("definition", cpInstanceInfo.getEquipmentFile().getFileName());
		instanceNode.put("reference-name", cpInstanceInfo.getReferenceName());
		J5CpOverridesData cpOverrides = cpInstanceInfo.getCpOverrides();
		populateInstanceNodeWithCpOverrides(instanceNode, cpOverrides);
		populateInstanceNodeViewFiles(instanceNode, cpInstanceInfo.getViewFilePaths());
		return instanceNode;
	}

	/**
	 * Build the override information for a single equipment instance.
	 * @param instanceNode the node that will contain the entire instance
	 * @param cpOverrides the information about properties overridden on this instance
	 */
	private void populateInstanceNodeWithCpOverrides(ObjectNode instanceNode, J5CpOverridesData cpOverrides)
	{
		// The "overrides" object is always written, empty when nothing differs from the
		// definition.
		ObjectNode overridesNode = instanceNode.putObject("overrides");
		List<J5OverridesEntry> allOverrides = cpOverrides.getOverrideEntries();
		for (J5OverridesEntry entry : allOverrides)
		{
			populateNodeWithOverrides(overridesNode, entry);
		}
	}

	/**
	 * Construct that portion of the JSON representing the overrides for a single parameter.
	 * @param cpOverridesNode node to be populated with the entry information
	 * @param entry the entry to be processed
	 */
	private void populateNodeWithOverrides(ObjectNode cpOverridesNode, J5OverridesEntry entry)
	{
		String entryRefName = entry.getRefName();
		// putObject replaces an existing key, so two entries with the same reference name keep
		// only the last.
		ObjectNode entryNode = cpOverridesNode.putObject(entryRefName);
		List<J5PropertyData> properties = entry.getProperties();
		for (J5PropertyData property : properties)
		{
			String path = property.getPropertyName();
			String propertyValue = property.getPropertyValue();
			// Properties with equal names overwrite each other in the JSON object, the last one
			// winning.
			entryNode.put(path, propertyValue);
		}
	}

	private void populateInstanceNodeViewFiles(ObjectNode instanceNode, List<String> viewFilePaths)
	{
		// "views" is always present, possibly as an empty array.
		ArrayNode viewNode = instanceNode.putArray("views");
		for (String viewFilePath : viewFilePaths)
		{
			viewNode.add(viewFilePath);
		}
	}
}
