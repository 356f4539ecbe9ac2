/*
 * Swing tab for laying out how a microblock definition's properties are displayed: a
 * displayed-field editor panel in the centre, a column of piece-editing buttons on its left and a
 * row of tab-management buttons above it. It listens to the current-editor observable and to the
 * static editor service for editor, definition, conditional-expression and validity changes, and
 * rebuilds the panel from the current displayed-field editor while keeping the user's selected
 * tab, selected pieces and scroll position. Clicks in the panel arrive through
 * MySelectionListener, which records one focused piece and a list of selected pieces; each button
 * action hands these to the displayed-field editor together with the dialog helpers it may need.
 * After each change enableButtonsAppropriately recomputes which buttons are usable from the
 * editor, the two selections, read-only mode and advanced mode.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameErrorHighlighter;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TabContentsEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.microblockbuilder.AssociatedSwingDisplayedFieldFactoryInteraction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ConditionalExpressionInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CorrectionInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.EditHintInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.EditorTypeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.RenameInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SwingMoveToTabbedPaneInteraction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.AddCommonDisplayedFieldsAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The constructor registers this object with four observer sources, and performCleanup removes the
 * same four registrations, so it belongs wherever the tab is discarded.
 */
public class PropertyEditorTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
                                                       MicroblockDefinitionEditorService.ConditionalExpressionsObserver,
                                                       MicroblockDefinitionEditorService.ValidityChangeObserver {

    /**
     * Root component handed out by getComponent; setupUI gives it a 10-pixel empty border and puts
     * all content in its centre.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());

    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private ErrorReporter errorReporter;
    /**
     * Last error level received for property-editor validation, reported by getErrorLevel; it
     * starts at NONE and is only updated in validityChanged.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
    private LanguageInfo languageInfo;
    /**
     * Decides which buttons getSideButtonPanel lays out and whether the advanced actions can be
     * enabled.
     */
    private boolean isAdvancedMode;
    /**
     * When true, every editing button stays disabled; only select-in-tree and property info remain
     * usable once something is selected.
     */
    private boolean isReadOnly;
    private FrameParentHTMLViewer frameParentHTMLViewer;

    private RenameInteractionUI renameInteractionUI;
    private EditorTypeInteractionUI editorTypeInteractionUI;
    private SelectAttributeInteractionUI selectAttributeInteractionUI;

    /**
     * Links pieces and UI components in both directions (get on a UI component gives its piece,
     * get on a piece gives its component) and supplies the external-name UI elements. It must
     * exist before setupUI, which passes it to the DisplayedFieldEditorPanel.
     */
    private AssociatedSwingDisplayedFieldFactoryInteraction factoryInteraction;

    private MicroblockDefinitionEditor editor;
    /**
     * Obtained from the editor and null whenever there is no editor; every action on the layout
     * goes through it, which is why most actions check it for null first.
     */
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
    /**
     * Shared with the properties pane: its tree selection supplies the properties to add, and
     * selectPropertiesInTree writes its selection.
     */
    private PropertyTreePanel propertyTreePanel;

    private DisplayedFieldEditorPanel displayedFieldEditorPanel;
    /**
     * The most recently clicked piece, used by the single-piece actions (rename row, external
     * name, spacer, static text, header and so on); null when nothing or an unmapped component was
     * clicked.
     */
    private DisplayedFieldUIComponentToPieceAssociation focusedItem;
    /**
     * All highlighted pieces, used by the multi-piece actions such as remove, move, group and
     * toggle bold; cleared on editor change and rebuilt by reselectItems after each panel rebuild.
     */
    private List<DisplayedFieldUIComponentToPieceAssociation> selectedItems = new ArrayList<DisplayedFieldUIComponentToPieceAssociation>();

    /**
     * Created on first use by the conditional-expression button and reused afterwards.
     */
    private ConditionalExpressionInteractionUI conditionalExpressionInteractionUI;
    /**
     * Created on first use by the move-to-other-tab button and reused afterwards.
     */
    private SwingMoveToTabbedPaneInteraction swingMoveToTabbedPaneInteraction;

    private JButton addPropertyButton;
    private JButton removeButton;
    private JButton moveBeforeButton;
    private JButton moveAfterButton;
    private JButton renameRowButton;
    private JButton editEditorTypeButton;
    private JButton editPropertyInternalNameButton;
    private JButton editEditorHintButton;
    private JButton groupOnSingleRowButton;
    private JButton placeChildrenOnSeparateRowsButton;
    private JButton addReferenceNameFieldButton;
    private JButton addNewVerticalSpacerButton;
    private JButton addNewStaticTextButton;
    private JButton selectInTreeButton;
    private JButton setConditionalExpressionButton;
    private JButton moveToOtherTab;
    private JButton renameTabButton;
    private JButton removeTabButton;
    private JButton addNewTabButton;
    private JButton moveTabRightButton;
    private JButton moveTabLeftButton;
    private JButton addCommonPropertyButton;
    private JButton groupIntoTitledBorderButton;
    private JButton toggleBoldTextButton;
    private JButton toggleSentenceButton;
    private JButton createHeaderButton;
    private JButton getPropertyInfoButton;
    private JLabel hasHiddenPropertiesLabel;

    /**
     * Reset and re-pointed at the current external-name UI elements every time the panel is
     * rebuilt, since the rebuild replaces those elements.
     */
    private ExternalNameErrorHighlighter externalNameErrorHighlighter = new ExternalNameErrorHighlighter();

    /**
     * The order of steps matters: factoryInteraction and propertyTreePanel must be set before
     * setupUI, which passes the first into the panel and attaches a listener to the second's tree,
     * and setupUI must run before enableButtonsAppropriately because it creates the buttons that
     * method enables. The interaction dialogs built at the end are only read when a button is
     * clicked.
     */
    public PropertyEditorTabPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, boolean isAdvancedMode, ErrorReporter errorReporter, LanguageInfo languageInfo, boolean isReadOnly, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, PropertiesPane propertiesPane) {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.isAdvancedMode = isAdvancedMode;
        this.errorReporter = errorReporter;
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;
        this.frameParentHTMLViewer = frameParentHTMLViewer;

        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addConditionalExpressionsObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // The selection listener given here is how clicks in the panel reach focusedItem and
        // selectedItems.
        this.factoryInteraction = new AssociatedSwingDisplayedFieldFactoryInteraction(languageInfo, new MySelectionListener(), choicesFilterLord, frameParentHTMLViewer, new CorrectionInteractionUI(parent, languageInfo, currentMicroblockDefinitionEditorObserverable), null);
        this.propertyTreePanel = propertiesPane.getPropertyTreePanel();

        setupUI();
        enableButtonsAppropriately();

        renameInteractionUI = new RenameInteractionUI(parent, languageInfo);
        editorTypeInteractionUI = new EditorTypeInteractionUI(parent, languageInfo);
        selectAttributeInteractionUI = new SelectAttributeInteractionUI(parent);
    }

    /**
     * Builds the tab as nested BorderLayouts: the editor panel in the centre, the piece buttons to
     * the west and the tab buttons to the north.
     */
    private void setupUI() {
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        displayedFieldEditorPanel = new DisplayedFieldEditorPanel(frameParentHTMLViewer, languageInfo, factoryInteraction);
        JPanel rightSidePanel = new JPanel(new BorderLayout());
        rightSidePanel.add(displayedFieldEditorPanel.getMainPanel(), BorderLayout.CENTER);
        rightSidePanel.add(getSideButtonPanel(), BorderLayout.WEST);
        rightSidePanel.add(getTopButtonPanel(), BorderLayout.NORTH);

        mainPanel.add(rightSidePanel, BorderLayout.CENTER);

        // Runs last because the listener it adds calls enableButtonsAppropriately, which needs
        // every button to exist.
        setupListeners();
    }

    /**
     * Builds the horizontal tab bar: the hidden-pieces warning at the far left, the tab buttons
     * centred between two glues, and the add-common-property button at the far right.
     */
    private Component getTopButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // These tab actions do not check for a null displayed-field editor themselves;
        // enableButtonsAppropriately keeps them disabled when there is none or when no selected
        // tab can be found.
        addNewTabButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("add.png"), "Add New Tab") {
            public void actionPerformed(ActionEvent e) {
                TabContentsPiece tabContentsPiece = microblockDefinitionDisplayedFieldEditor.addNewTab(renameInteractionUI);
                // Switches the tabbed pane to the newly added tab; setSelectedTabContentsPiece
                // returns without effect if the piece is not found among the root tabs.
                setSelectedTabContentsPiece(tabContentsPiece);
            }
        });
        removeTabButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("remove.png"), "Remove Selected Tab") {
            public void actionPerformed(ActionEvent e) {
                removeTabPane();
            }
        });

        renameTabButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("edit.png"), "Rename Selected Tab") {
            public void actionPerformed(ActionEvent e) {
                renameTabPane();
            }
        });

        moveTabLeftButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-left.png"), "Move Tab Left") {
            public void actionPerformed(ActionEvent e) {
                moveTab(true);
            }
        });

        moveTabRightButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-right.png"), "Move Tab Right") {
            public void actionPerformed(ActionEvent e) {
                moveTab(false);
            }
        });

        // Unlike the other buttons this is a plain JButton built from a separate action class,
        // which receives this tab pane along with the parent frame and the observable.
        addCommonPropertyButton = new JButton(new AddCommonDisplayedFieldsAction(parent, currentMicroblockDefinitionEditorObserverable, this));

        // Bold red text that reads empty unless populateHasHiddenPropertiesLabel finds hidden
        // pieces, so it takes no visible space when nothing is hidden.
        hasHiddenPropertiesLabel = new JLabel();
        hasHiddenPropertiesLabel.setFont(hasHiddenPropertiesLabel.getFont().deriveFont(Font.BOLD));
        hasHiddenPropertiesLabel.setForeground(Color.red);

        panel.add(hasHiddenPropertiesLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(addNewTabButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(removeTabButton);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(renameTabButton);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(moveTabLeftButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(moveTabRightButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(addCommonPropertyButton);

        return panel;
    }


    /**
     * Builds the vertical column of piece-editing buttons. Every button is created whether or not
     * it is shown, so enableButtonsAppropriately can call setEnabled on all of them without null
     * checks; only the layout depends on isAdvancedMode.
     */
    private Component getSideButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // Passes the tree's selected properties, the focused piece and the currently selected tab,
        // plus dialogs for picking an attribute and naming, to the displayed-field editor.
        addPropertyButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-right.png"), languageInfo.getText("add-property")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.addPropertyDisplayedField(propertyTreePanel.getSelectedProperties(), getFocusedEditorPiece(), selectAttributeInteractionUI, renameInteractionUI, getSelectedTabContentsPiece());
            }
        });

        // Acts on every selected piece, not only the focused one; the button is enabled only when
        // isRemoveAvailable approves that same list.
        removeButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("remove.png"), languageInfo.getText("remove-property")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.remove(getSelectedEditorPieces());
            }
        });

        // Moves the whole selection as a group; the move-after action below mirrors this.
        moveBeforeButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-up.png"), languageInfo.getText("moveup-property")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.moveRowLevelPiecesBefore(getSelectedEditorPieces());
            }
        });

        moveAfterButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-down.png"), languageInfo.getText("movedown-property")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.moveRowLevelPiecesAfter(getSelectedEditorPieces());
            }
        });

        renameRowButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("edit.png"), "Rename the currently selected row text") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.renameNonTabContentsPiece(getFocusedEditorPiece(), renameInteractionUI);
            }
        });

        // Has no null check of its own because editPropertyInternalName checks and returns early.
        editPropertyInternalNameButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("edit-external-name.png"), "Edit the property's external name for search/replace and scripting.") {
            public void actionPerformed(ActionEvent e) {
                editPropertyInternalName();
            }
        });

        editEditorTypeButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("editor-type.png"), languageInfo.getText("change-editorType")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) changeEditorType();
            }
        });

        editEditorHintButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("editor-hint.png"), languageInfo.getText("change-editor-hint")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) changeEditorHint();
            }
        });

        // Groups all selected pieces onto one row; its counterpart below splits only the focused
        // piece's children back onto separate rows.
        groupOnSingleRowButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("collapse-alt.png"), languageInfo.getText("add-compound-property-tooltip")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.groupOntoSingleRow(getSelectedEditorPieces());
            }
        });

        placeChildrenOnSeparateRowsButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("expand-alt.png"), languageInfo.getText("break-compound-property-tooltip")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.placeChildrenOnSeparateRows(getFocusedEditorPiece());
            }
        });

        groupIntoTitledBorderButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("titled-border.png"), "Group into a titled border") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.groupIntoTitledBorder(getSelectedEditorPieces(), renameInteractionUI);
            }
        });

        addReferenceNameFieldButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("add-reference-name.png"), "Add a reference name field.") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.addReferenceName(getFocusedEditorPiece());
            }
        });

        addNewVerticalSpacerButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("add-vertical-spacer.png"), "Add a vertical spacer") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.createVerticalSpacer(getFocusedEditorPiece());
            }
        });

        addNewStaticTextButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("add-text.png"), "Add static text") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.createStaticText(getFocusedEditorPiece(), renameInteractionUI);
            }
        });

        selectInTreeButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("find-to-left.png"), languageInfo.getText("select-in-tree-tooltip")) {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) selectPropertiesInTree();
            }
        });

        // Advanced-only action; the dialog is built lazily on first click and then reused for
        // later edits.
        setConditionalExpressionButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("conditional-compile.png"), "Set a conditional expression to show/hide this property") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) {
                    if (conditionalExpressionInteractionUI == null)
                        conditionalExpressionInteractionUI = new ConditionalExpressionInteractionUI(parent, languageInfo);
                    microblockDefinitionDisplayedFieldEditor.editConditionalExpression(getSelectedEditorPieces(), conditionalExpressionInteractionUI);
                }
            }
        });

        // The tab-choice dialog is built lazily on first click, as with the conditional-expression
        // dialog.
        moveToOtherTab = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("move-to-tab.png"), "Move controls to other tab.") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) {
                    if (swingMoveToTabbedPaneInteraction == null)
                        swingMoveToTabbedPaneInteraction = new SwingMoveToTabbedPaneInteraction(parent, languageInfo);

                    microblockDefinitionDisplayedFieldEditor.moveToTabbedPane(getSelectedEditorPieces(), swingMoveToTabbedPaneInteraction);
                }
            }
        });

        toggleBoldTextButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("bold.png"), "Toggle bold text") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null) {
                    microblockDefinitionDisplayedFieldEditor.toggleBoldText(getSelectedEditorPieces());
                }
            }
        });

        // Acts on the focused piece only, while toggle bold above acts on the whole selection.
        toggleSentenceButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("toggle-sentence.png"), "Toggle Sentence -- toggles whether the first TEXT field on a row aligns with its peer row's first text field.") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.toggleRowSentence(getFocusedEditorPiece());
            }
        });

        createHeaderButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("convert-to-header.png"), "Converts the selected text or titled border into a header.") {
            public void actionPerformed(ActionEvent e) {
                if (microblockDefinitionDisplayedFieldEditor != null)
                    microblockDefinitionDisplayedFieldEditor.createHeader(getFocusedEditorPiece());
            }
        });

        // Also usable in read-only mode; the info dialog only reads the selected pieces' property
        // paths.
        getPropertyInfoButton = new BuilderButton(new ActionForImagesAndTooltips(languageInfo.getImageIcon("info.png"), "Display info about the selected properties.") {
            public void actionPerformed(ActionEvent e) {
                displaySelectedPropertyInfo();
            }
        });

        // Glue at both ends centres the column vertically; 5-pixel struts separate related buttons
        // and 10-pixel struts separate groups.
        panel.add(Box.createVerticalGlue());

        // The add-property button appears only in advanced mode, though it is still created and
        // enabled like the others.
        if (isAdvancedMode) {
            panel.add(addPropertyButton);
            panel.add(Box.createVerticalStrut(5));
        }
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(selectInTreeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(renameRowButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(editPropertyInternalNameButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(moveBeforeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(moveAfterButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(groupOnSingleRowButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(placeChildrenOnSeparateRowsButton);
        // These two struts together leave a 15-pixel gap before the titled-border group.
        panel.add(Box.createVerticalStrut(10));
        panel.add(Box.createVerticalStrut(5));
        panel.add(groupIntoTitledBorderButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addReferenceNameFieldButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addNewStaticTextButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(addNewVerticalSpacerButton);

        panel.add(Box.createVerticalStrut(10));
        panel.add(toggleSentenceButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(toggleBoldTextButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(createHeaderButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(moveToOtherTab);
        // Editor type, editor hint and conditional expression are shown only in advanced mode,
        // matching advancedActionEnabled in enableButtonsAppropriately.
        if (isAdvancedMode) {
            panel.add(Box.createVerticalStrut(10));
            panel.add(editEditorTypeButton);
            panel.add(Box.createVerticalStrut(5));
            panel.add(editEditorHintButton);
            panel.add(Box.createVerticalStrut(5));
            panel.add(setConditionalExpressionButton);
        }
        panel.add(Box.createVerticalStrut(5));
        panel.add(getPropertyInfoButton);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Re-evaluates buttons whenever the property tree selection changes, because the add-property
     * button depends on it.
     */
    private void setupListeners() {
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                enableButtonsAppropriately();
            }
        });
    }

    /**
     * Base action for icon-only buttons: the null name keeps text off the button and the tooltip
     * goes into SHORT_DESCRIPTION; each button supplies its own actionPerformed.
     */
    private abstract class ActionForImagesAndTooltips extends AbstractAction {
        public ActionForImagesAndTooltips(Icon icon, String toolTip) {
            super(null, icon);
            super.putValue(SHORT_DESCRIPTION, toolTip);
        }
    }

    public String getName() {
        return "Property Editor";
    }

    public Component getComponent() {
        return mainPanel;
    }

    /**
     * Shown to all users; advanced features are instead gated inside the tab by isAdvancedMode.
     */
    public boolean isOnlyForAdvancedUsers() {
        return false;
    }

    /**
     * Removes exactly the four observer registrations made in the constructor.
     */
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeConditionalExpressionsObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    /**
     * Only showing the tab refreshes the buttons, since the tree selection or editor state may
     * have changed while it was hidden; hiding does nothing here.
     */
    public void setVisible(boolean isVisible) {
        if (isVisible)
            enableButtonsAppropriately();
    }

    /////////////////////////////////////////////////////////////////
    // Properties
    /////////////////////////////////////////////////////////////////

    public void editorChanged(MicroblockDefinitionEditor editor) {
        // The editor must be stored before handleEditorChange, which reads the field to decide
        // between clearing and rebuilding.
        this.editor = editor;
        handleEditorChange();
    }

    /**
     * With no editor only the focus is dropped and buttons refreshed. A massive or structural
     * change re-fetches the displayed-field editor before rebuilding, a property-editor change
     * rebuilds with the existing one, and any other change type only refreshes the buttons.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType) {
        if (editor == null) {
            focusedItem = null;
            enableButtonsAppropriately();
            return;
        }

        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE) {
            microblockDefinitionDisplayedFieldEditor = editor.getMicroblockDefinitionDisplayedFieldEditor();
            populateDisplayedFieldEditorPanel();
        } else if (changeType == MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE) {
            populateDisplayedFieldEditorPanel();
        }

        enableButtonsAppropriately();
    }

    /**
     * Clears focus and selection first, so the rebuild that follows finds an empty selection and
     * the new editor starts with nothing highlighted.
     */
    private void handleEditorChange() {
        focusedItem = null;
        selectedItems.clear();

        if (editor == null) {
            microblockDefinitionDisplayedFieldEditor = null;
            displayedFieldEditorPanel.resetPanel();
            // With no editor there is nothing to validate, so this tab reports no error.
            errorReporter.setErrorLevel(this, ErrorLevel.NONE);
        } else {
            microblockDefinitionDisplayedFieldEditor = editor.getMicroblockDefinitionDisplayedFieldEditor();
            populateDisplayedFieldEditorPanel();
            // Takes the new editor's current error level at once rather than waiting for a
            // validity event.
            errorReporter.setErrorLevel(this, editor.getEditorDefinitionErrorLevel());
        }

        populateHasHiddenPropertiesLabel();
        enableButtonsAppropriately();
    }

    /**
     * Sets the warning to "Has Hidden Pieces" only when an editor exists and hasHiddenPieces is
     * true; both other cases give empty text.
     */
    private void populateHasHiddenPropertiesLabel() {
        if (microblockDefinitionDisplayedFieldEditor == null)
            hasHiddenPropertiesLabel.setText("");
        else if (microblockDefinitionDisplayedFieldEditor.hasHiddenPieces())
            hasHiddenPropertiesLabel.setText("Has Hidden Pieces");
        else
            hasHiddenPropertiesLabel.setText("");
    }

    /**
     * Captures the selected tab, the selected pieces and the scroll position before setEditor
     * replaces the UI components, then restores all three against the new components. Reading them
     * after the rebuild would find the new components and lose the user's place.
     */
    private void populateDisplayedFieldEditorPanel() {
        // Dropped before the rebuild because the highlighter's elements belong to the components
        // about to be replaced.
        externalNameErrorHighlighter.reset();
        TabContentsPiece selectedTabContentsPiece = getSelectedTabContentsPiece();
        // Holds pieces rather than components, since pieces remain valid across the rebuild while
        // their old components do not.
        List selectedEditorPieces = getSelectedEditorPieces();

        DisplayedFieldScrollAssistant scrollAssistant = new DisplayedFieldScrollAssistant();
        scrollAssistant.recordCurrentScrolledPosition(displayedFieldEditorPanel.getMainPanel());

        displayedFieldEditorPanel.setEditor(microblockDefinitionDisplayedFieldEditor, false);
        setSelectedTabContentsPiece(selectedTabContentsPiece);
        // Pieces that no longer have a component after the rebuild are silently dropped from the
        // selection.
        reselectItems(selectedEditorPieces);

        scrollAssistant.restorePreviousScrolledPosition(displayedFieldEditorPanel.getMainPanel());

        // Runs after the rebuild so the highlighter is bound to the newly created external-name
        // UIs.
        setupExternalNameUIElements();
    }

    /**
     * Binds the highlighter to whatever external-name UIs the factory currently holds and marks
     * errors only when a displayed-field editor exists to validate against.
     */
    private void setupExternalNameUIElements() {
        externalNameErrorHighlighter.setUiElements(factoryInteraction.getExternalNameUIs());
        if (microblockDefinitionDisplayedFieldEditor != null)
            externalNameErrorHighlighter.highlightErrors(microblockDefinitionDisplayedFieldEditor.getExternalNameValidator());
    }

    /**
     * The new expression list is not used; the panel is rebuilt from the editor and the
     * hidden-pieces warning refreshed, since expressions can change what is shown.
     */
    public void conditionalExpressionsChanged(List newExpressions) {
        populateDisplayedFieldEditorPanel();
        populateHasHiddenPropertiesLabel();
    }

    /////////////////////////////////////////////////////////////////
    // Factory interaction 
    /////////////////////////////////////////////////////////////////

    private class MySelectionListener implements SelectionListener {

        /**
         * Converts the clicked UI component to its piece through factoryInteraction and delegates
         * to the piece overload; an unmapped component arrives there as a null piece.
         */
        public void selected(DisplayedField displayedField, DisplayedFieldUIComponent displayedFieldUIComponent, boolean clearPreviousSelection) {
            EditorDefinitionPiece editorDefinitionPiece = factoryInteraction.get(displayedFieldUIComponent);
            selected(editorDefinitionPiece, displayedFieldUIComponent, clearPreviousSelection);
        }

        /**
         * Sets the focus, clears earlier highlights only when asked, then adds the focused piece
         * to the selection and highlights it. Without clearing, clicks build up a multi-selection;
         * a null piece drops the focus but keeps any existing selection. No check is made for a
         * piece already in selectedItems, so selecting it again without clearing adds another
         * entry.
         */
        public void selected(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent editorDefinitionUIComponent, boolean clearPreviousSelection) {
            if (editorDefinitionPiece == null)
                focusedItem = null;
            else
                focusedItem = new DisplayedFieldUIComponentToPieceAssociation(editorDefinitionUIComponent, editorDefinitionPiece);

            if (clearPreviousSelection) {
                clearSelection();
            }

            if (focusedItem != null) {
                selectedItems.add(focusedItem);
                focusedItem.component.highlight(true, RendererConstants.HIGHLIGHT_COLOR);
            }

            // Button state depends on the selection, so it is refreshed after every click.
            enableButtonsAppropriately();
        }

        /**
         * Removes each highlight and entry through the iterator so the list can be emptied while
         * it is being walked.
         */
        private void clearSelection() {
            Iterator iterator = selectedItems.iterator();
            while (iterator.hasNext()) {
                DisplayedFieldUIComponentToPieceAssociation association = (DisplayedFieldUIComponentToPieceAssociation) iterator.next();
                association.component.highlight(false, RendererConstants.HIGHLIGHT_COLOR);
                iterator.remove();
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    // Actions
    /////////////////////////////////////////////////////////////////

    private void removeTabPane() {
        // The callback is only used to tell the user, in a message dialog, that a tab still
        // holding content cannot be removed.
        TabContentsPiece tabContentsParent = getSelectedTabContentsPiece();

        microblockDefinitionDisplayedFieldEditor.removeTab(tabContentsParent, new MicroblockDefinitionDisplayedFieldEditor.RemoveTabInteraction() {
            public void reportThatATabCannotBeRemovedIfNotEmpty() {
                JOptionPane.showMessageDialog(parent, "Tabs cannot be removed if they contain properties (or anything)");
            }
        });
    }

    private void renameTabPane() {
        TabContentsPiece tabContentsPiece = getSelectedTabContentsPiece();

        microblockDefinitionDisplayedFieldEditor.renameTabContentsPiece(tabContentsPiece, renameInteractionUI);
    }

    /**
     * The caller checks that the displayed-field editor is not null.
     */
    private void changeEditorType() {
        microblockDefinitionDisplayedFieldEditor.changePropertyDisplayedFieldEditorType(getSelectedEditorPieces(), editorTypeInteractionUI);
    }

    /**
     * After the edit, errors are re-highlighted on the existing UI elements so a new naming clash
     * shows without rebuilding the panel.
     */
    private void editPropertyInternalName() {
        if (microblockDefinitionDisplayedFieldEditor == null) return;
        microblockDefinitionDisplayedFieldEditor.changePropertyExternalName(getFocusedEditorPiece(), new SwingEditPropertyExternalNameInteraction(mainPanel));

        externalNameErrorHighlighter.highlightErrors(microblockDefinitionDisplayedFieldEditor.getExternalNameValidator());
    }

    /**
     * Unlike the rename and editor-type dialogs, a new hint dialog is built on every call.
     */
    private void changeEditorHint() {
        microblockDefinitionDisplayedFieldEditor.changePropertyDisplayedFieldEditorHint(getSelectedEditorPieces(), new EditHintInteractionUI(parent));
    }

    /**
     * Re-selects the moved piece afterwards so the tabbed pane follows the tab to its new
     * position: if the move shifts it from index 2 to index 1, getIndexOfRootTabContentsPiece
     * returns 1 and tab 1 becomes selected.
     */
    private void moveTab(boolean moveLeft) {
        if (microblockDefinitionDisplayedFieldEditor == null) return;

        TabContentsPiece tabContentsPiece = getSelectedTabContentsPiece();
        if (moveLeft)
            microblockDefinitionDisplayedFieldEditor.moveTabBefore(tabContentsPiece);
        else
            microblockDefinitionDisplayedFieldEditor.moveTabAfter(tabContentsPiece);

        setSelectedTabContentsPiece(tabContentsPiece);
    }

    /**
     * All root tabs share one JTabbedPane, owned by the UI component of the first root tab piece;
     * the pane's selected index is mapped back to a root tab piece. Returns null when there is no
     * displayed-field editor or that first piece has no component yet.
     */
    public TabContentsPiece getSelectedTabContentsPiece() {
        if (microblockDefinitionDisplayedFieldEditor == null) return null;
        TabContentsPiece firstTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getFirstRootTabPiece();
        EditorDefinitionUIComponent editorDefinitionUIComponent = factoryInteraction.get(firstTabContentsPiece);
        if (editorDefinitionUIComponent == null) return null;

        // The cast assumes the first root tab piece is always rendered by a tab-contents UI
        // component.
        TabContentsEditorDefinitionUIComponent tabContentsEditorDefinitionUIComponent = (TabContentsEditorDefinitionUIComponent) editorDefinitionUIComponent;
        JTabbedPane tabbedPane = tabContentsEditorDefinitionUIComponent.getTabbedPane();

        int selectedIndex = tabbedPane.getSelectedIndex();
        TabContentsPiece selectedTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getRootTabContentsPiece(selectedIndex);

        return selectedTabContentsPiece;
    }

    /**
     * Inverse of getSelectedTabContentsPiece: looks up the piece's index among the root tabs and
     * selects that index in the shared tabbed pane, and does nothing when any lookup fails.
     */
    private void setSelectedTabContentsPiece(TabContentsPiece tabContentsPiece) {
        if (microblockDefinitionDisplayedFieldEditor == null) return;
        TabContentsPiece firstTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getFirstRootTabPiece();
        EditorDefinitionUIComponent editorDefinitionUIComponent = factoryInteraction.get(firstTabContentsPiece);
        if (editorDefinitionUIComponent == null) return;

        int index = microblockDefinitionDisplayedFieldEditor.getIndexOfRootTabContentsPiece(tabContentsPiece);
        if (index == -1) return;

        TabContentsEditorDefinitionUIComponent tabContentsEditorDefinitionUIComponent = (TabContentsEditorDefinitionUIComponent) editorDefinitionUIComponent;
        JTabbedPane tabbedPane = tabContentsEditorDefinitionUIComponent.getTabbedPane();

        tabbedPane.setSelectedIndex(index);
    }

    /**
     * Returns the selected pieces in selection order; an empty selection yields the shared
     * immutable empty list, otherwise a new list the caller may change.
     */
    private List<EditorDefinitionPiece> getSelectedEditorPieces() {
        if (selectedItems.size() == 0) return Collections.emptyList();
        List<EditorDefinitionPiece> pieces = new ArrayList<EditorDefinitionPiece>();
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            DisplayedFieldUIComponentToPieceAssociation association = (DisplayedFieldUIComponentToPieceAssociation) iterator.next();
            pieces.add(association.piece);
        }
        return pieces;
    }

    private EditorDefinitionPiece getFocusedEditorPiece() {
        if (focusedItem == null) return null;
        return focusedItem.piece;
    }

    /**
     * Replaces the tree selection with the property paths of the selected pieces; each change to
     * the tree fires the listener from setupListeners, which refreshes the buttons.
     */
    private void selectPropertiesInTree() {
        propertyTreePanel.getTree().clearSelection();

        List<Path> propertiesPaths = microblockDefinitionDisplayedFieldEditor.getPropertyPaths(getSelectedEditorPieces());

        Iterator<Path> iterator = propertiesPaths.iterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            propertyTreePanel.selectProperty(path.getPath(), false);
        }
    }

    /**
     * With no editor every button is disabled and the method returns early. Otherwise the tree
     * selection governs add-property, the panel selection governs the piece actions, read-only
     * mode blocks all edits, and the tab buttons need a selected tab that can be found.
     */
    private void enableButtonsAppropriately() {
        if (editor == null) {
            addPropertyButton.setEnabled(false);
            removeButton.setEnabled(false);
            toggleBoldTextButton.setEnabled(false);
            toggleSentenceButton.setEnabled(false);
            getPropertyInfoButton.setEnabled(false);
            createHeaderButton.setEnabled(false);
            moveBeforeButton.setEnabled(false);
            moveAfterButton.setEnabled(false);
            renameRowButton.setEnabled(false);
            editPropertyInternalNameButton.setEnabled(false);
            editEditorTypeButton.setEnabled(false);
            editEditorHintButton.setEnabled(false);
            groupOnSingleRowButton.setEnabled(false);
            placeChildrenOnSeparateRowsButton.setEnabled(false);
            addNewVerticalSpacerButton.setEnabled(false);
            addNewStaticTextButton.setEnabled(false);
            addReferenceNameFieldButton.setEnabled(false);
            selectInTreeButton.setEnabled(false);
            setConditionalExpressionButton.setEnabled(false);
            moveToOtherTab.setEnabled(false);
            groupIntoTitledBorderButton.setEnabled(false);

            addCommonPropertyButton.setEnabled(false);
            renameTabButton.setEnabled(false);
            removeTabButton.setEnabled(false);
            addNewTabButton.setEnabled(false);
            moveTabRightButton.setEnabled(false);
            moveTabLeftButton.setEnabled(false);
            return;
        }

        // Two separate selections: one in the property tree (the source of new properties) and one
        // among the pieces in the panel.
        boolean hasSourcePropertySelection = propertyTreePanel.getTree().getSelectionPath() != null;
        boolean hasPropertyEditorSelection = !selectedItems.isEmpty();

        if (hasSourcePropertySelection) {
            addPropertyButton.setEnabled(!isReadOnly);
        }

        // For example, with two pieces selected in a writable definition, actionsEnabled is true
        // and advanced actions also need isAdvancedMode; in read-only mode the same selection
        // enables only select-in-tree and info.
        boolean actionsEnabled = hasPropertyEditorSelection && !isReadOnly;
        boolean advancedActionEnabled = actionsEnabled && isAdvancedMode;

        moveBeforeButton.setEnabled(actionsEnabled);
        moveAfterButton.setEnabled(actionsEnabled);
        renameRowButton.setEnabled(actionsEnabled);
        editPropertyInternalNameButton.setEnabled(actionsEnabled);
        groupOnSingleRowButton.setEnabled(actionsEnabled);
        placeChildrenOnSeparateRowsButton.setEnabled(actionsEnabled);
        addNewVerticalSpacerButton.setEnabled(actionsEnabled);
        addNewStaticTextButton.setEnabled(actionsEnabled);
        addReferenceNameFieldButton.setEnabled(actionsEnabled);
        moveToOtherTab.setEnabled(actionsEnabled);
        groupIntoTitledBorderButton.setEnabled(actionsEnabled);

        editEditorTypeButton.setEnabled(advancedActionEnabled);
        editEditorHintButton.setEnabled(advancedActionEnabled);
        setConditionalExpressionButton.setEnabled(advancedActionEnabled);

        // Select-in-tree and property info are enabled for read-only definitions as well, as long
        // as something is selected.
        selectInTreeButton.setEnabled(hasPropertyEditorSelection);
        toggleBoldTextButton.setEnabled(actionsEnabled);
        toggleSentenceButton.setEnabled(actionsEnabled);
        getPropertyInfoButton.setEnabled(hasPropertyEditorSelection);
        createHeaderButton.setEnabled(actionsEnabled);

        boolean enableTabfunctions = false;

        // Tab functions need both a writable definition and a selected tab that can be found;
        // remove also needs the displayed-field editor to approve removing the current selection,
        // asked only when there is a selection and the definition is writable.
        if (microblockDefinitionDisplayedFieldEditor != null) {
            TabContentsPiece selectedTabContentsPiece = getSelectedTabContentsPiece();
            enableTabfunctions = selectedTabContentsPiece != null && !isReadOnly;

            boolean isRemoveEnabled = false;

            if (hasPropertyEditorSelection && !isReadOnly)
                isRemoveEnabled = microblockDefinitionDisplayedFieldEditor.isRemoveAvailable(getSelectedEditorPieces());

            removeButton.setEnabled(isRemoveEnabled);
            addNewTabButton.setEnabled(!isReadOnly);
        } else {
            removeButton.setEnabled(false);
            addNewTabButton.setEnabled(false);
        }

        renameTabButton.setEnabled(enableTabfunctions);
        removeTabButton.setEnabled(enableTabfunctions);
        moveTabLeftButton.setEnabled(enableTabfunctions);
        moveTabRightButton.setEnabled(enableTabfunctions);
        // Enabled for any writable definition, with or without a selection.
        addCommonPropertyButton.setEnabled(!isReadOnly);
    }

    /**
     * Pairs a selected piece with the UI component that shows it, so highlights can be removed and
     * the piece handed to actions. The component belongs to one build of the panel, which is why
     * reselectItems creates fresh pairs after each rebuild.
     */
    private class DisplayedFieldUIComponentToPieceAssociation {
        private EditorDefinitionUIComponent component;
        private EditorDefinitionPiece piece;

        public DisplayedFieldUIComponentToPieceAssociation(EditorDefinitionUIComponent component, EditorDefinitionPiece piece) {
            this.component = component;
            this.piece = piece;
        }
    }

    /////////////////////////////////////////////////////////////////
    // Keep Selection
    /////////////////////////////////////////////////////////////////

    private void reselectItems(List oldItems) {
        // Rebuilds the selection from bare pieces by asking factoryInteraction for each one's
        // current component, skipping pieces no longer shown and highlighting the rest again; the
        // focused item is not touched.
        selectedItems.clear();

        Iterator iterator = oldItems.iterator();
        while (iterator.hasNext()) {
            EditorDefinitionPiece piece = (EditorDefinitionPiece) iterator.next();
            EditorDefinitionUIComponent editorDefinitionUIComponent = factoryInteraction.get(piece);
            if (editorDefinitionUIComponent == null) continue;
            selectedItems.add(new DisplayedFieldUIComponentToPieceAssociation(editorDefinitionUIComponent, piece));
            editorDefinitionUIComponent.highlight(true, RendererConstants.HIGHLIGHT_COLOR);
        }
    }

    /////////////////////////////////////////////////////////////////
    // Error level stuff
    /////////////////////////////////////////////////////////////////

    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel) {
        // Events for any editor other than the current one are ignored, compared by identity; only
        // property-editor validation updates this tab's level, the reporter and the buttons.
        if (this.editor == null || this.editor != editor) return;

        if (validationType == MicroblockDefinitionEditorService.PROPERTY_EDITOR_VALIDATION) {
            ourErrorLevel = errorLevel;
            errorReporter.setErrorLevel(this, errorLevel);
            enableButtonsAppropriately();
        }

    }

    public ErrorLevel getErrorLevel() {
        return ourErrorLevel;
    }

    /**
     * Treats this event as a property-editor validation using the editor's current
     * editor-definition error level, after the same current-editor check.
     */
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if (this.editor == null || this.editor != editor) return;
        validityChanged(editor, MicroblockDefinitionEditorService.PROPERTY_EDITOR_VALIDATION, editor.getEditorDefinitionErrorLevel());
    }

    /**
     * Lists the property path of each selected piece, one per line from the path's string form, in
     * a read-only word-wrapped text area inside a 500 by 200 scroll pane shown as a plain message
     * dialog.
     */
    private void displaySelectedPropertyInfo() {
        if (microblockDefinitionDisplayedFieldEditor == null) return;

        List<Path> pathList = microblockDefinitionDisplayedFieldEditor.getPropertyPaths(getSelectedEditorPieces());

        StringBuilder text = new StringBuilder();

        Iterator<Path> iterator = pathList.iterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();

            text.append(path).append('\n');
        }

        JTextArea textArea = new JTextArea();
        textArea.setText(text.toString());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(textArea);
        // Horizontal scrolling is turned off because line wrapping keeps long paths inside the
        // width.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(500, 200));

        JOptionPane.showMessageDialog(parent, scrollPane, "Property Info", JOptionPane.PLAIN_MESSAGE);
    }
}
