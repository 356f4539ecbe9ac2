/*
 * Adds a Label to a logic block, previewing it as the pointer moves and committing it at a final
 * point. Each move first tries to attach the label's junction to a nearby connection point found
 * by ConnectionAssistant, and otherwise tests a small probe rectangle at the pointer against the
 * block's logic list. When the probe collides, the label stays where it last fitted and paint
 * outlines both colliding objects in red. setFinalLocation commits through endEdit and AddService,
 * returning the label, or null when placement is blocked or the add fails. The last collision
 * result is shared by moves, painting and dirty-region sizing.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ObjectType;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An editor for adding a label to a logic block
 */
public class AddLabelEditor implements DefinitionableEditor {
	private LogicBlock          logicBlock;
	private Label               label;
	private Modifiable          modifiable;
	private ServiceDirector     serviceDirector;
	private EditorInteraction   interaction;
	private boolean             selectAfterAdding;
	private UndoList            undoLord;
	/**
	 * Null when the latest check found no collision; otherwise it holds the pair that collided,
	 * for highlighting and repainting.
	 */
	private CollisionDetection.CollisionResults collisionResults = null;
	/**
	 * Probe standing in for the label's junction point during collision checks.
	 */
	private AddLabelCollidable  addLabelCollidable          = new AddLabelCollidable();
	private ValueSetIdentifier  valueSetIdentifier;
	private Rectangle           currentDirtyRegion          = new Rectangle();
	private Rectangle           lastDirtyRegion             = new Rectangle();
	private RectangularDirtyRegion dirtyRegion              = new RectangularDirtyRegion();
	/**
	 * Scratch rectangle reused by addCollisionResultBoundsToDirtyRegion.
	 */
	private Rectangle           reusableRectangle           = new Rectangle();
	private ResourceDirector    resourceDirector;
	private GraphicPropertyService.GraphicInfo graphicInfo;

	public AddLabelEditor(ServiceDirector serviceDirector,
			              boolean selectAfterAdding,
			              LabelDefinition definition,
			              UndoList undoLord,
			              LogicBlock logicBlock,
			              EditorInteraction interaction,
			              boolean isInput,
			              Modifiable modifiable,
			              ValueSetIdentifier valueSetIdentifier,
                          ResourceDirector resourceDirector,
                          GraphicPropertyService.GraphicInfo graphicInfo) {
		this.serviceDirector = serviceDirector;
		this.selectAfterAdding = selectAfterAdding;
		this.undoLord = undoLord;
		this.logicBlock = logicBlock;
		this.interaction = interaction;
		this.modifiable = modifiable;
		this.valueSetIdentifier = valueSetIdentifier;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
        // valueSetIdentifier must not be null, because its language info is read here.
        label = new Label(definition, isInput, valueSetIdentifier.getLanguageInfo());
	}
	
	public void setWayPoint(Point point, boolean attemptedAttachJunction) {
		boolean attachedToJunction = false;
		if (attemptedAttachJunction) {
			// On success autoAttachJoint has already positioned the label at the found junction
			// point.
			attachedToJunction = autoAttachJoint(point);
		}
		if (!attachedToJunction) {
			addLabelCollidable.setPotentialJunctionPoint(point);
			collisionResults = CollisionDetection.isColliding(addLabelCollidable, logicBlock.getLogicList());
			// On a collision the label is not moved, so the preview stays at its last position
			// that did not collide.
			if (collisionResults == null) {
				// The label's location is the junction point minus the junction offset, so the
				// junction lands on the pointer: a point (100, 50) with offset (10, 5) gives
				// location (90, 45).
				Point labelPoint = new Point(
						point.x - label.getJunctionOffset().x,
                        point.y - label.getJunctionOffset().y);
				label.setLocation(labelPoint);
			}
		}
		currentDirtyRegion.setBounds(label.getBounds());
		dirtyRegion.setBounds(currentDirtyRegion);
		dirtyRegion.add(lastDirtyRegion);
		// The enlarged collision areas go into currentDirtyRegion, which becomes lastDirtyRegion
		// below and is therefore repainted on the next move.
		addCollisionResultBoundsToDirtyRegion(currentDirtyRegion);
		
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegion.setBounds(currentDirtyRegion);
	}
	
	public Label setFinalLocation(Point point, boolean attemptToAttachJunction) {
		boolean attachedToJoint = false;
		if (attemptToAttachJunction) {
			attachedToJoint = autoAttachJoint(point);
			// A successful attach commits at once, skipping the collision test at the raw point.
			if (attachedToJoint) return endEdit();
		}
		// The test is repeated at the pointer itself, because a failed attach may have left
		// results from the junction point.
		addLabelCollidable.setPotentialJunctionPoint(point);
		collisionResults = CollisionDetection.isColliding(addLabelCollidable, logicBlock.getLogicList());
		if (collisionResults != null) {
			currentDirtyRegion.setBounds(label.getBounds());
			addCollisionResultBoundsToDirtyRegion(currentDirtyRegion);
	        dirtyRegion.setBounds(currentDirtyRegion);
			dirtyRegion.add(lastDirtyRegion);
			interaction.needsRepainting(dirtyRegion);
			lastDirtyRegion.setBounds(currentDirtyRegion);
			// Null tells the caller nothing was added and the editor is still active, so another
			// point can be tried.
			return null;
		} else {
			Point labelPoint = new Point(point.x - label.getJunctionOffset().x, point.y - label.getJunctionOffset().y);
			label.setLocation(labelPoint);
			return endEdit();
		}
	}
	
	private boolean autoAttachJoint(Point point)	{
        final ConnectionAssistant.Information information =
			ConnectionAssistant.getInformationForConnection(point, logicBlock.getLogicList(), true, label.getType(), false,  !label.isInput(), 6.0, Collections.EMPTY_LIST, false);
        // Null means no connection point was found for the label near this point.
        if (information == null) return false;
        // An attach is refused when the connection point is on the same side as the label, so an
        // input label can only attach to an output and the reverse.
        if (information.hasInputVsOutput && information.isInput == label.isInput()) return false;
		// Collision is checked at the junction point found, not at the pointer.
		addLabelCollidable.setPotentialJunctionPoint(information.junctionPoint);
		collisionResults = CollisionDetection.isColliding(addLabelCollidable, logicBlock.getLogicList());
		// The collision results are kept, so paint still outlines what blocked the attach.
		if (collisionResults != null) return false;

		Point labelPoint = new Point(information.junctionPoint.x - label.getJunctionOffset().x, information.junctionPoint.y - label.getJunctionOffset().y);
		label.setLocation(labelPoint);
		return true;
	}

	/**
	 * Returns the committed label, or null when AddService rejects it.
	 */
	private Label endEdit() {
		AddService addService = serviceDirector.getService(AddService.class);
		boolean successfulAdd = addService.addLabel(undoLord, logicBlock.getLogicList(), label, modifiable, logicBlock, resourceDirector, graphicInfo);
		if (successfulAdd) {
			if (selectAfterAdding) {
				SelectionService selectService = serviceDirector.getService(SelectionService.class);
				selectService.selectObject(label,
											logicBlock.getLogicList(),
				                           logicBlock.getSelectionLord(),
				                           interaction,
				                           this);
			}
			currentDirtyRegion.setBounds(label.getBounds());
			// The region is padded by 20 on each side before the final repaint: a 40 by 20 label
			// at (100, 100) gives (80, 80, 80, 60).
			currentDirtyRegion.grow(20, 20);
			dirtyRegion.setBounds(currentDirtyRegion);
			dirtyRegion.add(lastDirtyRegion);
		} else {
			// After a failed add the label is null, so paint, setInput, setDisplayName and
			// setReferenceName must not be called again.
			label = null;
		}
		// editingStopped is called on success and on failure; on failure the region is whatever
		// the last move left.
		interaction.editingStopped(dirtyRegion);
		return label;
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
		logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		label.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		// The source is the probe, whose highlight draws the label itself, so the label and the
		// object it hit are both outlined in red.
		if (collisionResults != null) {
			collisionResults.sourceCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
			collisionResults.destinationCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
		}
	}

	public void setInput(boolean isInput) {
		label.setInput(isInput);
		// Passes null rather than a computed region.
		interaction.needsRepainting(null);
	}

	public DisplayedFieldError setDisplayName(String name) {
		DisplayedFieldError error = label.setDisplayName(name);
		// On a rejected name the error is returned without touching the dirty regions or
		// repainting.
		if (error != null) return error;
		currentDirtyRegion.setBounds(label.getBounds());
		addCollisionResultBoundsToDirtyRegion(currentDirtyRegion);
		dirtyRegion.setBounds(currentDirtyRegion);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegion.setBounds(currentDirtyRegion);
		return null;
	}

	/**
	 * Each colliding object's bounds are shifted by -30 and then grown by 60 per side: (100, 100,
	 * 10, 10) becomes (70, 70, 10, 10) and then (10, 10, 130, 130).
	 */
	private void addCollisionResultBoundsToDirtyRegion(Rectangle currentDirty) {
		if (collisionResults == null) return;
		reusableRectangle.setBounds(collisionResults.sourceCollidable.getBounds());
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		currentDirty.add(reusableRectangle);
		reusableRectangle.setBounds(collisionResults.destinationCollidable.getBounds());
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		currentDirty.add(reusableRectangle);
	}

	public CollisionDetection.CollisionResults debugCollisionResults() {
		return collisionResults;
	}

	/**
	 * A single marker type shared by every probe, so collision code can tell the probe apart from
	 * real block objects.
	 */
	private static ObjectType ADD_LABEL_COLLIDABLE_TYPE = new ObjectType() {};
	/**
	 * The probe highlights by delegating to the enclosing editor's label.
	 */
	private class AddLabelCollidable implements Collidable, Highlightable {
		/**
		 * A one-element list wrapping collisionRectangle, so each change setPotentialJunctionPoint
		 * makes is seen through getCollisionRectangles with no new list.
		 */
		private List collisionRectangles = new ArrayList(1);
		private Rectangle collisionRectangle = new Rectangle();

		public ObjectType getObjectType() {
			return ADD_LABEL_COLLIDABLE_TYPE;
		}

		public AddLabelCollidable() {
			collisionRectangles.add(collisionRectangle);
		}

		public void setPotentialJunctionPoint(Point p) {
			// Utility rewrites the shared rectangle in place around p.
			Utility.setCollisionRectangle(p, collisionRectangle);
		}

		public int getCollidableType() {
			return 2;
		}

		public List<Rectangle> getCollisionRectangles() {
			return collisionRectangles;
		}

		public Rectangle getBounds() { return collisionRectangle; }

		public void highlight(Graphics2D graphics, float zoomFactor, Color highlightColor, ValueSetIdentifier valueSetIdentifier) {
			AddLabelEditor.this.label.highlight(graphics, zoomFactor, highlightColor, valueSetIdentifier);
		}

		public void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
			AddLabelEditor.this.label.strongerHighlight(graphics, zoomFactor, color, valueSetIdentifier);
		}
	}

	public void cancelEditing() {
		// Null means no region is reported and nothing has been added.
		interaction.editingStopped(null);
	}

    public void setReferenceName(String referenceName) {
        // Changes the reference name without requesting a repaint.
        label.setReferenceName(referenceName);
    }

    public void setInteraction(EditorInteraction interaction) {
		this.interaction = interaction;
	}
}
