/*
 * Places a text figure. Each pressed, dragged or moved mouse position goes to the AddTextEditor as
 * a way point with the magnetism setting, and the release asks the editor to create the text
 * there. setEditor initializes the editor from the palette's colors, glyph set and transparency
 * flag and shows step one, and finished clears the status line. After a release, a shift-held
 * result is passed on as a definition; in every other case the properties editor is opened.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddTextUIEditorInterpreter extends EditorInterpreterAdapter {

	private AddTextEditor editor;
	private KeyStateManager keyStateManager;
	private DefinitionableAdderAndEditor definitionableAdderAndEditor;
	private StatusDisplay statusDisplay;
	private MagnetismOption magnetismOption;
	private PaletteLord paletteLord;
	private PropertyEditorLord propertyEditorLord;

	public void finished() {
		statusDisplay.displayStatus("");
	}

	public void setEditor(Object editor) {
		this.editor = (AddTextEditor) editor;
		// The palette values are captured once, when the mode starts, and handed to the editor
		// here.
		this.editor.intialize(paletteLord.getForegroundColor(), paletteLord.getBackgroundColor(), paletteLord.getGlyphSet(), paletteLord.isTransparentBackground());
		statusDisplay.displayStatus(languageInfo.getText("add-text-step-1"));
	}

	public AddTextUIEditorInterpreter(KeyStateManager keyStateManager, DefinitionableAdderAndEditor definitionableAdderAndEditor, StatusDisplay statusDisplay, LanguageInfo languageInfo, MagnetismOption magnetismOption, PaletteLord paletteLord, PropertyEditorLord propertyEditorLord) {
		super(languageInfo);
		this.keyStateManager = keyStateManager;
		this.definitionableAdderAndEditor = definitionableAdderAndEditor;
		this.statusDisplay = statusDisplay;
		this.magnetismOption = magnetismOption;
		this.paletteLord = paletteLord;
		this.propertyEditorLord = propertyEditorLord;
	}

	/**
	 * Press, drag and move all make the same call, so the way point follows the cursor whether or
	 * not a button is down.
	 */
	public void mousePressed(Point mouseLocation, boolean rightMouseButtonclicked) {
		editor.setWayPoint(mouseLocation, magnetismOption.isMagnetism());
	}

	public void mouseDragged(Point mouseLocation, boolean rightMouseButtonClicked) {
		editor.setWayPoint(mouseLocation, magnetismOption.isMagnetism());
	}

	public void mouseMoved(Point mouseLocation, boolean rightMouseButtonClicked) {
		editor.setWayPoint(mouseLocation, magnetismOption.isMagnetism());
	}

	public void mouseReleased(Point mouseLocation, boolean rightMouseButtonClicked) {
		// The release location, not the press location, is what is passed for creation.
		TextFigure text = editor.createText(mouseLocation, magnetismOption.isMagnetism());
		if (text != null && keyStateManager.isShiftKeyPressed()) {
			definitionableAdderAndEditor.addFromDefinition(text.getDefinition());
		} else {
			propertyEditorLord.setPropertiesEditor(true, true);
		}
	}

	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
	}

	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier copyCode) {
		editor.paint(graphics, zoomFactor, dirtyRegion, copyCode);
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
