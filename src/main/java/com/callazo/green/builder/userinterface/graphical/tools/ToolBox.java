/*
 * Defines the registry of tools. It exposes the active and default tools, lookup by class,
 * switching through toolChanged with observers notified, and the tabbed pane showing the tools.
 * The view class key it reports is used, for example, in SymbolToolProperties' preference key.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.view.View;

import java.util.Collection;

import javax.swing.JTabbedPane;

public interface ToolBox extends FoundationObserver {
    public Tool getActiveTool();

    public JTabbedPane getToolBoxTabbedPane();

    /**
     * Tools call this with themselves when activated, or with getDefaultTool() to revert after
     * finishing.
     */
    public void toolChanged(Tool tool);

    public Tool getTool(Class toolClass);

    public Class getViewClassKey();

    public void addToolChangeObserver(ToolChangeObserver observer);

    public void removeToolChangeObserver(ToolChangeObserver observer);

    public Tool getDefaultTool();

    public Collection getToolsCollection();

    public void changedView(View view);

    public boolean isDynamicToolBox();

    public void repopulate();
}
