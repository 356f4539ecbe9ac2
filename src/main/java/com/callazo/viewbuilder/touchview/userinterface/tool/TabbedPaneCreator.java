/*
 * Builds a tab pane with an "Edit" tab then a "Style" tab holding the given panels.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class TabbedPaneCreator
{
  public static JTabbedPane createEditStyleTabbedPane(JComponent editPanel, JComponent stylePanel)
  {
    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab("Edit", editPanel);
    tabbedPane.addTab("Style", stylePanel);

    return tabbedPane;
  }

}
