/*
 * Shows a Microblock's structure in the debug tree. Expanding the node adds, in order, input and
 * output receptacle headers; then property, overrides and read-only property nodes, only when the
 * debug options ask for properties; then a sorted Meta Microblocks header when there are any. It
 * finally calls postLoadChildren so a subclass can append more. Decoration painting is delegated
 * to the microblock's own highlight method. The static addMetaMicroblocks is public so other nodes
 * can reuse it.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class MicroblockTreeNode extends LogicBuilderDebugTreeNode {
//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public MicroblockTreeNode(Microblock microblock,
                            boolean searchChildrenNormally,
                            DebugTreeOptions info) {
    super(microblock, searchChildrenNormally, info);
  }//constructor()


  public Microblock getMicroblock() {
    return (Microblock)getUserObject();
  }//getMicroblock()


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  public Icon getIcon() {
    return null;
  }//getIcon()


  /**
   * The ValueSetIdentifier is passed straight to highlight, and languageInfo is not used.
   */
  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color decorationColor, LanguageInfo languageInfo, ValueSetIdentifier deviceId) {
    getMicroblock().highlight(graphics2D, zoomFactor, decorationColor, deviceId);
  }//paintDecoration()


  public boolean isExpandable() {
    return true;
  }//isExpandable()


  protected java.util.List loadChildren() {
    java.util.List result = new LinkedList();

    // Both receptacle headers are always added, even when the microblock has no receptacles of
    // that kind.
    GenericTreeNode inputs = new GenericTreeNode("Input Receptacles", true, getDebugOptions());
    result.add(inputs);

    Iterator iterator = getMicroblock().getInputReceptacles().iterator();
    while (iterator.hasNext()) {
      Receptacle receptacle = (Receptacle) iterator.next();
      ReceptacleTreeNode node = new ReceptacleTreeNode(receptacle, true, getDebugOptions());
      inputs.add(node);
    }//while

    GenericTreeNode outputs = new GenericTreeNode("Output Receptacles", true, getDebugOptions());
    result.add(outputs);

    iterator = getMicroblock().getOutputReceptacles().iterator();
    while (iterator.hasNext()) {
      Receptacle receptacle = (Receptacle) iterator.next();
      ReceptacleTreeNode node = new ReceptacleTreeNode(receptacle, true, getDebugOptions());
      outputs.add(node);
    }//while

    // The properties, overrides and read-only sections appear only when showProperties() is true.
    // Otherwise the meta microblocks section follows directly after the receptacle headers.
    if (getDebugOptions().showProperties()) {
      final GenericTreeNode node = new GenericTreeNode("Properties", true, getDebugOptions());
      result.add(node);

      MicroblockDefinition microblockDefinition = (MicroblockDefinition)getMicroblock().getDefinition();
      // Each visited ImmutableProperty becomes a child of the Properties header. The node variable
      // is declared final so the anonymous visitor can use it.
      microblockDefinition.visitProperties(new MicroblockDefinition.PropertyVisitor() {
        public boolean visitProperty(ImmutableProperty immutableProperty) {
          node.add(new ImmutablePropertyTreeNode(immutableProperty, true, getDebugOptions()));
          return false;
        }
      });

      // The overrides node is added at the same level as the Properties header, not inside it.
      result.add(new OverridesTreeNode(getMicroblock(), getDebugOptions()));

      List<Path> readOnlyProperties = getMicroblock().getReadOnlyPropertyPaths();
      // The Read-Only Properties header is added only when at least one path exists. Each path is
      // shown as a node labelled with its toString text.
      if (!readOnlyProperties.isEmpty()) {
        GenericTreeNode readOnlyNode = new GenericTreeNode("Read-Only Properties", true, getDebugOptions());
        result.add(readOnlyNode);
        for (Iterator<Path> pathIterator = readOnlyProperties.iterator(); pathIterator.hasNext(); ) {
          Path path = pathIterator.next();
          readOnlyNode.add(new GenericTreeNode(path.toString(), true, getDebugOptions()));
        }
      }
    }

    addMetaMicroblocks(result, getMicroblock().getMetaMicroblocks(), getDebugOptions());

    postLoadChildren(result);

    return result;
  }//loadChildren()

  /**
   * An empty list adds nothing. Otherwise the list is copied into a new ArrayList before sorting,
   * so the caller's list is not reordered. The meta microblocks are ordered case-insensitively by
   * the short name of their meta context ID.
   */
  public static void addMetaMicroblocks(List result, List<MetaMicroblockInstance> metaMicroblocks, DebugTreeOptions debugOptions) {
    if (!metaMicroblocks.isEmpty()) {
      metaMicroblocks = new ArrayList<MetaMicroblockInstance>(metaMicroblocks);
      GenericTreeNode metaMicroblocksRoot = new GenericTreeNode("Meta Microblocks", true, debugOptions);
      result.add(metaMicroblocksRoot);
      Collections.sort(metaMicroblocks, new Comparator<MetaMicroblockInstance>() {
        public int compare(MetaMicroblockInstance o1, MetaMicroblockInstance o2) {
          return o1.getMetaContextID().getShortName().compareToIgnoreCase(o2.getMetaContextID().getShortName());
        }
      });
      for (Iterator<MetaMicroblockInstance> metaIterator = metaMicroblocks.iterator(); metaIterator.hasNext(); ) {
        MetaMicroblockInstance metaMicroblock = metaIterator.next();
        // Each meta microblock gets a MicroblockTreeNode of its own, so its meta microblocks
        // appear in turn when that node is expanded.
        metaMicroblocksRoot.add(new MicroblockTreeNode(metaMicroblock, true, debugOptions));
      }
    }
  }//addMetaMicroblocks

  /**
   * This hook is empty by default. It runs after every standard section has been added, so nodes a
   * subclass adds here appear last.
   */
  protected void postLoadChildren(List result) {
  }
}//class MicroblockTreeNode
