/*
 * Provides a preferences tab where the user picks which choices stay visible in each filtered
 * choice list belonging to a microblock definition. preDisplay creates a fresh ChoicesFilterEditor
 * from the ChoiceService and fills the combo box with the lists whose definition permits use in
 * the application context. Choosing a list fills a check-box list, where checked means visible.
 * Check states are written back to the wrapped choice objects before the list is rebuilt and
 * before saving. postDisplay saves if asked and drops the editor.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterEditor;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Preferences panel used to set Choice filters for each drop list
 * in a microblock.
 */
public class ChoiceFilterPreferencesPanel implements PreferencesDialog.PreferencesPanel
{
        private JPanel mainPanel;
        private JComboBox comboBox;
        private MultilineLabel instructionLabel;
        /**
         * Holds PossiblyFilteredChoiceWrapper elements for the list selected in the combo box;
         * each check mark mirrors that choice's visible flag.
         */
        private JCheckBoxList2 checkBoxList;
        /**
         * A new editor for each showing, created in preDisplay and set to null in postDisplay; the
         * combo box contents come from it.
         */
        private ChoicesFilterEditor editor;
        private LanguageInfo languageInfo;
        private Librarian librarian;
        private ChoiceLord choiceLord;
        private ChoicesFilterLord choicesFilterLord;
        private ServiceDirector serviceDirector;
        private Foundation.ApplicationContext applicationContext;

        /**
         * Kept in a field so populateComboBox can detach it while rebuilding the items and attach
         * it again afterwards.
         */
        private AbstractAction comboBoxListener;

        public ChoiceFilterPreferencesPanel(InternationalizationLord internationalizationLord, ChoiceLord choiceLord,
                ChoicesFilterLord choicesFilterLord, Librarian librarian, ServiceDirector serviceDirector, 
                Foundation.ApplicationContext applicationContext) {
                this.choiceLord = choiceLord;
                this.choicesFilterLord = choicesFilterLord;
                this.serviceDirector = serviceDirector;
                this.applicationContext = applicationContext;
                // The language info is read before setupUI because the list, combo box and label
                // take their font and text from it.
                this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
                this.librarian = librarian;
                setupUI();
        }

        private void setupUI() {
                mainPanel = new JPanel();

                mainPanel.setLayout(new BorderLayout());
                mainPanel.add(getTopPanel(), BorderLayout.NORTH);
                mainPanel.add(getListPanel(), BorderLayout.CENTER);
                mainPanel.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
        }

        private Component getListPanel() {
                checkBoxList = new JCheckBoxList2();
                checkBoxList.setFont(languageInfo.getFont());
                // Single selection applies to highlighting rows; check states are read separately
                // through isChecked.
                checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                
                JScrollPane scrollPane = new JScrollPane(checkBoxList);
                
                JPanel scrollPanel = new JPanel();
                scrollPanel.setLayout(new BorderLayout());
                scrollPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
                scrollPanel.add(scrollPane, BorderLayout.CENTER);
                return scrollPanel;
        }

        /**
         * The combo listener is created here but not attached; populateComboBox attaches it only
         * after the first fill.
         */
        private Component getTopPanel() {
                comboBox = new JComboBox();
                comboBox.setRenderer(new ComboBoxRenderer());
                comboBox.setFont(languageInfo.getFont());

                String instructions = languageInfo.getText("choices-filter-instructions");

                JPanel panel = new JPanel(new BorderLayout());

                instructionLabel = new MultilineLabel();
                instructionLabel.setFont(languageInfo.getFont());
                instructionLabel.setText(instructions);
                panel.add(instructionLabel, BorderLayout.NORTH);
                panel.add(Box.createRigidArea(new Dimension(5,5)), BorderLayout.CENTER);
                panel.add(comboBox, BorderLayout.SOUTH);

                comboBoxListener = new AbstractAction() {
                        public void actionPerformed(ActionEvent actionEvent) {
                                populateList();
                        }
                };

                return panel;
        }
        
        /**
         * The listener is detached first so that removing and adding items does not run
         * populateList halfway through the rebuild. populateList is then called once by hand for
         * the final selection.
         */
        private void populateComboBox() {
        	comboBox.removeActionListener(comboBoxListener);
        	comboBox.removeAllItems();
        
        	List<ChoicesFilterEditor.FilteredChoicesList> choiceFilterInfos = editor.getAllFilteredChoicesLists();
        	
        	for (ChoicesFilterEditor.FilteredChoicesList infoFiltered : choiceFilterInfos) {
        		MicroblockDefinition definition = (MicroblockDefinition)
        			librarian.getDefinition(infoFiltered.getDefinitionName());
        		// The definition is looked up by name and cast to MicroblockDefinition; lists
        		// whose definition does not permit use in the application context are left out.
        		if (definition.hasPermissionToUse(applicationContext))
        			comboBox.addItem(infoFiltered);
        	}

        	populateList();
        	
        	comboBox.addActionListener(comboBoxListener);
        }

        /**
         * Check states are saved into the current wrappers before the list is replaced, so
         * switching between combo entries keeps the edits made in the previous list. An empty
         * combo box, with null selected, leaves the list as it is.
         */
        private void populateList() {
                synchronizeChoiceDataWithUI();
                
                ChoicesFilterEditor.FilteredChoicesList infoFiltered = (ChoicesFilterEditor.FilteredChoicesList)
                	comboBox.getSelectedItem();
                if (infoFiltered != null) {
                	// The cast assumes the check-box list is backed by a DefaultListModel.
                	DefaultListModel model = (DefaultListModel)
                		checkBoxList.getModel();
                	model.removeAllElements();

                	List<ChoicesFilterEditor.PossiblyFilteredChoice> filteredChoices = infoFiltered
                	.getPossiblyFilteredChoices();
                	
                	for (ChoicesFilterEditor.PossiblyFilteredChoice filteredChoice : filteredChoices) {
                		PossiblyFilteredChoiceWrapper possiblyFilteredChoiceWrapper = new
                			PossiblyFilteredChoiceWrapper(filteredChoice);
                		checkBoxList.addElement(possiblyFilteredChoiceWrapper,
                			possiblyFilteredChoiceWrapper.isVisible());
                		// getSize() - 1 is the element just added; for example, after the third
                		// add it enables index 2.
                		checkBoxList.enableElement(checkBoxList.getModel().getSize() - 1, true);
                	}
                }
        }

        /**
         * Copies each row's check state into its wrapped choice. For example, an unchecked row at
         * index 1 calls setVisible(false) on that choice.
         */
        private void synchronizeChoiceDataWithUI() {
                for (int index = 0; index < checkBoxList.getModel().getSize(); index++) {
                        PossiblyFilteredChoiceWrapper possiblyFilteredChoiceWrapper =
                                (PossiblyFilteredChoiceWrapper)checkBoxList.getElementAt(index);
                        possiblyFilteredChoiceWrapper.setVisible(checkBoxList.isChecked(index));
                }
        }
        
        /**
         * A new editor on each showing means changes from a cancelled showing do not carry over to
         * the next one.
         */
        public void preDisplay() {
        	ChoiceService choiceService = serviceDirector.getService(ChoiceService.class);
                editor = choiceService.createChoicesFilterEditor(choiceLord,
                	choicesFilterLord, languageInfo);
                populateComboBox();
        }

        public Component getComponent() {
                return mainPanel;
        }

        public String getTabNameResourceKey() {
                return "edit-choice-filters";
        }

        /**
         * Saving must happen while the editor still exists, so it comes before the reference is
         * cleared.
         */
        public void postDisplay(boolean save) {
                if (save)
                        save();
        	editor = null;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
                this.languageInfo = languageInfo;
                instructionLabel.setFont(languageInfo.getFont());
        }

        /**
         * Syncing first gets the checks of the list on screen into the editor. Lists shown earlier
         * were already synced when the combo selection changed.
         */
        private void save() {
                synchronizeChoiceDataWithUI();
                
                editor.saveAndWriteToFile();
        }

        /**
         * Adapts a choice for display in the check-box list. The text uses the panel's
         * languageInfo at the time of the call, so it follows the latest language.
         */
        private class PossiblyFilteredChoiceWrapper
        {
                private ChoicesFilterEditor.PossiblyFilteredChoice possiblyFilteredChoice;

                public PossiblyFilteredChoiceWrapper(ChoicesFilterEditor.PossiblyFilteredChoice choice) {
                        possiblyFilteredChoice = choice;
                }

                public boolean isVisible() {
                        return possiblyFilteredChoice.isVisible();
                }

                public void setVisible(boolean b) {
                        possiblyFilteredChoice.setVisible(b);
                }

                /**
                 * Returns a placeholder text when no choice is wrapped.
                 */
                public String getText() {
                        if (possiblyFilteredChoice == null) {
                                return "NULL"; // TODO: Consider throwing programming error
                        }
                        
                        return possiblyFilteredChoice.toString(languageInfo);
                }

                public String toString() {
                        return possiblyFilteredChoice.toString(languageInfo);
                }
        }

        /**
         * Reuses one panel for every cell. Each call clears it and adds either the definition's
         * menu icon or, if the definition is not found, its name, then a 5-pixel gap and the
         * list's own text.
         */
        private class ComboBoxRenderer implements ListCellRenderer {
                private JPanel panel;

                public ComboBoxRenderer() {
                        panel = new JPanel();
                        LayoutManager layout = new BoxLayout(panel, BoxLayout.X_AXIS);
                        panel.setLayout(layout);
                        panel.setOpaque(true);
                }

                public Component getListCellRendererComponent(JList list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                        ChoicesFilterEditor.FilteredChoicesList infoFiltered = (ChoicesFilterEditor.FilteredChoicesList)value;
                        // The panel is shared across calls, so children from the previous cell
                        // must be removed first.
                        panel.removeAll();

                        JLabel displayLabel = new JLabel();
                        // A null value, such as an empty combo box, gives a panel that has only
                        // its background colour.
                        if (infoFiltered != null) {
                                Definition definition = librarian.getDefinition(
                                        infoFiltered.getDefinitionName());
                                if (definition != null) {
                                        Icon mbIcon = languageInfo.getImageIcon(
                                                definition.getMenuImageResourceKey());
                                        panel.add(new JLabel(mbIcon));
                                } else {
                                        JLabel definitionName = new JLabel(
                                                infoFiltered.getDefinitionName());
                                        panel.add(definitionName);
                                }

                                panel.add(Box.createHorizontalStrut(5));
                                String displayName = infoFiltered.toString();
                                displayLabel.setText(displayName);
                                displayLabel.setFont(languageInfo.getFont());

                                panel.add(displayLabel);
                        }
                        
			// Selection colours come from the list, so rows match the look of the surrounding
			// combo box.
			if (isSelected) {
                                panel.setBackground(list.getSelectionBackground());
                                displayLabel.setForeground(list.getSelectionForeground());
                        } else {
                                panel.setBackground(list.getBackground());
                                displayLabel.setForeground(list.getForeground());
                        }
                        return panel;
                }
        }

        /**
         * Help topic identifier for this tab.
         */
        public String getHelpID() {
                return "preferences_droplist_options";
        }
}
