/*
 * A Swing editor for the image association that the selection overlord currently focuses, split
 * into a General tab and an Advanced tab. Data moves both ways: displayValues copies the focused
 * association into the widgets, and saveValues compares each widget with the model and writes only
 * the differences. saveValues records each kind of change in one shared hint and announces it
 * through the modification observable, naming this pane as the source. Selection changes, focus
 * loss, Enter, checkbox clicks, locale switches and a remove-all event all go through saveValues
 * before anything new is shown. aboutToShow must supply the color map features, and
 * setModificationObservable its target, before an association is displayed or edited.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.common.BuilderUtilities.ReferenceNameChoice;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.SelectionObserver;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPart;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTreeNode;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

public class PropertiesPane implements ImageAssociationObserver {
	/**
	 * Guards populateComboBoxes so the action choices are loaded only once; it is set after the
	 * first load.
	 */
	private boolean hasBeenInitialized = false;
	/**
	 * Replaced in setupUI by the BorderLayout panel that holds the tabs, so getMainComponent
	 * returns that panel once construction is done.
	 */
	private JPanel mainPanel = new JPanel();
	private LanguageInfo lookup;
	/**
	 * May be null; enable then leaves the variable color checkbox disabled.
	 */
	private DatabasePane databasePane = null;
	/**
	 * Locale used to read and write label and hover text; it is null until setLocale runs, and the
	 * model is queried with whatever value it holds.
	 */
	private Locale currentLocale;
	private ImageAssociationSelectionOverlord selectionOverlord;
	/**
	 * Null until aboutToShow runs; saveValues, displayValues and the hotspot enabling logic read
	 * it whenever an association is being edited.
	 */
	private ColorMapFeatures colorMapFeatures;

	private ImageAssociationModificationObservable modificationObservable;
	/**
	 * The association being edited, or null when nothing is focused. Null makes saveValues return
	 * at once and makes displayValues disable and clear every widget.
	 */
	private ImageAssociationWithNode association = null;
	/**
	 * One hint object reused for every save. It is cleared at the start of saveValues, filled with
	 * the kinds of change found, and handed out with the notification.
	 */
	private ImageAssociationModificationHint hint = new ImageAssociationModificationHint();

	// components
	private JTextField nodePathTextField = new ViewBuilderTextField();

	private JTextField variableColorExpression = new ViewBuilderTextField();
	private JTextArea labelTextArea = new JTextArea();
	private JTextField hoverTextField = new ViewBuilderTextField();
	private JComboBox actionField = new ViewBuilderComboBox();
	private JTextField actionCategoryField = new ViewBuilderTextField();
	private JTextField instanceField = new ViewBuilderTextField();
	private JTextField facetField = new ViewBuilderTextField();
	private JCheckBox navigationCheckBox;
	private JCheckBox variableColorCheckBox;
	private JCheckBox labelCheckBox;
	private JCheckBox autoLabelLineCheckBox;

	private JCheckBox workIndependantlyCheckBox;
	private JCheckBox hasUnderlineCheckBox;

	private JCheckBox isLargeOvalCheckBox;
	private JCheckBox showPrimeCheckBox;
	private JCheckBox ovalNavigationCheckBox;

	private JToggleButton leftAlignmentButton = new JToggleButton();
	private JToggleButton centerAlignmentButton = new JToggleButton();
	private JToggleButton rightAlignmentButton = new JToggleButton();

	/**
	 * Checkboxes and alignment buttons write through on every click. The setSelected calls in
	 * displayValues and enable fire no ActionEvent, so refreshing the widgets does not loop back
	 * into saveValues.
	 */
	private ActionListener changeListener = e -> saveValues();
	/**
	 * These three keep the enabled state of dependent controls in step with the checkbox the user
	 * just clicked.
	 */
	private ActionListener labelChangeListener = e -> enableAutoLabelLineAppropriately();
	private ActionListener variableColorChangeListener = e -> enableVariableColorAppropriately();
	private ActionListener navigationChangeListener = e -> enableHotspotRelatedFieldsAppropriately();

	/**
	 * Section panels whose visibility aboutToShow switches according to the color map features.
	 */
	private JPanel ovalOptionsPanel;
	private JPanel navigationRegionOptionsPanel;
	private JPanel variableColorOptionsPanel;
	private JPanel labelOptionsPanel;
	private JPanel underlineLabelOptionPanel;
	private JPanel variableColorExpressionPanel;

	/**
	 * The whole UI is built before the selection observer is added, so the first selection
	 * callback finds every widget in place.
	 */
	public PropertiesPane(ImageAssociationSelectionOverlord selectionOverlord, LanguageInfo lookup, DatabasePane databasePane) {
		this.databasePane = databasePane;
		this.lookup = lookup;
		this.selectionOverlord = selectionOverlord;
		setupUI();

		selectionOverlord.addSelectionObserver(new PropertiesSelectionObserver(), true);
	}

	public Component getMainComponent() {
		return mainPanel;
	}

	/**
	 * Sends selection events to handleSelectionChange; the association argument is not used,
	 * because handleSelectionChange reads the focused association from the overlord itself.
	 */
	private class PropertiesSelectionObserver implements SelectionObserver {

		@Override
		public void selectionChanged(ImageAssociation newFocusedAssociation, Object changedBy) {
			handleSelectionChange(changedBy);
		}
	}

	/**
	 * Commits text edits when a listened text component loses focus.
	 */
	private class PropertiesFocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			saveValues();
		}
	}

	/**
	 * Commits text edits when Enter is pressed; other keys only edit the widget.
	 */
	private class PropertiesKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				saveValues();
			}
		}
	}

	/**
	 * Order matters: both tabs must exist before enable and addListeners touch their widgets. The
	 * pane starts disabled and empty because no association is being edited yet.
	 */
	private void setupUI() {
		mainPanel = new JPanel(new BorderLayout());
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		tabbedPane.add(lookup.getText("image-association.properties.general"), setupRegularChoices());
		tabbedPane.add(lookup.getText("image-association.properties.advanced"), setupAdvancedChoices());
		mainPanel.add(tabbedPane, BorderLayout.CENTER);

		enable(false);
		addListeners();
		populateComboBoxes();
	}

	/**
	 * createAllFields must run first, because the section panels added below are built there.
	 */
	private JPanel setupRegularChoices() {
		createAllFields();

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(createPathHeaderPanel());
		panel.add(createTextFieldPanel(nodePathTextField));
		panel.add(ovalOptionsPanel);
		panel.add(navigationRegionOptionsPanel);
		panel.add(variableColorOptionsPanel);
		panel.add(labelOptionsPanel);
		panel.add(Box.createVerticalStrut(10));
		panel.add(createLeftJustifiedPanel(new JLabel(lookup.getText("image-association.properties.hover-text"))));
		panel.add(createTextFieldPanel(hoverTextField));
		panel.add(Box.createVerticalStrut(2));
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	/**
	 * Label checkbox on top, then the indented auto label line option, then the label text and the
	 * alignment buttons.
	 */
	private JPanel createLabelOptionsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLeftJustifiedPanel(labelCheckBox));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLabelLineCheckboxPanel());
		panel.add(Box.createVerticalStrut(2));
		panel.add(createTextAlignmentPanel());
		return panel;
	}

	private JPanel createOvalOptionsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLeftJustifiedPanel(isLargeOvalCheckBox));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLeftJustifiedPanel(showPrimeCheckBox));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLeftJustifiedPanel(ovalNavigationCheckBox));
		return panel;
	}

	/**
	 * Creates the General tab checkboxes and wraps them in the section panels. Both oval labels
	 * are literal strings; the other captions come from the language lookup.
	 */
	private void createAllFields() {
		navigationCheckBox = new JCheckBox(lookup.getText("image-association.navigation"));
		isLargeOvalCheckBox = new JCheckBox("Is Large");
		showPrimeCheckBox = new JCheckBox("Show Prime Variable");
		ovalNavigationCheckBox = new JCheckBox(lookup.getText("image-association.navigation"));
		variableColorCheckBox = new JCheckBox(lookup.getText("image-association.variable-color"));
		labelCheckBox = new JCheckBox(lookup.getText("image-association.label"));
		autoLabelLineCheckBox = new JCheckBox(lookup.getText("image-association.auto-label-line"));

		ovalOptionsPanel = createOvalOptionsPanel();
		navigationRegionOptionsPanel = createLeftJustifiedComponentWithVerticalSpacingPanel(navigationCheckBox, false);
		variableColorOptionsPanel = createLeftJustifiedComponentWithVerticalSpacingPanel(variableColorCheckBox, false);
		labelOptionsPanel = createLabelOptionsPanel();
	}

	@NotNull
	private JPanel createPathHeaderPanel() {
		JPanel nplPanel = new JPanel();
		nplPanel.setLayout(new BoxLayout(nplPanel, BoxLayout.X_AXIS));
		nplPanel.add(new JLabel(lookup.getText("image-association.properties.path")));
		nplPanel.add(Box.createHorizontalGlue());
		return nplPanel;
	}

	/**
	 * Fixes the field height at 22 pixels, with a preferred width of 240. BoxLayout may stretch
	 * the width without limit or shrink it down to 1 pixel.
	 */
	private JPanel createTextFieldPanel(JTextField textField) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		textField.setPreferredSize(new Dimension(240, 22));
		textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		textField.setMinimumSize(new Dimension(1, 22));

		panel.add(textField);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	/**
	 * When setAlignmentX is true, both the component and the wrapper get X alignment 0. Inside the
	 * Advanced tab's vertical BoxLayout this lines the section up with the left edge instead of
	 * centering it.
	 */
	private JPanel createLeftJustifiedComponentWithVerticalSpacingPanel(JComponent component, boolean setAlignmentX) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalStrut(2));
		panel.add(createLeftJustifiedPanel(component));
		if (setAlignmentX) {
			component.setAlignmentX(0F);
			panel.setAlignmentX(0F);
		}
		return panel;
	}

	/**
	 * Trailing horizontal glue pushes the component to the left edge of its horizontal row.
	 */
	private JPanel createLeftJustifiedPanel(JComponent component) {
		JPanel ncbPanel = new JPanel();
		ncbPanel.setLayout(new BoxLayout(ncbPanel, BoxLayout.X_AXIS));
		ncbPanel.add(component);
		ncbPanel.add(Box.createHorizontalGlue());
		return ncbPanel;
	}

	@NotNull
	private JPanel createLabelLineCheckboxPanel() {
		JPanel allcbPanel = new JPanel();
		allcbPanel.setLayout(new BoxLayout(allcbPanel, BoxLayout.X_AXIS));
		allcbPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		allcbPanel.add(autoLabelLineCheckBox);

		allcbPanel.add(Box.createHorizontalGlue());
		return allcbPanel;
	}

	@NotNull
	private JPanel createTextAlignmentPanel() {
		JPanel taPanel = new JPanel();
		taPanel.setLayout(new BoxLayout(taPanel, BoxLayout.Y_AXIS));

		JPanel talPanel = new JPanel();
		talPanel.setLayout(new BoxLayout(talPanel, BoxLayout.X_AXIS));
		talPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		talPanel.add(new JLabel(lookup.getText("image-association.properties.label-text")));
		talPanel.add(Box.createHorizontalGlue());

		JPanel ltaPanel = new JPanel();
		ltaPanel.setLayout(new BoxLayout(ltaPanel, BoxLayout.X_AXIS));
		ltaPanel.setPreferredSize(new Dimension(240, 50));
		ltaPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		ltaPanel.setMinimumSize(new Dimension(1, 50));
		labelTextArea.setLineWrap(true);
		labelTextArea.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(labelTextArea);
		ltaPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		ltaPanel.add(scroll);

		taPanel.add(talPanel);
		taPanel.add(ltaPanel);
		taPanel.add(Box.createRigidArea(new Dimension(0, 2)));

		taPanel.add(setupAlignmentButtons());
		return taPanel;
	}

	/**
	 * Builds the Advanced tab and also creates the work-independently and underline checkboxes, so
	 * addListeners must not run before this. The action combo is made editable, so free text can
	 * be typed as well as a listed choice; saveAction handles both.
	 */
	private JPanel setupAdvancedChoices() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(0F);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		workIndependantlyCheckBox = new JCheckBox(lookup.getText("image-association.work-independently"));
		hasUnderlineCheckBox = new JCheckBox(lookup.getText("image-association.underline-label"));
		// Kept in a field so that aboutToShow can hide the underline option when labels are not
		// supported.
		underlineLabelOptionPanel = createLeftJustifiedComponentWithVerticalSpacingPanel(
				ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(hasUnderlineCheckBox, ""), true);

		panel.add(ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(actionField, lookup.getText("link.action")));
		panel.add(Box.createVerticalStrut(2));
		panel.add(ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(actionCategoryField, lookup.getText("link.action-category")));
		panel.add(Box.createVerticalStrut(2));
		panel.add(ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(instanceField, lookup.getText("link.instance")));
		panel.add(Box.createVerticalStrut(2));
		panel.add(ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(facetField, lookup.getText("link.facet")));
		panel.add(Box.createVerticalStrut(2));
		panel.add(ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(workIndependantlyCheckBox, ""));
		panel.add(Box.createVerticalStrut(2));
		// Kept in a field because aboutToShow hides the color expression when ovals are supported.
		variableColorExpressionPanel = createLeftJustifiedComponentWithVerticalSpacingPanel(
				ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel(variableColorExpression, lookup.getText("image-association.properties.user-defined")), true);
		panel.add(variableColorExpressionPanel);
		panel.add(underlineLabelOptionPanel);
		actionCategoryField.setEditable(true);
		facetField.setEditable(true);
		actionField.setEditable(true);
		instanceField.setEditable(true);
 		return panel;
	}

	/**
	 * Each loaded value is cast to ReferenceNameChoice; setAction also casts every combo item to
	 * that type.
	 */
	private void populateComboBoxes() {
		if (hasBeenInitialized) {
			return;
		}

		for (Object choice : BuilderUtilities.loadActionValues(lookup)) {
			actionField.addItem((ReferenceNameChoice) choice);
		}
		hasBeenInitialized = true;
	}


	/**
	 * The ButtonGroup keeps at most one alignment selected; getSelectedLabelAlignment maps the
	 * selection to 0, 1 or 2.
	 */
	private JPanel setupAlignmentButtons() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createRigidArea(new Dimension(20, 0)));

		panel.add(leftAlignmentButton);
		panel.add(centerAlignmentButton);
		panel.add(rightAlignmentButton);
		panel.add(Box.createHorizontalGlue());

		leftAlignmentButton.setIcon(VbImage.LEFT_ALIGNMENT.getIcon());
		centerAlignmentButton.setIcon(VbImage.CENTER_ALIGNMENT.getIcon());
		rightAlignmentButton.setIcon(VbImage.RIGHT_ALIGNMENT.getIcon());

		ButtonGroup group = new ButtonGroup();
		group.add(leftAlignmentButton);
		group.add(centerAlignmentButton);
		group.add(rightAlignmentButton);
		Insets insets = new Insets(1, 1, 1, 1);
		leftAlignmentButton.setMargin(insets);
		rightAlignmentButton.setMargin(insets);
		centerAlignmentButton.setMargin(insets);
		return panel;
	}

	/**
	 * Text components save on focus loss or Enter, and checkboxes and alignment buttons save on
	 * each click. The action combo and the category, instance and facet fields get no listener
	 * here, so their edits are written the next time saveValues runs for another reason.
	 */
	private void addListeners() {
		PropertiesFocusListener focusListener = new PropertiesFocusListener();
		PropertiesKeyListener keyListener = new PropertiesKeyListener();

		nodePathTextField.addFocusListener(focusListener);
		variableColorExpression.addFocusListener(focusListener);
		labelTextArea.addFocusListener(focusListener);
		hoverTextField.addFocusListener(focusListener);
		nodePathTextField.addKeyListener(keyListener);
		variableColorExpression.addKeyListener(keyListener);
		labelTextArea.addKeyListener(keyListener);
		hoverTextField.addKeyListener(keyListener);

		variableColorCheckBox.addActionListener(changeListener);
		navigationCheckBox.addActionListener(changeListener);
		labelCheckBox.addActionListener(changeListener);
		autoLabelLineCheckBox.addActionListener(changeListener);
		isLargeOvalCheckBox.addActionListener(changeListener);
		showPrimeCheckBox.addActionListener(changeListener);
		ovalNavigationCheckBox.addActionListener(changeListener);
		// The label, variable color and both navigation checkboxes also get a listener that
		// re-evaluates which dependent fields are usable.
		labelCheckBox.addActionListener(labelChangeListener);
		variableColorCheckBox.addActionListener(variableColorChangeListener);
		navigationCheckBox.addActionListener(navigationChangeListener);
		ovalNavigationCheckBox.addActionListener(navigationChangeListener);

		leftAlignmentButton.addActionListener(changeListener);
		rightAlignmentButton.addActionListener(changeListener);
		centerAlignmentButton.addActionListener(changeListener);

		workIndependantlyCheckBox.addActionListener(changeListener);
		hasUnderlineCheckBox.addActionListener(changeListener);
	}

	public void repaint() {
		mainPanel.repaint();
	}

	/**
	 * Selections made by this pane are ignored. Otherwise pending edits are first written into the
	 * old association, which the field still references, and only then is the field switched and
	 * the new one shown. Reversing the order would write the old widget values into the new
	 * association. The cast expects focused associations to carry a node; null passes through and
	 * disables the pane.
	 */
	private void handleSelectionChange(Object changedBy) {
		if (changedBy == this) {
			return;
		}

		ImageAssociation newAssociation = selectionOverlord.getFocusedAssociation();
		saveValues();
		association = (ImageAssociationWithNode) newAssociation;
		displayValues();
	}

	/**
	 * Compares each widget with the model and writes only the differences, so a save with no edits
	 * sends no notification. Text is compared with isEqual and checkboxes with !=. Each difference
	 * sets changesMade and, for most fields, a hint flag.
	 */
	private void saveValues() {
		if (association == null) {
			return;
		}

		boolean changesMade = false;
		hint.clear();

		// The hint receives both the old and the new path, so it is filled before setPath
		// overwrites the old one.
		if (!isEqual(nodePathTextField.getText(), association.getPath())) {
			hint.pathChanged(association.getPath(), nodePathTextField.getText());
			association.setPath(nodePathTextField.getText());
			changesMade = true;
		}

		// A changed variable color expression sets changesMade but no hint flag.
		if (!isEqual(variableColorExpression.getText(), association.getVariableColorExpression())) {
			association.setVariableColorExpression(variableColorExpression.getText());
			changesMade = true;
		}

		// Label text is written only when ovals are unsupported; in oval mode the text area
		// content is not stored. The cast assumes the association has a Label part in that mode.
		if (!colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals)) {
			String labelText = labelTextArea.getText();
			if (!isEqual(labelText, association.getLabelText(currentLocale))) {
				LabelAssociationPart part = (LabelAssociationPart) association.getPart(PartType.Label);
				part.setLabelText(labelText, currentLocale);
				hint.setLabelTextChanged(currentLocale);
				changesMade = true;
			}
		}
		if (!isEqual(hoverTextField.getText(), association.getHoverText(currentLocale)) ) {
			association.setHoverText(hoverTextField.getText(), currentLocale);
			hint.setUnspecifiedChange();
			changesMade = true;
		}
		// saveAction writes the action, sets its own hint flag and reports whether anything
		// changed.
		if (saveAction()) {
			changesMade = true;
		}

		if (!isEqual(actionCategoryField.getText(), association.getActionCategory())) {
			association.setActionCategory(actionCategoryField.getText());
			hint.setUnspecifiedChange();
			changesMade = true;
		}

		if (!isEqual(facetField.getText(), association.getFacet())) {
			association.setFacet(facetField.getText());
			hint.setUnspecifiedChange();
			changesMade = true;
		}

		if (!isEqual(instanceField.getText(), association.getInstance())) {
			association.setInstance(instanceField.getText());
			hint.setUnspecifiedChange();
			changesMade = true;
		}


		if (association.hasNavigationRegion() != navigationCheckBox.isSelected()) {
			association.hasNavigationRegion(navigationCheckBox.isSelected());
			hint.setUsesNavigationRegionChanged();
			changesMade = true;
		}

		if (association.hasVariableColor() != variableColorCheckBox.isSelected()) {
			association.hasVariableColor(variableColorCheckBox.isSelected());
			hint.setUsesVariableColorRegionChanged();
			changesMade = true;
		}

		if (association.hasLabel() != labelCheckBox.isSelected()) {
			association.hasLabel(labelCheckBox.isSelected());
			hint.setUsesLabelChanged();
			changesMade = true;
		}

		// This is checked after hasLabel has been updated above, so the auto label line is stored
		// only while the association has a label. Without a label the checkbox state stays out of
		// the model.
		if (association.hasLabel() && association.hasAutoLabelLine() != autoLabelLineCheckBox.isSelected()) {
			association.hasAutoLabelLine(autoLabelLineCheckBox.isSelected());
			hint.setUsesAutoLabelLineChanged();
			changesMade = true;
		}

		// Oval settings are saved only in oval mode and assume an Oval part; they set no hint
		// flag. showPrime is written only while the prime variable is enabled, and
		// updatePrimeCheckBoxEnabled then resyncs the box, so for a disabled prime variable it
		// ends up disabled and cleared.
		if (colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals)) {
			OvalAssociationPart part = (OvalAssociationPart) association.getPart(PartType.Oval);
			if (!(part.isLarge() == isLargeOvalCheckBox.isSelected())) {
				part.setLarge(isLargeOvalCheckBox.isSelected());
				changesMade = true;
			}
			if (part.isPrimeVariableEnabled() && !(part.getShowPrime() == showPrimeCheckBox.isSelected())) {
				part.setShowPrime(showPrimeCheckBox.isSelected());
				changesMade = true;
			}
			if (!(part.hasNavigation() == ovalNavigationCheckBox.isSelected())) {
				part.setHasNavigation(ovalNavigationCheckBox.isSelected());
				changesMade = true;
			}

			updatePrimeCheckBoxEnabled(part);
		}

		// Example: with the center button selected this gives 1; if the association holds 0, it
		// becomes 1 and the hint records an alignment change.
		int newAlignment = getSelectedLabelAlignment();
		if (association.getLabelAlignment() != newAlignment) {
			association.setLabelAlignment(newAlignment);
			hint.setLabelAlignmentChanged();
			changesMade = true;
		}


		if (association.worksIndependently() != workIndependantlyCheckBox.isSelected()) {
			association.workIndependently(workIndependantlyCheckBox.isSelected());
			hint.hasWorksIndependentlyChanged();
			changesMade = true;
		}

		if (association.hasUnderline() != hasUnderlineCheckBox.isSelected()) {
			association.hasUnderline(hasUnderlineCheckBox.isSelected());
			hint.setLabelCenterChanged();
			changesMade = true;
		}

		// The notification names this pane as the source, which lets associationModified skip the
		// echo of its own save.
		if (changesMade) {
			modificationObservable.notifyChange(association, this, hint);
		}
	}

	/**
	 * Makes the Show Prime box usable only when the part's prime variable is enabled, and shows it
	 * selected only when the variable is both enabled and shown.
	 */
	private void updatePrimeCheckBoxEnabled(OvalAssociationPart part) {
		showPrimeCheckBox.setEnabled(part.isPrimeVariableEnabled());
		showPrimeCheckBox.setSelected(part.isPrimeVariableEnabled() && part.getShowPrime());
	}

	/**
	 * The combo editor holds either a listed ReferenceNameChoice, which is saved by its stored
	 * value, or typed text, which is saved through toString. A null item counts as the empty
	 * string. Example: typed "next" is saved as "next", while a chosen entry is saved as its
	 * stored value rather than its display text.
	 */
	private boolean saveAction() {
		String value = "";
		Object selected =  actionField.getEditor().getItem();
		if (selected != null) {
			if (selected instanceof ReferenceNameChoice) {
				value = ((ReferenceNameChoice)selected).getStoredValue();
			} else {
				value = selected.toString();
			}
		}
		if (!isEqual(value, association.getAction())) {
			association.setAction(value);
			hint.setUnspecifiedChange();
			return true;
		}
		return false;
	}

	/**
	 * Treats a null model value as equal to empty widget text, so an unset field shown as "" is
	 * not rewritten as "". Example: ("", null) gives true, ("a", null) gives false, and any other
	 * pair uses plain equals. one must be non-null when the model value is null.
	 */
	private boolean isEqual(String one, String twoPossiblyNull) {
		if (twoPossiblyNull == null) {
			return one.equals("");
		}
		return twoPossiblyNull.equals(one);
	}

	/**
	 * enable(true) runs first and turns everything on. After the widgets are filled, the three
	 * enable...Appropriately calls switch the dependent controls off again according to the
	 * checkbox states just set.
	 */
	private void displayValues() {
		if (association == null) {
			enable(false);
			return;
		}

		enable(true);

		nodePathTextField.setText(association.getPath());
		variableColorExpression.setText(association.getVariableColorExpression());
		labelTextArea.setText(association.getLabelText(currentLocale));
		hoverTextField.setText(association.getHoverText(currentLocale));
		// The action goes through setAction so that a known value shows as its listed choice
		// rather than as raw text.
		setAction(association);
		actionCategoryField.setText(association.getActionCategory());
		facetField.setText(association.getFacet());
		instanceField.setText(association.getInstance());
		navigationCheckBox.setSelected(association.hasNavigationRegion());
		variableColorCheckBox.setSelected(association.hasVariableColor());
		labelCheckBox.setSelected(association.hasLabel());
		autoLabelLineCheckBox.setSelected(association.hasAutoLabelLine());
		// Oval settings are shown only in oval mode, and this branch assumes the association has
		// an Oval part.
		if (colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals)) {
			OvalAssociationPart part = (OvalAssociationPart) association.getPart(PartType.Oval);
			isLargeOvalCheckBox.setSelected(part.isLarge());
			showPrimeCheckBox.setSelected(part.isPrimeVariableEnabled() && part.getShowPrime());
			ovalNavigationCheckBox.setSelected(part.hasNavigation());
			updatePrimeCheckBoxEnabled(part);
		}
		workIndependantlyCheckBox.setSelected(association.worksIndependently());
		hasUnderlineCheckBox.setSelected(association.hasUnderline());

		enableAutoLabelLineAppropriately();
		enableVariableColorAppropriately();
		enableHotspotRelatedFieldsAppropriately();

		// label alignment: 0 = left, 1 = center, 2 = right
		switch (association.getLabelAlignment()) {
			// Any value other than 0, 1 or 2 leaves the previously selected button as it was.
			case 0:
				leftAlignmentButton.setSelected(true);
				break;
			case 1:
				centerAlignmentButton.setSelected(true);
				break;
			case 2:
				rightAlignmentButton.setSelected(true);
				break;
		}
	}

	/**
	 * Searches the items in order for a choice whose stored value equals the model action, and
	 * shows the first match as that choice. With no match, the raw action string goes into the
	 * editor, so free-typed actions survive a display and save round trip.
	 */
	private void setAction(ImageAssociationWithNode association) {
		boolean madeChanges = false;
		for (int index = 0; index < actionField.getItemCount() && !madeChanges; index++) {
			ReferenceNameChoice rnc = (ReferenceNameChoice) actionField.getItemAt(index);
			if (rnc.getStoredValue().equals(association.getAction())) {
				actionField.getEditor().setItem(rnc);
				madeChanges = true;
			}
		}
		if (!madeChanges) {
			actionField.getEditor().setItem(association.getAction());
		}
	}

	/**
	 * Most controls simply follow the flag. The variable color checkbox follows its own rule: it
	 * is enabled only when there is a database pane, an association with a tree node and an
	 * original point, and then only if that tree node can have variable color.
	 */
	private void enable(boolean enable) {
		nodePathTextField.setEnabled(enable);
		variableColorExpression.setEnabled(enable);
		hoverTextField.setEnabled(enable);
		actionCategoryField.setEnabled(enable);

		facetField.setEnabled(enable);
		actionField.setEnabled(enable);
		instanceField.setEnabled(enable);
		navigationCheckBox.setEnabled(enable);
		if (databasePane != null && association != null) {
			AssociationTreeNode treeNode = databasePane.getTreeNode(association.getKey());
			if (treeNode != null) {
				if (association.getOriginalPoint() != null) {
					variableColorCheckBox.setEnabled(treeNode.canHaveVariableColor());
				} else {
					variableColorCheckBox.setEnabled(false);
				}
			} else {
				variableColorCheckBox.setEnabled(false);
			}
		} else {
			variableColorCheckBox.setEnabled(false);
		}

		labelCheckBox.setEnabled(enable);
		autoLabelLineCheckBox.setEnabled(enable);
		isLargeOvalCheckBox.setEnabled(enable);
		showPrimeCheckBox.setEnabled(enable);
		ovalNavigationCheckBox.setEnabled(enable);
		workIndependantlyCheckBox.setEnabled(enable);
		hasUnderlineCheckBox.setEnabled(enable);
		nodePathTextField.setEditable(enable);
		variableColorExpression.setEditable(enable);
		hoverTextField.setEditable(enable);

		leftAlignmentButton.setEnabled(enable);
		rightAlignmentButton.setEnabled(enable);
		centerAlignmentButton.setEnabled(enable);

		// The background colors come from the look and feel defaults, so disabled fields look
		// inactive.
		Color backgroundColor;
		if (enable) {
			backgroundColor = (Color) UIManager.getDefaults().get("TextField.background");
		} else {
			backgroundColor = (Color) UIManager.getDefaults().get("TextField.inactiveBackground");
		}

		enableTextArea(labelTextArea, enable);
		hoverTextField.setBackground(backgroundColor);
		actionField.getEditor().getEditorComponent().setBackground(backgroundColor);
		actionCategoryField.setBackground(backgroundColor);
		facetField.setBackground(backgroundColor);
		instanceField.setBackground(backgroundColor);

		// Disabling also clears each widget so no values from the previous association stay
		// visible. These setSelected calls fire no ActionEvent, so nothing is saved.
		if (!enable) {
			nodePathTextField.setText("");
			variableColorExpression.setText("");
			labelTextArea.setText("");
			hoverTextField.setText("");

			actionField.setSelectedItem("");
			actionCategoryField.setText("");
			instanceField.setText("");
			facetField.setText("");

			navigationCheckBox.setSelected(false);
			variableColorCheckBox.setSelected(false);
			labelCheckBox.setSelected(false);
			autoLabelLineCheckBox.setSelected(false);

			isLargeOvalCheckBox.setSelected(false);
			showPrimeCheckBox.setSelected(false);
			ovalNavigationCheckBox.setSelected(false);

			workIndependantlyCheckBox.setSelected(false);
			hasUnderlineCheckBox.setSelected(false);
		}
		// The label dependency is applied last, because the code above may have just enabled the
		// label-dependent controls.
		enableAutoLabelLineAppropriately();


	}

	/**
	 * Sets enabled, editable and a matching background from the UIManager text field defaults in
	 * one step.
	 */
	private void enableTextArea(JTextComponent textComponent, boolean enable) {
		textComponent.setEnabled(enable);
		textComponent.setEditable(enable);
		Color backgroundColor;
		if (enable) {
			backgroundColor = (Color) UIManager.getDefaults().get("TextField.background");
		} else {
			backgroundColor = (Color) UIManager.getDefaults().get("TextField.inactiveBackground");
		}
		textComponent.setBackground(backgroundColor);
	}

	/**
	 * The auto label line, alignment buttons, label text and underline are usable only while the
	 * label box is both selected and enabled, so disabling the pane also disables them.
	 */
	private void enableAutoLabelLineAppropriately() {
		boolean enabled = labelCheckBox.isSelected() && labelCheckBox.isEnabled();

		autoLabelLineCheckBox.setEnabled(enabled);
		leftAlignmentButton.setEnabled(enabled);
		centerAlignmentButton.setEnabled(enabled);
		rightAlignmentButton.setEnabled(enabled);
		enableTextArea(labelTextArea, enabled);
		hasUnderlineCheckBox.setEnabled(enabled);
	}

	/**
	 * The color expression is editable only while the variable color box is selected.
	 */
	private void enableVariableColorAppropriately() {
		boolean enabled = variableColorCheckBox.isSelected();
		enableTextArea(variableColorExpression, enabled);
	}

	/**
	 * Hover text needs navigation, while the action, category, facet and instance fields need
	 * navigation or oval mode. Example: in oval mode with oval navigation off, hover is disabled
	 * but the action fields stay enabled. The combo's editor is adjusted only when it is a text
	 * component.
	 */
	private void enableHotspotRelatedFieldsAppropriately() {
		boolean isNavigationChecked = isNavigationChecked();
		boolean enabled = isNavigationChecked || colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals);
		enableTextArea(hoverTextField, isNavigationChecked);
		if (actionField.getEditor().getEditorComponent() instanceof JTextComponent) {
			enableTextArea((JTextComponent)actionField.getEditor().getEditorComponent(), enabled);
		}
		actionField.setEnabled(enabled);
		enableTextArea(actionCategoryField, enabled);
		enableTextArea(facetField, enabled);
		enableTextArea(instanceField, enabled);

	}

	/**
	 * In oval mode navigation comes from the oval checkbox; otherwise it comes from the region
	 * checkbox.
	 */
	private boolean isNavigationChecked() {
		if (colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals)) {
			return ovalNavigationCheckBox.isSelected();
		}
		return navigationCheckBox.isSelected();
	}

	public void setModificationObservable(ImageAssociationModificationObservable modificationObservable) {
		this.modificationObservable = modificationObservable;
	}

	/**
	 * Redisplays only for changes that someone else made to the association being edited. This
	 * pane's own notifications come back with changedBy == this and are skipped.
	 */
	@Override
	public void associationModified(ImageAssociation changedAssociation, Object changedBy, ImageAssociationModificationHint hint) {
		if (changedBy == this) {
			return;
		}
		if (!changedAssociation.equals(association)) {
			return;
		}

		displayValues();
	}


	@Override
	public void associationCreated(ImageAssociation association, Object createdBy) {
		// no need to update anything as a result of creation.
	}

	@Override
	public void associationRemoved(ImageAssociation association, Object removedBy) {
		// no need to update anything as a result of removal.
	}

	/**
	 * Flushes pending edits into the current association; the reference itself is kept.
	 */
	@Override
	public void allAssociationsRemoved(Object removedBy) {
		saveValues();
	}

	/**
	 * Returns 0 when no button is selected.
	 */
	public int getSelectedLabelAlignment() {
		if (centerAlignmentButton.isSelected()) {
			return 1;
		}
		if (rightAlignmentButton.isSelected()) {
			return 2;
		}
		return 0;
	}

	/**
	 * Order is required: edits in the text fields belong to the old locale and are saved under it
	 * before switching. Label and hover text are then reloaded for the new locale. Example: going
	 * from locale A to locale B stores the typed hover text as A's, then shows B's.
	 */
	public void setLocale(Locale currentLocale) {
		saveValues();
		this.currentLocale = currentLocale;
		displayValues();
	}

	/**
	 * Takes family and style from the given font but keeps the current size of the path field. The
	 * path and color expression fields keep their own font.
	 */
	public void setFont(Font font) {
		float size = nodePathTextField.getFont().getSize();
		Font derivedFont = font.deriveFont(size);
		labelTextArea.setFont(derivedFont);
		hoverTextField.setFont(derivedFont);
		actionField.setFont(derivedFont);
		actionCategoryField.setFont(derivedFont);
		instanceField.setFont(derivedFont);
		facetField.setFont(derivedFont);

	}

	/**
	 * This only changes section visibility; enabled states are recomputed on the next
	 * displayValues. The stored features are read on every save and display.
	 */
	public void aboutToShow(ColorMapFeatures colorMapFeatures) {
		this.colorMapFeatures = colorMapFeatures;
		boolean supportsOvals = colorMapFeatures.supports(ColorMapFeatures.Feature.Ovals);

		ovalOptionsPanel.setVisible(supportsOvals);
		navigationRegionOptionsPanel.setVisible(colorMapFeatures.supports(ColorMapFeatures.Feature.NavigationRegions));
		variableColorOptionsPanel.setVisible(colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions));

		boolean supportsLabels = colorMapFeatures.supports(ColorMapFeatures.Feature.Labels);
		labelOptionsPanel.setVisible(supportsLabels);
		underlineLabelOptionPanel.setVisible(supportsLabels);

		// The color expression field is hidden in oval mode.
		variableColorExpressionPanel.setVisible(!supportsOvals);
	}
}
