/*
 * Shows and edits the conditional linked to a touch view control by hosting a
 * ConditionalPreviewPanel. The constructor builds the whole interface, so initialize only marks
 * the editor ready. load accepts a control adapter whose control is a ConditionalUser, looks up
 * its conditional in the owning view by key and hands everything to the preview panel. It also
 * registers the editor as a conditionals listener on the view's touch view, after first removing
 * the previous registration, so that conditionalsChanged refreshes the panel. save and
 * valuesChanged are empty, so the editor itself writes nothing back.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalsChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.userinterface.editors.conditional.ConditionalPreviewPanel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * TouchView Conditional editor for TouchView controls.
 */
public class TouchViewConditionalEditor extends BasicEditorAbstract implements ConditionalsChangeListener
{
    /**
     * Built once in init and returned by getInterface.
     */
    JComponent mainComponent;
    private ConditionalUser conditionalUser;
    private ConditionalPreviewPanel conditionalPreviewPanel;
    /**
     * Remembers which view the editor registered with, so that the next load can unregister from
     * that same view.
     */
    private TouchViewAdapter touchViewAdapter;

    /**
     *
     * @param conditionalActuator The actuator to use to modify the object.
     * @param conditionalDialog The conditional dialog used to edit or create conditionals.
     * @param customConditionalFactory The factory used to create custom conditionals.
     */
    public TouchViewConditionalEditor(ConditionalActuator conditionalActuator,
                                      TouchViewConditionalEditorDialog conditionalDialog,
                                      CustomConditionalFactory customConditionalFactory)
    {
        init(conditionalActuator, conditionalDialog, customConditionalFactory);
    }

    @Override
    public void initialize()
    {
        // initialization done in init() method
        setInitialized();
    }

    @Override
    public JComponent getInterface()
    {
        return mainComponent;
    }

    @Override
    public Class getEditClass()
    {
        return ConditionalUser.class;
    }

    @Override
    public Object getEditedObject()
    {
        return conditionalUser;
    }

    @Override
    public void valuesChanged(Object source)
    {
        //Not using
    }

    @Override
    public void save()
    {
    }

    /**
     * Runs when the registered touch view reports changed conditionals, and refreshes the preview
     * panel's combo box so its list matches the view.
     */
    @Override
    public void conditionalsChanged()
    {
        conditionalPreviewPanel.updateConditionalComboBoxContent();
    }

    /**
     * The cast to TouchViewControlAdapter happens before any type check, so editClass must be such
     * an adapter or a ClassCastException is thrown. Unregistering first keeps the editor listening
     * to one view at a time. A false return still leaves the editor unregistered from the previous
     * view.
     */
    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        // Remove conditionals change listener
        if( touchViewAdapter != null )
            touchViewAdapter.getTouchView().removeConditionalsChangeListener(this);

        TouchViewControl touchViewControl = ((TouchViewControlAdapter) editClass).getTouchViewControl();

        if (touchViewControl instanceof ConditionalUser)
        {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
            conditionalUser = (ConditionalUser) touchViewControl;

            touchViewAdapter = (TouchViewAdapter) owningView;

            // Add conditionals change listener
            touchViewAdapter.getTouchView().addConditionalsChangeListener(this);

            // Looks up the conditional by the key the control stores, and passes whatever
            // retrieveConditional returns to the preview panel as is.
            Conditional conditional = ((TouchViewAdapter) owningView).retrieveConditional(conditionalUser.getConditionalKey());

            conditionalPreviewPanel.load(conditional, conditionalUser, touchViewAdapter, controlAdapter);
            return true;
        }
        return false;
    }

    /**
     * Builds the interface once, at construction. The single preview panel receives the actuator,
     * dialog and factory and is reused for every load.
     */
    private void init(ConditionalActuator conditionalActuator,
                      TouchViewConditionalEditorDialog conditionalDialog,
                      CustomConditionalFactory customConditionalFactory)
    {
        mainComponent = new JPanel();
        mainComponent.setLayout(new BoxLayout(mainComponent, BoxLayout.Y_AXIS));
        mainComponent.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

        conditionalPreviewPanel = new ConditionalPreviewPanel(conditionalActuator, conditionalDialog, customConditionalFactory);
        mainComponent.add(conditionalPreviewPanel);

        // The glue keeps the preview panel at the top when extra height is available.
        mainComponent.add(Box.createVerticalGlue());
    }
}
