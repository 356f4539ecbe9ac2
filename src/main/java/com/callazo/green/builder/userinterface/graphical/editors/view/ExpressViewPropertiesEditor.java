package com.callazo.green.builder.userinterface.graphical.editors.view;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.actuators.ChangeLanguageActuator;
import com.callazo.green.builder.foundation.actuators.GraphicViewActuator;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * This is the properties editor for a graphic view of an express area. It edits the view's language and size.
 */
public class ExpressViewPropertiesEditor extends BasicEditorAbstract implements NoTokenSaveEditor, Validateable {

    private GraphicViewActuator graphicViewActuator;
    private ChangeLanguageActuator changeLanguageActuator;
    private BuilderUI builderUI;
    /**
     * Index order here must match the order the radio button models are added in build: 0 is
     * small, 1 is large, and the next index is taken as custom.
     */
    private Dimension[] sizes = {ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE, ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE};
    private JComboBox languageList;
    private ButtonGroup viewSizeButtonGroup;
    JRadioButton smallGrahicRadioButton;
    JRadioButton largeGraphicRadioButton;
    JRadioButton customGraphicRadioButton;
    private ButtonModel buttonModels[];
    private JTextField widthField;
    private JTextField heightField;

    @Override
    public void setInheritsPopupMenu(boolean value) {
        super.setInheritsPopupMenu(value);
    }

    /**
     * Returns the position of the selected size button in buttonModels: 0 small, 1 large, 2
     * custom. With nothing selected it falls back to 0, the small preset.
     */
    private Integer getSelectViewSizeRadioButton() {

        // Loop over buttons and get the selected index
        for (int index = 0; index < buttonModels.length; index += 1) {
            ButtonModel buttonModel = buttonModels[index];
            if (buttonModel.isSelected()) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Constructor
     * <p>
     *
     * @param builderUI             reference to root editor's ui
     * @param graphicViewActuator   an actuator to change the graphic view size
     * @param changeLanguageActuator an actuator to change the language
     * @param languageFontRelationList  the list of available languages
     * @param resource              the resource from which strings for this editor are read
     */
    public ExpressViewPropertiesEditor(BuilderUI builderUI, GraphicViewActuator graphicViewActuator,
                                       ChangeLanguageActuator changeLanguageActuator, LanguageFontRelations languageFontRelationList,
                                       LanguageInfo resource) {
        this.graphicViewActuator = graphicViewActuator;
        this.builderUI = builderUI;
        this.changeLanguageActuator = changeLanguageActuator;
        init(resource, languageFontRelationList);
    }

    private void init(LanguageInfo languageInfo, LanguageFontRelations languageFontRelationList) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        build(languageInfo, languageFontRelationList);
    }

    private void build(LanguageInfo languageInfo, LanguageFontRelations languageFontRelationList) {
        setupLanguageList(this, languageInfo, languageFontRelationList);

        // Build the size panel.
        String text = languageInfo.getText("view.size.small-graphic");
        smallGrahicRadioButton = new JRadioButton(text + " (" + ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE.width + " x " + ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE.height + ")");

        text = languageInfo.getText("view.size.large-graphic");
        largeGraphicRadioButton = new JRadioButton(text + " (" + ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE.width + " x " + ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE.height + ")");

        text = languageInfo.getText("view.size.custom-graphic");
        customGraphicRadioButton = new JRadioButton(text);

        viewSizeButtonGroup = new ButtonGroup();
        ArrayList models = new ArrayList();

        viewSizeButtonGroup.add(smallGrahicRadioButton);
        models.add(smallGrahicRadioButton.getModel());

        viewSizeButtonGroup.add(largeGraphicRadioButton);
        models.add(largeGraphicRadioButton.getModel());

        viewSizeButtonGroup.add(customGraphicRadioButton);
        models.add(customGraphicRadioButton.getModel());

        // The typed array passed to toArray fixes the element type so the cast to ButtonModel[]
        // holds; the button order set above becomes the index order used everywhere else.
        ButtonModel temp[] = new ButtonModel[models.size()];
        buttonModels = (ButtonModel[]) models.toArray(temp);

        JLabel widthLabel = new JLabel(languageInfo.getText("editor.width"));
        JLabel heightLabel = new JLabel(languageInfo.getText("editor.height"));

        sizeLabel(widthLabel);
        sizeLabel(heightLabel);

        widthField = new ViewBuilderTextField();
        heightField = new ViewBuilderTextField();

        sizeField(widthField);
        sizeField(heightField);

        JPanel secondaryRadioButtonPanel = new JPanel();
        secondaryRadioButtonPanel.setLayout(new BoxLayout(secondaryRadioButtonPanel, BoxLayout.Y_AXIS));

        JPanel smallGraphicPanel = new JPanel();
        smallGraphicPanel.setLayout(new BoxLayout(smallGraphicPanel, BoxLayout.X_AXIS));
        smallGraphicPanel.add(smallGrahicRadioButton);
        smallGraphicPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        smallGraphicPanel.add(Box.createHorizontalGlue());
        secondaryRadioButtonPanel.add(smallGraphicPanel);

        JPanel largeGraphicPanel = new JPanel();
        largeGraphicPanel.setLayout(new BoxLayout(largeGraphicPanel, BoxLayout.X_AXIS));
        largeGraphicPanel.add(largeGraphicRadioButton);
        largeGraphicPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        largeGraphicPanel.add(Box.createHorizontalGlue());
        secondaryRadioButtonPanel.add(largeGraphicPanel);

        JPanel customGraphicPanel = new JPanel();
        customGraphicPanel.setLayout(new BoxLayout(customGraphicPanel, BoxLayout.X_AXIS));
        customGraphicPanel.add(customGraphicRadioButton);
        customGraphicPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        customGraphicPanel.add(Box.createHorizontalGlue());
        secondaryRadioButtonPanel.add(customGraphicPanel);

        JPanel secondaryFieldPanel = new JPanel();
        secondaryFieldPanel.setLayout(new BoxLayout(secondaryFieldPanel, BoxLayout.X_AXIS));

        secondaryFieldPanel.add(Box.createHorizontalGlue());
        secondaryFieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        secondaryFieldPanel.add(widthLabel);
        secondaryFieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        secondaryFieldPanel.add(widthField);
        secondaryFieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        secondaryFieldPanel.add(heightLabel);
        secondaryFieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        secondaryFieldPanel.add(heightField);
        secondaryFieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        secondaryFieldPanel.add(Box.createHorizontalGlue());

        JPanel secondaryPanel = new JPanel();
        secondaryPanel.setLayout(new BoxLayout(secondaryPanel, BoxLayout.Y_AXIS));
        secondaryPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("view.size")));

        secondaryPanel.add(secondaryRadioButtonPanel);
        secondaryPanel.add(secondaryFieldPanel);

        add(Box.createRigidArea(new Dimension(0, 10)));
        add(secondaryPanel);

        // Now add the validators.
        NumericValidator validator = new NumericValidator(widthField, null, false);
        widthField.setDocument(new DocumentValidator(validator));

        validator = new NumericValidator(heightField, null, false);
        heightField.setDocument(new DocumentValidator(validator));

        // Hook up the listener
        smallGrahicRadioButton.addActionListener(valueChangeListener);
        largeGraphicRadioButton.addActionListener(valueChangeListener);
        customGraphicRadioButton.addActionListener(valueChangeListener);

        // Size the radio buttons like the other fields
        sizeField(smallGrahicRadioButton);
        sizeField(largeGraphicRadioButton);
        sizeField(customGraphicRadioButton);
    }

    @Override
    public Class getEditClass() {
        return GraphicView.class;
    }

    @Override
    public Object getEditedObject() {
        return editView;
    }

    @Override
    public void initialize() {
        // Do nothing here.
    }

    /**
     * @return the help link
     */
    @Override
    public String getHelp() {return HelpLinks.HELP_LINK_1.toString();}

    private GraphicView editView;

    @Override
    public boolean load(Object editedObject, View view, BasicEditor rootEditor) {
        if (editedObject instanceof GraphicView) {
            this.view = view;
            LanguageFontRelation languageFontRelation = view.getLanguageFontRelation();

            int selectIndex = 0;
            // Keeps the last matching entry; with no match the index stays 0, but the selection is
            // only set when the view has a language at all.
            for (int index = 0; index < languageList.getItemCount(); index += 1) {
                LanguageFontRelation currentLanguageFontRelation = (LanguageFontRelation) languageList.getItemAt(index);
                if (languageFontRelation != null && languageFontRelation.equals(currentLanguageFontRelation)) {
                    selectIndex = index;
                }
            }

            // A view with no language leaves the combo box selection as it was.
            if (languageFontRelation != null) {
                languageList.setSelectedIndex(selectIndex);
            }

            editView = (GraphicView) editedObject;

            // A size that matches no preset selects the custom button
            int sizeIndex = 0;
            // The loop leaves sizeIndex equal to sizes.length when no preset matches, which is
            // index 2 in buttonModels, the custom button. This relies on sizes and buttonModels
            // being in the same order, with the custom model one past the last preset.
            for (sizeIndex = 0; sizeIndex < sizes.length; sizeIndex++) {
                if (sizes[sizeIndex].equals(editView.getSize())) {
                    break;
                }
            }
            viewSizeButtonGroup.setSelected(buttonModels[sizeIndex], true);

            // Fields always show the view's current size, even for a preset, so switching to
            // custom starts from those numbers.
            widthField.setText(String.valueOf(editView.getSize().width));
            heightField.setText(String.valueOf(editView.getSize().height));

            enableWidthAndHeight();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the selected language and size to the edited view.
     *
     * @return true if anything changed
     */
    @Override
    public boolean saveWithNoUndoRedoToken() {
        LanguageFontRelation newLanguageFontRelation = (LanguageFontRelation) languageList.getSelectedItem();
        LanguageFontRelation oldLanguageFontRelation = editView.getLanguageFontRelation();

        // A view with no language yet is compared safely; a null old relation counts as a change
        // when a language is selected.
        boolean updateUI = !java.util.Objects.equals(oldLanguageFontRelation, newLanguageFontRelation);
        if (updateUI) {
            changeLanguageActuator.changeLanguage(editView, newLanguageFontRelation, this);
            // The UI font is refreshed from the view after the actuator runs, so it follows the
            // relation the view actually holds.
            builderUI.updateUI(editView.getLanguageFontRelation().getFont());
        }

        graphicViewActuator.startChangeSet();
        // The selected button index is passed along with the size, so the actuator gets both the
        // preset choice and the width and height. Integer.parseInt throws on empty or non-numeric
        // text; the fields are filled in load, guarded by NumericValidator and checked by
        // isInputValid.
        graphicViewActuator.setSize(new Dimension(Integer.parseInt(widthField.getText()), Integer.parseInt(heightField.getText())), getSelectViewSizeRadioButton(), editView);
        // The size change counts as a change when endChangeSet reports one, so the result is true
        // if either the language or the size changed.
        updateUI |= graphicViewActuator.endChangeSet();
        return updateUI;
    }

    /**
     * Saves the edited values into the edited view.
     */
    @Override
    public void save() {
        // Plain save does the same work and ignores whether anything changed.
        saveWithNoUndoRedoToken();
    }

    /**
     * This is called when the value of a field changes. It fills in the preset size and enables the
     * width and height fields only for a custom size.
     */
    @Override
    public void valuesChanged(Object source) {

        // Only the preset buttons overwrite the fields; choosing custom keeps whatever width and
        // height are already shown.
        if ((source == smallGrahicRadioButton) || (source == largeGraphicRadioButton)) {
            if (!customGraphicRadioButton.getModel().isSelected()) {
                setWidthAndHeight();
            }
        }
        enableWidthAndHeight();
    }

    /**
     * @return If an input validates successfully then this returns true
     */
    @Override
    public boolean isInputValid() {
        // Input is filtered as it is typed by the document validators; here the width and height
        // must still parse as numbers, since an emptied field passes the filter.
        try {
            Integer.parseInt(widthField.getText());
            Integer.parseInt(heightField.getText());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * This gets the resource key of the editor tab's title. This will become the title on this editor tab in the tabbed pane of a container editor.
     * <p>
     *
     * @return a String that contains the title resource key
     */
    @Override
    public String getTitleResourceKey() {
        return "general.general-tab";
    }

    /**
     * This builds the titled panel with the language combo box and adds it to the main panel.
     * <p>
     */
    private void setupLanguageList(JPanel mainPanel, LanguageInfo languageInfo, LanguageFontRelations languageFontRelationList) {

        JPanel languagePanel = new JPanel();
        languagePanel.setLayout(new BoxLayout(languagePanel, BoxLayout.X_AXIS));

        languageList = new ViewBuilderComboBox<LanguageFontRelation>(languageFontRelationList.getLanguageFontRelations());
        sizeField(languageList);

        languagePanel.add(Box.createRigidArea(new Dimension(10, 0)));
        languagePanel.add(languageList);
        languagePanel.add(Box.createRigidArea(new Dimension(10, 0)));

        String languageLabel = languageInfo.getText("configure.view-properties.language-list-title");
        languagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(languageLabel),
                BorderFactory.createEmptyBorder(5, 0, 5, 0)));

        mainPanel.add(languagePanel);

        languageList.setRenderer(new MyComboBoxCellRenderer());
    }

    private class MyComboBoxCellRenderer extends JLabel implements ListCellRenderer {

        public MyComboBoxCellRenderer() {
            // An opaque label is needed for the selection and normal backgrounds set below to be
            // painted.
            setOpaque(true);
        }

        /**
         * Overridden to return a component that shows the locale display name of the language at that location.
         *
         * @param list         the <code>JList</code> we're painting
         * @param value        the value returned by <code>list.getModel().getElementAt(index)<code>
         * @param index        the cells index
         * @param isSelected   true if the specified cell was selected
         * @param cellHasFocus true if the specified cell has the focus
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // Index -1 is the combo box's own display rather than a list row; with no selection
            // there is no value to render, so the label is returned unchanged.
            if (index == -1) {
                int selected = list.getSelectedIndex();
                if (selected == -1) {
                    return this;
                }
            }
            setText(((LanguageFontRelation) value).getLocaleDisplayName());

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
    }

    private void enableWidthAndHeight() {
        widthField.setEnabled(customGraphicRadioButton.getModel().isSelected());
        heightField.setEnabled(customGraphicRadioButton.getModel().isSelected());
    }

    private void setWidthAndHeight() {
        // Only called when small or large is selected, so the index is 0 or 1 and stays inside
        // sizes; a custom index of 2 would run past its end.
        Dimension size = sizes[getSelectViewSizeRadioButton()];
        widthField.setText(String.valueOf(size.width));
        heightField.setText(String.valueOf(size.height));
    }

}
