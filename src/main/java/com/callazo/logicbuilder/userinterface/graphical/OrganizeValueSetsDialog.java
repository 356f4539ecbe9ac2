/*
 * Shows a modal dialog that lists the working value set identifiers held by a ValueSetEditor and
 * lets the user add, remove and edit them. show() builds the Swing UI on the first call only,
 * applies the current language, fills the list from the editor, then blocks until the dialog is
 * hidden. The OK button, the Cancel button, Escape and the window close box all go through close.
 * close records whether OK was chosen and, on OK, asks the editor to save. Add and edit are
 * delegated to the editor, using one edit dialog that is created on first use and shared by both
 * actions.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrganizeValueSetsDialog
{
    /**
     * Key under which PreferencesAssistant saves and restores this dialog's window settings.
     */
    private final static String PREFS_ID = "value-set-dialog";
    private JDialog dialog;
    private JFrame parent;
    private JList list;
    private DefaultListModel model;
    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;
    private InternationalizationLord internationalizationLord;
    private ValueSetIdentifierLord valueSetIdentifierLord;
    private InternationalizedBuilderButton addButton;
    private InternationalizedBuilderButton removeButton;
    private InternationalizedBuilderButton editButton;
    private EditValueSetInditifierDialog editValueSetInditifierDialog;
    /**
     * Written only by close and returned by show, so it is true only when the dialog was closed
     * with OK.
     */
    private boolean changesMade = false;
    private ValueSetEditor valueSetEditor;

    public OrganizeValueSetsDialog(JFrame parent, InternationalizationLord internationalizationLord)
    {
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;

    }

    /**
     * changesMade is reset before showing, so a result left from an earlier session cannot leak
     * into this one.
     */
    public boolean show(ValueSetEditor valueSetEditor)
    {
        this.valueSetEditor = valueSetEditor;
        this.valueSetIdentifierLord = valueSetIdentifierLord;
        changesMade = false;
        // setupUI must run first, because languageInfoChanged returns early while dialog is null
        // and populateValueSets needs the model that getListPanel creates.
        setupUI(internationalizationLord.getCurrentApplicationLanguageInfo());
        languageInfoChanged(internationalizationLord.getCurrentApplicationLanguageInfo());
        populateValueSets();
        // The dialog is modal, so this call blocks until close hides it; only then is changesMade
        // read.
        dialog.setVisible(true);
        return changesMade;
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        // The UI is built once and reused on later show calls, which only refresh the language and
        // the list contents.
        if (dialog != null)
        {
            return;
        }
        // The true argument makes the dialog modal, which is what lets show wait for the user's
        // choice.
        dialog = new JDialog(parent, true);

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(getListPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(languageInfo), BorderLayout.SOUTH);
        mainPanel.add(getSidePanel(languageInfo), BorderLayout.EAST);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // This 300 by 400 size is only a fallback, because restoreSettings below may replace it
        // with saved settings.
        dialog.setSize(300, 400);

        dialog.setLocationRelativeTo(dialog.getParent());
        // Enter fires OK; this must come after getButtonPanel, since that method is what creates
        // okButton.
        dialog.getRootPane().setDefaultButton(okButton);

        // Escape cancels in the same way as the Cancel button.
        dialog.getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        PreferencesAssistant.restoreSettings(dialog, PREFS_ID, this.getClass());

        // DO_NOTHING_ON_CLOSE routes the close box through close(false), so window settings are
        // still saved and the dialog is hidden only there.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });
    }

    private Component getListPanel()
    {
        model = new DefaultListModel();
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Buttons are refreshed only once the selection has settled, which skips the
                // intermediate events fired while the selection is still changing.
                if (!e.getValueIsAdjusting())
                {
                    enableButtonsAppropriately();
                }
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click acts like the Edit button.
                if (e.getClickCount() == 2)
                {
                    editSelected();
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        return scrollPane;
    }

    private Component getButtonPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        }, languageInfo, 1);

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        }, languageInfo, 1);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // Glue on both sides centres the OK and Cancel buttons.
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component getSidePanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        addButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo,
                null, "add.png", null, "add_new_value-set", null)
        {
            public void actionPerformed(ActionEvent e)
            {
                add();
            }
        }, languageInfo, 2);
        removeButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo,
                null, "remove.png", null, "remove_value-set", null)
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        }, languageInfo, 2);
        editButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo,
                null, "edit.png", null, "edits_value-set_properties", null)
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelected();
            }
        }, languageInfo, 2);

        panel.add(addButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(15));
        panel.add(editButton);
        panel.add(Box.createVerticalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        return panel;
    }

    private void populateValueSets()
    {
        // Clearing the model also clears the selection, so the enable call at the end turns remove
        // and edit off until the user selects an item again.
        model.clear();

        for (int index = 0; index < valueSetEditor.getSize(); index++)
        {
            ValueSetEditor.WorkingValueSetIdentifier workingValueSetIdentifier = valueSetEditor.getValueSetIdentifier(index);
            model.addElement(workingValueSetIdentifier);
        }
        enableButtonsAppropriately();
    }

    /**
     * Can be called before show; it does nothing until the UI exists. It updates the title, the
     * list font and the OK and Cancel buttons.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (dialog == null)
        {
            return;
        }
        dialog.setTitle(languageInfo.getText("organize-valuesets-title"));
        list.setFont(languageInfo.getFont());
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
    }

    private void close(boolean save)
    {
        // Window settings are saved on every close, whether OK or cancel, but the editor is saved
        // only when save is true.
        changesMade = save;
        PreferencesAssistant.saveSettings(dialog, PREFS_ID, this.getClass());
        if (save)
        {
            valueSetEditor.save();
        }
        // Hiding the modal dialog is what lets the setVisible call in show return.
        dialog.setVisible(false);
    }

    private void add()
    {
        if (editValueSetInditifierDialog == null)
        {
            // The edit dialog is owned by this dialog and shared with editValueSet.
            editValueSetInditifierDialog = new EditValueSetInditifierDialog(dialog, internationalizationLord);
        }
        // The list is rebuilt only when the editor reports that a value set was added.
        if (valueSetEditor.addNewValueSet(editValueSetInditifierDialog, internationalizationLord.getCurrentApplicationLanguageInfo()))
        {
            populateValueSets();
        }
    }

    private void remove()
    {
        // With single selection this array holds at most one item; if nothing is selected, an
        // empty list is passed to the editor.
        Object[] selectedValues = list.getSelectedValues();
        List<ValueSetEditor.WorkingValueSetIdentifier> items = new ArrayList<ValueSetEditor.WorkingValueSetIdentifier>();
        items.addAll((List) Arrays.asList(selectedValues));
        valueSetEditor.remove(items);
        populateValueSets();
    }

    /**
     * Edits change the identifier in place, so the list is repainted instead of rebuilt; the
     * repaint runs whatever the result of the edit.
     */
    private void editSelected()
    {
        ValueSetEditor.WorkingValueSetIdentifier valueSetIdentifier = (ValueSetEditor.WorkingValueSetIdentifier) list.getSelectedValue();
        if (editValueSet(valueSetIdentifier))
        {
        }
        list.repaint();
    }

    /**
     * Returns false without opening a dialog when nothing is selected; otherwise it returns the
     * editor's result.
     */
    private boolean editValueSet(ValueSetEditor.WorkingValueSetIdentifier valueSetIdentifier)
    {
        if (valueSetIdentifier == null)
        {
            return false;
        }
        if (editValueSetInditifierDialog == null)
        {
            editValueSetInditifierDialog = new EditValueSetInditifierDialog(dialog, internationalizationLord);
        }
        return valueSetEditor.edit(valueSetIdentifier, internationalizationLord.getCurrentApplicationLanguageInfo(), editValueSetInditifierDialog);
    }


    /**
     * Remove is enabled only for a selected identifier that is not the default one, while Edit is
     * enabled for any selection. For example, selecting the default item enables Edit but disables
     * Remove, and with no selection both are disabled.
     */
    private void enableButtonsAppropriately()
    {
        ValueSetEditor.WorkingValueSetIdentifier workingValueSetIdentifier = (ValueSetEditor.WorkingValueSetIdentifier) list.getSelectedValue();
        if (workingValueSetIdentifier != null)
        {
            removeButton.setEnabled(!workingValueSetIdentifier.isDefault());
            editButton.setEnabled(true);
        }
        else
        {
            removeButton.setEnabled(false);
            editButton.setEnabled(false);
        }
    }
}
