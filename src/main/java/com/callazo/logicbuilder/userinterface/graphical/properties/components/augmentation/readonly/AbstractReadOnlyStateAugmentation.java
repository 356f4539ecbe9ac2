/*
 * Base for a lock-icon label that shows and toggles a field's read-only state; subclasses decide
 * how the state is built, drawn and worded. setDisplayedField builds a fresh state object and asks
 * the subclass to redraw the label. A toggle menu item appears in two places: a popup on the label
 * itself, created on the first right click, and the augmented editor's own popup when the subclass
 * allows it. Both items run the same toggle action. A listener rewrites their text and enabled
 * flag each time their menu opens, combining the stored enabled flag with whether the state can be
 * altered.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.AugmentationComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state.ReadOnlyState;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class AbstractReadOnlyStateAugmentation<R extends ReadOnlyState> implements AugmentationComponent {
    /**
     * Null until setDisplayedField runs. The popup listener, the toggle action and subclass
     * drawing all read it, so a field must be set before any menu is shown.
     */
    private R readOnlyState;
    private JLabel readOnlyStateLabel;

    private JPopupMenu labelPopup;
    /**
     * Item most recently added to the editor's popup; each modifyAugmentedComponentsPopupMenu call
     * replaces it.
     */
    private JMenuItem augmentedComponentToggleStateMenuItem;
    private JMenuItem readOnlyStateLabelToggleStateMenuItem;

    private LanguageInfo languageInfo;
    private boolean useSmallSize;

    private boolean isEnabled = true;

    public AbstractReadOnlyStateAugmentation( LanguageInfo languageInfo, boolean useSmallSize ) {
        this.languageInfo = languageInfo;
        this.useSmallSize = useSmallSize;

        // Called from the constructor, so an overriding setupUI runs before subclass fields are
        // initialised.
        setupUI();
    }

    protected void setupUI() {
        this.readOnlyStateLabel = new JLabel();
        if ( !useSmallSize ) {
            readOnlyStateLabel.setBorder( BorderFactory.createEmptyBorder( 0, 3, 0, 0 ) );
        }

        readOnlyStateLabel.addMouseListener( new MouseAdapter() {
            public void mouseReleased( MouseEvent e ) {
                // Only a right-button release opens the label's popup, at the click position
                // within the label.
                if ( e.getButton() == MouseEvent.BUTTON3 ) {
                    showPopup( e.getPoint() );
                }
            }
        } );
    }

    @Override
    public void setEnabled( boolean isEnabled ) {
        // The flag is kept for items not yet created, which read it when they are built or when
        // their menu opens.
        this.isEnabled = isEnabled;
        updateMenuItemState();
    }

    @Override
    public void setDisplayedField( DisplayedField displayedField ) {
        readOnlyState = createReadOnlyState( displayedField );
        indicateReadOnlyState();

    }

    protected abstract R createReadOnlyState( DisplayedField displayedField );

    protected abstract void indicateReadOnlyState();

    protected R getReadOnlyState() {
        return readOnlyState;
    }

    protected LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    private void showPopup( Point point ) {
        // The popup and its item are built on the first right click and reused for every later
        // one.
        createPopupIfNecessary();
        updateMenuItemState();
        labelPopup.show( readOnlyStateLabel, point.x, point.y );
    }

    private void updateMenuItemState() {
        if ( augmentedComponentToggleStateMenuItem != null ) {
            augmentedComponentToggleStateMenuItem.setEnabled( isEnabled );
        }

        if ( readOnlyStateLabelToggleStateMenuItem != null ) {
            readOnlyStateLabelToggleStateMenuItem.setEnabled( isEnabled );
        }
    }

    private void createPopupIfNecessary() {
        if ( labelPopup != null ) {
            return;
        }

        labelPopup = new JPopupMenu();

        // The action's initial name is replaced by the listener's text each time the popup opens.
        ToggleReadOnlyAction toggleStateAction = new ToggleReadOnlyAction( languageInfo );
        readOnlyStateLabelToggleStateMenuItem = new InternationalizedMenuItem( toggleStateAction, languageInfo, 1 );
        labelPopup.add( readOnlyStateLabelToggleStateMenuItem );

        addListenerToChangePopupMenuItemText( labelPopup, readOnlyStateLabelToggleStateMenuItem );
    }

    private void addListenerToChangePopupMenuItemText( JPopupMenu popupMenu, final JMenuItem menuItem ) {
        popupMenu.addPopupMenuListener( new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
                menuItem.setText( getToggleReadOnlyMenuItemText() );
                // This runs after updateMenuItemState, so the enabled flag is combined here with
                // whether the state can be altered.
                menuItem.setEnabled( isEnabled && getReadOnlyState().canBeAltered() );
            }

            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {

            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e ) {

            }
        } );
    }

    protected abstract String getToggleReadOnlyMenuItemText();

    protected JLabel getReadOnlyStateLabel() {
        return readOnlyStateLabel;
    }

    @Override
    public JComponent getComponent() {
        return readOnlyStateLabel;
    }

    @Override
    public void modifyAugmentedComponentsPopupMenu( JPopupMenu menu ) {
        if ( !shouldModifyAugmentedComponentsPopupMenu() ) {
            return;
        }

        appendReadOnlyRelatedMenuItemsToPopup( menu );
        // Each call adds a fresh item and its own listener to the given menu, so passing the same
        // menu twice adds the item twice.
        addListenerToChangePopupMenuItemText( menu, augmentedComponentToggleStateMenuItem );

        // The separator divides these items from whatever the menu receives next.
        menu.addSeparator();

        // The item was just created, so this applies the current enabled flag to it.
        updateMenuItemState();
    }

    protected abstract boolean shouldModifyAugmentedComponentsPopupMenu();

    protected void appendReadOnlyRelatedMenuItemsToPopup( JPopupMenu popupMenu ) {
        ToggleReadOnlyAction toggleAction = new ToggleReadOnlyAction( languageInfo );
        augmentedComponentToggleStateMenuItem = new InternationalizedMenuItem( toggleAction, languageInfo, 1 );
        popupMenu.add( augmentedComponentToggleStateMenuItem );
    }

    protected ImageIcon getLockedImage() {
        // Selects the small or normal lock icon to match the label's size setting.
        if ( useSmallSize ) {
            return languageInfo.getImageIcon( "locked-small.png" );
        }
        else {
            return languageInfo.getImageIcon( "locked.png" );
        }
    }

    private class ToggleReadOnlyAction extends InternationalizedAbstractAction {
        public ToggleReadOnlyAction( LanguageInfo languageInfo ) {
            super( languageInfo, "mark-read-only" );
        }

        /**
         * Flips the current state and redraws the label; the same action class backs both menu
         * items.
         */
        public void actionPerformed( ActionEvent e ) {
            readOnlyState.toggleReadOnlyState();
            indicateReadOnlyState();
        }
    }
}
