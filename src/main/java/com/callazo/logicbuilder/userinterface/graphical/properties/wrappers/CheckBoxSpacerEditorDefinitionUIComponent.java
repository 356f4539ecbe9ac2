/*
 * Wraps a square rigid area that stands in for a check box in an editor definition, and lets it be
 * highlighted and clicked to select its CheckBoxSpacerEditorPiece. setDefinitionMode attaches a
 * click listener that reports the piece to a SelectionListener. highlight swaps the area's
 * foreground and border, and finished detaches the listener. Two nested panels each paint a filled
 * rectangle with a one-pixel outline. They build on SpecificHeightPanel, which makes every size
 * query report one pinned height.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CheckBoxSpacerEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
   private MouseListener selectionMouseListener;

   private CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece;

   /**
    * Built by Box.createRigidArea, which yields a Box.Filler; that class is a JComponent, which
    * the border cast in highlight relies on.
    */
   private Component box;
   /**
    * Foreground for an unhighlighted spacer, also restored on entering definition mode.
    */
   public static final Color NORMAL_FOREGROUND = Color.white;

   
   public CheckBoxSpacerEditorDefinitionUIComponent(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece, int size)
   {
      this.checkBoxSpacerEditorPiece = checkBoxSpacerEditorPiece;
      // The same size becomes width and height, e.g. 16 gives a 16 by 16 area.
      this.box = Box.createRigidArea(new Dimension(size, size));
      
   }

   // Panel similar to Box.Filler that paints its background and a border.
   public static class CheckBoxSpacer extends SpecificHeightPanel
   {
      /**
       * Pins only the height; width still comes from the layout.
       */
      public CheckBoxSpacer(int height)
      {
         setSpecificHeight(height);
      }

      /**
       * Fills the whole area with the background, then outlines it in the foreground color; width
       * - 1 and height - 1 keep the outline inside the bounds, e.g. a 30 by 20 panel gets a
       * rectangle from (0,0) to (29,19).
       */
      public void paint(Graphics g)
      {
         // getSize is overridden in SpecificHeightPanel, so this height is the pinned one, not the
         // laid-out height.
         Dimension size = getSize();
         g.setColor(getBackground());
         g.fillRect(0, 0, size.width, size.height);
         g.setColor(getForeground());
         g.drawRect(0, 0, size.width - 1, size.height - 1);
      }
   }

   // Panel similar to Box.Filler that paints its background and a border.
   public static class CheckBoxSpacer2 extends SpecificHeightPanel
   {
      /**
       * Paints exactly as CheckBoxSpacer does, with the same pinned-height rules.
       */
      public CheckBoxSpacer2(int height)
      {
         setSpecificHeight(height);
      }

      public void paint(Graphics g)
      {
         Dimension size = getSize();
         g.setColor(getBackground());
         g.fillRect(0, 0, size.width, size.height);
         g.setColor(getForeground());
         g.drawRect(0, 0, size.width - 1, size.height - 1);
      }
   }

   // A panel that allows its height to be a specific value so that it always
   // looks the same no matter what kind of layout manager is assigned to it.
   private static class SpecificHeightPanel extends JPanel
   {
      /**
       * Height reported until setSpecificHeight is called.
       */
      private int specificHeight = 20;

      public void setSpecificHeight(int height)
      {
         specificHeight = height;
      }

      /**
       * Writes the pinned height into both rv and the returned Dimension, so whichever reference
       * the caller keeps shows it.
       */
      public Dimension getSize(Dimension rv)
      {
         Dimension result = super.getSize(rv);
         rv.height = specificHeight;
         result.height = specificHeight;
         return result;
      }

      /**
       * Width comes from the real bounds; the height is always the pinned value.
       */
      public Dimension getSize()
      {
         Dimension result = super.getSize();
         result.height = specificHeight;
         return result;
      }

      /**
       * Preferred, minimum and maximum sizes keep the width the superclass computes and replace
       * only the height, so layout managers that honor these sizes all see one fixed height.
       */
      public Dimension getPreferredSize()
      {
         Dimension size = super.getPreferredSize();
         return new Dimension(size.width, specificHeight);
      }

      public Dimension getMinimumSize()
      {
         Dimension size = super.getMinimumSize();
         return new Dimension(size.width, specificHeight);
      }

      public Dimension getMaximumSize()
      {
         Dimension size = super.getMaximumSize();
         return new Dimension(size.width, specificHeight);
      }

      /**
       * Reads width through super.getSize, bypassing the override above, which differs only in
       * height.
       */
      public int getWidth()
      {
         return (super.getSize()).width;
      }

      /**
       * Reports the pinned height even when the actual bounds are taller or shorter.
       */
      public int getHeight()
      {
         return specificHeight;
      }
   }
   public void finished()
   {
      // Detaches the selection listener; the foreground and border keep whatever highlight last
      // set.
      box.removeMouseListener(selectionMouseListener);     
   }

   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      // Highlighted spacers take the highlight color as foreground and as a line border; otherwise
      // the foreground returns to NORMAL_FOREGROUND and the border is removed.
      if(isHighlighted)
    	  box.setForeground(highlightColor);
      else  
         box.setForeground(NORMAL_FOREGROUND);
      ((JComponent) box).setBorder(isHighlighted ? BorderFactory.createLineBorder(highlightColor) : null);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      // Clears any leftover highlight foreground; the border is not reset here.
      box.setForeground(NORMAL_FOREGROUND);
      // Drops the listener from an earlier call so repeated calls never stack listeners; on the
      // first call it is null, which AWT ignores.
      box.removeMouseListener(selectionMouseListener);
      
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // The last argument is false while Ctrl is held and true otherwise.
            selectionListener.selected(checkBoxSpacerEditorPiece, CheckBoxSpacerEditorDefinitionUIComponent.this, !e.isControlDown());
         }
      };

      box.addMouseListener(selectionMouseListener);
   }


	public void setEditable(boolean editable)
	{
	}
	
	/**
	 * Exposes the rigid area so callers can add it to their layout.
	 */
	public Component getComponent() 
	{
		return box;
	}

}
