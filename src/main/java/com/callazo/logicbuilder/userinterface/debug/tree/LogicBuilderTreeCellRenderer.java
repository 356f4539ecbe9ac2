/*
 * Renders each debug tree row with a single reused JPanel that holds one JLabel. For each row it
 * takes the node's label text from toString(LanguageInfo), its icon, and the font from the
 * LanguageInfo given at construction. It then chooses the background, foreground and border from
 * the row's selection and focus state. The same panel is returned for every row, so JTree paints
 * it once per row.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

public class LogicBuilderTreeCellRenderer implements TreeCellRenderer {
//----------------------------------------------------------------------------
// Class attributes
//----------------------------------------------------------------------------

  public JPanel panel = new JPanel();

  private JLabel label                            = new JLabel();
  private Color textBackgroundColor               = UIManager.getColor("Tree.textBackground");
  private Color textForegroundColor               = UIManager.getColor("Tree.textForeground");
  /**
   * Selection without focus uses this fixed light grey. The other colours are read from UIManager
   * once, when the renderer is created, so later look-and-feel changes are not picked up.
   */
  private Color selectedButNoFocusBackgroundColor = new Color(207, 207, 207);
  private Color selectedHasFocusBackgroundColor   = UIManager.getColor("Tree.selectionBackground");
  private Color selectedForegroundColor           = UIManager.getColor("Tree.selectionForeground");

  /**
   * Both borders are one pixel wide, so the label keeps the same size whether or not it is
   * selected. The unselected border uses the text background colour and so blends in.
   */
  private Border selectedBorder                   = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor, 1);
  private Border notSelectedBorder                = BorderFactory.createLineBorder(textBackgroundColor, 1);

  private LanguageInfo languageInfo;


//----------------------------------------------------------------------------
// Creation
//----------------------------------------------------------------------------

  public LogicBuilderTreeCellRenderer(LanguageInfo languageInfo) {
    this.languageInfo = languageInfo;
    panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.X_AXIS));
    panel.add(label);
  }//constructor()


//----------------------------------------------------------------------------
// Methods to implement
//----------------------------------------------------------------------------

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Every node in a tree using this renderer must extend LogicBuilderDebugTreeNode, or this cast
    // throws ClassCastException.
    LogicBuilderDebugTreeNode node = (LogicBuilderDebugTreeNode)value;
    label.setText(node.toString(languageInfo));
    label.setFont(languageInfo.getFont());
    label.setIcon(node.getIcon());
    label.setForeground(textForegroundColor);
    // There are three cases. Selected with focus uses the system selection background, and
    // selected without focus uses the grey. An unselected row uses the text background and gets
    // the selection-coloured border only when it has focus.
    if (selected) {
      if (hasFocus) {
        panel.setBackground(selectedHasFocusBackgroundColor);
      } else {
        panel.setBackground(selectedButNoFocusBackgroundColor);
      }//if
      label.setForeground(selectedForegroundColor);
      label.setBorder(selectedBorder);
    } else {
      panel.setBackground(textBackgroundColor);
      label.setForeground(textForegroundColor);
      if (hasFocus) {
        label.setBorder(selectedBorder);
      } else {
        label.setBorder(notSelectedBorder);
      }//if
    }//if

    // The text, font and icon may have changed since the previous row, so the panel's layout is
    // marked stale and its preferred size is recomputed for this row.
    panel.invalidate();
    panel.revalidate();
    return panel;
  }//getTreeCellRendererComponent()

}//class LogicBuilderTreeCellRenderer
