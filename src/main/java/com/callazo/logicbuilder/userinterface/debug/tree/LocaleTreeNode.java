/*
 * Shows a Locale as a leaf in the debug tree, labelled with its language code, with no icon, no
 * decoration and no children.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;

public class LocaleTreeNode extends LogicBuilderDebugTreeNode {
//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public LocaleTreeNode(Locale locale, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
    super(locale, searchChildrenNormally, debugInfo);
  }//constructor()


//----------------------------------------------------------------------------
// Methods to override
//----------------------------------------------------------------------------

  private Locale getLocale() {
    return (Locale)getUserObject();
  }//getLocale()

  public Icon getIcon() {
    return null;
  }//getIcon()

  public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color not, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
  }//paintDecoration()

  /**
   * Reports the node as a leaf, and loadChildren matches this by returning null rather than a
   * list.
   */
  public boolean isExpandable() {
    return false;
  }//isExpandable()


  protected List loadChildren() {
    return null;
  }//loadChildren()


  public String toString(LanguageInfo languageInfo) {
    // Only the language part is shown, for example "fr" for Locale.FRANCE, and the country is
    // dropped. A locale with no language gives an empty label.
    return getLocale().getLanguage();
  }//toString()
  
  
}//class LocaleTreeNode
