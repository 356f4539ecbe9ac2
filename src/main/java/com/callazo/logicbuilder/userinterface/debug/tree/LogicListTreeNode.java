/*
 * Shows the contents of a LogicList. Expanding the node creates five header nodes in this order:
 * microblocks, wires, labels, figures and groups. Each header's title includes its count and it
 * holds one child node per element. Each header is built by its own protected method, and wire
 * nodes come from a factory method, so a subclass can replace a single section. Every child built
 * here gets searchChildrenNormally set to true, whatever this node's own flag is.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class LogicListTreeNode extends LogicBuilderDebugTreeNode {
//----------------------------------------------------------------------------
// Class attributes
//----------------------------------------------------------------------------

  private String name;

//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public LogicListTreeNode(LogicList logicList, boolean searchChildrenNormally, DebugTreeOptions debugInfo, String name) {
    super(logicList, searchChildrenNormally, debugInfo);
    this.name = name;
  }//constructor()


  protected LogicList getLogicList() {
    return (LogicList)getUserObject();
  }//getLogicList()


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  public String toString(LanguageInfo languageInfo) {
    // The name is returned as given, so a null name gives a null label.
    return name;
  }//toString()


  public Icon getIcon() {
    return null;
  }//getIcon()

  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color not, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
  }//paintDecoration()


  public boolean isExpandable() {
    return true;
  }//isExpandable()


  /**
   * A new list is built on each call, and the order of the add calls fixes the order of the
   * sections.
   */
  protected java.util.List loadChildren() {
    LinkedList result = new LinkedList();

    result.add(createMicroblockRoot());
    result.add(createWireRoot());
    result.add(createLabelRoot());
    result.add(createFigureRoot());
    result.add(createGroupRoot());

    return result;
  }//loadChildren()


  protected LogicBuilderDebugTreeNode createMicroblockRoot() {
    // The count in the title comes from a separate size() call before iterating. For example,
    // three microblocks give the title "Microblocks (3)".
    GenericTreeNode microblockRoot = new GenericTreeNode("Microblocks (" + getLogicList().getMicroblocks().size() + ")", true, getDebugOptions());
    Iterator iterator = getLogicList().getMicroblocks().iterator();

    while (iterator.hasNext()) {
      Microblock microblock = (Microblock) iterator.next();
      DefaultMutableTreeNode node;
      // Multiblocks are tested first so they get their own node type. Every other Microblock gets
      // the general MicroblockTreeNode.
      if (microblock instanceof Multiblock) {
        node = new MultiblockTreeNode((Multiblock)microblock, true, getDebugOptions());
      } else {
        node = new MicroblockTreeNode(microblock, true, getDebugOptions());
      }//if
      microblockRoot.add(node);
    }//while

    return microblockRoot;
  }//createMicroblockRoot()



  protected LogicBuilderDebugTreeNode createWireRoot() {
    GenericTreeNode wireRoot = new GenericTreeNode("Wires (" + getLogicList().getWires().size() + ")", true, getDebugOptions());
    Iterator iterator = getLogicList().getWires().iterator();

    while (iterator.hasNext()) {
      Wire wire = (Wire) iterator.next();
      WireTreeNode node = instantiateWireTreeNode(wire);
      wireRoot.add(node);
    }//while

    return wireRoot;
  }//createWireRoot()


  /**
   * Subclasses can override this factory to supply a different WireTreeNode for each wire without
   * rewriting createWireRoot.
   */
  protected WireTreeNode instantiateWireTreeNode(Wire wire) {
    return new WireTreeNode(wire, true, getDebugOptions());
  }//instantiateWireTreeNode()


  protected LogicBuilderDebugTreeNode createLabelRoot() {
    GenericTreeNode labelRoot = new GenericTreeNode("Labels (" + getLogicList().getLabels().size() + ")", true, getDebugOptions());
    Iterator iterator = getLogicList().getLabels().iterator();

    while (iterator.hasNext()) {
      Label label = (Label) iterator.next();
      LabelTreeNode node = new LabelTreeNode(label, true, getDebugOptions());
      labelRoot.add(node);
    }//while

    return labelRoot;
  }//createLabelRoot()


  protected LogicBuilderDebugTreeNode createFigureRoot() {
    GenericTreeNode figureRoot = new GenericTreeNode("Figures (" + getLogicList().getFigures().size() + ")", true, getDebugOptions());
    Iterator iterator = getLogicList().getFigures().iterator();

    while (iterator.hasNext()) {
      Figure figure = (Figure) iterator.next();
      FigureTreeNode node = new FigureTreeNode(figure, true, getDebugOptions());
      figureRoot.add(node);
    }//while

    return figureRoot;
  }//createFigureRoot()


  protected LogicBuilderDebugTreeNode createGroupRoot() {
    // The count in the title comes from the groupings' size(), while the children come from
    // iterating getGroups().
    GenericTreeNode groupRoot = new GenericTreeNode("Groups (" + getLogicList().getGroupings().size() + ")", true, getDebugOptions());

    for (Group group : getLogicList().getGroupings().getGroups()) {
      GroupRootTreeNode node = new GroupRootTreeNode(group, true, getDebugOptions());
      groupRoot.add(node);
    }//for

    return groupRoot;
  }//createGroupRoot()

}//class LogicListTreeNode
