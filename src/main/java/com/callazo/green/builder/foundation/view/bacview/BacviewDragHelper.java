package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A drag helper which knows how to drop content onto a bacview display.
 */
public class BacviewDragHelper implements DragHelper {
	
	/**
	 * The view on which the drag takes place
	 */
	private BacviewView view;
	
	/**
	 * The bounds of the cell model that is being dragged
	 */
	private Rectangle dragImageBoundary = null;
	public Rectangle getDragImageBoundary() {
		// Returns a copy so callers cannot move the stored boundary.
		return new Rectangle(dragImageBoundary);
	}
	
	/**
	 * Dimension that represents the x & y difference from the top left corner to the mouse's location at click-time 
	 */
	private Dimension dragOffset = new Dimension();
	
	/**
	 * The model that shows the look of what is being dragged
	 */
	private GridCell[][] previewModel = null;

	/**
	 * The final, alligned drop location
	 */
	private Point cellAllignedDropLocation = new Point(-1000, -1000);
	@Override
	public Point getOffsetDropLocation() {
		// Starts far off-screen at (-1000, -1000) until update places it, so an early isLegalDrop
		// check fails containment.
		return cellAllignedDropLocation;
	}
	
	/**
	 * The actual drop location (not cell alligned)
	 */
	private Point actualDropLocation = new Point(-1000, -1000);
	@Override
	public Point getActualDropLocation() {
		return actualDropLocation;
	}

	/**
	 * backup of the screen before the drag started
	 */
	private BacviewScreen priorScreenState = null;
	public BacviewScreen getPriorScreenState() {
		return priorScreenState;
	}
	
	/**
	 * Constructor via a screen and a point off of which it is being dragged
	 * @param view the view and originating point 
	 * @param dragPoint originating point off that view
	 */
	 BacviewDragHelper(BacviewView view, Point dragPoint)	{
		//backup the current screen
		this.view = view;
		// The copy keeps the original selection so drop and restore can reset or reselect those
		// cells after the live screen has changed.
		priorScreenState = view.getActiveScreen().copy();
		// A lone control in error is rebuilt on its own so the drag image shows the control and
		// not its error state.
		previewModel = reconcilePreviewModel(priorScreenState.getSelectedCellModel());
		
		dragImageBoundary = view.getModelBoundary(previewModel);
		Point relativeDragPoint = view.makeLocationRelativeToActiveScreen(dragPoint);
    	// Keeps the grab point under the mouse: if the click was 12px right of the image's left
    	// edge, the image stays 12px to the left of the pointer.
    	int xOffset = relativeDragPoint.x - dragImageBoundary.x;
    	int yOffset = relativeDragPoint.y - dragImageBoundary.y; 
    	dragOffset = new Dimension(xOffset, yOffset);

    	// Places the drop targets at once so the first frame already shows a preview.
    	update(dragPoint);	
	}
	
	/**
	 * Constructor with a pre-set content model
	 * @param view the view off of which this is being dragged
	 * @param contentModel the model that represents what is being dragged
	 */
	BacviewDragHelper(BacviewView view, GridCell[][] contentModel)	{
		//backup the current screen
		this.view = view;
		priorScreenState = view.getActiveScreen().copy();
		//copy the content model into the preview
		previewModel = view.getActiveScreen().copyContentInternal(contentModel);

		dragImageBoundary = view.getModelBoundary(previewModel);
		// A model with no click point is held by its centre, e.g. a 60x20 image gets offset (30,
		// 10).
		int xOffset = dragImageBoundary.width/2;
    	int yOffset = dragImageBoundary.height/2; 
    	dragOffset = new Dimension(xOffset, yOffset);

    	//logically link up the preview content model to it's controller
    	BacviewView.reconcileScreenLinks(BacviewScreen.getControls(previewModel), this.view);
	}
	

	/**
	 * Constructor with a control to drag
	 * @param view the active bacview
	 * @param control the control
	 */
	BacviewDragHelper(BacviewView view, Control control) {
		// The control is reset and laid out as a one-row model before the content-model
		// constructor copies it.
		this(view, BacviewDragHelper.getControlsModel(view, control));
	}
	
	private static GridCell[][] getControlsModel(BacviewView view, Control control) {
		((BacviewControl)control).resetError();
		//create the controls model
		BacviewRow row = new BacviewRow(new Object[] {control});
		// A single row, so the model is always one row deep.
		GridCell[][] controlsModel = {row.getGridCellValues()};
		
		//copy the model to the preview state
		view.getActiveScreen().intializeCellModel(controlsModel, control.getLocation());
		// Renders after the cells are laid out at the control's location, so the preview draws at
		// that spot.
		control.renderPreview(view);
		return controlsModel;
	}


	private GridCell[][] reconcilePreviewModel(GridCell[][] model) {
		//if just a control use normal control render, rather than a control on a screen
		if (BacviewView.isJustAControl(model)) {
			Control control = model[0][0].getControl();
			if (((BacviewControl)control).inError()) {
				//reset the error and render the control on its own
				model = BacviewDragHelper.getControlsModel(view, control);
			}
		}
		return model;
	}
	
	@Override
	public Image getDragImage(DragHelperInfo dragHelperInfo) {
		// Legality is checked on every repaint, so the image changes as the pointer crosses the
		// authoring-area edge.
		return view.renderModelsPreview(this.previewModel, isLegalDrop(), dragHelperInfo.isDeepDrag());
	}

	@Override
	public Dimension getDragOffset() {
		return dragOffset;
	}

	@Override
	public boolean isLegalDrop() {
		//check for total containment of the dragImage (we don't allow drops that run over the header or footer)
		return view.getAuthoringAreaBounds().contains(new Rectangle(cellAllignedDropLocation, dragImageBoundary.getSize()));
	}

	@Override
	public void drop(DragHelperInfo dragHelperInfo) {
		if (isLegalDrop())	{
			//reset any old cells if it was a move drag
			if (!dragHelperInfo.isCopyDrag())	{
				//if it was a deep drag, wipe out the old cells
				if (dragHelperInfo.isDeepDrag()) {
					// A deep move clears the whole cell including conditionals; a shallow move
					// clears only values.
					view.getActiveScreen().resetCells(this.priorScreenState.getSelectedCellModel());
				} else {
					//else, just the values (could still be a control)
					view.getActiveScreen().resetCellValues(this.priorScreenState.getSelectedCellModel());
				}
			}
			// A shallow drag drops conditional links, so conditions stay behind on their source
			// cells.
			if (!dragHelperInfo.isDeepDrag()) {
				//wipe out the conditional buddy links, unless it constitutes a deep copy
				BacviewScreen.resetGivenCellsConditionals(this.previewModel);
			}
			//put the model in place
			view.getActiveScreen().moveToTargetedContent(previewModel);
			// The dropped content stays selected after the drop.
			view.getActiveScreen().turnDropTargetCellsToSelectCells();
		} else {
			//if not a legal drop wipe out the preview cells and set the original selected cells to the selected cells again.
			restore();
		}
		// Runs for both legal and illegal drops, so conditional links are rebuilt in either case.
		BacviewView.reconcileScreenConditionals(view);
	}
	
	/**
	 * Restore the graphic to the original form from before the drag operation by deselecting the preview model and selecting the original
	 */
	@Override
	public void restore()	{
		//wipe out the preview cells and set the original selected cells to the selected cells again.
		view.getActiveScreen().deselectCells();
		// Drop targets are cleared before the old selection is reselected, so preview and original
		// highlight never show together.
		view.getActiveScreen().resetDropTargets();
		view.getActiveScreen().selectCells(this.priorScreenState.getSelectedCellModel());
	}
	
	@Override
	public void update(Point dragPoint)	{
    	//make it so the drop location is relative to the view offset (otherwise the view offset gets integrated into false drop points)
    	Point relativeDragPoint = view.makeLocationRelativeToActiveScreen(dragPoint);
		//deselect the old drop targets
		view.deselectCells();
		// The raw location is kept apart from the aligned one because drawDrag draws at the raw
		// point so the image follows the pointer smoothly.
		actualDropLocation = new Point(relativeDragPoint.x - getDragOffset().width, relativeDragPoint.y - getDragOffset().height);
		Rectangle dragImageRectangle =  new Rectangle(actualDropLocation, dragImageBoundary.getSize());
    	//determine absolute drop target within the body
		
		//make sure it's within the body and it fits
		if (view.isInAuthoringArea(dragPoint) && moveRectangleCompletelyInsideAuthoringArea(dragImageRectangle)) {

			//determine which cell the top left corner of the dragged content is in
			cellAllignRectangle(dragImageRectangle);
    	
    		Point startingPoint = getMappedStartingPoint(dragImageRectangle);
    		Point endingPoint = getMappedEndingPoint(dragImageRectangle);

    		//set the new droppees
    		view.setDropTargets(startingPoint, endingPoint);
		}
    	// Either the snapped rectangle or, when it does not fit, the raw one.
    	this.cellAllignedDropLocation = dragImageRectangle.getLocation();

	}
	

	private Point getMappedStartingPoint(Rectangle dragImageRectangle) {
		// Adds the first cell's horizontal offset within the boundary, so content that does not
		// start at the boundary's left edge maps to the right column.
		int xMapped = dragImageRectangle.x + (previewModel[0][0].cellLocation.x - dragImageBoundary.x);
		int yMapped = dragImageRectangle.y; 

		return new Point(xMapped,yMapped);
    }

	private Point getMappedEndingPoint(Rectangle dragImageRectangle)	{
		int lastRow = previewModel.length - 1;
		int lastCell = previewModel[lastRow].length - 1;
		
		int xMapped = dragImageRectangle.x + (previewModel[lastRow][lastCell].cellLocation.x - dragImageBoundary.x);
		// Rows are a fixed height apart, e.g. lastRow 2 with a cell-plus-grid height of 18 gives y
		// + 36.
		int yMapped = dragImageRectangle.y + (lastRow * view.getActiveScreen().getCellAndGridHeight());
		
		return new Point(xMapped, yMapped);
	}

    /**
     * Move the rectangle until it is completely inside the rectangle passed in
     * @param dragImageRectangle the drag image boundary to fit inside the active screen's authoring area
     * @return only true if the rectangle can be moved to fit properly inside the active authoring area
     */
    public boolean moveRectangleCompletelyInsideAuthoringArea(Rectangle dragImageRectangle) {
		//first check to see if it can't fit
		Rectangle authoringAreaBounds = view.getAuthoringAreaBounds();
		// Checked first, because without it the loop below would never end for an oversized
		// rectangle.
		if (dragImageRectangle.width > authoringAreaBounds.width || dragImageRectangle.height > authoringAreaBounds.height)
			return false;
		
		//now, make sure it is completely inside by moving it out of any problematic corners
		while (!authoringAreaBounds.contains(dragImageRectangle)) {
			//top left first
			int outCode = 0;
			if ((outCode = view.getAuthoringAreaBounds().outcode(dragImageRectangle.x, dragImageRectangle.y)) != 0) {
				if ((outCode & Rectangle2D.OUT_LEFT) > 0) {
					dragImageRectangle.x++;
				}
				if ((outCode & Rectangle2D.OUT_TOP) > 0) {
					dragImageRectangle.y++;
				}
			} else if ((outCode = view.getAuthoringAreaBounds().outcode(dragImageRectangle.getLocation().x + dragImageRectangle.width, dragImageRectangle.getLocation().y + dragImageRectangle.height)) != 0)	{
				if ((outCode & Rectangle2D.OUT_RIGHT) > 0) {
					dragImageRectangle.x--;
				}
				if ((outCode & Rectangle2D.OUT_BOTTOM) > 0) {
					dragImageRectangle.y--;
				}
			}
		}
		return true;
	}
	
	public void cellAllignRectangle(Rectangle dragImageRectangle)	{
		GridCell topLeftDragImageCell = view.getActiveScreen().getCell(dragImageRectangle.getLocation());
		//determine if it is closer to one cell to the left
		int halfWayX = topLeftDragImageCell.cellLocation.x + (topLeftDragImageCell.cellSize.width/2);
    	// Snaps to the nearest cell, e.g. for a cell at x=10 with width 8 the halfway point is 14,
    	// so x=15 snaps to 10+8+grid and x=14 snaps to 10.
    	if (dragImageRectangle.x > halfWayX)
    		dragImageRectangle.x = topLeftDragImageCell.cellLocation.x + topLeftDragImageCell.cellSize.width + view.getActiveScreen().gridWidth;
    	else
    		dragImageRectangle.x = topLeftDragImageCell.cellLocation.x;
		//determine if it is closer to one cell down
		int halfWayY =  topLeftDragImageCell.cellLocation.y + (topLeftDragImageCell.cellSize.height/2);
    	if (dragImageRectangle.y > halfWayY)
    		dragImageRectangle.y = topLeftDragImageCell.cellLocation.y + topLeftDragImageCell.cellSize.height + view.getActiveScreen().gridWidth;
    	else 
    		dragImageRectangle.y = topLeftDragImageCell.cellLocation.y;
	}

	@Override
	public void drawDrag(Graphics g, DragHelperInfo dragHelperInfo) {
		//manipulate the graphic's origin
		g.translate(view.getScreenOffset().x, view.getScreenOffset().y);
		//draw the new image
		g.drawImage(getDragImage(dragHelperInfo),  getActualDropLocation().x, getActualDropLocation().y, null);
		//put it back to normal
		g.translate(-view.getScreenOffset().x, -view.getScreenOffset().y);
	}


}
