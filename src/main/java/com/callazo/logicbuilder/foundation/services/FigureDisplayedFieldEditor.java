/*
 * Acts as the displayed-field editor for a single Figure. It builds the editor fields from the
 * figure definition's editor pieces, draws a scaled preview of the figure centered in a given
 * area, and relays change notices between those fields and DisplayedFieldService. When a field
 * reports an edit, notificationFromDisplayedFieldOfChange broadcasts it for the figure.
 * notificationOfDisplayedFieldChange refreshes this editor's fields only when the changed object
 * is its own figure. figureChanged requests a repaint and marks the modifiable before it
 * broadcasts.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class FigureDisplayedFieldEditor
implements DisplayedFieldEditor
{
	protected EditorInteraction interaction;
	protected UndoList undoList;
	
	private ValueSetIdentifier valueSetIdentifier;
	private LockedFromUser lockedFromUser;
	private DesignTimeEnabled designTimeEnabled;
	
	private Figure figure;
	
	protected Modifiable modifiable;
	
	private DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker(); 
	
	/**
	 * Pixels taken off each side length of the viewable area before deciding whether the preview
	 * must shrink.
	 */
	private static final int BUFFER = 10;
	
	/**
	 * Filled by buildEditorUI; each entry is told to refresh when this editor's figure changes.
	 */
	private List<DisplayedField> displayedFields = new ArrayList<DisplayedField>();
	
	/**
	 * Listeners are called in the order they were added.
	 */
	private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();

	public FigureDisplayedFieldEditor(EditorInteraction interaction, UndoList	undoList, Definitionable figure, Modifiable modifiable,
			ValueSetIdentifier valueSetIdentifier, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled)
	{
		this.interaction = interaction;
		this.undoList = undoList;
		this.valueSetIdentifier = valueSetIdentifier;
		this.lockedFromUser = lockedFromUser;
		this.designTimeEnabled = designTimeEnabled;
		
		// The Definitionable is cast here, so construction fails with ClassCastException unless it
		// is a Figure.
		this.figure = (Figure)figure;
		this.modifiable = modifiable;
	}

	@Override
	public ValueSetIdentifier getValueSetIdentifier()
	{
		return (valueSetIdentifier);
	}

	@Override
	public String getDisplayName(LanguageInfo languageInfo)
	{
		return (languageInfo.getText(figure.getDefinition().getDisplayNameResourceKey()));
	}

	@Override
	public UserDisplayable getUserDisplayable()
	{
		return (figure);
	}

	@Override
	public Definition getDefinition()
	{
		return (figure.getDefinition());
	}

	@Override
	public void buildEditorUI(DisplayedFieldFactory.Interaction interaction)
	{
		// The built fields are appended rather than replacing earlier ones, so calling this twice
		// leaves two sets of fields in the list.
		List<? extends DisplayedField> list = DisplayedFieldFactory.build(this, figure.getDefinition().getEditorDefinitionPieces(),
			valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled);
		displayedFields.addAll(list);
	}

	@Override
	public Evaluator getEvaluator()
	{
		return (null);
	}

	@Override
	public void paintPreview(Graphics2D graphics, Rectangle viewableArea)
	{
		// The original figure is never moved or resized; a scaled copy is drawn instead.
		Rectangle figureRectangle = figure.getBounds();
		
		float factor = getScaleFactor(figureRectangle, viewableArea);
		
		Figure copy = figure.getScaledCopy(factor);
		// Placing the copy at the origin lets the translation below center it. For a 210-wide area
		// and a 200-wide copy, x = 105 - 100 = 5.
		copy.setLocation(new Point(0, 0));
		
		figureRectangle = copy.getBounds();
		
		int x = viewableArea.width / 2 - figureRectangle.width / 2;
		int y = viewableArea.height / 2 - figureRectangle.height / 2;
		
		// The translation is undone after painting, so the caller's graphics is left as it was.
		graphics.translate(x, y);
		
		copy.paint(graphics, factor, null, null);
		
		graphics.translate(-x, -y);
	}
	
	/**
	 * Returns 1 when the figure fits inside the area less BUFFER on both axes, and otherwise the
	 * smaller of the two shrink ratios. Example: a 300x100 figure in a 210x200 area gives limits
	 * of 200 wide and 190 high. The height of 100 fits, so its ratio stays 1, while the width
	 * gives 200/300, about 0.67, which is returned.
	 */
	private float getScaleFactor(Rectangle figureRectangle, Rectangle viewableArea)
	{
		float deltaHeight = 1;
		float deltaWidth = 1;
		
		int yBufferedHeight = viewableArea.height - BUFFER;
		int xBufferedWidth = viewableArea.width - BUFFER;
		
		if (figureRectangle.height >= yBufferedHeight)
			deltaHeight = findDelta(figureRectangle.height, yBufferedHeight);
		
		if (figureRectangle.width >= xBufferedWidth)
			deltaWidth = findDelta(figureRectangle.width, xBufferedWidth);
		
		return (Math.min(deltaHeight, deltaWidth));
	}
	
	/**
	 * Dividing the smaller extent by the larger gives a ratio of at most 1 whenever both extents
	 * are positive.
	 */
	private float findDelta(int figureExtent, int areaExtent)
	{
		return ((float)Math.min(figureExtent, areaExtent) / Math.max(figureExtent, areaExtent));
	}

	/**
	 * The steps run in order: request a repaint, mark the change as a property-page change, then
	 * broadcast the change for the figure.
	 */
	public void figureChanged()
	{
		interaction.needsRepainting(null);
		modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
		DisplayedFieldService.notifyDisplayedFieldChanged(this, figure);
	}

	public void addUndoMemento(Memento undoMemento)
	{
		undoList.add(undoMemento);
	}

	@Override
	public void notificationOfDisplayedFieldChange(Definitionable changedObject)
	{
		// This is an identity comparison, so notices about any other object, even an equal one,
		// are ignored.
		if (changedObject != figure)
			return;
		
		for (DisplayedField displayedField : displayedFields)
			displayedField.notificationOfDisplayedFieldChange();
	}

	@Override
	public void notificationFromDisplayedFieldOfChange()
	{
		// A field of this editor changed. The notice is sent for the figure, so receiving editors
		// can match it against their own object in notificationOfDisplayedFieldChange.
		DisplayedFieldService.notifyDisplayedFieldChanged(this, figure);
	}

	@Override
	public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece editorDefinitionPiece)
	{
		// Every editor piece is served by this same editor.
		return (this);
	}

	@Override
	public DisplayedFieldLinker getDisplayedFieldLinker()
	{
		return (displayedFieldLinker);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		propertyChangeListeners.add(propertyChangeListener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		propertyChangeListeners.remove(propertyChangeListener);
	}

	@Override
	public void removeAllPropertyChangeListeners()
	{
		propertyChangeListeners.clear();
	}

	public void notifyPropertyChangeListeners(Object previousValue, Path path, ValueSetIdentifier valueSetIdentifier,
		String newValue)
	{
		for (PropertyChangeListener propertyChangeListener : propertyChangeListeners)
			propertyChangeListener.propertyChanged(null, path, valueSetIdentifier, newValue);
	}

	public DisplayedField getBackgroundColorDisplayedField()
	{
		return (null);
	}

	public DisplayedField getForegroundColorDisplayedField()
	{
		return (null);
	}

	public DisplayedField getFillPatternDisplayedField()
	{
		return (null);
	}

	public DisplayedField getLinePatternDisplayedField()
	{
		return (null);
	}

	@Override
	public boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload conditionalPayload)
	{
		// Visibility is decided entirely by the piece's own conditional info applied to the
		// payload.
		return (conditionallyShownPiece.getConditionallyShownInfo().isShown(conditionalPayload));
	}
}
