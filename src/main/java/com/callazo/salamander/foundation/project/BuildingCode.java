/*
 * A selectable, optionally editable building code with a description and a list of code
 * references; hasSelectedReferences reports whether any reference is selected.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BuildingCode
{
	private String description;
	private List<CodeReference> references = new ArrayList<CodeReference>();
	private boolean isSelected = false;
    private boolean isEditable = false;
	
	public boolean isEditable()
	{
		return isEditable;
	}
	
	public void setEditable(boolean editable)
	{
		isEditable = editable;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public List<CodeReference> getReferences()
	{
		return references;
	}
	
	/**
	 * Replaces the list object itself, so later addReference calls append to the caller's list.
	 */
	public void setReferences(List<CodeReference> references)
	{
		this.references = references;
	}
	
	public void addReference(CodeReference reference)
	{
		this.references.add(reference);
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public void setSelected(boolean selected)
	{
		this.isSelected = selected;
	}
	
	public Iterator iterator()
	{
		return references.iterator();
	}
	
	/**
	 * Returns false for an empty list and stops at the first selected reference.
	 */
	public boolean hasSelectedReferences()
	{
		for (CodeReference reference : references)
		{
			if (reference.isSelected())
				return true;
		}
		return false;
	}
}
