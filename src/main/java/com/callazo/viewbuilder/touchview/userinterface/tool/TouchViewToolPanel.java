/*
 * Builds a tool window whose only content is a screen properties panel and keeps that panel in
 * step with the active view. The constructor builds the UI before registering with the view
 * director, so observer callbacks arrive only after the panel exists. On an active-view switch or
 * a property change, any view that is not a TouchViewAdapter is turned into null before it is
 * passed on. The screen properties panel therefore receives either a touch view or null. Opening,
 * closing and saving views are ignored.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.ToolLoader;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class TouchViewToolPanel extends ToolPropertiesPanelAbstract implements PropertyPanel, ViewObserver, ToolLoader
{
    private String title;
    private ScreenPropertiesPanel screenPropertiesPanel;
    private JPanel panel;
    private ViewDirector viewDirector;

    public TouchViewToolPanel(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant, LanguageInfo languageInfo)
    {
        // The title is looked up once here and getTitle returns this stored text.
        title = languageInfo.getText("touchview.tools-window-title");
        setupUI(languageInfo, actuatorsDirector, toolAssistant);
        this.viewDirector = viewDirector;
        viewDirector.addViewObserver(this);
    }

    private void setupUI(LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector, ToolAssistant toolAssistant)
    {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The screen properties panel is given this tool panel as its last argument; its display
        // is the first child of the vertical box.
        screenPropertiesPanel = new ScreenPropertiesPanel(languageInfo, actuatorsDirector, toolAssistant, this);
        panel.add(screenPropertiesPanel.getDisplay());

        // Push above to top
        panel.add(Box.createVerticalGlue());
    }

    // ViewObserver Implementation
    public void activeViewChanged(View newView)
    {
        // Null stays null and any other view kind becomes null, so the cast in load cannot fail on
        // this path.
        if (newView != null && !(newView instanceof TouchViewAdapter))
            newView = null;
        this.load(newView);
    }

    public void viewPropertiesModified(View view)
    {
        // A property change reloads exactly as a view switch does, including the filtering to
        // touch views.
        activeViewChanged(view);
    }

    public void viewOpened(View view)
    {
        // Not Used
    }

    public void viewClosed(View view)
    {
        // Not Used
    }

    public void viewSaved(View view)
    {
        // Not Used
    }

    public void load(View activeView)
    {
        // Callers that reach load directly must pass a TouchViewAdapter or null; any other View
        // type throws ClassCastException at this cast.
        screenPropertiesPanel.load((TouchViewAdapter) activeView);
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

}
