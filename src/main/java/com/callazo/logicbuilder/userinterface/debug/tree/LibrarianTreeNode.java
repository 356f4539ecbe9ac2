/*
 * Builds the debug tree branch for a librarian. When the node is expanded it creates three header
 * nodes in this order: Choices, Palletes and All Microblocks. Choice sets are copied out of the
 * choice lord's iterator, sorted case-insensitively by their toString text and wrapped in
 * ChoiceListTreeNode. The palette headers group microblock, link and figure definitions in
 * iterator order. The full microblock list is sorted with DefinitionComparator. The node has no
 * icon, paints no decoration and shows a fixed label.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.DefinitionComparator;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class LibrarianTreeNode extends LogicBuilderDebugTreeNode {
//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public LibrarianTreeNode(Librarian librarian, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
    super(librarian, searchChildrenNormally, debugInfo);
  }//constructor()


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  private Librarian getLibrarian() {
    return (Librarian) getUserObject();
  }//getLibrarian()

  public Icon getIcon() {
    return null;
  }//getIcon()

  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color not, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
  }//paintDecoration()

  public boolean isExpandable() {
    return true;
  }//isExpandable()


  /**
   * The order of the three add calls is the order of the headers under this node. A new list is
   * built on each call.
   */
  protected java.util.List loadChildren() {
    java.util.List result = new ArrayList();

    addChoiceChildren(result);
    addPallets(result);
    addAllMicroblocks(result);

    return result;
  }//loadChildren()


//----------------------------------------------------------------------------
// Helpers
//----------------------------------------------------------------------------

  private void addAllMicroblocks(List result) {
    GenericTreeNode allMicroblocks = new GenericTreeNode("All Microblocks", searchChildrenNormally(), getDebugOptions());
    result.add(allMicroblocks);

    // The cast requires the librarian given to the constructor to be a LibrarianInstance, and
    // every element of the list to be a MicroblockDefinitionInstance. Otherwise a
    // ClassCastException is thrown here or in the loop.
    List definitions = ((LibrarianInstance)getLibrarian()).getAllMicroblocks();
    Collections.sort(definitions, new DefinitionComparator());
    Iterator iterator = definitions.iterator();
    while (iterator.hasNext()) {
      MicroblockDefinitionInstance microblockDefinition = (MicroblockDefinitionInstance) iterator.next();
      DefinitionTreeNode definitionNode = new DefinitionTreeNode(microblockDefinition, searchChildrenNormally(), getDebugOptions());
      allMicroblocks.add(definitionNode);
    }
  }//addAllMicroblocks()


  private void addPallets(List result) {
    GenericTreeNode palleteNode = new GenericTreeNode("Palletes", searchChildrenNormally(), getDebugOptions());
    result.add(palleteNode);

    // Each palette lists its definitions in the order its iterator yields them. Unlike the All
    // Microblocks header, no sorting is done here.
    addChildNodePallete(palleteNode, getLibrarian().getAllMicroblocks().iterator(), "Microblocks");
    addChildNodePallete(palleteNode, getLibrarian().linkDefinitionIterator(), "Links");
    addChildNodePallete(palleteNode, getLibrarian().figureDefinitionIterator(), "Figures");
  }//addPallets()


  private void addChoiceChildren(List result) {
    GenericTreeNode choicesHeaderNode = new GenericTreeNode("Choices", searchChildrenNormally(), getDebugOptions());
    result.add(choicesHeaderNode);

// copy the choices and sort them for display.
    java.util.List choiceList = new ArrayList();
    Choices choices;
    Iterator iterator = getLibrarian().getChoiceLord().choiceIterator();
    while (iterator.hasNext()) {
      choices = (Choices) iterator.next();
      choiceList.add(choices);
    }
    Collections.sort(choiceList, new Comparator() {
      public int compare(Object o1, Object o2) {
        Choices c1 = (Choices) o1;
        Choices c2 = (Choices) o2;
        // The comparison ignores case, so "alpha" sorts before "Beta". Collections.sort is stable,
        // so choices with equal text keep their iteration order.
        return c1.toString().compareToIgnoreCase(c2.toString());
      }//compare()
    });
    iterator = choiceList.iterator();
    while (iterator.hasNext()) {
      choices = (Choices) iterator.next();
      ChoiceListTreeNode choiceNode = new ChoiceListTreeNode(choices, searchChildrenNormally(), getDebugOptions());
      choicesHeaderNode.add(choiceNode);
    }
  }//addChoiceChildren()


  /**
   * Adds one named subheader under the parent, using the parent's flag and options, then adds one
   * DefinitionTreeNode per element. An empty iterator leaves the subheader with no children. Each
   * element must be a Definition or the cast fails.
   */
  private void addChildNodePallete(GenericTreeNode parent, Iterator definitionIterator, String name) {
    GenericTreeNode palette = new GenericTreeNode(name, parent.searchChildrenNormally(), parent.getDebugOptions());
    parent.add(palette);

    while (definitionIterator.hasNext()) {
      Definition definition = (Definition) definitionIterator.next();
      DefinitionTreeNode node = new DefinitionTreeNode(definition, searchChildrenNormally(), getDebugOptions());
      palette.add(node);
    }
  }//addChildNodePallete()


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  public String toString(LanguageInfo languageInfo) {
    // The label is the same for every LanguageInfo, and the librarian's own toString is not used.
    return "Librarian";
  }//toString()

}//class LibrarianTreeNode
