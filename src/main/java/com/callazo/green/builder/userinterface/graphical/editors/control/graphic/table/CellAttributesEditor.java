/*
 * Edits the display attributes of one or more table cells in a modal dialog. show fills a shared
 * attributes editor with a copy of the first cell's attributes, then blocks until OK or Cancel
 * calls completeEdit. On OK, completeEdit writes the editor's current attributes to every cell in
 * the list; in both cases it disposes the dialog. The panel holding the editor and the buttons is
 * built once in the constructor and reused by each show, while a new dialog is created for every
 * show.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow.FlowControlAttributesEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class CellAttributesEditor
{
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private FlowControlEditActuator flowControlEditActuator;
    private FlowControlAttributesEditor flowControlAttributesEditor;
    private FlowControlAttributes flowControlAttributes;
    private JPanel editPanel;
    private JDialog editDialog;
    /**
     * Cells under edit, set by show. When editing ends this becomes an empty list, so a later
     * completeEdit(true) writes to no cell.
     */
    private List<FlowControl> cells;
    private View view;
    private LanguageInfo languageLookup;

    public CellAttributesEditor(FlowControlEditActuator flowControlEditActuator,
                                LanguageInfo languageLookup)
    {
        this.languageLookup = languageLookup;
        // languageLookup is assigned before init because init and createOkCancelHelpPanel read it
        // for the button labels.
        init(flowControlEditActuator);
    }

    private void init(FlowControlEditActuator flowControlEditActuator)
    {
        editPanel = new JPanel();
        this.flowControlEditActuator = flowControlEditActuator;
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.Y_AXIS));
        flowControlAttributesEditor = new FlowControlAttributesEditor
            (languageLookup, FlowControl.getSupportedWrappings());
        editPanel.add(flowControlAttributesEditor);
        editPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        editPanel.add(createOkCancelHelpPanel());
        editPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        // The glue takes up extra height so the editor and the buttons stay packed at the top.
        editPanel.add(Box.createVerticalGlue());
    }

    private JPanel createOkCancelHelpPanel()
    {
        okButton = new JButton(languageLookup.getText("cell-attributes.ok.name"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                completeEdit(true);
            }
        });
        cancelButton = new JButton(languageLookup.getText("cell-attributes.cancel.name"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                completeEdit(false);
            }
        });
        helpButton = new JButton(languageLookup.getText("cell-attributes.help.name"));
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                getHelp();
            }
        });

        JPanel okCancelHelpPanel = new JPanel();
        okCancelHelpPanel.setLayout(new BoxLayout(okCancelHelpPanel, BoxLayout.X_AXIS));
        okCancelHelpPanel.add(Box.createHorizontalGlue());
        okCancelHelpPanel.add(okButton);
        okCancelHelpPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        okCancelHelpPanel.add(cancelButton);
        okCancelHelpPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        okCancelHelpPanel.add(helpButton);
        okCancelHelpPanel.add(Box.createHorizontalGlue());
        return okCancelHelpPanel;
    }

    /**
     * An empty list returns without opening a dialog. Only cell 0's attributes are loaded, so when
     * the cells differ the dialog starts from the first cell's values, and OK gives every cell the
     * edited values.
     */
    public void show(List<FlowControl> cells, View view, Window dialogOwner)
    {
        if (cells.isEmpty()) return;

        this.cells = cells;
        load(cells.get(0).getAttributes(), view);
        editDialog = new JDialog(dialogOwner, languageLookup.getText("cell-attributes.name"),
            Dialog.ModalityType.APPLICATION_MODAL);
        // The same panel can go into each new dialog because Swing removes a component from its
        // old container when it is added to another.
        editDialog.getContentPane().add(editPanel);
        editDialog.pack();
        // The dialog is application-modal, so this call returns only after completeEdit has
        // disposed it.
        editDialog.setVisible(true);
    }

    /**
     * Returns true in every case and stores the view without using it here. The editor works on
     * the copy, so Cancel needs no rollback of the original attributes.
     */
    public boolean load(FlowControlAttributes cellAttributes, View view)
    {
        this.view = view;
        // make a copy so we don't have to undo changes if cancel button is pressed
        flowControlAttributes = cellAttributes.copy();
        flowControlAttributesEditor.load(flowControlAttributes);
        return true;
    }

    public void completeEdit(boolean applyChanges)
    {
        if (applyChanges)
        {
            for (FlowControl cell : cells)
                cell.setAttributes(flowControlAttributesEditor.getCurrentAttributes());
        }
        // Disposing ends the modal setVisible call in show, which then returns to its caller.
        editDialog.dispose();
        cells = new ArrayList<>();
    }

    private void getHelp()
    {
        // Opens the help page for this dialog, owned by the edit dialog so it appears above it.
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_27.toString(), editDialog);
    }
}
