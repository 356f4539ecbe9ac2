/*
 * Draws a rectangle by press, drag and release. setEditor sets the crosshair cursor, initializes
 * the AddRectangleEditor with the palette's colors, patterns and fill flag, and shows step one.
 * The press fixes the starting corner and shows step two. Each drag moves the opposite corner, and
 * the release fixes that corner and adds the figure. The control key state is passed to the editor
 * on drag and release, magnetism comes from the shared option, and finished resets both the cursor
 * and the status line.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddRectangleUIEditorInterpreter extends EditorInterpreterAdapter {

	private AddRectangleEditor editor;
	private ControlProgramUI controlProgramUI;
	private KeyStateManager keyStateManager;
	private DefinitionableAdderAndEditor definitionableAdderAndEditor;
	private StatusDisplay statusDisplay;
	private MagnetismOption magnetismOption;
	private PaletteLord paletteLord;

	public void finished() {
		controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
		statusDisplay.displayStatus("");
	}

	public void setEditor(Object editor) {
		controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		this.editor = (AddRectangleEditor) editor;
		// All five palette values are captured once here, when the mode starts, and handed to the
		// editor together.
		this.editor.intialize(paletteLord.getForegroundColor(), paletteLord.getBackgroundColor(), paletteLord.getLinePattern(), paletteLord.getFillPattern(), paletteLord.isFilled());
		statusDisplay.displayStatus(languageInfo.getText("add-rectangle-step-1"));
	}

	public AddRectangleUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager, DefinitionableAdderAndEditor definitionableAdderAndEditor, StatusDisplay statusDisplay, LanguageInfo languageInfo, MagnetismOption magnetismOption, PaletteLord paletteLord) {
		super(languageInfo);
		this.controlProgramUI = controlProgramUI;
		this.keyStateManager = keyStateManager;
		this.definitionableAdderAndEditor = definitionableAdderAndEditor;
		this.statusDisplay = statusDisplay;
		this.magnetismOption = magnetismOption;
		this.paletteLord = paletteLord;
	}

	/**
	 * The editor must be set before a press arrives. This handler and every later one call through
	 * the editor field, which is null until setEditor runs.
	 */
	public void mousePressed(Point mouseLocation, boolean rightMouseButtonClicked) {
		editor.setStartingLocation(mouseLocation, magnetismOption.isMagnetism());
		statusDisplay.displayStatus(languageInfo.getText("add-rectangle-step-2"));
	}

	public void mouseDragged(Point mouseLocation, boolean rightMouseButtonClicked) {
		// The control key state is read on every drag, so pressing or releasing control mid-drag
		// is seen by the next way point.
		editor.setWayPoint(mouseLocation, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
	}

	public void mouseReleased(Point mouseLocation, boolean rightMouseButtonClicked) {
		// The release reads control and magnetism the same way the drag does. A null result means
		// no rectangle was added and skips the shift-held definition hand-off.
		RectangleFigure addedRectangle = editor.setEndingLocation(mouseLocation, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
		if (addedRectangle != null && keyStateManager.isShiftKeyPressed()) {
			definitionableAdderAndEditor.addFromDefinition(addedRectangle.getDefinition());
		}
	}

	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	/**
	 * Escape cancels the edit but leaves the status text as it is until finished runs.
	 */
	public void keyPressed(int keyCode, int modifiers) {
		switch (keyCode) {
		case KeyEvent.VK_ESCAPE:
			editor.cancelEditing();
			break;
		}
	}
}
