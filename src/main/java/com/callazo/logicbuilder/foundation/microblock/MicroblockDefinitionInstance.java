/*
 * Describes one kind of microblock: its default property tree, editor pieces, layout,
 * compiled-property and GQL translation tables, and assorted metadata, all set through the
 * constructor. createMicroblock builds a MicroblockInstance and then calls calculateReceptacles.
 * That method asks the layout to generate shape information through a MicroblockGeneratorAssistant
 * bound to the new microblock, then refills the microblock's input and output receptacle lists
 * from the result. Most path-based lookups (getDefaultValue, getGQLProperty, getPropertyInfo)
 * resolve a Path against the default tree through getDefaultHierarchy. Displayed-field editors are
 * built from the editor definition pieces, either the whole list or one piece found by recursive
 * search. createMicroblockDefinition builds a sibling definition from new values but carries over
 * some of this instance's lists.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.BasicPropertyOverrides;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Every field is assigned once in the constructor and exposed through a getter; lists are stored
 * exactly as passed, not copied, so the definition shares them with whoever built it.
 */
public class MicroblockDefinitionInstance implements Definition,MicroblockDefinition,BasicPropertyOverrides.PropertyOwner {
	protected String definitionName;	// such as AND, OR, RelayN
	/**
	 * Root of the default property tree; getDefaultHierarchy and getEditorType cast it to
	 * Hierarchy, so the supplied object must implement Hierarchy.
	 */
	protected ImmutableProperty defaultProperties;					// the properties etc.
	protected List<EditorDefinitionPiece> editorDefinitionPieces;	// the editor definition
	protected LayoutDefinition layoutDefinition;					// the layout of this microblock
	protected String menuImageResourceKey;
	protected WellKnownProperties wellKnownProperties;
	protected ComparableProperties comparableProperties;
	protected List<BACnetObject> protocolMappableProperties;
	/**
	 * Searched by getPathFromGQL and getGQLProperty by GQL expression or path, and by
	 * getCompiledProperty by reference name; those loops need it non-null.
	 */
	protected List<CompiledProperty> compiledProperties;
	protected Rectangle compiledBoundsOffsets;
	protected DefinitionVersionInfo definitionVersionInfo;
	protected boolean hasEikonEquivalent;
	protected String displayNameKey;
	protected XData xData;
	protected CompiledDefinition compiledDefinition;
	protected List<VisibleProperty> visibleProperties;
	/**
	 * Explicit GQL-to-path pairs: getGQLProperty checks these before the compiled properties,
	 * while getPathFromGQL checks them after.
	 */
	protected List<GQLProperty> pathTranslations;
	protected List<PropertyAssociation> propertyAssociations;
	protected List<Path> duplicatedEditorProperties;
	protected String defaultReferenceName;
	protected List<EditOrderField> editOrderFields;
	protected List<MetricProperty> metricProperties;
	protected MicroblockDefinitionFlags flags;
	protected RestrictionLevel restrictionLevel;
	protected String microblockType;
	protected List<ExternalLink> externalLinks;
	protected List<EquipmentClassification> allowedEquipmentClassifications;
	protected List<EquipmentClassification> disallowedEquipmentClassifications;
	protected List<Path> potentiallyCustomizedChoices;

	public MicroblockDefinitionInstance(String definitionName, String displayNameKey, String microblockType,
				ImmutableProperty defaultProperties, List<EditorDefinitionPiece> editorDefinitionComponents,
				LayoutDefinition layoutDefinition, String menuImageResourceKey, WellKnownProperties wellKnownProperties,
				ComparableProperties comparableProperties, List<BACnetObject> protocolMappableProperties,
				XData xData, CompiledDefinition compiledDefinition, List<VisibleProperty> visibleProperties,
				MicroblockDefinitionFlags flags,
				List<CompiledProperty> compiledProperties,
				List<MetricProperty> metricProperties, Rectangle compiledBoundsOffsets,
				DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent,
				List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields, List<PropertyAssociation> propertyAssociations,
				List<Path> duplicatedEditorProperties, String defaultReferenceName, RestrictionLevel restrictionLevel,
				List<ExternalLink> externalLinks, List<Path> potentiallyCustomizedChoices,
				List<EquipmentClassification> allowedEquipmentClassifications,
				List<EquipmentClassification> disallowedEquipmentClassifications) {
		this.microblockType = microblockType;
		this.duplicatedEditorProperties = duplicatedEditorProperties;
		this.editOrderFields = editOrderFields;
		this.definitionName = definitionName;
		this.defaultProperties = defaultProperties;
		this.editorDefinitionPieces = editorDefinitionComponents;
		this.layoutDefinition = layoutDefinition;
		this.displayNameKey = displayNameKey;
		this.menuImageResourceKey = menuImageResourceKey;
		this.wellKnownProperties = wellKnownProperties;
		this.comparableProperties = comparableProperties;
		this.protocolMappableProperties = protocolMappableProperties;
		this.xData = xData;
		this.compiledDefinition = compiledDefinition;
		this.visibleProperties = visibleProperties;
		this.flags = flags;
		this.compiledProperties = compiledProperties;
		this.metricProperties = metricProperties;
		this.compiledBoundsOffsets = compiledBoundsOffsets;
		this.definitionVersionInfo = definitionVersionInfo;
		this.hasEikonEquivalent = hasEikonEquivalent;
		this.pathTranslations = pathTranslations;
		this.propertyAssociations = propertyAssociations;
		this.defaultReferenceName = defaultReferenceName;
		this.restrictionLevel = restrictionLevel;
		this.externalLinks = externalLinks;
		this.allowedEquipmentClassifications = allowedEquipmentClassifications;
		this.disallowedEquipmentClassifications = disallowedEquipmentClassifications;
		// Null is normalised to an empty list, so getPotentiallyCustomizedChoices never returns
		// null; every other list is stored as given and may be null.
		if (potentiallyCustomizedChoices == null)
			this.potentiallyCustomizedChoices = Collections.emptyList();
		else
			this.potentiallyCustomizedChoices = potentiallyCustomizedChoices;
	}

	@Override
	public String getMicroblockType() {
		return microblockType;
	}

	public String getDisplayNameResourceKey() {
		return displayNameKey;
	}

	public String getDefinitionName() {
		return definitionName;
	}

	/**
	 * Resolves the node named by the path in the default tree and reads the path's attribute from
	 * it; returns null when the node can't be resolved, including when evaluation threw, and also
	 * when the attribute is absent.
	 */
	public String getDefaultValue(Path path) {
		Hierarchy defaultHierarchy = getDefaultHierarchy(path);
		if (defaultHierarchy == null) {
			return null;
		}
		return defaultHierarchy.getAttribute(path.getAttribute());
	}

	/**
	 * Evaluation errors are printed and swallowed, so callers receive null both for a path that
	 * names no node and for one that failed to parse.
	 */
	public Hierarchy getDefaultHierarchy(Path path) {
		Hierarchy hierarchy = null;
		try {
			hierarchy = ExpressionParser.evaluateToHierarchy((Hierarchy) defaultProperties, path.getPath(), false);
		} catch(Exception e) {
			System.out.println("Error evaluating path: " + path.getPath());
			e.printStackTrace();
		}
		return hierarchy;
	}

	public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
		return editorDefinitionPieces;
	}

	/**
	 * Lookup order decides the result, and the first hit wins. The literal '.display-name' maps to
	 * the well-known display-name path. Compiled properties are then matched case-insensitively,
	 * and path translations after them case-sensitively. Example: 'FOO' finds a compiled entry
	 * written 'foo' but would not find a translation written 'foo'.
	 */
	public Path getPathFromGQL(String gqlExpression) {
		if (".display-name".equals(gqlExpression))
			return getWellKnownProperties().get(WellKnownPropertyConstants.DISPLAY_NAME);
		List<CompiledProperty> compiledProperties = getCompiledProperties();
		for (CompiledProperty compiledProperty : compiledProperties) {
			if (gqlExpression.equalsIgnoreCase(compiledProperty.getGqlExpression())) {
				return compiledProperty.getPath();
			}
		}
		for (GQLProperty gqlProperty : getPathTranslationProperties()) {
			if (gqlProperty.getGqlExpression().equals(gqlExpression)) {
				return gqlProperty.getPath();
			}
		}
		return null;
	}

	/**
	 * Reverse of getPathFromGQL, with the tables in the opposite order: path translations first,
	 * then compiled properties, then a GQL path derived from the node's place in the default tree.
	 * Returns null only when that last fallback can't resolve the node.
	 */
	public GQLProperty getGQLProperty(Path path, boolean useTildePaths) {
		for (GQLProperty gqlProperty : pathTranslations) {
			if (path.equals(gqlProperty.getPath())) {
				return gqlProperty;
			}
		}
		List<CompiledProperty> compiledProperties = getCompiledProperties();
		for (CompiledProperty compiledProperty : compiledProperties) {
			if (path.equals(compiledProperty.getPath())) {
				// A compiled expression starting with '~' is passed over unless useTildePaths is
				// true. Passing over does not end the loop, so a later compiled entry with the
				// same path can still match; if none qualifies, the default-tree fallback below is
				// used.
				if (useTildePaths || !compiledProperty.getGqlExpression().startsWith("~"))
					return new GQLProperty(compiledProperty.getGqlExpression(), compiledProperty.getPath());
			}
		}

		// Not otherwise known, use the default path
		Hierarchy hierarchy = getDefaultHierarchy(path);
		if (hierarchy == null) {
			return null;
		}
		// The visitor walks the node's ancestry to build its GQL path, and getGQLPath adds the
		// path's attribute; the resolved node must be a Property for the cast to succeed.
		GQLPathHeritageVisitor gqlPath = new GQLPathHeritageVisitor();
		((Property)hierarchy).visitHeritage(gqlPath);
		String gqlExpression = gqlPath.getGQLPath(path.getAttribute());
		return new GQLProperty(gqlExpression, path);
	}


	public List<PropertyAssociation> getPropertyAssociations() {
		return propertyAssociations;
	}

	/**
	 * Appends to the list supplied at construction, which must therefore be non-null and mutable;
	 * because the list is shared, the addition is seen by every holder of that list.
	 */
	public void addPropertyAssociations(PropertyAssociation propertyAssociation) {
		propertyAssociations.add(propertyAssociation);
	}

	public List<Path> getDuplicatedEditorProperties() {
		return duplicatedEditorProperties;
	}

	/**
	 * The microblock must be a MicroblockInstance for the cast. Order matters: the layout
	 * generates shape information through an assistant bound to this microblock, and that
	 * assistant may look up, create or remove the microblock's current receptacles while
	 * generating.
	 */
	public void calculateReceptacles(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
		ShapeInformation shapeInformation = layoutDefinition.generate(createGeneratorAssistant(microblock), valueSetIdentifier);
		((MicroblockInstance)microblock).setShapeInformation(shapeInformation);

		// Actually create them (now that we know what they are).
		microblock.getInputReceptacles().clear();
		microblock.getOutputReceptacles().clear();
		microblock.getInputReceptacles().addAll(shapeInformation.getInputReceptacles());
		microblock.getOutputReceptacles().addAll(shapeInformation.getOutputReceptacles());
	}

	/**
	 * Overridable hook: calculateReceptacles uses whatever assistant this returns when generating
	 * the layout.
	 */
	protected GeneratorAssistant createGeneratorAssistant(Microblock microblock) {
		return new MicroblockGeneratorAssistant(microblock);
	}

	public List<GQLProperty> getPathTranslationProperties() {
		return pathTranslations;
	}

	public List<EditOrderField> getEditOrderFields() {
		return editOrderFields;
	}

	public List<MetricProperty> getMetricProperties() {
		return metricProperties;
	}

	/**
	 * Adapter handed to LayoutDefinition.generate. It lets the layout create, find and hide
	 * receptacles on one microblock and evaluate that microblock's text values.
	 */
	protected class MicroblockGeneratorAssistant implements GeneratorAssistant {
		protected Microblock microblock;

		public MicroblockGeneratorAssistant(Microblock microblock) {
			this.microblock = microblock;
		}

		@Override
		public Receptacle instantiateReceptacle(ReceptacleDefinition definition) {
			return new ReceptacleInstance(microblock, definition);
		}

		@Override
		public Receptacle retrieveReceptacle(ReceptacleDefinition definition, boolean isInput) {
			// isInput picks which of the microblock's two lists is searched; the match is made by
			// definition identity in getReceptacle.
			if(isInput)
				return getReceptacle(microblock.getInputReceptacles(), definition);
			else
				return getReceptacle(microblock.getOutputReceptacles(), definition);
		}

		@Override
		public void removeReceptacle(Receptacle receptacle) {
			// The receptacle's own isInput decides which list it leaves; hasBeenHidden is called
			// even if the receptacle was in neither list.
			if (receptacle.isInput())
				microblock.getInputReceptacles().remove(receptacle);
			else
				microblock.getOutputReceptacles().remove(receptacle);
			receptacle.hasBeenHidden();
		}

		@Override
		public String evaluateTextValue(Path p, ValueSetIdentifier vsi) {
			return microblock.evaluateTextValue(p, vsi);
		}

		@Override
		public String getReferenceName() {
			return microblock.getReferenceName();
		}
	}

	/**
	 * Linear search comparing definitions by reference (!=), not equals. It returns the first
	 * receptacle whose definition is that exact object, or null. The loop ends as soon as a match
	 * keeps receptacle non-null, and every element must be a Receptacle for the cast.
	 */
	public static Receptacle getReceptacle(List sourceList, ReceptacleDefinition definition) {
		Receptacle receptacle = null;
        Iterator iterator = sourceList.iterator();
        while (iterator.hasNext() && receptacle == null) {
            receptacle = (Receptacle)iterator.next();
            if (receptacle.getDefinition() != definition)
                receptacle = null;
        }
        return receptacle;
	}

	/**
	 * Receptacles are computed straight after construction, so the returned microblock already has
	 * shape information and receptacle lists for the given value set.
	 */
	public Microblock createMicroblock(ValueSetIdentifier valueSetIdentifier) {
		Microblock microblock = new MicroblockInstance(this, valueSetIdentifier);
		calculateReceptacles(microblock, valueSetIdentifier);
		return microblock;
	}

	@Override
	public void paint(Graphics2D graphics, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator, GlyphLord glyphLord, PaintWhat paintWhat) {
		layoutDefinition.paint(graphics, microblock, microblock.getShapeLayout(), valueSetIdentifier, evaluator, glyphLord, paintWhat);
	}

	@Override
	public ImageCache createImageCache(Microblock microblock, ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord, PaintWhat paintWhat) {
		// The image is sized to the microblock's bounds with its own origin at zero; translating
		// by minus the bounds' corner maps that corner onto pixel (0,0). Example: bounds
		// (40,30,100,50) give a 100x50 image, and drawing at (40,30) lands at (0,0).
		Rectangle bounds = microblock.getBounds();
		ImageCache cache = new ImageCache(0, 0, bounds.width, bounds.height);
		Graphics2D graphics = cache.getGraphics();
		graphics.translate(-bounds.x, -bounds.y);
		// The microblock itself is passed as the Evaluator; the graphics context is disposed once
		// painting ends, and the filled cache is returned.
		paint(graphics, microblock, valueSetIdentifier, microblock, glyphLord, paintWhat);
		graphics.dispose();
		return cache;
	}

	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoLord, LogicBlock target,
			EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier defaultValueSetIdentifier, ResourceDirector resourceDirector,
			GraphicPropertyService.GraphicInfo graphicInfo, Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
		// Each call creates a fresh microblock for the default value set, so every add editor
		// works on its own new instance.
		return new AddMicroblockEditor(serviceDirector,selectAfterAdding,undoLord,target, createMicroblock(defaultValueSetIdentifier),
				interaction, modifiable, defaultValueSetIdentifier, resourceDirector, graphicInfo, rnetMenuOrderContainer,controlProgram);
	}

	/**
	 * Permission depends only on whether the application context supports this definition's
	 * restriction level.
	 */
	public boolean hasPermissionToUse(Foundation.ApplicationContext applicationContext) {
		return applicationContext.supports(restrictionLevel);
	}

	@Override
	public DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord,
		EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
		return null;
	}

	/**
	 * editedThing must be a Microblock for the cast; the editor receives the full list of editor
	 * definition pieces.
	 */
	public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList, Definitionable editedThing,
			UndoList undoLord, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId) {
		return new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, undoLord,
			(Microblock)editedThing, destinationLogicList, valueSetId, getEditorDefinitionPieces());
	}

	public DisplayedFieldEditor createSinglePropertyDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, Path propertyPath,
		LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord,
		EditorInteraction interaction,	Modifiable modifiable, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId,
		LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {
		// Returns null when no piece for the path exists; otherwise the editor is given a
		// one-element list holding just that piece, so it edits only that property.
		PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = getPropertyDisplayedFieldPiece(getEditorDefinitionPieces(), propertyPath);
		if (propertyDisplayedFieldPiece == null)
			return null;
		List<EditorDefinitionPiece> singlePropertyEditorDefinitionPiece = new ArrayList<EditorDefinitionPiece>();
		singlePropertyEditorDefinitionPiece.add(propertyDisplayedFieldPiece);

		return new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, undoLord,
			(Microblock)editedThing, destinationLogicList, valueSetId,
			singlePropertyEditorDefinitionPiece);
	}

	/**
	 * Depth-first search that stops at the first match. A piece whose class is exactly
	 * PropertyDisplayedFieldPiece is compared by property path, and its children are not searched.
	 * Any other piece, including a subclass of PropertyDisplayedFieldPiece, is not compared
	 * itself; only its children are searched.
	 */
	private static PropertyDisplayedFieldPiece getPropertyDisplayedFieldPiece(List editorDefinitionPieces, Path propertyPath) {
		PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = null;
		Iterator iterator = editorDefinitionPieces.iterator();
		while(iterator.hasNext() && propertyDisplayedFieldPiece == null) {
			EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
			if (editorDefinitionPiece.getClass() == PropertyDisplayedFieldPiece.class) {
				propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) editorDefinitionPiece;
				if (!propertyDisplayedFieldPiece.getPropertyPath().equals(propertyPath)) {
					propertyDisplayedFieldPiece = null;
				}
			} else {
				propertyDisplayedFieldPiece = getPropertyDisplayedFieldPiece(editorDefinitionPiece.getChildPieces(), propertyPath);
			}
		}

		return propertyDisplayedFieldPiece;
	}

	public String toString() {
		return definitionName;
	}

	public LayoutDefinition getLayoutDefinition() {
		return layoutDefinition;
	}

	/**
	 * Returns the result of deepCopy on the default tree rather than the tree itself.
	 */
	public ImmutableProperty getDeepCopyOfProperties() {
		return defaultProperties.deepCopy();
	}

	public void visitProperties(PropertyVisitor propertyVisitor) {
		visitProperty(defaultProperties, propertyVisitor);
	}

	/**
	 * Pre-order walk: the visitor's boolean result decides whether this node's children are
	 * visited, so returning false prunes that whole subtree.
	 */
	static void visitProperty(ImmutableProperty immutableProperty, PropertyVisitor propertyVisitor) {
		if (propertyVisitor.visitProperty(immutableProperty)) {
			Iterator iterator = immutableProperty.getChildren().iterator();
			while(iterator.hasNext()) {
				ImmutableProperty immutableChildProperty = (ImmutableProperty) iterator.next();
				visitProperty(immutableChildProperty, propertyVisitor);
			}
		}
	}

	public String getMenuImageResourceKey() {
		return menuImageResourceKey;
	}

	public String getReferenceNamePrefix() {
		return "m";
	}

	/**
	 * Built from the definition name; for example, a definition named AND gives 'AND-preview.png'.
	 */
	public String getPreviewImageResourceKey() {

		return definitionName + "-preview.png";
	}

	/**
	 * Returns null when the definition has no well-known properties, or when the constant has no
	 * mapping.
	 */
	public Path getNamedPropertyXPath(WellKnownProperty wellKnownPropertyConstant) {
		if (wellKnownProperties == null)
			return null;
		return wellKnownProperties.get(wellKnownPropertyConstant);
	}

	/**
	 * With no well-known properties, a shared immutable empty list is returned instead of null.
	 */
	public List getNamedPropertyConstants() {
		if (wellKnownProperties == null)
			return Collections.EMPTY_LIST;
		return wellKnownProperties.getConstants();
	}

	/**
	 * Builds the XPath by walking the property's ancestry, relative to this definition's default
	 * tree.
	 */
	public String getXPath(ImmutableProperty property) {
		XPathPropertyHeritage xPath = new XPathPropertyHeritage(defaultProperties,true);
		property.visitHeritage(xPath);
		return xPath.getXPath();
	}

	/**
	 * Unlike getDefaultHierarchy, this evaluation is not wrapped in a try, so a parse exception
	 * reaches the caller. The editor type comes from the resolved property's name.
	 */
	public EditorType getEditorType(String expressionToProperty) {
		Property property = (Property) ExpressionParser.evaluateToHierarchy((Hierarchy) defaultProperties, expressionToProperty, false);
		if (property == null)
			return null;
		else
			return EditorType.getEditorType(property.getName());
 	}

	public WellKnownProperties getWellKnownProperties() {
		return wellKnownProperties;
	}

	public ComparableProperties getComparableProperties() {
		return comparableProperties;
	}

	public List<BACnetObject> getProtocolMappableBACnetObjects() {
		return protocolMappableProperties;
	}

	public List<VisibleProperty> getVisibleProperties() {
		return visibleProperties;
	}

	public List<CompiledProperty> getCompiledProperties() {
		return compiledProperties;
	}

	/**
	 * Matches by reference name with case-sensitive equals and returns the first match, or null
	 * when none matches.
	 */
	@Override
	public CompiledProperty getCompiledProperty(String name) {
		for (CompiledProperty compiledProperty : compiledProperties)
			if (compiledProperty.getReferenceName().equals(name))
				return compiledProperty;
		return null;
	}

	public Rectangle getCompiledBoundsOffsets() {
		return compiledBoundsOffsets;
	}

	public CompiledDefinition getCompiledDefinition() {
		return compiledDefinition;
	}

	public XData getXData() {
		return xData;
	}

	public DefinitionVersionInfo getDefinitionVersionInfo() {
		return definitionVersionInfo;
	}

	public boolean hasEikonEquivalent() {
		return hasEikonEquivalent;
	}

	public MicroblockDefinitionFlags getMicroblockDefinitionFlags() {
		return flags;
	}

	public RestrictionLevel getRestrictionLevel() {
		return restrictionLevel;
	}

	public List<EquipmentClassification> getAllowedEquipmentClassifications() {
		return allowedEquipmentClassifications;
	}

	public List<EquipmentClassification> getDisallowedEquipmentClassifications() {
		return disallowedEquipmentClassifications;
	}

	/**
	 * Returns null when the node can't be resolved or, unless allowMissingAttribute is set, when
	 * the node lacks the path's attribute; otherwise wraps the node.
	 */
	@Override
	public PropertyInfo getPropertyInfo(Path propertyPath, boolean allowMissingAttribute) {
		Property property = (Property)getDefaultHierarchy(propertyPath);
		if (property == null)
			return null;
		if (!allowMissingAttribute && property.getAttribute(propertyPath.getAttribute()) == null)
			return null;
		return new MicroblockPropertyInfo(property);
	}

	/**
	 * Answers editing questions about one default-tree property by reading that property's
	 * attributes.
	 */
	private class MicroblockPropertyInfo implements PropertyInfo {
		private Property property;

		public MicroblockPropertyInfo(Property property) {
			this.property = property;
		}

		public String getReferenceName(){
			return property.getAttribute("reference-name");
		}

		@Override
		public Choices getChoices() {
			return property.getChoices();
		}

		@Override
		public DisplayedFieldRule getDisplayedFieldRule() {
			return property.getDisplayedFieldRule();
		}

		@Override
		public boolean requiresUpdateUponChange() {
			// Only the exact string 'true' counts; a missing attribute or any other value, such as
			// 'TRUE', yields false.
			String requiresUpdate = property.getAttribute("requires-update");
			return "true".equals(requiresUpdate);
		}

		@Override
		public boolean requiresValidationAfterChange() {
			// Same rule as requiresUpdateUponChange: only the exact string 'true' turns this on.
			String requiresValidation = property.getAttribute("control-program-validation-required-if-modified");
			return "true".equals(requiresValidation);
		}

		@Override
		public EditorType getEditorType() {
			// A 'real-editor-type' attribute, when present, overrides the editor type implied by
			// the property's name.
			String editorTypeName = property.getAttribute("real-editor-type");
			if (editorTypeName == null)
				editorTypeName = property.getName();
			EditorType editorType = EditorType.getEditorType(editorTypeName);
			return editorType;
		}
	}

	public String getHelpID() {
		return definitionName;
	}

	public String getDefaultReferenceName() {
		return defaultReferenceName;
	}

	/**
	 * Builds a new definition from the given values, but microblockType,
	 * duplicatedEditorProperties, externalLinks and potentiallyCustomizedChoices are taken from
	 * this instance. Those lists are shared with the new definition, not copied.
	 */
	public MicroblockDefinition createMicroblockDefinition(String definitionName,
		String displayNameResourceKey, Property defaultProperties,
		List<EditorDefinitionPiece> editorDefinitionComponents, LayoutDefinition layoutDefinition,
		String menuImageResourceKey, WellKnownProperties wellKnownProperties,
		XData xData, CompiledDefinition compiledDefinition,
		List<VisibleProperty> visibleProperties,
		MicroblockDefinitionFlags flags,
		List<CompiledProperty> compiledProperties,
		List<MetricProperty> metricProperties,
		Rectangle compiledBoundsOffsets, DefinitionVersionInfo version,
		boolean hasEikonVersion, List<GQLProperty> pathTranslations,
		List<EditOrderField> editOrderFields,
		List<PropertyAssociation> propertyAssociations,
		List<Path> duplicatedEditorProperties, String defaultReferenceName,
		RestrictionLevel restrictionLevel,
		List<BACnetObject> protocolMappableProperties,
		ComparableProperties comparableProperties,
		List<EquipmentClassification> allowedEquipmentClassifications,
		List<EquipmentClassification> disallowedEquipmentClassifications) {
		return new MicroblockDefinitionInstance(definitionName,
			displayNameResourceKey,
			microblockType,
			defaultProperties,
			editorDefinitionComponents,
			layoutDefinition,
			menuImageResourceKey,
			wellKnownProperties,
			comparableProperties,
			protocolMappableProperties,
			xData,
			compiledDefinition,
			visibleProperties,
			flags,
			compiledProperties,
			metricProperties,
			compiledBoundsOffsets,
			version,
			hasEikonVersion,
			pathTranslations,
			editOrderFields,
			propertyAssociations,
			this.duplicatedEditorProperties,
			defaultReferenceName,
			restrictionLevel,
			this.externalLinks,
			this.potentiallyCustomizedChoices,
			allowedEquipmentClassifications,
			disallowedEquipmentClassifications);
	}

	public void visitPropertyDisplayedFields(PropertyDisplayedFieldVisitor propertyVisitor) {
		visitPropertyDisplayedFields(editorDefinitionPieces, propertyVisitor);
	}

	/**
	 * Visits every piece implementing PropertyDisplayedFieldPieceInterface in depth-first
	 * pre-order. Unlike getPropertyDisplayedFieldPiece, this matches subclasses too and always
	 * descends into a matching piece's children.
	 */
	private void visitPropertyDisplayedFields(List<EditorDefinitionPiece> pieces, PropertyDisplayedFieldVisitor propertyVisitor) {
		Iterator<EditorDefinitionPiece> iterator = pieces.iterator();
		while (iterator.hasNext()) {
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			if (editorDefinitionPiece instanceof PropertyDisplayedFieldPieceInterface) {
				PropertyDisplayedFieldPieceInterface propertyDisplayedFieldPiece = (PropertyDisplayedFieldPieceInterface) editorDefinitionPiece;
				propertyVisitor.visitProperty(propertyDisplayedFieldPiece);
			}
			visitPropertyDisplayedFields(editorDefinitionPiece.getChildPieces(), propertyVisitor);
		}
	}

	/**
	 * Always false here; a subclass can override it to report a meta microblock.
	 */
	@Override
	public boolean isMetaMicroblock() {
		return false;
	}

	public List<ExternalLink> getExternalLinks() {
		return externalLinks;
	}

	/**
	 * Never null, because the constructor replaces a null argument with an empty list; that empty
	 * list is immutable.
	 */
	@Override
	public List<Path> getPotentiallyCustomizedChoices() {
		return potentiallyCustomizedChoices;
	}

}
