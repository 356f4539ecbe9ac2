/*
 * Adapts a CodedMicroblockDefinitionInstance to the MicroblockDefinition interface, so code that
 * works with definitions can also use one built in code. Most getters pass straight through to the
 * wrapped instance. Property lookups go through findMicroblockProperty or getMicroblockProperty
 * and then read the XPath, GQL or default value of the MicroblockProperty that was found. The
 * constructor computes the flags and a map from well-known constant to XPath once. Compiled names
 * and XData come back as anonymous objects that cast the microblock to CodedMicroblockInstance
 * before delegating. Many editing, painting and compile-time members return null or an empty list,
 * or do nothing.
 */
package com.callazo.logicbuilder.foundation.microblock.code;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.DefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.ExternalLink;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.microblock.code.properties.MicroblockProperty;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every MicroblockDefinition call lands here. Results come from the wrapped instance, from state
 * captured at construction, or from fixed values.
 */
public class CodedMicroblockDefinitionAdapater implements MicroblockDefinition {
	/**
	 * The wrapped definition that supplies names, resource keys, properties, version info and
	 * permission checks. It is set once in the constructor.
	 */
	private CodedMicroblockDefinitionInstance realDefinition;
	/**
	 * Built once in the constructor, and getMicroblockDefinitionFlags returns this same object on
	 * every call.
	 */
	private MicroblockDefinitionFlags microblockDefinitionFlags;
	/**
	 * Used only by getVisibleProperties. It decides whether a property is common for graphics and
	 * which view builder control to suggest for it.
	 */
	private PropertiesForGraphicsAssistant propertiesForGraphicsAssistant;

	/**
	 * Filled in the constructor with each property's well-known constant and its XPath.
	 * getWellKnownProperties hands out this same object rather than a new one.
	 */
	private WellKnownProperties wellKnownProperties = new WellKnownProperties();

	public CodedMicroblockDefinitionAdapater(CodedMicroblockDefinitionInstance realDefinition,
											 PropertiesForGraphicsAssistant propertiesForGraphicsAssistant) {
		this.realDefinition = realDefinition;
		// Positional arguments mix fixed true/false constants with values read from the wrapped
		// definition. MicroblockDefinitionFlags defines what each position means, so keep the
		// order exactly as it is.
		this.microblockDefinitionFlags = new MicroblockDefinitionFlags(
				true, true, true, true,
				realDefinition.showsUpOnLogicPage(), realDefinition.showsUpOnPropertyPage(),
				true, realDefinition.showsUpInGeographicTree(),
				realDefinition.isAllowedInMultiblocks(), false, false, realDefinition.isBACnet(),
				false, realDefinition.getMicroblockCategory(),
				realDefinition.writeOutPreviewImage());
		// Records, for every property the wrapped definition visits, its well-known constant
		// against its XPath. This must run after realDefinition is assigned, because the visitor
		// reads through it.
		realDefinition.visitMicroblockProperties(new CodedMicroblockDefinitionInstance.MicroblockPropertyVisitor() {
			@Override
			public boolean visitProperty(MicroblockProperty microblockProperty) {
				wellKnownProperties.put(microblockProperty.getWellKnownProperty(),
						microblockProperty.getXPath());
				return true;
			}
		});

		System.out.println("***** To Do *****");
		System.out.println("Need to convert compiling so the CompiledProperty does the real work. Change it to an interface.");
		System.out.println("getPathTranslationProperties() probably isn't needed here. Make sure we handle the simulator " +
				"properly by compiling in a 'special' manner using the CompiledPropertyAssembler.");
	}

	public String getDefinitionName() {
		return realDefinition.getDefinitionName();
	}

	public String getReferenceNamePrefix() {
		return realDefinition.getReferenceNamePrefix();
	}

	public String getHelpID() {
		return realDefinition.getHelpID();
	}

	public boolean isMetaMicroblock() {
		return false;
	}

	public String getMicroblockType() {
		return realDefinition.getMicroblockType();
	}

	public String getDisplayNameResourceKey() {
		return realDefinition.getDisplayNameResourceKey();
	}

	public List<ExternalLink> getExternalLinks() {
		return Collections.emptyList();
	}

	/**
	 * Finds the property by path and returns its default value as a string. It yields null when no
	 * property matches that path.
	 */
	public String getDefaultValue(final Path pathExpressionToProperty) {
		MicroblockProperty property = realDefinition.findMicroblockProperty(pathExpressionToProperty);
		if (property == null) {
			return null;
		} else {
			return property.getDefaultValueAtString(false);
		}
	}

	/**
	 * Yields null when no property matches the path. Otherwise the flag picks the text:
	 * useTildePaths true takes the compiled GQL, false takes the pure GQL. Either text is wrapped
	 * together with the same path the caller passed in.
	 */
	public GQLProperty getGQLProperty(final Path pathExpressionToProperty, final boolean useTildePaths) {
		MicroblockProperty property = realDefinition.findMicroblockProperty(pathExpressionToProperty);
		if (property == null) {
			return null;
		} else {
			String gqlExpression;
			if (useTildePaths) {
				gqlExpression = property.getCompiledGQL();
			} else {
				gqlExpression = property.getPureGQL();
			}
			return new GQLProperty(gqlExpression, pathExpressionToProperty);
		}
	}

	public RestrictionLevel getRestrictionLevel() {
		return realDefinition.getRestrictionLevel();
	}

	public List<EquipmentClassification> getAllowedEquipmentClassifications() {
		return Collections.emptyList();
	}

	public List<EquipmentClassification> getDisallowedEquipmentClassifications() {
		return Collections.emptyList();
	}

	public List<Path> getPotentiallyCustomizedChoices() {
		return realDefinition.getPotentiallyCustomizedChoices();
	}

	public boolean hasPermissionToUse(Foundation.ApplicationContext applicationContext) {
		return realDefinition.hasPermissionToUse(applicationContext);
	}

	public String getDefaultReferenceName() {
		return null;
	}

	/**
	 * Reverse of the path lookups: it resolves a property from its GQL text and returns that
	 * property's XPath, or null when none is found.
	 */
	public Path getPathFromGQL(final String gql) {
		MicroblockProperty property = realDefinition.getMicroblockProperty(gql, false);
		if (property == null) {
			return null;
		} else {
			return property.getXPath();
		}
	}

	/**
	 * Each call builds a new wrapper. The microblock handed to getDefinitionName must be a
	 * CodedMicroblockInstance, or the cast throws ClassCastException before the wrapped definition
	 * is reached.
	 */
	public CompiledDefinition getCompiledDefinition() {
		return new CompiledDefinition() {
			public String getDefinitionName(Microblock microblock, Locale locale, final ValueSetIdentifier valueSetId) {
				return realDefinition.getCompiledDefinition((CodedMicroblockInstance) microblock, locale, valueSetId);
			}
		};
	}

	/**
	 * Same pattern as getCompiledDefinition. A new wrapper is made per call, and the microblock is
	 * cast to CodedMicroblockInstance, so any other Microblock type throws ClassCastException.
	 */
	public XData getXData() {
		return new XData() {
			public String getXData(Microblock microblock, ValueSetIdentifier valueSetId, boolean isMetric) {
				return realDefinition.getXData((CodedMicroblockInstance) microblock, valueSetId, isMetric);
			}
		};
	}

	public List<MetricProperty> getMetricProperties() {
		return Collections.emptyList();
	}

	public MicroblockDefinitionFlags getMicroblockDefinitionFlags() {
		return microblockDefinitionFlags;
	}

	public boolean hasEikonEquivalent() {
		// CodedMicroblocks are never eikon.
		return false;
	}

	public List<Path> getDuplicatedEditorProperties() {
		return Collections.emptyList();
	}

	public DefinitionVersionInfo getDefinitionVersionInfo() {
		return realDefinition.getDefinitionVersionInfo();
	}

	/**
	 * Converts every property the wrapped definition offers into a VisibleProperty. The display
	 * name, the split path and attribute, the editor type and the pure GQL come from the property;
	 * the graphic-related values come from the assistant.
	 */
	public List<VisibleProperty> getVisibleProperties() {
		return realDefinition.convertProperties(new ListUtil.Converter<MicroblockProperty, VisibleProperty>() {
			public VisibleProperty convert(MicroblockProperty microblockProperty) {
				// The match is an exact string comparison with ".reference-name". A property with
				// any other pure GQL text is converted as usual.
				if (microblockProperty.getPureGQL().equals(".reference-name")) {
					// The reference name is not listed as a visible property
					return null;
				}
				// The editor type is worked out from the tag of the last node of the property's
				// XPath, not from any value stored on the property.
				EditorType editorType = getEditorType(microblockProperty.getXPath());
				return new VisibleProperty(microblockProperty.getUniqueDisplayName(),
						microblockProperty.getXPath().getPath(),
						microblockProperty.getXPath().getAttribute(),
						propertiesForGraphicsAssistant.isCommonPropertyForGraphic(microblockProperty),
						editorType, microblockProperty.getPureGQL(),
						propertiesForGraphicsAssistant.getSuggestedViewBuilderControl(microblockProperty));
			}
		});
	}

	/**
	 * Takes the tag of the path's final node and maps it through EditorType.getEditorType. Two
	 * properties whose paths end in the same tag therefore get the same editor type.
	 */
	private EditorType getEditorType(Path pathExpressionToProperty) {
		String propertyTag = PathInstance.getLastNodeTag(pathExpressionToProperty);
		return EditorType.getEditorType(propertyTag);
	}

	/**
	 * Parses the full path string into a Path first, then follows the same last-node-tag route as
	 * the private overload.
	 */
	public EditorType getEditorType(String pathExpressionToProperty) {
		return getEditorType(PathInstance.createPathObjectFromFullPath(pathExpressionToProperty));
	}

	/**
	 * Callers receive null here rather than a copy of any properties.
	 */
	public ImmutableProperty getDeepCopyOfProperties() {
		return null;
	}

	public MicroblockDefinition createMicroblockDefinition(String definitionName,
														   String displayNameResourceKey,
														   Property defaultProperties,
														   List<EditorDefinitionPiece> editorDefinitionComponents,
														   LayoutDefinition layoutDefinition,
														   String menuImageResourceKey,
														   WellKnownProperties wellKnownProperties,
														   XData xData,
														   CompiledDefinition compiledDefinition,
														   List<VisibleProperty> visibleProperties,
														   MicroblockDefinitionFlags flags,
														   List<CompiledProperty> compiledProperties,
														   List<MetricProperty> metricProperties,
														   Rectangle compiledBoundsOffsets,
														   DefinitionVersionInfo versionInfo,
														   boolean hasEquivalentEikonMicroblock,
														   List<GQLProperty> pathTranslationProperties,
														   List<EditOrderField> editOrderFields,
														   List<PropertyAssociation> propertyAssociations,
														   List<Path> duplicatedPropertyPages,
														   String defaultReferenceName,
														   RestrictionLevel restrictionLevel,
														   List<BACnetObject> protocolMappableProperties,
														   ComparableProperties comparableProperties,
														   List<EquipmentClassification> allowedEquipmentClassifications,
														   List<EquipmentClassification> disallowedEquipmentClassifications) {
		return null;
	}

	/**
	 * Returns null, not an empty list, so callers have to check for null before iterating.
	 */
	public List<GQLProperty> getPathTranslationProperties() {
		return null;
	}

	public String getMenuImageResourceKey() {
		return realDefinition.getMenuImageResourceKey();
	}

	public String getPreviewImageResourceKey() {
		return realDefinition.getPreviewImageResourceKey();
	}

	/**
	 * Compares well-known constants by reference (==). The constant passed in must therefore be
	 * the identical object the property holds. It returns null when nothing matches.
	 */
	public Path getNamedPropertyXPath(final WellKnownProperty wellKnownPropertyConstant) {
		MicroblockProperty property = realDefinition.findMicroblockProperty(new ListUtil.Criteria<MicroblockProperty>() {
			public boolean matches(MicroblockProperty item) {
				return item.getWellKnownProperty() == wellKnownPropertyConstant;
			}
		});
		if (property == null) {
			return null;
		} else {
			return property.getXPath();
		}
	}

	/**
	 * Uses the HashMap's keys to drop duplicates; the null values are ignored. For example,
	 * properties carrying constants A, B, A give a two-element list. The list order follows
	 * HashMap iteration, not the order in which the properties were visited.
	 */
	public List getNamedPropertyConstants() {
		final HashMap<WellKnownProperty, Object> namedPropertyConstants = new HashMap<WellKnownProperty, Object>();
		realDefinition.visitMicroblockProperties(new CodedMicroblockDefinitionInstance.MicroblockPropertyVisitor() {
			@Override
			public boolean visitProperty(MicroblockProperty microblockProperty) {
				namedPropertyConstants.put(microblockProperty.getWellKnownProperty(), null);
				return true;
			}
		});

		return new ArrayList<WellKnownProperty>(namedPropertyConstants.keySet());
	}

	public WellKnownProperties getWellKnownProperties() {
		return wellKnownProperties;
	}

	/**
	 * Wraps each property from getEditOrderProperties in a CodedEditOrderField, one field per
	 * property.
	 */
	public List<EditOrderField> getEditOrderFields() {
		return ListUtil.convert(realDefinition.getEditOrderProperties(), new ListUtil.Converter<MicroblockProperty, EditOrderField>() {
			public EditOrderField convert(MicroblockProperty source) {
				return new CodedEditOrderField(source);
			}
		});
	}

	/**
	 * A fresh zero-sized Rectangle is returned each time, so a caller that changes the result does
	 * not affect later callers.
	 */
	public Rectangle getCompiledBoundsOffsets() {
		// For a coded microblock, this is always an empty rectangle.
		return new Rectangle();
	}

	public CompiledProperty getCompiledProperty(String s) {
		return null;
	}

	/**
	 * Has an empty body, so no receptacles are calculated for the microblock.
	 */
	public void calculateReceptacles(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
	}

	public Microblock createMicroblock(ValueSetIdentifier valueSetIdentifier) {
		return null;
	}

	/**
	 * Has an empty body, so nothing is drawn on the graphics context.
	 */
	public void paint(Graphics2D graphics2D, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator, GlyphLord glyphLord, PaintWhat paintWhat) {
	}

	public ImageCache createImageCache(Microblock microblock, ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord, PaintWhat paintWhat) {
		return null;
	}

	/**
	 * Both editor factories, this one and createEditor below, return null, so no editor is
	 * produced through this adapter.
	 */
	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean gotoEditModeOnCommit, UndoList undoLord, LogicBlock logicBlock, EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
		return null;
	}

	public DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
		return null;
	}

	public LayoutDefinition getLayoutDefinition() {
		return null;
	}

	/**
	 * Has an empty body, so the visitor is never called for any property.
	 */
	public void visitProperties(PropertyVisitor propertyVisitor) {
	}

	public ComparableProperties getComparableProperties() {
		return null;
	}

	/**
	 * Returns null, whereas other list getters here, such as getMetricProperties, return an empty
	 * list. Callers must handle both cases.
	 */
	public List<BACnetObject> getProtocolMappableBACnetObjects() {
		return null;
	}

	public List<PropertyAssociation> getPropertyAssociations() {
		return null;
	}

	public void addPropertyAssociations(PropertyAssociation propertyAssociation) {
	}

	/**
	 * Returns null whatever the path and whatever the unregisteredPropertiesAllowed flag.
	 */
	public PropertyInfo getPropertyInfo(Path pathExpressionToProperty, boolean unregisteredPropertiesAllowed) {
		return null;
	}

	public List<CompiledProperty> getCompiledProperties() {
		return null;
	}

	/**
	 * Has an empty body, so the displayed-field visitor is never called.
	 */
	public void visitPropertyDisplayedFields(PropertyDisplayedFieldVisitor propertyVisitor) {

	}

	public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
		return null;
	}

	/**
	 * Both displayed-field editor factories, this one and the single-property variant below,
	 * return null.
	 */
	public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId) {
		return null;
	}

	public DisplayedFieldEditor createSinglePropertyDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, Path relativeXPathOfDesiredProperty, LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, EditorInteraction editorInteraction, Modifiable modifiable, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId, LockedFromUser LockedFromUser, DesignTimeEnabled designTimeEnabled) {
		return null;
	}

	/**
	 * Presents one MicroblockProperty as an edit-order entry. The property's unique display name
	 * serves as the display name key, and the value text is evaluated through the property's
	 * XPath.
	 */
	private class CodedEditOrderField implements EditOrderField {
		private MicroblockProperty microblockProperty;

		private CodedEditOrderField(MicroblockProperty microblockProperty) {
			this.microblockProperty = microblockProperty;
		}

		public String getDisplayNameKey() {
			return microblockProperty.getUniqueDisplayName();
		}

		/**
		 * Evaluates the text afresh on each call, through the caller's evaluator and the given
		 * value set, so the result follows the current values rather than a cached one.
		 */
		public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetId, ChoiceLord choiceLord) {
			return evaluator.evaluateTextValue(microblockProperty.getXPath(), valueSetId);
		}
	}
}
