package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.core.data.CoreNode;

import java.util.List;
import java.util.Objects;

/**
 * Simple class holding the information assembled during iteration over the equipment instance portion of the database
 * during the build up to a DBDL download. All the information included here describes an instance of a Core {@code
 * CPEquipment}.
 * <p>
 * This class contains parameter override information in the instance of it's embedded {@link J5CpOverridesData}
 * object.
 * </p>
 */
public class J5InstanceInfo
{
	private final J5DefinitionFile equipmentFile;
	private final CoreNode equipmentInstanceNode;
	private final String referenceName;
	private final int instanceNumber;
	/**
	 * Built with the instance reference name so overrides are grouped under the same name as the
	 * instance.
	 */
	private final J5CpOverridesData cpOverrides;
	private final List<String> viewFilePaths;

	/**
	 * Creates the instance info with a new, empty set of overrides
	 *
	 * @param equipmentFile       gen5 equipment file information
	 * @param equipmentInstanceNode    node for equipment instance
	 * @param referenceName       of the equipment instance
	 * @param instanceNumber      instance number
	 * @param viewFilePaths       paths to views associated with equipment instance
	 */
	public J5InstanceInfo(J5DefinitionFile equipmentFile, CoreNode equipmentInstanceNode, String referenceName, int instanceNumber, List<String> viewFilePaths)
	{
		// The public constructor always starts with an empty override set; the package constructor
		// lets tests supply one.
		this(equipmentFile, equipmentInstanceNode, referenceName, instanceNumber, new J5CpOverridesData(referenceName), viewFilePaths);
	}

	/**
	 * Creates the instance info with the given overrides
	 *
	 * @param equipmentFile       gen5 equipment file information
	 * @param equipmentInstanceNode    node for equipment instance
	 * @param referenceName       of the equipment instance
	 * @param instanceNumber      instance number
	 * @param cpOverrides         gen5 equipment overrides information
	 * @param viewFilePaths       paths to views associated with equipment instance
	 */
	J5InstanceInfo(J5DefinitionFile equipmentFile, CoreNode equipmentInstanceNode, String referenceName, int instanceNumber, J5CpOverridesData cpOverrides, List<String> viewFilePaths)
	{
		this.equipmentFile = equipmentFile;
		this.equipmentInstanceNode = equipmentInstanceNode;
		this.referenceName = referenceName;
		this.instanceNumber = instanceNumber;
		this.cpOverrides = cpOverrides;
		// The list is stored as passed, not copied, so later changes by the caller show through.
		this.viewFilePaths = viewFilePaths;

	}

	public J5DefinitionFile getEquipmentFile()
	{
		return equipmentFile;
	}

	public CoreNode getEquipmentInstanceNode()
	{
		return equipmentInstanceNode;
	}

	public String getReferenceName()
	{
		return referenceName;
	}

	public int getInstanceNumber()
	{
		return instanceNumber;
	}

	/**
	 * Construct the filename for the {@code .instance} file that describes this equipment instance.
	 * @return name of the equipment instance file, not including any directory information
	 */
	public String getInstanceFilename()
	{
		// Must match the "name" the JSON serializer writes, e.g. instance 3 gives "cp3.instance"
		// and name "cp3".
		return "cp" + instanceNumber + ".instance";
	}


	public J5CpOverridesData getCpOverrides()
	{
		return cpOverrides;
	}

	public List<String> getViewFilePaths()
	{
		return viewFilePaths;
	}

	/**
	 * Add an overriden property for this instance
	 *
	 * @param overriddenProperty property to add
	 */
	public void addOverridenPropertyByCoreNode(CoreNode overriddenProperty)
	{
		// Mutates the shared override data, so equals and hashCode change as overrides are added;
		// do not use as a hash key while populating.
		cpOverrides.addPropertyOverrideByCoreNode(overriddenProperty);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof J5InstanceInfo that)) return false;
		return Objects.equals(equipmentFile, that.equipmentFile)
				&& Objects.equals(referenceName, that.referenceName)
				&& Objects.equals(equipmentInstanceNode, that.equipmentInstanceNode)
				&& instanceNumber == that.instanceNumber
				&& Objects.equals(cpOverrides, that.cpOverrides)
				&& Objects.equals(viewFilePaths, that.viewFilePaths);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(equipmentFile, equipmentInstanceNode, referenceName, instanceNumber, cpOverrides, viewFilePaths);
	}

	@Override
	public String toString()
	{
		return "Gen5EquipmentInfo{" +
				"equipmentFile=" + equipmentFile +
				", equipmentInstanceNode='" + equipmentInstanceNode + '\'' +
				", referenceName='" + referenceName + '\'' +
				", instanceNumber=" + instanceNumber +
				", cpOverrides=" + cpOverrides +
				", viewFilePaths=" + viewFilePaths +
				'}';
	}
}
