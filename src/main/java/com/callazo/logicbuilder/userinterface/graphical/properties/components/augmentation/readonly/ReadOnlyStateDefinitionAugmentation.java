/*
 * Indicator for whether end users may mark a field read-only, built from a definition-level state.
 * The label is hidden when that permission cannot be changed. It shows the lock when the
 * permission is granted and a grayed lock when it is not. The editor's popup always receives the
 * toggle item plus an item that explains, in a dialog, why the field cannot be locked. That item
 * is enabled only when the state cannot be altered, and it is refreshed whenever a new field is
 * set.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state.DefinitionReadOnlyState;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state.ReadOnlyStateFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ReadOnlyStateDefinitionAugmentation extends AbstractReadOnlyStateAugmentation<DefinitionReadOnlyState> {
    /**
     * Shared by all instances and built once by the first constructor, so it is grayed from that
     * instance's small or normal icon.
     */
    private static ImageIcon disabledLockedImage;
    private JMenuItem featureUnavailableMenuItem;

    public ReadOnlyStateDefinitionAugmentation( LanguageInfo languageInfo, boolean useSmallSize ) {
        super( languageInfo, useSmallSize );

        initializeDisabledLockedImage();
    }

    @Override
    protected DefinitionReadOnlyState createReadOnlyState( DisplayedField displayedField ) {
        return new ReadOnlyStateFactory().createDefinitionReadOnlyState( displayedField );
    }

    @Override
    public void setDisplayedField( DisplayedField displayedField ) {
        super.setDisplayedField( displayedField );
        // After the base class builds the new state, the explanation item, if it already exists,
        // is enabled or disabled to match it.
        enableFeatureUnavailableMenuItem();
    }

    @Override
    protected void appendReadOnlyRelatedMenuItemsToPopup( JPopupMenu popupMenu ) {
        super.appendReadOnlyRelatedMenuItemsToPopup( popupMenu );

        featureUnavailableMenuItem = new JMenuItem( new AbstractAction( "Why can't this field be marked as Read-Only?" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                displayReasonFieldNotLockable();
            }
        } );

        // Sets the new item's enabled flag from the current state, which therefore must already
        // exist.
        enableFeatureUnavailableMenuItem();

        popupMenu.add( featureUnavailableMenuItem );
    }

    private void enableFeatureUnavailableMenuItem() {
        if ( featureUnavailableMenuItem != null ) {
            // Enabled only when the state cannot be altered, since only then is there a reason to
            // show.
            featureUnavailableMenuItem.setEnabled( !( getReadOnlyState().canBeAltered() ) );
        }
    }

    private void displayReasonFieldNotLockable() {
        String reason = getReadOnlyState().getReasonCannotBeMarkedAsReadOnly();
        JOptionPane.showMessageDialog( getReadOnlyStateLabel(), reason );
    }

    private void initializeDisabledLockedImage() {
        if ( disabledLockedImage != null ) {
            return;
        }

        ImageIcon image = getLockedImage();
        // GrayFilter produces the disabled-looking variant of the lock used when the permission is
        // not granted.
        disabledLockedImage = new ImageIcon( GrayFilter.createDisabledImage( image.getImage() ) );
    }

    @Override
    protected void indicateReadOnlyState() {
        DefinitionReadOnlyState readOnlyState = getReadOnlyState();
        JLabel stateLabel = getReadOnlyStateLabel();

        if ( !readOnlyState.canBeAltered() ) {
            stateLabel.setVisible( false );
        }
        else {
            stateLabel.setVisible( true );
            if ( readOnlyState.isReadOnly() ) {
                stateLabel.setIcon( getLockedImage() );
                stateLabel.setToolTipText( "This field can be marked as read-only by the end-user." );
            }
            else {
                stateLabel.setIcon( disabledLockedImage );
                stateLabel.setToolTipText( "This field currently CANNOT be marked as read-only by the end-user, but this option can be enabled." );
            }
        }
    }

    protected String getToggleReadOnlyMenuItemText() {
        DefinitionReadOnlyState readOnlyState = getReadOnlyState();
        if ( readOnlyState.isReadOnly() ) {
            return "Disallow Marking as Read-Only";
        }
        else {
            return "Allow Marking as Read-Only";
        }
    }

    @Override
    protected boolean shouldModifyAugmentedComponentsPopupMenu() {
        // Always true, so the explanation item is offered even when the toggle cannot be used.
        return true;
    }
}
