package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import java.util.ArrayList;
import java.util.List;

public class MicroblockDefinitionEditor implements Evaluator
{

	/**
	 * Common interface for adding a visible property.
	 */
	public interface AddVisiblePropertyInteraction extends SelectAttributeInteraction
	{
		/**
		 * Prompt for an EditorType of the new property.
		 * @return the EditorType of the new property.
		 */
		public EditorType promptForEditorType();
	}
	private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
	private MicroblockShapeDefinitionEditor microblockShapeDefinitionEditor;
	public static interface CreateComparablePropertyInteraction extends SelectAttributeInteraction
	{

		/**
		 * Asks this callback for the key of the new comparable property.
		 * @param availableKeys  the keys offered to the callback
		 * @return the new key.
		 */
		public String getKey(List<String> availableKeys);
	}

	private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
	private int xDataType = 0;
	private SwitchExpression xDataSwitchExpression;
	private String propertyXDataPath;
	private String propertyXDataAttribute;
	private RestrictionLevel restrictionLevel;
	private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<EditorWellKnownProperty>();
	private Property defaultProperties;
	private ErrorLevelInfo restrictionLevelErrorLevel = new ErrorLevelInfo("Restriction Level");
	private static List<String> allComparableProperties = null;



	/**
	 * Adds compiled properties for each conditional receptacle that is marked to be added, and reports
	 * the outcome through the interaction.
	 * @param compiledPropertyInfoList  the conditional receptacle information
	 * @param interaction  receives the result message
	 */
	private void addCompiledPropertyFromConditionalReceptacle(List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList,
			ConditionalReceptaclesCompilerPropertiesInteraction interaction)
	{
		// An empty list is reported separately from "nothing added", so the user can tell no
		// receptacles exist from all of them already being present.
		if (compiledPropertyInfoList.isEmpty())
		{
			interaction.reportMessage("There are no conditional receptacles");
			return;
		}
		int totalAdded = 0;
		for (ConditionalReceptacleCompiledPropertyInfo compiledPropertyInfo : compiledPropertyInfoList)
		{
			if (compiledPropertyInfo.willAdd)
			{
				AlwaysSelectAttributeFromPath attributeInteraction = new AlwaysSelectAttributeFromPath(compiledPropertyInfo.getCompiledValuePropertyPath());
				// The IO flag is compiled out as a reversed bit
				ConditionalReceptacleCompiledPropertyEditorInteraction compiledPropertyInteraction = new ConditionalReceptacleCompiledPropertyEditorInteraction(compiledPropertyInfo.gqlExpressionOfIOProperty);
				EditorCompiledProperty compiledProperty = addCompiledProperty(attributeInteraction, compiledPropertyInteraction,
						compiledPropertyInfo.valueProperty);
				if (compiledProperty != null)
				{
					// Only the first of the two properties, the one built from the IO expression,
					// gets the reversed-bit operation. The option property keeps its default
					// operation.
					compiledProperty.setCompilerOperation(CompiledFormatConstants.REVERSE_BIT_TO_BOOLEAN);
					totalAdded++;
				}
				// The same attribute interaction is reused, so both compiled properties take the
				// attribute of the value property's compiled path. A null result means the add was
				// refused, for example because it already exists. Such results are not counted.
				compiledPropertyInteraction = new ConditionalReceptacleCompiledPropertyEditorInteraction(compiledPropertyInfo.gqlExpressionOfOptionProperty);
				compiledProperty = addCompiledProperty(attributeInteraction, compiledPropertyInteraction,
						compiledPropertyInfo.valueProperty);
				if (compiledProperty != null)
				{
					totalAdded++;
				}
			}
		}
		// totalAdded counts up to two per receptacle marked willAdd. Two marked receptacles with
		// nothing already present report "Added 4 compiler properties."
		if (totalAdded == 0)
		{
			interaction.reportMessage("No compiler properties to add (they might already exist).");
		}
		else
		{
			interaction.reportMessage("Added " + totalAdded + " compiler properties.");
		}
	}

	/**
	 * Recursively collects the properties whose attribute has the sought value.
	 * @param startingProperty  the property to start from (may be null)
	 * @param soughtAttributeName  the attribute to check
	 * @param soughtAttributeValue  the value to match
	 * @param matchingProperties  receives the matching properties
	 */
	private void getAllPropertiesWithAttribute(Property startingProperty, String soughtAttributeName,
			String soughtAttributeValue, List<Property> matchingProperties)
	{
		if (startingProperty == null)
		{
			return;
		}
		String actualAttributeValue = startingProperty.getAttribute(soughtAttributeName);
		// The sought value is the receiver, so properties lacking the attribute (null) never
		// match. soughtAttributeValue must be non-null. Recursion visits the start property before
		// its children, depth first.
		if (soughtAttributeValue.equals(actualAttributeValue))
		{
			matchingProperties.add(startingProperty);
		}
		for (Object child : startingProperty.getChildren())
		{
			Property childProperty = (Property) child;
			getAllPropertiesWithAttribute(childProperty, soughtAttributeName, soughtAttributeValue, matchingProperties);
		}
	}

	/**
	 * Add all properties that are used for displayed fields as user-visible properties.
	 */
	public void createUserVisiblePropertiesFromDisplayedFields()
	{
		processPropertyDisplayedFields(microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces(), new DisplayedFieldProcessor(){

			@Override
			public void process(Path path,String suggestedDispalyNameKey)
			{
				addDisplayedFieldAsUserVisibleProperty(path,suggestedDispalyNameKey);	
			}}, null);
	}

	private void addDisplayedFieldAsUserVisibleProperty(Path path,String displayNameKey)
	{
		if (!shouldVisiblePropertyFromDisplayedField(path))
		{
			return;
		}
		final Property property = getProperty(path.toString());
		if (property == null)
		{
			return;
		}

		EditorVisibleProperty visibleProperty = getVisibleProperty(property);
		// An existing visible property is left as is. Its name is not overwritten by the suggested
		// key.
		if (visibleProperty == null)
		{
			// The interaction answers without prompting. The editor type comes from the property
			// name, and the attribute comes from the displayed field path.
			visibleProperty = addVisibleProperty(new AddVisiblePropertyInteraction(){

				@Override
				public EditorType promptForEditorType()
				{
					return EditorType.getEditorType(property.getName());
				}


				@Override
				public String selectAttribute(String defaultAttribute, List attributes,ImmutableProperty property)
				{
					return path.getAttribute();
				}
			}, property);
			// Renaming happens only when a property was actually created and a key was suggested.
			if (visibleProperty != null && displayNameKey != null)
			{
				visibleProperty.renameProperty(new RenameInteraction(){
					@Override
					public String promptForNewDisplayNameKey(String messageToDisplay,
							String oldDisplayNameKey,
							ResourceDefinitionEditor resourceEditor)
					{
						return displayNameKey;
					}});

			}
		}
	}

	/**
	 * Determines whether a displayed field path should be added as a user-visible property.
	 * @param path  the DisplayedField path
	 * @return  true to add a user-visible property.
	 */
	private boolean shouldVisiblePropertyFromDisplayedField(Path path)
	{
		try
		{
			String lastNodeReferenceName = PathInstance.getLastNodeReferenceName(path);
			// These reference names are never turned into visible properties, whatever the display
			// name state.
			if (lastNodeReferenceName.equals("SHOWPROP_S") || lastNodeReferenceName.equals("SHOWPROP_M") || lastNodeReferenceName.equals("SHOWPROP_L")
					|| lastNodeReferenceName.equals("property-page-text") || lastNodeReferenceName.equals("editpriv"))
			{
				return false;
			}
			EditorWellKnownProperty displayName = getWellKnownProperty(WellKnownPropertyConstants.DISPLAY_NAME);
			if (displayName == null)
			{
				return true;
			}
			List<EditorWellKnownProperty.Property> displayNameProperties = displayName.getProperties();
			if (displayNameProperties.isEmpty())
			{
				return true;
			}
			// Only the first path of the DISPLAY_NAME well-known property is excluded. Later paths
			// still become visible properties.
			if (displayNameProperties.get(0).getPath().equals(path))
			{
				return false;
			}
			return true;
		} catch (Exception e)
		{
			System.out.println("Path: "+path);
			e.printStackTrace();
			return false;
		}
	}

	private static interface DisplayedFieldProcessor
	{
		/**
		 * Processes the path.
		 * @param path  the path to process
		 * @param suggestedDispalyNameKey  the suggested display name key
		 */
		public void process(Path path, String suggestedDispalyNameKey);
	}	
	private class AlwaysSelectAttributeFromPath implements SelectAttributeInteraction
	{

		Path path;
		public AlwaysSelectAttributeFromPath(Path path)
		{
			this.path = path;
		}
		@Override
		public String selectAttribute(String attribute,
				List newAttributeList,
				ImmutableProperty propertySelected)
		{
			return path.getAttribute();	
		}
	}

	private class AlwaysAcceptDefaultCompiledPropertyPrompt implements CompiledPropertyEditorInteraction
	{
		@Override
		public boolean promptUserForInput(CompiledPropertyEditorInteraction.Info info)
		{
			return true;
		}
	}
	private void postProcessCompiledProperty(EditorCompiledProperty editorCompiledProperty)
	{
		// Uniqueness is enforced before the compiler operation is adjusted, so the rename applies
		// whatever the type.
		if (editorCompiledProperty.hasDuplicateReferenceName())
		{
			createUniqueReferenceName(editorCompiledProperty);
		}
		// The last node tag decides the type. Only REAL properties are switched to the two-decimal
		// rounding operation. A null tag skips this.
		String type = PathInstance.getLastNodeTag(editorCompiledProperty.getPath());
		if (type != null && type.equalsIgnoreCase(EditorType.REAL.toString()))
		{
			editorCompiledProperty.editCompilerOperation(new EditorCompiledProperty.CompilerOperationInteraction(){
				@Override
				public CompilerOperation selectNewCompilerOperation(List<CompilerOperation> availableOperations,
						CompilerOperation currentOperation)
				{
					// Real numbers are set up to 2-decimal place rounding
					return CompiledFormatConstants.TWO_DECIMAL_PLACE_OPERATION;
				}});
		}
	}

	/**
	 * Changes the reference name of the CompiledProperty if there's a conflict
	 * @param editorCompiledProperty  the compiled property to rename
	 */
	private void createUniqueReferenceName(EditorCompiledProperty editorCompiledProperty)
	{
		// Appends an increasing number until the reference name is unique:
		if (getCompiledPropertyByReferenceName(editorCompiledProperty.getReferenceName()) == null)
		{
			return;
		}
		// Suffixes start at 2, so the first clash of "flow" becomes "flow2", then "flow3", and so
		// on. The loop ends because each pass tries a new name against a finite list.
		int index = 2;
		String baseName = editorCompiledProperty.getReferenceName();
		String referenceName = null;
		do 
		{
			referenceName = baseName + index;
			index++;
		} while (getCompiledPropertyByReferenceName(referenceName) != null);
		editorCompiledProperty.setReferenceName(referenceName);

	}

	private EditorCompiledProperty getCompiledPropertyByReferenceName(String referenceName)
	{
		for (EditorCompiledProperty editorCompiledProperty : editorCompiledProperties)
		{
			// The match is case-sensitive, unlike the GQL lookup. Every stored reference name must
			// be non-null.
			if (editorCompiledProperty.getReferenceName().equals(referenceName))
				{
					return editorCompiledProperty;
				}
		}
		return null;
	}
	
	private EditorCompiledProperty getCompiledPropertyByGQLExpression(String gqlExpression)
	{
		for (EditorCompiledProperty editorCompiledProperty : editorCompiledProperties)
		{
			// The match ignores case and is called on the argument, so gqlExpression must be
			// non-null. Stored expressions may be null without failing.
			if (gqlExpression.equalsIgnoreCase(editorCompiledProperty.getGqlExpression()))
				{
					return editorCompiledProperty;
					
				}
		}
			return null;
	}


	/**
	 *  returns a list of properties with a given reference-name.
	 * @param referenceName  the reference-name to find
	 * @return A list of properties for the supplied reference-name (could be empty)
	 */
	public List<Property> getAllPropertiesWithReferenceName(String referenceName)
	{
		List<Property> results = new ArrayList<Property>();
		getAllPropertiesWithReferenceName(defaultProperties, referenceName, results);
		return results;
	}
	/**
	 * parent must be non-null. This is why the public entry point requires defaultProperties to be
	 * set. The results are in depth-first, parent-before-child order.
	 */
	private void getAllPropertiesWithReferenceName(Property parent, String referenceName, List<Property> properties)
	{
		String attribute = parent.getAttribute("reference-name");
		if (referenceName.equals(attribute))
		{
			properties.add(parent);
		}
		for (Object child : parent.getChildren())
		{
			Property property = (Property) child;
			getAllPropertiesWithReferenceName(property, referenceName, properties);
		}
	}


	/**
	 * Returns the restriction level of the microblock
	 */
	public RestrictionLevel getRestrictionLevel()
	{
		return restrictionLevel;
	}

	/**
	 * Sets the restriction level for the microblock and validates it.
	 * @param newRestrictionLevel  the restriction level to change to
	 */
	public void setRestrictionLevel(RestrictionLevel newRestrictionLevel)
	{
		// Setting the same level is a no-op. It neither marks the definition modified nor
		// revalidates.
		if (this.restrictionLevel == newRestrictionLevel)
		{
			return;
		}
		this.restrictionLevel = newRestrictionLevel;
		setIsModified();
		validateRestrictionLevel();
	}

	private void validateRestrictionLevel()
	{
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		// Only Undefined is fatal. Every other level clears the error.
		if (this.restrictionLevel == RestrictionLevel.Undefined)
		{
			newErrorLevel = ErrorLevel.FATAL;
		}
		// Listeners are notified only when the error level actually changes. Repeated validation
		// with the same outcome stays silent.
		if (newErrorLevel != restrictionLevelErrorLevel.errorLevel)
		{
			restrictionLevelErrorLevel.errorLevel= newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this,MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
		}
	}

	/**
	 * Determines whether a path can be marked as a read-only property by default, using only the
	 * checks that don't need the complete microblock.
	 * 
	 * @param propertyPath  the property path to test
	 * @return true if the path can be marked as a read-only property.
	 */
	public boolean shouldBeReadOnlyMarkableByDefault(Path propertyPath)
	{
		// false is passed so that only the checks that work without compiled information run.
		return isValidToBeReadOnlyMarkable(propertyPath, false) == null;
	}

	/**
	 * Determines whether a path is valid to be a read-only property. The reason it cannot be marked read-only
	 * is returned. If the reason is null, then the path can be marked as read-only.
	 * @param propertyPath  the property path to test.
	 * @param isMicroblockComplete true if we can test with full microblock information (false if we're not using GQL
	 * 						expression compiled form).
	 * @return null if the path is valid, otherwise a String describing why the path is not valid for a read-only property.
	 */
	public String isValidToBeReadOnlyMarkable(Path propertyPath, boolean isMicroblockComplete)
	{
		Property property = getProperty(propertyPath.toString());
		if (property == null)
		{
			return "Invalid path";
		}

		String fullPathString = propertyPath.toString();
		// A property that already has the is-readonly attribute is refused, whatever its value.
		if (property.getAttribute("is-readonly") != null)
		{
			return "Already has the 'is-readonly' attribute (which is how the read-only properties are implemented)";
		}
		String value = property.getAttribute("design-time-editable-only");
		boolean isDesignTimeEditableOnly = false;
		if (value != null)
		{
			isDesignTimeEditableOnly = Boolean.parseBoolean(value);
		}
		if (isDesignTimeEditableOnly)
		{
			return "The field is marked as design-time-editable-only (design-time-editable-only).";
		}

		// Property Page Text and SHOWPROP_L are exempt
		if 	(("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='property-page-text'].value".equals(fullPathString))
				|| ("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='SHOWPROP_L'].value".equals(fullPathString)))
		{
			return "Property page text and show on property page fields are already read-only.";
		}
		// Edit Privilege is very special
		else if ("DIR[@reference-name='logic-builder']/ENUM[@reference-name='editpriv']".equals(fullPathString))
		{
			return "Edit Privilege is already a design-time only field";
		}

		// A name that is exactly "simulation-value", or that starts with "simulat" or "sim_", is
		// refused. The prefix checks are case-sensitive.
		String referenceName = PathInstance.getLastNodeReferenceName(propertyPath);		
		if ((referenceName.equalsIgnoreCase("simulation-value"))
		  ||(referenceName.startsWith("simulat"))
		  ||(referenceName.startsWith("sim_")))
		{
			return "Simulation values are not really compiled out";
		}
		if (property.getParent() != null)
		{
			String parentReferenceName = property.getParent().getAttribute("reference-name");
			if ("simulation-values".equals(parentReferenceName) || "simulation".equals(parentReferenceName))
			{
				return "Simulation values are not really compiled out";
			}
		}	
		String tag = PathInstance.getLastNodeTag(propertyPath);
		if (tag.equalsIgnoreCase(EditorType.OBJID.toString()))
		{
			return "Object IDs cannot be marked as read-only";
		}

		if (isMicroblockComplete)
		{
			String reason = isValidToBeReadOnlyMarkableAdvanced(property, propertyPath);
			if (reason != null)
			{
				return reason;
			}
		}
		else
		{
			// Can only mark values as read-only
			if (!propertyPath.getAttribute().equals("value"))
			{
				return "Can only mark 'value' attributes as read-only. This uses '"+propertyPath.getAttribute()+"'";
			}
			if ("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='name']".equals(fullPathString))
			{	
				return "Display names are output to a .display-name GQL. Only value attributes can be marked as read-only.";
			}
		}
		return null;
	}

	private String isValidToBeReadOnlyMarkableAdvanced(Property property, Path propertyPath)
	{
		// The advanced check needs the microblock to already have a compiled property for this
		// path and attribute. A null expression means nothing is compiled out, so read-only cannot
		// apply.
		String expression = getExistingGQLExpression(property, propertyPath.getAttribute());
		if (expression == null)
		{
			return "Has no compiled property. Only properties that are compiled out can be marked as read-only (if this is in error, you can add it as a path translation).";
		}
		// A dot in the GQL expression means it names an attribute other than the value. For
		// example, an expression ending in ".display-name" is rejected. Only bare expressions
		// pass.
		if (expression.indexOf('.') != -1)
		{
			return "The GQL expression of read-only properties must only be for 'value' attributes. This GQL expression specifies a different attribute: '"+expression+"'";
		}
		// If this property is used by a conditional receptacle, don't allow it
		List<MicroblockShapeDefinitionEditor.ReceptacleInformation> receptacles = microblockShapeDefinitionEditor.getConditionalReceptaclesUsingProperty(propertyPath);
		if (!receptacles.isEmpty())
		{
			return "The property is used for conditional receptacles. This cannot be marked as read-only.";
		}
		
		// Only two xData modes are checked here. When xDataType is 1, the path behind the switch
		// expression is compared. When it is 4, the path is rebuilt from the stored path string
		// and attribute. Any other value adds no restriction.
		if (xDataType == 1)
		{
			if (propertyPath.equals(xDataSwitchExpression.getPath()))
			{
				return "The property is used for XData. This cannot be marked as read-only.";
			}
		}
		else if (xDataType == 4)
		{
			if (propertyPath.equals(new PathInstance(propertyXDataPath,propertyXDataAttribute)))
			{
				return "The property is used for XData. This cannot be marked as read-only.";
			}
		}

		return null;
	}


	/**
	 * Validates a range of validatable items for duplicates. Each identified
	 * item will have "Has duplicates." appended onto its Error as a Fatal error.
	 * @param validatableList  the items to evaluate.
	 * @return true if there were duplicates found.
	 */
	public static boolean validateForDuplicates(List<? extends Validatable> validatableList)
	{
		boolean foundDuplicates = false;
		for (Validatable validatable : validatableList)
		{
			// hasDuplicates runs for every item, so both members of a duplicated pair get the
			// error. This takes quadratic time in the list size.
			if (hasDuplicates(validatable, validatableList))
			{
				validatable.getError().appendError(ErrorLevel.FATAL,"Has duplicates.");
				foundDuplicates = true;
			}
		}
		return foundDuplicates;
	}

	/**
	 * Determines whether a range of items contains duplicated Validatable items by calling
	 * 'hasDuplicatedValues'.
	 * @param currentObject  the item to search for
	 * @param validatableList  the list of items to match
	 * @return true if a match is found (excluding an identity match to the current object)
	 */
	public static boolean hasDuplicates(Validatable currentObject, List<? extends Validatable> validatableList)
	{
		for (Validatable otherObject : validatableList)
		{
			// Only an identity comparison skips the item itself. An equal but distinct object
			// still counts as a duplicate.
			if (currentObject != otherObject)
			{
				if (currentObject.hasDuplicatedValues(otherObject))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds well-known properties to the comparable properties list.
	 */
	public void addWellKnownPropertiesToComparableProperties()
	{
		boolean madeChanges = false;
		// The shared static key list is built before filtering, since contains() below depends on
		// it.
		buildAllComparablePropertyKeys();
		for (EditorWellKnownProperty wellKnownProperty : editorWellKnownProperties)
		{
			final String name = wellKnownProperty.getConstant().getName();
			// Only well-known properties that can be comparable are considered
			if (!allComparableProperties.contains(name))
			{
				continue;
			}
			// A well-known property with no paths is skipped, so no empty comparable property is
			// created.
			if (wellKnownProperty.getProperties().isEmpty())
			{
				// We don't have the property
				continue;
			}
			EditedComparableProperty comparableProperty = getComparableProperties(name);
			// An existing comparable property is not extended. Paths are added only to a newly
			// created one.
			if (comparableProperty == null)
			{
				comparableProperty = createComparableProperty(new CreateComparablePropertyInteraction(){
					
					@Override
					public String getKey(List<String> availableKeys)
					{
						return name;
					}

					@Override
					public String selectAttribute(String defaultAttribute,List attributes, ImmutableProperty property)
					{
					return null;
					}
					
				}, new ArrayList<ImmutableProperty>());
				madeChanges = true;
				for (EditorWellKnownProperty.Property wellknownProperty : wellKnownProperty.getProperties())
				{
					comparableProperty.addComparableProperty(wellknownProperty.getPath(),wellknownProperty.getDisplayNameKey());
				}
			}
		}
		// One change notification is sent for the whole batch, and only if something was created.
		if (madeChanges)
		{
			notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
		}
	}


	private class ConditionalReceptacleCompiledPropertyEditorInteraction implements CompiledPropertyEditorInteraction{

		private String gqlExpression;

		private ConditionalReceptacleCompiledPropertyEditorInteraction(String gqlExpression)
		{
			this.gqlExpression = gqlExpression;
		}

		@Override
		public boolean promptUserForInput(Info info)
		{
			// The reference name is derived from the expression and then made unique, so repeated
			// adds of similar expressions do not clash.
			String refname = generateReferenceName(gqlExpression);
			info.referenceName = generateUniqueCompiledPropertyReferenceName(refname);
			info.gqlExpression = gqlExpression;
			return true;
		}

	}

	/**
	 * Contains a message for adding compiler properties from conditional Receptacles
	 */
	public static interface ConditionalReceptaclesCompilerPropertiesInteraction
	{
		/** 
		 * Shows a message to the user,
		 * @param message  message to show them with.
		 */
		public void reportMessage(String message);
	}

}
