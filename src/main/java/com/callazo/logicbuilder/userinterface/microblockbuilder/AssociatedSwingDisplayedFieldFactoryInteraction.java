/*
 * Extends the Swing factory interaction so that every call of the piece-to-component hook is
 * recorded in two maps, one for each direction, after the superclass has handled it. The maps are
 * written together in the hook and cleared together in reset, so lookups only see the layout built
 * since the last reset. The two get methods, the ordered piece list and the gathering of
 * external-name augmentations all read these maps and never change them.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldFactoryInteraction;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.AugmentationComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.DisplayedFieldUIAugmenter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory interaction for the property editor of the definition editor: besides building the
 * Swing components of a displayed-field layout, it remembers which definition piece each
 * component was built from, so a click on a component can be traced back to its piece and a
 * piece can be highlighted through its component.
 */
public class AssociatedSwingDisplayedFieldFactoryInteraction extends SwingDisplayedFieldFactoryInteraction
{
    /**
     * A LinkedHashMap keyed by piece keeps the order in which pieces were first associated, and
     * both list methods rely on that order. Keys are matched by the piece's equals, so associating
     * an equal piece again replaces its component but keeps its original position.
     */
    private Map<EditorDefinitionPiece, EditorDefinitionUIComponent> pieceToComponent = new LinkedHashMap<EditorDefinitionPiece, EditorDefinitionUIComponent>();
    /**
     * An IdentityHashMap compares components by reference, so each built component instance keeps
     * its own piece even if two components would be equal. If one piece is associated with two
     * components in turn, this map keeps both entries while pieceToComponent keeps only the newer
     * one.
     */
    private Map<EditorDefinitionUIComponent, EditorDefinitionPiece> componentToPiece = new IdentityHashMap<EditorDefinitionUIComponent, EditorDefinitionPiece>();

    /**
     * Passes every collaborator straight to the superclass; both maps start empty.
     */
    public AssociatedSwingDisplayedFieldFactoryInteraction(LanguageInfo applicationLanguageInfo, SelectionListener selectionListener,
                                                           ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer,
                                                           UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction correctionInteraction,
                                                           ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, selectionListener, choicesFilterLord, frameParentHTMLViewer, correctionInteraction, externalPopupAssistant);
    }

    @Override
    protected void associateEditorDefinitionPieceWithUIComponent(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent uiComponent)
    {
        // The superclass is called first so its own bookkeeping happens before this class records
        // the pair.
        super.associateEditorDefinitionPieceWithUIComponent(editorDefinitionPiece, uiComponent);
        pieceToComponent.put(editorDefinitionPiece, uiComponent);
        componentToPiece.put(uiComponent, editorDefinitionPiece);
    }

    @Override
    public void reset()
    {
        // Both maps must be cleared here, otherwise lookups after a rebuild would return
        // components from the previous layout.
        super.reset();
        pieceToComponent.clear();
        componentToPiece.clear();
    }

    /**
     * @return the component built for the piece, or null
     */
    public EditorDefinitionUIComponent get(EditorDefinitionPiece editorDefinitionPiece)
    {
        // Matches the piece by equals and hashCode, not by reference.
        return pieceToComponent.get(editorDefinitionPiece);
    }

    /**
     * @return the piece the component was built from, or null
     */
    public EditorDefinitionPiece get(EditorDefinitionUIComponent uiComponent)
    {
        // Matches by reference: a component equal to a built one but not the same instance gives
        // null.
        return componentToPiece.get(uiComponent);
    }

    /**
     * @return the pieces in the order their components were built
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces()
    {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<EditorDefinitionPiece>(pieceToComponent.keySet());
    }

    /**
     * @return the external-name fields shown beside the built components
     */
    public List<ExternalNameUI> getExternalNameUIs()
    {
        List<ExternalNameUI> externalNameUIs = new ArrayList<ExternalNameUI>();
        // Walks the components in piece order; components that are not
        // AbstractDisplayedFieldUIComponent, or that have no augmenter, add nothing.
        for (EditorDefinitionUIComponent component : pieceToComponent.values())
        {
            if (!(component instanceof AbstractDisplayedFieldUIComponent))
                continue;
            DisplayedFieldUIAugmenter augmenter = ((AbstractDisplayedFieldUIComponent) component).getDisplayedFieldUIAugmenter();
            if (augmenter == null)
                continue;
            // Left augmentations come before right ones, and a null list counts as empty. For
            // example, left [label, nameA] and right [nameB] yield nameA then nameB.
            List<AugmentationComponent> augmentations = new ArrayList<AugmentationComponent>();
            if (augmenter.getLeftAugmentations() != null)
                augmentations.addAll(augmenter.getLeftAugmentations());
            if (augmenter.getRightAugmentations() != null)
                augmentations.addAll(augmenter.getRightAugmentations());
            for (AugmentationComponent augmentation : augmentations)
                if (augmentation instanceof ExternalNameUI)
                    externalNameUIs.add((ExternalNameUI) augmentation);
        }
        return externalNameUIs;
    }
}
