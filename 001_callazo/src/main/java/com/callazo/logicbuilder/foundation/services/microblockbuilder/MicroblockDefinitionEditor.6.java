package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class MicroblockDefinitionEditor implements Evaluator {

	private MicroblockDefinition definition;
	/**
	 * These flags record that the user has confirmed a section is intentionally empty. They
	 * suppress the missing-section warning, and they raise a warning if the section later gains
	 * entries.
	 */
	private boolean confirmedHasNoCompiledProperties = false;
	private boolean confirmedHasNoUserVisibleProperties = false;
	private boolean confirmedHasNoPathTranslations = false;

	private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
	private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
	private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
	private ReorderableList<EditorPropertyAssociation> editorPropertyAssociations;
	private ReorderableList<EditedComparableProperty> editorComparableProperties;
	private ReorderableList<EditorBACnetObject> editorBACnetObjects;

	/**
	 * The XData type starts at 0, which none of the checks in validateXData handle, so a new
	 * editor starts with no XData error.
	 */
	private int xDataType = 0;
	private SwitchExpression xDataSwitchExpression;
	private String metricXDataValue;
	private String standardXDataValue;
	private String propertyXDataPath;
	private String propertyXDataAttribute;

	private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<EditorWellKnownProperty>();

	private Property defaultProperties;
	private Microblock sampleMicroblock;

	/**
	 * Each section caches its last reported level here, so notifications fire only on a change.
	 * The label passed to each one names the section.
	 */
	private ErrorLevelInfo propertyErrorLevel = new ErrorLevelInfo("Properties");
	private ErrorLevelInfo pathTranslationsErrorLevel = new ErrorLevelInfo("GQL Property Translation");
	private ErrorLevelInfo propertyAssociationsErrorLevel = new ErrorLevelInfo("Property Associations");
	private ErrorLevelInfo pathTranslationsNonExistantErrorLevel = new ErrorLevelInfo("GQL Property Translation Confirmed Empty");
	private ErrorLevelInfo visiblePropertiesErrorLevel = new ErrorLevelInfo("Visible Properties");
	private ErrorLevelInfo visiblePropertiesNonExistentErrorLevel = new ErrorLevelInfo("Visible Properties Confirmed Empty");
	private ErrorLevelInfo wellKnownPropertiesErrorLevel = new ErrorLevelInfo("Well Known Properties");
	private ErrorLevelInfo compiledPropertiesErrorLevel = new ErrorLevelInfo("Compiled Properties");
	private ErrorLevelInfo comparablePropertiesErrorLevel = new ErrorLevelInfo("Comparable Properties");
	private ErrorLevelInfo compiledPropertiesNonExistentErrorLevel = new ErrorLevelInfo("Compiled Properties Confirmed Empty");
	private ErrorLevelInfo xDataErrorLevel = new ErrorLevelInfo("XData");
	private ErrorLevelInfo protocolMappablePropertiesErrorLevel = new ErrorLevelInfo("Protocol Mappable Properties");

	private MicroblockDefinitionEditorService.ValidationOptions validationOptions;

	private ValueSetIdentifier currentValueSetIdentifier;

	/**
	 * The list is reordered first, and the new positions of the moved items are computed
	 * afterwards. This lets the caller reselect them where they now sit. Listeners are told the
	 * structure changed.
	 */
	public int[] moveVisiblePropertiesUp(List objectsToMove) {
		editorVisibleProperties.moveUp(objectsToMove);
		int[] indecies = ListReorderer.getIndices(editorVisibleProperties, objectsToMove);
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
		return indecies;
	}


	public int[] moveVisiblePropertiesDown(List<Object> objectsToMove) {
		editorVisibleProperties.moveDown(objectsToMove);
		int[] indecies = ListReorderer.getIndices(editorVisibleProperties, objectsToMove);
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
		return indecies;
	}

	/**
	 * The parameter shadows the field of the same name. Only the items passed in are changed, and
	 * every element must be an EditorVisibleProperty.
	 */
	public void makeVisiblePropertiesCommon(List editorVisibleProperties, boolean isCommon) {
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
			editorVisibleProperty.setCommon(isCommon);
		}
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE);
	}

	/**
	 * The preview is rendered from the sample microblock, using the value set currently selected
	 * in the editor.
	 */
	public BufferedImage createPreviewImage() {
		ImageCache imageCache = definition.createImageCache(sampleMicroblock, currentValueSetIdentifier, GlyphLordPlus.getInstance(), PaintWhat.PAINT_NORMAL);
		return imageCache.getImage();
	}

	private void validateProperties() {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		// A definition whose default property tree has no children is fatal.
		if (defaultProperties.getChildren().size() == 0)
			newErrorLevel = ErrorLevel.FATAL;

		// The listener is notified only when the level changes. Repeated validation with the same
		// result stays silent.
		if (propertyErrorLevel.errorLevel != newErrorLevel) {
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PROPERTIES_VALIDATION, newErrorLevel);
			propertyErrorLevel.errorLevel = newErrorLevel;
		}
	}

	void validateVisibleProperties() {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		// With no visible properties, the only possible problem is a warning that they are
		// missing. That warning is raised only when the options request it and the user has not
		// confirmed the list is empty.
		if (editorVisibleProperties.size() == 0) {
			if (validationOptions.validateMissingUserVisibleProperties() && !confirmedHasNoUserVisibleProperties) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		} else {
			// If the user confirmed there are none but some exist, the confirmation is stale, so a
			// warning is raised.
			if (confirmedHasNoUserVisibleProperties)
				newNonExistantErrorLevel = ErrorLevel.WARNING;

			// Duplicate flags must be recomputed before each property reports its most severe
			// error, because duplication feeds into that error level.
			resetVisiblePropertiesValidation();
			for (Object editorVisibleProperty1 : editorVisibleProperties) {
				EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
				ErrorLevel thisErrorLevel = editorVisibleProperty.getMostSevereErrorLevel();
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, thisErrorLevel);
			}
		}

		if (visiblePropertiesErrorLevel.errorLevel != newErrorLevel ||
				visiblePropertiesNonExistentErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			visiblePropertiesErrorLevel.errorLevel = newErrorLevel;
			visiblePropertiesNonExistentErrorLevel.errorLevel = newNonExistantErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.VISIBLE_PROPERTIES_VALIDATION, overallErrorLevel);
		}
	}

	void validatePathTranslationProperties() {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		// Unlike visible properties, a missing path translation list warns whenever it has not
		// been confirmed empty, no matter what the options say.
		if (editorPathTranslationProperties.size() == 0) {
			if (!confirmedHasNoPathTranslations) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		} else {
			if (confirmedHasNoPathTranslations)
				newNonExistantErrorLevel = ErrorLevel.WARNING;

			// Duplicate flags are refreshed here because hasDuplicate() below reads them. Any
			// invalid or duplicated translation makes the section fatal.
			resetPathTranslationPropertiesValidation();
			for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
				if (!editorPathTranslationProperty.isValid()) {
					newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
				}
				if (editorPathTranslationProperty.hasDuplicate()) {
					newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
				}
			}
		}

		if (pathTranslationsErrorLevel.errorLevel != newErrorLevel ||
				pathTranslationsNonExistantErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			pathTranslationsErrorLevel.errorLevel = newErrorLevel;
			pathTranslationsNonExistantErrorLevel.errorLevel = newNonExistantErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PATH_TRANSLATIONS_PROPERTIES_VALIDATION, overallErrorLevel);
		}
	}

	void resetPathTranslationPropertiesValidation() {
		for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
			editorPathTranslationProperty.clearDuplicateFlags();
		}
		// This is an O(n^2) pairwise scan. Any two distinct entries with equal path and attribute
		// are both marked as duplicates, and nulls compare equal to nulls.
		for (EditorPathTranslationProperty nextPathTranslationProperty : editorPathTranslationProperties) {
			for (EditorPathTranslationProperty otherPathTranslationProperty : editorPathTranslationProperties) {
				if (otherPathTranslationProperty != nextPathTranslationProperty) {
					boolean equalPaths = areEqual(otherPathTranslationProperty.propertyXPath, nextPathTranslationProperty.propertyXPath)
							&& areEqual(otherPathTranslationProperty.attribute, nextPathTranslationProperty.attribute);
					if (equalPaths) {
						nextPathTranslationProperty.setHasDuplicate();
						otherPathTranslationProperty.setHasDuplicate();
					}
				}
			}
		}
	}

	void validatePropertyAssociations() {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		resetPropertyAssociationsValidation();
		for (EditorPropertyAssociation editorPropertyAssociation : editorPropertyAssociations) {
			if (!editorPropertyAssociation.isValid()) {
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
			}
		}

		if (propertyAssociationsErrorLevel.errorLevel != newErrorLevel ||
				propertyAssociationsErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			propertyAssociationsErrorLevel.errorLevel = overallErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PROPERTY_ASSOCIATIONS_VALIDATION, overallErrorLevel);
		}
	}

	private void resetPropertyAssociationsValidation() {
		for (EditorPropertyAssociation editorPathTranslationProperty : editorPropertyAssociations) {
			editorPathTranslationProperty.clearDuplicateFlags();
		}

		for (EditorPropertyAssociation nextPathTranslationProperty : editorPropertyAssociations) {
			for (EditorPropertyAssociation otherPathTranslationProperty : editorPropertyAssociations) {
				if (otherPathTranslationProperty != nextPathTranslationProperty) {
					boolean equalPaths = areEqual(otherPathTranslationProperty.getPath(), nextPathTranslationProperty.getPath())
							&& areEqual(otherPathTranslationProperty.getAttribute(), nextPathTranslationProperty.getAttribute());
					if (equalPaths) {
						nextPathTranslationProperty.setHasDuplicate();
						otherPathTranslationProperty.setHasDuplicate();
					}
				}
			}
		}
	}

	/**
	 * Every flag is cleared before any pair is compared. Otherwise a flag set for a pair that has
	 * since been fixed would persist. Each pair is visited in both orders, and both members are
	 * marked.
	 */
	private void resetVisiblePropertiesValidation() {
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
			editorVisibleProperty.hasDuplicate = false;
		}
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty visiblePropertyOne = (EditorVisibleProperty) editorVisibleProperty1;
			visiblePropertyOne.validate();

			for (Object editorVisibleProperty : editorVisibleProperties) {
				EditorVisibleProperty visiblePropertyTwo = (EditorVisibleProperty) editorVisibleProperty;
				if (visiblePropertyTwo != visiblePropertyOne) {

					// Two properties are duplicates if any of these hold: same path and attribute,
					// same non-null display name key, or same overriding GQL expression.
					boolean equalPaths = areEqual(visiblePropertyTwo.propertyXPath, visiblePropertyOne.propertyXPath)
								&& areEqual(visiblePropertyTwo.attribute, visiblePropertyOne.attribute);

					boolean equalNames = areEqual(visiblePropertyTwo.displayNameResourceKey, visiblePropertyOne.displayNameResourceKey);

					// The overriding GQL expressions are compared only when the second property
					// has one. Two properties with no override therefore never count as equal on
					// this test.
					boolean equalGQLExpressions = false;
					if (visiblePropertyTwo.getOverriddenGQLExpression() != null) {
						equalGQLExpressions = areEqual(visiblePropertyTwo.getOverriddenGQLExpression(), visiblePropertyOne.getOverriddenGQLExpression());
					}
					if (equalGQLExpressions || equalPaths ||
							(equalNames && visiblePropertyOne.displayNameResourceKey != null)) {
						visiblePropertyOne.hasDuplicate = true;
						visiblePropertyTwo.hasDuplicate = true;
					}
				}
			}
		}
	}

	void resetCompiledPropertiesValidation() {
		for (Object editorCompiledProperty1 : editorCompiledProperties) {
			EditorCompiledProperty editorCompiledProperty = (EditorCompiledProperty) editorCompiledProperty1;
			editorCompiledProperty.clearDuplicateFlags();
		}

		// Each property is validated on its own before it is checked against every entry,
		// including itself. Because of that, checkForDuplicates receives the same instance once
		// per pass.
		for (Object editorCompiledProperty1 : editorCompiledProperties) {
			EditorCompiledProperty editorCompiledProperty = (EditorCompiledProperty) editorCompiledProperty1;

			editorCompiledProperty.validateThisSingly();
			for (Object editorCompiledProperty2 : editorCompiledProperties) {
				EditorCompiledProperty anyCompiledProperty = (EditorCompiledProperty) editorCompiledProperty2;
				editorCompiledProperty.checkForDuplicates(anyCompiledProperty);
			}
		}
	}

	/**
	 * This is a null-tolerant equality check. Two nulls are equal, and null is never equal to a
	 * non-null value. Example: (null, null) gives true, and (null, "a") gives false.
	 */
	public static boolean areEqual(String string1, String string2) {
		if (string1 == null || string2 == null)
			return string2 == string1;

		return string1.equals(string2);
	}

	public static boolean areEqual(Object object1, Object object2) {
		if (object1 == null || object2 == null)
			return object2 == object1;

		return object1.equals(object2);
	}

	void validateWellKnownProperties() {
		if (!validationOptions.validateMissingWellKnownProperties())
			return;

		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		// When checking is enabled, an empty well-known list is fatal, as is any entry that
		// reports an error.
		if (editorWellKnownProperties.size() == 0) {

			newErrorLevel = ErrorLevel.FATAL;

		} else {

			for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
				if (editorWellKnownProperty.hasError()) {
					newErrorLevel = ErrorLevel.FATAL;
				}
			}
		}

		if (wellKnownPropertiesErrorLevel.errorLevel != newErrorLevel) {
			wellKnownPropertiesErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_VALIDATION, newErrorLevel);
		}
	}

	private void validate(List<? extends Validatable> validatables, ErrorLevelInfo errorLevelInfo, MicroblockDefinitionEditorService.ValidationType validationType, boolean cannotBeEmpty, boolean validateForDuplicates) {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		// An empty list is fatal only when cannotBeEmpty is set. Otherwise the result is the most
		// severe level reported by any entry.
		if (validatables.size() == 0 && cannotBeEmpty) {
			newErrorLevel = ErrorLevel.FATAL;
		} else {
			for (Validatable validatable : validatables) {
				Validatable.ErrorInfo errorInfo = validatable.getError();
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, errorInfo.getErrorLevel());
			}

			if (validateForDuplicates) {
				if (validateForDuplicates(validatables)) {
					errorLevelInfo.errorLevel = ErrorLevel.FATAL;
				}
			}
		}

		if (errorLevelInfo.errorLevel != newErrorLevel) {
			errorLevelInfo.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, validationType, newErrorLevel);
		}
	}

	void validateProtocolMappableProperties() {
		if (!validationOptions.validateProtocolMappableProperties())
			return;

		validate(editorBACnetObjects, protocolMappablePropertiesErrorLevel, MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION, false, true);
	}

	void validateComparableProperties() {
		if (!validationOptions.validateComparedProperties())
			return;

		validate(editorComparableProperties, comparablePropertiesErrorLevel, MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION, false, true);
	}

	void validateCompiledProperties() {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		if (editorCompiledProperties.size() == 0) {
			// An empty list warns only when the options ask for missing compiled properties and
			// the user has not confirmed that none are expected.
			if (validationOptions.validateMissingCompiledProperties() && !confirmedHasNoCompiledProperties) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		}
		else {
			// Having compiled properties while the definition is marked as having none contradicts
			// that confirmation, so it is flagged as a warning.
			if (confirmedHasNoCompiledProperties)
				newNonExistantErrorLevel = ErrorLevel.WARNING;
		}

		// This runs even when the list is empty, so that duplicate flags from an earlier pass are
		// cleared before the loop reads hasDuplicates().
		resetCompiledPropertiesValidation();

		for (EditorCompiledProperty compiledProperty : editorCompiledProperties) {
            //is-uploaded and is-downloaded are not reported as invalid
			if(!isIgnoredValue(compiledProperty) &&
               !compiledProperty.isValid()) {
                newErrorLevel = ErrorLevel.FATAL;
            }
			if (compiledProperty.hasDuplicates()) {
				newErrorLevel = ErrorLevel.FATAL;

			}
		}

		// Both the content level and the confirmed-empty level are cached, so a change in either
		// one triggers a notification, and the listener receives the more severe of the two.
		if (compiledPropertiesErrorLevel.errorLevel != newErrorLevel ||
				compiledPropertiesNonExistentErrorLevel.errorLevel != newNonExistantErrorLevel) {
			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			this.compiledPropertiesNonExistentErrorLevel.errorLevel = newNonExistantErrorLevel;
			this.compiledPropertiesErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.COMPILED_PROPERTY_VALIDATION, overallErrorLevel);
		}
	}
    /**
     * Properties whose attribute is "is-uploaded" or "is-downloaded" are never reported as
     * invalid, but they can still fail on duplicates. A null property or a null attribute is
     * treated as not ignored.
     */
    private boolean isIgnoredValue(EditorCompiledProperty compildedProperty){
        boolean isIgnored = false;
        List<String> ignored = new ArrayList<String>();
       ignored.add("is-uploaded");
       ignored.add("is-downloaded");
       if(compildedProperty != null && compildedProperty.getAttribute() != null &&
           ignored.contains(compildedProperty.getAttribute())){
           isIgnored = true;
       }
       return isIgnored;
    }
	/**
	 * xDataType selects which XData fields are checked. Type 1 needs a valid switch path, type 3
	 * needs a non-blank metric value and a non-blank standard value, and type 4 needs a valid
	 * property path and attribute. Any other type always passes.
	 */
	private void validateXData()  {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		// type 1 needs a valid switch path
		if (xDataType == 1) {
			if (!isValidPath(xDataSwitchExpression.getPath())) {
				newErrorLevel =  ErrorLevel.FATAL;
			}
		}
		// type 3 needs both metric and standard values, type 4 a valid property path
		if (xDataType == 3) {
			// The values are trimmed first, so a value containing only whitespace counts as
			// missing. Both fields must be non-null when the type is 3.
			if ("".equals(metricXDataValue.trim()) || "".equals(standardXDataValue.trim()))
				newErrorLevel = ErrorLevel.FATAL;
		} else if (xDataType == 4) {
			if (!isValidPath(new PathInstance(propertyXDataPath, this.propertyXDataAttribute))) {
				newErrorLevel = ErrorLevel.FATAL;
			}
		}

		if (xDataErrorLevel.errorLevel != newErrorLevel) {
			xDataErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.XDATA_PROPERTY_VALIDATION, xDataErrorLevel.errorLevel);
		}
	}
}
