/*
 * Edits an enumeration field through a combo box whose drop-down is a custom panel: a list of the
 * field's choices plus a button that switches between showing only common choices and showing all
 * of them. Moving through the list with the keyboard only previews a choice in the combo text. A
 * mouse press or Enter commits the choice to the field through notifyComboBoxValueChanged, while
 * Escape or losing focus reverts the text to the field's current choice.
 * setEnumerationWithOptionsEditorField must be called before any method that reads the field.
 * updateState then mirrors the field's enabled state, current choice, choice list and error level
 * into the widgets.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.green.toolscommon.properties.swing.fields.components.ComboBoxEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EnumerationWithOptionsSwingEditorField implements SwingEditorField, EnumerationWithOptionsEditorField.EnumerationWithOptionsEditorFieldUI {
    private ComboBoxEx comboBox;
    private BasicEditableFieldPanel component;
    private EnumerationWithOptionsEditorField enumerationEditorField;
    private boolean isEditable;
    /**
     * Border the combo box had when it was built, restored whenever the field reports no error.
     */
    private Border noErrorBorder;
    private Border fatalErrorBorder;
    private Border warningErrorBorder;
    private Color noErrorTextColor;
    private Color fatalErrorTextColor;
    private Color warningErrorTextColor;
    /**
     * Shared with comboBox as its drop-down, and holds the pending pick that
     * notifyComboBoxValueChanged commits.
     */
    private DropDownComponent dropDownComponent;

    public EnumerationWithOptionsSwingEditorField(String header, boolean isEditable) {
        this.isEditable = isEditable;

        dropDownComponent = new DropDownComponent();

        comboBox = new ComboBoxEx(dropDownComponent);
        comboBox.setMenuComponent(dropDownComponent);

        component = new BasicEditableFieldPanel(header, comboBox.getComponent());

        // configure error decoration stuff
        noErrorBorder = comboBox.getBorder();
        fatalErrorTextColor = Color.red;
        warningErrorTextColor = Color.yellow.darker();
        // Each error border is a one-pixel colored line with one pixel of empty padding inside it.
        fatalErrorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(fatalErrorTextColor),
                                                              BorderFactory.createEmptyBorder(1, 1, 1, 1));
        warningErrorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(warningErrorTextColor),
                                                                BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Captured here, before any error styling is applied, so that checkValidity can restore
        // the original color.
        noErrorTextColor = comboBox.getForeground();


    }

    private void notifyComboBoxValueChanged() {
        // Reads the item last picked in the drop-down, which the list listeners set before calling
        // this; a null pick is passed on unchanged.
        EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice newValue = dropDownComponent.getSelectedItem();
        enumerationEditorField.setValue(newValue); // set the new value of the field
    }

    /**
     * Sets the enumeration editor field associated with this ui widget.
     *
     * @param enumerationEditorField The enumeration editor field to associate with this ui widget.
     */
    public void setEnumerationWithOptionsEditorField(EnumerationWithOptionsEditorField enumerationEditorField) {
        this.enumerationEditorField = enumerationEditorField;
        // Registers this widget with the field twice: once as a plain enumeration UI and once as
        // an options UI.
        this.enumerationEditorField.addEditorFieldUI(this);
        this.enumerationEditorField.addEditorFieldWithOptionsUI(this);
        // Syncs the widgets at once, so they reflect the field without waiting for a change.
        updateState();
    }

    /**
     * Updates the UI widget to reflect the current state of the associated enumeration editor field.
     */
    public void updateState() {
        comboBox.setEnabled(isEditable);

        // Get value from field and store it as the current value
        comboBox.setEnabled(enumerationEditorField.isEnabled());
        EnumerationEditorField.EnumerationChoice value = enumerationEditorField.getCurrentChoice();

        // A null choice shows as empty text.
        if (value != null) {
            comboBox.setText(value.toString());
        } else {
            comboBox.setText("");
        }

        dropDownComponent.populateChoices();
        // Resets the pending pick to the field's committed choice, so a commit without a new pick
        // keeps the same value.
        dropDownComponent.setSelectedItem((EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice) value);
        checkValidity();
    }


    /**
     * Refreshes only the list and the toggle label; the combo text and the error styling stay as
     * they are.
     */
    public void visibleChoicesHaveChanged() {
        dropDownComponent.populateChoices();
    }

    /**
     * Maps the field's error to styling. No error, or level None, keeps the original border and
     * color and removes the panel's message; Fatal uses red; every other level uses the warning
     * colors.
     */
    private void checkValidity() {
        // update decoration of ui widget based on validity
        EditorFieldError editorFieldError = enumerationEditorField.getError();
        Color foregroundColor = noErrorTextColor;
        String errorMessage = null;
        Border border = noErrorBorder;

        if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None) {
            errorMessage = editorFieldError.getMessage();
            if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal) {
                border = fatalErrorBorder;
                foregroundColor = fatalErrorTextColor;
            } else {
                border = warningErrorBorder;
                foregroundColor = warningErrorTextColor;
            }
            component.setErrorMessage(errorMessage);
        } else {
            component.removeErrorMessage();
        }

        comboBox.setBorder(border);
        // When there is no error, the message is null, which clears the tooltip.
        comboBox.setToolTipText(errorMessage);
        comboBox.setForeground(foregroundColor);
    }

    public JComponent getComponent() {
        return component;
    }

    public void cleanup() {
        // Disposes the combo box, then removes this widget from the field's editor UI list.
        comboBox.dispose();
        enumerationEditorField.removeEditorFieldUI(this);
    }

    public EnumerationEditorField getEditorField() {
        return enumerationEditorField;
    }

    public void requestFocus() {
        comboBox.requestFocus();
    }


    /**
     * This class is a basic implementation of a drop down component for the enumeration ui widget. It simply displays
     * all choices of the enumeration field in a list.
     */
    public class DropDownComponent extends JPanel implements ComboBoxEx.DropDownInteraction, FocusListener {
        private JList list;
        private DefaultListModel model;
        private JButton toggleShowCommonButton;
        /**
         * The choice the user last highlighted or picked; it is written to the field only when a
         * press or Enter commits it.
         */
        private EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice selectedItem;
        /**
         * Set while mouse motion moves the highlight, so hovering changes the list selection
         * without changing selectedItem or the combo text.
         */
        private boolean ignoreSelectionNotification = false;

        private boolean needsToBeSized = true;
        private JScrollPane scroll;

        /**
         * Labels for the toggle button; a change shows the next time populateChoices refreshes the
         * button.
         */
        private String showAllText = "Show All";
        private String showCommonText = "Show Only Common";

        public DropDownComponent() {
            setLayout(new BorderLayout());
            setupUI();
        }

        public void setShowAllText(String showAllText) {
            this.showAllText = showAllText;
        }

        public void setShowCommonText(String showCommonText) {
            this.showCommonText = showCommonText;
        }

        private void setupUI() {
            add(createListPanel(), BorderLayout.CENTER);
            add(createButtonPanel(), BorderLayout.SOUTH);
            setBorder(BorderFactory.createRaisedBevelBorder());
        }

        private Component createListPanel() {
            model = new DefaultListModel();
            list = new JList(model);
            scroll = new JScrollPane(list);
            // The viewport starts at 200 by 100 pixels; sizeAccordingly later resizes the whole
            // panel when the drop-down opens.
            scroll.getViewport().setPreferredSize(new Dimension(200, 100));
            scroll.getViewport().setSize(200, 100);
            list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Reacts only to settled selection changes that do not come from hovering,
                    // such as arrow keys, and previews the choice in the combo text without
                    // committing it.
                    if (!e.getValueIsAdjusting()) {
                        if (!ignoreSelectionNotification) {
                            selectedItem = (EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice) list.getSelectedValue();
                            if (selectedItem != null) {
                                comboBox.setText(selectedItem.toString());
                            }
                        }
                    }
                }
            });

            list.addMouseListener(new MouseAdapter() {
                // A press commits whichever row is selected, including a row that hovering
                // highlighted, then closes the drop-down; with no row selected, null is passed to
                // the field.
                public void mousePressed(MouseEvent e) {
                    selectedItem = (EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice) list.getSelectedValue();
                    if (selectedItem != null) {
                        comboBox.setText(selectedItem.toString());
                    }
                    comboBox.setDropDownVisible(false);
                    notifyComboBoxValueChanged();
                }
            });

            list.addKeyListener(new KeyAdapter() {
                // Enter with a selected row commits it and closes the drop-down. Enter with no
                // selection, or Escape, reverts the combo text to the committed choice and closes
                // without committing. Other keys only refresh selectedItem.
                public void keyReleased(KeyEvent e) {
                    selectedItem = (EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice) list.getSelectedValue();
                    if (selectedItem != null && e.getKeyCode() == KeyEvent.VK_ENTER) {
                        comboBox.setText(selectedItem.toString());
                        comboBox.setDropDownVisible(false);
                        notifyComboBoxValueChanged();
                    }
                    if ((selectedItem == null && e.getKeyCode() == KeyEvent.VK_ENTER) ||
                        (e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
                        restoreCurrentText();
                        comboBox.setDropDownVisible(false);
                    }
                }
            });

            list.addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    mouseMoved(e);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    // locationToIndex returns -1 only when the model is empty, which clears the
                    // highlight; otherwise it returns the row nearest the pointer.
                    int index = list.locationToIndex(e.getPoint());
                    ignoreSelectionNotification = true;
                    if (index == -1) {
                        list.clearSelection();
                    } else {
                        list.setSelectedIndex(index);
                    }
                    // Cleared again so that keyboard selection changes preview normally.
                    ignoreSelectionNotification = false;
                }
            });

            // Both the list and the button report to focusLost, so the drop-down closes only when
            // focus leaves both of them.
            list.addFocusListener(this);
            return scroll;
        }

        private Component createButtonPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            // Shows a placeholder label until setButtonText runs from populateChoices.
            toggleShowCommonButton = new JButton(new AbstractAction("--") {
                public void actionPerformed(ActionEvent e) {
                    // Inverts the current mode: when all choices are shown, this asks for only the
                    // common ones, and the reverse.
                    boolean isShowingAll = !enumerationEditorField.isShowingOnlyCommon();
                    enumerationEditorField.showOnlyCommon(isShowingAll);
                    // Returns focus to the list so key handling continues; focusLost ignores this
                    // move, so the drop-down stays open.
                    list.requestFocus();
                }
            });
            toggleShowCommonButton.addFocusListener(this);

            panel.add(Box.createHorizontalGlue());
            panel.add(toggleShowCommonButton);
            panel.add(Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            return panel;
        }

        private void setButtonText() {
            // The label names the mode the button would switch to, not the current one.
            if (enumerationEditorField.isShowingOnlyCommon())
                toggleShowCommonButton.setText(showAllText);
            else
                toggleShowCommonButton.setText(showCommonText);
        }

        /**
         * Discards a previewed choice by showing the field's committed choice again, or empty text
         * if there is none.
         */
        private void restoreCurrentText() {
            EnumerationEditorField.EnumerationChoice value = enumerationEditorField.getCurrentChoice();
            comboBox.setText(value != null ? value.toString() : "");
        }

        public EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice getSelectedItem() {
            return selectedItem;
        }

        public void setSelectedItem(EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice selectedItem) {
            this.selectedItem = selectedItem;
        }

        private void populateChoices() {
            // Rebuilt from scratch so the list follows the field's current set of choices, which
            // the common-only toggle can change.
            model.removeAllElements();
            List<? extends EnumerationEditorField.EnumerationChoice> choices = enumerationEditorField.getChoices();
            for (EnumerationEditorField.EnumerationChoice choice : choices) {
                model.addElement(choice);
            }
            // Selects the committed choice and scrolls it into view; the toggle label is refreshed
            // because the mode may have changed.
            list.setSelectedValue(enumerationEditorField.getCurrentChoice(), true);
            setButtonText();
            needsToBeSized = true;
        }

        @Override
        public void dropDownAboutToBeDisplayed() {
            // Highlights the committed choice again, dropping any earlier preview, and focuses the
            // list so keys reach it and focusLost can later close the drop-down.
            list.setSelectedValue(enumerationEditorField.getCurrentChoice(), true);
            list.requestFocus();
            sizeAccordingly();
        }

        @Override
        public void dropDownAboutToBeHidden() {

        }

        private void sizeAccordingly() {
            // Height is 16 pixels per row for at most 10 rows, plus 30 for the button and the
            // border. For example, 3 choices give 78 pixels, and 25 choices are capped at 190. The
            // width follows the combo box.
            int rowHeight = 16;
            int itemCount = model.getSize();
            itemCount = Math.min(itemCount, 10);
            int height = (rowHeight * itemCount) + 30;
            int width = comboBox.getComponent().getSize().width;
            Dimension size = new Dimension(width, height);
            setSize(size);
            setPreferredSize(size);
            invalidate();
            revalidate();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Keep the drop down open while focus moves between the list and the toggle button
            if (e.getOppositeComponent() == toggleShowCommonButton || e.getOppositeComponent() == list) {
                return;
            }

            // The drop-down also stays open while either part still has focus, or when
            // comboBox.isInFocusEvent accepts the event.
            if (list.hasFocus() || toggleShowCommonButton.hasFocus() || comboBox.isInFocusEvent(e)) {
                return;
            }

            // Any other loss of focus abandons the preview and closes the drop-down without
            // committing.
            restoreCurrentText();
            comboBox.setDropDownVisible(false); // hide the drop down menu
        }

        public void setFont(Font font) {
            super.setFont(font);
            // list is null while the JPanel constructor installs look-and-feel defaults, which
            // calls setFont before createListPanel has run.
            if (list != null) {
                list.setFont(font);
                toggleShowCommonButton.setFont(font);
            }
        }
    }

    public void setShowAllText(String showAllText) {
        // Passes the label through to the drop-down; it appears on the drop-down's next
        // populateChoices.
        dropDownComponent.setShowAllText(showAllText);
    }

    public void setShowCommonText(String showCommonText) {
        dropDownComponent.setShowCommonText(showCommonText);
    }

    public void setFont(Font font) {
        component.setFont(font);
        comboBox.setFont(font);
    }
}
