package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Handles the cut, copy, paste, and select All actions on pop-up menus for text components
 * This is handled delegated to the text component or table
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CutCopyPastePopupAssistant
{
	private CutCopyPasteSelectAllInteraction cutCopyPasteSelectAllInteraction;
	private CutAction cutAction;
	private PasteAction pasteAction;
	private SelectAllAction selectAllAction;
	private CopyAction copyAction;
	private boolean isEnabled = true;

	/**
	 * An interface to communicate with the text component or table
	 */
	public interface CutCopyPasteSelectAllInteraction
	{
		/**
		 * Cut the contents of the text component or table.
		 */
		void cut();

		/**
		 * Copy the contents of the text component or table.
		 */
		void copy();

		/**
		 * Paste the contents from the system paste buffer into the text component or table.
		 */
		void paste();

		/**
		 * Does the text component or table have a selection
		 *
		 * @return true when a text component or table has a selection.
		 */
		boolean hasSelection();

		/**
		 * Select all text in the text component or table.
		 */
		void selectAll();

		/**
		 * Moves the cursor of the text component to Point p,
		 *
		 * @param p the point where to move the text component.
		 */
		void setCaret(Point p);
	}

	/**
	 * A helper class encapsulating the interaction with text components
	 */
	public static class TextComponentInteraction implements CutCopyPasteSelectAllInteraction
	{
		private JTextComponent textComponent;

		/**
		 * Constructor.
		 *
		 * @param textArea the text area to handle cut, copy, paste, select all
		 */
		public TextComponentInteraction(JTextComponent textArea)
		{
			textComponent = textArea;
		}

		/**
		 * Cut the contents of the text area.
		 */
		@Override
		public void cut()
		{
			// Cut removes text, so it runs only on an editable, enabled component; copy and paste
			// below leave that check to the text component.
			if (textComponent.isEditable() && textComponent.isEnabled())
			{
				textComponent.cut();
			}
		}

		/**
		 * Copy the contents of the text area.
		 */
		@Override
		public void copy()
		{
			textComponent.copy();
		}

		/**
		 * Paste the contents from the system paste buffer into the text area.
		 */
		@Override
		public void paste()
		{
			textComponent.paste();
		}

		/**
		 * Select all text in the text area.
		 */
		@Override
		public void selectAll()
		{
			textComponent.selectAll();
		}

		/**
		 * Does the text component have a selection
		 *
		 * @return true when a text component has a selection.
		 */
		@Override
		public boolean hasSelection()
		{
			final String selectedText = textComponent.getSelectedText();
			// An empty selection counts as no selection, so cut and copy stay disabled when the
			// selection start and end coincide.
			return selectedText != null && selectedText.length() > 0;
		}

		/**
		 * Moves the cursor of the text area to Point p,
		 *
		 * @param p the point where to move the text area.
		 */
		@Override
		public void setCaret(Point p)
		{
			// Focus is requested first so the caret move and the selection shown by the popup
			// belong to this component.
			textComponent.requestFocus();

			final int mouseOffset = textComponent.viewToModel(p);
			final int selectionStart = textComponent.getSelectionStart();
			final int selectionEnd = textComponent.getSelectionEnd();

			// With no valid selection bounds, the caret simply moves to the clicked spot.
			if (selectionStart == -1 || selectionEnd == -1)
			{
				textComponent.setCaretPosition(mouseOffset);
			}
			else
			{
				// A right click inside the current selection leaves it alone, so cut or copy from
				// the popup still act on it; a click outside moves the caret, which clears the
				// selection.
				if (selectionStart > mouseOffset
					|| selectionEnd < mouseOffset)
				{
					textComponent.setCaretPosition(mouseOffset);
				}
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param cutCopyPasteSelectAllInteraction the interface with the text component or table to handle cut, copy, paste, select all
	 */
	public CutCopyPastePopupAssistant(CutCopyPasteSelectAllInteraction cutCopyPasteSelectAllInteraction)
	{
		this.cutCopyPasteSelectAllInteraction = cutCopyPasteSelectAllInteraction;
	}

	/**
	 * Appends the cut, copy, paste, select all, and optional the separator menu items to the specified JPopupMenu
	 *
	 * @param popupMenu          The JPopupMenu to append the menu items to
	 * @param languageInfo       LanguageInfo for the menu item text
	 * @param appendSeparator    If a separator should be appended
	 */
	public void appendToMenu(JPopupMenu popupMenu, LanguageInfo languageInfo, boolean appendSeparator)
	{
		// The actions are rebuilt on each call, and preShowPopup uses the most recent ones, so
		// appendToMenu must run before preShowPopup or it fails on null actions.
		cutAction = new CutAction(languageInfo);
		copyAction = new CopyAction(languageInfo);
		pasteAction = new PasteAction(languageInfo);
		selectAllAction = new SelectAllAction(languageInfo);

		addMenuItem(popupMenu, cutAction, languageInfo);
		addMenuItem(popupMenu, copyAction, languageInfo);
		addMenuItem(popupMenu, pasteAction, languageInfo);
		// Select All is set apart from the clipboard actions; the trailing separator is added only
		// when the caller asks for it.
		popupMenu.addSeparator();
		addMenuItem(popupMenu, selectAllAction, languageInfo);

		if (appendSeparator)
		{
			popupMenu.addSeparator();
		}
	}

	/**
	 * Adds a menu items to the popup menu.
	 */
	private void addMenuItem(JPopupMenu popupMenu, InternationalizedAbstractAction action, LanguageInfo languageInfo)
	{
		InternationalizedMenuItem internationalizedMenuItem =
			new InternationalizedMenuItem(action, languageInfo, 1);
		popupMenu.add(internationalizedMenuItem);
	}

	/**
	 * To be called before showing a popup to set the caret position for a text component and enable/disable the cut/copy items
	 *
	 * @param p the point where to move the text area.
	 */
	public void preShowPopup(Point p)
	{
		cutCopyPasteSelectAllInteraction.setCaret(p);

		final boolean hasSelection = cutCopyPasteSelectAllInteraction.hasSelection();
		// Cut also needs the assistant's own enabled flag; copy needs only a selection, since it
		// never changes the text. Paste and Select All are never disabled here.
		cutAction.setEnabled(isEnabled && hasSelection);
		copyAction.setEnabled(hasSelection);
	}

	/**
	 * Menu action for cut.
	 */
	private class CutAction extends InternationalizedAbstractAction
	{
		public CutAction(LanguageInfo languageInfo)
		{
			super(languageInfo, "Cut");
		}

		public void actionPerformed(ActionEvent event)
		{
			cutCopyPasteSelectAllInteraction.cut();
		}
	}

	/**
	 * Menu action for copy.
	 */
	private class CopyAction extends InternationalizedAbstractAction
	{
		public CopyAction(LanguageInfo languageInfo)
		{
			super(languageInfo, "Copy");
		}


		public void actionPerformed(ActionEvent event)
		{
			cutCopyPasteSelectAllInteraction.copy();
		}
	}

	/**
	 * Menu action for paste.
	 */
	private class PasteAction extends InternationalizedAbstractAction
	{
		public PasteAction(LanguageInfo languageInfo)
		{
			super(languageInfo, "Paste");
		}


		public void actionPerformed(ActionEvent event)
		{
			cutCopyPasteSelectAllInteraction.paste();
		}
	}

	/**
	 * Menu action for select all.
	 */
	private class SelectAllAction extends InternationalizedAbstractAction
	{
		public SelectAllAction(LanguageInfo languageInfo)
		{
			super(languageInfo, "select-all");
		}

		public void actionPerformed(ActionEvent event)
		{
			cutCopyPasteSelectAllInteraction.selectAll();
		}
	}

	/**
	 * Is cut enabled?
	 *
	 * @return true if cut is enabled
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * Enable or disable cut
	 *
	 * @param enabled true to enable, false to disable cut
	 */
	public void setEnabled(boolean enabled)
	{
		// This only gates the Cut item the next time preShowPopup runs; menu items already shown
		// are not updated.
		isEnabled = enabled;
	}
}
