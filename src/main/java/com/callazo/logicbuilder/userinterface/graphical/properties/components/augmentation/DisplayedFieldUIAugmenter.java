/*
 * Lays out a wrapped editor component between two lists of augmentation widgets in one horizontal
 * row, and passes each call on to every augmentation. The caller supplies the WrappingPanel that
 * becomes the row. Left augmentations come first, then the wrapped component, then the right ones,
 * each in list order. The last displayed field is remembered so that replacing the augmentation
 * lists can hand it straight to the new ones. Each public method visits the left list before the
 * right list.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * DisplayedFieldUIAugmenter is not thread-safe and assumes it will only be called from the AWT event-dispatching
 * thread.
 */

public class DisplayedFieldUIAugmenter {
    private JComponent wrappedComponent;
    private JComponent mainPanel;
    private List<AugmentationComponent> leftAugmentations;
    private List<AugmentationComponent> rightAugmentations;
    /**
     * Last field passed to setDisplayedField; it stays null until that method is first called.
     */
    private DisplayedField displayedField;

    /**
     * The constructor builds the row but gives no field to the augmentations; they receive one
     * only when setDisplayedField is called.
     */
    public DisplayedFieldUIAugmenter( JComponent wrappedComponent, WrappingPanel wrappingPanel,
                                      List<AugmentationComponent> leftAugmentations, List<AugmentationComponent> rightAugmentations ) {
        this.wrappedComponent = wrappedComponent;
        this.leftAugmentations = leftAugmentations;
        this.rightAugmentations = rightAugmentations;
        mainPanel = wrappingPanel;
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.X_AXIS ) );
        updateLayout();
    }

    public JComponent asComponent() {
        return mainPanel;
    }

    public void setEnabled( boolean isEnabled ) {
        setAugmentationsEnabled( leftAugmentations, isEnabled );
        setAugmentationsEnabled( rightAugmentations, isEnabled );
    }

    private void setAugmentationsEnabled( List<AugmentationComponent> components, boolean isEnabled ) {
        for ( AugmentationComponent augmentationComponent : components ) {
            augmentationComponent.setEnabled( isEnabled );
        }
    }

    public void setAugmentations( List<AugmentationComponent> leftAugmentations,
                                  List<AugmentationComponent> rightAugmentations ) {
        this.leftAugmentations = leftAugmentations;
        this.rightAugmentations = rightAugmentations;

        updateLayout();
        // Replays the remembered field so the new augmentations match the current one; if no field
        // was ever set, this passes null.
        setDisplayedField( displayedField );
    }

    public void updateLayout() {
        // Clearing first lets this run repeatedly without adding duplicate children; invalidate
        // followed by validate lays out the new children at once.
        mainPanel.removeAll();
        addAugmentationsToMainPanel( leftAugmentations );
        mainPanel.add( wrappedComponent );
        addAugmentationsToMainPanel( rightAugmentations );
        mainPanel.invalidate();
        mainPanel.validate();
    }

    private void addAugmentationsToMainPanel( List<AugmentationComponent> components ) {
        for ( AugmentationComponent augmentationComponent : components ) {
            mainPanel.add( augmentationComponent.getComponent() );
        }
    }

    public void setDisplayedField( DisplayedField displayedField ) {
        this.displayedField = displayedField;
        setDisplayedFieldOnAugmentations( displayedField, leftAugmentations );
        setDisplayedFieldOnAugmentations( displayedField, rightAugmentations );
    }

    private void setDisplayedFieldOnAugmentations( DisplayedField displayedField, List<AugmentationComponent> augmentations ) {
        for ( AugmentationComponent augmentationComponent : augmentations ) {
            augmentationComponent.setDisplayedField( displayedField );
        }
    }

    /**
     * Each augmentation gets the same menu in turn, left list first, so their contributions follow
     * that order.
     */
    public void appendItemsToPopupMenu( JPopupMenu popupMenu ) {
        appendItemsToPopupMenu( popupMenu, leftAugmentations );
        appendItemsToPopupMenu( popupMenu, rightAugmentations );
    }

    private void appendItemsToPopupMenu( JPopupMenu popupMenu, List<AugmentationComponent> augmentations ) {
        for ( AugmentationComponent augmentationComponent : augmentations ) {
            augmentationComponent.modifyAugmentedComponentsPopupMenu( popupMenu );
        }
    }

    public List<AugmentationComponent> getLeftAugmentations() {
        return leftAugmentations;
    }

    public List<AugmentationComponent> getRightAugmentations() {
        return rightAugmentations;
    }
}
