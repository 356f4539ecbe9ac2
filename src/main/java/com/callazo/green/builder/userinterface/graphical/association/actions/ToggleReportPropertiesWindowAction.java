/*
 * Shows or hides a report properties window and keeps a toolbar toggle button and a checkbox menu
 * item in step with it. Both controls are built on this action, so clicking either one runs
 * actionPerformed, which flips the window's visibility. The window reports each show and hide back
 * through windowShowing and windowHiding, which set the selection of both controls; hiding also
 * stores the window's state.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.association.ui.ReportPropertiesWindow;
import com.callazo.green.common.FlatToggleButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;

public class ToggleReportPropertiesWindowAction extends AbstractBuilderAction implements CustomDecoratedDialog.DialogHideShowListener {

    private ReportPropertiesWindow reportPropertiesWindow;
    private FlatToggleButton toggleReportPropertiesButton;
    private JCheckBoxMenuItem toggleReportPropertiesMenuItem;
    private LanguageInfo languageInfo;

    public ToggleReportPropertiesWindowAction(JDialog parentDialog, LanguageInfo languageInfo) {
        super("show-report-properties-window", languageInfo);
        // languageInfo must be set before createButton, which reads it for the tooltip.
        this.languageInfo = languageInfo;
        toggleReportPropertiesButton = createButton();
        toggleReportPropertiesMenuItem = createMenuItem();
        reportPropertiesWindow = new ReportPropertiesWindow(parentDialog, languageInfo);
        // The listener is registered here, and both controls start unselected to match the hidden
        // window.
        reportPropertiesWindow.addDialogHideShowListener(this);
        reportPropertiesWindow.setVisible(false);
    }

    public Component getUI() {
        return reportPropertiesWindow;
    }

    public FlatToggleButton getButton() {
        return toggleReportPropertiesButton;
    }

    public JCheckBoxMenuItem getMenuItem() {
        return toggleReportPropertiesMenuItem;
    }

    public ReportPropertiesWindow getReportPropertiesWindow() { return reportPropertiesWindow; }

    @Override
    public void actionPerformed(ActionEvent e) {
        if( reportPropertiesWindow.isVisible() ) {
            reportPropertiesWindow.hideWindow();
        } else {
            reportPropertiesWindow.showWindow();
        }
    }

    @Override
    public void windowShowing(){
        toggleReportPropertiesButton.setSelected(true);
        toggleReportPropertiesMenuItem.setSelected(true);
    }

    @Override
    public void windowHiding() {
        toggleReportPropertiesButton.setSelected(false);
        toggleReportPropertiesMenuItem.setSelected(false);
        // The window state is stored on every hide, whether it came from these controls or from
        // the window itself.
        reportPropertiesWindow.storeState();
    }

    private JCheckBoxMenuItem createMenuItem() {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(this);
        item.setState(false);
        return item;
    }

    private FlatToggleButton createButton() {
        FlatToggleButton button = new FlatToggleButton(this, true, true);
        button.setIcon(VbImage.IMAGE_MAP_REPORT_PROPERTIES.getIcon());
        // A null text leaves only the icon on the button.
        button.setText(null);
        button.setSelected(false);
        // The tooltip key is "tooltips." prefixed to the action's resource key; a null or empty
        // result leaves the button without a tooltip.
        String toolTip = languageInfo.getText("tooltips." + getResourceKey());
        if (toolTip != null && !toolTip.isEmpty()) {
            button.setToolTipText(toolTip);
        }
        return button;
    }
}
