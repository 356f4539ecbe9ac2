/*
 * Shows undo mementos in the debug tree, labelled with each memento's description in the given
 * language. Only compound mementos can be expanded. A compound memento's children are one
 * MementoTreeNode per memento from its debugIterator, so nested compound mementos expand to any
 * depth.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class MementoTreeNode extends LogicBuilderDebugTreeNode {

  /**
   * Computed once in the constructor. It decides both whether the node is expandable and whether
   * loadChildren builds anything.
   */
  boolean isCompound;


  public MementoTreeNode(Memento memento, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
    super(memento, searchChildrenNormally, debugInfo);
    isCompound = memento instanceof CompoundMemento;
  }//constructor


  private Memento getMemento() {
    return (Memento) getUserObject();
  }//getMemento


  public String toString(LanguageInfo languageInfo) {
    return getMemento().getDescription(languageInfo);
  }//toString()


  public Icon getIcon() {
    return null;
  }//getIcon()

  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color not, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
  }//paintDecoration()


  public boolean isExpandable() {
    return isCompound;
  }//isExpandable()


  protected java.util.List loadChildren() {
    // A plain memento returns null, which matches isExpandable reporting false.
    if (!isCompound) return null;

    java.util.List result = new ArrayList();

    // The compound memento's children are read through debugIterator.
    Iterator iterator = ((CompoundMemento)getMemento()).debugIterator();
    while (iterator.hasNext()) {
      Memento memento = (Memento)iterator.next();
      MementoTreeNode node = new MementoTreeNode(memento, searchChildrenNormally(), getDebugOptions());
      result.add(node);
    }

    return result;
  }//loadChildren


}//class MementoTreeNode
