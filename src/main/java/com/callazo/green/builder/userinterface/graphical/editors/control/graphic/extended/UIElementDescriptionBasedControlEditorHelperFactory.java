/*
 * Builds UIElementDescriptionBasedControlEditorHelper instances that all share one property
 * assistant, editor utils, language info and element list. Each call to create gets a new
 * BuildUIHelper, built from the utils, the assistant and this factory.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UIElementDescriptionBasedControlEditorHelperFactory {

	@NotNull
	private StandardPropertyAssistant standardPropertyAssistant;
	@NotNull
	private List<PropertyEditorUIElement> allCreatedElements;
	@NotNull
	private StandardEditorUtils editorUtils;
	private LanguageInfo languageInfo;

	public UIElementDescriptionBasedControlEditorHelperFactory(@NotNull final StandardPropertyAssistant standardPropertyAssistant,
															   @NotNull final List<PropertyEditorUIElement> allCreatedElements,
															   @NotNull final StandardEditorUtils editorUtils,
															   @NotNull final LanguageInfo languageInfo) {
		this.standardPropertyAssistant = standardPropertyAssistant;
		this.allCreatedElements = allCreatedElements;
		this.editorUtils = editorUtils;
		this.languageInfo = languageInfo;
	}

	public UIElementDescriptionBasedControlEditorHelper create(
			@NotNull final List<PropertyEditorUIElementDescription> descriptions) {

		// A new build helper is made for each call, and it receives a reference to this factory
		// along with the utils and the assistant.
		final BuildUIHelper buildUIHelper = new BuildUIHelper(editorUtils, standardPropertyAssistant, this);

		// Every helper from this factory gets the same allCreatedElements list, so the elements of
		// all its helpers pile up in that one list.
		return new UIElementDescriptionBasedControlEditorHelper(descriptions, allCreatedElements, buildUIHelper, languageInfo);
	}
}
