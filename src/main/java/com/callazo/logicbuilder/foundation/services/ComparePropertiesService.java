/*
 * Builds one editor for several selected microblocks at once, showing only the editor definition
 * pieces that their definitions have in common. displayCommonPropertiesSeparately first collects
 * the pieces shared by the master and the selected items. It then merges them into final pieces,
 * recording through the merger's associate callback which object each piece belongs to, and
 * creates each object's own editor. PieceToDefinitionAssociation holds those links, so
 * MultipleObjectDisplayedFieldEditor.getTrueEditor can map a merged piece back to the real editor
 * of its object. getEquivalent searches a piece tree depth-first for a piece equivalent to a given
 * one.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.CommonEditorDefinitionPieceCollector;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.MultipleEditorDefinitionPiecesMerger;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ComparePropertiesService {
    /**
     * Supplies the selection, the context objects used to create per-object editors, and the hook
     * that displays the result.
     */
    public interface CommonPropertiesInteraction {
        List<Microblock> getMicroblocks();
        Definitionable getMasterDefinitionable();
        void reportNoCommonPropeties();
        DisplayedFieldEditorInfo getDisplayedFieldEditorInfo();
        LogicList getDestinationLogicList();
        EditorInteraction getInteraction();
        LanguageInfo getLanguageInfo();
        ServiceDirector getServiceDirector();
        Modifiable getModifiable();
        LockedFromUser getLockedFromUser();
        DesignTimeEnabled getDesignTimeEnabled();
        UndoList getUndoLord();
        ValueSetIdentifier getValueSetIdentifier();


        void displayEditor(DisplayedFieldEditor editor);
    }

    /**
     * Takes pieces, MultiObjectDisplayedFieldEditor, etc. and displays them
     * for editing
     * @param interaction supplies the selected items and receives the resulting editor
     */
    public void displayCommonPropertiesSeparately(CommonPropertiesInteraction interaction) {
        // Copies the microblocks into a Definitionable list so they can be passed wherever
        // Definitionables are expected.
        List<Definitionable> definitionables = new ArrayList<Definitionable>();
        definitionables.addAll(interaction.getMicroblocks());
        Definitionable masterDefinitionable = interaction.getMasterDefinitionable();
        // With nothing selected or no master, the method returns silently, showing no editor and
        // making no report.
        if (definitionables.size() == 0 || masterDefinitionable == null) {
            return;
        }

        List<EditorDefinitionPiece> templatePieces = buildTemplatePieces(masterDefinitionable, definitionables);

        // An empty common set is reported to the interaction instead of showing an empty editor.
        if (templatePieces.size() == 0) {
            interaction.reportNoCommonPropeties();
        } else {
            PieceToDefinitionAssociation pieceToDefinitionAssociation = new PieceToDefinitionAssociation();
            // Merging links pieces to objects before createEditors adds the editors. Both steps
            // share one DefinitionableEditor per object, so an editor set later can still be
            // reached from pieces linked earlier.
            List<EditorDefinitionPiece> finalPieces = mergePieces(templatePieces, definitionables, interaction, pieceToDefinitionAssociation);
            createEditors(definitionables, interaction, pieceToDefinitionAssociation);
            // The combined editor receives the merged pieces and the association, so getTrueEditor
            // can route a merged piece to the matching per-object editor.
            MultipleObjectDisplayedFieldEditor editor = new MultipleObjectDisplayedFieldEditor(finalPieces, interaction.getValueSetIdentifier(), pieceToDefinitionAssociation, interaction.getLockedFromUser(), interaction.getDesignTimeEnabled());
            interaction.displayEditor(editor);
        }
    }

    /**
     * Feeds the master's pieces and then each selected definitionable's pieces into a
     * CommonEditorDefinitionPieceCollector and returns what it yields. The master's pieces are
     * added even if the master is also in the list.
     */
    private List buildTemplatePieces(Definitionable masterDefinitionable, List<Definitionable> definitionables) {
        CommonEditorDefinitionPieceCollector collector = new CommonEditorDefinitionPieceCollector();
        List<EditorDefinitionPiece> masterDefinitionablePieces = masterDefinitionable.getDefinition().getEditorDefinitionPieces();
        collector.add(masterDefinitionablePieces);
        for (Definitionable definitionable : definitionables) {
            collector.add(definitionable.getDefinition().getEditorDefinitionPieces());
        }
        return collector.getResultingEditorDefinitionPieces();
    }

    private List<EditorDefinitionPiece> mergePieces(List templatePieces, List<Definitionable> definitionables, CommonPropertiesInteraction interaction, final PieceToDefinitionAssociation pieceToDefinitionAssociation) {
        MultipleEditorDefinitionPiecesMerger merger = new MultipleEditorDefinitionPiecesMerger();
        // The anonymous callback forwards each pairing of piece and object from the merger into
        // the association, which it captures as a final parameter.
        return merger.merge(templatePieces, definitionables, interaction.getValueSetIdentifier(), new MultipleEditorDefinitionPiecesMerger.MergeEditorDefinitionPiecesInteraction() {
            public void associate(EditorDefinitionPiece editorDefinitionPiece, Definitionable definitionable) {
                pieceToDefinitionAssociation.associate(editorDefinitionPiece, definitionable);
            }
        });
    }

    private void createEditors(List<Definitionable> definitionables, CommonPropertiesInteraction interaction, PieceToDefinitionAssociation pieceToDefinitionAssociation) {
        for (Iterator<Definitionable> definitionableIterator = definitionables.iterator(); definitionableIterator.hasNext();) {
            Definitionable definitionable = definitionableIterator.next();

            // Each selected object gets its own editor from its own definition, and all of them
            // share the interaction's context objects and value set identifier.
            DisplayedFieldEditor editor = definitionable.getDefinition().createDisplayedFieldEditor(interaction.getDisplayedFieldEditorInfo(), interaction.getDestinationLogicList(), definitionable, interaction.getUndoLord(), interaction.getServiceDirector(), interaction.getValueSetIdentifier());
            pieceToDefinitionAssociation.setEditor(definitionable, editor);
        }
    }

    /**
     * Pairs one definitionable with its editor; the editor starts as null and is filled in by
     * setEditor.
     */
    private class DefinitionableEditor {
        private Definitionable definitionable;
        private DisplayedFieldEditor displayedFieldEditor;

        public DefinitionableEditor(Definitionable definitionable) {
            this.definitionable = definitionable;
        }
    }

    /**
     * Two maps, one keyed by piece and one by object, share the same DefinitionableEditor
     * instances, so a piece reaches its object's editor once that editor is set.
     */
    public class PieceToDefinitionAssociation {
        private HashMap<EditorDefinitionPiece, DefinitionableEditor> pieceToDefinitionHashMap = new HashMap<EditorDefinitionPiece, ComparePropertiesService.DefinitionableEditor>();
        private HashMap<Definitionable, DefinitionableEditor> definitionableHashMap = new HashMap<Definitionable, ComparePropertiesService.DefinitionableEditor>();

        /**
         * Reuses or creates the object's DefinitionableEditor; linking the same piece again
         * replaces its earlier object, because HashMap.put overwrites.
         */
        private void associate(EditorDefinitionPiece piece, Definitionable definitionable) {
            DefinitionableEditor definitionableEditor = definitionableHashMap.get(definitionable);
            if (definitionableEditor == null) {
                definitionableEditor = new DefinitionableEditor(definitionable);
                definitionableHashMap.put(definitionable, definitionableEditor);
            }
            pieceToDefinitionHashMap.put(piece, definitionableEditor);
        }

        /**
         * Returns null for a piece that was never associated.
         */
        public Definitionable get(EditorDefinitionPiece piece) {
            DefinitionableEditor definitionableEditor = pieceToDefinitionHashMap.get(piece);
            if (definitionableEditor == null) {
                return null;
            } else {
                return definitionableEditor.definitionable;
            }
        }

        /**
         * Creates the entry if no piece was linked to this object yet, so such an object still
         * keeps its editor.
         */
        private void setEditor(Definitionable definitionable, DisplayedFieldEditor editor) {
            DefinitionableEditor definitionableEditor = definitionableHashMap.get(definitionable);
            if (definitionableEditor == null) {
                definitionableEditor = new DefinitionableEditor(definitionable);
                definitionableHashMap.put(definitionable, definitionableEditor);
            }
            definitionableEditor.displayedFieldEditor = editor;
        }

        public DisplayedFieldEditor getEditor(Definitionable definitionable) {
            DefinitionableEditor definitionableEditor = definitionableHashMap.get(definitionable);
            if (definitionableEditor == null) {
                return null;
            } else {
                return definitionableEditor.displayedFieldEditor;
            }
        }

        /**
         * Returns null when the piece is unknown, and also when its object has no editor set yet.
         */
        public DisplayedFieldEditor getEditor(EditorDefinitionPiece piece) {
            DefinitionableEditor definitionableEditor = pieceToDefinitionHashMap.get(piece);
            if (definitionableEditor == null) {
                return null;
            } else {
                return definitionableEditor.displayedFieldEditor;
            }
        }
    }

    private class MultipleObjectDisplayedFieldEditor implements DisplayedFieldEditor {
        private ValueSetIdentifier valueSetIdentifier;
        private PieceToDefinitionAssociation pieceToDefinitionAssociation;
        private List<EditorDefinitionPiece> editorDefinitionPieces;
        private List<DisplayedField> displayedFields = new ArrayList<DisplayedField>();
        private LockedFromUser lockedFromUser;
        private DesignTimeEnabled designTimeEnabled;

        public MultipleObjectDisplayedFieldEditor(List<EditorDefinitionPiece> editorDefinitionPieces, ValueSetIdentifier valueSetIdentifier, PieceToDefinitionAssociation pieceToDefinitionAssociation, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {
            this.lockedFromUser = lockedFromUser;
            this.designTimeEnabled = designTimeEnabled;
            this.editorDefinitionPieces = editorDefinitionPieces;
            this.valueSetIdentifier = valueSetIdentifier;
            this.pieceToDefinitionAssociation = pieceToDefinitionAssociation;
        }

        /**
         * Passes this combined editor and the merged pieces to DisplayedFieldFactory.build; each
         * call appends to displayedFields, so building twice doubles the list.
         */
        public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
            List<? extends DisplayedField> displayedFieldList = DisplayedFieldFactory.build(this, editorDefinitionPieces, valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled);
            displayedFields.addAll(displayedFieldList);
        }

        /**
         * Returns fixed English text regardless of the language passed in.
         */
        public String getDisplayName(LanguageInfo languageInfo) {
            return "Multiple Selection";
        }

        /**
         * Returns null, because the combined editor has no evaluator of its own.
         */
        public Evaluator getEvaluator() {
            return null;
        }

        public ValueSetIdentifier getValueSetIdentifier() {
            return valueSetIdentifier;
        }


        /**
         * Looks the piece up in the association and returns null when the piece was not linked or
         * its object has no editor.
         */
        public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece matchingEditorDefinitionPiece) {
            return pieceToDefinitionAssociation.getEditor(matchingEditorDefinitionPiece);
        }

        public UserDisplayable getUserDisplayable() {
            return null;
        }

        public Definition getDefinition() {
            return null;
        }

        public void notificationFromDisplayedFieldOfChange() {
            // Do nothing. This isn't a genuine editor.
        }

        /**
         * Ignores the changed object and tells every field built by buildEditorUI about the
         * change.
         */
        public void notificationOfDisplayedFieldChange(Definitionable changedObject) {
            // Pass the notification on to every displayed field.
            for (DisplayedField displayedField : displayedFields) {
                displayedField.notificationOfDisplayedFieldChange();
            }

        }

        public void paintPreview(Graphics2D g2d, Rectangle bounds) {
            // Do nothing
        }

        public DisplayedFieldLinker getDisplayedFieldLinker() {
            return null;
        }


        /**
         * Listeners registered on the combined editor; duplicates are allowed, and removal drops
         * only the first occurrence.
         */
        private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();

        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
            propertyChangeListeners.add(propertyChangeListener);
        }

        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
            propertyChangeListeners.remove(propertyChangeListener);
        }

        public void removeAllPropertyChangeListeners() {
            propertyChangeListeners.clear();
        }

        /**
         * Each listener receives null in place of o, while the path, value set identifier and key
         * are passed through unchanged.
         */
        public void notifyPropertyChangeListeners(Object o, Path path, ValueSetIdentifier valueSetIdentifier, String valueSetKey) {
            for (Iterator<PropertyChangeListener> propertyChangeListenerIterator = propertyChangeListeners.iterator(); propertyChangeListenerIterator.hasNext();) {
                PropertyChangeListener propertyChangeListener = propertyChangeListenerIterator.next();
                propertyChangeListener.propertyChanged(null, path, valueSetIdentifier, valueSetKey);
            }
        }

        /**
         * Visibility depends only on the piece's own conditional info for the payload, with no
         * check against the individual selected objects.
         */
        public boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload conditionalPayload) {
            return conditionallyShownPiece.getConditionallyShownInfo().isShown(conditionalPayload);
        }

    }

    /**
     * Searches depth-first in list order. Each piece is tested with isEquivalent(otherPiece,
     * false), and when the test fails its children are searched before the next sibling. The first
     * match ends the loop through the foundPiece == null condition, and an empty list or no match
     * returns null. For example, in [P1 with child C1, P2], if C1 matches, C1 is returned and P2
     * is never tested.
     */
    public static EditorDefinitionPiece getEquivalent(EditorDefinitionPiece oneDefinitionPiece, List otherDefinitionPieces) {
        EditorDefinitionPiece foundPiece = null;
        for (Iterator iterator = otherDefinitionPieces.iterator(); iterator.hasNext() && foundPiece == null;) {
            EditorDefinitionPiece otherPiece = (EditorDefinitionPiece) iterator.next();

            if (oneDefinitionPiece.isEquivalent(otherPiece, false)) {
                foundPiece = otherPiece;
            } else {
                foundPiece = getEquivalent(oneDefinitionPiece, otherPiece.getChildPieces());
            }
        }
        return foundPiece;
    }

}
