/*
 * Wraps a panel whose titled border shows a piece's display name, looked up in the current
 * language. The constructor sets no border, so the panel gets its titled border only when
 * highlight is first called. Each highlight call rebuilds the whole border, with the highlight
 * color in place of the etched look. setDefinitionMode installs a single click listener that
 * reports the piece and this wrapper. finished removes that listener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.wrappers;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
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
import javax.swing.border.TitledBorder;

/**
 * The UI component for the titled border editor.
 */
public class TitledBorderEditorDefinitionUIComponent implements EditorDefinitionUIComponent
{
	/*
	 * Fields
	 */
	private TitledBorderEditorPiece editorDefinitionPiece;
	private JPanel titledPanel;
	private LanguageInfo languageInfo;
	private MouseListener selectionMouseListener;

	/*
	 * Constructors
	 */

	public TitledBorderEditorDefinitionUIComponent(
			TitledBorderEditorPiece editorDefinitionPiece, JPanel titledPanel, LanguageInfo languageInfo)
	{
		this.editorDefinitionPiece = editorDefinitionPiece;
		this.titledPanel = titledPanel;
		this.languageInfo = languageInfo;
	}

	/*
	 * Interface implementation
	 */

	@Override
	public void finished()
	{
		titledPanel.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setEditable(boolean editable)
	{
		//No action for titles.
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
		// The border is rebuilt from scratch on every call, so the title text follows the language
		// info in effect at that moment.
		setTitledBorder(titledPanel, languageInfo, editorDefinitionPiece, isHighlighted, highlightColor);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener)
	{
		// Dropping any earlier listener first means repeated calls never stack click handlers.
		titledPanel.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The last argument is true for a plain click and false when Ctrl is held.
				selectionListener.selected(
						editorDefinitionPiece, TitledBorderEditorDefinitionUIComponent.this, ! e.isControlDown());
			}
		};

		titledPanel.addMouseListener(selectionMouseListener);
	}

	/**
	 * Change the titled border for the given panel.
	 *
	 * @param panel The panel.
	 * @param languageInfo The language info.
	 * @param editorDefinitionPiece The editor piece.
	 * @param isHighlighted Whether or not to highlight the border.
	 * @param highlightColor The color to highlight the title in.
	 */
	private static void setTitledBorder(
			JPanel panel, LanguageInfo languageInfo, TitledBorderEditorPiece editorDefinitionPiece,
			boolean isHighlighted, Color highlightColor)
	{
		String title = languageInfo.getText(editorDefinitionPiece.getDisplayNameKey());
		// Padding of 0 on top and 10 on the left, bottom and right, placed inside the titled
		// frame.
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 10, 10, 10);

		Border etchedBorder = null;
		// When highlighted, the frame is a 3-pixel line in RendererConstants.HIGHLIGHT_COLOR. Only
		// the title text takes the passed highlightColor.
		if(isHighlighted)
			etchedBorder = BorderFactory.createLineBorder(RendererConstants.HIGHLIGHT_COLOR, 3);
		else
			etchedBorder = BorderFactory.createEtchedBorder();

		Color titleColor = Color.black;
		if(isHighlighted)
			titleColor = highlightColor;

		Border titledBorder = BorderFactory.createTitledBorder(etchedBorder, title,
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				languageInfo.getFont(), titleColor);

		// The titled border is the outer part and the padding the inner part, so the padding sits
		// between the frame and the panel's contents.
		Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);

		panel.setBorder(border);
	}
}
