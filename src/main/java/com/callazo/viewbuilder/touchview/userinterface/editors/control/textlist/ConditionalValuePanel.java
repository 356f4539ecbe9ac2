/*
 * Builds the conditional-value editor section: a row of add, delete, move-up and move-down buttons
 * above a ConditionalValueListPanel. The buttons never change the list directly. Each one calls
 * the text-list actuator with the current selection, and the list then updates itself through the
 * control's change callbacks. load must run before the buttons are used, because it supplies the
 * adapters the actuator calls need. save, updateConditionalValues and enableButtons pass straight
 * through to the list panel or the buttons.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStyleEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ConditionalValuePanel extends JPanel
{
    private JButton addButton;
    private JButton deleteButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private CustomConditionalFactory customConditionalFactory;

    private ConditionalValueListPanel conditionalValueListPanel;
    private ImageResourceUserEditor imageResourceUserEditor;
    private TextListControlActuator textListControlActuator;
    private TouchViewControlAdapter touchViewControlAdapter;
    private TouchViewAdapter touchViewAdapter;
    private TouchViewTextListControlEditor controlEditor;
    private TouchViewConditionalEditorDialog conditionalDialog;
    private JPopupMenu popupMenu;
    private LanguageInfo languageInfo;
    private ConditionalActuator conditionalActuator;
    private JFrame parentFrame;
    private TouchViewControlStyleEditor touchViewControlStyleEditor;

    /**
     * Listener fields are initialized before this constructor body runs, so init can attach them
     * to the buttons even though they are declared further down.
     */
    ConditionalValuePanel(TouchViewTextListControlEditor controlEditor,
                          ImageResourceUserEditor imageResourceUserEditor,
                          TextListControlActuator textListControlActuator,
                          LanguageInfo languageInfo, ConditionalActuator conditionalActuator,
                          TouchViewConditionalEditorDialog conditionalDialog,
                          JPopupMenu popupMenu, JFrame parentFrame, TouchViewControlStyleEditor touchViewControlStyleEditor,
                          CustomConditionalFactory customConditionalFactory)
    {
        this.controlEditor = controlEditor;
        this.imageResourceUserEditor = imageResourceUserEditor;
        this.textListControlActuator = textListControlActuator;
        this.languageInfo = languageInfo;
        this.conditionalActuator = conditionalActuator;
        this.conditionalDialog = conditionalDialog;
        this.popupMenu = popupMenu;
        this.parentFrame = parentFrame;
        this.touchViewControlStyleEditor = touchViewControlStyleEditor;
        this.customConditionalFactory = customConditionalFactory;

        init();
    }

    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        add(createButtonPanel());

        add(Box.createVerticalStrut(5));

        add(createListPanel());
    }

    /**
     * The row is as tall as the add icon, can stretch to any width and never grows taller. With a
     * preferred width of 240, it holds the four buttons in add, delete, up, down order.
     */
    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        addButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(),
            VbImage.IMAGE_ADD_PRESSED.getIcon(), languageInfo.getText("editor.add"), addButtonListener);
        deleteButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(),
            VbImage.IMAGE_REMOVE_PRESSED.getIcon(), languageInfo.getText("editor.delete"), deleteButtonListener);
        moveUpButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_MOVE_UP.getIcon(),
            VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), languageInfo.getText("editor.up"), moveUpButtonListener);
        moveDownButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_MOVE_DOWN.getIcon(),
            VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), languageInfo.getText("editor.down"), moveDownButtonListener);

        int maxButtonHeight = VbImage.IMAGE_ADD.getImage().getHeight();
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));

        // The trailing glue takes up the leftover width, which keeps the buttons packed to the
        // left.
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    /**
     * Wrapping the list panel in its own vertical box keeps its preferred-height rules separate
     * from this panel's layout.
     */
    private JPanel createListPanel()
    {
        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        conditionalValueListPanel = new ConditionalValueListPanel(conditionalActuator,
                                                                    conditionalDialog,
                                                                    popupMenu, languageInfo, parentFrame,
                                                                    touchViewControlStyleEditor,
                                                                    customConditionalFactory);
        listPanel.add(conditionalValueListPanel);

        return listPanel;
    }

    /**
     * Stores the adapters that the button listeners pass to the actuator, then rebinds the list to
     * the new control. Buttons pressed before the first load would hand null adapters to the
     * actuator.
     */
    void load(TouchViewControlAdapter touchViewControlAdapter, TouchViewAdapter touchViewAdapter,
              BasicEditor rootEditor)
    {
        this.touchViewControlAdapter = touchViewControlAdapter;
        this.touchViewAdapter = touchViewAdapter;

        // The fixed group box name "Value" is passed to every preview panel the list creates.
        conditionalValueListPanel.load("Value", touchViewControlAdapter, touchViewAdapter, textListControlActuator,
                                            imageResourceUserEditor, rootEditor);
    }

    /**
     * The actuator adds the value, and the new preview panel appears only when the control reports
     * the addition back to the list.
     */
    private class AddButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            textListControlActuator.addConditionalValue(touchViewControlAdapter, controlEditor, touchViewAdapter);
        }
    }

    private AddButtonListener addButtonListener = new AddButtonListener();

    /**
     * Does nothing when nothing is selected. Otherwise the actuator removes the selected value,
     * and the list drops its panel through the removal callback.
     */
    private class DeleteButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ConditionalTextListValue selectedConditionalValue = conditionalValueListPanel.getSelection();
            if (selectedConditionalValue != null)
            {
                textListControlActuator.removeConditionalValue(selectedConditionalValue, touchViewControlAdapter,
                                                                    controlEditor, touchViewAdapter);
            }
        }
    }

    private DeleteButtonListener deleteButtonListener = new DeleteButtonListener();

    /**
     * Passes the selection to the actuator as it is, including null, and leaves it to the actuator
     * to decide what moving means at the top of the list.
     */
    private class MoveUpButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ConditionalTextListValue selectedConditionalValue = conditionalValueListPanel.getSelection();
            textListControlActuator.moveUpConditionalValue(selectedConditionalValue, touchViewControlAdapter,
                                                            controlEditor, touchViewAdapter);
        }
    }

    private MoveUpButtonListener moveUpButtonListener = new MoveUpButtonListener();

    /**
     * Same as move up but toward the bottom, with the list reordering through the moved-down
     * callback.
     */
    private class MoveDownButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ConditionalTextListValue selectedConditionalValue = conditionalValueListPanel.getSelection();
            textListControlActuator.moveDownConditionalValue(selectedConditionalValue, touchViewControlAdapter,
                                                                controlEditor, touchViewAdapter);
        }
    }

    private MoveDownButtonListener moveDownButtonListener = new MoveDownButtonListener();

    public void save()
    {
        conditionalValueListPanel.save();
    }

    void updateConditionalValues()
    {
        conditionalValueListPanel.updateConditionalValues();
    }

    /**
     * Only sets each button's enabled state from the given flags; the caller decides which actions
     * are valid for the current selection.
     */
    public void enableButtons(boolean enableAdd, boolean enableDelete, boolean enableMoveUp,
                              boolean enableMoveDown)
    {
        addButton.setEnabled(enableAdd);
        deleteButton.setEnabled(enableDelete);
        moveUpButton.setEnabled(enableMoveUp);
        moveDownButton.setEnabled(enableMoveDown);
    }
}
