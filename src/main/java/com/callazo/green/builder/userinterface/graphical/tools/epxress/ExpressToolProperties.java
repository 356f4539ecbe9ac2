package com.callazo.green.builder.userinterface.graphical.tools.epxress;

import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.tools.Alignment;
import com.callazo.green.builder.userinterface.graphical.tools.Grouping;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * 	The ExpressToolProperties class will produce a panel where to present the tools properties
 */
public class ExpressToolProperties extends ToolPropertiesPanelAbstract implements PropertyPanel {
    private String title;

    private JPanel panel;



    private ActionsDirector actionsDirector;

    public ExpressToolProperties(ActionsDirector actionsDirector, LanguageInfo languageInfo) {
        this.actionsDirector = actionsDirector;
        // The title uses the same text key as the selection window title.
        title = languageInfo.getText("tools.selection-window-title");
        setupUI(languageInfo);
    }

    private void setupUI(LanguageInfo languageInfo) {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // this is the alignment subpanel part
        Alignment align = new Alignment(actionsDirector, languageInfo);
        // The Alignment object itself is not kept because its display holds its own button
        // handling.
        panel.add(align.getDisplay()); //the alignment panel has the button smarts, no need to recover it

        JPanel panelGroupLayer = new JPanel();
        panelGroupLayer.setLayout(new BoxLayout(panelGroupLayer,BoxLayout.X_AXIS));

        //grouping
        Grouping grouping = new Grouping(actionsDirector, languageInfo);

        // Grouping sits in its own horizontal row so further controls could sit beside it.
        panelGroupLayer.add(grouping.getDisplay());

        // add glue to push things we need together
        panel.add(panelGroupLayer);
        // Vertical glue takes up spare height so the alignment and grouping rows stay packed at
        // the top.
        panel.add(Box.createVerticalGlue());
    }

    /**
     * 	the single panel of the tool
     */
    @Override
    public JPanel getPanel() {

        return panel;
    }

    /**
     * 	title of the tool to display in the tabbed pane's tab name
     */
    @Override
    public String getTitle() {
        return title;
    }

}
