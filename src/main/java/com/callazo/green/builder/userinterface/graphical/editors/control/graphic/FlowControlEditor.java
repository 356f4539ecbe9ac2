/*
 * Edits a FlowControl by working on a copy of its attributes, shown in a
 * FlowControlAttributesEditor, next to a button that runs EditFlowControlAction. load replaces the
 * working copy and registers this editor as the copy's observer. Each change notification from
 * that copy reaches valuesChanged, which hands the whole copy, the control and the view to
 * FlowControlEditActuator. save does nothing, because changes are already applied as they happen.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.EditFlowControlAction;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow.FlowControlAttributesEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This is the editor panel for the FlowControl
 * </p>
 */
public class FlowControlEditor
   extends BasicEditorAbstract
   implements FlowControlAttributes.AttributesChangeObserver
{
   /**
    * Fetched from the ActionsDirector in initialize and used as the action of the edit drawing
    * button.
    */
   private EditFlowControlAction editFlowControlAction;
   private FlowControlEditActuator flowControlEditActuator;
   private FlowControlAttributesEditor flowControlAttributesEditor;
   /**
    * The working copy from the last load; it is the only attributes object whose notifications
    * this editor acts on.
    */
   private FlowControlAttributes flowControlAttributes;
   private FlowControl control;

   private ActionsDirector actionsDirector;

   public FlowControlEditor(ActionsDirector actionsDirector
                           ,FlowControlEditActuator flowControlEditActuator
                           ,LanguageInfo languageInfo
                           )
   {
      super(null, languageInfo); //no values to paste in here, so skip the popupMenu

      this.flowControlEditActuator = flowControlEditActuator;
      this.actionsDirector = actionsDirector;
   }

   public void initialize()
   {
      if (!isInitialized())
      {
         // Looks the action up by its class; the cast expects the director to return an
         // EditFlowControlAction for that key.
         editFlowControlAction = (EditFlowControlAction)actionsDirector.getAction(EditFlowControlAction.class);

         setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
         // The attributes editor offers only the wrappings that FlowControl reports as supported.
         flowControlAttributesEditor = new FlowControlAttributesEditor(getLanguageInfo(), FlowControl.getSupportedWrappings());
         JPanel editDrawingPanel = new JPanel();
         editDrawingPanel.setLayout(new BoxLayout(editDrawingPanel, BoxLayout.X_AXIS));
         JButton editDrawingButton = new JButton(editFlowControlAction);

         // Glue on both sides centres the button in its row.
         editDrawingPanel.add(Box.createHorizontalGlue());
         editDrawingPanel.add(editDrawingButton);
         editDrawingPanel.add(Box.createHorizontalGlue());

         add(flowControlAttributesEditor);
         add(Box.createRigidArea(new Dimension(0,5)));
         add(editDrawingPanel);
         add(Box.createRigidArea(new Dimension(0,5)));
         // The vertical glue pushes the rows to the top of the panel.
         add(Box.createVerticalGlue());

         setInitialized();
      }
   }

   public Class getEditClass()
   {
      return FlowControl.class;
   }

   public Object getEditedObject()
   {
      return control;
   }

   public boolean load(Object editObject, View view, BasicEditor rootEditor)
   {
      if (editObject instanceof FlowControl)
      {
         this.view = view;
         control = (FlowControl)editObject;

         // Detaching from the previous copy keeps its later notifications from sending old
         // attributes for the newly loaded control.
         if (flowControlAttributes != null)
         {
            flowControlAttributes.removeAttributesChangeObserver(this);
         }

         // The editor works on the object returned by copy() and not on the control's own
         // attributes; changes reach the control only through the actuator in valuesChanged.
         flowControlAttributes = control.getAttributes().copy();
         flowControlAttributes.addAttributesChangeObserver(this, true);

         flowControlAttributesEditor.load(flowControlAttributes);
         return true;
      }
      return false;
   }

   /**
    * Left empty because valuesChanged already sends every change.
    */
   public void save()
   {
   }

   /**
    * Ignores the source and always sends the full working copy.
    */
   public void valuesChanged(Object source)
   {
      flowControlEditActuator.setAttributes(flowControlAttributes, control, this, view);
   }

   public void attributesChanged(FlowControlAttributes attributes)
   {
      // The identity check drops notifications from any attributes object other than the current
      // copy, such as one replaced by a later load.
      if (flowControlAttributes == attributes)
      {
         valuesChanged(flowControlAttributes);
      }
   }
}
