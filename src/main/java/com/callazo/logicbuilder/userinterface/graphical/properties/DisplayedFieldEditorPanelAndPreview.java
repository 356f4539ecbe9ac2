/*
 * Combines a preview pane and the field editor panel in one BorderLayout panel, and forwards
 * editor changes and resets to both. The panel stays empty until
 * addDisplayedFieldEditorPanelAndPreviewPane places the preview in NORTH and the editor panel in
 * CENTER.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public class DisplayedFieldEditorPanelAndPreview implements PropertyEditor {

    private JPanel mainPanel;

    private DisplayedFieldEditorPanel displayedFieldEditorPanel;

    private PreviewPane previewPane;

    private LanguageInfo applicationLanguageInfo;

    public DisplayedFieldEditorPanelAndPreview(DisplayedFieldEditorPanel displayedFieldEditorPanel, PreviewPane previewPane, LanguageInfo applicationLanguageInfo) {
        this.displayedFieldEditorPanel = displayedFieldEditorPanel;
        this.previewPane = previewPane;
        this.applicationLanguageInfo = applicationLanguageInfo;
        mainPanel = new JPanel(new BorderLayout());
        // Keeps the combined panel at least 200 by 50 pixels in layouts that honor minimum sizes.
        mainPanel.setMinimumSize(new Dimension(200, 50));
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Must be called before the main panel shows anything, because the constructor leaves it
     * empty.
     */
    public void addDisplayedFieldEditorPanelAndPreviewPane(){
        mainPanel.add(previewPane.getMainPanel(), BorderLayout.NORTH);
        mainPanel.add(displayedFieldEditorPanel.getMainPanel(), BorderLayout.CENTER);
    }

    @Override
    public void resetPanel(){
        displayedFieldEditorPanel.resetPanel();
        previewPane.resetPanel();
    }

    @Override
    public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus) {
        setEditor(displayedFieldEditor, requestFocus, true);
    }

    @Override
    public void setEditor(DisplayedFieldEditor editor, boolean requestFocus, boolean makeVisible) {
        displayedFieldEditorPanel.setEditor(editor, requestFocus, makeVisible);
        // The preview gets requestFocus false, so any focus request comes only from the editor
        // panel's text field.
        previewPane.setEditor(editor, false);
    }

    @Override
    public void repaint() {
        // Only the preview is repainted, since the editor panel's repaint does nothing.
        previewPane.repaint();
    }
}
