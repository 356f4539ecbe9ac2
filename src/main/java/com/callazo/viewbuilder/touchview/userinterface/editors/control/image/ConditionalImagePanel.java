/*
 * Builds the editing panel for an image list control's conditional images: a row of add, delete,
 * move-up and move-down icon buttons above a ConditionalImageListPanel that shows the entries. The
 * constructor fixes the editor, image editor and actuator. load supplies the control and view
 * adapters later, and the button listeners read those adapters when they fire, so load must have
 * run before any button acts. Each button passes the list panel's current selection (or, for add,
 * a newly edited ConditionalImage) to the ImageListControlActuator together with the control
 * adapter, this panel's editor and the view adapter. enableButtons lets the owner switch each
 * button on or off separately.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ConditionalImage;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ConditionalImagePanel extends JPanel
{
    /**
     * Kept as fields so enableButtons can toggle them after construction.
     */
    private JButton addButton, deleteButton, moveUpButton, moveDownButton;
    private ConditionalImageListPanel conditionalImageListPanel;

    private ImageResourceUserEditor imageResourceUserEditor;
    private ImageListControlActuator imageListControlActuator;
    /**
     * Set by load, not the constructor, so these stay null until load runs; every button listener
     * reads them.
     */
    private TouchViewControlAdapter touchViewControlAdapter;
    private TouchViewAdapter touchViewAdapter;
    /**
     * Passed with each actuator call, alongside the two adapters.
     */
    private TouchViewImageListControlEditor controlEditor;

    ConditionalImagePanel(TouchViewImageListControlEditor controlEditor, ImageResourceUserEditor imageResourceUserEditor, ImageListControlActuator imageListControlActuator, LanguageInfo languageInfo, ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, CustomConditionalFactory customConditionalFactory)
    {
        this.controlEditor = controlEditor;
        this.imageResourceUserEditor = imageResourceUserEditor;
        this.imageListControlActuator = imageListControlActuator;
        // Field initializers run before this constructor body, so the listener fields declared
        // further down are already set when init hands them to the buttons.
        init(languageInfo, conditionalActuator, conditionalDialog, customConditionalFactory);
    }

    private void init(LanguageInfo languageInfo, ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, CustomConditionalFactory customConditionalFactory)
    {
        // Stacks the button row, a 5-pixel gap and the list vertically inside a 5-pixel empty
        // margin.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(createButtonPanel(languageInfo));
        add(Box.createVerticalStrut(5));
        add(createListPanel(conditionalActuator, conditionalDialog, customConditionalFactory));
    }

    private JPanel createButtonPanel(LanguageInfo languageInfo)
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        
        // Each button gets a normal and a pressed icon, a localized text from languageInfo, and
        // its listener field.
        addButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), languageInfo.getText("editor.add"), addButtonListener);
        deleteButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), languageInfo.getText("editor.delete"), deleteButtonListener);
        moveUpButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_MOVE_UP.getIcon(), VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), languageInfo.getText("editor.up"), moveUpButtonListener);
        moveDownButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_MOVE_DOWN.getIcon(), VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), languageInfo.getText("editor.down"), moveDownButtonListener);
        
        // The row height comes from the add icon alone. The preferred width is 240 and the maximum
        // width is unbounded, so the vertical BoxLayout can stretch the row sideways but keeps it
        // at exactly that height.
        int maxButtonHeight = VbImage.IMAGE_ADD.getImage().getHeight();
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));

        // Trailing glue takes up spare width, so the buttons stay packed at the left.
        buttonPanel.add(Box.createHorizontalGlue());
        
        return buttonPanel;
    }

    private JPanel createListPanel(ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, CustomConditionalFactory customConditionalFactory) 
    {
        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        
        // Kept in a field because load, the delete and move listeners, and updateConditionalValues
        // all go through it.
        conditionalImageListPanel = new ConditionalImageListPanel(conditionalActuator, conditionalDialog, customConditionalFactory);
        listPanel.add(conditionalImageListPanel);
        
        return listPanel;
    }

    void load(TouchViewControlAdapter touchViewControlAdapter, TouchViewAdapter touchViewAdapter, BasicEditor rootEditor) 
    {
        this.touchViewControlAdapter = touchViewControlAdapter;
        this.touchViewAdapter = touchViewAdapter;
        // Hands the list panel the label text "Image:" along with the actuator, the image editor
        // and the root editor received here.
        conditionalImageListPanel.load(touchViewControlAdapter, touchViewAdapter, "Image:", imageListControlActuator, imageResourceUserEditor, rootEditor);
    }

    /**
     * Creates an empty ConditionalImage and opens the image editor on it. The entry is added
     * through the actuator only when the editor returns a non-null ImageResource; a null result
     * leaves the list unchanged.
     */
    private class AddButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ConditionalImage selectedConditionalImage = new ConditionalImage();
            ImageResource imageResource = imageResourceUserEditor.editNewImageResourceUser(selectedConditionalImage, false);
            
            if (imageResource != null)
                imageListControlActuator.addConditionalImage(selectedConditionalImage, touchViewControlAdapter, controlEditor, touchViewAdapter);
        }
    }
    private AddButtonListener addButtonListener = new AddButtonListener();

    /**
     * Removes the list's selected entry; when getSelection returns null the click does nothing.
     */
    private class DeleteButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ConditionalImage selectedConditionalImage = conditionalImageListPanel.getSelection();
            if (selectedConditionalImage != null)
              imageListControlActuator.removeConditionalImage(selectedConditionalImage, touchViewControlAdapter, controlEditor, touchViewAdapter);
        }
    }
    private DeleteButtonListener deleteButtonListener = new DeleteButtonListener();

    /**
     * Passes the list's current selection, whatever it is, to the actuator's move-up call.
     */
    private class MoveUpButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
          ConditionalImage selectedConditionalImage = conditionalImageListPanel.getSelection();
          imageListControlActuator.moveUpConditionalImage(selectedConditionalImage, touchViewControlAdapter, controlEditor, touchViewAdapter);
        }
    }
    private MoveUpButtonListener moveUpButtonListener = new MoveUpButtonListener();

    /**
     * Same as move-up, but calls the actuator's move-down operation.
     */
    private class MoveDownButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
          ConditionalImage selectedConditionalImage = conditionalImageListPanel.getSelection();
          imageListControlActuator.moveDownConditionalImage(selectedConditionalImage, touchViewControlAdapter, controlEditor, touchViewAdapter);
        } 
    }
    private MoveDownButtonListener moveDownButtonListener = new MoveDownButtonListener();

    /**
     * Forwards to the list panel, which owns the entries.
     */
    void updateConditionalValues()
    {
        conditionalImageListPanel.updateConditionalValues();
    }

    /**
     * Sets each button's enabled state on its own. Nothing here works the flags out from the
     * selection, so the caller must supply all four.
     */
    public void enableButtons(boolean enableAdd, boolean enableDelete, boolean enableMoveUp, boolean enableMoveDown) 
    {
        addButton.setEnabled(enableAdd);
        deleteButton.setEnabled(enableDelete);
        moveUpButton.setEnabled(enableMoveUp);
        moveDownButton.setEnabled(enableMoveDown);
    }
}
