/*
 * Keeps an ordered list of tools for one tool box, tracks the active tool, and tells registered
 * ToolChangeObservers when a tool is chosen. Subclasses register tools through addTool, which
 * links each tool to its properties panel and assistant, and then call initToolBoxTabbedPane to
 * build one tab per panel. Startup-complete and shutdown notices are passed on to properties
 * panels that are FoundationObservers.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JTabbedPane;

public abstract class ToolBoxAbstract implements ToolBox {
	protected ArrayList<Tool> tools = new ArrayList<Tool>();

	public Collection getToolsCollection()
	{
		return tools;
	}

	/**
	 * Observers registered here are the ones toolChanged notifies.
	 */
	private ObservableOverlord toolChangeObserverable =	new ObservableOverlord();
	protected Tool activeTool = null;

	public Tool getActiveTool() {return activeTool;}

	protected JTabbedPane tabPane = new JTabbedPane();

	public JTabbedPane getToolBoxTabbedPane() {return tabPane;}

	public void changedView(View view)
	{
	}

	public void addToolChangeObserver(ToolChangeObserver observer)
	{
		toolChangeObserverable.addObserver(observer, true);
	}

	public void removeToolChangeObserver(ToolChangeObserver observer)
	{
		toolChangeObserverable.removeObserver(observer);
	}

	// turn off every given tool that is currently on
	public void turnOffTools(Tool[] tools)
	{
		for (int index = 0; index < tools.length; index++)
		{
			Tool tool = tools[index];
			if (tool.isOn())
			{
				tool.turnOff();
			}
		} // for each tool
	} // turnOffTools


	/**
	 * Nothing happens if the tool is already the active one. When the tool is off, every tool from
	 * getTools is turned off first and then this one is turned on and made active. When it is
	 * already on, activeTool stays unchanged but observers are still notified.
	 */
	public void toolChanged(final Tool tool)
	{
		if (tool != activeTool)
		{
			if (!tool.isOn())
			{
				turnOffTools(getTools());
				tool.turnOn();
				activeTool = tool;
			} // if tool not on

			toolChangeObserverable.notifyObservers(new ObserverNotification() {
				public void notify(Object object) {
					((ToolChangeObserver) object).toolChange(tool);
				}});
		} // if tool not active tool
	} // toolChanged

 	protected Tool addTool(Tool tool, ToolPropertiesPanel display, ToolAssistant toolAssistant) {
		if (display != null)
		    display.setTool(tool);

		// A null display is still stored on the tool, and such a tool gets no tab in
		// initToolBoxTabbedPane.
		tool.setPropertiesDisplay(display);

		tool.setToolAssistant(toolAssistant);

		tools.add(tool);

		return tool;
	}

	protected Tool removeTool(Tool tool) {
    	tools.remove(tool);
	    return tool;
	}

	public boolean isDynamicToolBox() {return false;}
 
	/**
	 * Builds a new array on each call, so changing the array does not change the tool list.
	 */
	public Tool[] getTools()
	{
		Tool[] theTools = new Tool[tools.size()];
		tools.toArray(theTools);
		return theTools;
	}

	/**
	 * Matches the exact runtime class, not subclasses. If several tools share that class the last
	 * one wins, and null comes back when none match.
	 */
	public Tool getTool(Class toolClass)
	{
		Tool theTool = null;
		for (int index = 0; index < tools.size(); index++)
		{
			if (toolClass == tools.get(index).getClass())
			{
				theTool = tools.get(index);
			}
		}
		return theTool;
	}


    // FoundationObserver stuff

    public void reportStartupError(String errorMessage, FoundationObserver.ErrorType errorType)
	{
		// do nothing
	}

	public void repopulate()
	{
		// do nothing
	}

    /**
     * Forwards only to properties panels that implement FoundationObserver; a tool with no panel
     * fails the instanceof test and is skipped.
     */
    public void startUpComplete()
    {
		//Let any of the tools using FoundationObserver know the start up has completed
		Tool tool;
		FoundationObserver fo;
		for(Iterator i = tools.iterator(); i.hasNext();)
		{
			tool = (Tool)i.next();
			PropertyPanel panel = tool.getPropertiesDisplay();
			if (panel instanceof FoundationObserver)
			{
				fo = (FoundationObserver)panel;
				fo.startUpComplete();
			}
		}
    }

	public void aboutToShutDown()
	{
		//Let any of the tools using FoundationObserver know about the shutdown
		Tool tool;
		FoundationObserver fo;
		for(Iterator i = tools.iterator(); i.hasNext();)
		{
			tool = (Tool)i.next();
			PropertyPanel panel = tool.getPropertiesDisplay();
			if (panel instanceof FoundationObserver)
			{
				fo = (FoundationObserver)panel;
				fo.aboutToShutDown();
			}
		}
	}

	public void shutdownComplete()
	{
		// do nothing
	}

	/**
	 * Adds one tab per tool that has a panel, in list order, with no text label, the tool's icon,
	 * and the panel title as tooltip, which the properties window reads for its title. Tabs are
	 * appended without clearing the pane, so a second call adds a second set.
	 */
	protected void initToolBoxTabbedPane()
	{
		Tool[] tools = getTools();
		PropertyPanel panel;
		for (int index = 0; index < tools.length; index++)
		{
			panel = tools[index].getPropertiesDisplay();
			if (panel!=null)
			{
				tabPane.addTab(null, tools[index].getIcon(), panel.getPanel(), panel.getTitle());
			}
		}
		tabPane.setAlignmentX(0);
	}

}
