/*
 * Places a microblock by moving the editor's preview with the mouse and adding the block where the
 * button is released. setEditor must run first, because it stores the AddMicroblockEditor, shows
 * the first instruction and computes the centering offset that every mouse handler subtracts.
 * Moving and dragging only update the way point. A release adds the block at that point, and if
 * shift is held the new block's definition also goes to the definition adder. Escape cancels the
 * edit, and finished clears the status line.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddMicroblockUIEditorInterpreter extends EditorInterpreterAdapter {

	private AddMicroblockEditor editor;
	/**
	 * Holds half the microblock size and is recomputed on each setEditor. Subtracting it from the
	 * mouse point turns the cursor position into the block's top-left corner, so the cursor sits
	 * at the block's middle.
	 */
	private Point offset = new Point();
	private KeyStateManager keyStateManager;
	private DefinitionableAdderAndEditor definitionableAdderAndEditor;
	private StatusDisplay statusDisplay;

	public void finished() {
		statusDisplay.displayStatus("");
	}

	public void setEditor(Object editor) {
		this.editor = (AddMicroblockEditor) editor;
		statusDisplay.displayStatus(languageInfo.getText("add-microblock-step-1"));
		setOffset();
	}

	private void setOffset() {
		Dimension microblockSize = editor.getMicroblockSize();
		// Uses integer halving. For example, a 41 by 20 block gives an offset of (20, 10), so a
		// cursor at (100, 50) places the block at (80, 40).
		offset.setLocation(microblockSize.width / 2, microblockSize.height / 2);
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public AddMicroblockUIEditorInterpreter(KeyStateManager keyStateManager, DefinitionableAdderAndEditor definitionableAdderAndEditor, StatusDisplay statusDisplay, LanguageInfo languageInfo) {
		super(languageInfo);
		this.keyStateManager = keyStateManager;
		this.definitionableAdderAndEditor = definitionableAdderAndEditor;
		this.statusDisplay = statusDisplay;
	}

	public void mouseMoved(Point mouseLocation, boolean rightMouseButtonClicked) {
		// Uses the same offset arithmetic as the drag and release handlers, so the preview and the
		// final placement land on the same corner for the same cursor point.
		Point microblockLocation = new Point(mouseLocation.x - offset.x, mouseLocation.y - offset.y);
		editor.setWayPoint(microblockLocation);
	}

	public void mouseDragged(Point mouseLocation, boolean rightMouseButtonClicked) {
		Point microblockLocation = new Point(mouseLocation.x - offset.x, mouseLocation.y - offset.y);
		editor.setWayPoint(microblockLocation);
	}

	public void mouseReleased(Point mouseLocation, boolean rightMouseButtonClicked) {
		Point microblockLocation = new Point(mouseLocation.x - offset.x, mouseLocation.y - offset.y);
		// A null result means no block was added. The null check then skips the shift-held
		// definition hand-off.
		final Microblock microblock = editor.addMicroblockAtLocation(microblockLocation);
		if (microblock != null && keyStateManager.isShiftKeyPressed()) {
			definitionableAdderAndEditor.addFromDefinition(microblock.getDefinition());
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
