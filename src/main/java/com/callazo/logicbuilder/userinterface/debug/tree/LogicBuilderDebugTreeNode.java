/*
 * Base class for every debug tree node here. It builds on VirtualChildrenTreeNode with the
 * inspected object as its user object, and it stores two values that subclasses pass on to each
 * child they create: the shared DebugTreeOptions and the searchChildrenNormally flag. Subclasses
 * must supply an icon and a decoration painter. The label defaults to the user object's toString.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.VirtualChildrenTreeNode;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.Icon;

abstract public class LogicBuilderDebugTreeNode extends VirtualChildrenTreeNode {
//----------------------------------------------------------------------------
// Class attributes
//----------------------------------------------------------------------------
  
  private DebugTreeOptions debugInfo;
  /**
   * Set only when the user object implements Debuggable, and it stays null otherwise. getDebugInfo
   * relies on this to decide whether to delegate.
   */
  private Debuggable debuggable = null;
  private boolean searchChildrenNormally;


//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  protected LogicBuilderDebugTreeNode(Object userData, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
    super(userData);
    this.searchChildrenNormally = searchChildrenNormally;
    this.debugInfo = debugInfo;
    // instanceof is false for null, so a null user object also leaves debuggable null.
    if (userData instanceof Debuggable) debuggable = (Debuggable)userData;
  }//constructor()


  public DebugTreeOptions getDebugOptions() {
    return debugInfo;
  }//getDebugOptions()


//----------------------------------------------------------------------------
// Methods that subclasses must override
//----------------------------------------------------------------------------

  abstract public Icon getIcon();
  abstract public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color color, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier);


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  public String getDebugInfo() {
    // Nodes whose object is not Debuggable report null rather than an empty string.
    if (debuggable != null) {
      return debuggable.getDebugInfo();
    } else {
      return null;
    }//if
  }//getDebugInfo()
 
  
  public String toString(LanguageInfo languageInfo) {
    // A subclass that keeps a null user object and does not override this method gets a
    // NullPointerException here.
    return getUserObject().toString();
  }//toString()


//----------------------------------------------------------------------------
// API
//----------------------------------------------------------------------------

  public boolean searchChildrenNormally() {
    return searchChildrenNormally;
  }//searchChildrenNormally()
}//class LogicBuilderDebugTreeNode
