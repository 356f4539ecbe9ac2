/*
 * Makes a static text label in an editor definition selectable and highlightable in definition
 * mode. setDefinitionMode installs a click listener on the label that reports the
 * StaticTextEditorPiece to a SelectionListener, and finished removes it. highlight recolors the
 * label and switches its opacity so the color shows.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class StaticTextEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener.
    */
   private MouseListener selectionMouseListener;

   private StaticTextEditorPiece staticTextEditorPiece;
   
   private JLabel label;
   
   public StaticTextEditorDefinitionUIComponent(StaticTextEditorPiece staticTextEditorPiece, JLabel label)
   {
      this.staticTextEditorPiece = staticTextEditorPiece;
      this.label = label;
      
   }

   public void finished()
   {
      label.removeMouseListener(selectionMouseListener);     
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      RendererConstants.highlightBackground(label, isHighlighted, highlightColor);
      // A JLabel is non-opaque by default and paints no background, so it is made opaque only
      // while highlighted and goes back to transparent afterwards.
      label.setOpaque(isHighlighted);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the earlier listener first keeps at most one selection listener on the label
      // across repeated calls.
      label.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true on a plain click.
            selectionListener.selected(staticTextEditorPiece, StaticTextEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };

      label.addMouseListener(selectionMouseListener);
   }


	public void setEditable(boolean editable)
   {		
   }
}
