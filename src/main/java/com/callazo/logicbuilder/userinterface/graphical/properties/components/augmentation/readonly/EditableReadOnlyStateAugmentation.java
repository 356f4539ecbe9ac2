/*
 * Read-only indicator for an editable field. The lock shows only while the field is marked
 * read-only and the mark can be changed. Its menus offer marking the field read-only or
 * modifiable.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state.ReadOnlyState;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state.ReadOnlyStateFactory;

import javax.swing.JLabel;

public class EditableReadOnlyStateAugmentation extends AbstractReadOnlyStateAugmentation {
    public EditableReadOnlyStateAugmentation( LanguageInfo languageInfo, boolean useSmallSize ) {
        super( languageInfo, useSmallSize );
    }

    @Override
    protected ReadOnlyState createReadOnlyState( DisplayedField displayedField ) {
        return new ReadOnlyStateFactory().createReadOnlyState( displayedField );
    }


    @Override
    protected String getToggleReadOnlyMenuItemText() {
        // Example: a read-only field gets the "mark-modifiable" text and an editable one gets
        // "mark-read-only", each looked up through the language info.
        boolean isReadOnly = getReadOnlyState().isReadOnly();

        String resourceKey;
        if ( isReadOnly ) {
            resourceKey = "mark-modifiable";
        }
        else {
            resourceKey = "mark-read-only";
        }

        return getLanguageInfo().getText( resourceKey );
    }


    @Override
    protected void indicateReadOnlyState() {
        ReadOnlyState readOnlyState = getReadOnlyState();
        JLabel stateLabel = getReadOnlyStateLabel();

        // Both conditions are needed: a read-only state that cannot be altered hides the label,
        // just as an editable one does.
        if ( readOnlyState.isReadOnly() && readOnlyState.canBeAltered() ) {
            stateLabel.setVisible( true );
            stateLabel.setIcon( getLockedImage() );
            stateLabel.setToolTipText( "This field will be marked as read-only and will not be modifiable by the end-user when loaded into " + CJProduct.getDistName() + "." );
        }
        else {
            stateLabel.setVisible( false );
        }
    }

    @Override
    protected boolean shouldModifyAugmentedComponentsPopupMenu() {
        // When the state cannot be altered, the editor's popup gets no toggle item and no
        // separator.
        return getReadOnlyState().canBeAltered();
    }
}
