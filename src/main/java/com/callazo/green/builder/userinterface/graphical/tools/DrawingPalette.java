/*
 * Builds a titled panel that stacks a centred row of four drawing buttons (line, polygon,
 * rectangle, ellipse) above an editor for drawing attributes. One DrawingAttributes instance is
 * created here, handed to each button and loaded into the editor. An inner observer registered
 * with the ViewDirector copies the background colour of the active or modified view into that
 * instance's default background colour.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.EllipseDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.LineDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.PolygonDrawingAction;
import com.callazo.green.builder.userinterface.graphical.actions.drawing.RectangleDrawingAction;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.drawing.DrawingAttributesEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The drawing palette allows the user to modify the drawing attributes and access
 * the drawing actions
 */
public class DrawingPalette
{
    private ActionsDirector actions;
    /**
     * One instance per palette; the four buttons and the editor all receive this same reference.
     */
    private DrawingAttributes drawingAttributes = new DrawingAttributes();
    private JPanel display = new JPanel();

    /**
     * The panel is built before the observer is registered. viewObserver is declared at the end of
     * the class, but field initializers run before the constructor body, so it is already non-null
     * when registered.
     */
    public DrawingPalette(final ActionsDirector actions, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        this.actions = actions;
        init(languageInfo);

        // The same observer is registered twice, once for active-view events and once for property
        // changes.
        viewDirector.addViewObserver(viewObserver);
        viewDirector.addViewModifiedObserver(viewObserver);
    }

    public Component getDisplay()
    {
        return display;
    }

    private void init(LanguageInfo languageInfo)
    {
        // A vertical BoxLayout stacks the tool row and the editor, with 5-pixel rigid gaps above,
        // between and below them.
        display.setLayout(new BoxLayout(display, BoxLayout.Y_AXIS));

        display.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("drawing")));

        display.add(Box.createRigidArea(new Dimension(0, 5)));

        display.add(getDrawingTool(languageInfo));

        display.add(Box.createRigidArea(new Dimension(0, 5)));

        DrawingAttributesEditor drawingAttributesEditor = new DrawingAttributesEditor(DrawingAttributesEditor.Type.Default, languageInfo);
        display.add(drawingAttributesEditor);

        display.add(Box.createRigidArea(new Dimension(0, 5)));

        // The editor is loaded with the palette's own attributes, so it starts from the values the
        // buttons were given.
        drawingAttributesEditor.load(drawingAttributes);
    }

    private Component getDrawingTool(LanguageInfo languageInfo)
    {
       // A horizontal BoxLayout with glue at both ends centres the buttons, and 5-pixel rigid
       // areas separate each pair.
       JPanel mainPanel = new JPanel();
       mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

       JButton lineDrawingButton = new InternationalizedBuilderButton(actions.getAction(LineDrawingAction.class), languageInfo, 2, drawingAttributes);
       // A mnemonic of 0 (KeyEvent.VK_UNDEFINED) leaves the button without a keyboard mnemonic;
       // the same is done for each button.
       lineDrawingButton.setMnemonic(0);

       JButton polygonDrawingButton = new InternationalizedBuilderButton(actions.getAction(PolygonDrawingAction.class), languageInfo, 2, drawingAttributes);
       polygonDrawingButton.setMnemonic(0);

       JButton rectangleDrawingButton = new InternationalizedBuilderButton(actions.getAction(RectangleDrawingAction.class), languageInfo, 2, drawingAttributes);
       rectangleDrawingButton.setMnemonic(0);

       JButton ellipseDrawingButton = new InternationalizedBuilderButton(actions.getAction(EllipseDrawingAction.class), languageInfo, 2, drawingAttributes);
       ellipseDrawingButton.setMnemonic(0);

       mainPanel.add(Box.createHorizontalGlue());

       mainPanel.add(lineDrawingButton);
       mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));

       mainPanel.add(polygonDrawingButton);
       mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));

       mainPanel.add(rectangleDrawingButton);
       mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));

       mainPanel.add(ellipseDrawingButton);

       mainPanel.add(Box.createHorizontalGlue());

       return mainPanel;
    }

    /**
     * Implementing both observer interfaces lets one instance serve both registrations made in the
     * constructor.
     */
    private class MyViewObserver implements ViewPropertiesModifiedObserver, ViewObserver
    {
        public void viewPropertiesModified(View modifiedView)
        {
            // The colour is written only when it differs. equals is called on the view's colour,
            // so that colour must not be null.
            if(modifiedView.getBackgroundColor().equals(drawingAttributes.getDefaultBackgroundColor()) == false)
                drawingAttributes.setDefaultBackgroundColor(modifiedView.getBackgroundColor());
        }

        public void activeViewChanged(View activeView)
        {
            // A null active view leaves the attributes unchanged.
            if(activeView == null)
                return;

            if(activeView.getBackgroundColor().equals(drawingAttributes.getDefaultBackgroundColor()) == false)
                drawingAttributes.setDefaultBackgroundColor(activeView.getBackgroundColor());
        }

        /**
         * Opening, saving and closing a view have no effect on the attributes.
         */
        public void viewOpened(View openedView)
        {
        }

        public void viewSaved(View savedView)
        {
        }

        public void viewClosed(View closedView)
        {
        }

    }

    private MyViewObserver viewObserver = new MyViewObserver();
}
