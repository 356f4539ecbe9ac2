/*
 * Starts the flow-control editing tool on the active view's focused control. The action needs a
 * ToolBox before it can run. It gets one by registering with a ToolsDirector as a tool-box
 * observer and then storing each box passed to toolBoxChange. When it fires, it fetches the
 * EditFlowControlTool from the stored box and activates it only if the focused control is a
 * FlowControl.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.EditFlowControlTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class EditFlowControlAction extends InternationalizedAbstractAction implements ToolBoxChangeObserver {
	private ViewDirector viewDirector;
	/**
	 * Stays null until toolBoxChange is called; actionPerformed relies on it being set.
	 */
	private ToolBox toolBox = null;
	
	public EditFlowControlAction(ViewDirector viewDirector,LanguageInfo languageInfo) {
		super(languageInfo, "flowcontrol.edit.name", "drawing/edit-drawing-icon.png",null, "flowcontrol.edit.tooltip",null);
		this.viewDirector = viewDirector;
	}
	
	/**
	 * Must be called, and the director must have reported a tool box, before the action fires;
	 * otherwise actionPerformed throws.
	 */
	public void initToolBoxChangeObserver(ToolsDirector toolsDirector) {
		toolsDirector.addToolBoxChangeObserver(this);
	}
	
	public View getView() {
		return viewDirector.getActiveView();
	}

	public void actionPerformed(ActionEvent event) {
		if(toolBox != null) {
			EditFlowControlTool editFlowControlTool = (EditFlowControlTool)toolBox.getTool(EditFlowControlTool.class);
			// getView is read twice, so the active view is looked up twice. A null view yields a
			// null control, which fails the instanceof test and leaves the tool inactive.
			Control focusedControl = getView() != null?getView().getFocusedControl():null;
			if(focusedControl instanceof FlowControl) {
				editFlowControlTool.activateTool(focusedControl);
			}
		}else{		
			throw new RuntimeException("EditFlowControlAction needs to be registered as a ToolBoxChangeObserver and isn't!");
		}
	}

	/**
	 * Each notification replaces the stored box, so later actions use the most recent one.
	 */
	public void toolBoxChange(ToolBox toolBox) {
		this.toolBox = toolBox;
	}
}
