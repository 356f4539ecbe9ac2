package com.callazo.viewbuilder.touchview.userinterface.editors.conditional;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Comparator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.OperandType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A ConditionalPreviewPanel displays the conditional used by an element and allows the user to edit it.
 */
public class ConditionalPreviewPanel extends JPanel
{
    private ConditionalUser conditionalUser;
    private TouchViewAdapter owningView;
    private CustomConditionalFactory customConditionalFactory;
    private TouchViewControlAdapter controlAdapter;
    private TouchViewConditionalEditorDialog conditionalDialog;
    private ConditionalActuator conditionalActuator;
    private JComboBox<Conditional> conditionalComboBox;
    private ItemListener conditionalComboBoxListener;
    private MouseListener mouseListener;
    private MyMouseListener myMouseListener = new MyMouseListener();

    /**
     * Constructor
     * @param conditionalActuator the actuator used to set the conditional on an element and record the command for undo
     * @param conditionalDialog the conditional dialog box
     * @param customConditionalFactory the factory used to create custom conditionals.
     */
    public ConditionalPreviewPanel(ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, CustomConditionalFactory customConditionalFactory)
    {
        this.conditionalActuator = conditionalActuator;
        this.customConditionalFactory = customConditionalFactory;
        this.conditionalDialog = conditionalDialog;
        init();
    }

    /**
     * Prepare the panel with the information necessary to operate upon the element
     * @param conditional the conditional currently assigned to the element
     * @param conditionalUser the element that has the capability of containing a conditional (initial element or sub element) the preview panel will operate upon.
     * @param owningView the view containing the element 
     * @param controlAdapter the facilitator for recording changes for undo
     */
    public void load(Conditional conditional, ConditionalUser conditionalUser, TouchViewAdapter owningView,
                     TouchViewControlAdapter controlAdapter)
    {
        this.conditionalUser = conditionalUser;
        this.owningView = owningView;
        this.controlAdapter = controlAdapter;
        // This fixes the preferred size at its current value, so later model changes do not resize
        // the combo box.
        conditionalComboBox.setPreferredSize(conditionalComboBox.getPreferredSize());
        updateConditionalComboBoxContent(conditional);
    }

    /**
     * Updates the combo box with the current conditional using the enclosed element.
     */
    public void updateConditionalComboBoxContent()
    {
        Conditional conditional = null;
        if(owningView != null)
        {
            // conditionalUser must be non-null whenever owningView is set.
            conditional = owningView.retrieveConditional(conditionalUser.getConditionalKey());
        }
        updateConditionalComboBoxContent(conditional);
    }

    private void updateConditionalComboBoxContent(Conditional selectedConditional)
    {
        // The item listener is taken off while the model is replaced and reselected. Otherwise the
        // programmatic selection would fire assignNewConditional and record an unwanted change
        // through the actuator.
        removeListeners();
        conditionalComboBox.setModel(getComboBoxModel());
        if(selectedConditional == null)
        {
            // With no stored conditional, the first entry is shown. If the view has no
            // conditionals, this is null and nothing is selected.
            selectedConditional = conditionalComboBox.getItemAt(0);
        }
        conditionalComboBox.setSelectedItem(selectedConditional);
        addListeners();
    }

    private ComboBoxModel<Conditional> getComboBoxModel()
    {
        // This needs load to have been called with a non-null owningView. Otherwise it throws.
        Collection<Conditional> allConditionals = owningView.retrieveAllConditionals();
        return new DefaultComboBoxModel<Conditional>(allConditionals.toArray(new Conditional[allConditionals.size()]));
    }

    /**
     * Initialize and construct the panel.
     */
    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        addMouseListener(myMouseListener);

        JLabel conditionLabel = new JLabel("Condition:");
        BasicEditorAbstract.sizeLabel(conditionLabel);
        conditionLabel.addMouseListener(myMouseListener);

        conditionalComboBox = new ViewBuilderComboBox<Conditional>();
        BasicEditorAbstract.sizeField(conditionalComboBox);
        conditionalComboBox.setRenderer(new ConditionalItemRenderer());
        conditionalComboBoxListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    assignNewConditional();
                }
            }
        };
        conditionalComboBox.addItemListener(conditionalComboBoxListener);
        // The combo box's child components get the relay listener too, so clicks on its arrow
        // still reach the installed listener.
        Component[] components = conditionalComboBox.getComponents();
        for(Component component : components)
        {
            component.addMouseListener(myMouseListener);
        }

        AddEditButtonListener conditionalButtonListener = new AddEditButtonListener();
        JButton conditionalButton = new JButton();
        conditionalButton.addActionListener(conditionalButtonListener);
        conditionalButton.addMouseListener(myMouseListener);
        conditionalButton.setIcon(VbImage.CONDITIONAL_ICON_TOUCHVIEW_19X19.getIcon());
        conditionalButton.setMargin(new Insets(0, 0, 0, 0));
        conditionalButton.setContentAreaFilled(false);

        Component rigidArea1 = Box.createRigidArea(new Dimension(5, 0));
        rigidArea1.addMouseListener(myMouseListener);

        Component rigidArea2 = Box.createRigidArea(new Dimension(5, 0));
        rigidArea2.addMouseListener(myMouseListener);

        // Assemble the panel
        add(conditionLabel);
        add(conditionalComboBox);
        add(rigidArea1);
        add(conditionalButton);
    }

    private void removeListeners()
    {
        conditionalComboBox.removeItemListener(conditionalComboBoxListener);
    }

    private void addListeners()
    {
        conditionalComboBox.addItemListener(conditionalComboBoxListener);
    }

    /**
     * Assigns the newly selected conditional to the enclosed element.
     */
    private void assignNewConditional()
    {
        Conditional conditional = (Conditional)conditionalComboBox.getSelectedItem();
        conditionalActuator.setConditional(conditionalUser, conditional, controlAdapter, this, owningView);
    }

    /**
     * A listener that handles the add/edit button
     */
    private class AddEditButtonListener implements ActionListener
    {

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e)
        {
            // The button click is forwarded as a synthetic click at 0,0, so the installed mouse
            // listener sees a click on the button.
            MouseEvent mouseEvent = new MouseEvent((Component)e.getSource(),MouseEvent.MOUSE_CLICKED,0,0,0,0,0,false);
            myMouseListener.mouseClicked(mouseEvent);
            Conditional selectedConditional = (Conditional)conditionalComboBox.getSelectedItem();
            CustomConditionalBase customConditional;
            // A user-defined selection is edited in place. Any other type starts a new custom
            // conditional with a True comparator and empty strings.
            if(selectedConditional != null && selectedConditional.getType() == Conditional.Type.UserDefined)
            {
                customConditional = (CustomConditionalBase)selectedConditional;
            }
            else
            {
                // This also runs when the combo box is empty,
                // in which case selectedConditional is null.
                customConditional = customConditionalFactory.createCustomConditional("", Comparator.True, OperandType.Number,"",owningView);
            }
            Conditional unchangedConditional = customConditional;
            conditionalDialog.load(customConditional, conditionalUser, owningView, controlAdapter);
            // This only waits for the choice if the dialog is modal.
            conditionalDialog.setVisible(true);
            if(conditionalDialog.getButtonChoice() == TouchViewConditionalEditorDialog.ButtonChoice.OK)
            {
                applyConditionalChanges(unchangedConditional);
            }
        }
    }

    /**
     * Refreshes the selection of the combo box that contains the conditionals to reflect the changes made.
     * @param unchangedConditional the conditional before the changes were made. 
     */
    private void applyConditionalChanges(Conditional unchangedConditional)
    {
        if(owningView == null)
        {
            return;
        }
        Conditional conditional = owningView.retrieveConditional(conditionalUser.getConditionalKey());
        if(conditional == null)
        {
            conditional = conditionalComboBox.getItemAt(0);
        }
        // The combo box is reselected to the element's stored conditional with the listener off,
        // so the refresh does not record a second change. If it is unset, the first entry is used.
        removeListeners();
        conditionalComboBox.setSelectedItem(conditional);
        addListeners();
    }

    /**
     * Sets the mouse listener that will handle mouse click events
     * @param mouseListener the listener for the panel to use
     */
    public void setMouseListener(MouseListener mouseListener)
    {
        this.mouseListener = mouseListener;
    }

    /**
     * Removes a previously install mouse listener
     */
    public void removeMouseListener()
    {
        mouseListener = null;
    }

    /**
     * A listener used to catch mouse click events
     */
    private class MyMouseListener extends MouseAdapter
    {
        /**
         * Captures a mouse click and relays the event to the listener (if installed).
         * @param e the mouse event
         */
        public void mouseClicked(MouseEvent e)
        {
            if(mouseListener != null)
            {
                mouseListener.mouseClicked(e);
            }
        }
    }

    /**
     * A renderer that displays the conditionals as plain or italicized depending on whether this a custom conditional.
     */
    private class ConditionalItemRenderer extends JLabel implements ListCellRenderer{
        /**
         * {@inheritDoc}
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if (isSelected)
            {
                // The super setters are called directly because the overrides below ignore outside
                // color and font changes. Only this method decides how each cell looks.
                super.setForeground(list.getSelectionForeground());
                super.setBackground(list.getSelectionBackground());
            }
            else
            {
                super.setForeground(list.getForeground());
                super.setBackground(list.getBackground());
            }

            Conditional conditional = (Conditional)value;
            Font screenNameFont = list.getFont();
            setOpaque(true);
            // Built-in conditionals are shown in italics. User-defined ones keep the list's font.
            if(conditional != null && conditional.getType() != Conditional.Type.UserDefined)
            {
                screenNameFont = screenNameFont.deriveFont(screenNameFont.getStyle() | Font.ITALIC);
            }

            setText(conditional == null ? "" : conditional.toString());
            super.setFont(screenNameFont);
            return this;
        }
        /**
         * {@inheritDoc}
         */
        public void setForeground(Color fg)
        {
        }
        /**
         * {@inheritDoc}
         */
        public void setBackground(Color bg)
        {
        }
        /**
         * {@inheritDoc}
         */
        public void setFont(Font font)
        {
        }
    }
}
