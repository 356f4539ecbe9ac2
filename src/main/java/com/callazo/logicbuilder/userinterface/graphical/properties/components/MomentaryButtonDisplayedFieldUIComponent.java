/*
 * Shows a DisplayedField as a button whose text is the field's value. Each press writes "true"
 * into the field; if the field rejects it with an error, the button turns red and its tooltip
 * shows the error message, otherwise its starting colour and an empty tooltip are restored. In
 * definition mode the button is disabled and clicks select the field instead, and setEditable
 * turns pressing on or off.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class MomentaryButtonDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {
    private JButton button;
    private MouseListener selectionMouseListener;
    protected Color defaultBackground;

    public MomentaryButtonDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    protected void setupUI() {
        button = new JButton();
        // Saved before any highlight or error colour is applied so later code can restore the
        // look.
        defaultBackground = button.getBackground();
        setupListener();
    }

    protected void setupListener() {
        // Each action event, whether from a click or the keyboard, stores "true" again; no state
        // is toggled.
        button.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                MomentaryButtonDisplayedFieldUIComponent.this.save();
            }
        });

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.getButton() == MouseEvent.BUTTON3) {
                    MomentaryButtonDisplayedFieldUIComponent.this.showPopup(button, e.getPoint());
                }
            }
        });
    }

    public JComponent getComponent() {
        return button;
    }

    public Object getActualUIObject() {
        return getComponent();
    }

    public void setDisplayedField(DisplayedField displayedField) {
        super.setDisplayedField(displayedField);
        // Resetting the colour here clears any red error state left from a press on the previous
        // field.
        button.setBackground(defaultBackground);
        button.setText(displayedField.getValue());
    }

    private void save() {
        if(displayedField == null) {
            return;
        }

        // A non-null result means the field refused the value.
        DisplayedFieldError displayedFieldError = displayedField.setValue(Boolean.TRUE.toString());

        if (displayedFieldError != null) {
            button.setToolTipText("Internal error: " + displayedFieldError.getMessage(getApplicationLanguageInfo()));
            // Red plus the message in the tooltip stays until the next successful press or a new
            // displayed field.
            button.setBackground(Color.red);
        } else {
            button.setToolTipText(null);
            button.setBackground(defaultBackground);
        }
    }

    @Override
    public void finished() {
        button.removeMouseListener(selectionMouseListener);
    }

    public void setDefinitionMode(final SelectionListener selectionListener) {
        super.setDefinitionMode(selectionListener);

        // A disabled button fires no action, so save cannot run while clicks are used for
        // selection.
        button.setEnabled(false);
        button.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                selectionListener.selected(displayedField, MomentaryButtonDisplayedFieldUIComponent.this, !e.isControlDown());

            }
        };

        button.addMouseListener(selectionMouseListener);
        button.setEnabled(false);
    }

    public void highlight(boolean isHighlighted, Color highlightColor){
        RendererConstants.highlightBackground(button, isHighlighted, highlightColor);
    }

    /**
     * Provides an opportunity for the component to take the focus.
     */
    @Override
    public void setFocus() {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(button);
        // The focus request is queued on the event thread so it runs after the current event,
        // including the tab switch above, has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                button.requestFocus();
            }
        });
    }

    public void setEditable(boolean editable) {
        super.setEditable(editable);
        button.setEnabled(editable);
    }
}
