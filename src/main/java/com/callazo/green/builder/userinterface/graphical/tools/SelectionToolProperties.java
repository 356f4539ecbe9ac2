/*
 * Builds the selection tool's side panel once, in the constructor: alignment controls on top, then
 * a row with grouping and layering side by side, then the drawing palette, all stacked vertically.
 * getPanel and getTitle return that panel and a localized title fetched at construction.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class SelectionToolProperties extends ToolPropertiesPanelAbstract implements PropertyPanel {
    private String title;
    private JPanel panel;
    private ActionsDirector actionsDirector;

    public SelectionToolProperties(ActionsDirector actionsDirector, ViewDirector viewDirector, LanguageInfo lookup) {
        super();
        this.actionsDirector = actionsDirector;
        title = lookup.getText("tools.selection-window-title");
        setupUI(viewDirector, lookup);
    }

    private void setupUI(ViewDirector viewDirector, LanguageInfo lookup) {
        // This panel reports a zero minimum size, so the layouts holding it do not reserve space
        // for it.
        panel = new NegateMyMinimumSizeEffectPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        Alignment align = new Alignment(actionsDirector, lookup);
        panel.add(align.getDisplay());

        JPanel panelGroupLayer = new JPanel();
        panelGroupLayer.setLayout(new BoxLayout(panelGroupLayer, BoxLayout.X_AXIS));
        // 13-pixel struts at each end inset the grouping and layering boxes, which sit 5 pixels
        // apart.
        panelGroupLayer.add(Box.createRigidArea(new Dimension(13, 0)));
        Grouping grouping = new Grouping(actionsDirector, lookup);
        panelGroupLayer.add(grouping.getDisplay());

        panelGroupLayer.add(Box.createRigidArea(new Dimension(5, 0)));
        Layering layering = new Layering(actionsDirector, lookup);
        panelGroupLayer.add(layering.getDisplay());
        panelGroupLayer.add(Box.createRigidArea(new Dimension(13, 0)));
        panel.add(panelGroupLayer);

        DrawingPalette drawingPalette = new DrawingPalette(actionsDirector, viewDirector, lookup);
        panel.add(drawingPalette.getDisplay());

        // Glue at the bottom takes up spare height so the sections stay at the top.
        panel.add(Box.createVerticalGlue());
    }

    public JPanel getPanel() {
        return panel;
    }

    public String getTitle() {
        return title;
    }
}
