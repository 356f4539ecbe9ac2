/*
 * Edits a string property as a group of radio buttons, one per choice in a ChoiceContainer, laid
 * out in a column or in one row. Building initializes the container, gets the choice for the
 * stored value, places the header inline in the same panel, and selects the button for that
 * choice. Clicking a button saves its choice's value at once and revalidates; stored changes come
 * back through setValue, which selects the matching button. The Button list pairs each radio
 * button with its choice, both for reading the selection and for marking the whole group valid or
 * invalid.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableRadioButton;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainer;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceUI;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class RadioButtonUIElement extends SimpleValueAbstractUIElement<JPanel> {
    @NotNull
    private List<Button> buttons = new ArrayList<Button>();
    private boolean eachOnSeparateLine;
    private ChoiceContainer choiceContainer;

    public RadioButtonUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                @NotNull ControlInstanceInternal controlInstance,
                                boolean eachOnSeparateLine,
                                @NotNull ChoiceContainer choiceContainer) {
        super(descriptionInfo, controlInstance);
        this.eachOnSeparateLine = eachOnSeparateLine;
        this.choiceContainer = choiceContainer;
    }

    @Override
    protected JPanel createComponent(String currentValue, BuildUIHelper buildUIHelper) {
        choiceContainer.initialize(buildUIHelper);
        // The container must be initialized before choices are looked up. The choice returned here
        // is compared by identity when the buttons are made, to pick the one that starts selected.
        ChoiceUI initialChoice = choiceContainer.getChoiceCreateIfNeeded(currentValue);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, getLayoutAxisForRadioButtons()));
        addHeaderInlineWithChoices(buildUIHelper, mainPanel);
        addRadioButtonsForChoices(buildUIHelper, initialChoice, mainPanel);
        pushButtonsToLeftIfOnSameLine(mainPanel);
        return mainPanel;
    }

    private void addHeaderInlineWithChoices(BuildUIHelper buildUIHelper, JPanel mainPanel) {
        // The superclass header becomes the panel's first child, inline with the buttons, because
        // this class's own createHeaderComponent returns null.
        JComponent headerLabel = super.createHeaderComponent(buildUIHelper);
        if (headerLabel != null) {
            mainPanel.add(headerLabel);
        }
    }

    @Override
    protected JComponent createHeaderComponent(BuildUIHelper buildUIHelper) {
        return null;
    }

    /**
     * Y_AXIS stacks the header and each button on its own line; X_AXIS keeps them all in one row.
     */
    private int getLayoutAxisForRadioButtons() {
        if (eachOnSeparateLine) {
            return BoxLayout.Y_AXIS;
        } else {
            return BoxLayout.X_AXIS;
        }
    }

    private void addRadioButtonsForChoices(BuildUIHelper buildUIHelper, ChoiceUI initialChoice, JPanel mainPanel) {
        // One group per build makes the buttons exclusive, so at most one is selected.
        ButtonGroup group = new ButtonGroup();
        for (ChoiceUI choice : choiceContainer.getChoices()) {
            boolean isSelected = initialChoice == choice;
            addChoice(choice, group, isSelected, mainPanel, buildUIHelper.getEditorUtils());
        }
    }


    private void addChoice(ChoiceUI choice, ButtonGroup group, boolean isSelected, JPanel parentPanel, CustomEditorUtils editorUtils) {
        // The label comes from the choice's toString. A click writes the value only if it differs
        // from the stored one, then validates.
        Action action = new AbstractAction(choice.toString()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveImmediately();
                validateNow();
            }
        };
        ValidateableRadioButton radioButton = new ValidateableRadioButton(action);
        group.add(radioButton);
        parentPanel.add(radioButton);
        // The button is selected after joining the group, so the group clears any other selection.
        radioButton.setSelected(isSelected);

        if (eachOnSeparateLine) {
            editorUtils.sizeField(radioButton);
        } else {
            // In a row, each button is followed by a 10-pixel gap. In a column, the button is
            // sized like other fields instead.
            parentPanel.add(Box.createRigidArea(new Dimension(10, 1)));
        }

        buttons.add(new Button(radioButton, choice));
    }

    /**
     * Pairs a radio button with the choice whose value it stands for.
     */
    private class Button {
        private ValidateableRadioButton radioButton;
        private ChoiceUI choice;

        private Button(ValidateableRadioButton radioButton, ChoiceUI choice) {
            this.radioButton = radioButton;
            this.choice = choice;
        }
    }

    private void pushButtonsToLeftIfOnSameLine(JPanel mainPanel) {
        if (!eachOnSeparateLine) {
            // Trailing glue takes the spare width, so a row of buttons stays packed to the left.
            mainPanel.add(Box.createHorizontalGlue());
        }
    }

    @Override
    protected String getValueForValidation() {
        return getSelectedValue();
    }

    @Override
    protected void indicateNoError() {
        for (Button button : buttons) {
            button.radioButton.setIsValid(true);
            button.radioButton.setToolTipText(null);
        }
    }

    @Override
    protected void indicateError(String errorMessage) {
        // Every button is marked, because the error belongs to the group as a whole.
        for (Button button : buttons) {
            button.radioButton.setIsValid(false);
            button.radioButton.setToolTipText(errorMessage);
        }
    }

    /**
     * Returns the first selected button in build order, or null when none is selected.
     */
    private Button getSelectedButton() {
        for (Button button : buttons) {
            if (button.radioButton.isSelected()) {
                return button;
            }
        }

        return null;
    }

    private String getSelectedValue() {
        Button selectedButton = getSelectedButton();
        if (selectedButton == null) {
            return null;
        }

        return selectedButton.choice.getValue();
    }

    @Override
    protected String getValue(JPanel component) {
        return getSelectedValue();
    }

    @Override
    protected void setValue(JPanel component, String currentValue) {
        selectButton(currentValue);
    }

    private void selectButton(String currentValue) {
        // If no button's choice equals the match, the loop ends with nothing changed and the
        // earlier selection stays.
        ChoiceUI matchingChoice = choiceContainer.findChoiceByValue(currentValue);

        for (Button button : buttons) {
            if (button.choice.equals(matchingChoice)) {
                button.radioButton.setSelected(true);
                return;
            }
        }
    }

}
