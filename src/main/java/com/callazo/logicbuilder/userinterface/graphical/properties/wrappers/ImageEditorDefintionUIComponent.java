/*
 * Makes an image panel in an editor definition selectable and highlightable in definition mode. A
 * click listener installed by setDefinitionMode reports the ImagePanelEditorPiece to a
 * SelectionListener, and finished removes it. highlight rebuilds the panel's whole border, so any
 * border set elsewhere is replaced.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImagePanelEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ImageEditorDefintionUIComponent implements EditorDefinitionUIComponent
{
   private ImagePanelEditorPiece editorDefinitionPiece;
   private JPanel imagePanel;
   /**
    * Null until setDefinitionMode runs; AWT ignores removal of a null listener.
    */
   private MouseListener selectionMouseListener;

   public ImageEditorDefintionUIComponent(ImagePanelEditorPiece editorDefinitionPiece, JPanel imagePanel)
   {
      this.editorDefinitionPiece = editorDefinitionPiece;
      this.imagePanel = imagePanel;
   }

   public void setEditable(boolean editable)
   {
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Removing the earlier listener first keeps at most one selection listener on the panel
      // however often this is called.
      imagePanel.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true on a plain click.
            selectionListener.selected(editorDefinitionPiece, ImageEditorDefintionUIComponent.this, !e.isControlDown());
         }
      };
      imagePanel.addMouseListener(selectionMouseListener);
   }

   public void finished()
   {
      imagePanel.removeMouseListener(selectionMouseListener);
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
       // Inner padding of 0 at the top and 10 on the left, bottom and right, applied in both
       // states.
       Border emptyBorder = BorderFactory.createEmptyBorder(0,10,10,10);
       Border etchedBorder;
       if(isHighlighted)
       {
           // The line color comes from RendererConstants.HIGHLIGHT_COLOR at a thickness of 3; the
           // highlightColor argument is not read.
           etchedBorder = BorderFactory.createLineBorder(RendererConstants.HIGHLIGHT_COLOR, 3);
       }
       else 
           etchedBorder = BorderFactory.createEtchedBorder();       
       
       // The outer border is the highlight line or an etched border, and the padding sits inside
       // it.
       Border border =  BorderFactory.createCompoundBorder(etchedBorder , emptyBorder);
       imagePanel.setBorder(border);
   }
}
