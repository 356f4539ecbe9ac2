package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.ResizeAssistant;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The SelectionEditor is a component that can handle the details of selection and painting of the
 * selected rendered objects
 */
public class SelectionEditor implements DefinitionableEditor, SelectionObserver
{
    private SelectionService service;
    private EditorInteraction interaction;
    private LogicList logicList;
    private SelectionLord workingSelectionLord;
    private SelectionLord previousSelectionLord;
    private Point selectionStartingPoint;
    private boolean isSelectionViaRectangle = false;
    private boolean selectionChanged = false;
    private SelectionLord.SelectionPainter selectionPainter;
    private ResizeAssistant.EditableRectangle editableRectangle;
    private Rectangle currentDirtyRegionBounds = new Rectangle();
    private Rectangle lastDirtyRegionBounds = new Rectangle();
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
    private static final int SELECTION_HANDLE_EXTENSION = 2;
    private static final int DRAG_TOLERANCE = 3;
    private boolean selectionMadeOnSelectionStart;

    public SelectionEditor(SelectionService service, LogicList sourceLogicList, SelectionLord selectionLord, EditorInteraction interaction)
    {
        this.service = service;
        logicList = sourceLogicList;
        this.interaction = interaction;
        this.selectionPainter = selectionLord.getSelectionPainter();
        workingSelectionLord = new SelectionLord();
        previousSelectionLord = selectionLord;
        // Working copy starts equal to the committed selection so paint shows it before any click.
        previousSelectionLord.copyTo(workingSelectionLord);
    }

    /**
     * Let the editor know that a selection may be about to start, and where it might start.
     * 
     * @param location start of selection
     * @param makeMultipleSelection is multiple selection enabled
     * @param alternativeSelection is this an alternative selection
     * @return whether something was selected at the starting point
     */
    public boolean startSelection(Point location, boolean makeMultipleSelection, boolean alternativeSelection)
    {
        selectionChanged = false;
        selectionStartingPoint = location;
        // A 1x1 rectangle anchored at the press point; drag moves its bottom-right corner.
        editableRectangle = ResizeAssistant.createBottomRightEditableRectangle(new Rectangle(location.x, location.y, 1, 1));
        lastDirtyRegionBounds.setLocation(location);
        
        // Start with a fresh one
        workingSelectionLord.clear();
        
        // The working selection is cleared first, so this reflects only what lies under the point.
        selectionMadeOnSelectionStart = service.startEditorSelectionByPoint(location, logicList, workingSelectionLord, makeMultipleSelection, alternativeSelection, interaction);
        
        // Clicking a previously selected item keeps the previous selection and moves the focus to that item
        if (selectionMadeOnSelectionStart && wasSingleSelectionOfPreviouslySelectedItem()) {
            Selectable selectedObject = workingSelectionLord.getFocusedObject();
            previousSelectionLord.copyTo(workingSelectionLord);
            workingSelectionLord.setFocusedObject(selectedObject);
        }

        // With multiple selection enabled, the previous selection is added to the new one
        else if (makeMultipleSelection && (selectionMadeOnSelectionStart))
        {
       	 	previousSelectionLord.copyTo(workingSelectionLord);
            selectionChanged = true;
        }

        if (selectionChanged) 
        {
            // Notify everyone of the change
            service.notifySelectionChange(logicList, workingSelectionLord, this);
            Rectangle bounds = workingSelectionLord.calculateSmallestRectangle(false);
            dirtyRegion.setBounds(bounds);
            interaction.needsRepainting(dirtyRegion);
        }
        
        return selectionMadeOnSelectionStart;
    }

    /**
     * During a selection operation, this method is called.  The "dirty" region passed to needsRepainting 
     * covers the ongoing selection rectangle, the smallest rectangle around the selection and the 
     * previous dirty region.
     * 
     * @param location ongoing drag location
     */
    public void drag(Point location, boolean makeSelectionMultiple)
    {
        // Drag, deselect and end are ignored until startSelection has set a start point.
        if (selectionStartingPoint == null)
            return;
        isSelectionViaRectangle = true;

        ResizeAssistant.setWayPoint(editableRectangle, location, false);
        // Rectangle selection replaces the working selection on every drag step; the committed one
        // is merged back afterwards when multiple selection is on.
        service.editorSelectionByRectangle(editableRectangle.getRectangle(), logicList, workingSelectionLord);

        // With multiple selection enabled, keep the previous selection as well
        if (makeSelectionMultiple)
            previousSelectionLord.copyTo(workingSelectionLord);
        
        // Expand the rectangle a bit and then focus on that bit of area.
        currentDirtyRegionBounds.setBounds(editableRectangle.getRectangle());
        // Grown by 2 pixels on each side so selection handles at the edge are repainted.
        currentDirtyRegionBounds.grow(SELECTION_HANDLE_EXTENSION, SELECTION_HANDLE_EXTENSION);
        Rectangle bounds = workingSelectionLord.calculateSmallestRectangle(false);
        if (bounds != null)
            currentDirtyRegionBounds.add(bounds);
        
        dirtyRegion.setBounds(currentDirtyRegionBounds);
        // Including last step's bounds repaints area the shrinking rectangle left behind; the
        // bounds are then saved for the next step.
        dirtyRegion.add(lastDirtyRegionBounds);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }

    /**
     * Check for a click on top of an already-selected item, and do spontaneous deselecting.
     */
	public void deselectIfNecessary(Point p, boolean makeMultipleSelection)
	{
        if ((selectionStartingPoint == null) || (p == null))
            return;

        // A mouse movement shorter than DRAG_TOLERANCE counts as a click, which deselects a 
        // previously selected item.
		if (makeMultipleSelection && (Point.distance(selectionStartingPoint.getX(), selectionStartingPoint.getY(), p.getX(), p.getY()) < DRAG_TOLERANCE)) 
		{
			Selectable objectToBeDeselected = workingSelectionLord.getFocusedObject();

			if (objectWasPreviouslySelected(objectToBeDeselected)) 
			{
				// Let go the single object that was just clicked on.
				workingSelectionLord.clear();
				Rectangle bounds = service.deselect(logicList, previousSelectionLord, objectToBeDeselected, this);
				if (bounds != null) {
					currentDirtyRegionBounds.add(bounds);
					lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
				}
			}
		}
	}
    
    /**
     * End a selection at this particular endPoint
     * 
     * @param endPoint end of selection
     * @param makeSelectionMultiple is multiple selection enabled
     */
    public void endSelection(Point endPoint, boolean makeSelectionMultiple)
    {
        if (selectionStartingPoint == null)
            return;

        currentDirtyRegionBounds.setBounds(selectionStartingPoint.x, selectionStartingPoint.y, 0, 0);
        boolean didChangeSelectionInThisFunction = selectionMadeOnSelectionStart;
        
        // Are we really dealing with a previous selection?
        if (!makeSelectionMultiple && !wasSingleSelectionOfPreviouslySelectedItem()) 
        {
            // Copy into dirty region the rectangle that needs to be de-selected,
            // and then clear the previous selection.
            Rectangle bounds = previousSelectionLord.calculateSmallestRectangle(false);
            addSelectionBounds(bounds);
            previousSelectionLord.clear();
            didChangeSelectionInThisFunction = true;
        }
        
        // Adopt the working to be the new "base" selection -- including anything that might have changed over the course
        // of the drag.  Notice that this also may have changed the object that is pointed to by getFocusedObject;
        currentDirtyRegionBounds.add(endPoint);

        // Commit working into previous, then copy back so both hold the same selection, including
        // any focus change made during the drag.
        workingSelectionLord.copyTo(previousSelectionLord);
        // copy the new base selection back into the working selection.
        previousSelectionLord.copyTo(workingSelectionLord);
        
        // Notify everyone of the change
        if (isSelectionViaRectangle || didChangeSelectionInThisFunction)
        	service.notifySelectionChange(logicList, previousSelectionLord, this);

        if (isSelectionViaRectangle) {
            currentDirtyRegionBounds.add(editableRectangle.getRectangle());
            currentDirtyRegionBounds.grow(SELECTION_HANDLE_EXTENSION, SELECTION_HANDLE_EXTENSION);
        }
        
        Rectangle bounds = workingSelectionLord.calculateSmallestRectangle(false);
        addSelectionBounds(bounds);

        dirtyRegion.setBounds(currentDirtyRegionBounds);
        dirtyRegion.add(lastDirtyRegionBounds);

        // Cleared before editingStopped so repainting triggered from it no longer draws the rubber
        // band.
        isSelectionViaRectangle = false;
        interaction.editingStopped(dirtyRegion);
        
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }

    /**
     * Only microblocks, wires, labels and figures are checked; any other type, or null, gives
     * false.
     */
    private boolean objectWasPreviouslySelected(Selectable objectToBeDeselected) 
    {
        if (objectToBeDeselected instanceof Microblock) {
            if (previousSelectionLord.contains((Microblock)objectToBeDeselected)) 
                return true;
        } else if (objectToBeDeselected instanceof Wire) {
            if (previousSelectionLord.contains((Wire)objectToBeDeselected)) 
                return true;
        }  else if (objectToBeDeselected instanceof Label) {
            if (previousSelectionLord.contains((Label)objectToBeDeselected)) 
                return true;
        } else if (objectToBeDeselected instanceof Figure) {
            if (previousSelectionLord.contains((Figure)objectToBeDeselected))
                return true;
		}
        
        return false;
    }

    /**
     * Translating by -2 then growing by 4 on each axis widens the box by 6 on the left and top and
     * 10 on the right and bottom; for example (10,10,20,20) becomes (4,4,40,40). Note this changes
     * the rectangle passed in.
     */
    private void addSelectionBounds(Rectangle bounds)
    {
        if (bounds == null)
            return;
        bounds.translate(-SELECTION_HANDLE_EXTENSION, -SELECTION_HANDLE_EXTENSION);
        bounds.grow(2 * SELECTION_HANDLE_EXTENSION, 2 * SELECTION_HANDLE_EXTENSION);
        currentDirtyRegionBounds.add(bounds);
    }

    /**
     * True only for exactly one working item that the committed selection already holds.
     */
    private boolean wasSingleSelectionOfPreviouslySelectedItem() 
    {
        if (workingSelectionLord.size() != 1) 
            return false;
        
        Object element = workingSelectionLord.getFocusedObject();
        if (previousSelectionLord.contains(element)) 
            return true;
        
        return false;
    }

    public void paint(Graphics2D g2d, float factor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        logicList.paint(g2d, factor, dirtyRegion, valueSetIdentifier);
        selectionPainter.paint(g2d, factor, workingSelectionLord, dirtyRegion, valueSetIdentifier);

        // The rubber band is drawn only while a drag is in progress.
        if (isSelectionViaRectangle) {
            g2d.setColor(SelectionLord.SELECTION_RECTANGLE_COLOR);
            Rectangle selectionRectangle = editableRectangle.getRectangle();
            g2d.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
        }
    }

    void clear() 
    {
        workingSelectionLord.clear();
    }

    boolean hasSelectionChanged() 
    {
        return selectionChanged;
    }

	public boolean hasSelection()
	{
		return !workingSelectionLord.isEmpty();
	}

    public void setSelectionPainter(SelectionLord.SelectionPainter selectionPainter) 
    {
        this.selectionPainter = selectionPainter;
    }

    private class IsOnSomeElementVisitor implements LogicListVisitorCancelable
    {
        private boolean keepVisiting = true;
        private boolean isOnSelectedItem = false;
        private Point point;
        private int marginOfError;

        public IsOnSomeElementVisitor(Point point, int marginOfError)
        {
            this.point = point;
            this.marginOfError = marginOfError;
        }

        public void visitingMicroblock(Microblock microblock) 
        {
            if (microblock.getBounds().contains(point)) {
                this.isOnSelectedItem = true;
                keepVisiting = false;
            }
        }

        public void visitingWire(Wire wire) 
        {
        	if (wire.isOnWire(point, marginOfError)) {
    	        this.isOnSelectedItem = true;
    	        keepVisiting = false;
        	}
        }

        public void visitingLabel(Label label) 
        {
            if (label.getBounds().contains(point)) {
                this.isOnSelectedItem = true;
                keepVisiting = false;
            }
        }

        public void visitingFigure(Figure figure) 
        {
            if (figure.isOnFigure(point, marginOfError)) {
                this.isOnSelectedItem = true;
                keepVisiting = false;
            }
        }

        public boolean keepVisiting() 
        {
            return keepVisiting;
        }
    }

    public boolean isOnSelectedItem(Point p, int marginOfError)
    {
        IsOnSomeElementVisitor isVisitor = new IsOnSomeElementVisitor(p, marginOfError);
        // 15: microblocks, labels, wires and figures
        workingSelectionLord.visitElementsCancelable(15, isVisitor);
        return isVisitor.isOnSelectedItem;
    }

	/**
	 * Changes from this editor are skipped to avoid overwriting the working copy mid-gesture.
	 */
	public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object changedBy, DirtyRegion dirtyRegion)
	{
		// Ignore changes made by this editor.
		if (changedBy == this)
			return;
		
		// Only follow changes to the selection this editor is based on.
		if (selectionLord == previousSelectionLord)
		{
			workingSelectionLord.clear();
			selectionLord.copyTo(workingSelectionLord);
			interaction.needsRepainting(dirtyRegion);
		}
	}

	public void setInteraction(EditorInteraction interaction)
	{
		this.interaction = interaction;
	}

    public boolean isSelectionViaRectangle() 
    {
        return isSelectionViaRectangle;
    }
}
