/*
 * Shows the current microblock definition editor's visible properties (the "Properties for
 * Graphics") as an ordered Swing list, and lets the user add properties picked in the shared
 * property tree, remove, reorder, rename, mark common or not, change editor type, override GQL and
 * sort them. Every edit is delegated to the MicroblockDefinitionEditor or to the selected
 * EditorVisibleProperty; the list itself is rebuilt only from observer callbacks, namely
 * editorChanged and a massive or structural visible-property change. The constructor registers
 * three observers, which performCleanup removes. Button enablement is recomputed by
 * enableButtonsAppropriately whenever the list or tree selection, the editor, or validity changes.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorVisibleProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.EditorTypeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.FixPathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.RenameInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SelectAttributeInteractionUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Tab pane that edits the list of properties made visible to graphics.
 *
 */
public class VisiblePropertyTabPane
  implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
    MicroblockDefinitionEditorService.ValidityChangeObserver, EditorVisibleProperty.EditGQLInteraction
{
  /**
   * Root component returned by getComponent; also the dialog parent for the add-property
   * interaction.
   */
  private JPanel mainPanel = new JPanel(new BorderLayout());

  /**
   * Null until editorChanged supplies one; while it is null, populate leaves the list empty and
   * enableButtonsAppropriately disables every button and the checkbox.
   */
  private MicroblockDefinitionEditor editor;
  /**
   * Left-hand source tree borrowed from the PropertiesPane, so its selection is shared with that
   * pane and drives add and find.
   */
  private PropertyTreePanel propertyTreePanel;

  private JList destinationList;
  /**
   * Holds the EditorVisibleProperty objects themselves, in the editor's order; the renderer reads
   * each one's current state on every paint.
   */
  private DefaultListModel destinationModel;
  private BuilderButton addButton, removeButton, moveUpButton, moveDownButton, makeUnCommonButton, makeCommonButton,
      renameButton, editGQLButton, sortButton, editTypeButton, findInListButton;

  private JButton addDisplayedFieldsButton;

  private JCheckBox confirmNoUserVisiblePropertiesExistCheckBox;
  /**
   * Created on the first right-click and reused afterwards.
   */
  private JPopupMenu popup;
  private JFrame parent;
  private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
  private LanguageInfo languageInfo;
  private ErrorReporter errorReporter;
  /**
   * Severity this tab reports to errorReporter; it stays NONE until a visible-properties
   * validation callback arrives for the current editor.
   */
  private ErrorLevel ourErrorLevel = ErrorLevel.NONE;
  private boolean isReadOnly;
  /**
   * Created on the first rename and reused for later renames.
   */
  private RenameInteractionUI renameInteractionUI;
  private boolean isAdvancedMode;
  /**
   * Created on the first add and reused, so its editor-type prompt keeps its parent component.
   */
  private AddVisiblePropertyInteraction addVisiblePropertyInteraction;

  /**
   * Fields are assigned before setupUI because building the UI reads isReadOnly, isAdvancedMode
   * and propertyTreePanel; observers are registered last so that callbacks, which touch
   * destinationList, always find it built.
   */
  public VisiblePropertyTabPane(JFrame parent,
                                CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                LanguageInfo languageInfo, ErrorReporter errorReporter, boolean isReadOnly,
                                boolean isAdvancedMode, PropertiesPane propertiesPane)
  {
    this.parent = parent;
    this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    this.languageInfo = languageInfo;
    this.errorReporter = errorReporter;
    this.isReadOnly = isReadOnly;
    this.isAdvancedMode = isAdvancedMode;

    this.propertyTreePanel = propertiesPane.getPropertyTreePanel();

    setupUI(languageInfo);

    currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
    MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
    MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
  }

  public Component getComponent()
  {
    return mainPanel;
  }

  /**
   * Switching editors replaces the whole list and the checkbox state, which also drops any
   * selection.
   */
  public void editorChanged(MicroblockDefinitionEditor editor)
  {
    this.editor = editor;
    populate();
  }

  /**
   * Undoes the three registrations made in the constructor, after which those sources send this
   * tab no more change or validity callbacks.
   */
  public void performCleanup()
  {
    currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
    MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
    MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
  }

  public void setVisible(boolean isVisible)
  {
  }

  public String getName()
  {
    return "Properties for Graphics";
  }

  public boolean isOnlyForAdvancedUsers()
  {
    return false;
  }

  /**
   * Changes are not checked against the current editor's definition; only the change type decides
   * between a full rebuild, a repaint, or nothing.
   */
  public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                          MicroblockDefinitionEditorService.ChangeType changeType)
  {
    if(editor == null)
    {
      return;
    }

    // Structural changes rebuild the model from the editor, so the current list selection is lost.
    if (changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE
        || changeType == MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE)
    {
      populateDestinationList();
    }

    // The model keeps the same objects, so a repaint is enough for the renderer to show new names,
    // common icons and error colours.
    if(changeType == MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE)
    {
      destinationList.repaint();
    }
  }

  /**
   * Each button wraps an action that calls one private handler; most show only an icon, and
   * sortButton shows only text. All must exist before getDestinationList, because
   * enableButtonsAppropriately touches every one.
   */
  private void initializeButtons(LanguageInfo languageInfo)
  {
    moveUpButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-up.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        moveUp();
      }
    });
    moveDownButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-down.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        moveDown();
      }
    });
    makeCommonButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("favorites.gif"))
    {
      public void actionPerformed(ActionEvent e)
      {
        makeCommon();
      }
    });
    makeUnCommonButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("not-favorite.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        makeUnCommon();
      }
    });
    renameButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        renameProperty();
      }
    });

    editGQLButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit-gql.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        editGQL();
      }
    });

    sortButton = new BuilderButton(new AbstractAction("Sort")
    {
      public void actionPerformed(ActionEvent e)
      {
        sortProperties();
      }
    });

    editTypeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("editor-type.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        changeEditorType();
      }
    });
    editTypeButton.setToolTipText(languageInfo.getText("change-editorType"));

    addButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        add();
      }
    });
    removeButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        remove();
      }
    });
    findInListButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("find-to-right.png"))
    {
      public void actionPerformed(ActionEvent e)
      {
        selectPropertyInList();
      }
    });
    findInListButton.setToolTipText("Show selected property from the left in the list on the right");
  }

  private void setupUI(LanguageInfo languageInfo)
  {
    initializeButtons(languageInfo);

    // The destination list panel is the only content; the tree itself lives in the PropertiesPane.
    mainPanel.add(getDestinationList(languageInfo), BorderLayout.CENTER);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  }

  /**
   * Builds the scrolling list with its renderer and listeners, adds the lower panel only in
   * advanced mode and the two button columns only when editable, then applies the initial
   * enablement, which disables everything because no editor has been set yet.
   */
  private Component getDestinationList(LanguageInfo languageInfo)
  {
    addDisplayedFieldsButton = new JButton(new AbstractAction("Add Editable Properties")
    {
      public void actionPerformed(ActionEvent e)
      {
        // No null check is needed through the button, since enableButtonsAppropriately disables it
        // whenever editor is null.
        editor.createUserVisiblePropertiesFromDisplayedFields();
      }
    });

    addDisplayedFieldsButton.setToolTipText("Add each displayed field as a visible property.");

    confirmNoUserVisiblePropertiesExistCheckBox =
        new JCheckBox("Confirm No Properties For Graphics Exist (Prevents validation warnings)");

    destinationModel = new DefaultListModel();
    destinationList = new JList(destinationModel);
    VisiblePropertyRenderer renderer = new VisiblePropertyRenderer(languageInfo);
    destinationList.setCellRenderer(renderer);

    // Mirrors the list selection into the tree; intermediate events during a drag are skipped so
    // the tree is selected only once the selection settles.
    destinationList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if(!e.getValueIsAdjusting())
        {
          selectNodeInTree();
        }
      }
    });


    JPanel panel = new JPanel(new BorderLayout());

    panel.add(new JScrollPane(destinationList), BorderLayout.CENTER);

    // Only advanced users see the add-displayed-fields button and the confirmation checkbox.
    if(isAdvancedMode)
    {
      panel.add(getLowerPanel(), BorderLayout.SOUTH);
    }

    // In read-only mode the add/remove and action columns are never built, so their selection
    // listeners are not installed either.
    if(!isReadOnly)
    {
      panel.add(getAddRemoveButtonPanel(), BorderLayout.WEST);
      panel.add(getActionPanel(), BorderLayout.EAST);
    }
    else
    {
      confirmNoUserVisiblePropertiesExistCheckBox.setEnabled(false);
    }

    // A double-click renames unless read-only; the popup opens on the release of the right button
    // (BUTTON3).
    destinationList.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2 && !isReadOnly)
        {
          renameProperty();
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if(e.getButton() == MouseEvent.BUTTON3)
        {
          displayPopup(e.getPoint());
        }
      }
    });

    enableButtonsAppropriately();

    return panel;
  }

  /**
   * The checkbox writes straight into the editor; the null check covers clicks made before any
   * editor has been set.
   */
  private Component getLowerPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

    panel.add(CompilerTabPane.getLeftJustifiedComponent(addDisplayedFieldsButton));
    panel.add(Box.createVerticalStrut(10));
    panel.add(CompilerTabPane.getLeftJustifiedComponent(confirmNoUserVisiblePropertiesExistCheckBox));

    confirmNoUserVisiblePropertiesExistCheckBox.addActionListener(new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(editor != null)
        {
          editor.setConfirmedHasNoUserVisibleProperties(confirmNoUserVisiblePropertiesExistCheckBox.isSelected());
        }
      }
    });

    return panel;
  }

  /**
   * A right-click first selects the cell under the pointer so the popup actions act on it;
   * locationToIndex gives -1 when there is no cell, for example in an empty list, and the
   * selection is then left as it was.
   */
  private void displayPopup(Point point)
  {
    if(popup == null)
    {
      createPopup();
    }
    // select the cell under the mouse
    int index = destinationList.locationToIndex(point);
    if(index != -1)
    {
      destinationList.setSelectedIndex(index);
    }
    popup.show(destinationList, point.x, point.y);
  }

  /**
   * Each action works on the single selected item and does nothing when nothing is selected.
   */
  private void createPopup()
  {
    popup = new JPopupMenu();

    popup.add(new AbstractAction("Copy")
    {
      public void actionPerformed(ActionEvent e)
      {
        copySelectedItem();
      }
    });

    popup.add(new AbstractAction("Validate Path...")
    {
      public void actionPerformed(ActionEvent e)
      {
        validateSelectedItemPath();
      }
    });

    popup.add(new AbstractAction("Change Path...")
    {
      public void actionPerformed(ActionEvent e)
      {
        changePathOfSelectedItem();
      }
    });
  }

  /**
   * Only this popup action respects read-only mode; FixPathEditor drives the dialog and applies
   * the new path through the editor.
   */
  private void changePathOfSelectedItem()
  {
    EditorVisibleProperty selected = (EditorVisibleProperty) destinationList.getSelectedValue();
    if(selected == null || isReadOnly)
    {
      return;
    }

    FixPathDialog fixPathDialog = new FixPathDialog(parent, languageInfo);
    FixPathEditor fixPathEditor = new FixPathEditor(selected, editor, fixPathDialog);
    fixPathEditor.beginEdit();
  }

  /**
   * Allowed in read-only mode because it only checks the selected property's full path against the
   * editor.
   */
  private void validateSelectedItemPath()
  {
    EditorVisibleProperty selected = (EditorVisibleProperty) destinationList.getSelectedValue();
    if(selected == null)
    {
      return;
    }

    ValidatePathDialog dialog = new ValidatePathDialog(parent);
    dialog.show(editor, selected.getFullPath());
  }

  /**
   * Copies the property's details text to the system clipboard; the null owner means no callback
   * when another program takes the clipboard.
   */
  private void copySelectedItem()
  {
    EditorVisibleProperty selected = (EditorVisibleProperty) destinationList.getSelectedValue();
    if(selected == null)
    {
      return;
    }

    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection string = new StringSelection(selected.getDetails());
    clipboard.setContents(string, null);
  }

  /**
   * Rules: row actions need a list selection and an editable tab; add needs a tree selection and
   * an editable tab; find needs only a tree selection. For example, a read-only tab with a tree
   * node selected enables find but not add.
   */
  private void enableButtonsAppropriately()
  {
    if (editor == null)
    {
      addButton.setEnabled(false);
      findInListButton.setEnabled(false);
      removeButton.setEnabled(false);
      moveUpButton.setEnabled(false);
      moveDownButton.setEnabled(false);
      makeCommonButton.setEnabled(false);
      makeUnCommonButton.setEnabled(false);
      renameButton.setEnabled(false);
      editGQLButton.setEnabled(false);
      editTypeButton.setEnabled(false);
      sortButton.setEnabled(false);
      confirmNoUserVisiblePropertiesExistCheckBox.setEnabled(false);
      addDisplayedFieldsButton.setEnabled(false);
      return;
    }

    boolean hasVisiblePropertySelection = destinationList.getSelectedIndex() != -1;
    boolean canAlterVisibleProperty = hasVisiblePropertySelection && !isReadOnly;

    boolean hasPropertyTreeSelection = propertyTreePanel.getTree().getSelectionCount() != 0;
    boolean canAdd = hasPropertyTreeSelection && !isReadOnly;

    addButton.setEnabled(canAdd);
    findInListButton.setEnabled(hasPropertyTreeSelection);

    removeButton.setEnabled(canAlterVisibleProperty);
    moveUpButton.setEnabled(canAlterVisibleProperty);
    moveDownButton.setEnabled(canAlterVisibleProperty);
    makeCommonButton.setEnabled(canAlterVisibleProperty);
    makeUnCommonButton.setEnabled(canAlterVisibleProperty);
    renameButton.setEnabled(canAlterVisibleProperty);

    editGQLButton.setEnabled(canAlterVisibleProperty);

    editTypeButton.setEnabled(canAlterVisibleProperty);

    addDisplayedFieldsButton.setEnabled(!isReadOnly);

    // Sorting an empty list is pointless, so sort also requires at least one row.
    sortButton.setEnabled(!isReadOnly && destinationModel.getSize() != 0);

    // The checkbox is offered only when the editor says the option applies, the tab is editable
    // and advanced mode is on.
    boolean confirmEnabled =
      editor.isConfirmedHasNoMetricPropertiesOptionAvailable() && !isReadOnly && isAdvancedMode;
    confirmNoUserVisiblePropertiesExistCheckBox.setEnabled(confirmEnabled);
  }

  /**
   * Besides laying out the buttons, this installs the tree and list selection listeners that keep
   * enablement current, so those listeners exist only in editable tabs.
   */
  private Component getAddRemoveButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(Box.createVerticalGlue());
    panel.add(addButton);
    panel.add(Box.createVerticalStrut(10));
    panel.add(removeButton);
    panel.add(Box.createVerticalStrut(30));
    panel.add(findInListButton);
    panel.add(Box.createVerticalGlue());

    Insets emptyInsets = new Insets(0, 0, 0, 0);
    addButton.setMargin(emptyInsets);
    removeButton.setMargin(emptyInsets);
    findInListButton.setMargin(emptyInsets);

    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

    propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        enableButtonsAppropriately();
      }
    });

    destinationList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        enableButtonsAppropriately();
      }
    });

    return panel;
  }

  /**
   * Groups the row actions vertically with wider gaps between groups and glue above and below to
   * centre the column.
   */
  private Component getActionPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(Box.createVerticalGlue());

    panel.add(moveUpButton);
    panel.add(Box.createVerticalStrut(10));

    panel.add(moveDownButton);
    panel.add(Box.createVerticalStrut(30));

    panel.add(makeCommonButton);
    panel.add(Box.createVerticalStrut(10));

    panel.add(makeUnCommonButton);
    panel.add(Box.createVerticalStrut(30));

    panel.add(renameButton);
    panel.add(Box.createVerticalStrut(10));

    panel.add(editTypeButton);
    panel.add(Box.createVerticalStrut(10));

    panel.add(editGQLButton);
    panel.add(Box.createVerticalStrut(30));

    panel.add(sortButton);
    panel.add(Box.createVerticalGlue());

    Insets emptyInsets = new Insets(0, 0, 0, 0);
    moveDownButton.setMargin(emptyInsets);
    moveUpButton.setMargin(emptyInsets);
    makeCommonButton.setMargin(emptyInsets);
    makeUnCommonButton.setMargin(emptyInsets);
    renameButton.setMargin(emptyInsets);
    editGQLButton.setMargin(emptyInsets);

    makeCommonButton.setToolTipText("Mark as commonly shown on graphics");
    makeUnCommonButton.setToolTipText("Mark as not commonly shown on graphics");
    renameButton.setToolTipText("Rename Property");
    editGQLButton.setToolTipText("Edit Overridding GQL (rarely used)");

    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

    enableButtonsAppropriately();

    return panel;
  }

  /**
   * The editor returns the moved items' new indices, and reselecting them keeps the same items
   * selected so repeated clicks keep moving them.
   */
  private void moveUp()
  {
    List selectedValuesList = destinationList.getSelectedValuesList();

    if(selectedValuesList == null)
    {
      return;
    }

    int[] newSelection = editor.moveVisiblePropertiesUp(selectedValuesList);

    destinationList.setSelectedIndices(newSelection);
  }

  /**
   * Same as moveUp but downward, with the selection taken as an array and wrapped in a list.
   */
  private void moveDown()
  {
    Object[] selectedValues = destinationList.getSelectedValues();

    if(selectedValues == null)
    {
      return;
    }

    int[] newSelection = editor.moveVisiblePropertiesDown(Arrays.asList(selectedValues));

    destinationList.setSelectedIndices(newSelection);
  }

  /**
   * Every selected tree node is added in turn; the interaction is handed over so the editor can
   * ask for an editor type when it needs one.
   */
  private void add()
  {
    List selectedValues = propertyTreePanel.getSelectedValues();

    if(selectedValues == null)
    {
      return;
    }

    if(addVisiblePropertyInteraction == null)
    {
      addVisiblePropertyInteraction = new AddVisiblePropertyInteraction(mainPanel);
    }

    for (Object selectedValue : selectedValues)
    {
      ImmutablePropertyNode treeNode = (ImmutablePropertyNode) selectedValue;
      editor.addVisibleProperty(addVisiblePropertyInteraction, treeNode.getProperty());
    }
  }

  /**
   * The selection is copied to an array first, so removals that change the list do not disturb the
   * loop.
   */
  private void remove()
  {
    Object[] selectedValues = destinationList.getSelectedValues();

    if(selectedValues == null)
    {
      return;
    }

    for (Object selectedValue : selectedValues)
    {
      EditorVisibleProperty visibleProperty = (EditorVisibleProperty) selectedValue;
      editor.removeVisibleProperty(visibleProperty);
    }
  }

  /**
   * The same editor call serves both directions; true marks the selection as common.
   */
  private void makeCommon()
  {
    Object[] selectedValues = destinationList.getSelectedValues();

    if(selectedValues == null)
    {
      return;
    }

    editor.makeVisiblePropertiesCommon(Arrays.asList(selectedValues), true);
  }

  /**
   * Passes false to the same editor call that makeCommon uses.
   */
  private void makeUnCommon()
  {
    Object[] selectedValues = destinationList.getSelectedValues();

    if(selectedValues == null)
    {
      return;
    }

    editor.makeVisiblePropertiesCommon(Arrays.asList(selectedValues), false);
  }

  /**
   * Unlike populateDestinationList, this also syncs the checkbox from the editor, which is only
   * needed when the editor itself changes.
   */
  private void populate()
  {
    destinationModel.clear();
    destinationList.clearSelection();

    if (editor == null)
    {
      enableButtonsAppropriately();
      return;
    }

    populateDestinationList();

    confirmNoUserVisiblePropertiesExistCheckBox.setSelected(editor.isConfirmedHasNoUserVisibleProperties());

    enableButtonsAppropriately();
  }

  /**
   * Clears the model and selection, then refills from the editor and re-evaluates buttons; with no
   * editor the list simply stays empty.
   */
  private void populateDestinationList()
  {
    destinationModel.clear();
    destinationList.clearSelection();

    if(editor == null)
    {
      enableButtonsAppropriately();
      return;
    }

    addVisibleProperties(editor.getVisibleProperties(), destinationList);

    enableButtonsAppropriately();
  }

  /**
   * The list's model must be a DefaultListModel, because elements are appended to it directly.
   */
  private void addVisibleProperties(List visibleProperties, JList list)
  {
    for (Object property : visibleProperties)
    {
      EditorVisibleProperty visibleProperty = (EditorVisibleProperty) property;
      ((DefaultListModel) list.getModel()).addElement(visibleProperty);
    }
  }

  /**
   * One panel and label are reused for every cell, so each call must reset every visual attribute
   * it sets.
   */
  private class VisiblePropertyRenderer implements ListCellRenderer
  {
    private JPanel panel;
    private JLabel label;
    private Border focusedBorder;
    private Border notFocusedBorder;
    private ImageIcon favoritesImage, emptyImage;

    public VisiblePropertyRenderer(LanguageInfo languageInfo)
    {
      panel = new JPanel();
      label = new JLabel();

      // Border colours are captured once from the list, so later changes to the list's colours are
      // not reflected in them.
      this.focusedBorder = BorderFactory.createLineBorder(destinationList.getSelectionBackground(), 1);
      this.notFocusedBorder = BorderFactory.createLineBorder(destinationList.getBackground(), 1);

      favoritesImage = languageInfo.getImageIcon("favorites.gif");
      emptyImage = languageInfo.getImageIcon("resources/toolbar/empty.gif");

      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

      panel.add(label);
      panel.add(Box.createHorizontalGlue());
    }

    /**
     * Colours are set from the selection state first; an error colour then overrides the text
     * colour even on selected rows.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
      EditorVisibleProperty property = (EditorVisibleProperty) value;

      if(isSelected)
      {
        panel.setBackground(list.getSelectionBackground());
        label.setForeground(list.getSelectionForeground());
      }
      else
      {
        panel.setBackground(list.getBackground());
        label.setForeground(list.getForeground());
      }

      if(cellHasFocus)
      {
        panel.setBorder(focusedBorder);
      }
      else
      {
        panel.setBorder(notFocusedBorder);
      }

      // Non-common rows get an empty image rather than no icon, presumably so that names stay
      // aligned with the starred rows.
      if(property.isCommon())
      {
        label.setIcon(favoritesImage);
      }
      else
      {
        label.setIcon(emptyImage);
      }

      label.setText(property.getName());

      if (property.hasErrors())
      {
        label.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
      }

      // Icon and text change per cell, so the panel is re-laid out before it is returned for
      // painting.
      label.invalidate();
      panel.invalidate();

      panel.validate();

      return panel;
    }
  }

  /**
   * Ignores callbacks for other editors and other validation types; the reported level is
   * recomputed by ErrorLevel.getMostSevereErrorLevel from the editor's two visible-property
   * levels.
   */
  public void validityChanged(MicroblockDefinitionEditor editor,
                              MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel)
  {
    if(this.editor == null || this.editor != editor)
    {
      return;
    }

    if(validationType == MicroblockDefinitionEditorService.VISIBLE_PROPERTIES_VALIDATION)
    {
      ourErrorLevel = ErrorLevel.getMostSevereErrorLevel(editor.getVisiblePropertiesErrorLevel(),
          editor.getVisiblePropertiesNonExistantErrorLevel());

      errorReporter.setErrorLevel(this, ourErrorLevel);

      // Red when the editor reports a non-existence problem, pointing the user at the confirmation
      // checkbox.
      if(editor.getVisiblePropertiesNonExistantErrorLevel() != ErrorLevel.NONE)
      {
        confirmNoUserVisiblePropertiesExistCheckBox.setForeground(Color.red);
      }
      else
      {
        confirmNoUserVisiblePropertiesExistCheckBox.setForeground(Color.black);
      }

      enableButtonsAppropriately();
    }
  }

  public ErrorLevel getErrorLevel()
  {
    return ourErrorLevel;
  }

  /**
   * Forwards to the three-argument overload as a visible-properties validation.
   */
  public void validityChanged(MicroblockDefinitionEditor editor)
  {
    if(this.editor == null || this.editor != editor)
    {
      return;
    }

    validityChanged(editor, MicroblockDefinitionEditorService.VISIBLE_PROPERTIES_VALIDATION,
        editor.getVisiblePropertiesErrorLevel());
  }

  /**
   * The property renames itself through the shared interaction UI; the list refreshes through the
   * change callbacks.
   */
  private void renameProperty()
  {
    Object selectedValue = destinationList.getSelectedValue();

    if(selectedValue == null)
    {
      return;
    }

    if(renameInteractionUI == null)
    {
      renameInteractionUI = new RenameInteractionUI(parent, languageInfo);
    }

    EditorVisibleProperty property = (EditorVisibleProperty) selectedValue;

    property.renameProperty(renameInteractionUI);
  }

  /**
   * Passes this tab as the EditGQLInteraction, so the property calls back into
   * promptUserForNewOverriddenGQLExpression.
   */
  private void editGQL()
  {
    Object selectedValue = destinationList.getSelectedValue();

    if(selectedValue == null)
    {
      return;
    }

    EditorVisibleProperty property = (EditorVisibleProperty) selectedValue;

    property.editOverriddenGQLExpression(this);
  }

  /**
   * Pre-fills the current expression; JOptionPane returns null when the user cancels.
   */
  @Override
  public String promptUserForNewOverriddenGQLExpression(String currentGQL)
  {
    return JOptionPane.showInputDialog(parent, "Enter an overridding GQL expression:", currentGQL);
  }

  /**
   * Properties with no XPath have no tree node, so the tree is left unchanged for them.
   */
  private void selectNodeInTree()
  {
    EditorVisibleProperty visibleProperty = (EditorVisibleProperty) destinationList.getSelectedValue();

    if(visibleProperty == null)
    {
      return;
    }

    if(visibleProperty.getPropertyXPath() != null)
    {
      propertyTreePanel.selectProperty(visibleProperty.getPropertyXPath(), true);
    }
  }

  private void sortProperties()
  {
    editor.sortVisibleProperties();
  }

  /**
   * Asks for an editor type when the editor needs one while adding a property, and remembers the
   * last choice in per-user preferences.
   */
  private class AddVisiblePropertyInteraction extends SelectAttributeInteractionUI
    implements MicroblockDefinitionEditor.AddVisiblePropertyInteraction
  {
    private static final String LAST_SELECTED_EDITOR_TYPE = "last-selected-editor-type";

    public AddVisiblePropertyInteraction(Component parent)
    {
      super(parent);
    }

    public EditorType promptForEditorType()
    {
      List<EditorType> allEditorTypes = EditorType.getAllEditorTypes();

      Vector<EditorType> vector = new Vector<EditorType>(allEditorTypes);

      // Sorted case-insensitively by display text so the combo box reads alphabetically.
      Collections.sort(vector, new Comparator<EditorType>()
      {
        public int compare(EditorType o1, EditorType o2)
        {
          return o1.getText().compareToIgnoreCase(o2.getText());
        }
      });

      JPanel panel = new JPanel(new BorderLayout());
      final JComboBox comboBox = new JComboBox(vector);

      MultilineLabel instructions = new MultilineLabel("You have chosen to use an attribute other than 'value'. This"
          + " requires that you specify an editor type.\n"
          + "The 'value' attribute's type is based on the property's 'tag', but other attributes have no way of"
          + " knowing how to edit them.\n"
          + "\nNote: this will be used by ViewBuilder to determine what control to use to edit this.");

      panel.add(instructions, BorderLayout.NORTH);
      panel.add(Box.createVerticalStrut(10));
      panel.add(comboBox, BorderLayout.SOUTH);

      Preferences pref = Preferences.userNodeForPackage(VisiblePropertyTabPane.class);

      // No value is stored on first use, so null is passed to getEditorType.
      String lastTypeString = pref.get(LAST_SELECTED_EDITOR_TYPE, null);
      EditorType lastType = EditorType.getEditorType(lastTypeString);

      comboBox.setSelectedItem(lastType);

      // showConfirmDialog blocks, so the focus request is queued and runs once the dialog is
      // showing.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          comboBox.requestFocus();
        }
      });

      // Cancel or closing the dialog returns null, as does a null combo box selection below.
      if(JOptionPane.showConfirmDialog(parent, panel, "Select an editor type", JOptionPane.OK_CANCEL_OPTION)
          != JOptionPane.OK_OPTION)
      {
        return null;
      }

      EditorType newType = (EditorType) comboBox.getSelectedItem();

      if(newType == null)
      {
        return null;
      }

      // The type is stored by its text and resolved back with getEditorType the next time.
      pref.put(LAST_SELECTED_EDITOR_TYPE, newType.getText());

      return newType;
    }
  }

  /**
   * The interaction UI is created on every call, even when nothing is selected.
   */
  private void changeEditorType()
  {
    EditorTypeInteractionUI editorTypeInteractionUI = new EditorTypeInteractionUI(parent, languageInfo);

    Object selectedValue = destinationList.getSelectedValue();

    if(selectedValue == null)
    {
      return;
    }

    EditorVisibleProperty property = (EditorVisibleProperty) selectedValue;

    property.editType(editorTypeInteractionUI);
  }

  /**
   * Only the first selected tree property is looked up; every visible property derived from it is
   * selected and scrolled to, so the last match ends up in view.
   */
  private void selectPropertyInList()
  {
    List<ImmutableProperty> list = propertyTreePanel.getSelectedProperties();

    if(list.isEmpty())
    {
      return;
    }

    ImmutableProperty immutableProperty = list.get(0);

    boolean foundAMatch = false;

    List<EditorVisibleProperty> visibleProperties = editor.getVisibleProperties(immutableProperty);

    // Cleared first so that only the matches stay selected.
    destinationList.clearSelection();

    for (EditorVisibleProperty visibleProperty : visibleProperties)
    {
      int index = destinationModel.indexOf(visibleProperty);

      destinationList.addSelectionInterval(index, index);

      EditOrderTabPane.scrollToItem(destinationList, index);

      foundAMatch = true;
    }

    // The message appears only when the tree had a selection but no visible property came from it.
    if(!foundAMatch)
    {
      JOptionPane.showMessageDialog(parent, "Property Not Found");
    }
  }
}
