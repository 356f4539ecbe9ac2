/*
 * Turns a control specification into a ControlDefinition the builder can use.
 * createControlDefinition validates the specification and reads its settings. It fills gaps with
 * defaults (title, initial size, icon, renderer) and packs the resize and feature flags into a
 * Traits bit set. It also checks the chain of upgrade tasks, then hands everything to a
 * Java2DControlDefinition. createUnknownControlDefinition runs a SerializedControlInfo through the
 * same path by wrapping it in an UnknownControlSpecification. The injected collaborators are
 * assigned only in the constructor and are only read afterwards.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeSizeCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.InvalidConfigurationException;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Java2DControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.PropertyInitializer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SizeRestrictor;
import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleChangeListener;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePack;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePackFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.InternalControlSpecification;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.PalettePlacementProvider;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorageFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.style.StyleFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown.UnknownControlSpecification;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicEditorFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardBasicEditorFactoryFactory;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDefinitionFactory {
	@NotNull
	private PaletteLocationFactory paletteLocationFactory;
	@NotNull
	private ControlPropertiesDefinitionFactory controlPropertiesDefinitionFactory;
	@NotNull
	private StandardBasicEditorFactoryFactory standardBasicEditorFactoryFactory;
	@NotNull
	private SearchableControlStorageFactory simpleStorageFactory;
	@NotNull
	private ControlIdentifierClassFactory controlIdentifierClassFactory;
	@NotNull
	private SpecificationValidator specificationValidator;
	@NotNull
	private ResourcePackFactory resourcePackFactory;
	@NotNull
	private PropertyToUiStateHandlerMapGenerator propertyToUiStateHandlerMapGenerator;
	@NotNull
	private StyleFactory styleFactory;

	/**
	 * Stores the nine collaborators without checking them for null, so a null only shows up when
	 * the method that uses it runs.
	 */
	public ControlDefinitionFactory(@NotNull PaletteLocationFactory paletteLocationFactory, @NotNull ControlPropertiesDefinitionFactory controlPropertiesDefinitionFactory, @NotNull StandardBasicEditorFactoryFactory standardBasicEditorFactoryFactory, @NotNull SearchableControlStorageFactory simpleStorageFactory, @NotNull ControlIdentifierClassFactory controlIdentifierClassFactory, @NotNull SpecificationValidator specificationValidator, @NotNull ResourcePackFactory resourcePackFactory, @NotNull PropertyToUiStateHandlerMapGenerator propertyToUiStateHandlerMapGenerator, @NotNull StyleFactory styleFactory) {
		this.paletteLocationFactory = paletteLocationFactory;
		this.controlPropertiesDefinitionFactory = controlPropertiesDefinitionFactory;
		this.standardBasicEditorFactoryFactory = standardBasicEditorFactoryFactory;
		this.simpleStorageFactory = simpleStorageFactory;
		this.controlIdentifierClassFactory = controlIdentifierClassFactory;
		this.specificationValidator = specificationValidator;
		this.resourcePackFactory = resourcePackFactory;
		this.propertyToUiStateHandlerMapGenerator = propertyToUiStateHandlerMapGenerator;
		this.styleFactory = styleFactory;

	}

	/**
	 * Validation runs before anything else is read, so an invalid specification fails before any
	 * icon or resource pack is loaded. The specification must also implement
	 * PalettePlacementProvider, or the cast below throws ClassCastException. Only a
	 * Java2DControlSpecification produces a result; any other type reaches the RuntimeException at
	 * the end, after every shared step, icon loading included, has already run.
	 */
	public ControlDefinition createControlDefinition(@NotNull InternalControlSpecification description, @NotNull ClassLoader controlDefinitionClassLoader, @Nullable String extensionName, @Nullable File extensionFile, boolean isAddOnVsBuiltIn) {
		specificationValidator.validate(description);

		@NotNull
		Class controlType = controlIdentifierClassFactory.create();
		String definitionId = description.getDefinitionID();
		SelfSizingCalculator selfSizeCalculator = description.getSelfSizeCalculator();
		PropertyInitializer propertyInitializer = description.getPropertyInitializer();
		StyleChangeListener styleChangeListener = description.getStyleChangeListener();
		String currentControlVersion = description.getCurrentControlVersion();
		int currentFileVersion = description.getCurrentFileVersion();
		ControlPropertiesDefinition controlPropertiesDefinition = description.getControlPropertiesDefinition();
		propertyToUiStateHandlerMapGenerator.generate(controlPropertiesDefinition);

		// Computed before the traits because determineSupportedTraits sets the resizable bit from
		// it.
		Sizable.Type sizeType = determineResizingDirection(description);
		Traits supportedTraits = determineSupportedTraits(description, sizeType);
		Set<ViewType> supportedViews = getSupportedViews();
		String title = getTitle(description);
		ImageIcon paletteIcon = loadIcon(description.getPaletteIconRelativePath(), controlDefinitionClassLoader);
		Dimension initialSize = getInitialSize(description);
		String microblockPropertyPath = controlPropertiesDefinition.getMicroblockPropertyPath();
		BasicEditorFactory controlPropertyEditorFactory = getBasicEditorFactory(description);
		PaletteLocation paletteLocation = createPalettePlacement((PalettePlacementProvider) description, extensionName);
		@NotNull
		Map<Integer, SingleVersionUpgradeTask> upgradeTasks = getUpgradeTasks(description);
		SizeRestrictor sizeRestrictor = description.getSizeRestrictor();
		boolean aspectRatioLocked = description.isAspectRatioLocked();
		ValueChangeSizeCalculator valueChangeSizeCalculator = description.getValueChangeSizeCalculator();
		ResourcePack resourcePack = extractResourcePack(description, controlDefinitionClassLoader);
		Style defaultStyle = extractDefaultStyle(description);

		// The only branch that returns; the renderer lookup applies just to Java2D specifications,
		// so it comes after the shared steps.
		if (description instanceof Java2DControlSpecification) {
			Java2DControlSpecification java2DDescription = (Java2DControlSpecification) description;
			Renderer renderer = getJava2DRenderer(java2DDescription);
			return new Java2DControlDefinition(extensionName, definitionId, currentControlVersion, currentFileVersion, controlType, controlPropertiesDefinition, title, paletteIcon, supportedTraits, defaultStyle, initialSize, sizeType, propertyInitializer, styleChangeListener, selfSizeCalculator, valueChangeSizeCalculator, simpleStorageFactory, microblockPropertyPath, controlPropertyEditorFactory, supportedViews, renderer, paletteLocation, upgradeTasks, isAddOnVsBuiltIn, sizeRestrictor, aspectRatioLocked, resourcePack);
		}

		throw new RuntimeException("Unknown description type: " + description.getClass());
	}

	private String getTitle(InternalControlSpecification description) {
		String title = description.getTitle();

		// Only null is replaced; an empty title is kept as it is.
		if (title == null) {
			title = "Untitled";
		}
		return title;
	}

	private Dimension getInitialSize(InternalControlSpecification description) {
		Dimension initialSize = description.getInitialSize();
		// A non-null size with either side below 1 is replaced whole: a request for 0 by 30
		// becomes 50 by 50, not 50 by 30.
		if (initialSize == null || initialSize.width < 1 || initialSize.height < 1) {
			initialSize = new Dimension(50, 50);
		}
		return initialSize;
	}

	private Renderer getJava2DRenderer(Java2DControlSpecification java2DDescription) {
		Renderer renderer = java2DDescription.getRenderer();
		// Ensures the definition's renderer is never null; DefaultRenderer draws a labelled
		// placeholder box instead.
		if (renderer == null) {
			renderer = new DefaultRenderer();
		}
		return renderer;
	}

	private PaletteLocation createPalettePlacement(PalettePlacementProvider description, String extensionName) {
		// Passes the placement, both anchor forms (a built-in anchor control, or an add-on name
		// plus a control) and the owning extension name; choosing between them is left to
		// PaletteLocationFactory.
		return paletteLocationFactory.create(description.getPlacement(), description.getBuiltInAnchorControl(), description.getAnchorAddonName(), description.getAnchorControl(), extensionName);
	}

	@NotNull
	protected Traits determineSupportedTraits(ControlSpecification description, Sizable.Type sizeType) {
		int traitBits = 0;

		if (description.hasShowHideExpressionSupport()) {
			traitBits |= 1;
		}

		if (description.hasVariableColorExpressionSupport()) {
			traitBits |= 2;
		}

		if (description.hasStylingSupport()) {
			traitBits |= 4;
		}

		if (description.hasLinkingSupport()) {
			traitBits |= 8;
		}

		if (description.hasEnableDisableSupport()) {
			traitBits |= 0x10;
		}

		if (description.isAllowedInsideTable()) {
			traitBits |= 0x100;
		}

		if (sizeType != Sizable.Type.None) {
			traitBits |= 0x20;
		}

		return new Traits(traitBits);
	}

	private Sizable.Type determineResizingDirection(@NotNull ControlSpecification description) {
		// Both flags give All, one flag gives Horizontal or Vertical, and neither gives None.
		if (description.canResizeHorizontal()) {
			if (description.canResizeVertical()) {
				return Sizable.Type.All;
			}
			return Sizable.Type.Horizontal;
		}

		if (description.canResizeVertical()) {
			return Sizable.Type.Vertical;
		}

		return Sizable.Type.None;
	}

	/**
	 * A null path falls back to controls/unknown.png. The path is resolved as a resource of the
	 * supplied class loader, not as a file path.
	 */
	private ImageIcon loadIcon(String iconRelativePath, @NotNull ClassLoader controlDefinitionClassLoader) {
		if (iconRelativePath == null) {
			iconRelativePath = "controls/unknown.png";
		}

		try (InputStream inputStream = controlDefinitionClassLoader.getResourceAsStream(iconRelativePath)) {
			// A missing resource, a read failure or a close failure all end in an empty ImageIcon
			// rather than an exception.
			if (inputStream != null) {
				byte[] imageBytes = readBytes(inputStream);
				if (imageBytes != null) {
					return new ImageIcon(imageBytes);
				}
			}
		} catch (IOException e) {
			// ignore
		}
		return new ImageIcon();
	}

	/**
	 * Copies the stream in 512-byte chunks until read reports end of stream. Any exception yields
	 * null, which loadIcon treats like a missing resource. The stream is not closed here, because
	 * loadIcon's try-with-resources owns it.
	 */
	private byte[] readBytes(InputStream inputStream) {
		try {
			try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[512];

				int read = inputStream.read(buffer);

				// With a 512-byte buffer, read returns 0 only for a zero-length buffer, so the
				// loop stops at end of stream, where read returns -1.
				while (read > 0) {
					byteOut.write(buffer, 0, read);
					read = inputStream.read(buffer);
				}

				return byteOut.toByteArray();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a new mutable set on every call, so a caller that changes it does not affect other
	 * definitions.
	 */
	private Set<ViewType> getSupportedViews() {
		HashSet<ViewType> viewTypes = new HashSet<>();

		// every control supports the graphic editor and the express area
		viewTypes.add(ViewType.graphic);
		viewTypes.add(ViewType.expressArea);

		return viewTypes;
	}

	private String getFullURI(File extensionFile, String workingFilePath) {
		workingFilePath = workingFilePath.replace("\\", "/");

		String sep = "/";
		if (extensionFile.isFile()) {
			sep = "!/";
		}

		return extensionFile.getName() + sep + workingFilePath;
	}

	private BasicEditorFactory getBasicEditorFactory(InternalControlSpecification description) {
		// Passes the specification's editor creator to StandardBasicEditorFactoryFactory, which
		// decides which editor factory is returned.
		ControlEditorCreator controlEditorCreator = description.getControlEditorCreator();
		return standardBasicEditorFactoryFactory.create(controlEditorCreator);
	}

	/**
	 * Builds a definition for a serialized control through the normal path. It uses a fresh
	 * properties definition from the factory and this class's own class loader for resources. An
	 * extension name that starts with an underscore makes isAddOnVsBuiltIn false; any other name
	 * makes it true. startsWith throws if getExtensionName returns null.
	 */
	public ControlDefinition createUnknownControlDefinition(SerializedControlInfo serializedControlInfo, String argument) {
		ControlPropertiesDefinition controlPropertiesDefinition = controlPropertiesDefinitionFactory.create();

		UnknownControlSpecification unknownControlSpecification = new UnknownControlSpecification(serializedControlInfo, "Unknown", argument, controlPropertiesDefinition);
		boolean isAddOnVsBuiltIn = !serializedControlInfo.getExtensionName().startsWith("_");
		return createControlDefinition(unknownControlSpecification, getClass().getClassLoader(), serializedControlInfo.getExtensionName(), null, isAddOnVsBuiltIn);
	}

	private Map<Integer, SingleVersionUpgradeTask> getUpgradeTasks(InternalControlSpecification description) {
		Map<Integer, SingleVersionUpgradeTask> upgradeTasks = description.getAllUpgradeTasks();
		validateUpgradeTasks(description, upgradeTasks);
		return upgradeTasks;
	}

	/**
	 * For a current file version N, every key from 1 to N−1 must hold a task, and the tasks must
	 * all differ by equals. With N = 3, keys 1 and 2 must be present and different. Keys at or
	 * above N are not checked, and an N of 1 or less requires no tasks.
	 */
	private void validateUpgradeTasks(ControlSpecification description, Map<Integer, SingleVersionUpgradeTask> upgradeTasks) {
		int currentFileVersion = description.getCurrentFileVersion();

		Set<SingleVersionUpgradeTask> tasks = new LinkedHashSet<>();

		for (int i = 1; i < currentFileVersion; i++) {
			SingleVersionUpgradeTask task = upgradeTasks.get(i);
			if (task == null) {
				throw new InvalidConfigurationException("Control '" + description.getDefinitionID() + "' is missing upgrade task from file version " + i);
			}

			if (!tasks.add(task)) {
				throw new InvalidConfigurationException("For control '" + description.getDefinitionID() + "': Upgrade tasks cannot be reused. Task from version " + i + " is being used to upgrade from a previous version.");
			}
		}
	}

	private ResourcePack extractResourcePack(ControlSpecification description, @NotNull ClassLoader controlDefinitionClassLoader) {
		// The specification decides whether resource properties are used, and loading goes through
		// the control's class loader.
		return resourcePackFactory.create(description.useResourceProperties(), controlDefinitionClassLoader);
	}

	private Style extractDefaultStyle(InternalControlSpecification description) {
		return styleFactory.create(description.getDefaultStyleBuilder());
	}

}
