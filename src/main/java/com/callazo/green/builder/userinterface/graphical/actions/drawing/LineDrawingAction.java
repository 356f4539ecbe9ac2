/*
 * Activates the drawing tool with a new line control whenever the action fires. The ToolBox
 * holding that tool must first arrive through toolBoxChange, which ToolsDirector calls after
 * initToolBoxChangeObserver registers the action; without it, actionPerformed throws a
 * RuntimeException. The firing button may supply the drawing attributes, so buttons carrying
 * different attributes can share the action.
 */
package com.callazo.green.builder.userinterface.graphical.actions.drawing;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.DrawingTool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;

import java.awt.event.ActionEvent;

public class LineDrawingAction extends InternationalizedAbstractAction implements ToolBoxChangeObserver 
{
   private ViewDirector viewDirector;
   /**
    * Null until the first toolBoxChange call, then always the most recently delivered ToolBox.
    */
   private ToolBox      toolBox = null;

   public LineDrawingAction(ViewDirector viewDirector, LanguageInfo languageInfo)
   {
       super(languageInfo, "drawing.line.name", "drawing/line-drawing-icon.png", null, "drawing.line.tooltip", null);
       this.viewDirector = viewDirector;
   }

    public void initToolBoxChangeObserver(ToolsDirector toolsDirector)
    // Registers this action as an observer with the ToolsDirector.
    {
        toolsDirector.addToolBoxChangeObserver(this);
    }

   /**
    * Returns whatever view is active at call time, possibly null.
    */
   public View getView()
   {
       return viewDirector.getActiveView();
   }

   public void actionPerformed(ActionEvent actionEvent)
   {
       if (toolBox != null)
       {
           // Looked up on each call so that a ToolBox swap takes effect immediately.
           DrawingTool  drawingTool  = (DrawingTool)toolBox.getTool(DrawingTool.class);
           DrawingAttributes attribs = null;
           // Only an InternationalizedBuilderButton source whose action object is a
           // DrawingAttributes supplies attributes; every other case leaves attribs null and
           // passes null to the control.
           if (actionEvent.getSource() instanceof InternationalizedBuilderButton)
           {
               InternationalizedBuilderButton InterButton = (InternationalizedBuilderButton)actionEvent.getSource();
               if (InterButton.getActionObject() instanceof DrawingAttributes)
                   attribs = (DrawingAttributes)InterButton.getActionObject();
           }

           
           // Each invocation builds a separate control instance rather than reusing one.
           drawingTool.activateTool(new LineDrawingControl(attribs));
       }
       else
           throw new RuntimeException("LineDrawingAction needs to be registered as a ToolBoxChangeObserver and isn't!");
   }

   public void toolBoxChange(ToolBox newToolBox)
   // This function is called by the ToolsDirector when the ToolBox changes.
   {
       toolBox = newToolBox;
   }

}
