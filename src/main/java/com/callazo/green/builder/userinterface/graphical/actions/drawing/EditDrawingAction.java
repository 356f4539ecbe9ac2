/*
 * Starts the drawing-edit tool on the focused drawing control of the active view. The tool comes
 * from the ToolBox that ToolsDirector delivers through toolBoxChange once
 * initToolBoxChangeObserver has registered the action; until a ToolBox arrives, firing the action
 * throws a RuntimeException.
 */
package com.callazo.green.builder.userinterface.graphical.actions.drawing;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.EditDrawingTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class EditDrawingAction extends InternationalizedAbstractAction implements ToolBoxChangeObserver 
{   
   private ViewDirector viewDirector;
   /**
    * Null until toolBoxChange runs, and replaced on each later change; actionPerformed depends on
    * it being set.
    */
   private ToolBox      toolBox = null;

   public EditDrawingAction(ViewDirector viewDirector, LanguageInfo languageInfo)
   {
       super(languageInfo, "drawing.edit.name", "drawing/edit-drawing-icon.png", null, "drawing.edit.tooltip", null);
       this.viewDirector = viewDirector;
   }

    public void initToolBoxChangeObserver(ToolsDirector toolsDirector)
    // Registers this action as an observer with the ToolsDirector.
    {
        toolsDirector.addToolBoxChangeObserver(this);
    }

   /**
    * Reads the active view when called, and the result may be null, which actionPerformed checks.
    */
   public View getView()
   {
       return viewDirector.getActiveView();
   }

   public void actionPerformed(ActionEvent actionEvent)
   {
       if (toolBox != null)
       {
           // Fetched on every invocation, so it always comes from the most recently delivered
           // ToolBox.
           EditDrawingTool  drawingTool  = (EditDrawingTool )toolBox.getTool(EditDrawingTool.class);

           Control SelectedControl = null;
           if(getView() != null)
                 SelectedControl = getView().getFocusedControl(); 
           // No active view, no focused control, or a focused control that is not a DrawingControl
           // leaves the tool untouched.
           if (SelectedControl instanceof DrawingControl)
           {
               drawingTool.activateTool(SelectedControl);
           }
       }
       else
           throw new RuntimeException("EditDrawingAction needs to be registered as a ToolBoxChangeObserver and isn't!");
   }

   public void toolBoxChange(ToolBox newToolBox)
   // This function is called by the ToolsDirector when the ToolBox changes.
   {
       toolBox = newToolBox;
   }

}
