/*
 * Property editor for a DrawingControl that edits a copy of the control's attributes and applies
 * each change to the control through the actuator. load copies the attributes, matches their
 * default background to the view's background colour, observes the copy and hands it to the
 * embedded DrawingAttributesEditor. Each change the form makes to the copy arrives in
 * drawingAttributesChanged, which calls setProperty, so save has nothing to do. A view observer
 * keeps the copy's default background in step with the active view. initialize must run before
 * load, because it creates the embedded form.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.drawing;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.actuators.control.DrawingControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EditDrawingAction;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DrawingControlEditor extends BasicEditorAbstract implements DrawingAttributes.DrawingAttributesChangeObserver
{
  private DrawingAttributes currentDrawingAttributes;
  private EditDrawingAction editDrawingAction;
  private DrawingControlActuator drawingControlActuator;
  private DrawingControl control;
  private ActionsDirector actionsDirector;
  private ViewDirector viewDirector;
  private DrawingAttributesEditor drawingAttributesEditor;

  public DrawingControlEditor(ActionsDirector actionsDirector, DrawingControlActuator drawingControlActuator, ViewDirector viewDirector, LanguageInfo languageInfo)
  {
    super(null, languageInfo);
    this.drawingControlActuator = drawingControlActuator;
    this.actionsDirector = actionsDirector;
    this.viewDirector = viewDirector;
  }

  public void initialize()
  {
    // The guard ensures that repeated calls neither rebuild the widgets nor register the view
    // observers a second time.
    if (!isInitialized())
    {
      this.editDrawingAction = (EditDrawingAction)actionsDirector.getAction(EditDrawingAction.class);
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      drawingAttributesEditor = new DrawingAttributesEditor(DrawingAttributesEditor.Type.Standard, getLanguageInfo());
      JPanel editDrawingPanel = new JPanel();
      {
        editDrawingPanel.setLayout(new BoxLayout(editDrawingPanel, BoxLayout.X_AXIS));
        JButton editDrawingButton = new JButton(editDrawingAction);
        editDrawingPanel.add(Box.createHorizontalGlue());
        editDrawingPanel.add(editDrawingButton);
        editDrawingPanel.add(Box.createHorizontalGlue());
      }
      add(drawingAttributesEditor);
      add(Box.createRigidArea(new Dimension(0, 5)));
      add(editDrawingPanel);
      add(Box.createRigidArea(new Dimension(0, 5)));
      add(Box.createVerticalGlue());
      // One observer object receives both view-switch and view-property events.
      viewDirector.addViewObserver(viewObserver);
      viewDirector.addViewModifiedObserver(viewObserver);
      setInitialized();
    }
  }

  public Class getEditClass()
  {
    return DrawingControl.class;
  }

  public Object getEditedObject()
  {
    return control;
  }

  /**
   * Returns false and changes no state for anything other than a DrawingControl. The old copy is
   * detached first, so edits to it no longer reach the actuator. The default background is
   * adjusted before this editor subscribes to the new copy, so that adjustment does not notify
   * this editor.
   */
  public boolean load(Object editObject, View view, BasicEditor rootEditor)
  {
    if (editObject instanceof DrawingControl)
    {
      this.view = view;
      control = (DrawingControl)editObject;
      if (currentDrawingAttributes != null)
        currentDrawingAttributes.removeDrawingAttributesChangeObserver(this);
      this.currentDrawingAttributes = control.getDrawingAttributes().copy();
      if (!view.getBackgroundColor().equals(currentDrawingAttributes.getDefaultBackgroundColor()))
        currentDrawingAttributes.setDefaultBackgroundColor(view.getBackgroundColor());
      currentDrawingAttributes.addDrawingAttributesChangeObserver(this, true);
      drawingAttributesEditor.load(currentDrawingAttributes);
      return true;
    }
    return false;
  }

  public void save()
  {
    // Changes are applied as they happen through valuesChanged.
  }

  /**
   * Sends the whole edited copy along with the control, this editor and the view loaded with it to
   * the actuator.
   */
  public void valuesChanged(Object source)
  {
    drawingControlActuator.setProperty(currentDrawingAttributes, control, this, view);
  }
  /**
   * The identity check ignores notifications from any attributes object other than the current
   * copy.
   */
  public void drawingAttributesChanged(DrawingAttributes drawingAttributes)
  {
    if (currentDrawingAttributes == drawingAttributes)
      valuesChanged(currentDrawingAttributes);
  }
  private class MyViewObserver implements ViewPropertiesModifiedObserver, ViewObserver
  {
    public void viewOpened(View view)
    {
    }

    /**
     * A null view is skipped. Unlike the adjustment in load, this one happens while this editor
     * already observes the copy.
     */
    public void activeViewChanged(View view)
    {
      if (view != null)
        if (currentDrawingAttributes != null)
          if (!view.getBackgroundColor().equals(currentDrawingAttributes.getDefaultBackgroundColor()))
            currentDrawingAttributes.setDefaultBackgroundColor(view.getBackgroundColor());
    }

    public void viewSaved(View view)
    {
    }

    public void viewClosed(View view)
    {
    }

    /**
     * Keeps the copy's default background equal to the view's background whenever the view's
     * properties change.
     */
    public void viewPropertiesModified(View view)
    {
      if (currentDrawingAttributes != null)
        if (!view.getBackgroundColor().equals(currentDrawingAttributes.getDefaultBackgroundColor()))
          currentDrawingAttributes.setDefaultBackgroundColor(view.getBackgroundColor());
    }
  }
  private MyViewObserver viewObserver = new MyViewObserver();
}
