/*
 * Makes a table cell's component in an editor definition selectable and highlightable in
 * definition mode. setDefinitionMode installs a click listener that reports the
 * TableCellEditorPiece to a SelectionListener, and finished removes it. highlight recolors the
 * cell's background through RendererConstants. Any AWT Component works, since only mouse listeners
 * and background are touched.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableCellEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TableCellEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener, so finished may
    * run first.
    */
   private MouseListener selectionMouseListener;

   private TableCellEditorPiece tableCellEditorPiece;
   
   private Component cellComponent;
   
   public TableCellEditorDefinitionUIComponent(TableCellEditorPiece tableCellEditorPiece, Component cellComponent)
   {
      this.tableCellEditorPiece = tableCellEditorPiece;
      this.cellComponent = cellComponent;
  }

   public void finished()
   {
      cellComponent.removeMouseListener(selectionMouseListener);     
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      // Background only; opacity is left as the component has it, so a non-opaque cell may not
      // show the color.
      RendererConstants.highlightBackground(cellComponent, isHighlighted, highlightColor);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the earlier listener first keeps at most one selection listener on the cell
      // across repeated calls.
      cellComponent.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true on a plain click, with this
            // wrapper as the source.
            selectionListener.selected(tableCellEditorPiece, TableCellEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };

      cellComponent.addMouseListener(selectionMouseListener);
   }


	public void setEditable(boolean editable)
   {		
   }
}
