package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * The UI component for the VerticalSpacerEditorPiece.
 */
public class VerticalSpacerEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
	/*
	 * Fields
	 */

	private MouseListener selectionMouseListener;
	private VerticalSpacerEditorPiece verticalSpacerEditorPiece;
	private Component verticalStrut;
	
	public static final Color NORMAL_FOREGROUND = Color.white;

	/**
	 * A panel that is of a specific height. Width can vary (or not), but height is specified.
	 */
	private static class SpecificHeightPanel extends JPanel
	{
		/*
		 * Fields
		 */

		private int specificHeight = 20;

		/*
		 * Public methods
		 */

		public void setSpecificHeight(int specificHeight)
		{
			this.specificHeight = specificHeight;
		}

		/*
		 * Overridden methods
		 */

		// Every way of computing width/height is overridden so the height stays fixed:
		// . getWidth(), .getHeight()
		// . getSize(), .getSize(Dimension)
		// . getPreferredSize(), getMinimumSize(), getMaximumSize()
		@Override
		public Dimension getSize(Dimension rv)
		{
			// Both rv and the returned Dimension are forced to the fixed height, so callers get
			// the fixed height whichever one they read.
			Dimension result = super.getSize(rv);  // super also sets rv;
			rv.height = specificHeight;
			result.height = specificHeight;
			return result;
		}
		@Override
		public Dimension getSize()
		{
			Dimension result = super.getSize();
			result.height = specificHeight;
			return result;
		}
		@Override
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			return new Dimension(size.width, specificHeight);
		}
		@Override
		public Dimension getMinimumSize()
		{
			Dimension size = super.getMinimumSize();
			return new Dimension(size.width, specificHeight);
		}
		@Override
		public Dimension getMaximumSize()
		{
			Dimension size = super.getMaximumSize();
			return new Dimension(size.width, specificHeight);
		}

		@Override
		public int getWidth()
		{
			// The width comes from getSize(), which is overridden here, but only its height is
			// replaced, so the width stays the real laid-out width.
			return super.getSize().width;
		}
		@Override
		public int getHeight()
		{
			// The height is always the configured value, whatever size the layout manager actually
			// assigned.
			return specificHeight;
		}
	}

	/**
	 * A class that will show the height of the vertical spacer. Specifically
	 * used to select on the panel itself.
	 *
	 */
	private static class VisibleSpacer extends SpecificHeightPanel
	{
		public VisibleSpacer(int height)
		{
			setSpecificHeight(height);
		}
		
		@Override
		public void paint(Graphics g)
		{
			// getSize() reports the fixed height, so the fill and outline cover exactly the
			// specified height.
			Dimension size = getSize();
			
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
			
			g.setColor(getForeground());
			// The outline is drawn one pixel inside the right and bottom edges, for example at
			// 0..99 for a width of 100, so it stays within the painted area.
			g.drawRect(0, 0, size.width-1, size.height-1);
		}
	}

	/*
	 * Constructors
	 */

	/**
	 * Creates an instance from the given piece. Note that this requires a height specification
	 * to be passed in.
	 *
	 * @param verticalSpacerEditorPiece The underlying piece.
	 * @param height The height to use.
	 */
	public VerticalSpacerEditorDefinitionUIComponent(VerticalSpacerEditorPiece verticalSpacerEditorPiece, int height)
	{
		this.verticalSpacerEditorPiece = verticalSpacerEditorPiece;
		// The spacer is a panel rather than an invisible strut so that it can be painted and can
		// receive mouse clicks for selection.
		verticalStrut = new VisibleSpacer(height);
	}

	/*
	 * EditorDefinitionUIComponent interface implementation
	 */

	@Override
	public void finished()
	{
		verticalStrut.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setEditable(boolean editable)
	{
		//Ignore this, since it does not make sense to enter data into a vertical strut component.
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
		// Highlighting changes only the outline colour, because paint() uses the foreground only
		// for the rectangle.
		if(isHighlighted)
			verticalStrut.setForeground(highlightColor);
		else
			verticalStrut.setForeground(NORMAL_FOREGROUND);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener)
	{
		// Entering definition mode resets any previous highlight colour before the listener is
		// replaced.
		verticalStrut.setForeground(NORMAL_FOREGROUND);
		verticalStrut.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				selectionListener.selected(
						verticalSpacerEditorPiece, VerticalSpacerEditorDefinitionUIComponent.this, ! e.isControlDown());
			}
		};
		verticalStrut.addMouseListener(selectionMouseListener);
	}
	
	public Component getComponent()
	{
		return verticalStrut;
	}
}
