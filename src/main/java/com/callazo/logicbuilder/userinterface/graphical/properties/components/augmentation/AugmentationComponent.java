/*
 * Contract for a widget placed beside a property editor: it supplies a component, tracks the
 * displayed field and enabled flag, and may extend the editor's popup menu.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public interface AugmentationComponent {
    JComponent getComponent();

    void setDisplayedField( DisplayedField displayedField );

    void setEnabled( boolean isEnabled );

    void modifyAugmentedComponentsPopupMenu( JPopupMenu menu );
}
