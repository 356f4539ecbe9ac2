/*
 * Shows the external name of the displayed field's piece in a label beside a property editor, and
 * serves as the ExternalNameUI through which errors on that name are reported. Setting a field
 * looks up the piece and remembers it for getExternalNamed. It then writes the name, a
 * required-name placeholder or empty text into the label. setError and clearError only recolour
 * the label and swap its tooltip. A static flag decides whether newly created labels start
 * visible.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameUI;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * ExternalNameAugmentation is not thread-safe and assumes it will only be called from the AWT event-dispatching
 * thread.
 */

public class ExternalNameAugmentation implements AugmentationComponent, ExternalNameUI {
    /**
     * Read only in the constructor, so toggling it affects labels created afterwards, not existing
     * ones.
     */
    static private boolean hideAllExternalNames = false;
    private static final Color FOREGROUND_NORMAL = new Color( 89, 165, 95 );
    private static final Color FOREGROUND_ERROR = Color.red;
    private static final String TOOLTIP = "The unique 'external name' of this property. This is used by Find/Replace and the scripting plugin.";

    private JLabel externalNameLabel = new JLabel();
    private ExternalNamedPiece externalNamedPiece;

    public ExternalNameAugmentation() {
        this.externalNameLabel.setToolTipText( TOOLTIP );
        this.externalNameLabel.setVisible( !hideAllExternalNames );
        this.externalNameLabel.setForeground( FOREGROUND_NORMAL );
    }

    @Override
    public JComponent getComponent() {
        return externalNameLabel;
    }

    /**
     * This augmentation ignores enabling, and it adds nothing to popup menus.
     */
    @Override
    public void setEnabled( boolean isEnabled ) {
    }

    @Override
    public void modifyAugmentedComponentsPopupMenu( JPopupMenu menu ) {
    }

    @Override
    public void setDisplayedField( DisplayedField displayedField ) {
        indicateExternalName( displayedField );
    }

    private void indicateExternalName( DisplayedField displayedField ) {
        externalNamedPiece = getExternalNamedPiece( displayedField );

        // With no external named piece the label is cleared.
        if ( externalNamedPiece == null ) {
            externalNameLabel.setText( "" );
            return;
        }

        String externalName = externalNamedPiece.getExternalName();
        // A null or blank name counts as unset; for example "  " trims to empty and takes the
        // placeholder path instead of being shown.
        if ( externalName == null || externalName.trim().equals( "" ) ) {
            setNullExternalName( externalNamedPiece );
        }
        else {
            externalNameLabel.setText( " " + externalName );
        }
    }

    private void setNullExternalName( ExternalNamedPiece externalNamedPiece ) {
        // The placeholder appears only for searchable pieces; otherwise the label text is left as
        // it was.
        if ( externalNamedPiece.isSearchable() ) {
            externalNameLabel.setText( "[External Name Required]" );
        }
    }

    /**
     * Returns the field's piece only when it implements ExternalNamedPiece; a null field or any
     * other piece gives null.
     */
    private ExternalNamedPiece getExternalNamedPiece( DisplayedField displayedField ) {
        if ( displayedField != null ) {
            DisplayedFieldPiece displayedFieldPiece = displayedField.getDisplayedFieldPiece();
            if ( displayedFieldPiece instanceof ExternalNamedPiece ) {
                return ( ExternalNamedPiece ) displayedFieldPiece;
            }
        }
        return null;
    }

    @Override
    public ExternalNamedPiece getExternalNamed() {
        return externalNamedPiece;
    }

    @Override
    public void clearError() {
        externalNameLabel.setForeground( FOREGROUND_NORMAL );
        externalNameLabel.setToolTipText( null );
    }

    /**
     * Red text marks the error and the tooltip carries its description; clearError restores the
     * normal colour and removes the tooltip entirely, including the explanation set in the
     * constructor.
     */
    @Override
    public void setError( String errorDescription ) {
        externalNameLabel.setForeground( FOREGROUND_ERROR );
        externalNameLabel.setToolTipText( errorDescription );
    }

    public static void toggleHideAllExternalNames() {
        hideAllExternalNames = !hideAllExternalNames;
    }

    @Override
    public boolean equals( Object that ) {
        // Compares the instance fields reflectively. Because JLabel keeps identity equality, two
        // distinct augmentations differ unless they share a label.
        return EqualsBuilder.reflectionEquals( this, that );
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode( this );
    }

    @Override
    public String toString() {
        // Reads the name from the piece, so a field with an external-named piece must have been
        // set.
        return externalNamedPiece.getExternalName();
    }
}
