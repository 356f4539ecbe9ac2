/*
 * Builds a Swing form that edits a GraphicView. The form has a language combo box, a theme combo
 * box, an action type display, action category and display name fields, and a size box with three
 * radio buttons plus width and height fields. load copies a view's values into these widgets and
 * selects the radio button that matches the view's size. valuesChanged keeps the size fields in
 * step with the radio choice. saveWithNoUndoRedoToken applies a language change through
 * ChangeLanguageActuator and refreshes the UI font when it differs, then writes the remaining
 * values through GraphicViewActuator inside one change set. load must accept a view before any
 * save, since saving reads editView.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.actuators.ChangeLanguageActuator;
import com.callazo.green.builder.foundation.actuators.GraphicViewActuator;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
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

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Editor for viewtypes of type GraphicView
 */

public class GraphicViewPropertiesEditor extends BasicEditorAbstract implements NoTokenSaveEditor, Validateable {

    /**
     * Receives every property write in saveWithNoUndoRedoToken, grouped between startChangeSet and
     * endChangeSet.
     */
    private GraphicViewActuator   graphicViewActuator;
    /**
     * Called only when the selected language's locale differs from the edited view's locale.
     */
    private ChangeLanguageActuator changeLanguageActuator;
    /**
     * Given the selected language's font whenever that font differs from the view's current one.
     */
    private BuilderUI               builderUI;

    /**
     * Indexed by the selected radio button (0 small, 1 large, 2 custom) in setWidthAndHeight. The
     * custom entry is an empty Dimension, but setWidthAndHeight only runs while custom is not
     * selected.
     */
    private Dimension[]           sizes = new Dimension[]{GraphicView.SMALL_GRAPHIC_RESOLUTION, GraphicView.LARGE_GRAPHIC_RESOLUTION, new Dimension()};

    private JComboBox                     languageList;
    private LanguageFontRelations         languageFontRelations;
    private JComboBox                     themeComboBox;
    private JLabel actionField;
    private JTextField                  actionCategoryField;
    private JTextField                  displayNameField;
    private ButtonGroup                       viewSizeButtonGroup;
    private JRadioButton                        smallGraphicRadioButton;
    private JRadioButton                      largeGraphicRadioButton;
    private JRadioButton                      customGraphicRadioButton;
    /**
     * Models of the small, large and custom buttons in that order, so an index here lines up with
     * sizes and with the index passed to setSize.
     */
    private ButtonModel[]                       buttonModels;
    private JTextField                  widthField;
    private JTextField                  heightField;

    /**
     * The view being edited; it stays null until load accepts a GraphicView.
     */
    private GraphicView                   editView;

    /**
     * Returns the position of the selected model, e.g. 1 when the large button is on. It falls
     * back to 0 (small) if none is selected, though build preselects custom.
     */
    private Integer getSelectViewSizeRadioButton()
    {
        for (int i = 0; i<buttonModels.length; i++)
            if (buttonModels[i].isSelected())
                return i;

        return 0;
    }

    /**
     * All widgets are built here, so the editor can be shown at once, but there is nothing to save
     * until load supplies a view.
     */
    public GraphicViewPropertiesEditor(BuilderUI builderUI, GraphicViewActuator graphicViewActuator, ChangeLanguageActuator changeLanguageActuator, LanguageFontRelations languageFontRelations, LanguageInfo languageInfo) {
        this.graphicViewActuator = graphicViewActuator;
        this.builderUI = builderUI;
        this.changeLanguageActuator = changeLanguageActuator;
        this.languageFontRelations = languageFontRelations;

        init(languageInfo, languageFontRelations);
    }

    /**
     * Stacks sections vertically with 10 pixels of padding; build adds them top to bottom as
     * language list, properties, then size box.
     */
    private void init(LanguageInfo languageInfo, LanguageFontRelations languageFontRelations) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        build(languageInfo, languageFontRelations);
    }

    private void build(LanguageInfo languageInfo, LanguageFontRelations languageFontRelations) {
        setupLanguageList(this, languageInfo, languageFontRelations);
        setupAdvancedProperties(this, languageInfo);
        // Each preset label ends with its resolution taken from the GraphicView constants, in the
        // form "(width x height)".
        smallGraphicRadioButton  = new JRadioButton(languageInfo.getText("view.size.small-graphic") + " (" + GraphicView.SMALL_GRAPHIC_RESOLUTION.width + " x " + GraphicView.SMALL_GRAPHIC_RESOLUTION.height + ")");
        largeGraphicRadioButton  = new JRadioButton(languageInfo.getText("view.size.large-graphic") + " (" + GraphicView.LARGE_GRAPHIC_RESOLUTION.width + " x " + GraphicView.LARGE_GRAPHIC_RESOLUTION.height + ")");
        customGraphicRadioButton = new JRadioButton(languageInfo.getText("view.size.custom-graphic"));

        // Preselecting custom keeps one button of the group on before load picks the real one.
        customGraphicRadioButton.setSelected(true);

        viewSizeButtonGroup = new ButtonGroup();
        // Models are collected in the same order the buttons are added, so array positions match
        // sizes and getScreenSizeIndex.
        ArrayList models = new ArrayList();

        viewSizeButtonGroup.add(smallGraphicRadioButton);
        models.add(smallGraphicRadioButton.getModel());

        viewSizeButtonGroup.add(largeGraphicRadioButton);
        models.add(largeGraphicRadioButton.getModel());

        viewSizeButtonGroup.add(customGraphicRadioButton);
        models.add(customGraphicRadioButton.getModel());

        ButtonModel buttonModels[] = new ButtonModel[models.size()];

        // The array passed in already has the list's length, so toArray fills it and returns it;
        // this. is needed because the local array has the same name as the field.
        this.buttonModels = (ButtonModel[])models.toArray(buttonModels);

        JLabel widthLabel  = new JLabel(languageInfo.getText("editor.width"));
        JLabel heightLabel = new JLabel(languageInfo.getText("editor.height"));

        sizeLabel(widthLabel);
        sizeLabel(heightLabel);

        widthField  = new ViewBuilderTextField();
        heightField = new ViewBuilderTextField();

        sizeField(widthField);
        sizeField(heightField);

        JPanel secondaryRadioButtonPanel = new JPanel();
        secondaryRadioButtonPanel.setLayout(new BoxLayout(secondaryRadioButtonPanel, BoxLayout.Y_AXIS));

        JPanel smallGraphicPanel = new JPanel();
        smallGraphicPanel.setLayout(new BoxLayout(smallGraphicPanel, BoxLayout.X_AXIS));

        smallGraphicPanel.add(smallGraphicRadioButton);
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

        // Glue at both ends centres the width and height pair inside the size box.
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

        // Width and height are filtered to numeric input, because saveWithNoUndoRedoToken parses
        // them with Integer.parseInt. An empty field keeps the view's current size.
        NumericValidator validator = new NumericValidator(widthField, null, false);
        widthField.setDocument(new DocumentValidator(validator));

        validator = new NumericValidator(heightField, null, false);
        heightField.setDocument(new DocumentValidator(validator));

        // Each radio button reports to the shared listener, so the size fields can follow a preset
        // or become editable.
        smallGraphicRadioButton.addActionListener(valueChangeListener);
        largeGraphicRadioButton.addActionListener(valueChangeListener);
        customGraphicRadioButton.addActionListener(valueChangeListener);

        sizeField(smallGraphicRadioButton);
        sizeField(largeGraphicRadioButton);
        sizeField(customGraphicRadioButton);
    }

    /**
     * Labels go in one column and their widgets in a parallel column, so each row lines up only if
     * both columns add items in the same order.
     */
    private void setupAdvancedProperties(JPanel panel, LanguageInfo languageInfo)
    {
        JLabel         themeLabel = new JLabel(languageInfo.getText("view.theme"));
        JLabel         actionTypeLabel = new JLabel(languageInfo.getText("link.action"));
        JLabel         actionCategoryLabel = new JLabel(languageInfo.getText("link.action-category"));
        JLabel         displayNameLabel = new JLabel(languageInfo.getText("link.display-name"));

        sizeLabel(themeLabel);
        sizeLabel(actionTypeLabel);
        sizeLabel(actionCategoryLabel);
        sizeLabel(displayNameLabel);

        themeComboBox = new ViewBuilderComboBox<Theme>(ThemeLibrarian.getThemes());
        // Action type is shown in a bordered JLabel, so the user cannot type it; save passes its
        // text back unchanged.
        actionField = new JLabel();
        actionField.setBorder(BorderFactory.createLineBorder(new Color(122, 138, 153)));
        actionCategoryField = new ViewBuilderTextField();
        displayNameField = new ViewBuilderTextField();

        sizeField(themeComboBox);
        sizeField(actionField);
        sizeField(actionCategoryField);
        sizeField(displayNameField);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(themeLabel);
        labelPanel.add(actionTypeLabel);
        labelPanel.add(actionCategoryLabel);
        labelPanel.add(displayNameLabel);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        fieldPanel.add(themeComboBox);
        fieldPanel.add(actionField);
        fieldPanel.add(actionCategoryField);
        fieldPanel.add(displayNameField);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(labelPanel);
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        panel.add(mainPanel);

        themeComboBox.addActionListener( valueChangeListener );

        actionField.addFocusListener(valueChangeListener);
        actionField.addKeyListener(valueChangeListener);

        actionCategoryField.addFocusListener(valueChangeListener);
        actionCategoryField.addKeyListener(valueChangeListener);

        displayNameField.addFocusListener(valueChangeListener);
        displayNameField.addKeyListener(valueChangeListener);
    }

    /**
     * The type load checks for before accepting an object.
     */
    public Class getEditClass() {
        return GraphicView.class;
    }

    public Object getEditedObject() {
        return editView;
    }

    /**
     * Nothing to prepare, since the constructor creates every widget.
     */
    public void initialize() {
    }

    public String getHelp() {
        return HelpLinks.HELP_LINK_1.toString();
    }

    /**
     * Returns false and changes nothing when the object is not a GraphicView. Otherwise it selects
     * the language whose locale matches the view's, copies each property into its widget, and sets
     * the size radio button and enablement.
     */
    public boolean load(Object object, View view, BasicEditor rootEditor) {
        if (object instanceof GraphicView) {
            this.view = view;
            LanguageFontRelation viewLanguage = view.getLanguageFontRelation();
            int selectIndex = 0;
            // Every entry is checked, so with several matching locales the last one wins. When the
            // view has a language but none matches, index 0 is chosen.
            for(int i = 0; i < languageList.getItemCount(); i++)
            {
                LanguageFontRelation language = (LanguageFontRelation) languageList.getItemAt(i);
                if(viewLanguage != null && viewLanguage.getLocale().equals(language.getLocale()))
                {
                    selectIndex = i;
                }
            }

            // With no view language, the combo box keeps whatever it showed before.
            if(viewLanguage != null)
                languageList.setSelectedIndex(selectIndex);

            editView = (GraphicView) object;
            themeComboBox.setSelectedItem(editView.getTheme());
            actionField.setText(editView.getActionType());
            actionCategoryField.setText(editView.getActionCategory());
            displayNameField.setText(editView.getInstance());
            // getScreenSizeIndex must return 0, 1 or 2 here to address one of the three models.
            viewSizeButtonGroup.setSelected(buttonModels[getScreenSizeIndex()], true);
            // The fields always show the view's actual size, even for a preset;
            // enableWidthAndHeight then disables them unless custom is selected.
            widthField.setText(String.valueOf(editView.getSize().width));
            heightField.setText(String.valueOf(editView.getSize().height));

            enableWidthAndHeight();
            return true;
        }

        return false;
    }

    /**
     * Maps the view's size to an offset from DEFAULT_PREDEFINED_SCREEN_SIZE: +0 for the small
     * resolution, +1 for the large one, +2 for anything else, matching the order of buttonModels.
     */
    private int getScreenSizeIndex()
    {
        if (editView.getSize().equals(GraphicView.SMALL_GRAPHIC_RESOLUTION))
            return GraphicView.DEFAULT_PREDEFINED_SCREEN_SIZE;
        else if (editView.getSize().equals(GraphicView.LARGE_GRAPHIC_RESOLUTION))
            return GraphicView.DEFAULT_PREDEFINED_SCREEN_SIZE+1;
        else
            return GraphicView.DEFAULT_PREDEFINED_SCREEN_SIZE+2;
    }

    /**
     * Returns true if the language or font changed or if the actuator reports a change in the
     * change set. It expects load to have set editView and the combo box to have a selection.
     */
    public boolean saveWithNoUndoRedoToken() {
        boolean changed = false;
        LanguageFontRelation language = (LanguageFontRelation) languageList.getSelectedItem();
        // The combo box entry is resolved by locale to the relation held in languageFontRelations,
        // and its locale and font are compared with the view's own relation.
        LanguageFontRelation languageFontRelation = languageFontRelations.getLanguageFontRelation(language.getLocale());
        LanguageFontRelation editViewLanguageFontRelation = editView.getLanguageFontRelation();
        boolean languageChanged = !(editViewLanguageFontRelation.getLocale().equals(languageFontRelation.getLocale()));
        // Font is compared separately from locale, so a matching locale with a different font
        // still refreshes the UI.
        boolean updateUI = !(editViewLanguageFontRelation.getFont().equals(languageFontRelation.getFont()));
        if(languageChanged) {
            changeLanguageActuator.changeLanguage(editView, languageFontRelation, this);
            changed = true;
        }
        if(updateUI) {
            // The UI is refreshed with the font of the selected language.
            builderUI.updateUI(languageFontRelation.getFont());
            changed = true;
        }
        Dimension size;
        // If either field fails to parse, e.g. an empty width or a number beyond int range, the
        // whole size falls back to the view's current size, including the field that did parse.
        try {
            size = new Dimension(Integer.parseInt(widthField.getText()), Integer.parseInt(heightField.getText()));
        } catch (NumberFormatException e) {
            size = editView.getSize();
        }
        // The setters below are grouped into one change set. endChangeSet's result is ORed in, so
        // an earlier language or font change keeps changed true even when the actuator reports
        // nothing.
        graphicViewActuator.startChangeSet();
        graphicViewActuator.setTheme((Theme)themeComboBox.getSelectedItem(), editView);
        graphicViewActuator.setActionType(actionField.getText(), editView);
        graphicViewActuator.setActionCategory(actionCategoryField.getText(), editView);
        graphicViewActuator.setInstance(displayNameField.getText(), editView);
        // The selected button index is passed with the size, so a preset choice reaches the
        // actuator along with its dimensions.
        graphicViewActuator.setSize(size, getSelectViewSizeRadioButton(), editView);
        changed |= graphicViewActuator.endChangeSet();
        return changed;
    }

    /**
     * Delegates to saveWithNoUndoRedoToken and discards whether anything changed.
     */
    public void save() {
        saveWithNoUndoRedoToken();
    }

    /**
     * When the small or large button is the changed object, the fields are overwritten with that
     * preset from sizes; e.g. choosing large writes LARGE_GRAPHIC_RESOLUTION's width and height.
     * Enablement is recomputed for every change.
     */
    public void valuesChanged(Object object)
    {
        if ((object == smallGraphicRadioButton)||(object == largeGraphicRadioButton))
            if (!customGraphicRadioButton.getModel().isSelected())
                setWidthAndHeight();

        enableWidthAndHeight();
    }

    /**
     * Always reports valid; the size fields are filtered to digits and bad numbers fall back at
     * save time.
     */
    public boolean isInputValid() {
        return true;
    }

    /**
     * Resource key of this editor's tab title.
     */
    public String getTitleResourceKey() {
        return "general.general-tab";
    }

    /**
     * The size fields are editable only while custom is selected; presets leave them showing fixed
     * values.
     */
    private void enableWidthAndHeight()
    {
        widthField.setEnabled(customGraphicRadioButton.getModel().isSelected());
        heightField.setEnabled(customGraphicRadioButton.getModel().isSelected());
    }

    /**
     * Callers must ensure a preset is selected, since the custom entry of sizes is an empty
     * Dimension.
     */
    private void setWidthAndHeight()
    {
        Dimension size = sizes[getSelectViewSizeRadioButton()];

        widthField.setText(String.valueOf(size.width));
        heightField.setText(String.valueOf(size.height));
    }
    /**
     * The combo box lists every relation from languageFontRelations and draws it with
     * LanguageFontRelationComboBoxCellRenderer. load and save both compare its entries by locale.
     */
    private void setupLanguageList(JPanel panel, LanguageInfo languageInfo,
        LanguageFontRelations languageFontRelations) {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        languageList = new ViewBuilderComboBox<LanguageFontRelation>(languageFontRelations.getLanguageFontRelations());
        sizeField(languageList);
        topPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        topPanel.add(languageList);
        topPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        String title  = languageInfo.getText("configure.view-properties.language-list-title");
        topPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(5, 0, 5, 0)));
        panel.add(topPanel);
        languageList.setRenderer(new LanguageFontRelationComboBoxCellRenderer());
    }
}
