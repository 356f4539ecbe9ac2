/*
 * Builds a control's property editor from element descriptions and then passes later
 * property-change and close events to the elements it built. createUI clears the shared element
 * list and adds a BorderLayout panel at the centre of the parent, with a version label at the
 * south. It then obtains a helper through a factory factory so the elements fill the panel and the
 * shared list. Finally it feeds each stored property value to that property's UI state handler.
 * updatePropertyValues and editorClosing reach only the elements in the shared list, which means
 * the ones from the latest createUI.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.SwingFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class UIElementDescriptionBasedControlPropertiesEditor implements ControlEditor {

	@NotNull
	private List<PropertyEditorUIElementDescription> descriptions;
	/**
	 * Shared with the helpers through the factories, which fill it during createUI; the update and
	 * close methods iterate it.
	 */
	@NotNull
	private List<PropertyEditorUIElement> allElements;
	@NotNull
	private UIElementDescriptionBasedControlEditorHelperFactoryFactory uiElementDescriptionBasedControlEditorHelperFactoryFactory;
	@NotNull
	private SwingFactory swingFactory;

	public UIElementDescriptionBasedControlPropertiesEditor(@NotNull final List<PropertyEditorUIElementDescription> descriptions,
															@NotNull final List<PropertyEditorUIElement> allElements,
															@NotNull final UIElementDescriptionBasedControlEditorHelperFactoryFactory uiElementDescriptionBasedControlEditorHelperFactoryFactory,
															@NotNull final SwingFactory swingFactory) {
		this.allElements = allElements;
		this.uiElementDescriptionBasedControlEditorHelperFactoryFactory = uiElementDescriptionBasedControlEditorHelperFactoryFactory;
		this.swingFactory = swingFactory;
		this.descriptions = descriptions;
	}

	@Override
	public void createUI(@NotNull final JPanel parentPanel,
						 @NotNull final ControlInstanceInternal controlInstance,
						 @NotNull final StandardEditorUtils editorUtils,
						 @NotNull final LanguageInfo languageInfo) {

		final JPanel mainPanel = createPanel();

		// Cleared before anything is built, so elements from an earlier createUI stop receiving
		// updates and close calls.
		allElements.clear();

		parentPanel.add(mainPanel, BorderLayout.CENTER);

		mainPanel.add(createControlVersionLabel(controlInstance), BorderLayout.SOUTH);

		// The factory factory receives the same allElements list, which is how the helper's
		// created elements end up in this editor.
		final UIElementDescriptionBasedControlEditorHelperFactory uiElementDescriptionBasedControlEditorHelperFactory = uiElementDescriptionBasedControlEditorHelperFactoryFactory.create(allElements, editorUtils, languageInfo);

		final UIElementDescriptionBasedControlEditorHelper helper = uiElementDescriptionBasedControlEditorHelperFactory.create(descriptions);

		// The helper builds into mainPanel, whose south slot already holds the version label.
		helper.initialize(mainPanel, controlInstance);

		// Runs only after the helper has built and registered every element, so the handlers act
		// on an editor that is already complete.
		initializeUIState(controlInstance, editorUtils.getStandardPropertyAssistant());
	}


	@NotNull
	private JPanel createPanel() {
		final JPanel mainPanel = swingFactory.createPanel();
		mainPanel.setLayout(new BorderLayout());
		return mainPanel;
	}

	@NotNull
	private JComponent createControlVersionLabel(@NotNull final ControlInstanceInternal controlInstance) {
		final JPanel panel = swingFactory.createPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());

		// Shows the current version of the control definition, for example "Version 3" when that
		// version is 3; the word "Version" is fixed and is not looked up as translated text.
		panel.add(new JLabel("Version " + controlInstance.getControlDefinition().getCurrentControlVersion()));
		return panel;
	}

	private void initializeUIState(@NotNull final ControlInstanceInternal<ControlStorageInternal> controlInstance, @NotNull final StandardPropertyAssistant standardPropertyAssistant) {

		final ControlStorageInternal controlStorage = controlInstance.getControlStorage();
		final Map<String, UiStateHandler> propertyToUiStateHandlerMap = controlStorage.getDefinition().getPropertyToUiStateHandlerMap();

		// Loops over every property that has a handler, in the map's key order, passing the raw
		// stored string together with the instance and the assistant.
		for (String propertyId : propertyToUiStateHandlerMap.keySet()) {
			final UiStateHandler uiStateHandler = propertyToUiStateHandlerMap.get(propertyId);
			final String value = controlStorage.getProperty(propertyId);

			uiStateHandler.updateUiState(value, controlInstance, standardPropertyAssistant);
		}
	}

	@Override
	public void updatePropertyValues() {
		// Tells each element that a value changed; the elements themselves decide what to refresh.
		for (PropertyEditorUIElement element : allElements) {
			element.propertyValueHasChanged();
		}
	}

	@Override
	public void editorClosing() {
		// Gives every element built by the last createUI a chance to act before the editor closes.
		for (PropertyEditorUIElement element : allElements) {
			element.editorIsAboutToClose();
		}
	}

	@Override
	public boolean equals(final Object that) {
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
