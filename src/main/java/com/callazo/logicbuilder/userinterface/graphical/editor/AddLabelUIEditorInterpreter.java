package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddLabelUIEditorInterpreter extends EditorInterpreterAdapter {

    private AddLabelEditor editor;
    private KeyStateManager keyStateManager;
    private DefinitionableAdderAndEditor definitionableAdderAndEditor;
    private StatusDisplay statusDisplay;
    private PropertyEditorLord propertyEditorLord;

    public AddLabelUIEditorInterpreter(KeyStateManager keyStateManager,
                                       DefinitionableAdderAndEditor definitionableAdderAndEditor,
                                       StatusDisplay statusDisplay, LanguageInfo languageInfo,
                                       PropertyEditorLord propertyEditorLord) {
        super(languageInfo);
        this.keyStateManager = keyStateManager;
        this.definitionableAdderAndEditor = definitionableAdderAndEditor;
        this.statusDisplay = statusDisplay;
        this.propertyEditorLord = propertyEditorLord;
    }

    public void finished() {
        statusDisplay.displayStatus("");
    }

    /**
     * The cast throws unless an AddLabelEditor is passed, and this must come before any mouse, key
     * or paint call.
     */
    public void setEditor(Object editor) {
        this.editor = (AddLabelEditor) editor;
        statusDisplay.displayStatus(languageInfo.getText("add-label-step-1"));
    }

    public void paint(Graphics2D graphics, float scalingFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
                               float scalingFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    /**
     * Two outcomes. If a label was made and Shift is down, its definition goes to
     * addFromDefinition. Otherwise, including when setFinalLocation returns null,
     * setPropertiesEditor(true, true) is called. A plain release with no Shift therefore always
     * opens the property editor.
     */
    public void mouseReleased(Point point, boolean isRightMouseButton) {
        Label newLabel = editor.setFinalLocation(point, !keyStateManager.isControlKeyPressed());
        if (newLabel != null && keyStateManager.isShiftKeyPressed()) {
            definitionableAdderAndEditor.addFromDefinition(newLabel.getDefinition());
        } else {
            propertyEditorLord.setPropertiesEditor(true, true);
        }
    }

    /**
     * The flag is the inverse of Control, so holding Control sends false for both the preview and
     * the final drop.
     */
    public void mouseMoved(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, !keyStateManager.isControlKeyPressed());
    }

    public void mouseDragged(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, !keyStateManager.isControlKeyPressed());
    }

    @Override
    public void keyPressed(int keyCode, int keyboardModifiers) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            editor.cancelEditing();
        }

        if (keyCode == KeyEvent.VK_I){
            editor.setInput(true);
        }
        if (keyCode == KeyEvent.VK_O){
            editor.setInput(false);
        }

    }
}
