/*
 * A Swing tab that lets a user attach help IDs to the fields of the microblock definition being
 * edited. When the current editor or the property structure changes, it rebuilds a field editor
 * panel through a factory interaction that maps UI components to editor definition pieces. It then
 * colours each helpable field by the result of validating its help ID. Picking a field in that
 * panel makes it the focused item, and the focused item decides which side buttons are enabled.
 * Assign, edit, paste and bulk-set hand a HelpIDInteraction to the displayed-field editor, which
 * asks it for the new ID. The constructor registers four observers, and performCleanup must be
 * called to save the splitter position and unregister them.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TabContentsEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.microblockbuilder.AssociatedSwingDisplayedFieldFactoryInteraction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.DefinitionActionLord;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionSelectionDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Gets editor swaps through the observable registered in the constructor, and definition, validity
 * and conditional-expression events through the static service registrations.
 */
public class PropertyEditorHelpTabPane
        implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
        MicroblockDefinitionEditorService.ConditionalExpressionsObserver,
        MicroblockDefinitionEditorService.ValidityChangeObserver
{
    // =========================================================================
    // Local properties
    // =========================================================================

    private static final String SPLITTER_PREF_ID = "splitter-pref-id";

    /**
     * Null when no definition is open; while null every button stays disabled, which keeps the
     * action methods from being reached without an editor.
     */
    private MicroblockDefinitionEditor                      editor;
    /**
     * Fetched from the editor again on every editor change and on massive or structure changes, so
     * it always matches the fields currently shown in the panel.
     */
    private MicroblockDefinitionDisplayedFieldEditor        microblockDefinitionDisplayedFieldEditor;
    private CurrentMicroblockDefinitionEditorObserverable   currentMicroblockDefinitionEditorObserverable;

    // === Constructor params ===============

    private JPanel                  mainPanel = new JPanel(new BorderLayout());
    private JFrame                  parent;
    private LanguageInfo            languageInfo;
    private DefinitionActionLord    definitionActionLord;
    private ErrorReporter           errorReporter;
    /**
     * Holds the last level reported for help validation; it starts at NONE and is returned by
     * getErrorLevel.
     */
    private ErrorLevel              ourErrorLevel = ErrorLevel.NONE;
    /**
     * Read-only mode blocks every button that changes help IDs, but still allows testing, copying
     * and refreshing.
     */
    private boolean                 isReadOnly;
    private boolean                 isAdvancedMode;
    /**
     * Shows help pages by ID, both for the Test button and for a double-click in the help ID list.
     */
    private FrameParentHTMLViewer   frameParentHTMLViewer;

    // === UI elements ======================

    private JSplitPane                                  splitter;
    private DisplayedFieldEditorPanel                   displayedFieldEditorPanel;
    /**
     * Two-way map between editor definition pieces and the UI components built for them; it is
     * reset before each rebuild so lookups only find current components.
     */
    private AssociatedSwingDisplayedFieldFactoryInteraction factoryInteraction;
    /**
     * Holds the strings returned by getAllHelpIDs; values read from the list are cast back to
     * String.
     */
    private DefaultListModel                            helpIDModel;
    private JList                                       helpIDList;
    private JLabel                                      helpIDLabel = new JLabel();
    /**
     * The field whose help ID the buttons act on, or null when none is selected; its component is
     * also what gets the focus colour.
     */
    private DisplayedFieldUIComponentToPieceAssociation focusedItem;
    private BuilderButton                               assignHelpIDButton;
    private BuilderButton                               editButton;
    private BuilderButton                               setForAllButton;
    private BuilderButton                               testButton;
    private BuilderButton                               refreshHelpIDsButton;
    private BuilderButton                               getFromOtherDefinitionButton;
    private BuilderButton                               copyHelpIDButton;
    private BuilderButton                               pasteHelpIDButton;

    /**
     * Created once and reused; the assign interaction carries an ID that assignHelpID sets just
     * before each use.
     */
    private EditHelpIDInteraction                       editHelpIDInteraction;
    private AssignHelpIDInteraction                     assignHelpIDInteraction;
    /**
     * Built on first use of "get from other definition" and kept for later calls.
     */
    private MicroblockDefinitionSelectionDialog         microblockDefinitionSelectionDialog;

    // =========================================================================
    // Public interface
    // =========================================================================

    public PropertyEditorHelpTabPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                     LanguageInfo languageInfo, DefinitionActionLord definitionActionLord, ErrorReporter errorReporter,
                                     boolean isReadOnly, boolean isAdvancedMode, ChoicesFilterLord choicesFilterLord,
                                     FrameParentHTMLViewer frameParentHTMLViewer)
    {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.definitionActionLord = definitionActionLord;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;

        // Each of these four registrations is undone in performCleanup; leaving any of them would
        // keep this tab receiving events after disposal.
        this.currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addConditionalExpressionsObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // Must exist before setupUI, because the field editor panel is built with it; the
        // selection listener routes panel clicks back into focusedItem.
        factoryInteraction = new AssociatedSwingDisplayedFieldFactoryInteraction(languageInfo, new MySelectionListener(),
                choicesFilterLord, frameParentHTMLViewer, null, null);

        // setupUI creates the button fields, so the enabling call below can only run after it.
        setupUI(languageInfo);

        editHelpIDInteraction = new EditHelpIDInteraction();
        assignHelpIDInteraction = new AssignHelpIDInteraction();

        // Sets the starting enabled state from whatever editor is known at this point; with no
        // editor, every button is disabled.
        enableButtonsAppropriately();
    }

    /**
     * Turns selections in the field editor panel into the focused item, updates the highlights and
     * refreshes the buttons.
     */
    private class MySelectionListener implements SelectionListener
    {
        public void selected (DisplayedField displayedField, DisplayedFieldUIComponent displayedFieldUIComponent, boolean clearPreviousSelection)
        {
            // Finds the piece for the clicked component; a component with no mapped piece gives
            // null, which clears the focus in the overload below.
            EditorDefinitionPiece editorDefinitionPiece = factoryInteraction.get(displayedFieldUIComponent);

            selected(editorDefinitionPiece, displayedFieldUIComponent, clearPreviousSelection);
        }

        public void selected (EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent editorDefinitionUIComponent, boolean clearPreviousSelection)
        {
            // The old item is remembered and focusedItem is cleared first, so that
            // highlightAppropriately treats the old component as unfocused and returns it to its
            // validation colour.
            DisplayedFieldUIComponentToPieceAssociation lastFocusedItem = focusedItem;

            focusedItem = null;

            if (lastFocusedItem != null)
                highlightAppropriately(lastFocusedItem.piece, lastFocusedItem.component);

            // A null piece means nothing is focused, which disables the buttons that need a field.
            if (editorDefinitionPiece == null)
                focusedItem = null;
            else
                focusedItem = new DisplayedFieldUIComponentToPieceAssociation(editorDefinitionUIComponent, editorDefinitionPiece);

            // The new component now matches focusedItem, so highlightAppropriately paints it with
            // the focus colour.
            if (focusedItem != null)
                highlightAppropriately(focusedItem.piece, focusedItem.component);

            enableButtonsAppropriately();
        }
    }


    // TabPane interface ===============================

    public Component getComponent()
    {
        return mainPanel;
    }

    public String getName()
    {
        // Title used for this tab.
        return "Help";
    }

    public boolean isOnlyForAdvancedUsers()
    {
        return false;
    }

    public void performCleanup()
    {
        // Stores the divider position under a key scoped to this class; setupUI restores it the
        // next time the tab is built.
        PreferencesAssistant.saveSettings(splitter, SPLITTER_PREF_ID, this.getClass());

        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeConditionalExpressionsObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible)
    {
        // Do nothing.
    }

    // MicroblockDefinitionEditorChangeObserver interface ===========

    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        // The new editor may be null when no definition is open.
        this.editor = editor;

        // Must run before the list is filled, because populateHelpIDList reads the displayed-field
        // editor that handleEditorChange sets.
        handleEditorChange();
        populateHelpIDList();
    }


    // MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver interface ===============

    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType)
    {
        // With no editor there is no panel to update, so only the button state is refreshed.
        if (editor == null)
        {
            enableButtonsAppropriately();
            return;
        }

        // These changes can add or remove fields, so the displayed-field editor is fetched again
        // before the panel is rebuilt.
        if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE || changeType == MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE)
        {
            microblockDefinitionDisplayedFieldEditor = editor.getMicroblockDefinitionDisplayedFieldEditor();
            populateDisplayedFieldEditorPanel();
        }
        else if (changeType == MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE)
        {
            // The field layout changed but the displayed-field editor is the same, so only the
            // panel is rebuilt.
            populateDisplayedFieldEditorPanel();
        }
        else if (changeType == MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_CHANGE)
        {
            // A help ID changed; the components are kept and only their colours are recomputed.
            // The list is repainted, and any other change type only refreshes the buttons.
            hightlightAllComponentsAppropriately();
            helpIDList.repaint();
        }

        enableButtonsAppropriately();
    }

    /**
     * Resets the tab for a newly current editor; the focus is dropped because its component
     * belonged to the previous panel.
     */
    private void handleEditorChange()
    {
        focusedItem = null;

        if (editor == null)
        {
            microblockDefinitionDisplayedFieldEditor = null;
            displayedFieldEditorPanel.resetPanel();
            // With no editor the tab reports no error at all.
            errorReporter.setErrorLevel(this, ErrorLevel.NONE);
        }
        else
        {
            microblockDefinitionDisplayedFieldEditor = editor.getMicroblockDefinitionDisplayedFieldEditor();
            populateDisplayedFieldEditorPanel();
            // Seeds the reported level from the editor's current help ID state; later updates
            // arrive through validityChanged.
            errorReporter.setErrorLevel(this, editor.getHelpIDErrorLevel());
        }

        enableButtonsAppropriately();
    }

    /**
     * Applies the enabling rules: assign needs a list selection plus an editable field, and edit,
     * set-for-all and paste need an editable field. Test and copy only need a field, and refresh
     * only needs an editor. For example, in read-only mode with a field selected, test, copy and
     * refresh are enabled and the rest are disabled.
     */
    private void enableButtonsAppropriately()
    {
        if (editor == null)
        {
            assignHelpIDButton.setEnabled(false);
            editButton.setEnabled(false);
            setForAllButton.setEnabled(false);
            testButton.setEnabled(false);
            refreshHelpIDsButton.setEnabled(false);
            getFromOtherDefinitionButton.setEnabled(false);
            copyHelpIDButton.setEnabled(false);
            pasteHelpIDButton.setEnabled(false);
        }
        else
        {
            boolean     hasHelpIDSelected = helpIDList.getSelectedValue() != null;
            boolean     hasFieldSelected = focusedItem != null;
            boolean     canEdit = hasFieldSelected && !isReadOnly;

            assignHelpIDButton.setEnabled(hasHelpIDSelected && canEdit);
            editButton.setEnabled(canEdit);
            setForAllButton.setEnabled(canEdit);
            testButton.setEnabled(hasFieldSelected);
            getFromOtherDefinitionButton.setEnabled(!isReadOnly);
            refreshHelpIDsButton.setEnabled(true);
            copyHelpIDButton.setEnabled(hasFieldSelected);
            pasteHelpIDButton.setEnabled(canEdit);
        }
    }

    // ValidityChangeObserver interface =======================

    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        // Events for editors other than the current one are ignored, compared by identity.
        if (this.editor == null || this.editor != editor)
        {
            // Not our editor.
            return;
        }

        // Forwards the event tagged as property-editor validation with the editor-definition
        // level; the overload below acts only on help validation.
        validityChanged(editor, MicroblockDefinitionEditorService.PROPERTY_EDITOR_VALIDATION, editor.getEditorDefinitionErrorLevel());
    }


    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
    {
        if (this.editor == null || this.editor != editor)
        {
            // Not our editor.
            return;
        }

        // Only help validation affects this tab; other validation types fall through untouched.
        if (validationType == MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_VALIDATION)
        {
            // The level is kept for getErrorLevel and also pushed to the error reporter, which is
            // keyed by this tab.
            ourErrorLevel = errorLevel;
            errorReporter.setErrorLevel(this, errorLevel);
            enableButtonsAppropriately();
        }
    }

    public ErrorLevel getErrorLevel()
    {
        return ourErrorLevel;
    }

    // ConditionalExpressionsObserver interface ===================

    public void conditionalExpressionsChanged(List newExpressions)
    {
        // Do nothing.
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    private void setupUI(LanguageInfo languageInfo)
    {
        splitter = new JSplitPane();

        mainPanel.add(splitter, BorderLayout.CENTER);
        // Leaves a 10 pixel margin around the split pane on all sides.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Building this panel is what fills the factory interaction with piece-to-component
        // mappings through the listener passed to it.
        displayedFieldEditorPanel = new DisplayedFieldEditorPanel(frameParentHTMLViewer, languageInfo, factoryInteraction);

        JPanel h = new JPanel(new BorderLayout());
        h.add(displayedFieldEditorPanel.getMainPanel(), BorderLayout.CENTER);
        // getSideButtonPanel also creates and stores every button field.
        h.add(getSideButtonPanel(), BorderLayout.WEST);

        splitter.setLeftComponent(getHelpIDListPanel());
        splitter.setRightComponent(h);
        // The 300 pixel default is set first so that a saved divider position restored on the next
        // line wins.
        splitter.setDividerLocation(300);

        PreferencesAssistant.restoreSettings(splitter, SPLITTER_PREF_ID, this.getClass());
    }

    private Component getHelpIDListPanel()
    {
        helpIDModel = new DefaultListModel();

        helpIDList = new JList(helpIDModel);
        // Single selection means getSelectedValue gives the only chosen ID.
        helpIDList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        helpIDList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click opens the help page for the selected ID.
                if (e.getClickCount() == 2)
                {
                    showHelpFromHelpIDList();
                }
            }
        });

        helpIDList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Intermediate events during a drag are skipped; the buttons are refreshed once
                // the selection settles, since assign depends on it.
                if (!e.getValueIsAdjusting())
                {
                    enableButtonsAppropriately();
                }
            }
        });

        helpIDLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        JPanel p = new JPanel(new BorderLayout());
        p.add(helpIDLabel, BorderLayout.NORTH);
        p.add(new JScrollPane(helpIDList), BorderLayout.CENTER);

        return p;
    }

    /**
     * Rebuilds the field panel and keeps the user's context. The selected root tab and the focused
     * item are captured first, because the rebuild replaces the components and the tabbed pane.
     */
    private void populateDisplayedFieldEditorPanel()
    {
        TabContentsPiece                                selectedTabContentsPiece = getSelectedTabContentsPiece();
        DisplayedFieldUIComponentToPieceAssociation     lastFocusedItem = focusedItem;

        // Clears the old mappings so that setEditor can register the freshly built components.
        factoryInteraction.reset(); // Prepare to build the panel again

        displayedFieldEditorPanel.setEditor(microblockDefinitionDisplayedFieldEditor, false);
        hightlightAllComponentsAppropriately();
        // The tab is restored by looking up the saved piece in the new layout, not by reusing an
        // old index.
        setSelectedTabContentsPiece(selectedTabContentsPiece);

        // Applies the focus colour again to the focused item's component after the bulk
        // recolouring.
        reselectItems(lastFocusedItem);
    }

    /**
     * focusedItem is not cleared by the rebuild, so the saved item still counts as focused and
     * gets the focus colour here.
     */
    private void reselectItems(DisplayedFieldUIComponentToPieceAssociation item)
    {
        if (item != null)
        {
            // Highlight it (again) since it has (probably) been rebuilt.

            highlightAppropriately(item.piece, item.component);
        }
    }

    private void setSelectedTabContentsPiece(TabContentsPiece tabContentsPiece)
    {
        // Each exit below leaves the tab selection unchanged: no displayed-field editor, no
        // component for the first root tab, or a piece that is not among the root tabs (index -1).
        if (microblockDefinitionDisplayedFieldEditor == null)
        {
            return;
        }

        // Find the UI component that corresponds to the root tabbed pane.

        TabContentsPiece                    firstTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getFirstRootTabPiece();
        EditorDefinitionUIComponent         editorDefinitionUIComponent = factoryInteraction.get(firstTabContentsPiece);

        if (editorDefinitionUIComponent == null)
        {
            return;
        }

        // Now, select the specified tabContentsPiece.

        int     index = microblockDefinitionDisplayedFieldEditor.getIndexOfRootTabContentsPiece(tabContentsPiece);

        if (index == -1)
        {
            return;
        }

        // The cast assumes that the component built for the first root tab piece is a tab-contents
        // wrapper that owns a JTabbedPane.
        TabContentsEditorDefinitionUIComponent  tabContentsEditorDefinitionUIComponent = (TabContentsEditorDefinitionUIComponent)editorDefinitionUIComponent;
        JTabbedPane                             tabbedPane = tabContentsEditorDefinitionUIComponent.getTabbedPane();

        tabbedPane.setSelectedIndex(index);
    }

    /**
     * Maps the selected index of the root tabbed pane back to its piece, or returns null when
     * there is no editor or no root tab component yet.
     */
    private TabContentsPiece getSelectedTabContentsPiece()
    {
        if (microblockDefinitionDisplayedFieldEditor == null)
        {
            return null;
        }

        // Find the UI component that corresponds to the root tabbed pane.

        TabContentsPiece                    firstTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getFirstRootTabPiece();
        EditorDefinitionUIComponent         editorDefinitionUIComponent = factoryInteraction.get(firstTabContentsPiece);

        if (editorDefinitionUIComponent == null)
        {
            return null;
        }

        TabContentsEditorDefinitionUIComponent  tabContentsEditorDefinitionUIComponent = (TabContentsEditorDefinitionUIComponent)editorDefinitionUIComponent;
        JTabbedPane                             tabbedPane = tabContentsEditorDefinitionUIComponent.getTabbedPane();
        int                                     selectedIndex = tabbedPane.getSelectedIndex();
        TabContentsPiece                        selectedTabContentsPiece = microblockDefinitionDisplayedFieldEditor.getRootTabContentsPiece(selectedIndex);

        return selectedTabContentsPiece;
    }

    /**
     * Keeps a field's UI component and piece together, because highlighting needs both and focus
     * is checked by component identity.
     */
    private class DisplayedFieldUIComponentToPieceAssociation
    {
        private EditorDefinitionUIComponent  component;
        private EditorDefinitionPiece        piece;

        public DisplayedFieldUIComponentToPieceAssociation(EditorDefinitionUIComponent component, EditorDefinitionPiece piece)
        {
            this.component = component;
            this.piece = piece;
        }
    }

    /**
     * An icon-only action: the name is null, so the button shows just the icon, and the text
     * appears as its tooltip.
     */
    private abstract class MyAction extends AbstractAction
    {
        public MyAction(Icon icon, String toolTip)
        {
            super(null, icon);
            super.putValue(SHORT_DESCRIPTION, toolTip);
        }
    }

    /**
     * Builds the vertical button column and assigns all eight button fields, which
     * enableButtonsAppropriately later reads without null checks.
     */
    private Component getSideButtonPanel()
    {
        JPanel      p = new JPanel();

        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Leaves 10 pixels on the left and right of the button column.
        p.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // === Create the buttons

        assignHelpIDButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("move-right.png"), "Assign Help ID")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                assignHelpID();
            }
        });

        refreshHelpIDsButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("small-update.png"), "Repopulate available help IDs")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                populateHelpIDList();
            }
        });

        getFromOtherDefinitionButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("eye-dropper.gif"), "Get all help IDs from another microblock definition")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                copyFromOtherDefinition();
            }
        });

        copyHelpIDButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("resources/toolbar/copy.gif"), "Copy the selected help IDs to the clipboard")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                copyHelpIDToClipboard();
            }
        });

        pasteHelpIDButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("resources/toolbar/paste.gif"), "Paste what's on the clipboard as the help ID for the selected field.")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                pasteHelpIDToClipboard();
            }
        });

        setForAllButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("edit-multiple.png"), "Set Help ID for same similar field in all microblocks")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setHelpIDForAllMicroblocks();
            }
        });

        editButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("edit.png"), "Edit")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                edit();
            }
        });

        testButton = new BuilderButton(new MyAction(languageInfo.getImageIcon("resources/toolbar/help.gif"), "Test Help")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                testHelpFromField();
            }
        });


        // === Lay them out

        p.add(Box.createVerticalGlue());

        p.add(assignHelpIDButton);
        p.add(Box.createVerticalStrut(10));
        p.add(editButton);
        p.add(Box.createVerticalStrut(10));
        p.add(testButton);

        p.add(Box.createVerticalStrut(30));
        p.add(setForAllButton);

        p.add(Box.createVerticalStrut(50));
        p.add(refreshHelpIDsButton);

        p.add(Box.createVerticalStrut(50));
        p.add(getFromOtherDefinitionButton);

        p.add(Box.createVerticalStrut(30));
        p.add(copyHelpIDButton);
        p.add(Box.createVerticalStrut(10));
        p.add(pasteHelpIDButton);

        p.add(Box.createVerticalGlue());

        return p;
    }

    /**
     * Assigns the help ID selected in the list to the focused field, and does nothing without a
     * focused helpable field and a list selection.
     */
    private void assignHelpID()
    {
        if (focusedItem == null)
        {
            return;
        }

        if (!(focusedItem.piece instanceof Helpable))
        {
            return;
        }

        String  value = (String)helpIDList.getSelectedValue();

        if (value == null)
        {
            return;
        }

        // The interaction returns this value whatever the old ID was, so the selection replaces
        // the field's current help ID.
        assignHelpIDInteraction.setHelpID(value);

        microblockDefinitionDisplayedFieldEditor.setHelpID(focusedItem.piece, assignHelpIDInteraction);
    }

    /**
     * Returns a fixed ID set before each call and ignores the old ID passed in.
     */
    private class AssignHelpIDInteraction implements MicroblockDefinitionDisplayedFieldEditor.HelpIDInteraction
    {
        private String helpID;

        public void setHelpID(String helpID)
        {
            this.helpID = helpID;
        }

        @Override
        public String getHelpID(String oldHelpID)
        {
            return helpID;
        }
    }

    /**
     * Lets the user type a help ID for the focused field; the displayed-field editor supplies the
     * old ID to the prompt.
     */
    private void edit()
    {
        if (focusedItem == null)
        {
            return;
        }

        microblockDefinitionDisplayedFieldEditor.setHelpID(focusedItem.piece, editHelpIDInteraction);
    }

    private class EditHelpIDInteraction implements MicroblockDefinitionDisplayedFieldEditor.HelpIDInteraction
    {
        public EditHelpIDInteraction()
        {
        }

        @Override
        public String getHelpID(String oldHelpID)
        {
            // The prompt starts with the current ID filled in; JOptionPane returns null when the
            // user cancels.
            return JOptionPane.showInputDialog(parent, "Enter a help ID", oldHelpID);
        }
    }

    /**
     * Recolours every piece the factory interaction knows, using the component mapped to each one;
     * pieces that are not helpable are skipped inside highlightAppropriately.
     */
    private void hightlightAllComponentsAppropriately()
    {
        Iterator    iterator = factoryInteraction.getEditorDefinitionPieces().iterator();

        while (iterator.hasNext())
        {
            EditorDefinitionPiece       editorDefinitionPiece = (EditorDefinitionPiece)iterator.next();

            highlightAppropriately(editorDefinitionPiece, factoryInteraction.get(editorDefinitionPiece));
        }
    }

    /**
     * Picks the highlight colour for a helpable field, where focus takes priority over validation:
     * the focused component gets HIGHLIGHT_COLOR even if its ID is invalid. Otherwise a field that
     * passes validation gets green and a field with an error gets its error level's colour.
     */
    private void highlightAppropriately(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent uiComponent)
    {
        if (!(editorDefinitionPiece instanceof Helpable))
        {
            // Not applicable.
            return;
        }

        if (focusedItem != null && focusedItem.component == uiComponent)
        {
            uiComponent.highlight(true, RendererConstants.HIGHLIGHT_COLOR); // Focused field.
            return;
        }

        // Validation is done by the displayed-field editor for this piece, so the colour follows
        // its rules for help IDs.
        ErrorLevel      errorLevel = microblockDefinitionDisplayedFieldEditor.validateHelpID(editorDefinitionPiece);

        if (errorLevel == ErrorLevel.NONE)
        {
            uiComponent.highlight(true, Color.green);
            return;
        }

        uiComponent.highlight(true, errorLevel.getColor());
    }


    /**
     * Opens the help page for the focused field's current ID, read directly from the Helpable
     * piece; a field without an ID opens nothing.
     */
    private void testHelpFromField()
    {
        if (focusedItem == null)
        {
            return;
        }

        if (!(focusedItem.piece instanceof Helpable))
        {
            return;
        }

        Helpable    h = (Helpable)focusedItem.piece;
        String      helpID = h.getHelpID();

        if (helpID != null)
        {
            frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
        }
    }

    /**
     * Opens the page for the ID selected in the list; this is reached by a double-click.
     */
    private void showHelpFromHelpIDList()
    {
        String      helpID = (String)helpIDList.getSelectedValue();

        if (helpID == null)
        {
            return;
        }

        frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
    }

    /**
     * Refills the list from the displayed-field editor; clearing it first stops entries from being
     * duplicated across refreshes.
     */
    private void populateHelpIDList()
    {
        helpIDModel.removeAllElements();

        if (microblockDefinitionDisplayedFieldEditor != null)
        {
            List    allHelpIDs = microblockDefinitionDisplayedFieldEditor.getAllHelpIDs();
            Iterator iterator = allHelpIDs.iterator();

            while (iterator.hasNext())
            {
                String  helpID = (String)iterator.next();

                helpIDModel.addElement(helpID);
            }
        }

        // The label text is reset each time so the empty-list suffix never piles up; an empty list
        // shows "Available Help IDs: (No help IDs)".
        helpIDLabel.setText("Available Help IDs:");

        if (helpIDModel.isEmpty())
        {
            helpIDLabel.setText(helpIDLabel.getText() + " (No help IDs)");
        }
    }

    /**
     * Bulk-sets the focused field's help ID across microblocks on a worker thread while a modal
     * progress dialog blocks this method.
     */
    private void setHelpIDForAllMicroblocks()
    {
        if (focusedItem == null)
        {
            return;
        }

        if (!(focusedItem.piece instanceof Helpable))
        {
            return;
        }

        // A new dialog, and a new interaction inside the worker, are created per run, so cancel
        // state and "to All" answers never carry over between runs.
        final SetAllHelpIDsProgressDialog progressDialog = new SetAllHelpIDsProgressDialog(parent);

        final SwingWorker    worker = new SwingWorker() {
            public Object construct() {

                microblockDefinitionDisplayedFieldEditor.setHelpIDForAllMicroblocks(focusedItem.piece, new SetAllHelpIDInteraction(progressDialog));

                return null;
            }

            public void finished() {

                progressDialog.close();
            }
        };

        // The worker must start before show, because the modal show call does not return until
        // finished() disposes the dialog.
        worker.start();

        progressDialog.show();  // This will close when it's finished
    }

    /**
     * Answers the bulk operation's questions: cancellation, progress, errors, whether to overwrite
     * an existing ID, and which ID to use.
     */
    private class SetAllHelpIDInteraction implements MicroblockDefinitionDisplayedFieldEditor.SetAllHelpIDInteraction
    {
        private SetAllHelpIDsProgressDialog progressDialog;
        /**
         * Together these remember a "Yes to All" or "No to All" choice: once the "always" flag is
         * set, the stored answer is returned without asking again.
         */
        private boolean                     resetIfNotNullPreviousAnswer = false;
        private boolean                     resetIfNotNullAlwaysAnswer = false;

        public SetAllHelpIDInteraction(SetAllHelpIDsProgressDialog progressDialog)
        {
            this.progressDialog = progressDialog;
        }

        @Override
        public boolean hasCanceled()
        {
            // Reads the flag set by the dialog's Cancel button, which the bulk operation polls.
            return progressDialog.hasCanceled;
        }

        @Override
        public void reportError(String error)
        {
            JOptionPane.showMessageDialog(parent, error);
        }

        // (This method may be called from a different thread than what we might be running in now, but
        // that's OK since the progress dialog updating is only a cosmetic thing.)

        @Override
        public void reportProgress(MicroblockDefinition definition, int percentageComplete)
        {
            progressDialog.setStatus(definition.getDefinitionName(), percentageComplete);
        }

        @Override
        public boolean resetIfNotNull(MicroblockDefinition microblockDefinition, Helpable helpableEditorDefinitionPiece,
                                      String currentHelpID, String newHelpID)
        {
            // After a "to All" choice, every later overwrite question in this run gets the same
            // answer without a prompt.
            if (resetIfNotNullAlwaysAnswer)
            {
                return resetIfNotNullPreviousAnswer;
            }

            String      yesString = "Yes";
            String      allYesString = "Yes to All";
            String      noString = "No";
            String      allNoString = "No to All";
            // The order of these options matches the switch cases 0 to 3 below.
            String      options[] = {yesString, allYesString, noString, allNoString};
            String      n = languageInfo.getText(microblockDefinition.getDisplayNameResourceKey());
            // For example: "The field for 'Name' (def) is currently set to a. Change to b?"
            String      message = "The field for '" + n + "' (" + microblockDefinition.getDefinitionName() + ") is currently set to " + currentHelpID + ". Change to " + newHelpID + "?";
            int         choice = JOptionPane.showOptionDialog(parent, message, "Change existing help ID?",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null, options, yesString);

            switch (choice)
            {
                case 0:     // Yes
                    return true;

                case 1:     // Yes to All
                    this.resetIfNotNullPreviousAnswer = true;
                    this.resetIfNotNullAlwaysAnswer = true;
                    return true;

                case 2:     // No
                    return false;

                case 3:     // No to All
                    this.resetIfNotNullPreviousAnswer = false;
                    this.resetIfNotNullAlwaysAnswer = true;
                    return false;

                // Closing the dialog without choosing returns -1, which keeps the existing ID.
                default:
                    return false;
            }
        }

        @Override
        public String getHelpID(String oldHelpID)
        {
            // Asks once per call with the old ID filled in; null means the user cancelled.
            return JOptionPane.showInputDialog(parent, "Enter a help ID", oldHelpID);
        }
    }

    /**
     * A small modal progress window with a status line, a percentage and a Cancel button that only
     * sets a flag.
     */
    private class SetAllHelpIDsProgressDialog
    {
        private JDialog     dialog;
        private JLabel      statusLabel;
        private JLabel      percentageCompleteLabel;
        private JButton     cancelButton;
        private boolean     hasCanceled = false;

        // === Methods
        public SetAllHelpIDsProgressDialog(JFrame parent)
        {
            setupUI(parent);
        }

        private void setupUI(JFrame parent)
        {
            // Modal, so show() blocks the caller until close() disposes the dialog.
            this.dialog = new JDialog(parent, true);

            // A single space keeps the labels' height before the first status update arrives.
            this.statusLabel = new JLabel(" ");
            this.percentageCompleteLabel = new JLabel(" ");

            this.cancelButton = new JButton(new AbstractAction("Cancel")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancel();
                }
            });

            JPanel  p = new JPanel(new BorderLayout());

            p.add(getStatusPanel(), BorderLayout.CENTER);
            p.add(getCancelPanel(), BorderLayout.EAST);
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setTitle("Progress");
            dialog.getContentPane().add(p);
            dialog.setSize(400, 100);
            // Centres the dialog over the owning frame.
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        public void show()
        {
            dialog.setVisible(true);
        }

        private Component getStatusPanel()
        {
            JPanel  p = new JPanel();

            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

            p.add(statusLabel);
            p.add(percentageCompleteLabel);

            return p;
        }

        private Component getCancelPanel()
        {
            JPanel  p = new JPanel();

            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

            p.add(cancelButton);
            p.add(Box.createVerticalGlue());
            p.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            return p;
        }

        private void cancel()
        {
            // The dialog stays open after a cancel; it closes only when the worker finishes and
            // calls close().
            hasCanceled = true;
        }

        // (These methods may be called from a different thread than what we might be running in now, but
        // that's OK since the progress dialog updating is only a cosmetic thing.)

        public void setStatus(String status, int percentageComplete)
        {
            statusLabel.setText(status);
            // For example, a value of 40 shows "40 % Complete."
            percentageCompleteLabel.setText(percentageComplete + " % Complete.");
        }

        public void close()
        {
            // Disposing the dialog ends the blocking show() call in setHelpIDForAllMicroblocks.
            dialog.dispose();
        }

        public boolean hasCanceled()
        {
            return hasCanceled;
        }
    }

    /**
     * Copies all help IDs from a definition the user picks; this is reached only through a button
     * that needs a current editor.
     */
    private void copyFromOtherDefinition()
    {
        if (microblockDefinitionSelectionDialog == null)
        {
            // The dialog is built with the librarian of the editor that is current at first use,
            // and reused after that.
            microblockDefinitionSelectionDialog = new MicroblockDefinitionSelectionDialog(parent, editor.getLibrarian(),
                    languageInfo, isAdvancedMode);
        }

        MicroblockDefinition    definition = microblockDefinitionSelectionDialog.show(null);

        // Whatever the dialog returns is passed straight to the displayed-field editor.
        microblockDefinitionDisplayedFieldEditor.copyHelpIDsFrom(definition);
    }

    /**
     * Puts the focused field's help ID on the system clipboard as text; if the field has no ID,
     * the clipboard is left unchanged.
     */
    private void copyHelpIDToClipboard()
    {
        if (focusedItem == null)
        {
            return;
        }

        String      helpID = microblockDefinitionDisplayedFieldEditor.getHelpID(focusedItem.piece);

        if (helpID == null)
        {
            return;
        }

        // No clipboard owner is registered, so this tab is not told when the contents change.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(helpID), null);
    }

    /**
     * Reads text from the system clipboard and sets it as the focused field's help ID.
     */
    private void pasteHelpIDToClipboard()
    {
        if (focusedItem == null)
        {
            return;
        }

        // Final so the anonymous interaction can return it whatever the old ID was; an empty
        // string is not filtered out.
        final String        clipboardText = getClipboardText();

        if (clipboardText == null)
        {
            return;
        }

        microblockDefinitionDisplayedFieldEditor.setHelpID(focusedItem.piece,
                new MicroblockDefinitionDisplayedFieldEditor.HelpIDInteraction() {
                    @Override
                    public String getHelpID(String oldHelpID)
                    {
                        return clipboardText;
                    }
                });
    }

    /**
     * Returns the clipboard text, or null when the clipboard is empty, holds no string, or cannot
     * be read.
     */
    private String getClipboardText()
    {
        Transferable        t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

        try
        {
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                return (String)t.getTransferData(DataFlavor.stringFlavor);
            }
        }
        catch (UnsupportedFlavorException|IOException e)
        {
            return null;
        }

        return null;
    }
}
