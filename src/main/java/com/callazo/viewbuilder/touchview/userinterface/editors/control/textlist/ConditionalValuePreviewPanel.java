/*
 * Builds the editor row for one conditional text-list value by extending the plain value preview
 * with three additions: a style button beside the text field, a preview of the value's conditional
 * below the controls, and a one-pixel gray rule at the bottom. Every component added here also
 * gets the inherited mouse listener, so a click anywhere on the row reaches one handler. The style
 * button first replays a click on that handler. It then opens the shared style editor in a modal
 * OK/Cancel dialog and saves only on OK.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.userinterface.editors.conditional.ConditionalPreviewPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStyleEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ConditionalValuePreviewPanel extends ValuePreviewPanel {
    private JFrame                          parentFrame;
    private TouchViewControlStyleEditor     touchViewControlStyleEditor;
    private ConditionalPreviewPanel         conditionalPreviewPanel;

    public ConditionalValuePreviewPanel(ConditionalTextListValue textListValue, String groupBoxLabel,
                                        TouchViewControlAdapter touchViewControlAdapter, TouchViewAdapter touchViewAdapter,
                                        TextListControlActuator textListControlActuator, BasicEditor changedByEditor, ConditionalActuator conditionalActuator,
                                        TouchViewConditionalEditorDialog conditionalDialog, JPopupMenu expressionPopup, LanguageInfo languageInfo,
                                        JFrame parentFrame, TouchViewControlStyleEditor touchViewControlStyleEditor,
                                        CustomConditionalFactory customConditionalFactory) {
        // init runs only after this returns, because it uses state set up by the ValuePreviewPanel
        // constructor: controlsPanel, textFieldPanel, myMouseListener, the value and both
        // adapters.
        super(textListValue, groupBoxLabel, touchViewControlAdapter, touchViewAdapter,
                textListControlActuator, changedByEditor, expressionPopup, languageInfo);

        // Kept for the style button's handler, which runs later; init itself never reads these two
        // fields.
        this.parentFrame = parentFrame;
        this.touchViewControlStyleEditor = touchViewControlStyleEditor;

        init(textListValue, conditionalActuator, conditionalDialog, touchViewAdapter,
                touchViewControlAdapter, customConditionalFactory);
    }

    private void init(ConditionalTextListValue textListValue, ConditionalActuator conditionalActuator,
                      TouchViewConditionalEditorDialog conditionalDialog,
                      TouchViewAdapter owningView, TouchViewControlAdapter controlAdapter,
                      CustomConditionalFactory customConditionalFactory) {
        // Five-pixel gap between the inherited controls and the conditional preview added below
        // it; it carries the mouse listener so a click on the gap counts as a click on the row.
        Component verticalSpacer = Box.createRigidArea(new Dimension(0,5));
        verticalSpacer.addMouseListener(myMouseListener);
        controlsPanel.add(verticalSpacer);

        JButton styleButton;

        // With no border and no filled content area, the button is drawn only by its icons: the
        // unpressed one at rest and the pressed one while held.
        styleButton = new JButton();
        styleButton.addActionListener(new StyleButtonListener());
        styleButton.addMouseListener(myMouseListener);
        styleButton.setIcon(VbImage.STYLE_BUTTON_UNPRESSED_ICON.getIcon());
        styleButton.setPressedIcon(VbImage.STYLE_BUTTON_PRESSED_ICON.getIcon());
        styleButton.setBorder(null);
        styleButton.setContentAreaFilled(false);

        Component horizontalSpacer = Box.createRigidArea(new Dimension(5,0));
        horizontalSpacer.addMouseListener(myMouseListener);
        textFieldPanel.add(horizontalSpacer);

        textFieldPanel.add(styleButton);
        textFieldPanel.addMouseListener(myMouseListener);

        // The conditional is resolved once, from the key the value holds at construction, and
        // handed to the preview together with the value and both adapters.
        Conditional conditional = owningView.retrieveConditional(textListValue.getConditionalKey());

        conditionalPreviewPanel = new ConditionalPreviewPanel(
                        conditionalActuator, conditionalDialog, customConditionalFactory);
        conditionalPreviewPanel.setMouseListener(myMouseListener);
        conditionalPreviewPanel.load(conditional, textListValue, owningView, controlAdapter);
        controlsPanel.add(conditionalPreviewPanel);

        JPanel underlinePanel = new JPanel();
        underlinePanel.setBackground(Color.GRAY);
        underlinePanel.setPreferredSize(new Dimension(1,1));
        underlinePanel.setMinimumSize(new Dimension(1,1));
        // A one-pixel height with unbounded maximum width lets the layout stretch this panel
        // across the row as a thin rule.
        underlinePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,1));
        underlinePanel.addMouseListener(myMouseListener);

        add(underlinePanel);

    }

    /**
     * Delegates to the conditional preview so its combo box is rebuilt; conditionalPreviewPanel is
     * assigned during construction, so this is callable on any built panel.
     */
    public void updateConditionalComboBoxContent() {
        conditionalPreviewPanel.updateConditionalComboBoxContent();
    }

    private class StyleButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // A synthetic MOUSE_CLICKED event at (0,0), with no modifiers and a click count of 0,
            // goes to the row's mouse listener, so pressing the style button acts like clicking
            // the row before the dialog opens.
            MouseEvent mouseEvent = new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 0, false);
            myMouseListener.mouseClicked(mouseEvent);

            // The cast requires the value to implement StyleUser, or a ClassCastException is
            // thrown before any dialog appears; this panel is passed so the style editor can refer
            // back to the row.
            touchViewControlStyleEditor.load((StyleUser)textListValue,
                    touchViewControlAdapter, touchViewAdapter, ConditionalValuePreviewPanel.this);

            // Blocks until the dialog closes; Cancel or closing the window returns something other
            // than OK_OPTION, so the editor's changes are not saved.
            int response = JOptionPane.showConfirmDialog(parentFrame,
                    touchViewControlStyleEditor.getInterface(),
                    getLanguageInfo().getText("touchview.controls.style"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    VbImage.STYLE_ICON_22X22.getIcon());

            if (response == JOptionPane.OK_OPTION) {
                touchViewControlStyleEditor.save();
            }
        }
    }
}
