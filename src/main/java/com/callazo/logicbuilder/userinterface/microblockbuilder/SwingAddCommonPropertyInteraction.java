/*
 * Shows a modal dialog that lets the user pick one common property from a supplied list, showing
 * each choice's description and preview as the selection changes. selectCommonPropertyToAdd fills
 * the combo box, blocks on the modal dialog, and then reads the saved flag that close sets. The OK
 * button sets that flag; Cancel and the window close button clear it. The same dialog is built
 * once in the constructor and reused on every call. Error reports and free-text prompts go through
 * JOptionPane dialogs owned by the same parent frame.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.CommonPropertyToAdd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class SwingAddCommonPropertyInteraction implements MicroblockDefinitionEditor.AddCommonPropertyInteraction
{
    private JFrame parent;
    private JDialog dialog;
    private JComboBox commonPropertyComboBox;
    private JTextArea descriptionTextArea;
    private JTextArea previewTextArea;
    /**
     * Records whether the dialog was closed through OK; it is cleared at the start of each
     * selection so a previous OK does not carry over.
     */
    private boolean saved = false;
    /**
     * Kept in a field so populateChoices can detach and reattach this exact listener instance
     * around repopulation.
     */
    private ActionListener commonPropertyComboBoxActionListener;

    public SwingAddCommonPropertyInteraction(final JFrame parent)
    {
        this.parent = parent;
        setupUI();
    }

    private void setupUI()
    {
        dialog = new JDialog(parent, "Add Common Property", true);
        final JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);
        // The window close button is not allowed to simply hide the dialog; the listener below
        // routes it through close(false), so closing the window counts as a cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

        dialog.setSize(600, 600);
        dialog.setLocationRelativeTo(dialog.getParent());

        panel.add(getCenterPanel(), BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private Component getCenterPanel()
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        commonPropertyComboBox = new JComboBox();
        descriptionTextArea = new JTextArea();
        previewTextArea = new JTextArea();

        descriptionTextArea.setEditable(false);
        previewTextArea.setEditable(false);

        MultilineLabel instructions = new MultilineLabel("This provides a quick way to add common LogicBuilder properties. This does NOT affect properties inside Core (underneath the core node). You'll have to edit mb.xml for that.\n\nThis also sets up the 'well known properties' as appropriate.");
        instructions.setAlignmentX(0.5f);

        final JScrollPane previewScrollPane = new JScrollPane(previewTextArea);
        previewScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        previewScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        final JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea);
        descriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        // The maximum width lets BoxLayout stretch both scroll panes across the panel; only the
        // heights of 300 and 100 set their proportions.
        descriptionScrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 300));
        previewScrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 100));

        panel.add(instructions);
        panel.add(Box.createVerticalStrut(30));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(commonPropertyComboBox, "Select a property to add:"));

        panel.add(Box.createVerticalStrut(10));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(descriptionScrollPane, "Description:"));

        panel.add(Box.createVerticalStrut(10));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(previewScrollPane, "Preview:"));

        panel.add(Box.createVerticalGlue());
        descriptionTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
        previewTextArea.setBorder(BorderFactory.createLoweredBevelBorder());

        // The listener is created here but only attached in populateChoices, so building the UI
        // never triggers updateFields.
        commonPropertyComboBoxActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateFields();
            }
        };

        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        previewTextArea.setLineWrap(true);
        previewTextArea.setWrapStyleWord(true);

        return panel;
    }

    private Component getButtonPanel()
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        final JButton okButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        final JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    private void close(final boolean save)
    {
        // Hiding the modal dialog lets the blocked setVisible(true) in selectCommonPropertyToAdd
        // return, and that method then reads this flag.
        saved = save;
        dialog.setVisible(false);
    }

    public CommonPropertyToAdd selectCommonPropertyToAdd(final List<CommonPropertyToAdd> propertyChoices)
    {
        // Starts as a cancel, so only an explicit OK yields a selection.
        saved = false;

        populateChoices(propertyChoices);

        dialog.setVisible(true); // this call will block until the dialog is closed

        // On cancel the result is null. On OK with an empty choice list, getSelectedItem is also
        // null, so the caller must handle null in both cases.
        return saved ? (CommonPropertyToAdd)commonPropertyComboBox.getSelectedItem() : null;
    }

    private void populateChoices(List<CommonPropertyToAdd> propertyChoices)
    {
        // Detaching the listener first keeps removeAllItems and each addItem from calling
        // updateFields once per change. Removing a listener that is not yet attached, as on the
        // first call, has no effect.
        commonPropertyComboBox.removeActionListener(commonPropertyComboBoxActionListener);
        commonPropertyComboBox.removeAllItems(); // so we can safely repopulate

        for (Iterator<CommonPropertyToAdd> iterator = propertyChoices.iterator(); iterator.hasNext();)
        {
            CommonPropertyToAdd commonPropertyToAdd = iterator.next();
            // The first item added to an empty combo box becomes selected, so a non-empty list
            // always opens with its first choice showing.
            commonPropertyComboBox.addItem(commonPropertyToAdd);
        }

        commonPropertyComboBox.addActionListener(commonPropertyComboBoxActionListener);
        // A single explicit refresh shows the text for the now-selected first item, or blank
        // fields when the list was empty.
        updateFields();
    }

    public String promptUserForInput(final String prompt)
    {
        final MultilineLabel label = new MultilineLabel();
        label.setText(prompt);
        // Wrapping the prompt in a MultilineLabel lets long prompts span several lines.
        // JOptionPane returns null when the user cancels.
        return JOptionPane.showInputDialog(parent, label);
    }

    public void reportError(final String error)
    {
        JOptionPane.showMessageDialog(parent, error, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void updateFields()
    {
        final CommonPropertyToAdd selectedItem = (CommonPropertyToAdd)commonPropertyComboBox.getSelectedItem();
        // A null selection happens only when the list is empty, and both text areas are then
        // cleared.
        if (selectedItem == null)
        {
            descriptionTextArea.setText("");
            previewTextArea.setText("");
        }
        else
        {
            descriptionTextArea.setText(selectedItem.getDescription());
            previewTextArea.setText(selectedItem.getPreview());

            // Resetting the caret scrolls long text back to its start; otherwise the view could
            // stay at the end of the newly set text.
            descriptionTextArea.setCaretPosition(0);
            previewTextArea.setCaretPosition(0);
        }
    }
}
