/*
 * Wraps a table component so it can be highlighted and picked in definition mode. The constructor
 * gives the table a white border of fixed thickness. highlight swaps that border for one in the
 * highlight color and back. setDefinitionMode installs one click listener that reports the piece
 * and this wrapper to the SelectionListener, and finished removes it.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.userinterface.graphical.properties.EditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * The EditorDefinitionUIComponent for a TableEditorPiece.
 *
 */
public class TableEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
	/*
	 * Fields
	 */

	private MouseListener selectionMouseListener;
	private TableEditorPiece tableEditorPiece;
	private JComponent tableComponent;
	/**
	 * Kept so that un-highlighting restores this same white border instead of building a new one.
	 */
	private Border regularBorder;
	
	public static final int BORDER_THICKNESS = 5;

	/*
	 * Constructors
	 */

	public TableEditorDefinitionUIComponent(TableEditorPiece tableEditorPiece, JComponent tableComponent)
	{
		this.tableEditorPiece = tableEditorPiece;
		this.tableComponent = tableComponent;
		
		regularBorder = BorderFactory.createLineBorder(Color.white, BORDER_THICKNESS);
		tableComponent.setBorder(regularBorder);
	}

	/*
	 * Interface implementation
	 */

	@Override
	public void finished()
	{
		// Before setDefinitionMode has run this listener is null, and AWT ignores a null listener
		// here.
		tableComponent.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setEditable(boolean editable)
	{
		//No action for tables.
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
		if(isHighlighted)
			tableComponent.setBorder(BorderFactory.createLineBorder(highlightColor, BORDER_THICKNESS));
		else
			tableComponent.setBorder(regularBorder);
		// Background highlighting is delegated in both states, so it is turned off as well as on.
		RendererConstants.highlightBackground(tableComponent, isHighlighted, highlightColor);
	}
	
	@Override
	public void setDefinitionMode(final SelectionListener selectionListener)
	{
		// Removing the earlier listener first keeps at most one active after repeated calls.
		tableComponent.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A plain click passes true as the last argument, and a Ctrl-click passes false.
				selectionListener.selected(
						tableEditorPiece, TableEditorDefinitionUIComponent.this, ! e.isControlDown());
			}
		};
		tableComponent.addMouseListener(selectionMouseListener);
	}
}
