/*
 * Opens the text entry tool on the focused control of the active view, but only when that control
 * wraps a touch view control that accepts text. The action learns the current tool box by
 * registering itself as an observer through initToolBoxChangeObserver. That call has to happen
 * before the first actionPerformed, or the action throws.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.userinterface.tool.TextEntryTool;

import java.awt.event.ActionEvent;

public class TextEntryControlEditAction extends InternationalizedAbstractAction implements ToolBoxChangeObserver {
    private ViewDirector viewDirector;
    /**
     * Stays null until toolBoxChange is called; actionPerformed treats null as a setup error.
     */
    private ToolBox toolBox = null;

    public TextEntryControlEditAction(ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "flowcontrol.edit.name", "drawing/edit-drawing-icon.png",
                null, "flowcontrol.edit.tooltip", null);
        this.viewDirector = viewDirector;
    }
    /**
     * Must run once after construction so that the tools director pushes the tool box into
     * toolBoxChange.
     */
    public void initToolBoxChangeObserver(ToolsDirector toolsDirector) {
        toolsDirector.addToolBoxChangeObserver(this);
    }
    /**
     * Asks the director each time, so the result follows whichever view is active when called.
     */
    public View getView() {
        return viewDirector.getActiveView();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        if (toolBox != null) {
            // The lookup result is cast to TextEntryTool before any view checks, so the tool box
            // must hold one of that class.
            TextEntryTool textEntryTool = (TextEntryTool) toolBox.getTool(TextEntryTool.class);
            if (getView() != null) {
                Control focusedControl = getView().getFocusedControl();
                // Does nothing quietly when there is no view, no focused control, or a control
                // that is not text-enterable.
                if (focusedControl instanceof TouchViewControlAdapter) {
                    if (((TouchViewControlAdapter) focusedControl).getTouchViewControl() instanceof TextEnterable) {
                        textEntryTool.activateTool((TouchViewControlAdapter) focusedControl);
                    }
                }
            }
        } else {
            // Reached only when no tool box has been received, meaning initToolBoxChangeObserver
            // was never called or no change was sent.
            throw new RuntimeException("TextEntryControlEditAction needs to be registered " +
                    "as a ToolBoxChangeObserver and isn't!");
        }
    }
    /**
     * Replaces the cached tool box, so later actions use the most recent one.
     */
    public void toolBoxChange(ToolBox toolBox) {
        this.toolBox = toolBox;
    }
}
