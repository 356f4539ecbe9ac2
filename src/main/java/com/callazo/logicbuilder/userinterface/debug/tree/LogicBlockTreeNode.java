/*
 * Wraps a LogicBlock in the debug tree. It reuses the logic-list node by passing the block's logic
 * list to the superclass as the user object, with a null name. It then replaces the label and the
 * child loading. Expanding the node shows three children in order: a named logic list node, the
 * block's selection lord and its edit order.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class LogicBlockTreeNode extends LogicListTreeNode {
//----------------------------------------------------------------------------
// Class attributes
//----------------------------------------------------------------------------

  private LogicBlock       logicBlock;


//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public LogicBlockTreeNode(LogicBlock logicBlock, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
    // The superclass keeps the logic list as the user object, so getUserObject and getLogicList
    // return the list and not the block. That is why the block is held separately in logicBlock.
    // The null name is never displayed because toString is overridden here.
    super(logicBlock.getLogicList(), searchChildrenNormally, debugInfo, null);
    this.logicBlock = logicBlock;
  }//constructor()

  public LogicBlock getLogicBlock() {
    return logicBlock;
  }//getLogicBlock()

//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  public String toString(LanguageInfo languageInfo) {
    return "Logic Block";
  }//toString()


  public Icon getIcon() {
    return null;
  }//getIcon()

  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color not, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
  }//paintDecoration()


  public boolean isExpandable() {
    return true;
  }//isExpandable()


  protected java.util.List loadChildren() {
    LinkedList result = new LinkedList();

    LogicListTreeNode logicListRoot = new LogicListTreeNode(getLogicBlock().getLogicList(), searchChildrenNormally(), getDebugOptions(), "Logic List");
    // The selection subtree always gets searchChildrenNormally set to true and the edit-order
    // subtree always gets false. Only the logic list subtree inherits this node's own flag.
    SelectionLordTreeNode selectionRoot = new SelectionLordTreeNode(getLogicBlock().getSelectionLord(), true, getDebugOptions(), "Selection List");
    EditOrderTreeNode editOrderTreeNode   = new EditOrderTreeNode(getLogicBlock(), false, getDebugOptions());
    result.add(logicListRoot);
    result.add(selectionRoot);
    result.add(editOrderTreeNode);

    return result;
  }//loadChildren()

}//class LogicBlockTreeNode
