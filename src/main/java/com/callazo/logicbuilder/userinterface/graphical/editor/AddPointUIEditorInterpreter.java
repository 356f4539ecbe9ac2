/*
 * Adds a point figure where the mouse button is released. setEditor switches the canvas to a
 * crosshair cursor and initializes the AddPointEditor with the palette's foreground color, and
 * finished restores the default cursor. Only the release is acted on: it passes the location and
 * the current magnetism setting to the editor. If a point comes back while shift is held, its
 * definition goes to the definition adder. Both paint methods draw the editor's state, and Escape
 * cancels.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddPointEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddPointUIEditorInterpreter extends EditorInterpreterAdapter {

	private AddPointEditor editor;
	private ControlProgramUI controlProgramUI;
	private KeyStateManager keyStateManager;
	private DefinitionableAdderAndEditor definitionableAdderAndEditor;
	private MagnetismOption magnetismOption;
	private PaletteLord paletteLord;

	public void setEditor(Object editor) {
		// The cursor is set before the editor is stored. The crosshair therefore shows for the
		// whole time this mode is active, until finished resets it.
		controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		this.editor = (AddPointEditor) editor;
		// The color is read from the palette once, when the mode starts, and passed to the editor
		// here.
		this.editor.initialize(paletteLord.getForegroundColor());
	}

	public void finished() {
		controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public AddPointUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager, DefinitionableAdderAndEditor definitionableAdderAndEditor, LanguageInfo languageInfo, MagnetismOption magnetismOption, PaletteLord paletteLord) {
		super(languageInfo);
		this.controlProgramUI = controlProgramUI;
		this.keyStateManager = keyStateManager;
		this.definitionableAdderAndEditor = definitionableAdderAndEditor;
		this.magnetismOption = magnetismOption;
		this.paletteLord = paletteLord;
	}

	public void mouseReleased(Point mouseLocation, boolean rightMouseButtonClicked) {
		// A null result means no point was added, and the shift-held definition step is then
		// skipped.
		PointFigure addedPoint = editor.setFinalLocation(mouseLocation, magnetismOption.isMagnetism());
		if (addedPoint != null && keyStateManager.isShiftKeyPressed()) {
			definitionableAdderAndEditor.addFromDefinition(addedPoint.getDefinition());
		}
	}

	/**
	 * Only Escape is handled. Any other key code falls through the switch with no effect.
	 */
	public void keyPressed(int keyCode, int modifiers) {
		switch (keyCode) {
		case KeyEvent.VK_ESCAPE:
			editor.cancelEditing();
			break;
		}
	}
}
