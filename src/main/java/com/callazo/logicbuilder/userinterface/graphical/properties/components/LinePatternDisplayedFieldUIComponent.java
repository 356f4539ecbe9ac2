/*
 * Edits a line pattern stored in a DisplayedField as text of the form
 * "patternKey;foreground;background". setDisplayedField parses that text into a ColorPattern shown
 * by a preview label; a left press on the preview opens a PatternPopup listing every stroke from
 * PatternLord. patternChanged, the PatternInteraction callback, replaces the held ColorPattern and
 * save writes it back in the same text form. Whether the preview is enabled gates both the popup
 * and saving, so definition mode and non-editable mode leave the field untouched.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.PatternInteraction;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.PatternPreviewLabel;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class LinePatternDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent implements PatternInteraction {
    private JPanel mainPanel;
    private PatternPreviewLabel currentPatternPreview;
    /**
     * Starts empty and is filled by setDisplayedField, or replaced outright by patternChanged.
     */
    private ColorPattern figurePatternValue = new ColorPattern();
    private MouseListener selectionMouseListener;
    /**
     * A 2-pixel empty margin outside a gray line around the preview.
     */
    public static final Border BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLineBorder(Color.gray));
    /**
     * Kept so finished can hide the popup if it is still open.
     */
    private PatternPopup patternPopup;

    public LinePatternDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    protected void setupUI() {
        mainPanel = new JPanel(new BorderLayout());

        currentPatternPreview = new PatternPreviewLabel();
        mainPanel.add(currentPatternPreview);
        mainPanel.setBorder(BORDER);
        currentPatternPreview.setOpaque(true);
        currentPatternPreview.setBackground(Color.black);

        currentPatternPreview.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // Left button opens the pattern chooser on press.
                if(mouseEvent.getButton() == MouseEvent.BUTTON1) {
                    LinePatternDisplayedFieldUIComponent.this.displayPopup();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Right button opens the inherited context popup on release, at the click point.
                if(e.getButton() == MouseEvent.BUTTON3) {
                    LinePatternDisplayedFieldUIComponent.this.showPopup(currentPatternPreview, e.getPoint());
                }
            }
        });

        // Keeps the preview 20 pixels high and at most 100 wide.
        mainPanel.setMinimumSize(new Dimension(20, 20));
        mainPanel.setPreferredSize(new Dimension(100, 20));
        mainPanel.setMaximumSize(new Dimension(100, 20));
    }

    public void setDisplayedField(DisplayedField displayedField) {
        super.setDisplayedField(displayedField);

        String value = displayedField.getValue();
        // A null value returns before parsing, leaving the preview as it was.
        if (value == null) {
            return;
        }
        int indexOfFirstSemiColon = value.indexOf(';');
        // Both semicolons are needed; text with fewer leaves the preview unchanged. For
        // "K;-16777216;-1" the key is "K", the foreground -16777216 (opaque black) and the
        // background -1 (white).
        if (indexOfFirstSemiColon != -1) {
            String patternKey = value.substring(0, indexOfFirstSemiColon);

            int indexOfSecondSemiColon = value.indexOf(';', indexOfFirstSemiColon + 1);
            if(indexOfSecondSemiColon != -1) {
                String foregroundColorString = value.substring(indexOfFirstSemiColon + 1, indexOfSecondSemiColon);
                String backgroundColorString = value.substring(indexOfSecondSemiColon + 1);

                // Integer.parseInt throws NumberFormatException on non-numeric parts; new
                // Color(int) keeps only the low 24 bits, so the stored alpha is dropped and both
                // colours come out opaque.
                Color fc = new Color(Integer.parseInt(foregroundColorString));
                Color bc = new Color(Integer.parseInt(backgroundColorString));

                StrokePattern sp = PatternLord.getInstance().getStrokePattern(patternKey);
                figurePatternValue.initialize(sp, fc, bc);
                currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);

                mainPanel.repaint();
            }
        }
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    public Object getActualUIObject() {
        return getComponent();
    }

    /**
     * The given pattern replaces the held one by reference and is written out at once.
     */
    public void patternChanged(ColorPattern figurePatternValue) {
        this.figurePatternValue = figurePatternValue;
        save();
    }

    public void displayPopup() {
        // A disabled preview means definition mode or a read-only field, so no chooser opens.
        if(!currentPatternPreview.isEnabled()) {
            return;
        }

        currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);
        List strokes = PatternLord.getInstance().getStrokes();
        // The popup is anchored just below the panel's bottom edge.
        patternPopup = new PatternPopup(this, figurePatternValue, strokes, strokes.size(), 1);
        patternPopup.show(mainPanel, 0, mainPanel.getHeight());
    }

    private void save() {
        // Same gate as displayPopup, so a disabled field is never written.
        if(!currentPatternPreview.isEnabled()) {
            return;
        }

        if(figurePatternValue != null && figurePatternValue.getPattern() != null) {
            // Written as "patternKey;foreground;background", the form setDisplayedField reads back;
            // the colours are left off only when the value held none. A missing pattern stores null.
            String value = figurePatternValue.getPattern().getKey();
            if(figurePatternValue.getForeground() != null && figurePatternValue.getBackground() != null) {
                value += ";" + figurePatternValue.getForeground().getRGB() + ";" + figurePatternValue.getBackground().getRGB();
            }
            displayedField.setValue(value);
        } else {
            displayedField.setValue(null);
        }

        // Refreshes the preview from the held value whether or not a pattern was stored.
        currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);

        mainPanel.repaint();
    }

    @Override
    public void finished() {
        if(patternPopup != null) {
            patternPopup.setVisible(false);
        }
        currentPatternPreview.removeMouseListener(selectionMouseListener);
    }

    public void setDefinitionMode(final SelectionListener selectionListener) {
        super.setDefinitionMode(selectionListener);

        // Disabling the preview turns displayPopup and save into no-ops, so a click in this mode
        // selects the field instead of editing it.
        currentPatternPreview.setEnabled(false);
        currentPatternPreview.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The third argument is true when Control is not held.
                selectionListener.selected(displayedField, LinePatternDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        currentPatternPreview.addMouseListener(selectionMouseListener);

    }

    public void highlight(boolean isHighlighted, Color highlightColor){
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * Makes sure the enclosing tab is showing, then opens the chooser, which is still skipped when
     * disabled.
     */
    public void setFocus() {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(currentPatternPreview);
        displayPopup();
    }

    public void setEditable(boolean editable) {
        super.setEditable(editable);
        currentPatternPreview.setEnabled(editable);
    }
}
