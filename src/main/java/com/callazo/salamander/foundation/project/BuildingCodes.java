/*
 * Holds building codes in insertion order, finds one by description prefix and reports whether any
 * of them is selected.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BuildingCodes
{
	private List<BuildingCode> buildingCodes = new ArrayList<BuildingCode>();
	
	public List<BuildingCode> getBuildingCodes()
	{
		return buildingCodes;
	}
	
	public void setBuildingCodes(List<BuildingCode> buildingCodes)
	{
		this.buildingCodes = buildingCodes;
	}
	
	public Iterator iterator()
	{
		return buildingCodes.iterator();
	}
	
	public void addBuildingCode(BuildingCode code)
	{
		this.buildingCodes.add(code);
	}
	
	/**
	 * Returns the first code, in list order, whose description starts with partialDescription, or
	 * null if none does. Each description checked must be non-null, and the loop stops once a
	 * match is found.
	 */
	public BuildingCode getBuildingCode(String partialDescription)
	{
		BuildingCode buildingCode = null;
		Iterator iterator = buildingCodes.iterator();
		while (iterator.hasNext() && buildingCode == null)
		{
			BuildingCode myBuildingCode = (BuildingCode) iterator.next();
			String description = myBuildingCode.getDescription();
			if (description.startsWith(partialDescription))
				buildingCode = myBuildingCode;
		}
		return buildingCode;
	}
	
	/**
	 * Returns false when the list is empty, and checks only each code's own flag, not its
	 * references.
	 */
	public boolean areAnyBuildingCodesSelected()
	{
		for (BuildingCode buildingCode : buildingCodes)
		{
			if (buildingCode.isSelected())
				return true;
		}
		
		return false;
	}
}
