/*
 * Makes the contents of one tab in a tabbed pane selectable in definition mode. The listener is
 * attached to the parent JTabbedPane, not to the tab's component. So several wrappers can listen
 * on one pane, and each reports its TabContentsPiece only when its own component is the selected
 * tab. No highlight is drawn. finished removes the listener from the pane.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class TabContentsEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener.
    */
   private MouseListener selectionMouseListener;
   
   private TabContentsPiece tabContentsPiece;
   /**
    * The component shown in this tab, compared by identity with the pane's selection.
    */
   private JComponent actualTabComponent;
   private JTabbedPane parentTabbedPane;
   
   public TabContentsEditorDefinitionUIComponent(TabContentsPiece tabContentsPiece, JComponent actualTabComponent, 
         JTabbedPane parentTabbedPane)
   {
      this.tabContentsPiece = tabContentsPiece;
      this.actualTabComponent = actualTabComponent;
      this.parentTabbedPane = parentTabbedPane;
   }

   public void finished()
   {
      // Removes only this wrapper's listener; others on the same pane stay attached.
      parentTabbedPane.removeMouseListener(selectionMouseListener);      
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the earlier listener first keeps at most one listener per wrapper on the shared
      // pane.
      parentTabbedPane.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         // Reacting on release rather than click lets the check see the selection that the press
         // on a tab has just made.
         public void mouseReleased(MouseEvent e)
         {
            // Filters clicks on the shared pane: e.g. with tabs A and B each wrapped, a release
            // after picking B reports only B's piece.
            if ( parentTabbedPane.getSelectedComponent() == actualTabComponent )
               selectionListener.selected(tabContentsPiece, TabContentsEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };
      parentTabbedPane.addMouseListener(selectionMouseListener);
   }
   
   public JTabbedPane getTabbedPane()
   {
      // Gives callers the shared pane this wrapper listens on.
      return parentTabbedPane;
   }

	public void setEditable(boolean editable)
	{		
	}
}
