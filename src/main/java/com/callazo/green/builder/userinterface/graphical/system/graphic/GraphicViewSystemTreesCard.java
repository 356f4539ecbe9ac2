/*
 * A Swing card that shows the system trees and an optional logic graphics properties tab, and
 * keeps a read-only path field in step with the current selection. Base-node changes and selection
 * changes on the properties card both lead to setPathSelection. That method builds a
 * SystemSelection, stores it in the shared SystemSession and shows its text. Before a base node
 * changes, any loaded graphic properties are cleared and their tab is removed. After the change,
 * properties are loaded from the new node's core node, and the tab returns only if some exist.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.LogicSystemSelection;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.system.GraphicTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.tree.BaseNodeObserver;
import com.callazo.green.builder.userinterface.graphical.system.tree.BaseNodeSystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.GraphicSystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SetBaseNodeTreeNodeDecorator;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.data.CoreNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class GraphicViewSystemTreesCard extends SystemTreesCard implements BaseNodeObserver,
  LogicGraphicsPropertiesCard.SelectionChangedListener {

  private String absolutePathText;
  private String relativePathText;
  private JLabel relativePathLabel;
  private JTextField relativePathField;
  private LogicGraphicsProperties logicGraphicsProperties;
  private LogicGraphicsPropertiesCard logicGraphicsPropertiesCard;

  public GraphicViewSystemTreesCard(SystemSession sessionInfo,
                                    LogicGraphicsProperties logicGraphicsProperties,
                                    JPopupMenu baseNodePopup, LanguageInfo languageInfo) {
    // The calls below run in a fixed order. initPath must create the label and field before
    // setPathSelection reads them. initTrees adds the tree tabs before the properties tab. The
    // properties tab is then removed again, because no base node with properties is set yet.
    super(sessionInfo);
    this.logicGraphicsProperties = logicGraphicsProperties;
    String geoTreeName = isCarrier() ? "User" : "Geographic";
    String netTreeName = isCarrier() ? "Installer" : "Network";
    // tree type 1 is the geographic tree, 2 the network tree
    SystemTreeType[] systemTreeTypes =
      new SystemTreeType[]{
        new SystemTreeType(1, geoTreeName, new GraphicGeoCoreNodeFilter(),
          new SetBaseNodeTreeNodeDecorator()),
        new SystemTreeType(2, netTreeName, new GraphicNetCoreNodeFilter())
      };
    init();
    initPath(languageInfo);
    initTrees(systemTreeTypes, baseNodePopup);
    initLogicGraphicsProperties(languageInfo);
    tabbedPane.remove(logicGraphicsPropertiesCard);
    setPathSelection();
  }

  public GraphicViewSystemTreesCard(SystemSession sessionInfo,
                                    LogicGraphicsProperties logicGraphicsProperties, LanguageInfo languageInfo) {
    // This variant builds no trees, so the properties tab stays in the tabbed pane and is the only
    // selectable card this class adds.
    super(sessionInfo);
    this.logicGraphicsProperties = logicGraphicsProperties;
    init();
    initPath(languageInfo);
    initLogicGraphicsProperties(languageInfo);
    setPathSelection();
  }

  protected void initPath(LanguageInfo languageInfo) {
    absolutePathText = languageInfo.getText("system.tree.absolute-path");
    relativePathText = languageInfo.getText("system.tree.relative-path");
    relativePathField = new ViewBuilderTextField();
    relativePathField.setMaximumSize(TEXT_FIELD_DEFAULT_DIMENSIONS);
    // A one-pixel minimum width lets the field shrink horizontally, while the height stays at 25.
    relativePathField.setMinimumSize(new Dimension(1, 25));
    relativePathField.setEditable(false);
    relativePathField.setBackground(Color.WHITE);
    JPanel relativePathLabelPanel = new JPanel();
    relativePathLabelPanel.setLayout(new BoxLayout(relativePathLabelPanel, BoxLayout.X_AXIS));
    relativePathLabel = new JLabel();
    relativePathLabelPanel.add(relativePathLabel);
    relativePathLabelPanel.add(Box.createHorizontalGlue());
    JPanel relativePathPanel = new JPanel();
    relativePathPanel.setLayout(new BoxLayout(relativePathPanel, BoxLayout.X_AXIS));
    relativePathPanel.add(relativePathField);
    add(Box.createRigidArea(new Dimension(0, 5)));
    add(relativePathLabelPanel);
    add(relativePathPanel);
  }

  protected void initTrees(SystemTreeType[] systemTreeTypes, JPopupMenu baseNodePopup) {
    super.initTrees(systemTreeTypes);
    // Only the type 1 tree gets the popup. If the types passed in have no type 1, no tree gets it.
    SystemTree geoTree = getTree(1);
    if (geoTree != null)
      geoTree.setPopupMenu(baseNodePopup);
  }

  protected void initLogicGraphicsProperties(LanguageInfo languageInfo) {
    logicGraphicsPropertiesCard = new LogicGraphicsPropertiesCard(logicGraphicsProperties, languageInfo);
    logicGraphicsPropertiesCard.addSelectionChangedListener(this);
    tabbedPane.add(logicGraphicsPropertiesCard);
  }

  public void selectionChanged() {
    setPathSelection();
  }

  private void setPathSelection() {
    // The label falls back to the absolute-path text. It switches to the relative-path text only
    // when a tree has an active base node or the properties card is the selected tab.
    relativePathLabel.setText(absolutePathText);
    Component selectedComponent = tabbedPane.getSelectedComponent();
    // If any other component is selected, or no property is selected, an empty SystemSelection is
    // stored.
    SystemSelection systemSelection = new SystemSelection();
    if (selectedComponent instanceof BaseNodeSystemTree) {
      GraphicSystemTree selectedTree = (GraphicSystemTree) selectedComponent;
      if (selectedTree.isBaseNodeActive()) // Relative Path
        relativePathLabel.setText(relativePathText);
      SystemTreeNode selectedNode = selectedTree.getSelectedNode();
      systemSelection = new GraphicTreeSystemSelection(selectedNode, selectedTree);
    }
    else if (selectedComponent == logicGraphicsPropertiesCard) {
      relativePathLabel.setText(relativePathText);
      LogicBuilderGraphicProperties.GraphicProperty graphicPropety = logicGraphicsPropertiesCard.getSelectedProperty();
      if (graphicPropety != null)
        systemSelection = new LogicSystemSelection(graphicPropety);
    }
    systemSession.setSystemSelection(systemSelection);
    // The text is read back from the session rather than from the local object, so the field shows
    // whatever the session holds after the set.
    relativePathField.setText(systemSession.getSystemSelection().getSelection());
  }

  public void baseNodeWillChange(SystemTreeNode baseNode) {
    CoreNode coreNode = null;
    if (baseNode != null)
      coreNode = baseNode.getCoreNode();
    // Nothing happens unless the node has a core node and properties are currently loaded. A null
    // node or an empty property set leaves the tree and tabs as they are.
    if (coreNode != null && logicGraphicsProperties.hasProperties()) {
      logicGraphicsProperties.clearProperties();
      tabbedPane.remove(logicGraphicsPropertiesCard);
      // Children are reloaded without definition names, which removes the entries that
      // baseNodeChanged added from the old properties.
      baseNode.reloadChildren();
      if (getSelectedTree() != null)
        getSelectedTree().refreshNode(baseNode);
    }
  }

  public void baseNodeChanged(SystemTreeNode baseNode) {
    CoreNode coreNode = null;
    if (baseNode != null)
      coreNode = baseNode.getCoreNode();
    // For a null node, or a node with no core node, properties are not reloaded and only the path
    // display is refreshed.
    if (coreNode != null) {
      logicGraphicsProperties.loadProperties(coreNode);
      if (logicGraphicsProperties.hasProperties()) {
        tabbedPane.add(logicGraphicsPropertiesCard);
        // Here the children are rebuilt with the names taken from the freshly loaded properties.
        baseNode.reloadChildren(logicGraphicsProperties.getMBDefinitionNames());
        if (getSelectedTree() != null)
          getSelectedTree().refreshNode(baseNode);
      }
    }
    setPathSelection();
  }

  public void viewAffect(View view) {
    GraphicSystemTree tree = (GraphicSystemTree) getTree(1);
    if (tree != null && systemSession.isSessionOpen()) {
      SystemTreeNode baseNode = null;
      if (view != null) {
        SystemBaseInfo systemBaseInfo = view.getSystemBaseInfo();
        // The base node is set only when the view belongs to the open system. A null view, missing
        // base info or a different system name all lead to setBaseNode(null).
        if (systemBaseInfo != null && systemSession.getSystemName().equals(systemBaseInfo.getSystemName())) {
          CoreNode coreNode = tree.getCoreNode(systemBaseInfo.getBasePath());
          // When no node matches the base path, the value passed on depends on what
          // getSystemTreeNode returns for that core node.
          baseNode = tree.getSystemTreeNode(coreNode);
        }
      }
      tree.setBaseNode(baseNode);
    }
  }

  protected SystemTree addTree(SystemTreeType systemTreeType) {
    GraphicSystemTree systemTree = new GraphicSystemTree(systemTreeType);
    // Each created tree registers this card as its observer, which is how baseNodeWillChange and
    // baseNodeChanged get called.
    systemTree.addSystemTreeChangeObserver(this);
    return systemTree;
  }

}
