/*
 * Links one microblock in a comparison to its logic block, canvas and foundation, and owns the
 * property containers shown for it. Each container gets a back-reference when it is added.
 * updateSelection selects and focuses the microblock and scrolls the canvas to it.
 * clearCurrentSelection asks the SelectionService to deselect it. Equality combines the display
 * name with the microblock.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class ComparedMicroblockUI
{
	private String displayName;
	private String referenceName;
	private Microblock microblock;
	private SelectionLord selectionLord;
	private LogicBlock logicBlock;
	private LogicBlockCanvas logicBlockCanvas;
	private Foundation foundation;
	/**
	 * Containers are kept in the order they were added.
	 */
	private List<ComparedPropertyUIContainer> containers;
	
	public ComparedMicroblockUI(String displayName, Microblock microblock, LogicBlock logicBlock, LogicBlockCanvas logicBlockCanvas, Foundation foundation)
	{
		this.displayName = displayName;
		this.microblock = microblock;
		this.logicBlock = logicBlock;
		this.logicBlockCanvas = logicBlockCanvas;
		this.foundation = foundation;
		
		// The selection lord is captured once, so later changes to the logic block's lord are not
		// seen here.
		selectionLord = logicBlock.getSelectionLord();
		
		containers = new ArrayList<ComparedPropertyUIContainer>();
	}
	
	public void addComparedPropertyUIContainer(ComparedPropertyUIContainer container)
	{
		containers.add(container);
		container.setComparedMicroblockUI(this);
	}
	
	public List<ComparedPropertyUIContainer> getContainers()
	{
		return containers;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String getReferenceName()
	{
		return referenceName;
	}
	
	public void setReferenceName(String referenceName)
	{
		this.referenceName = referenceName;
	}

	/**
	 * Adds the microblock to the selection and focuses it, centres its bounds within editorBounds,
	 * and repaints only that region.
	 */
	public void updateSelection(Rectangle editorBounds)
	{
		selectionLord.addMicroblock(microblock);
		selectionLord.setFocusedObject(microblock);
		Rectangle bounds = microblock.getBounds();	
		logicBlockCanvas.scrollToCenterRectangle(bounds, editorBounds, ScrollUtility.LARGEST_AREA_METHOD);
		logicBlockCanvas.paint(new RectangularDirtyRegion(bounds));		
	}

	public void clearCurrentSelection()
	{
		// The service comes from the foundation's service director, and this object is passed as
		// the source of the deselection.
		SelectionService selectionService = foundation.getServiceDirector().getService(SelectionService.class);
		selectionService.deselect(logicBlock.getLogicList(), selectionLord, microblock, this);
	}
	
	/**
	 * Overload chosen only when the argument's static type is Microblock; it delegates with three
	 * false flags.
	 */
	public boolean equals(Microblock microblock)
	{
	    return this.microblock.equals(microblock, false, false, false);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ComparedMicroblockUI)
		{
			ComparedMicroblockUI other = (ComparedMicroblockUI)obj;
			// test on displayName and microblock
			if((other.displayName == null && this.displayName == null)
				|| (other.displayName != null && other.displayName.equals(this.displayName)
						&& other.equals(this.microblock)))
			{
				return true;
			}
		}
		return false;		
	}

	public Microblock getMicroblock()
	{
		return microblock;
	}

}
