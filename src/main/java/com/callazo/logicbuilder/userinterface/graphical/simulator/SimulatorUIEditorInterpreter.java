/*
 * Adapts a simulation editor to the graphical editor's callbacks: painting and mouse presses go to
 * the current SimulationEditor, and a right-button release opens a context menu built from that
 * editor's selection. The editor is supplied after construction through setEditor, so both paint
 * methods check it for null, while the mouse and end-simulation calls expect it to be set already.
 * The same object serves as the SimulationEditorLord that simulator actions ask for the current
 * editor.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.editor.EditorInterpreterAdapter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JPopupMenu;

public class SimulatorUIEditorInterpreter extends EditorInterpreterAdapter implements SimulationEditorLord
{
	private SimulationEditor simulationEditor;
	private ControlProgramUI controlProgramUI;
	private SimulatorContextMenu simulatorContextMenu;
	
	public SimulatorUIEditorInterpreter(LanguageInfo applicationLanguageInfo,
			ControlProgramUI controlProgramUI, SimulatorContextMenu contextMenuLord)
	{
		super(applicationLanguageInfo);
		this.controlProgramUI = controlProgramUI;
		simulatorContextMenu = contextMenuLord;
	}
	
	/**
	 * The argument is cast without a check, so anything other than a SimulationEditor fails here
	 * with ClassCastException.
	 */
	public void setEditor(Object editor)
	{
		this.simulationEditor = (SimulationEditor) editor;
	}
	
	public SimulationEditor getCurrentSimulationEditor()
	{
		return this.simulationEditor;
	}
	
	/**
	 * The program, language and layer arguments are not used; both paint paths draw the same thing
	 * from the simulation editor.
	 */
	public void paintDecorator(Graphics2D graphics, LogicBlock program,
			float zoomLevel, DirtyRegion paintRectangle,
			LanguageInfo languageInfo, ValueSetIdentifier layerID)
	{
		if(simulationEditor != null)
		{
			simulationEditor.paint(graphics, zoomLevel, paintRectangle);
		}
	}
	
	public void paint(Graphics2D graphics, float zoomLevel, DirtyRegion paintRectangle, ValueSetIdentifier valueSetIdentifier)
	{
		if(simulationEditor != null)
		{
			simulationEditor.paint(graphics, zoomLevel, paintRectangle);
		}
	}

	public void mousePressed(Point point, boolean isRightButton)
	{
		simulationEditor.makeSelection(point, isRightButton);
	}
	
	public void endSimulation()
	{
		simulationEditor.endSimulation();
	}

	/**
	 * Only the right button acts on release; the selection was already made on press, so the menu
	 * reflects what mousePressed chose.
	 */
	public void mouseReleased(Point point, boolean isRightButtonDown)
	{
		if(isRightButtonDown) displayContextMenu(point);
	}

	private void displayContextMenu(Point point)
	{
		// Copies the point before the canvas adjusts it for scrolling and zoom, so the caller's
		// Point is left as it was.
		point = new Point(point);
		controlProgramUI.getLogicBlockCanvas().compensateForScrollingAndZooming(point);
		
		JPopupMenu popup = simulatorContextMenu.getPopupMenu(simulationEditor.getSimulationSelection());
		// A null menu means there is nothing to offer for this selection, and nothing is shown.
		if(popup == null) return;

		final Component component = controlProgramUI.getCanvasComponent();
		popup.show(component, point.x, point.y);
	}
}
