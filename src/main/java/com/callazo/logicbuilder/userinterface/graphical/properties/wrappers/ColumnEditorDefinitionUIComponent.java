/*
 * Makes a panel that stands for a column in an editor definition selectable and highlightable in
 * definition mode. setDefinitionMode installs a click listener that reports the ColumnPiece to a
 * SelectionListener, and finished removes it. highlight recolors the panel's background through
 * RendererConstants.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class ColumnEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removing a null listener, so finished may be
    * called first.
    */
   private MouseListener selectionMouseListener;
   private ColumnPiece columnPiece;

   private JPanel blankPanel;
   
   public ColumnEditorDefinitionUIComponent(ColumnPiece columnPiece, JPanel blankPanel)
   {
      this.columnPiece = columnPiece;
      this.blankPanel = blankPanel;
   }

   public void finished()
   {
      blankPanel.removeMouseListener(selectionMouseListener);
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      // Only the background changes; the listener and border stay as they are.
      RendererConstants.highlightBackground(blankPanel, isHighlighted, highlightColor);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the previous listener first keeps at most one selection listener on the panel
      // across repeated calls.
      blankPanel.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // Passes false as the last argument while Ctrl is held and true on a plain click, with
            // this wrapper as the source.
            selectionListener.selected(columnPiece, ColumnEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };

      blankPanel.addMouseListener(selectionMouseListener);
   }

	public void setEditable(boolean editable)
	{
	}
}
