/*
 * Builds a wire joint by joint. setEditor shows step one and sets a crosshair cursor that is
 * created once in the constructor. Moving or dragging the mouse updates the current joint, with
 * magnetism on unless control is held. A left press adds a joint and shows step two. A left
 * release adds the end joint and asks the editor to stop editing, and a result obtained while
 * shift is held goes on as a definition. Escape cancels the wire, and Backspace removes the last
 * joint.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddWireUIEditorInterpreter extends EditorInterpreterAdapter {

	private AddWireEditor editor;
	private ControlProgramUI controlProgramUI;
	private KeyStateManager keyStateManager;
	private DefinitionableAdderAndEditor definitionableAdderAndEditor;
	private StatusDisplay statusDisplay;
	/**
	 * Built once in the constructor and reused on every setEditor call.
	 */
	private Cursor crossHairCursor;

	public void finished() {
		statusDisplay.displayStatus("");
	}

	public void setEditor(Object editor) {
		this.editor = (AddWireEditor) editor;
		statusDisplay.displayStatus(languageInfo.getText("add-wire-step-1"));
		controlProgramUI.getCanvasComponent().setCursor(crossHairCursor);
	}

	public AddWireUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager, DefinitionableAdderAndEditor definitionableAdderAndEditor, StatusDisplay statusDisplay, LanguageInfo languageInfo) {
		super(languageInfo);
		this.controlProgramUI = controlProgramUI;
		this.keyStateManager = keyStateManager;
		this.definitionableAdderAndEditor = definitionableAdderAndEditor;
		this.statusDisplay = statusDisplay;
		crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	public void mouseDragged(Point mouseLocation, boolean rightMouseButtonClicked) {
		// Magnetism is the inverse of the control key, read fresh on each move.
		editor.setCurrentJointLocation(mouseLocation, !keyStateManager.isControlKeyPressed());
	}

	public void mouseMoved(Point mouseLocation, boolean rightMouseButtonClicked) {
		editor.setCurrentJointLocation(mouseLocation, !keyStateManager.isControlKeyPressed());
	}

	public void mousePressed(Point mouseLocation, boolean rightMouseButtonClicked) {
		// Magnetism is off when control is held or the right button is pressed. A plain left press
		// gives true, and a right press or a control-held press gives false.
		boolean magnetism = !(keyStateManager.isControlKeyPressed() || rightMouseButtonClicked);
		// A right press still adds a joint below, but without magnetism and without moving the
		// status to step two.
		if (!rightMouseButtonClicked) {
			statusDisplay.displayStatus(languageInfo.getText("add-wire-step-2"));
		}
		editor.addJoint(mouseLocation, magnetism);
	}

	public void mouseReleased(Point mouseLocation, boolean rightMouseButtonClicked) {
		// Right-button releases are ignored entirely, so only a left release can request the end
		// of editing.
		if (!rightMouseButtonClicked) {
			boolean ctrlDown = keyStateManager.isControlKeyPressed();
			editor.addJoint(mouseLocation, !ctrlDown);
			// A null result skips the shift-held definition hand-off.
			Wire addedWire = editor.requestToStopEditing();
			if (addedWire != null && keyStateManager.isShiftKeyPressed()) {
				definitionableAdderAndEditor.addFromDefinition(addedWire.getDefinition());
			}
		}
	}

	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void keyPressed(int keyCode, int modifiers) {
		switch (keyCode) {
		case KeyEvent.VK_ESCAPE:
			editor.cancelEditing();
			break;
		// Backspace asks the editor to remove the most recent joint.
		case KeyEvent.VK_BACK_SPACE:
			editor.removeLastJoint();
			break;
		}
	}
}
