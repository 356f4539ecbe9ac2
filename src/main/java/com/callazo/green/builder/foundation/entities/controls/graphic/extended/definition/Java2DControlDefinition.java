/*
 * Holds a control definition whose preview is drawn with Java2D. Every shared setting goes to
 * AbstractControlDefinition unchanged, and only the Renderer is kept here.
 * ControlDefinitionFactory builds it after validating the specification and filling in defaults,
 * so on that path the renderer is never null and the title and initial size have already been
 * substituted.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeSizeCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.PropertyInitializer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SizeRestrictor;
import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleChangeListener;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePack;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorageFactory;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicEditorFactory;

import java.awt.Dimension;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Java2DControlDefinition extends AbstractControlDefinition {
	@NotNull
	private Renderer renderer;

	/**
	 * The argument order must match the superclass constructor exactly. Several parameters share a
	 * type (five Strings, two booleans), so a swapped pair still compiles. The factory passes its
	 * microblock property path as microblockPathProperty and the specification's control version
	 * string as currentSerializedVersion.
	 */
	public Java2DControlDefinition(@Nullable String extensionName, @NotNull String definitionID, @NotNull String currentSerializedVersion, int currentFileVersion, @NotNull Class controlIdentifierClass, @NotNull ControlPropertiesDefinition controlPropertiesDefinition, @NotNull String title, @NotNull ImageIcon icon, @NotNull Traits supportsTraits, @Nullable Style defaultStyle, @Nullable Dimension initialSize, @NotNull Sizable.Type resizingType, @Nullable PropertyInitializer propertyInitializer, @Nullable StyleChangeListener styleChangeListener, @Nullable SelfSizingCalculator sizeCalculator, @Nullable ValueChangeSizeCalculator valueChangeSizeCalculator, @NotNull SearchableControlStorageFactory simpleStorageFactory, @Nullable String microblockPathProperty, @Nullable BasicEditorFactory controlPropertyEditorFactory, @NotNull Set<ViewType> supportedViews, @NotNull Renderer renderer, @NotNull PaletteLocation paletteLocation, @NotNull Map<Integer, SingleVersionUpgradeTask> upgradeTasks, boolean isAddOnVsBuiltIn, @Nullable SizeRestrictor sizeRestrictor, boolean isAspectRatioLocked, ResourcePack resourcePack) {
		super(extensionName, definitionID, currentSerializedVersion, currentFileVersion, controlIdentifierClass, controlPropertiesDefinition, title, icon, supportsTraits, defaultStyle, initialSize, resizingType, propertyInitializer, styleChangeListener, sizeCalculator, valueChangeSizeCalculator, simpleStorageFactory, microblockPathProperty, controlPropertyEditorFactory, supportedViews, paletteLocation, upgradeTasks, isAddOnVsBuiltIn, sizeRestrictor, isAspectRatioLocked, resourcePack);
		this.renderer = renderer;
	}

	@NotNull
	public Renderer getRenderer() {
		return renderer;
	}
}
