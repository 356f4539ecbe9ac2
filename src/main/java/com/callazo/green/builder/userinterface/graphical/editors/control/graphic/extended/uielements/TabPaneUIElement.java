/*
 * Builds a tabbed pane with one tab per TabUIElementDescription, each tab holding a vertical panel
 * with a 10-pixel empty border. For each tab the helper looks up the title, the description
 * creates an element for the control instance and language, and that element builds into a new
 * state for the tab's panel. The created elements are kept so registerProperties can hand the
 * assistant to each one.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TabUIElementDescription;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

public class TabPaneUIElement extends VisualOnlyUIElement {
    @NotNull
    private List<TabUIElementDescription> tabUIElementDescription;
    @NotNull
    private LanguageInfo languageInfo;
    private List<PropertyEditorUIElement> createdUIElements = new ArrayList<PropertyEditorUIElement>();

    public TabPaneUIElement(@NotNull List<TabUIElementDescription> tabUIElementDescription, @NotNull LanguageInfo languageInfo) {
        this.tabUIElementDescription = tabUIElementDescription;
        this.languageInfo = languageInfo;
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState) {
        JTabbedPane tabbedPane = new JTabbedPane();
        buildUIState.getParentPanel().add(tabbedPane);

        // Cleared so a rebuild does not register the elements of an earlier build twice.
        createdUIElements.clear();
        for (TabUIElementDescription tabUIElementDescription : this.tabUIElementDescription) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            String title = buildUIHelper.lookupTextFromAddOn(tabUIElementDescription.getTitleOrResourceKey());
            tabbedPane.add(title, panel);

            PropertyEditorUIElement element = tabUIElementDescription.createUIElement(controlInstance, languageInfo);
            createdUIElements.add(element);
            // A fresh state per tab panel makes each element add its components to its own tab,
            // not to the outer parent.
            element.buildUI(controlInstance, buildUIHelper, buildUIHelper.createStateForNewPanel(panel));
        }
    }

    @Override
    public void registerProperties(StandardPropertyAssistant standardPropertyAssistant) {
        // The list is empty until buildUI has run, so calling this first registers nothing.
        for (PropertyEditorUIElement element : createdUIElements) {
            element.registerProperties(standardPropertyAssistant);
        }
    }
}
