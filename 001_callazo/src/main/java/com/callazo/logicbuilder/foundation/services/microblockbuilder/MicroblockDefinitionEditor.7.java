package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionLinkProcessor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.resources.TextResource;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class MicroblockDefinitionEditor implements Evaluator {

    /**
     * Interface to perform save-specific logic
     */
    public interface SaveInteraction {
        /**
         * true if success!
         */
        boolean saveDefinition(MicroblockDefinition definition);
    }

    /**
     * The underlying MicroblockDefinition
     */
    private MicroblockDefinition definition;
    /**
     * The librarian used to load and store definitions
     */
    private Librarian librarian;
    /**
     * The language info for the definition
     */
    private LanguageInfo languageInfo;
    /**
     * Resource editor on the definition's resources
     */
    private ResourceDefinitionEditor resourceEditor;
    /**
     * The object that deals with edits to the displayed fields
     */
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;

    /**
     * The list of visible properties this editor is editing
     */
    private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
    /**
     * The list of compiled properties this editor is editing
     */
    private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
    /**
     * The definition's name
     */
    private String definitionName;
    /**
     * The key for the display name for the definition
     */
    private String displayNameResourceKey;
    /**
     * The key for the icon that is associated with the definition
     */
    private String menuImageResourceKey;

    /**
     * The type of compiled definition for this editor
     */
    private CompiledDefinitionType compiledDefinitionType;
    /**
     * The conditional switch expression that will determine the compiled definition for this microblock
     */
    private SwitchExpression compiledDefinitionSwitchExpression;

    /**
     * The properties that have default property values
     */
    private Property defaultProperties;

    /**
     * The microblock that is used for evaluating path values
     */
    private Microblock sampleMicroblock;

    /**
     * Holds the error level information for the preview image resource key
     */
    private ErrorLevelInfo previewImageResourceKeyErrorLevel = new ErrorLevelInfo("Preview Image Resource Key");
    /**
     * Holds the error level information for the menu image resource key
     */
    private ErrorLevelInfo menuImageResourceKeyErrorLevel = new ErrorLevelInfo("Menu Image Resource Key");
    /**
     * Holds the error level information for the display name resource key
     */
    private ErrorLevelInfo displayNameResourceKeyErrorLevel = new ErrorLevelInfo("Display Name Resource Key");
    /**
     * Holds the error level information for the definition name
     */
    private ErrorLevelInfo definitionNameErrorLevel = new ErrorLevelInfo("Definition Name");
    /**
     * Holds the error level information for the conditional compiled definition configuration
     */
    private ErrorLevelInfo conditionalCompiledDefinitionErrorLevel = new ErrorLevelInfo("Conditional Definition");
    /**
     * Holds the error level information for the editor definition
     */
    private ErrorLevelInfo editorDefinitionErrorLevel = new ErrorLevelInfo("Editor Definition");
    /**
     * Holds the error level for help ID validation
     */
    private ErrorLevelInfo helpIDErrorLevel = new ErrorLevelInfo("Help");
    /**
     * Holds the validation options
     */
    private MicroblockDefinitionEditorService.ValidationOptions validationOptions;

    /**
     * null if no value set used
     */
    private ValueSetIdentifier currentValueSetIdentifier;

    private void validateConditionalCompiledDefinition() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // Only the conditional type is checked. For any other type the level resets to NONE, which
        // clears an earlier FATAL.
        if (compiledDefinitionType == CompiledDefinitionType.Conditional) {
            if (!isValidPath(compiledDefinitionSwitchExpression.getPath()))
                newErrorLevel = ErrorLevel.FATAL;
        }
        // Listeners are notified only on a change of level, so repeated validation does not flood
        // them.
        if (conditionalCompiledDefinitionErrorLevel.errorLevel != newErrorLevel) {
            conditionalCompiledDefinitionErrorLevel.errorLevel = newErrorLevel;
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.COMPILED_DEFINITION_VALIDATION,
                    conditionalCompiledDefinitionErrorLevel.errorLevel);
        }
    }

    void validateEditorDefinition() {
        ErrorLevel newErrorLevel = microblockDefinitionDisplayedFieldEditor.validateEditorDefinition();
        // This returns early when the level is unchanged, so no event fires for a revalidation
        // that changes nothing.
        if (editorDefinitionErrorLevel.errorLevel == newErrorLevel) return;
        editorDefinitionErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this,
                MicroblockDefinitionEditorService.PROPERTY_EDITOR_VALIDATION, editorDefinitionErrorLevel.errorLevel);
    }

    /**
     * Validates all help IDs in the microblock definition, if help ID validation is enabled
     */
    void validateEditorHelp() {
        // When help validation is disabled, the stored level is kept rather than reset.
        if (!validationOptions.validateHelpIDs()) return;
        ErrorLevel newErrorLevel = microblockDefinitionDisplayedFieldEditor.validateHelpIDs();
        if (newErrorLevel == helpIDErrorLevel.errorLevel) return;
        helpIDErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this,
                MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_VALIDATION, helpIDErrorLevel.errorLevel);
    }

    /**
     * Checks the specified path to make sure it exists
     *
     * @param path
     * @return true if valid
     */
    boolean isValidPath(Path path) {
        // The path is resolved against the default properties, not the sample microblock. A path
        // counts as valid only if both the property and the attribute exist.
        Property property = (Property) ExpressionParser.evaluateToHierarchy(defaultProperties, path.getPath(), false);
        if (property == null) return false;
        return property.getAttribute(path.getAttribute()) != null;
    }

    /**
     * Evaluates the path to its text value
     *
     * @param path
     * @return the text value of the path evaluated
     */
    public String evaluateTextValue(Path path) {
        return sampleMicroblock.evaluateTextValue(path, currentValueSetIdentifier);
    }

    /**
     * Gets the reference name of the sample microblock
     */
    @Override
    public String getReferenceName() {
        return sampleMicroblock.getReferenceName();
    }

    public String getXPath(ImmutableProperty property) {
        XPathPropertyHeritage xPath = new XPathPropertyHeritage(defaultProperties, false);
        property.visitHeritage(xPath);
        return xPath.getXPath();
    }

    /**
     * Gets the xpath expression to a property together with the specified attribute.
     *
     * @param property  the property to get the xpath for
     * @param attribute the name of the attribute
     * @return a Path object with the path to the property and the attribute
     */
    public Path getXPath(ImmutableProperty property, String attribute) {
        XPathPropertyHeritage xPath = new XPathPropertyHeritage(defaultProperties, false);
        property.visitHeritage(xPath);
        String path = xPath.getXPath();
        return new PathInstance(path, attribute);
    }

    /**
     * Validates the preview image resource key and notifies listeners if its error level changed
     */
    private void validatePreviewImageResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // A missing image is only a warning. All the general checks share one GENERAL_VALIDATION
        // channel.
        if (languageInfo.getImage(getPreviewImageResourceKey()) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == previewImageResourceKeyErrorLevel.errorLevel) return;
        previewImageResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the menu image resource key and notifies listeners if its error level changed
     */
    private void validateMenuImageResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        if (languageInfo.getImageIcon(menuImageResourceKey) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == menuImageResourceKeyErrorLevel.errorLevel) return;
        menuImageResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the display name resource key and notifies listeners if its error level changed
     */
    private void validateDisplayNameResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        if (languageInfo.getText(displayNameResourceKey) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == displayNameResourceKeyErrorLevel.errorLevel) return;
        displayNameResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the definition name and notifies listeners if its error level changed
     */
    private void validateDefinitionName() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // Null or all-whitespace names are fatal. Otherwise every character must be a letter, a
        // digit, '$', '_' or '-'.
        if (definitionName == null || definitionName.trim().equals(""))
            newErrorLevel = ErrorLevel.FATAL;
        else {
            // The loop stops at the first bad character, because the level can only become FATAL.
            for (int i = 0; i < definitionName.length() && newErrorLevel == ErrorLevel.NONE; i++) {
                char c = definitionName.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '$' && c != '_' && c != '-')
                    newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
            }
        }
        if (newErrorLevel == definitionNameErrorLevel.errorLevel) return;
        definitionNameErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);

    }

    /**
     * Evaluates the path to check whether it produces a value
     *
     * @param path
     * @return the error level associated with the evaluation
     */
    ErrorLevel evaluateExpressionForErrors(Path path) {
        String value = evaluateTextValue(path);
        // An empty string still counts as a value. Only null is fatal.
        if (value == null) return ErrorLevel.FATAL;
        return ErrorLevel.NONE;
    }

    /**
     * Adds a new compiled property to this microblock definition.  As part of the initialization of the new
     * CompiledProperty the user will be prompted to enter a compiled expression.
     * The resulting compiled property will be returned (or null if the user cancelled this operation).
     *
     * @param attributeInteraction the interaction used to select the attribute
     * @param gqlInteraction       the interaction used to configure the interface and gql expression for the property
     * @param property             the property to select an attribute on
     * @return the new compiled property created
     */
    public EditorCompiledProperty addCompiledProperty(SelectAttributeInteraction attributeInteraction,
                                                      CompiledPropertyEditorInteraction gqlInteraction,
                                                      ImmutableProperty property) {
        // Prompt for the attribute desired for the compiled property
        String attribute = promptForAttribute(attributeInteraction, "value", property);
        // A null attribute means there was no property, no attributes, or the user cancelled, and
        // nothing is added.
        if (attribute == null) return null;

        // Create the initialization values for the compiled property XPath, attribute, and gql expression
        String propertyXPath = getXPath(property);
        // This cast assumes the property passed in is a Property.
        String suggestedGqlExpression = getSuggestedGQLExpression((Property) property, attribute);
        String suggestedReferenceName = getSuggestedCompiledPropertyReferenceName(property, propertyXPath, attribute);
        CompiledPropertyEditorInteraction.Info info = new CompiledPropertyEditorInteraction.Info(suggestedGqlExpression, suggestedReferenceName);
        if (!gqlInteraction.promptUserForInput(info))
            return null;

        // At this point, we are done prompting the user and can create/add the compiled property
        EditorCompiledProperty compiledProperty =
                new EditorCompiledProperty(this,
                        info.referenceName,
                        propertyXPath,
                        attribute,
                        info.gqlExpression,
                        CompiledFormatConstants.NULL_OPERATION,
                        LogicBuilderVersion.CURRENT_COMPILE_VERSION);

        editorCompiledProperties.add(compiledProperty);

        setIsModified();
        // The new property is validated and announced only after it is in the list, so the checks
        // see it.
        validateCompiledProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
        return compiledProperty;
    }

    /**
     * Determines what the next reference name should be for the editor compiled property referencing the path and
     * attribute of the specified property.
     *
     * @param property  the property referencing
     * @param xPath     the xpath to the property
     * @param attribute the current attribute selected
     * @return the unique reference name for the new compiled property
     */
    private String getSuggestedCompiledPropertyReferenceName(ImmutableProperty property, String xPath, String attribute) {
        String suggestedReferenceNameBase = null;
        // For "value" the property's own reference name is used as is. For other attributes it
        // becomes "refname_attribute". When the property has no reference name, the attribute name
        // is the base.
        if (attribute.equals("value"))
            suggestedReferenceNameBase = property.getAttribute("reference-name");
        else {
            String propertyReferenceName = property.getAttribute("reference-name");
            if (propertyReferenceName != null)
                suggestedReferenceNameBase = propertyReferenceName + "_" + attribute;
        }
        if (suggestedReferenceNameBase == null)
            suggestedReferenceNameBase = attribute;

        suggestedReferenceNameBase = generateReferenceName(suggestedReferenceNameBase);
        return generateUniqueCompiledPropertyReferenceName(suggestedReferenceNameBase);
    }

    /**
     * generates a reference name based on the specified base string given
     *
     * @param baseString
     * @return the field name based on the base string specified
     */
    public String generateReferenceName(String baseString) {
        StringBuilder builder = new StringBuilder();
        // Every non letter or digit character becomes '_'. For example, "Zone Temp-1" gives
        // "Zone_Temp_1".
        for (int i = 0; i < baseString.length(); i++) {
            char c = baseString.charAt(i);
            if (Character.isLetterOrDigit(c))
                builder.append(c);
            else
                builder.append('_');
        }
        // An empty input falls back to "reference_name".
        if (builder.length() == 0)
            return "reference_name";
        else {
            char firstCharacter = builder.charAt(0);
            // A leading digit gets '_' prepended, so "2nd" gives "_2nd".
            if (Character.isDigit(firstCharacter))
                builder.insert(0, '_');
        }
        // limit the reference name to 37 characters
        if (builder.length() > 37)
            builder.delete(37, builder.length());
        return builder.toString();
    }

    /**
     * Generates a unique reference name that isnt currently in use
     *
     * @param suggestedReferenceNameBase the base string that the unique name is derived from
     * @return the unique reference name
     */
    private String generateUniqueCompiledPropertyReferenceName(String suggestedReferenceNameBase) {
        String suggestedReferenceName = suggestedReferenceNameBase;
        // The counter starts at 2, so the first clash of "temp" gives "temp2", then "temp3", until
        // no compiled property has that reference name. The suffix is appended after the 37
        // character limit, so the result can exceed 37 characters.
        for (int i = 2; getCompiledPropertyByReferenceName(suggestedReferenceName) != null; i++)
            suggestedReferenceName = suggestedReferenceNameBase + i;
        return suggestedReferenceName;
    }

    /**
     * @param propertyPath the path to the property
     * @return the property at the specified path
     */
    public Property getProperty(String propertyPath) {
        return (Property) ExpressionParser.evaluateToHierarchy(defaultProperties, propertyPath, false);
    }

    /**
     * Prompts the user for the compiled property attribute value to use for the the specified property
     *
     * @param interaction     the object used to interact with the user
     * @param defaultAttribute the property attribute to use as the default
     * @param property        the property user's choice is restricted to one of the property attributes
     * @return the user selected attribute
     */
    String promptForAttribute(SelectAttributeInteraction interaction, String defaultAttribute, ImmutableProperty property) {
        if (property == null) return null;
        List attributeNames = property.getAttributeNames();
        // A property with no attributes cannot be chosen, so this returns null without prompting.
        if (attributeNames.size() == 0) return null;
        String attributeInitialValue = defaultAttribute;
        boolean validAttributeFound = false;
        for (Iterator iterator = attributeNames.iterator(); iterator.hasNext() && !validAttributeFound; ) {
            String attribute = (String) iterator.next();
            // The default is matched ignoring case, but the property's own spelling is kept. When
            // there is no match, the first attribute is the initial choice.
            if (attribute.equalsIgnoreCase(attributeInitialValue)) {
                attributeInitialValue = attribute;
                validAttributeFound = true;
            }
        }
        if (!validAttributeFound)
            attributeInitialValue = (String) attributeNames.get(0);
        return interaction.selectAttribute(attributeInitialValue, property.getAttributeNames(), property);
    }

    /**
     * @param propertyXPath the xpath to the property
     * @param attribute     the attribute of the property
     * @return the compiled property that matches the specified property path and attribute, ignoring case
     */
    private EditorCompiledProperty getCompiledProperty(String propertyXPath, String attribute) {
        EditorCompiledProperty compiledProperty = null;
        for (Iterator iterator = editorCompiledProperties.iterator(); iterator.hasNext()
                && compiledProperty == null; ) {
            compiledProperty = (EditorCompiledProperty) iterator.next();
            // Both the path and the attribute are compared ignoring case, and the first match
            // wins.
            if (!compiledProperty.getPropertyXPath().equalsIgnoreCase(propertyXPath) ||
                    !compiledProperty.getAttribute().equalsIgnoreCase(attribute))
                compiledProperty = null;
        }
        return compiledProperty;
    }

    /**
     * Removes the specified compiled property from the definition
     *
     * @param compiledProperty ths compiledproperty to remove
     */
    public void removeCompiledProperty(EditorCompiledProperty compiledProperty) {

        // Removing a property that is not in the list still marks the editor modified and notifies
        // listeners.
        editorCompiledProperties.remove(compiledProperty);

        setIsModified();
        validateCompiledProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Gets the display name info for the reference.
     *
     * @param referenceName
     * @return return the resource key, display name and resolved state of the resource
     */
    ResourceAssociation getDisplayNameInfo(String referenceName) {
        // get last resource used
        TextResource resource = resourceEditor.getLastResourceUsed(referenceName);
        // The lookup order is: last resource used, then the stored association, then the closest
        // match. Only the final fallback is unresolved and has a null key.
        if (resource != null)
            return new ResourceAssociation(resource.getText(), resource.getKey(), true);
        // get last resource association
        ResourceAssociation association = resourceEditor.getResourceAssociation(referenceName);
        if (association != null)
            return association;
        // get closest resource match
        resource = resourceEditor.getClosestMatch(referenceName);
        if (resource != null)
            return new ResourceAssociation(resource.getText(), resource.getKey(), true);
        // no resource found; use the reference name itself, unresolved
        return new ResourceAssociation(referenceName, null, false);
    }

    public void sortVisibleProperties() {
        // sort the visible properties by the display name in alphabetical order
        Collections.sort(editorVisibleProperties, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                EditorVisibleProperty visibleProperty1 = (EditorVisibleProperty) o1;
                EditorVisibleProperty visibleProperty2 = (EditorVisibleProperty) o2;
                String resourceKey1 = visibleProperty1.getDisplayNameResourceKey();
                String resourceKey2 = visibleProperty2.getDisplayNameResourceKey();
                // The order uses the resolved display text, not the keys. Properties without text
                // sort last, and the case sensitive compareTo puts uppercase before lowercase.
                String text1 = languageInfo.getText(resourceKey1);
                String text2 = languageInfo.getText(resourceKey2);
                if (text1 == null && text2 == null) return 0;
                if (text1 == null) return 1;
                if (text2 == null) return -1;
                return text1.compareTo(text2);
            }
        });
        // The editor is marked modified even if the order did not change.
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    /**
     * @param expresion
     * @return the valid portion of the specified expression
     */
    public String getValidExpressionPortion(String expresion) {
        // Only the first dot splits path from attribute, so "a/b.x.y" gives the path "a/b" and the
        // attribute "x.y". With no dot the attribute is empty.
        int indexOfDot = expresion.indexOf('.');
        Path path;
        if (indexOfDot == -1)
            path = new PathInstance(expresion, "");
        else
            path = new PathInstance(expresion.substring(0, indexOfDot), expresion.substring(indexOfDot + 1));
        return getValidExpressionPortion(path);
    }

    /**
     * @param path the specified path
     * @return the path portion of the specified path that evaluates to a hierarchy
     */
    public String getValidExpressionPortion(Path path) {
        int currentChar = 0;
        boolean keepTrying = true;
        String expression = path.getPath();
        String validPortion = null;
        Hierarchy hierarchy;
        // step through each part of the path to see which portion of the path is valid
        do {
            // Each pass cuts the path at the next "/", so for "a/b/c" the candidates are "a",
            // "a/b" and "a/b/c". The loop stops at the first one that does not resolve.
            currentChar = expression.indexOf("/", currentChar);
            String subExpression;
            if (currentChar == -1) {
                subExpression = expression;
                keepTrying = false;
            } else {
                subExpression = expression.substring(0, currentChar);
                currentChar++;
            }
            try {
                // Parse errors count as an unresolved portion rather than being thrown, so a half
                // typed expression still yields its longest valid prefix.
                hierarchy = ExpressionParser.evaluateToHierarchy(defaultProperties, subExpression, false);
            } catch (Exception e) {
                hierarchy = null;
            }
            if (hierarchy != null)
                validPortion = subExpression;
            else
                keepTrying = false;
        } while (keepTrying && !expression.equals(validPortion));
        // The ".attribute" suffix is added only when the whole path resolved and the attribute
        // exists on the final hierarchy. If even the first segment fails, null is returned.
        if (expression.equals(validPortion) && hierarchy != null && (hierarchy.getAttribute(path.getAttribute()) != null))
            validPortion += "." + path.getAttribute();
        return validPortion;
    }

    /**
     * Replaces paths in XML of definition
     *
     * @param oldPathPrefix the old prefix to replace (and shouldnt be in the new definition)
     * @param newPathPrefix the new prefix path to replace the old path prefix with
     */
    public void replacePathPrefix(String oldPathPrefix, String newPathPrefix) {
        // Save the definition to a temporary location
        // create temp definition
        try {
            // The editor is marked modified before saving, so the temporary save writes out the
            // current in-memory edits.
            setIsModified();
            // The temp file is created next to the working definition file, so the reload resolves
            // relative links the same way.
            File tempFile = File.createTempFile("temp-", definitionName,
                    MicroblockDefinitionEditorService.getWorkingDefinitionFile(definition).getParentFile());
            // This save interaction accepts without any prompt, since the temporary file is only
            // an intermediate copy.
            saveInternal(tempFile, new SaveInteraction() {
                @Override
                public boolean saveDefinition(MicroblockDefinition definition) {
                    return true;
                }
            });
            // process this temp definition and replace path prefixes
            replaceLinkPathsInDefinition(tempFile, tempFile, tempFile.getParentFile(), oldPathPrefix, newPathPrefix);
            // load the modified definition in place of the current one
            MicroblockDefinitionEditorService.overrideMicroblockDefinition(tempFile, librarian, languageInfo);
            // fetch the reloaded definition from the librarian
            definition = (MicroblockDefinitionInstance) librarian.getDefinition(definitionName);
            // clear decorator validation and receptacle validation
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.DECORATOR_VALIDATION, ErrorLevel.NONE);
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION, ErrorLevel.NONE);
            // re-initialize definition
            initialize();
            setIsModified();
            // broadcast changes
            notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.MASSIVE_CHANGE);
            // force validation and delete the temp definition
            forceValidation();
            // The temp file is deleted only when every step succeeded. After an IOException it
            // stays on disk and the editor may be half reloaded.
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces paths that start with the old path in the specified definition.  This change is saved in the specified
     * resulting file
     *
     * @param sourceFile           the source definition's file
     * @param destinationFile      the resulting file
     * @param destinationDirectory the directory for the destination file
     * @param oldPathPrefix        the old prefix to replace (and shouldnt be in the new definition)
     * @param newPathPrefix        the new prefix path to replace the old path prefix with
     */
    private void replaceLinkPathsInDefinition(File sourceFile, File destinationFile, File destinationDirectory,
                                              final String oldPathPrefix, final String newPathPrefix) {
        new MicroblockDefinitionLinkProcessor(sourceFile, destinationFile, destinationDirectory,
                new MicroblockDefinitionLinkProcessor.ProcessorInteraction() {
                    @Override
                    public boolean processLink(String microblockDefinition, Element sourceElement,
                                               MicroblockDefinitionLinkProcessor.LinkType linkType,
                                               String linkPathValue, String linkAttributeValue,
                                               String linkPathName, String linkAttributeName,
                                               Element targetElement) {// Get the original path expression for this link
                        // The link is rebuilt as "path.attribute" so that the prefix can match
                        // across the dot. After replacement it is split again at the first dot.
                        String path = linkPathValue +
                                "." + linkAttributeValue;
                        // Update this path
                        String newValue = replacePath(oldPathPrefix, newPathPrefix, path);
                        // Returning false leaves links that do not start with the old prefix
                        // untouched.
                        if (newValue == null) return false;
                        // Split the path into its property path and attribute components
                        int indexOfDot = newValue.indexOf('.');
                        String newPath;
                        String newAttribute;
                        if (indexOfDot == -1) {
                            newPath = newValue;
                            newAttribute = "";
                        } else {
                            newPath = newValue.substring(0, indexOfDot);
                            newAttribute = newValue.substring(indexOfDot + 1);
                        }
                        // Write out the paths
                        sourceElement.setAttribute(linkPathName, newPath);
                        sourceElement.setAttribute(linkAttributeName, newAttribute);
                        return true;
                    }
                    @Override
                    public void reportError(String errorMessage) {
                        System.out.println(errorMessage);
                    }
                });
    }

    /**
     * Replaces the portion of the specified path that contains the old specified path with the new path.
     *
     * @param oldPathPrefix the old prefix to replace (this shouldnt be in the new definition)
     * @param newPathPrefix the new prefix path to replace the old path prefix with
     * @param pathToReplace the path to check and replace if necessary
     * @return the string that has the path changed.  If the path is not changed null is returned
     */
    private String replacePath(String oldPathPrefix, String newPathPrefix, String pathToReplace) {
        // See if the current path starts with the old path to replace
        if (!pathToReplace.startsWith(oldPathPrefix)) return null;
        // Update the path
        int prefixLength = oldPathPrefix.length();
        // The match is a plain string prefix with no segment boundary check. For example, the old
        // prefix "a/b" also matches "a/bc", giving new prefix + "c".
        String sansPrefix = pathToReplace.substring(prefixLength);
        return newPathPrefix + sansPrefix;
    }

    @Override
    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        // With no sample microblock this returns "" rather than null, so
        // evaluateExpressionForErrors reports NONE. The one-argument overload does not have this
        // guard.
        if (sampleMicroblock == null) return "";
        return sampleMicroblock.evaluateTextValue(path, valueSetIdentifier);


    }

    public static enum CompiledDefinitionType {
        Static, Conditional, Other
    }
}
