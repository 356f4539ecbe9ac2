/*
 * Turns a list of element descriptions into property editor elements inside one panel. initialize
 * must run first: it creates the panel's build state and then builds every description in list
 * order. Each element is created for the control instance and language, builds its UI into the
 * shared state, and registers its properties. Only after every element has been built are they all
 * appended to a destination list that the caller owns, and then the state's headers are sized.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIState;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class UIElementDescriptionBasedControlEditorHelper {

	@NotNull
	private final List<PropertyEditorUIElementDescription> descriptions;
	@NotNull
	private final List<PropertyEditorUIElement> destinationOfAllCreatedElements;
	@NotNull
	private final BuildUIHelper buildUIHelper;
	@NotNull
	private final LanguageInfo languageInfo;
	/**
	 * Holds the elements this helper made. They are copied into the destination list only after
	 * every description has been processed.
	 */
	@NotNull
	private final List<PropertyEditorUIElement> childElements;
	/**
	 * Null until initialize runs, so the private build methods depend on initialize being called
	 * first.
	 */
	private BuildUIState buildUIState;

	public UIElementDescriptionBasedControlEditorHelper(@NotNull final List<PropertyEditorUIElementDescription> descriptions,
														@NotNull final List<PropertyEditorUIElement> destinationOfAllCreatedElements,
														@NotNull final BuildUIHelper buildUIHelper,
														@NotNull final LanguageInfo languageInfo) {
		this.descriptions = descriptions;
		this.destinationOfAllCreatedElements = destinationOfAllCreatedElements;
		this.buildUIHelper = buildUIHelper;
		this.languageInfo = languageInfo;
		childElements = new ArrayList<>();
	}

	@NotNull
	public void initialize(final JPanel parent, final ControlInstanceInternal controlInstance) {
		// Calling initialize again creates a fresh state, but childElements is not cleared, so
		// elements from the first call would be added to the destination list a second time.
		buildUIState = buildUIHelper.createStateForNewPanel(parent);

		createAllChildElements(controlInstance);
	}

	private void createAllChildElements(final ControlInstanceInternal controlInstance) {
		for (PropertyEditorUIElementDescription description : descriptions) {
			createSingleChildElement(controlInstance, description);
		}

		// The add happens after the loop, so if one element throws, none of this helper's elements
		// reach the shared list.
		destinationOfAllCreatedElements.addAll(childElements);

		// Runs once every element has built into the state, so it sees all of their headers.
		buildUIState.sizeHeaders();
	}

	private void createSingleChildElement(final ControlInstanceInternal controlInstance, final PropertyEditorUIElementDescription description) {
		// Steps for each description: create the element, build it into the panel state, register
		// its properties with the build helper's assistant, then record it.
		final PropertyEditorUIElement element = description.createUIElement(controlInstance, languageInfo);

		element.buildUI(controlInstance, buildUIHelper, buildUIState);

		element.registerProperties(buildUIHelper.getStandardPropertyAssistant());

		childElements.add(element);
	}

	@Override
	public boolean equals(final Object that) {
		// Reflection compares all fields, including buildUIState and childElements, so equality
		// and the hash code change once initialize has run.
		return EqualsBuilder.reflectionEquals(this, that);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
