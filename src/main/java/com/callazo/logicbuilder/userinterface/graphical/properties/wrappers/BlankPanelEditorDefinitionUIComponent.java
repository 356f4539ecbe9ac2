/*
 * Lets a blank panel in an editor definition take part in definition mode. Clicking the panel
 * reports its BlankPanelPiece to a SelectionListener, and highlight recolors its background
 * through RendererConstants. The only state that changes between calls is the click listener:
 * setDefinitionMode replaces it and finished removes it.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class BlankPanelEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener, so finished may be
    * called before then.
    */
   private MouseListener selectionMouseListener;

   private BlankPanelPiece blankPanelPiece;

   private JPanel blankPanel;
   
   public BlankPanelEditorDefinitionUIComponent(BlankPanelPiece blankPanelPiece, JPanel blankPanel)
   {
      this.blankPanelPiece = blankPanelPiece;
      this.blankPanel = blankPanel;
   }

   public void finished()
   {
      blankPanel.removeMouseListener(selectionMouseListener);
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      // Background change only; the listener and border are untouched.
      RendererConstants.highlightBackground(blankPanel, isHighlighted, highlightColor);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the previous listener first keeps at most one selection listener on the panel,
      // however often definition mode is entered.
      blankPanel.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true for a plain click; the outer
            // instance is passed so the listener knows which wrapper was hit.
            selectionListener.selected(blankPanelPiece, BlankPanelEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };

      blankPanel.addMouseListener(selectionMouseListener);
   }


	public void setEditable(boolean editable)
	{
	}
}
