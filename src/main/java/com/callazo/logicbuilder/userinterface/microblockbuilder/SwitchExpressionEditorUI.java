/*
 * Runs a modal dialog for editing a switch expression held by a SwitchExpressionEditor: a path
 * field, an attribute field and a list of cases that can be added, removed or edited through a
 * separate case dialog. While the dialog is open this object is registered as an observer of the
 * editor, and the list and fields are redrawn only from its callbacks and from show. Case changes
 * go to the editor straight away. The path and attribute texts are written back only when OK is
 * pressed. show blocks until close hides the dialog, then returns the generated expression on OK
 * or null on Cancel.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SwitchExpressionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SwitchExpressionEditor.Case;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SwitchExpressionEditorUI implements SwitchExpressionEditor.Observer
{
    /**
     * Modal, so setVisible(true) in show does not return until close hides it again.
     */
    private JDialog dialog;
    private JTextField pathField;
    private JTextField attributeField;
    /**
     * Holds the editor's Case objects directly, so selected values can be passed back to the
     * editor as they are.
     */
    private JList list;
    private DefaultListModel model;
    private SwitchExpressionEditor switchExpressionEditor;
    /**
     * Set by close and read by show once the dialog returns; reset on every show so an earlier OK
     * does not carry over.
     */
    private boolean saveChanges = false;

    public SwitchExpressionEditorUI(JFrame parent, LanguageInfo languageInfo)
    {
        dialog = new JDialog(parent, true);
        setupUI(languageInfo);
    }

    public SwitchExpression show(SwitchExpressionEditor switchExpressionEditor)
    {
        this.switchExpressionEditor = switchExpressionEditor;
        // The observer is added before the first fill, so changes the editor reports from now on
        // keep the list and fields in step with it.
        saveChanges = false;
        switchExpressionEditor.addObserver(this, true);
        populateCases();
        populatePath();
        dialog.setVisible(true);
        // On Cancel or window close this returns null, but case additions, removals and edits made
        // through the editor during the dialog are not undone here.
        return saveChanges ? switchExpressionEditor.generateSwitchExpression() : null;
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);


        // Closing from the title bar would otherwise hide the dialog without going through close,
        // and the observer would stay registered on the editor.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });


        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(dialog.getParent());


        mainPanel.add(getCenterPanel(languageInfo), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private Component getCenterPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        pathField = new JTextField();
        attributeField = new JTextField();
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(pathField, "Path:"));
        panel.add(Box.createVerticalStrut(5));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(attributeField, "Attribute:"));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getListPanel(languageInfo));
        return panel;
    }

    private Component getListPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel(new BorderLayout());
        model = new DefaultListModel();
        list = new JList(model);
        list.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    edit();
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(getActionButtonPanel(languageInfo), BorderLayout.NORTH);
        return panel;
    }

    private Component getActionButtonPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        BuilderButton addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("add.png")){
            public void actionPerformed(ActionEvent e)
            {
                add();
            }
        });

        BuilderButton removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("remove.png")){
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });

        BuilderButton editButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png")){
            public void actionPerformed(ActionEvent e)
            {
                edit();
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        panel.add(editButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(addButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(removeButton);

        return panel;
    }

    private Component getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JButton okButton = new JButton(new AbstractAction("OK"){
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction("Cancel"){
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Runs for every way out of the dialog (OK, Cancel, window close). Writing path and attribute
     * before hiding ensures generateSwitchExpression in show sees the typed text. Removing the
     * observer stops later editor changes from touching this dialog.
     */
    private void close(boolean saveChanges)
    {
        this.saveChanges = saveChanges;
        if (saveChanges)
        {
            switchExpressionEditor.setPathAndAttribute(pathField.getText(), attributeField.getText());
        }

        dialog.setVisible(false);
        switchExpressionEditor.removeObserver(this);
    }

    /**
     * The editor creates the case first so the case dialog can edit a real object. If that dialog
     * is not confirmed (show returns false), the new case is taken out again, so cancelling an add
     * leaves no empty case behind.
     */
    private void add()
    {
        Case newCase = switchExpressionEditor.addNewCase();
        if (!edit(newCase))
        {
            switchExpressionEditor.removeCase(newCase);
        }
    }

    private void remove()
    {
        // The model is not changed here; the list only redraws if the editor reports the removal
        // through casesUpdated.
        Object[] selectedValues = list.getSelectedValues();
        if (selectedValues == null) return;
        List selectedValuesList = Arrays.asList(selectedValues);
        switchExpressionEditor.removeCases(selectedValuesList);
    }

    private void edit()
    {
        Case singleCase = (Case) list.getSelectedValue();
        edit(singleCase);
    }

    /**
     * Returns false for no selection, so add treats a missing case like a cancelled edit.
     */
    private boolean edit(Case singleCase)
    {
        if (singleCase == null) return false;
        // A new case dialog is built on every call, owned by this dialog.
        SwitchCaseEditorUI caseEditor = new SwitchCaseEditorUI(dialog);
        return caseEditor.show(singleCase);
    }

    private void populateCases()
    {
        // Rebuilds the whole list in the editor's iteration order; the selection is not kept
        // across a refill.
        model.clear();
        Iterator iterator = switchExpressionEditor.getCases().iterator();
        while (iterator.hasNext())
        {
            Case singleCase = (Case) iterator.next();
            model.addElement(singleCase);
        }
    }

    private void populatePath()
    {
        pathField.setText(switchExpressionEditor.getPath());
        attributeField.setText(switchExpressionEditor.getAttribute());
    }


    public void casesUpdated(SwitchExpressionEditor switchExpressionEditor)
    {
        populateCases();
    }

    public void pathUpdated(SwitchExpressionEditor switchExpressionEditor)
    {
        populatePath();
    }
}
