/*
 * Modal dialog through which ValueSetEditor asks the user for a value set's name, description,
 * locale and metric flag. show copies the given ValueSetInfo into widgets built only on first use,
 * blocks while the modal dialog is visible, and returns whether OK closed it. close writes the
 * widget values back into that same ValueSetInfo for both OK and cancel, so callers must check the
 * returned flag before trusting the edits. Recently used names come from a small list that is
 * restored from and saved to user Preferences and offered in the editable name combo.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class EditValueSetInditifierDialog implements ValueSetEditor.ValueSetEditorInteraction {

    private ValueSetEditor.ValueSetInfo valueSetInfo;
    private LanguageInfo languageInfo;
    private JDialog dialog;
    private InternationalizedLabel nameLabel;
    private InternationalizedLabel descriptionLabel;
    private InternationalizedLabel localeLabel;
    private JComboBox nameComboBox;
    private JTextField descriptionField;
    private JComboBox localeComboBox;
    private InternationalizedCheckBox metricCheckBox;
    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;
    /**
     * Set only by close; show resets it to false before each display.
     */
    private boolean accepted = false;
    private ValueSetNameMRU valueSetNameMRU;
    private InternationalizationLord internationalizationLord;

    /**
     * The dialog is modal to the parent, so setVisible(true) in show blocks until close hides it.
     * The name list is built with a limit of 10 and restored from Preferences at once.
     */
    public EditValueSetInditifierDialog(JDialog parent, InternationalizationLord internationalizationLord) {
        this.internationalizationLord = internationalizationLord;
        dialog = new JDialog(parent, true);
        valueSetNameMRU = new ValueSetNameMRU(10);
    }

    public boolean getValueSetInfo(ValueSetEditor.ValueSetInfo valueSetInfo, LanguageInfo languageInfo) {
        return show(valueSetInfo, languageInfo);
    }

    /**
     * Fills the widgets from valueSetInfo, shows the dialog and returns accepted once the user
     * closes it.
     */
    public boolean show(ValueSetEditor.ValueSetInfo valueSetInfo, LanguageInfo languageInfo) {
        this.valueSetInfo = valueSetInfo;
        this.languageInfo = languageInfo;
        accepted = false;
        // Builds the widgets on the first call only; later calls reuse them, and
        // languageInfoChanged below applies the new language.
        setupUI(languageInfo);
        // The name combo is disabled when the caller does not allow the name to be changed.
        nameComboBox.setEnabled(valueSetInfo.canEditName);
        // This must run before setSelectedLocale, because it refills the locale combo that the
        // selection searches.
        languageInfoChanged(languageInfo);
        // Refilling selects the first recent name; the next line replaces that with the value
        // set's own name, which an editable combo accepts even when it is not in the list.
        valueSetNameMRU.populateComboBox(nameComboBox);
        nameComboBox.setSelectedItem(valueSetInfo.name);
        descriptionField.setText(valueSetInfo.description);
        metricCheckBox.setSelected(valueSetInfo.isMetric);
        // If no supported locale matches, the combo keeps its current selection, which after
        // refilling is its first entry.
        setSelectedLocale(valueSetInfo.locale);
        // Queued so it runs on the event thread once the modal dialog is showing, leaving the
        // whole name selected and focused for overtyping.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                nameComboBox.getEditor().selectAll();
                nameComboBox.requestFocus();
            }
        });
        dialog.setVisible(true);
        return accepted;
    }

    /**
     * Lays out the details panel above the buttons and wires Enter to OK, Escape to cancel, and
     * the window's close box to cancel.
     */
    private void setupUI(LanguageInfo languageInfo) {
        if (nameComboBox != null) {
            return;
        }
        JPanel mainPanel;
        mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.add(getDetailsPanel(languageInfo), BorderLayout.NORTH);
        mainPanel.add(getButtonPanel(languageInfo), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Packing sets the height to fit the content; the width is then forced back to 350.
        dialog.setSize(350, 600);
        dialog.pack();
        dialog.setSize(350, dialog.getSize().height);
        dialog.setLocationRelativeTo(dialog.getParent());
        // The window is not hidden by Swing itself on close; the listener below routes closing
        // through close(false), so values are still copied back.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        // Enter triggers the OK button, which closes with acceptance.
        dialog.getRootPane().setDefaultButton(okButton);

        // for escape key to do "cancel" behavior
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        };
        dialog.getRootPane().registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Stacks label-and-field pairs vertically with 2-unit gaps inside a pair and 10-unit gaps
     * between pairs, all aligned to the left.
     */
    private Component getDetailsPanel(LanguageInfo languageInfo) {
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        nameLabel = new InternationalizedLabel("value-set-name", languageInfo);
        descriptionLabel = new InternationalizedLabel("value-set-description", languageInfo);
        localeLabel = new InternationalizedLabel("Language", languageInfo);
        metricCheckBox = new InternationalizedCheckBox("value-set-is-metric", languageInfo);
        nameComboBox = new JComboBox();
        // Editable so the user can type a new name as well as pick a recent one.
        nameComboBox.setEditable(true);
        descriptionField = new JTextField();
        localeComboBox = new JComboBox();
        // Locales can only be picked from the supported list.
        localeComboBox.setEditable(false);
        panel.add(nameLabel);
        panel.add(Box.createVerticalStrut(2));
        panel.add(nameComboBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(descriptionLabel);
        panel.add(Box.createVerticalStrut(2));
        panel.add(descriptionField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(localeLabel);
        panel.add(Box.createVerticalStrut(2));
        panel.add(localeComboBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(metricCheckBox);
        panel.add(Box.createVerticalStrut(10));
        panel.add(Box.createVerticalGlue());
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        nameComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        localeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        localeComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        descriptionField.setAlignmentX(Component.LEFT_ALIGNMENT);
        descriptionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        metricCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Centers OK and Cancel in a row with a 5-unit gap between them; OK closes with acceptance and
     * Cancel without.
     */
    private Component getButtonPanel(LanguageInfo languageInfo) {
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new InternationalizedButton(
                new InternationalizedAbstractAction(languageInfo, "okButtonText") {
                    public void actionPerformed(ActionEvent e) {
                        close(true);
                    }
                }, languageInfo, 1);
        cancelButton = new InternationalizedButton(
                new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
                    public void actionPerformed(ActionEvent e) {
                        close(false);
                    }
                }, languageInfo, 1);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Re-applies text and fonts for the given language to every widget, then rebuilds the locale
     * list so its display names use that language.
     */
    private void languageInfoChanged(LanguageInfo languageInfo) {
        dialog.setTitle(languageInfo.getText("value-set-details-title"));
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
        nameComboBox.setFont(languageInfo.getFont());
        descriptionField.setFont(languageInfo.getFont());
        localeComboBox.setFont(languageInfo.getFont());
        nameLabel.languageInfoChanged(languageInfo);
        descriptionLabel.languageInfoChanged(languageInfo);
        localeLabel.languageInfoChanged(languageInfo);
        metricCheckBox.languageInfoChanged(languageInfo);
        populateLocales(languageInfo);
    }

    /**
     * Copies every widget value into valueSetInfo whether or not the user accepted, updates and
     * saves the name list, then hides the dialog, which lets show return.
     */
    private void close(boolean saveSettings) {
        accepted = saveSettings;
        // An editable combo with nothing entered can make getSelectedItem null, which gives an
        // empty name. The locale cast below needs a selected item.
        Object selectedName = nameComboBox.getSelectedItem();
        valueSetInfo.name = selectedName == null ? "" : selectedName.toString();
        valueSetInfo.description = descriptionField.getText();
        valueSetInfo.isMetric = metricCheckBox.isSelected();
        LocaleWrapper localeWrapper = (LocaleWrapper)localeComboBox.getSelectedItem();
        valueSetInfo.locale = localeWrapper.locale;
        // A name that was entered or picked goes into the MRU even on cancel.
        if (selectedName != null) {
            valueSetNameMRU.add(valueSetInfo.name);
        }
        // Saving happens on every close, including cancel.
        valueSetNameMRU.saveNameValueMRU();
        dialog.setVisible(false);
    }

    /**
     * Uses the language from the most recent show, so show must have been called first.
     */
    public void displayNonUniqueErrorMessage() {
        String message = languageInfo.getText("value-set-uniqueness-error");
        String title = languageInfo.getText("value-set-error-title");
        JOptionPane.showMessageDialog(dialog.getParent(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The caller's message is shown as given; only the title is localized.
     */
    public void reportErrorMessage(String errorMessage) {
        String title = languageInfo.getText("value-set-error-title");
        JOptionPane.showMessageDialog(dialog.getParent(), errorMessage, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Most-recently-used list of value set names, newest first, stored in the user Preferences
     * node for this package.
     */
    private class ValueSetNameMRU {
        private static final String NUMBER_OF_MRU_VALUE_SETS = "number-of-mru-value-sets";
        private static final String MRU_VALUE_SET_PREFIX = "mru-value-set-";
        private List<String> names = new ArrayList<String>();
        private int maximumSize;

        public ValueSetNameMRU(int maximumSize) {
            this.maximumSize = maximumSize;
            restoreNameValueMRU();
        }

        /**
         * Moves a name to the front without duplicates, then trims from the end until the list is
         * smaller than maximumSize. With a limit of 10, at most 9 names remain.
         */
        public void add(String name) {
            names.remove(name);
            names.add(0, name);
            while (names.size() >= maximumSize) {
                names.remove(names.size() - 1);
            }
        }

        /**
         * Writes the entries currently in the name combo's model, which show filled from this
         * list: a count key plus one key per entry, indexed from 0.
         */
        public void saveNameValueMRU() {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            prefs.putInt(NUMBER_OF_MRU_VALUE_SETS, nameComboBox.getModel().getSize());
            for (int index = 0; index < nameComboBox.getModel().getSize(); index++) {
                Object object = nameComboBox.getModel().getElementAt(index);
                prefs.put(MRU_VALUE_SET_PREFIX + index, object.toString());
            }
        }

        /**
         * Reads up to the stored count of names; an index whose key is missing is skipped, so the
         * list can be shorter than the count. With nothing stored the count is 0 and the list
         * stays empty.
         */
        private void restoreNameValueMRU() {
            names.clear();
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            int size = prefs.getInt(NUMBER_OF_MRU_VALUE_SETS, 0);
            for (int index=0; index<size; index++) {
                String value = prefs.get(MRU_VALUE_SET_PREFIX + index, null);
                if (value != null) {
                    names.add(value);
                }
            }
        }

        /**
         * Replaces all combo items with the names in list order.
         */
        public void populateComboBox(JComboBox comboBox) {
            comboBox.removeAllItems();
            Iterator<String> iterator = names.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                comboBox.addItem(name);
            }
        }
    }

    /**
     * Lists every locale the internationalization lord supports, each labeled in the language's
     * own locale.
     */
    private void populateLocales(LanguageInfo languageInfo) {
        localeComboBox.removeAllItems();
        Collection<Locale> supportedLocales = internationalizationLord.getSupportedLocales();
        Iterator<Locale> iterator = supportedLocales.iterator();
        while (iterator.hasNext()) {
            Locale supportedLocale = iterator.next();
            localeComboBox.addItem(new LocaleWrapper(supportedLocale, languageInfo.getLocale()));
        }
    }

    /**
     * Selects the first entry whose locale equals the given one; with no match or a null locale
     * the selection is unchanged.
     */
    private void setSelectedLocale(Locale selectedLocale) {
        for (int index=0; index<localeComboBox.getItemCount(); index++) {
            LocaleWrapper wrapper = (LocaleWrapper)localeComboBox.getItemAt(index);
            if (wrapper.locale.equals(selectedLocale)) {
                localeComboBox.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Combo item pairing a Locale with its display name, computed once in the user's locale; for
     * example German shows as "German" to an English user.
     */
    private class LocaleWrapper {
        Locale locale;
        String toString;

        public LocaleWrapper(Locale locale, Locale userLocale) {
            this.locale = locale;
            this.toString = locale.getDisplayName(userLocale);
        }

        public String toString() {
            return toString;
        }
    }
}
