/*
 * Shows a modal dialog that asks for a display-name key, offering the text resources of a
 * ResourceDefinitionEditor in an editable combo box that autocompletes as the user types.
 * promptForNewDisplayNameKey clears the result, builds or refreshes the dialog, fills in the
 * current value and then blocks in setVisible until close hides the dialog. close writes the
 * chosen key into selectedResourceKey, which the prompt then returns; on cancel it stays null. The
 * autofill agent, the text listener and the checkbox all feed enableOkButtonAppropriately, which
 * decides whether OK may be used, and close checks the same rule again before accepting. Window
 * size and position are restored and saved under PREF_ID.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.resources.TextResource;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.RenameInteraction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.CompilerTabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RenameInteractionUI implements RenameInteraction
{
    /**
     * Result of the current prompt: written by close(true) and read once the modal dialog returns,
     * null meaning cancelled or nothing usable selected.
     */
    private String selectedResourceKey;
    private JFrame parent;
    private JDialog dialog;
    private JLabel messageLabel;
    /**
     * Holds TextResource items from the resource editor, but the selected item can also be a plain
     * String when an old value matches no resource.
     */
    private JComboBox resourceCombo;
    private JLabel resourceKeyLabel;
    private JCheckBox forceResourceKeyCheckBox;
    /**
     * Preference key under which PreferencesAssistant restores and saves this dialog's window
     * settings.
     */
    public static final String PREF_ID = "rename-dialog";
    private JButton okButton;

    public RenameInteractionUI(JFrame parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
    }

    @Override
    public String promptForNewDisplayNameKey(String messageToDisplay, String oldDisplayNameKey, ResourceDefinitionEditor resourceEditor)
    {
        // Reset before showing so that a cancelled prompt returns null rather than the key left
        // over from an earlier prompt.
        selectedResourceKey = null;
        setupUI(resourceEditor);
        initializeValues(messageToDisplay, oldDisplayNameKey, resourceEditor);
        Utility.centerOnParent(parent, dialog);
        // The dialog is modal, so this call blocks until close hides it; only then is
        // selectedResourceKey final.
        dialog.setVisible(true);
        return selectedResourceKey;
    }

    private void initializeValues(String messageToDisplay, String oldValue, ResourceDefinitionEditor resourceEditor)
    {
        messageLabel.setText(messageToDisplay);
        // Relies on the combo's editor component being a JTextField; the same component is fetched
        // again in the other methods that read or set the typed text.
        final JTextField comboEditor = (JTextField) resourceCombo.getEditor().getEditorComponent();
        if (oldValue != null)
        {
            // An old value that is a known key shows that resource's text with its key; any other
            // old value is shown and selected as raw text with no key.
            TextResource textResource = resourceEditor.getResourceFromKey(oldValue);
            if (textResource != null)
            {
                // Item exists as resource; select it
                resourceCombo.setSelectedItem(textResource);
                resourceKeyLabel.setText(textResource.getKey());
                comboEditor.setText(textResource.getText());
                comboEditor.setCaretPosition(textResource.getText().length());
            }
            else
            {
                // Default value does not point to a resource; use as is
                resourceCombo.setSelectedItem(oldValue);
                resourceKeyLabel.setText("");
                comboEditor.setText(oldValue);
                comboEditor.setCaretPosition(oldValue.length());
            }
            // The caret was placed at the end, so moving it to 0 selects the whole text; for
            // "Start" the selection runs from 5 back to 0.
            comboEditor.moveCaretPosition(0);
        }
        else
        {
            resourceKeyLabel.setText("");
            comboEditor.setText("");
        }
        // Cleared on every prompt because the dialog and its checkbox are reused.
        forceResourceKeyCheckBox.setSelected(false);

        // Text may not be accessible immediately after being set, so call later
        // to allow text set above to be processed
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                comboEditor.selectAll();
                comboEditor.requestFocus();
            }
        });
    }

    private void setupUI(ResourceDefinitionEditor resourceEditor)
    {
        // The dialog is built once. Later prompts reuse it, and the combo items are reloaded from
        // resourceEditor each time.
        if (dialog != null)
        {
            // Only the model is replaced, so a reused dialog lists the editor's current resources
            // while keeping its listeners and layout.
            resourceCombo.setModel(new DefaultComboBoxModel(resourceEditor.list().toArray()));
            return;
        }

        // The true flag makes the dialog modal, which is what lets promptForNewDisplayNameKey wait
        // on setVisible.
        dialog = new JDialog(parent, true);
        dialog.setTitle("Set Text");

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(createMessagePanel(resourceEditor), BorderLayout.NORTH);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        dialog.setSize(400, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Runs after the default size and centering, so saved settings override those defaults
        // whenever they exist.
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, ((Object) this).getClass());
    }

    private JPanel createMessagePanel(ResourceDefinitionEditor resourceEditor)
    {
        resourceCombo = new JComboBox(resourceEditor.list().toArray());
        // Set up editor autofill
        new MyAutoComboAgent(resourceCombo, false, new AutoComboAgentInteraction()
        {
            @Override
            public void matchFound(TextResource matchedTextResource)
            {
                resourceKeyLabel.setText(matchedTextResource.getKey());
                okButton.setEnabled(true);
            }

            @Override
            public void matchNotFound(String typedText)
            {
                resourceKeyLabel.setText("");
                // With no match, OK is allowed only for empty text or when the checkbox says to
                // use the text directly as a key.
                okButton.setEnabled(typedText.length() == 0 || forceResourceKeyCheckBox.isSelected());
            }
        });
        // Set up editor.
        resourceCombo.setEditable(true);
        resourceCombo.setRenderer(new ListCellToolTipRenderer());

        messageLabel = new JLabel();
        JPanel headerPanel = new JPanel();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(messageLabel);
        headerPanel.add(Box.createHorizontalGlue());
        resourceKeyLabel = new JLabel();
        JButton copyToClipboardButton = new JButton(new AbstractAction("Copy to Clipboard")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Copies whatever key is currently shown, which is the empty string when the text
                // matched no resource.
                String str = resourceKeyLabel.getText();
                StringSelection selection = new StringSelection(str);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, null);
            }
        });
        final JPanel resourceKeyPanel = new JPanel();
        resourceKeyPanel.setLayout(new BoxLayout(resourceKeyPanel, BoxLayout.X_AXIS));        
        resourceKeyPanel.add(new JLabel("Resource Key:"));
        resourceKeyPanel.add(Box.createHorizontalStrut(5));
        resourceKeyPanel.add(resourceKeyLabel);
        resourceKeyPanel.add(Box.createHorizontalGlue());
        resourceKeyPanel.add(copyToClipboardButton);

        this.forceResourceKeyCheckBox =
                new JCheckBox(new AbstractAction(
                        "Key not been defined in language pack yet (uses text directly as key)")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Ticking or clearing the box changes whether unmatched text is accepted, so the
                // OK state is worked out again.
                enableOkButtonAppropriately();
            }
        }
                )
                ;
        panel.add(headerPanel);
        panel.add(Box.createVerticalStrut(5));
        panel.add(resourceCombo);
        panel.add(Box.createVerticalStrut(10));
        panel.add(resourceKeyPanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(CompilerTabPane.getLeftJustifiedComponent(forceResourceKeyCheckBox));

        final JTextField comboEditor = (JTextField) resourceCombo.getEditor().getEditorComponent();
        // Enter accepts and Escape cancels; accepting still goes through the check in close, so
        // Enter on unacceptable text leaves the dialog open.
        comboEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    close(true);
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    close(false);
                }
            }
        });
        // Every edit of the text, including the text the autofill agent writes itself,
        // re-evaluates the OK button.
        comboEditor.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                enableOkButtonAppropriately();
            }

            public void removeUpdate(DocumentEvent e)
            {
                enableOkButtonAppropriately();
            }

            public void changedUpdate(DocumentEvent e)
            {
                enableOkButtonAppropriately();
            }
        });
        return panel;
    }

    /**
     * Callback through which the autofill agent reports whether the editor text matched a combo
     * item.
     */
    public interface AutoComboAgentInteraction
    {
        void matchFound(TextResource matchedTextResource);

        void matchNotFound(String typedText);
    }

    /**
     * Autocompletes the combo editor on key release: a printable key selects the first item whose
     * text starts with the typed text, and any other key looks for an item equal to the whole
     * text.
     */
    public class MyAutoComboAgent extends KeyAdapter
    {
        private JComboBox comboBox;
        private boolean isCaseSenstive;
        private AutoComboAgentInteraction interaction;
        private JTextField editor;

        public MyAutoComboAgent(JComboBox comboBox, AutoComboAgentInteraction interaction)
        {
            this(comboBox, true, interaction);
        }

        public MyAutoComboAgent(JComboBox comboBox, boolean isCaseSenstive, AutoComboAgentInteraction interaction)
        {
            this.comboBox = comboBox;
            this.isCaseSenstive = isCaseSenstive;
            this.interaction = interaction;
            this.editor = (JTextField) comboBox.getEditor().getEditorComponent();
            editor.addKeyListener(this);
        }

        public void keyReleased(KeyEvent e)
        {
            char c = e.getKeyChar();
            // CHAR_UNDEFINED and control characters such as Backspace or Enter are not typing, so
            // they take the exact-match path instead of the prefix search.
            if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c))
            {
                String text = editor.getText();
                // An empty field after a printable key returns without calling the interaction at
                // all.
                if (text.length() == 0) return;
                // When case-insensitive, both the typed text and each item text are lowercased
                // before comparing.
                if (!isCaseSenstive) text = text.toLowerCase();
                boolean matchFound = false;
                // The loop stops at the first prefix match, so item order decides which resource
                // wins when several share a prefix.
                for (int index = 0; (index < comboBox.getItemCount()) && (!matchFound); index++)
                {
                    Object item = comboBox.getItemAt(index);
                    String itemText = item.toString();
                    if (!isCaseSenstive) itemText = itemText.toLowerCase();
                    if (itemText.startsWith(text))
                    {
                        // Typing "sta" in front of the item "Start" leaves the caret at 3; the
                        // text becomes "Start", the caret goes to 5 and is moved back to 3, so
                        // "rt" is selected and the next keystroke replaces it.
                        int pos = editor.getCaretPosition();
                        comboBox.setSelectedItem(item);
                        String newValue = item.toString();
                        editor.setText(newValue);
                        editor.setCaretPosition(newValue.length());
                        editor.moveCaretPosition(pos);
                        matchFound = true;
                        // Assumes every item in the combo is a TextResource, as the list from the
                        // resource editor provides.
                        interaction.matchFound((TextResource) item);
                    }
                }
                if (!matchFound)
                {
                    // When matching ignores case, the text passed here is the lowercased form.
                    interaction.matchNotFound(text);
                }
            }
            else
            {
                selectExactMatch();
            }
        }

        /**
         * Unlike the prefix search, empty text here is reported as no match, so the OK state is
         * recomputed when the field is cleared with Backspace or Delete.
         */
        private void selectExactMatch()
        {
            String text = editor.getText();
            if (text.length() == 0)
            {
                interaction.matchNotFound(text);
                return;
            }
            if (!isCaseSenstive) text = text.toLowerCase();
            boolean matchFound = false;
            for (int index = 0; (index < comboBox.getItemCount()) && (!matchFound); index++)
            {
                Object item = comboBox.getItemAt(index);
                String itemText = item.toString();
                if (!isCaseSenstive) itemText = itemText.toLowerCase();
                if (itemText.equals(text))
                {
                    comboBox.setSelectedItem(item);
                    String newValue = item.toString();
                    // Rewrites the field with the item's own casing; no caret handling is needed
                    // because the whole text already matched.
                    editor.setText(newValue);
                    matchFound = true;
                    interaction.matchFound((TextResource) item);
                }
            }
            if (!matchFound)
            {
                interaction.matchNotFound(text);
            }
        }
    }

    private Component getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // OK and Cancel both end in close, the same as Enter and Escape in the editor.
        okButton = new JButton(new AbstractAction("OK")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            @Override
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

    private void close(boolean save)
    {
        // Accepting is refused while the OK rule fails, leaving the dialog visible; cancelling
        // always goes ahead.
        if (!enableOkButtonAppropriately() && save)
        {
            return;
        }
        // Window settings are saved before hiding, on both accept and cancel.
        PreferencesAssistant.saveSettings(dialog, PREF_ID, ((Object) this).getClass());
        dialog.setVisible(false);
        if (!save) return;
        // A TextResource gives its key, a String is used directly as the key, and anything else
        // leaves the result null.
        selectedResourceKey = null;
        Object resource = resourceCombo.getSelectedItem();
        if (resource instanceof TextResource)
        {
            TextResource textResource = (TextResource) resource;
            selectedResourceKey = textResource.getKey();
        }
        else if (resource instanceof String)
        {
            selectedResourceKey = (String) resource;
        }
    }

    /**
     * Decides and applies the OK state: empty text is allowed; otherwise an item must be selected
     * and either the checkbox is ticked or the item is a TextResource whose text equals the field
     * exactly, so a selected "Start" with "Star" typed disables OK. Returns the state so close can
     * apply the same rule.
     */
    private boolean enableOkButtonAppropriately()
    {
        boolean isEnabled = false;
        JTextField comboEditor = (JTextField) resourceCombo.getEditor().getEditorComponent();
        String text = comboEditor.getText();
        Object selectedItem = resourceCombo.getSelectedItem();
        if (text.equals(""))
        {
            isEnabled = true;
        }
        else
        {
            if (selectedItem != null)
            {
                if (forceResourceKeyCheckBox.isSelected())
                {
                    isEnabled = true;
                }
                else if (selectedItem instanceof TextResource)
                {
                    isEnabled = text.equals(((TextResource) selectedItem).getText());
                }
            }
        }
        okButton.setEnabled(isEnabled);
        return isEnabled;
    }
}
