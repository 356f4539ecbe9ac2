/*
 * Makes a row panel in an editor definition selectable and highlightable in definition mode.
 * setDefinitionMode installs a click listener on the panel that reports the RowPiece to a
 * SelectionListener, and finished removes it. highlight recolors the row's background through
 * RendererConstants.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RowEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener, so finished may
    * run first.
    */
   private MouseListener selectionMouseListener;
   private RowPiece rowPiece;

   private JPanel rowPanel;
   
   private JLabel label;
   
   public RowEditorDefinitionUIComponent(RowPiece rowPiece, JPanel rowPanel, JLabel label)
   {
      this.rowPiece = rowPiece;
      this.rowPanel = rowPanel;
      this.label = label;
   }

   public void finished()
   {
      // Only the listener is removed; any highlight background stays until highlight is called
      // again.
      rowPanel.removeMouseListener(selectionMouseListener);
   }
   
   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      // Recolors the whole row panel, not the label on its own.
      RendererConstants.highlightBackground(rowPanel, isHighlighted, highlightColor);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the earlier listener first keeps at most one selection listener on the row across
      // repeated calls.
      rowPanel.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true on a plain click, with this
            // wrapper as the source.
            selectionListener.selected(rowPiece, RowEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };
      
      rowPanel.addMouseListener(selectionMouseListener);
   }

	public void setEditable(boolean editable)
   {		
   }
}
