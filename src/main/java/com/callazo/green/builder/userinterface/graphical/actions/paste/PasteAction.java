/*
 * Pastes into the active view by looking up an interaction keyed by that view's exact class, from
 * the interactions passed to the constructor. Holding Shift when the action fires, or pressing
 * Ctrl+Shift+V, asks the interaction to merge layers. Shift+Insert pastes without merging.
 */
package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 *  Pastes into the active view using the paste interaction registered for its type.
 */
public class PasteAction extends InternationalizedAbstractAction
{
	/**
	 * Keyed by getViewType: a later interaction with the same type replaces an earlier one, and a
	 * view whose class is only a subclass of a key finds nothing.
	 */
	private HashMap<Class,PasteInteraction> pasteInteractionMap = new HashMap<Class,PasteInteraction>();
	private ViewDirector viewDirector;

	public PasteAction(PasteInteraction[] pasteInteractions, final BuilderUI builder, ViewDirector viewDirector,
					LanguageInfo languageInfo)
	{
		super(languageInfo,
				"paste",
				"paste.gif",
				"paste-mnemonic",
				"paste-tooltip",
				"paste-accelerator");
		this.viewDirector = viewDirector;
		for(PasteInteraction interaction: pasteInteractions)
			pasteInteractionMap.put(interaction.getViewType(), interaction);

		// The builder's parent must be a JFrame, or the cast throws.
		registerAlternativeKeyboardActions((JFrame)builder.getParent());
	}

	public void actionPerformed(ActionEvent e)
	{
		// Example: Shift held when the action fires sets mergeLayers to true.
		boolean mergeLayers = (e.getModifiers() &  InputEvent.SHIFT_MASK) != 0;

		performPaste(mergeLayers);
	}

	private void performPaste(boolean mergeLayers)
	{
		View view = viewDirector.getActiveView();
		if(view == null)
			return;

		// With no active view or no interaction for its exact class, the paste is silently
		// skipped.
		PasteInteraction interaction = pasteInteractionMap.get(view.getClass());
		if(interaction == null)
			return;

		//checks such as a locked layer are handled within each interaction
		interaction.paste(view, mergeLayers);
	}

    private void registerAlternativeKeyboardActions(JFrame parent)
    {
		// Both bindings fire whenever the frame's window has focus, whichever component holds it.
		parent.getRootPane().registerKeyboardAction(e -> performPaste(false), KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		parent.getRootPane().registerKeyboardAction(e -> performPaste(true), KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
