/*
 * Shows a modal dialog for picking a replacement microblock definition and for choosing between
 * changing only the type or changing the type and setting the address. show builds the Swing
 * components once and refills the labels and combo box from its arguments. It then blocks in
 * setVisible until OK, Cancel or the window's close button hides the dialog. OK turns the combo
 * selection and radio state into a SetAddressEditor.Result held in a field that show returns; any
 * other exit leaves it null. The dialog is hidden rather than disposed, so later calls reuse the
 * same components.
 */
package com.callazo.logicbuilder.userinterface.graphical.setaddress;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.setaddress.foundation.SetAddressEditor;
import com.callazo.thirdparty.foundation.DiscoveredObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

public class ChangeMicroblockTypeDialog {

    private JDialog dialog;
    private Window parent;
    private LanguageInfo applicationLanguageInfo;
    private JComboBox comboBox;
    private JLabel selectedObjectInfoLabel;
    private JLabel selectedMicroblockInfoLabel;
    private JRadioButton changeTypeOnlyRadioButton;
    private JRadioButton setAddressAndChangeTypeOnlyRadioButton;
    /**
     * Set only by OK when the combo box has a selection; cleared at the start of each show.
     */
    private SetAddressEditor.Result result;
    private List<MicroblockChoice> choicesThatMatchSelectedObject;

    public ChangeMicroblockTypeDialog(Window parent, LanguageInfo applicationLanguageInfo) {
        this.parent = parent;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    public SetAddressEditor.Result show(MicroblockDefinition selectedMicroblockDefinition, List<MicroblockDefinition> microblockDefinitionsThatMatchSelectedObject, DiscoveredObject selectedObject) {
        // Cleared first so that after Cancel or close the answer from an earlier call is not
        // returned.
        result = null;
        setupUI();
        initializeSelectedObjectRelatedInfo(selectedMicroblockDefinition, microblockDefinitionsThatMatchSelectedObject, selectedObject);
        // Positioned relative to the owner each time, after setupUI has made sure the dialog
        // exists.
        dialog.setLocationRelativeTo(dialog.getParent());
        // The dialog is document-modal, so this call blocks until close() hides it. By the next
        // line, result has been set or left null.
        dialog.setVisible(true);
        return result;
    }

    private void setupUI() {
        // Later calls skip building, so the components and the radio selection carry over from the
        // last time the dialog was shown.
        if (dialog != null) return; // UI is already setup
        dialog = new JDialog(parent, "Change Microblock Type", Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setSize(450, 300);
        // The close button goes through close() instead of the default handling, so closing the
        // window acts like Cancel and keeps the dialog for reuse.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.add(createChoicesPanel(), BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private Component createChoicesPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        comboBox = new JComboBox();

        selectedMicroblockInfoLabel = new JLabel();

        selectedObjectInfoLabel = new JLabel();
        changeTypeOnlyRadioButton = new JRadioButton("Change Type Only", false);
        // Starts with the change-type-and-set-address option selected. The button group keeps
        // exactly one of the two selected.
        setAddressAndChangeTypeOnlyRadioButton = new JRadioButton("Change Type And Set Address", true);
        ButtonGroup changeTypeOrSetAddressButtonGroup = new ButtonGroup();
        changeTypeOrSetAddressButtonGroup.add(changeTypeOnlyRadioButton);
        changeTypeOrSetAddressButtonGroup.add(setAddressAndChangeTypeOnlyRadioButton);

        JPanel indentionPanel = new JPanel();
        indentionPanel.setLayout(new BoxLayout(indentionPanel, BoxLayout.Y_AXIS));
        indentionPanel.add(comboBox);
        // A 20-pixel left border indents the combo box under its "to:" label, matching the indent
        // of the info labels.
        indentionPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

        panel.add(getLeftJustifiedComponent(new JLabel("Change microblock type from:"), false));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getLeftJustifiedComponent(selectedMicroblockInfoLabel, true));
        panel.add(getLeftJustifiedComponent(new JLabel("to:"), false));
        panel.add(Box.createVerticalStrut(5));
        panel.add(indentionPanel);
        panel.add(Box.createVerticalStrut(20));
        panel.add(getLeftJustifiedComponent(new JLabel("Selected object type:"), false));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getLeftJustifiedComponent(selectedObjectInfoLabel, true));
        panel.add(Box.createVerticalStrut(20));
        panel.add(getLeftJustifiedComponent(changeTypeOnlyRadioButton, false));
        panel.add(getLeftJustifiedComponent(setAddressAndChangeTypeOnlyRadioButton, false));
        panel.add(Box.createVerticalGlue());
        // Placing the stack at NORTH of a BorderLayout keeps it at its preferred height at the top
        // instead of stretching it to fill the dialog.
        JPanel outterPanel = new JPanel(new BorderLayout());
        outterPanel.add(panel, BorderLayout.NORTH);
        return outterPanel;
    }

    /**
     * Wraps a component in a horizontal box with trailing glue so it sits at the left edge. The
     * indent flag adds a 20-pixel left margin.
     */
    public static JComponent getLeftJustifiedComponent(Component component, boolean indent) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());

        if (indent)
            panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        return panel;
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAndClose();
            }
        });
        JButton canelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(canelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    private void saveAndClose() {
        boolean setAddressAndChangeType = setAddressAndChangeTypeOnlyRadioButton.isSelected();
        // An empty choice list leaves the combo box with no selection. In that case no result is
        // made and OK behaves like Cancel.
        MicroblockChoice selectedChoice = (MicroblockChoice) comboBox.getSelectedItem();

        if (selectedChoice != null)
            result = new SetAddressEditor.Result(setAddressAndChangeType, selectedChoice.microblockDefinition);

        close();

    }

    private void close() {
        // Only hides the window, which releases the blocked setVisible call in show.
        dialog.setVisible(false);
    }

    /**
     * Wraps a definition so the combo box shows its localized display name. Ordering compares
     * those names with String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private class MicroblockChoice implements Comparable<MicroblockChoice> {
        private MicroblockDefinition microblockDefinition;

        private MicroblockChoice(MicroblockDefinition microblockDefinition) {
            this.microblockDefinition = microblockDefinition;
        }

        @Override
        public String toString() {
            return applicationLanguageInfo.getText(microblockDefinition.getDisplayNameResourceKey());
        }

        @Override
        public int compareTo(MicroblockChoice o) {
            return toString().compareTo(o.toString());
        }

    }

    // Object label text is of the form: '<Name>' - <Instance> - <Object Type>
    private void initializeSelectedObjectRelatedInfo(MicroblockDefinition selectedMicroblockDefinition, List<MicroblockDefinition> microblockDefinitionsThatMatchSelectedObject, DiscoveredObject selectedObject) {
        // Choices are rebuilt on every show from the definitions passed in.
        choicesThatMatchSelectedObject = initializeChoices(microblockDefinitionsThatMatchSelectedObject);  // sorted
        // A null object hides the label instead of showing partial text.
        if (selectedObject != null) {
            selectedObjectInfoLabel.setVisible(true);
            selectedObjectInfoLabel.setText("'" + selectedObject.getName() + "'" + " - " + selectedObject.getInstanceNumber() + " - " + selectedObject.getObjectType().toString(applicationLanguageInfo));
        } else selectedObjectInfoLabel.setVisible(false);

        // selectedMicroblockDefinition is dereferenced here, so it must not be null.
        selectedMicroblockInfoLabel.setText(applicationLanguageInfo.getText(selectedMicroblockDefinition.getDisplayNameResourceKey()));

        populateChoices(selectedMicroblockDefinition, choicesThatMatchSelectedObject);
    }

    private List<MicroblockChoice> initializeChoices(List<MicroblockDefinition> microblockDefinitionsThatMatchSelectedObject) {
        // Works on a copy of the caller's list.
        microblockDefinitionsThatMatchSelectedObject = new ArrayList<MicroblockDefinition>(microblockDefinitionsThatMatchSelectedObject);
        List<MicroblockChoice> convertedChoices = ListUtil.convert(microblockDefinitionsThatMatchSelectedObject, new ListUtil.Converter<MicroblockDefinition, MicroblockChoice>() {
            @Override
            public MicroblockChoice convert(MicroblockDefinition source) {
                return new MicroblockChoice(source);
            }
        });
        Collections.sort(convertedChoices);
        return convertedChoices;
    }

    private void populateChoices(final MicroblockDefinition selectedMicroblockDefinition, List<MicroblockChoice> choices) {
        // Clears the items left from the previous show before adding the new ones.
        comboBox.removeAllItems();
        ListUtil.forEach(choices, new ListUtil.Operation<MicroblockChoice>() {
            @Override
            public void operate(MicroblockChoice microblockChoice) {
                comboBox.addItem(microblockChoice);
                // Matching is by identity, so the current definition is preselected only if that
                // same instance is in the list. Otherwise the default combo box model keeps the
                // first added item, the alphabetically first name, selected.
                if (microblockChoice.microblockDefinition == selectedMicroblockDefinition)
                    comboBox.setSelectedItem(microblockChoice);
            }
        });
    }
}
