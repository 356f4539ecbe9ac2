/*
 * Places a microblock that follows the pointer. setWayPoint snaps the point to the grid, moves the
 * block and runs collision detection against the logic list. It then repaints the old and new
 * block bounds, plus wide margins around any colliding pair. addMicroblockAtLocation commits only
 * when no collision was found: it refreshes receptacles and the image cache, adds the block
 * through AddService, runs the endEditPostAdd hook and optionally selects the block. Construction
 * also seeds date, time and schedule category properties that the definition lists as well-known
 * properties.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.CJDateContent;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Calendar;
import java.util.List;

/*
*  A microblock editor for adding the block.
*/
public class AddMicroblockEditor implements DefinitionableEditor, LockedFromUser, DesignTimeEnabled {
	protected Microblock microblock;
	private EditorInteraction interaction;
	protected Modifiable modifiable;
	protected ServiceDirector serviceDirector;
	private boolean selectAfterAdding;
	/**
	 * Its negation is passed as the last flag to addMicroblock, so a block added while serializing
	 * in gets the opposite setting from an interactive add.
	 */
	private boolean isSerializingIn = false;
	private UndoList undoLord;
	protected LogicBlock logicBlock;
	/**
	 * Result of the most recent setWayPoint; a non-null value means a collision, which blocks
	 * adding and makes paint outline both colliding objects in red.
	 */
	private CollisionDetection.CollisionResults collisionResults = null;
	/**
	 * Starts at the block's initial bounds, so the first move also repaints the spot where the
	 * block was drawn.
	 */
	private Rectangle lastDirtyRegionBounds = new Rectangle();
	private Rectangle currentDirtyRegionBounds = new Rectangle();
	private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
	private Rectangle reusableRectangle = new Rectangle();
	private ResourceDirector resourceDirector;
	private RnetMenuOrderContainer rnetMenuOrderContainer;
	private ControlProgram controlProgram;
	protected ValueSetIdentifier valueSetIdentifier;
	private GraphicPropertyService.GraphicInfo graphicInfo;

	public AddMicroblockEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoLord, LogicBlock logicBlock, Microblock microblock,
                               EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
                               RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram){
		this.resourceDirector = resourceDirector;
		this.serviceDirector = serviceDirector;
		this.selectAfterAdding = selectAfterAdding;
		this.undoLord = undoLord;
		this.logicBlock = logicBlock;
		this.microblock = microblock;
		this.interaction = interaction;
		this.modifiable = modifiable;
		this.valueSetIdentifier = valueSetIdentifier;
		this.graphicInfo = graphicInfo;
		this.resourceDirector = resourceDirector;
		this.rnetMenuOrderContainer = rnetMenuOrderContainer;
		this.controlProgram = controlProgram;

		lastDirtyRegionBounds.setBounds(microblock.getBounds());
		// Runs last because it reads interaction, modifiable, undoLord, logicBlock and
		// valueSetIdentifier, which must already be assigned.
		initializeWellKnownPropertiesIfNeeded();
	}

	public void setSerializingIn(boolean yes){
		isSerializingIn = yes;
	}

	@Override
	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
		logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		microblock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		if (collisionResults != null) {
			collisionResults.sourceCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
			collisionResults.destinationCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
		}
	}

	public CollisionDetection.CollisionResults setWayPoint(Point point) {
		// Snapping changes the caller's Point in place.
		Utility.snapPointToGrid(point);

		microblock.setLocation(point);
		currentDirtyRegionBounds.setBounds(microblock.getBounds());
		// The collision must be computed before the margins are added, because
		// addCollisionResultBoundsToDirtyRegion reads this field.
		collisionResults = CollisionDetection.isColliding(microblock, logicBlock.getLogicList());
		addCollisionResultBoundsToDirtyRegion(currentDirtyRegionBounds);
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
		return collisionResults;
	}

	private void addCollisionResultBoundsToDirtyRegion(Rectangle rect) {
		if (collisionResults == null) {
			return;
		}
		reusableRectangle.setBounds(collisionResults.sourceCollidable.getBounds());
		// Shifting by -30 and then growing by 60 per side is asymmetric: bounds (100,100,40,20)
		// become (10,10,160,140), reaching 90 pixels beyond the left and top edges but only 30
		// beyond the right and bottom edges.
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		rect.add(reusableRectangle);
		reusableRectangle.setBounds(collisionResults.destinationCollidable.getBounds());
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		rect.add(reusableRectangle);
	}

	/**
	 * Returns null on a collision or when AddService declines the block. After a collision,
	 * editingStopped is not called, so the caller can try another location with the same editor.
	 */
	public Microblock addMicroblockAtLocation(Point point) {
		Utility.snapPointToGrid(point);
		setWayPoint(point);
		if (collisionResults == null) {
			if (endEdit()) {
				return microblock;
			}
		}
		return null;
	}

	private boolean endEdit() {
		AddService addService = serviceDirector.getService(AddService.class);
		// Receptacles and the cached image are refreshed before the add, so the block enters the
		// logic list in its current state.
		microblock.updateReceptaclesAndImageCache(valueSetIdentifier);
		boolean didAdd = addService.addMicroblock(undoLord, logicBlock.getLogicList(), microblock, modifiable, logicBlock, rnetMenuOrderContainer, resourceDirector, graphicInfo, controlProgram, !isSerializingIn);
		if (didAdd) {
			// The subclass hook runs only after a successful add, and before selection.
			endEditPostAdd(microblock);
			if (selectAfterAdding) {
				SelectionService selectService = serviceDirector.getService(SelectionService.class);
				selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
				selectService.selectObject(microblock, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
				dirtyRegion.expand(10);
			}
		}
		// Editing is reported stopped whether or not the add succeeded.
		interaction.editingStopped(dirtyRegion);
		return didAdd;
	}

	private void initializeWellKnownPropertiesIfNeeded(){
		WellKnownProperties wellKnownProperties = ((MicroblockDefinition)microblock.getDefinition()).getWellKnownProperties();
		List<PathWithDisplayName> datePaths = wellKnownProperties.getAsList(WellKnownPropertyConstants.DATE);
		List<PathWithDisplayName> timePaths = wellKnownProperties.getAsList(WellKnownPropertyConstants.TIME);
		List<PathWithDisplayName> categoryPaths = wellKnownProperties.getAsList(WellKnownPropertyConstants.SCHEDULE_CATEGORY);

		// A throwaway field editor applies the initial values through the normal property path,
		// with the undo list and the block's logic list.
		DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, modifiable, this, this, null);
		MicroblockInstanceDisplayedFieldEditor editor = new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, undoLord,microblock, logicBlock.getLogicList(),valueSetIdentifier, null);

		// Each list may be null when the definition has no property of that kind; the date and
		// time values come from the current clock.
		if(datePaths != null)
			for (Path path : datePaths) {
				editor.setPropertyValue(path, CJDateContent.fromCalendar(Calendar.getInstance()).toString());
			}

		if (timePaths != null)
			for (Path path : timePaths) {
				editor.setPropertyValue(path, TimeUtility.getCurrentTimeAsString());
			}

		if ( categoryPaths != null)
			for( Path path : categoryPaths)
				setScheduleCategoryPropertyValue(editor, path);
	}

	// Sets the value of the first item in the drop-down list:
	private void setScheduleCategoryPropertyValue(MicroblockInstanceDisplayedFieldEditor editor, Path propertyPath) {
		// This relies on the property having at least one choice, because index 0 is taken as the
		// default value.
		PropertyInfo propertyInfo = editor.getPropertyInfo(propertyPath);
		Choices choices = propertyInfo.getChoices();
		Choice choice = choices.getChoice(0);
		editor.setPropertyValue(propertyPath, choice.getValue());
	}

	@Override
	public boolean isLockedFromUser() {
		return false;
	}

	@Override
	public boolean isDesignTime() {
		return true;
	}

	/**
	 * Does nothing here; subclasses override it for extra work after a successful add.
	 */
	protected void endEditPostAdd(Microblock microblock) {}

	public Dimension getMicroblockSize() {
		return microblock.getSize();
	}

	public CollisionDetection.CollisionResults getDebugCollisionResults() {
		return collisionResults;
	}

	public void cancelEditing() {
		// Unlike the line editor, this passes the current dirty region, so the last preview area
		// is repainted.
		interaction.editingStopped(dirtyRegion);
	}

	public void setReferenceName(String referenceName) {
		// The name is stored in lower case; a null name throws NullPointerException here.
		referenceName = referenceName.toLowerCase();
		microblock.setReferenceName(referenceName);
	}

	public Microblock getMicroblockBeforeBeingAdded() {
		return microblock;
	}

	@Override
	public void setInteraction(EditorInteraction interaction) {
		this.interaction = interaction;
	}
}
