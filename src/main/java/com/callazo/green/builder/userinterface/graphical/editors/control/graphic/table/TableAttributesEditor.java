/*
 * Edits a table's background and border settings in a modal dialog that is built once in the
 * constructor and owned by the given dialog. show loads the table's current attributes into a
 * color editor and blocks until OK or Cancel. OK copies the background color, the border color,
 * thickness and style, and both use flags from the editor onto the table, then recalculates its
 * size; Cancel leaves the table unchanged. Both buttons dispose the dialog, which a later show can
 * display again.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableDeal;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow.ColorAttributesEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class TableAttributesEditor
{
    private JDialog theDialog;
    /**
     * Table given to the latest show; applyEdits writes the edited values back to it.
     */
    private TableDeal table;
    private LanguageInfo languageInfo;

	/**
	 * The dialog is built right away. colorAttributesEditor and dialogDimensions are declared
	 * below, but field initializers run before the constructor body, so setupUI can already use
	 * them.
	 */
	public TableAttributesEditor(JDialog owner, LanguageInfo languageInfo)
	{
		this.theDialog = owner;
        this.languageInfo = languageInfo;
		setupUI();
	}

    private ColorAttributesEditor colorAttributesEditor = new ColorAttributesEditor();
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JPanel editPanel;
    private JDialog editDialog;

    /**
     * The dialog gets this fixed 310 by 220 size instead of being packed.
     */
    Dimension dialogDimensions = new Dimension(310, 220);
    Point dialogLocation = null;

    private void setupUI()
    {
        editPanel = new JPanel();
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.Y_AXIS));

        editPanel.add(colorAttributesEditor.getColorTool(languageInfo, true));
        editPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        editPanel.add(createOkCancelHelpPanel());
        editPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        editDialog = new JDialog(theDialog, languageInfo.getText("table-attributes.name"),
            Dialog.ModalityType.APPLICATION_MODAL);
        editDialog.getContentPane().add(editPanel);

        editDialog.setSize(dialogDimensions);
        // dialogLocation is null at construction, so the dialog is placed relative to its owner.
        if (dialogLocation != null)
            editDialog.setLocation(dialogLocation);
        else
            editDialog.setLocationRelativeTo(theDialog);

    }

    private JPanel createOkCancelHelpPanel()
    {
        okButton = new JButton(languageInfo.getText("general.ok"));
        cancelButton = new JButton(languageInfo.getText("general.cancel"));
        helpButton = new JButton(languageInfo.getText("general.help"));

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                close(true);
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                close(false);
            }
        });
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

    public void show(TableDeal table)
    {
        this.table = table;
        // The editor is reloaded on each show, so reopening displays the table's current values,
        // not those of the last edit.
        colorAttributesEditor.load(table.getTableAttributes());
        editDialog.setVisible(true);
    }

    private void close(boolean applyChanges)
    {
        if (applyChanges)
            applyEdits();

        // Disposing ends the modal setVisible in show.
        editDialog.dispose();
    }

    private void applyEdits()
    {
        FlowControlAttributes colorAttributes = colorAttributesEditor.getCurrentAttributes();
        table.setTableBackgroundColor(colorAttributes.getBackgroundColor());
        table.setUseTableBackgroundColor(colorAttributes.getUseBackgroundColor());
        table.setTableBorder(colorAttributes.getBorderColor(), colorAttributes.getBorderThickness(),
            colorAttributes.getBorderStyle());
        table.setUseBorder(colorAttributes.getUseBorder());
        // The size is recalculated last, after every background and border value has been set.
        table.calculateSize();
    }

    private void getHelp()
    {
        // The help viewer is owned by the owner dialog, not by the attributes dialog.
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_23.toString(), theDialog);
    }
}
