/*
 * Shows a DisplayedField's value read-only on a three-character seven-segment display with a light
 * gray background. The display is built by a static factory so other code can create the same kind
 * of display. There is no editing or saving; in definition mode a mouse click passes the field to
 * the selection listener, and highlight swaps the background colour.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.characterdisplay.foundation.MultiSegmentCharacterDisplay;
import com.callazo.green.toolscommon.characterdisplay.foundation.MultiSegmentCharacterRenderer;
import com.callazo.green.toolscommon.characterdisplay.foundation.SevenSegmentCharacterRenderer;
import com.callazo.green.toolscommon.characterdisplay.swing.MultiSegmentCharacterDisplayComponent;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class MultiSegmentCharacterDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {
    private static final int SCROLL_SPEED_IN_MILLISECONDS = 400;
    private static final int CHARACTERS_TO_DISPLAY = 3;
    private static final int BORDER_SIZE = 2;
    private MultiSegmentCharacterDisplayComponent component;
    private static final Color BACK_GROUND_COLOR = Color.lightGray;

    private MouseListener selectionMouseListener;

    public MultiSegmentCharacterDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        setupUI();
    }

    protected void setupUI() {
        component = createDisplayComponent();
    }

    /**
     * Builds a black-segment display three characters wide at scale 1.0, with a 400 ms scroll
     * speed and a 2-pixel border.
     */
    public static MultiSegmentCharacterDisplayComponent createDisplayComponent() {
        MultiSegmentCharacterRenderer renderer = new SevenSegmentCharacterRenderer();
        MultiSegmentCharacterDisplay display = new MultiSegmentCharacterDisplay(CHARACTERS_TO_DISPLAY, Color.black, renderer, 1.0f);
        MultiSegmentCharacterDisplayComponent component = new MultiSegmentCharacterDisplayComponent(display, SCROLL_SPEED_IN_MILLISECONDS, BORDER_SIZE);
        // highlight restores this same constant, so the two must stay in step.
        component.setBackground(BACK_GROUND_COLOR);
        return component;
    }

    public void setDisplayedField(DisplayedField displayedField) {
        super.setDisplayedField(displayedField);
        // The field's value goes straight to the display; nothing is kept here.
        component.setText(displayedField.getValue());
    }

    public JComponent getComponent() {
        return component;
    }

    public void finished() {
        // nothing to do.
    }

    public void setFocus() {
        // nothing to do.
    }

    public Object getActualUIObject() {
        return component;
    }

    public void setDefinitionMode(final SelectionListener selectionListener) {
        super.setDefinitionMode(selectionListener);

        // Clicks pass the field and this component to the listener, with true when Control is not
        // held.
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                selectionListener.selected(displayedField, MultiSegmentCharacterDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };

        component.addMouseListener(selectionMouseListener);
    }

    public void highlight(boolean isHighlighted, Color highlightColor) {
        if(isHighlighted) {
            component.setBackground(highlightColor);
        } else {
            // Removing the highlight goes back to the light gray set in createDisplayComponent.
            component.setBackground(BACK_GROUND_COLOR);
        }
    }
}
