/*
 * Shows one wire's properties as displayed fields and applies changes to the wire's type.
 * buildEditorUI asks DisplayedFieldFactory to build fields from the wire definition's editor
 * pieces, using only the non-editable pieces when the wire belongs to a grouping, and keeps the
 * fields so they can be told of later changes. A type change goes through a static helper that
 * parses the text, updates the wire, marks a structural modification, notifies, repaints and
 * records an undo memento. The memento calls the same helper to put the old type back.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the properties for the wire.
 */
public class WireDisplayedFieldEditor implements DisplayedFieldEditor
{
    private final EditorInteraction interaction;
    /**
     * Used for the display name, field building and preview painting.
     */
    private final ValueSetIdentifier valueSetIdentifier;
    private final Wire wire;
    private final LogicList logicList;
    private final Modifiable modifiable;
    private final UndoList undoList;
    /**
     * Filled by buildEditorUI and walked on change notifications. It is never cleared, so a second
     * build appends a second set of fields.
     */
    private final List displayedFields = new ArrayList();
    private final DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();
    /**
     * The lock and design-time objects are only forwarded to the field factory.
     */
    private final LockedFromUser lockedFromUser;
    private final DesignTimeEnabled designTimeEnabled;

    public WireDisplayedFieldEditor(EditorInteraction interaction,
                              ValueSetIdentifier valueSetIdentifier,
                              Wire wire,
                              LogicList logicList,
                              Modifiable modifiable,
                              UndoList undoList,
                              ServiceDirector serviceDirector,
                              LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled)
    {
        this.interaction = interaction;
        this.valueSetIdentifier = valueSetIdentifier;
        this.wire = wire;
        this.logicList = logicList;
        this.modifiable = modifiable;
        this.undoList = undoList;
        this.lockedFromUser = lockedFromUser;
        this.designTimeEnabled = designTimeEnabled;
    }

    public String getDisplayName(LanguageInfo languageInfo)
    {
        return wire.getShortDescription(valueSetIdentifier);
    }

    public ValueSetIdentifier getValueSetIdentifier()
    {
        return valueSetIdentifier;
    }

    public Definition getDefinition()
    {
        return wire.getDefinition();
    }

    public UserDisplayable getUserDisplayable()
    {
        return wire;
    }

    public Wire getWire(){return wire;}

    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction)
    {
        // A wire in a grouping gets only non-editable pieces, so its properties are shown but
        // cannot be changed here.
        final boolean isInAGroup = logicList.getGroupings().contains(wire);
        final List<EditorDefinitionPiece> editorDefinitionPieces;
        if ( isInAGroup)
            editorDefinitionPieces = wire.getDefinition().getNonEditableEditorDefinitionPieces();
        else
            editorDefinitionPieces = wire.getDefinition().getEditorDefinitionPieces();
        // The factory receives this editor, so the fields it builds report back to it.
        List list = DisplayedFieldFactory.build( this, editorDefinitionPieces, valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled);
        displayedFields.addAll(list);
    }

    public Evaluator getEvaluator()
    {
        return null;
    }

    public void paintPreview(Graphics2D graphics, Rectangle clippingRect)
    {
        // Example: wire bounds at (100, 50) with the clip at (90, 30) give xOffset 10 and yOffset
        // 50 − 30 − 8 = 12. The subtracted 8 draws the wire 8 pixels lower than an exact top-edge
        // alignment.
        final int xOffset = wire.getBounds().x - clippingRect.x;
        final int yOffset = wire.getBounds().y - clippingRect.y - 8;
        graphics.translate( -xOffset, -yOffset );
        wire.paint(graphics, 1.0f, null, valueSetIdentifier);
        // Reverses the translation so the caller's Graphics2D is returned in its original state.
        graphics.translate( xOffset, yOffset );
    }

    public void notificationOfDisplayedFieldChange(Definitionable definitionable)
    {
        // This is a reference comparison, so changes to any other definitionable are ignored.
        if ( definitionable != wire )
            return;

        for (Object displayedField1 : displayedFields)
        {
            DisplayedField displayedField = (DisplayedField) displayedField1;
            displayedField.notificationOfDisplayedFieldChange();
        }
    }
    public void notificationFromDisplayedFieldOfChange()
    {
        // A change made in one field is routed through the service with this editor as its source.
        DisplayedFieldService.notifyDisplayedFieldChanged(this,  wire);
    }

    public String getType() {
        return wire.getType().toString();
    }

    public DisplayedFieldError setType(String newValueText)
    {
        // Supplies this editor as the notification source. The undo path supplies null instead.
        return setTypeInternal(newValueText, wire, modifiable, undoList, this, interaction);
    }

    private static DisplayedFieldError setTypeInternal(String newValueText, Wire wire,  Modifiable modifiable,
                                                       UndoList undoList,  WireDisplayedFieldEditor displayedFieldEditor,
                                                       EditorInteraction interaction)
    {
        // Type.getType yields null for unrecognised text, which becomes an InvalidWireType error.
        // On success the method returns null.
        final Type newType = Type.getType(newValueText);
        if ( newType == null )
            return new WireDefinition.InvalidWireType();
        final Type oldType = wire.getType();
        // Picking the current type again changes nothing and adds no undo entry.
        if ( oldType == newType )
            return null;
        wire.setType( newType );
        modifiable.setModified(true, Modifiable.STRUCTURAL_CHANGE );
        // displayedFieldEditor is null when this runs from the memento.
        DisplayedFieldService.notifyDisplayedFieldChanged(displayedFieldEditor,  wire);
        interaction.needsRepainting( null );
        // The memento is added after the change and stores the type that was replaced.
        undoList.add(new WireTypeMemento(oldType, wire, interaction));
        return null;
    }
    /**
     * Undo entry for a type change. It keeps the previous type, the wire and the interaction used
     * for repainting.
     */
    private static class WireTypeMemento implements Memento
    {
        private final Type oldWireType;
        private final Wire wire;
        private final EditorInteraction interaction;

        public WireTypeMemento(Type type, Wire movingWire, EditorInteraction interaction )
        {
            this.oldWireType = type;
            this.wire = movingWire;
            this.interaction = interaction;
        }
        public String getDescription(LanguageInfo languageInfo)
        {
            // The description shows the old type localised to the given language.
            return languageInfo.getText("Changed-wire-from-0", new Object[]{oldWireType.toString(languageInfo)});
        }

        public void restore(UndoList undoLord, Modifiable modifiable)
        {
            // Uses the plain toString so Type.getType can parse it back. Because undoLord is
            // passed in, this restore adds a new WireTypeMemento holding the type being replaced,
            // which serves as the redo entry.
            setTypeInternal(oldWireType.toString(), wire, modifiable, undoLord, null, interaction);
        }
    }

    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece editorDefinitionPiece)
    {
        // Every piece is edited by this same editor.
        return this;
    }
    public DisplayedFieldLinker getDisplayedFieldLinker()
    {
        return displayedFieldLinker;
    }
    /**
     * Duplicate registrations are kept, and remove drops only the first matching entry.
     */
    private final List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();
    public void addPropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeListeners.add(listener);
    }
    public void removePropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeListeners.remove(listener);
    }
    public void removeAllPropertyChangeListeners()
    {
        propertyChangeListeners.clear();
    }
    public boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload payload)
    {
        // Visibility depends only on the piece's own info and the payload; this editor's state is
        // not consulted.
        return conditionallyShownPiece.getConditionallyShownInfo().isShown(payload);
    }
}
