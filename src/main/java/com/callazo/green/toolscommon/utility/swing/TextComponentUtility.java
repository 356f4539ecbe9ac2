/*
 * Appends text to a scrollable text component and follows the new text only when the user was
 * already at the bottom. The TextComponentInteraction interface lets callers supply their own
 * append step. Disabling caret auto-scroll keeps the caret from moving the view on its own.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextComponentUtility
{
	public static void appendTextAndScrollIfAtBottom( final JTextComponent textComponent, final JScrollPane scroll, final String text )
	{
		appendTextAndScrollIfAtBottom(scroll, text, new JTextComponentInteraction(textComponent));
	}

	public static void appendTextAndScrollIfAtBottom(final JScrollPane scroll, final String text, TextComponentInteraction interaction)
	{
		Rectangle viewBounds = scroll.getViewport().getViewRect();
		Dimension viewSize = scroll.getViewport().getViewSize();
		int maxViewBoundsY = viewBounds.y + viewBounds.height;
		// Measured before appending: with a view height of 1000 and a view rect at y 790 with
		// height 200, the gap is 10, which is under 20, so the view scrolls; at y 780 the gap is
		// 20 and it does not.
		boolean shouldScroll = ( viewSize.height - maxViewBoundsY ) < 20;
		interaction.appendText(text);
		if( shouldScroll )
		{
			// Deferred so the scroll runs after the layout has taken in the appended text;
			// scrolling right away would use the old maximum.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					scrollToBottom( scroll );
				}
			} );
		}
	}
	
	public interface TextComponentInteraction
	{
		void appendText( String text );
	}
	
	public static class JTextComponentInteraction implements TextComponentInteraction
	{
		private JTextComponent textComponent;

		public JTextComponentInteraction( JTextComponent textComponent )
		{
			this.textComponent = textComponent;
		}
		
		public void appendText( String text )
		{
			try
			{
				Document document = textComponent.getDocument();
				// Inserts at the current end of the document with no attributes.
				document.insertString( document.getLength(), text, null );
			}
			catch( BadLocationException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void scrollToBottom( JScrollPane scroll )
	{
		int height = scroll.getVerticalScrollBar().getHeight();
		int maximum = scroll.getVerticalScrollBar().getMaximum();
		// Uses the scroll bar's pixel height as the visible extent when computing the bottom
		// position.
		int newValue = maximum - height;
		scroll.getVerticalScrollBar().setValue( newValue );
	}
	
	public static void disableAutoScrollingCaret( JTextComponent textComponent )
	{
		DefaultCaret caret = new DefaultCaret();
		// With NEVER_UPDATE the caret stays put when the document changes, so only
		// appendTextAndScrollIfAtBottom decides whether the view moves.
		caret.setUpdatePolicy( DefaultCaret.NEVER_UPDATE );
		textComponent.setCaret( caret );
	}
}
