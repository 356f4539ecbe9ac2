/*
 * Builds Swing controls for the property editing views. Two factories wrap an internationalized
 * action in a button that starts in the current application language, has no margin, and is
 * registered with the internationalization lord so its text follows later language changes. A
 * third factory lays a label and a component side by side in a panel.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UIUtility
{
    /**
     * Shared zero-size insets so that toolbar and builder buttons hug their text or icon; Insets
     * has public mutable fields, so this one instance must stay unchanged.
     */
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    public static JButton createToolBarButton(InternationalizedAbstractAction action, InternationalizationLord internationalizationLord)
    {
        InternationalizedButton button = new InternationalizedButton(action, internationalizationLord.getCurrentApplicationLanguageInfo(), 2);
        button.setMargin(EMPTY_INSETS);
        // Registering the button as an observer, with the flag passed as true, lets a language
        // switch relabel it; without this call it would keep the text of the language that was
        // current when it was created.
        internationalizationLord.addInternationalizationObserver(button, true);
        return button;
    }

    public static JButton createBuilderButton(InternationalizedAbstractAction action, InternationalizationLord internationalizationLord)
    {
        // Same steps as createToolBarButton, except that the button is an
        // InternationalizedBuilderButton held through its parent type.
        InternationalizedButton button = new InternationalizedBuilderButton(action, internationalizationLord.getCurrentApplicationLanguageInfo(), 2);
        button.setMargin(EMPTY_INSETS);
        internationalizationLord.addInternationalizationObserver(button, true);
        return button;
    }

    public static JPanel createLabelComponentPanel(JLabel label, JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(label);
        // A fixed 3-pixel strut keeps the label from touching the component along the X axis.
        panel.add(Box.createHorizontalStrut(3));
        panel.add(component);

        return panel;
    }
}
