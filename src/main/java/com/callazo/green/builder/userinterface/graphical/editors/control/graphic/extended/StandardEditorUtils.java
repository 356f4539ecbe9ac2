/*
 * Wraps a control, its view, a popup menu, a property assistant, a helper factory and a size
 * abstraction so that add-on editors get Swing helpers and text through the CustomEditorUtils
 * interface. Sizing calls go to SizeAbstraction, and new expression fields and text listeners come
 * from StandardEditorUtilsHelperFactory. Text comes from one of two sources: the control
 * definition of the add-on for the user's locale, or the language info of the view. No method
 * changes a field after the constructor sets it.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponent;
import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.SizeAbstraction;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.StandardEditorUtilsHelperFactory;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardEditorUtils implements CustomEditorUtils, ResourceLookupInternal {

	/**
	 * Passed to every expression field that newMicroblockExpressionField creates, so all those
	 * fields share this one menu.
	 */
	private JPopupMenu popupMenu;
	private ExtensionProvidedControlAdapter control;
	private View view;
	private StandardPropertyAssistant standardPropertyAssistant;
	private StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory;
	private SizeAbstraction sizeAbstraction;

	public StandardEditorUtils(final ExtensionProvidedControlAdapter control,
							   final View view,
							   final JPopupMenu popupMenu,
							   final StandardPropertyAssistant standardPropertyAssistant,
							   final StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory,
							   final SizeAbstraction sizeAbstraction) {
		this.control = control;
		this.view = view;
		this.popupMenu = popupMenu;
		this.standardPropertyAssistant = standardPropertyAssistant;
		this.standardEditorUtilsHelperFactory = standardEditorUtilsHelperFactory;
		this.sizeAbstraction = sizeAbstraction;
	}

	public StandardPropertyAssistant getStandardPropertyAssistant() {
		return standardPropertyAssistant;
	}

	@Override
	@NotNull

	public JTextField newMicroblockExpressionField() {
		// Builds a new field on each call, reading the view's language info at that moment rather
		// than caching it.
		return standardEditorUtilsHelperFactory.newMicroblockExpressionField(popupMenu, view.getLanguageInfo());
	}

	public void sizeLabel(@NotNull final JLabel label) {
		sizeAbstraction.sizeLabel(label);
	}

	@Override
	public void sizeField(@NotNull final JComponent field) {
		sizeAbstraction.sizeField(field);
	}

	public int getStandardComponentHeight() {
		return sizeAbstraction.getStandardComponentHeight();
	}

	@Override
	public void setupTextComponent(@NotNull final JTextComponent component,
								   @NotNull final SaveCallback saveCallback) {
		// Attaches the save listener first and then applies the standard field size, so a
		// component set up here is sized the same way as one passed straight to sizeField.
		standardEditorUtilsHelperFactory.setupTextComponentListener(component, saveCallback);
		sizeField(component);
	}

	@NotNull
	public Locale getUserLocale() {
		return view.getLanguageInfo().getLocale();
	}

	@NotNull
	public String lookupText(@NotNull final String key) {
		// Resolves only against the add-on's own text through lookupTextFromAddOn, never against
		// the view's language pack.
		return lookupTextFromAddOn(key);
	}

	@Override
	public String lookupTextFromWebCTRLLanguagePack(final String key) {
		// Reads the text from the view's language info, which is the same object getUserLocale
		// takes its locale from.
		return view.getLanguageInfo().getText(key);
	}

	@Override
	public String lookupTextFromAddOn(final String key) {
		// The locale is fetched through getUserLocale on each call, so add-on text follows
		// whatever locale the view's language info holds at that time.
		return control.getControlDefinition().lookupText(key, getUserLocale());
	}

	@Nullable
	public CustomComponent findCustomComponent(@NotNull final String propertyID) {

		// Returns null, as the annotation allows, when the assistant has no custom component for
		// the property ID.
		return standardPropertyAssistant.findCustomComponent(propertyID);
	}

}
