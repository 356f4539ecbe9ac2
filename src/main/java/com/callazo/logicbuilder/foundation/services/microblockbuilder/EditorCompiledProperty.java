/*
 * Wraps one compiled-property definition of a microblock so it can be edited. A CompiledProperty
 * is unpacked into mutable fields, a cached validity verdict is kept, and createCompiledProperty
 * packs the fields back into a new CompiledProperty. Absent parts (no conditional, no compiler
 * operation, no operation properties, no hint) are held as null and turned back into the shared
 * constants on the way out. Most editing methods change a field, mark the owning
 * MicroblockDefinitionEditor modified, revalidate this property, have the editor validate all
 * compiled properties, and then send a COMPILED_PROPERTY_CHANGE notification. Prompting goes
 * through small interaction interfaces whose null or false answer cancels the edit, and
 * cross-property duplicates are tracked by flags that checkForDuplicates sets on both partners.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.test.TestFoundationCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * getPath builds a fresh path from propertyXPath and attribute on every call, so those two strings
 * are the only stored form of the target path.
 */
public class EditorCompiledProperty implements Pathable
{
    /**
     * Owning editor. It supplies the default properties and path checks used during validation,
     * and it receives the modified flag and change notifications from every edit.
     */
    private MicroblockDefinitionEditor microblockDefinitionEditor;
    private String referenceName;
    /**
     * Must be non-empty to count as valid. It must also not equal another property's expression
     * when both carry equal conditionals.
     */
    private String gqlExpression;
    /**
     * Together with attribute this forms the target path. An empty value is accepted only while
     * the operation is SPECIFIC_VALUE_OPERATION.
     */
    private String propertyXPath;
    private String attribute;
    /**
     * Null stands for no operation. Every assignment in this class maps NULL_OPERATION to null,
     * and createCompiledProperty maps it back.
     */
    private CompilerOperation editorCompilerOperation;
    /**
     * Null when the property has no operation properties. addCompilerOperationProperty may leave
     * it as an empty list.
     */
    private List<EditorOperationProperty> editorOperationProperties;
    /**
     * Null when absent. Both null and empty text are treated as no hint by getDetails.
     */
    private String hint;
    /**
     * Null means compile always. ALWAYS_COMPILE is turned into null on load and restored by
     * createCompiledProperty.
     */
    private EditorCompileConditional editorCompileConditional;
    private CompileVersion minimumCompileVersion;
    private CompileVersion maximumCompileVersion;
    /**
     * Null when the operation validated or when there is no operation; otherwise the message from
     * the operation's validate call. Refreshed by isValidCompilerOperation.
     */
    private String compilerOperationErrorText;
    /**
     * Cached verdict computed by validateThisSingly; checkForDuplicates can also force it to false
     * directly.
     */
    private boolean isValid;

    /**
     * One value per conditional class accepted by the EditorCompileConditional constructor, which
     * picks the value from the conditional's exact runtime class.
     */
    public enum ConditionalCompileType
    {
        Always,
        ComparePropertyCompileConditional,
        MultiStateArrayProperty,
        CompoundConditional,
        MetricImperial
    }

    /**
     * Kept as a field so getDetails and toString can report the reference-name state without
     * rerunning the check.
     */
    private boolean isValidReferenceName = false;
    /**
     * The duplicate flags are only set by checkForDuplicates and only reset by
     * clearDuplicateFlags. They feed the reference-name and expression checks, so they take effect
     * at the next validateThisSingly.
     */
    private boolean hasDuplicateReferenceName = false;
    private boolean hasDuplicateGQLExpression = false;

    /**
     * Copies every part of an existing CompiledProperty, including its conditional, operation,
     * operation properties and version bounds, through initialize.
     */
    public EditorCompiledProperty(MicroblockDefinitionEditor microblockDefinitionEditor, CompiledProperty compiledProperty)
    {
        initialize(microblockDefinitionEditor, compiledProperty.getGqlExpression(), compiledProperty.getPath().getPath(),
                compiledProperty.getPath().getAttribute(),
                compiledProperty.getReferenceName(), compiledProperty.getHint(),
                compiledProperty.getCompileConditional(),
                compiledProperty.getCompilerOperation(),
                compiledProperty.getCompilerOperationProperties(),
                compiledProperty.getMinimumCompileVersion(),
                maximumCompileVersion = compiledProperty.getMaximumCompileVersion());
    }

    /**
     * Builds a new property that always compiles, has no operation properties and no maximum
     * version.
     */
    public EditorCompiledProperty(MicroblockDefinitionEditor microblockDefinitionEditor,
                                  String referenceName, String propertyXPath, String attribute, String gqlExpression,
                                  CompilerOperation compilerOperation,
                                  CompileVersion minimumCompileVersion)
    {
        initialize(microblockDefinitionEditor, gqlExpression, propertyXPath, attribute, referenceName,
                hint, CompiledProperty.ALWAYS_COMPILE, compilerOperation,
                null, minimumCompileVersion, null);
    }
    /**
     * Normalises the incoming parts to the null-means-absent convention used across the class,
     * then validates. Operation properties are wrapped one by one so that each gets its own cached
     * path check.
     */
    private void initialize(MicroblockDefinitionEditor microblockDefinitionEditor, String gqlExpression,
                            String propertyXPath, String attribute,
                            String referenceName, String hint, CompiledProperty.CompileConditional compileConditional,
                            CompilerOperation compilerOperation,
                            List<CompiledProperty.OperationProperty> compilerOperationProperties,
                            CompileVersion minimumCompileVersion,
                            CompileVersion maximumCompileVersion)
    {
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.gqlExpression = gqlExpression;
        this.propertyXPath = propertyXPath;
        this.attribute = attribute;
        this.referenceName = referenceName;
        // An empty hint stays null, so blank and missing hints are stored the same way.
        if (hint != null && !hint.equals(""))
            this.hint = hint;
        // A non-always conditional is wrapped in an EditorCompileConditional; the always constant
        // leaves the field null.
        if (compileConditional != CompiledProperty.ALWAYS_COMPILE)
            editorCompileConditional = new EditorCompileConditional(compileConditional);
        if (compilerOperation != CompiledFormatConstants.NULL_OPERATION)
            editorCompilerOperation = compilerOperation;
        // A null or empty list leaves editorOperationProperties null rather than creating an empty
        // list.
        if (compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            editorOperationProperties = new ArrayList<EditorOperationProperty>();
            for (CompiledProperty.OperationProperty operationProperty : compilerOperationProperties)
            {
                EditorOperationProperty editorOperationProperty = new EditorOperationProperty(operationProperty);
                editorOperationProperties.add(editorOperationProperty);
            }
        }
        this.minimumCompileVersion = minimumCompileVersion;
        this.maximumCompileVersion = maximumCompileVersion;
        // Runs last because every check reads the fields assigned above.
        validateThisSingly();
    }

    public boolean isValid() {return isValid;}

    public String getCompilerOperationErrorText()
    {
        return compilerOperationErrorText;
    }

    /**
     * Recomputes isValid from all the checks. It does not reset the duplicate flags, so duplicates
     * marked earlier still make the property invalid.
     */
    void validateThisSingly()
    {
        // Runs before the && chain so that its side effect, refreshing compilerOperationErrorText,
        // happens even when an earlier check fails. The reference-name result is stored in a field
        // for the same reason and is read by the report methods.
        boolean isValidCompilerOperation = isValidCompilerOperation();
        isValidReferenceName = isValidReferenceName();
        isValid = isValidPath() && isValidCompilerOperation &&
                isValidConditionalCompile() &&
                areEditorOperationPropertiesValid() && isValidGQLExpression() && isValidReferenceName && areVersionsValid();
    }

    /**
     * Returns true if this compiled property's compiler operation is valid,
     * and false otherwise
     * @return true if this compiled property's compiler operation is valid,
     * and false otherwise
     */
    public boolean isCompilerOperationValid()
    {
        // Reads the text cached by the last validation and does not rerun the operation's check.
        return compilerOperationErrorText == null;
    }

    /**
     * Returns a string describing this compiled property's compiler operation
     * @return a string describing this compiled property's compiler operation
     */
    public String getCompilerOperationToString()
    {
        // Example: with no error and an operation whose ID is X, the result is "Compiler
        // Operation: X". With no operation, or an operation without an ID, the result is "Compiler
        // Operation: None".
        if (compilerOperationErrorText == null)
        {
            if (editorCompilerOperation == null || editorCompilerOperation.getID() == null)
                return "Compiler Operation: None";
            else
                return "Compiler Operation: " + editorCompilerOperation.getID();
        }
        else
            return "Compiler Operation: " + editorCompilerOperation.getID() + " Error: " + compilerOperationErrorText;
    }

    private boolean areVersionsValid()
    {
        // Null bounds count as unset, and when both are null the versions are valid.
        if (minimumCompileVersion != null)
            return minimumCompileVersion != CompileVersion.Unknown;
        if (maximumCompileVersion != null)
            return maximumCompileVersion != CompileVersion.Unknown;
        return true;
    }

    /**
     * Resolves propertyXPath against the editor's default properties, and the property is valid
     * only if that node exists and has the named attribute. Example: a path that resolves to a
     * node lacking the attribute gives false.
     */
    private boolean isValidPath()
    {
        boolean isValidPath = true;
        if (propertyXPath != null && !"".equals(propertyXPath))
        {
            Hierarchy hierarchy = ExpressionParser.evaluateToHierarchy((Hierarchy) microblockDefinitionEditor.getDefaultProperties(), propertyXPath, false);
            if (hierarchy == null)
                isValidPath = false;
            else
                isValidPath = hierarchy.getAttribute(attribute) != null;
        }
        else
        {
            // With no path, only the specific-value operation is allowed. A null operation also
            // differs from SPECIFIC_VALUE_OPERATION and fails here.
            if (editorCompilerOperation != CompiledFormatConstants.SPECIFIC_VALUE_OPERATION)
                isValidPath = false;
        }
        return isValidPath;
    }

    private boolean isValidGQLExpression()
    {
        // Combines the emptiness check with the duplicate flag. The report methods call the
        // internal form separately so they can tell an empty expression apart from a duplicate
        // one.
        return isValidGQLExpressionInternal() && !hasDuplicateGQLExpression;
    }

    private boolean isValidGQLExpressionInternal()
    {
        return gqlExpression != null && !"".equals(gqlExpression);
    }

    /**
     * Accepts 1 to 40 characters, each a letter, digit, underscore or hyphen. Example: "temp_1"
     * passes, "temp 1" fails on the space, and a 41-character name fails on length. A name already
     * flagged as duplicate fails at once.
     */
    private boolean isValidReferenceName()
    {
        if (hasDuplicateReferenceName)
            return false;

        for (int i = 0; i < referenceName.length(); i++)
        {
            char c = referenceName.charAt(i);
            if ( !Character.isLetterOrDigit(c) && c != '_' && c != '-')
                return false;
        }
        // An empty name skips the loop above and is rejected here.
        if (referenceName.isEmpty())
            return false;
        else if (referenceName.length() > 40)
            return false;
        else
            return true;
    }
    /**
     * With no operation there is nothing to check, so the error text is cleared and the result is
     * true.
     */
    private boolean isValidCompilerOperation()
    {
        if (editorCompilerOperation == null)
        {
            compilerOperationErrorText = null;
            return true;
        }
        // The operation properties are rebuilt into CompiledProperty form for each call. They are
        // passed together with the current path, hint, the editor's current value set and locale,
        // and the expression; a null return means the operation accepted them.
        compilerOperationErrorText = editorCompilerOperation.validate(microblockDefinitionEditor, getPath(), hint, createOperationProperties(),
                microblockDefinitionEditor.getCurrentValueSetIdentifier(), microblockDefinitionEditor.getCurrentLocale(), gqlExpression);
        if (compilerOperationErrorText == null)
            return true;
        else
            return false;
    }

    /**
     * Uses only the conditional's cached path check. Non-compare conditionals keep the default of
     * true.
     */
    private boolean isValidConditionalCompile()
    {
        if (editorCompileConditional == null)
            return true;
        else
            return editorCompileConditional.isValidPath();
    }

    /**
     * Stops at the first entry whose cached path check is false. A null list counts as valid.
     */
    private boolean areEditorOperationPropertiesValid()
    {
        if (editorOperationProperties == null)
            return true;

        boolean areValid = true;
        for(Iterator<EditorOperationProperty> iterator = editorOperationProperties.iterator(); iterator.hasNext() && areValid;)
        {
            EditorOperationProperty editorOperationProperty = iterator.next();
            areValid = editorOperationProperty.isValidPath();
        }
        return areValid;
    }

    public String getAttribute()
    {
        return attribute;
    }

    public String getGqlExpression()
    {
        return gqlExpression;
    }

    /**
     * Does nothing when areEqual reports no change. Otherwise it stores the value and runs the
     * editor-wide validation, which can flag this and other properties as duplicates.
     */
    void setGqlExpression(String expression)
    {
        if (MicroblockDefinitionEditor.areEqual(gqlExpression, expression))
            return;
        this.gqlExpression = expression;
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * The comparison uses the untrimmed argument, while the stored value is trimmed; for example "
     * temp " is stored as "temp".
     */
    public void setReferenceName(String newReferenceName)
    {
        if (MicroblockDefinitionEditor.areEqual(referenceName, newReferenceName))
            return;

        this.referenceName = newReferenceName.trim();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    public String getPropertyXPath()
    {
        return propertyXPath;
    }

    /**
     * Reverses the normalisation done by initialize: a null conditional becomes ALWAYS_COMPILE and
     * a null operation becomes NULL_OPERATION before the new CompiledProperty is built.
     */
    public CompiledProperty createCompiledProperty()
    {
        List<CompiledProperty.OperationProperty> operationProperties = createOperationProperties();

        CompiledProperty.CompileConditional compileConditional = CompiledProperty.ALWAYS_COMPILE;
        if (editorCompileConditional != null)
            compileConditional = editorCompileConditional.createCompileConditional();

        CompilerOperation compilerOperation = CompiledFormatConstants.NULL_OPERATION;
        if (editorCompilerOperation != null)
            compilerOperation = editorCompilerOperation;

        return new CompiledProperty(referenceName, gqlExpression, propertyXPath, attribute, compilerOperation, operationProperties, hint, compileConditional,
                minimumCompileVersion, maximumCompileVersion);

    }

    /**
     * Returns null rather than an empty list when there are no entries. Each entry becomes a new
     * OperationProperty holding that entry's current path.
     */
    private List<CompiledProperty.OperationProperty> createOperationProperties()
    {
        List<CompiledProperty.OperationProperty> operationProperties = null;
        if (editorOperationProperties != null && !editorOperationProperties.isEmpty())
        {
            operationProperties = new ArrayList<CompiledProperty.OperationProperty>();
            for (Iterator<EditorOperationProperty> iterator = editorOperationProperties.iterator(); iterator.hasNext();)
            {
                EditorOperationProperty editorOperationProperty = iterator.next();
                operationProperties.add(editorOperationProperty.createOperationProperty());
            }
        }
        return operationProperties;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public boolean hasDuplicateReferenceName()
    {
        return hasDuplicateReferenceName;
    }

    public CompilerOperation getEditorCompilerOperation()
    {
        return editorCompilerOperation;
    }

    /**
     * Builds a multi-line description for display. The path check is rerun here, while the
     * reference-name state comes from the field cached by the last validation.
     */
    public String getDetails()
    {
        StringBuffer buffer = new StringBuffer();

        if (!isValidPath())
            buffer.append("(Invalid path) ");
        buffer.append("Path: ").append(propertyXPath).append(".").append(attribute).append("\n");
        buffer.append("GQL Expression: ").append(gqlExpression).append("\n");
        buffer.append("Reference name: ").append(referenceName).append("\n");
        // A malformed reference name is reported in preference to a duplicate, so only one of the
        // two notes appears.
        if (!isValidReferenceName)
            buffer.append(" (Invalid Reference Name)");
        else
            if (hasDuplicateReferenceName)
                buffer.append(" (Duplicate Reference Name)");
        // An empty expression is reported in preference to a duplicate one.
        if (!isValidGQLExpressionInternal())
            buffer.append(" (Invalid GQL Expression)");
        else
            if (hasDuplicateGQLExpression)
                buffer.append(" (Duplicate GQL Expression)");
        // editorCompilerOperation may be null here, in which case no operation is reported.
        if (editorCompilerOperation != null && editorCompilerOperation != CompiledFormatConstants.NOT_OPERATION)
        {
            buffer.append("Compiler Operation: ").append(editorCompilerOperation.getID());
            if (hint != null && !hint.equals(""))
                buffer.append("\n   Hint: ").append(hint);
            // Adds a "Children:" heading only when the list has at least one entry, then puts each
            // entry's path on its own indented line.
            if (editorOperationProperties != null)
            {
                Iterator<EditorOperationProperty> iterator = editorOperationProperties.iterator();
                if (iterator.hasNext())
                    buffer.append("\n   Children:");
                while (iterator.hasNext())
                {
                    EditorOperationProperty editorOperationProperty = iterator.next();
                    buffer.append("\n      ").append(editorOperationProperty.path);
                }
            }
        }
        // Appended whenever a hint is present, independent of the operation block above.
        if (hint != null && !hint.equals(""))
            buffer.append(" Compiler Hint: ").append(hint);
        if (editorCompileConditional != null)
            buffer.append(" Conditional Compile: ").append(editorCompileConditional);
        // Reports both bounds whenever areVersionsValid fails.
        if (!areVersionsValid())
            buffer.append(" (Invalid versions : " + minimumCompileVersion + " - " + maximumCompileVersion + ")");
        return buffer.toString();
    }

    public EditorCompileConditional getEditorCompileConditional()
    {
        return editorCompileConditional;
    }

    /**
     * Returns a new list, so adding or removing through it leaves this property's list unchanged;
     * the entries themselves are the same objects.
     */
    public List<EditorOperationProperty> getEditorOperationProperties()
    {
        if (editorOperationProperties == null)
            return null;
        return new ArrayList<EditorOperationProperty>(editorOperationProperties);
    }

    public String getHint()
    {
        return hint;
    }

    /**
     * Example: propertyXPath "Folder" and attribute "Name" give "Folder.Name".
     */
    public String getFullPath()
	{
		return propertyXPath + "." + attribute;
	}

    /**
     * Built fresh on each call from the two string fields; setPath and editPropertyPath change
     * those fields instead.
     */
    public Path getPath()
    {
        return new PathInstance(propertyXPath, attribute);
    }
    
    /**
     * Revalidates this property first and then all properties through the editor, after marking
     * the editor modified.
     */
    public void setPath(Path path)
    {
    	this.attribute = path.getAttribute();
    	this.propertyXPath = path.getPath();
    	microblockDefinitionEditor.setIsModified();
    	validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();        
    }

    /**
     * checkForDuplicates only ever sets these flags, so they have to be cleared before a new pass
     * over all pairs. isValid is not recomputed here.
     */
    public void clearDuplicateFlags()
    {
        hasDuplicateGQLExpression = false;
        hasDuplicateReferenceName = false;
    }

    /**
     * Compares this property with one other and marks both sides when they clash, so a single call
     * per pair is enough. Example: two properties with expression "a.b" and no conditionals both
     * get hasDuplicateGQLExpression set and isValid false. Comparing a property with itself is
     * skipped.
     */
    public void checkForDuplicates(EditorCompiledProperty otherEditorCompiledProperty)
    {
        if (otherEditorCompiledProperty == this)
            return;

        // When this property uses a metric/imperial conditional, the expression check is skipped
        // entirely, so only reference names are compared.
        if (!isMetricImperialConditionallyCompiled())
        {
            if (MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.gqlExpression, gqlExpression))
            {
                if (areConditionalsEqual(otherEditorCompiledProperty.editorCompileConditional, editorCompileConditional))
                {
                    otherEditorCompiledProperty.hasDuplicateGQLExpression = true;
                    hasDuplicateGQLExpression = true;
                    otherEditorCompiledProperty.isValid = false;
                    isValid = false;
                }
            }
        }

        // Reference names match by exact, case-sensitive String.equals. They clash only when the
        // conditionals are also equal, so the same name under different conditionals is allowed.
        if (otherEditorCompiledProperty.referenceName.equals(referenceName))
        {
            if (areConditionalsEqual(otherEditorCompiledProperty.editorCompileConditional, editorCompileConditional))
            {
                otherEditorCompiledProperty.hasDuplicateReferenceName = true;
                hasDuplicateReferenceName = true;
                otherEditorCompiledProperty.isValid = false;
                isValid = false;
            }
        }
    }

    /**
     * Reads the inner conditional's type field directly; no conditional means false.
     */
    private boolean isMetricImperialConditionallyCompiled()
    {
        if (editorCompileConditional == null)
            return false;
        else
            return editorCompileConditional.type == ConditionalCompileType.MetricImperial;
    }

    /**
     * Null matches only null; otherwise EditorCompileConditional.equals compares every stored
     * field.
     */
    private boolean areConditionalsEqual(EditorCompileConditional firstConditional, EditorCompileConditional secondConditional)
    {
        if (firstConditional == null || secondConditional == null)
            return firstConditional == secondConditional;
        else
            return firstConditional.equals(secondConditional);
    }

    public boolean hasDuplicates()
    {
        return hasDuplicateGQLExpression || hasDuplicateReferenceName;
    }

    /**
     * Compares expression, reference name, conditional, path parts, hint and operation properties.
     * The compiler operation is compared by reference.
     */
    public boolean equals(EditorCompiledProperty otherEditorCompiledProperty)
    {
        if (!MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.getGqlExpression(), getGqlExpression()))
            return false;
        if (!MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.referenceName, referenceName))
            return false;
        if (editorCompileConditional == null)
        {
            if (otherEditorCompiledProperty.editorCompileConditional != null)
                return false;
        }
        else
        {
            if (!editorCompileConditional.equals(otherEditorCompiledProperty.editorCompileConditional))
                return false;
        }
        if (!MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.propertyXPath, propertyXPath))
            return false;
        if (!MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.attribute, attribute))
            return false;
        if (editorCompilerOperation != otherEditorCompiledProperty.editorCompilerOperation)
            return false;
        if (!MicroblockDefinitionEditor.areEqual(otherEditorCompiledProperty.hint, hint))
            return false;
        if (editorOperationProperties == null)
        {
            if (otherEditorCompiledProperty.editorOperationProperties != null)
                return false;
        }
        else
        {
            // Every entry in this list must have a path-equal entry in the other list.
            if (otherEditorCompiledProperty.editorOperationProperties == null)
                return false;
            for (Iterator<EditorOperationProperty> iterator = editorOperationProperties.iterator(); iterator.hasNext();)
            {
                EditorOperationProperty editorOperationProperty = iterator.next();
                if (!containsOperationProperty(otherEditorCompiledProperty.editorOperationProperties, editorOperationProperty) )
                    return false;
            }
        }

        return true;
    }

    /**
     * Linear search using EditorOperationProperty.equals, which compares paths.
     */
    private static boolean containsOperationProperty(List<EditorOperationProperty> list, EditorOperationProperty property)
    {
        for (EditorOperationProperty candidate : list)
            if (candidate.equals(property))
                return true;
        return false;
    }

    /**
     * One-line summary with the same validity notes as getDetails, without path, operation, hint
     * or conditional.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("reference-name=").append(referenceName).append(" expression=").append(gqlExpression);
        if (!isValidReferenceName)
            buffer.append(" (Invalid Reference Name)");
        else
            if (hasDuplicateReferenceName)
                buffer.append(" (Duplicate Reference Name)");
        if (!isValidGQLExpressionInternal())
            buffer.append(" (Invalid GQL Expression)");
        else
            if (hasDuplicateGQLExpression)
                buffer.append(" (Duplicate GQL Expression)");
        if (!areVersionsValid())
            buffer.append(" (Invalid versions : " + minimumCompileVersion + " - " + maximumCompileVersion + ")");
        return buffer.toString();
    }
    /**
     * Inner class, so its path check uses the enclosing property's editor. The result is cached in
     * isValidPath and refreshed only by editCompilerOperationProperty.
     */
    public class EditorOperationProperty
    {
        Path path;
        boolean isValidPath;

        /**
         * Keeps the incoming path object and checks it once against the editor.
         */
        public EditorOperationProperty(CompiledProperty.OperationProperty operationProperty)
        {
            path = operationProperty.getPath();
            isValidPath = microblockDefinitionEditor.isValidPath(path);
        }

        /**
         * Builds the serialisable form from the current path; used by createOperationProperties
         * for both saving and validation.
         */
        private CompiledProperty.OperationProperty createOperationProperty()
        {
            return new CompiledProperty.OperationProperty(path);
        }


        public boolean isValidPath()
        {
            return isValidPath;
        }

        public String toString()
        {
            return path.toString();
        }

        /**
         * Two entries are equal when their paths are equal.
         */
        public boolean equals(EditorOperationProperty otherEditorOperationProperty)
        {
            return path.equals(otherEditorOperationProperty.path);
        }

        public Path getPath()
        {
            return path;
        }
    }

    /**
     * Editable form of a compile conditional. The type tells which of the other fields are
     * meaningful, and createCompileConditional rebuilds the matching CompiledProperty conditional
     * from them.
     */
    public class EditorCompileConditional
    {
        private ConditionalCompileType type;
        /**
         * Used by the compare and multistate types; stays null for the others.
         */
        private Path path;
        /**
         * Set only for the compare type.
         */
        private String expectedValue;
        /**
         * Defaults to true and is checked only for the compare type, so other types never fail on
         * it.
         */
        private boolean isValidPath = true;
        private int arrayIndex = 0;
        /**
         * Defaults to Alarm and is replaced only for multistate conditionals.
         */
        private MultistateExtraInfo multistateExtra = MultistateExtraInfo.Alarm;
        /**
         * Holds a compound conditional unchanged so it can be returned as is on save.
         */
        private CompiledProperty.CompoundCompileConditional originalIfCompoundConditional;
        private boolean forMetric;

        /**
         * Picks the type from the exact runtime class using getClass() ==, so a subclass of one of
         * these conditionals falls through to the exception. Only the compare branch checks its
         * path against the editor.
         */
        public EditorCompileConditional(CompiledProperty.CompileConditional compileConditional)
        {
            if (compileConditional.getClass() == CompiledProperty.ComparePropertyCompileConditional.class)
            {
                type = ConditionalCompileType.ComparePropertyCompileConditional;
                CompiledProperty.ComparePropertyCompileConditional comparePropertyCompileConditional =
                        (CompiledProperty.ComparePropertyCompileConditional)compileConditional;
                path = comparePropertyCompileConditional.getPath();
                isValidPath = microblockDefinitionEditor.isValidPath(path);
                expectedValue = comparePropertyCompileConditional.getExpectedValue();
            }
            else if (compileConditional.getClass() == CompiledProperty.MultiStateArrayPropertyCompileConditional.class)
            {
                type = ConditionalCompileType.MultiStateArrayProperty;
                CompiledProperty.MultiStateArrayPropertyCompileConditional multiStateArrayPropertyCompileConditional =
                        (CompiledProperty.MultiStateArrayPropertyCompileConditional)compileConditional;
                path = multiStateArrayPropertyCompileConditional.getPath();
                arrayIndex = multiStateArrayPropertyCompileConditional.getArrayIndex();
                multistateExtra = multiStateArrayPropertyCompileConditional.getArrayType();
            }
            else if (compileConditional.getClass() == CompiledProperty.AlwaysCompileConditional.class)
            {
                type = ConditionalCompileType.Always;
            }
            else if (compileConditional.getClass() == CompiledProperty.CompoundCompileConditional.class)
            {
                originalIfCompoundConditional = (CompiledProperty.CompoundCompileConditional)compileConditional;
                type = ConditionalCompileType.CompoundConditional;
            }
            else if (compileConditional.getClass() == CompiledProperty.MetricImperialCompileConditional.class)
            {
                CompiledProperty.MetricImperialCompileConditional metricImperialConditional =
                        (CompiledProperty.MetricImperialCompileConditional)compileConditional;
                forMetric = metricImperialConditional.forMetric();
                type = ConditionalCompileType.MetricImperial;
            }
            else
                throw new RuntimeException("Unknown compile condition class " + compileConditional);
        }

        public boolean isComparePropertyConditionalCompile()
        {
            return type == ConditionalCompileType.ComparePropertyCompileConditional;
        }

        public boolean isMultiStateArrayConditionalCompile()
        {
            return type == ConditionalCompileType.MultiStateArrayProperty;
        }

        public boolean isCompoundConditionalCompile()
        {
            return type == ConditionalCompileType.CompoundConditional;
        }

        public Path getPath()
        {
            return path;
        }

        public boolean isValidPath()
        {
            return isValidPath;
        }

        public String getExpectedValue()
        {
            return expectedValue;
        }

        public MultistateExtraInfo getArrayType()
        {
            return multistateExtra;
        }

        /**
         * Rebuilds a conditional of the matching class from the stored fields. The compound case
         * returns the stored original object itself, and the always case returns the shared
         * ALWAYS_COMPILE constant.
         */
        public CompiledProperty.CompileConditional createCompileConditional()
        {
            if (type == ConditionalCompileType.ComparePropertyCompileConditional)
            {
                return new CompiledProperty.ComparePropertyCompileConditional(path, expectedValue);
            }
            else
            {
                if (type == ConditionalCompileType.MultiStateArrayProperty)
                {
                    return new CompiledProperty.MultiStateArrayPropertyCompileConditional(path, arrayIndex, multistateExtra);
                }
                else
                {
                    if (type == ConditionalCompileType.Always)
                        return CompiledProperty.ALWAYS_COMPILE;
                    else
                    {
                        if (type == ConditionalCompileType.CompoundConditional)
                        {
                            return originalIfCompoundConditional;
                        }
                        else
                        {
                            if (type == ConditionalCompileType.MetricImperial)
                                return new CompiledProperty.MetricImperialCompileConditional(forMetric);
                        }
                    }
                }
            }
            throw new RuntimeException("Unknown ConditionalCompileType: " + type);
        }

        /**
         * Prints the expected value and path whatever the type, with a prefix when the cached path
         * check failed.
         */
        public String toString()
        {
            if (isValidPath)
                return "Expected value: '" + expectedValue + "' Path: " + path;
            else
                return "(Invalid Path) Expected value: '" + expectedValue + "' Path: " + path;
        }

        /**
         * Returns early when path, attribute and expected value all match. Otherwise it replaces
         * the path with a new PathInstance, rechecks it, and revalidates the enclosing property
         * before the editor-wide pass.
         */
        public void set(String newPath, String newAttribute, String newExpectedValue, MultistateExtraInfo multistateExtra)
        {
            if (path.getPath().equals(newPath) && path.getAttribute().equals(newAttribute) && expectedValue.equals(newExpectedValue))
                return;
            path = new PathInstance(newPath, newAttribute);
            expectedValue = newExpectedValue;
            isValidPath = microblockDefinitionEditor.isValidPath(path);
            microblockDefinitionEditor.setIsModified();
            validateThisSingly();
            microblockDefinitionEditor.validateCompiledProperties();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
        }

        /**
         * Clears the enclosing property's conditional field, leaving this object detached from it,
         * then runs the usual validation and notification.
         */
        public void setToCompileAlways()
        {
            editorCompileConditional = null;
            microblockDefinitionEditor.setIsModified();
            validateThisSingly();
            microblockDefinitionEditor.validateCompiledProperties();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
        }

        /**
         * Compares type, path, expected value, array index, metric flag, compound original and
         * multistate kind; isValidPath is left out.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof EditorCompileConditional))
                return false;

            EditorCompileConditional other = (EditorCompileConditional)o;

            if (other.type != type)
                return false;
            if (!TestFoundationCreator.areEqual(other.path, path))
                return false;
            if (!TestFoundationCreator.areEqual(other.expectedValue, expectedValue))
                return false;
            if (arrayIndex != other.arrayIndex)
                return false;
            if (forMetric != other.forMetric)
                return false;
            if (originalIfCompoundConditional == null ? other.originalIfCompoundConditional != null : !originalIfCompoundConditional.equals(other.originalIfCompoundConditional))
                return false;
            return multistateExtra == other.multistateExtra;
        }
    }
    /**
     * Receives every available operation and the current one, with NULL_OPERATION standing for
     * none. It returns the choice: null cancels and NULL_OPERATION clears the operation.
     */
    public interface CompilerOperationInteraction
    {
        CompilerOperation selectNewCompilerOperation(List<CompilerOperation> possibleCompilerOperations,
                                                     CompilerOperation currentCompilerOperation);
    }

    /**
     * Substitutes NULL_OPERATION for a missing operation so the interaction always sees a non-null
     * current choice. A null answer leaves everything unchanged, including the modified flag.
     */
    public void editCompilerOperation(CompilerOperationInteraction compilerOperationInteraction)
    {
        CompilerOperation currentCompilerOperation = editorCompilerOperation;
        if (currentCompilerOperation == null)
            currentCompilerOperation = CompiledFormatConstants.NULL_OPERATION;
        CompilerOperation newCompilerOperation = compilerOperationInteraction.selectNewCompilerOperation(CompiledFormatConstants.getCompilerOperations(),
                currentCompilerOperation);
        if (newCompilerOperation == null)
            return;
        // Stores the null-operation choice as null to keep the field's convention.
        if (newCompilerOperation == CompiledFormatConstants.NULL_OPERATION)
            editorCompilerOperation = null;
        else
            editorCompilerOperation = newCompilerOperation;

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Routes a direct assignment through the interactive path so that validation and notification
     * are shared.
     */
    public void setCompilerOperation(CompilerOperation compilerOperation)
    {
        editCompilerOperation(new SpecificCompilerOperationInteraction(compilerOperation));
    }

    // Convenience class for use when setting a specific compiler operation.
    private class SpecificCompilerOperationInteraction implements CompilerOperationInteraction
    {

        private CompilerOperation newCompilerOperation;

        /**
         * Maps null to NULL_OPERATION because editCompilerOperation treats a null answer as
         * cancel. This way setCompilerOperation(null) removes the operation instead of doing
         * nothing.
         */
        private SpecificCompilerOperationInteraction(CompilerOperation newCompilerOperation)
        {
            if (newCompilerOperation == null)
                newCompilerOperation = CompiledFormatConstants.NULL_OPERATION;
            this.newCompilerOperation = newCompilerOperation;
        }

        public CompilerOperation selectNewCompilerOperation(List<CompilerOperation> possibleCompilerOperations,
                                                            CompilerOperation currentCompilerOperation)
        {
            return newCompilerOperation;
        }
    }

    /**
     * Edits the given conditional in place and returns true when the change should be applied.
     */
    public interface CompileConditionalInteraction
    {
        boolean editCompileConditional(EditorCompileConditional currentConditional);
    }

    /**
     * Returns the replacement path for the current one, or null to cancel.
     */
    public interface EditPropertyInteraction
    {
        Path getNewPath(Path currentPath);
    }

    /**
     * Returns the replacement path for an operation property, or null to cancel.
     */
    public interface EditCompilerOperationPropertyInteraction
    {
        Path getNewPath(Path currentPath);
    }

    /**
     * Returns the new hint text, or null to cancel; an empty string is stored as given.
     */
    public interface EditHintInteraction
    {
        String editHint(String currentHint);
    }

    /**
     * Writes the new bounds into the holder and returns true to apply them.
     */
    public interface MinimumMaximumInteraction
    {
        boolean promptToEditCompileVersions(VersionHolder versionHolder);
    }

    /**
     * Applies one operation choice to every property in the list. The prompt is seeded with the
     * first property's current operation, and each property is revalidated singly. The first
     * property's editor then runs the shared validation and notification once. An empty or null
     * list does nothing.
     */
    public static void editCompilerOperation(List<EditorCompiledProperty> editorCompiledProperties, CompilerOperationInteraction compilerOperationInteraction)
    {
        if (editorCompiledProperties == null || editorCompiledProperties.isEmpty())
            return;

        EditorCompiledProperty editorCompiledProperty = editorCompiledProperties.get(0);
        CompilerOperation currentCompilerOperation = editorCompiledProperty.editorCompilerOperation;
        if (currentCompilerOperation == null)
            currentCompilerOperation = CompiledFormatConstants.NULL_OPERATION;
        CompilerOperation newCompilerOperation = compilerOperationInteraction.selectNewCompilerOperation(CompiledFormatConstants.getCompilerOperations(),
                currentCompilerOperation);
        if (newCompilerOperation == null)
            return;
        CompilerOperation compilerOperation = null;
        if (newCompilerOperation == CompiledFormatConstants.NULL_OPERATION)
            compilerOperation = null;
        else
            compilerOperation = newCompilerOperation;

        for (Iterator<EditorCompiledProperty> iterator = editorCompiledProperties.iterator(); iterator.hasNext();)
        {
            EditorCompiledProperty editorCompiledProperty1 = iterator.next();
            editorCompiledProperty1.editorCompilerOperation = compilerOperation;
            editorCompiledProperty1.validateThisSingly();
        }
        editorCompiledProperty.microblockDefinitionEditor.setIsModified();
        editorCompiledProperty.microblockDefinitionEditor.validateCompiledProperties();
        editorCompiledProperty.microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Edits the existing conditional in place, or a new compare conditional on this property's own
     * path with an empty expected value when there is none. The result is attached only when the
     * interaction reports a change.
     */
    public void addCompileConditional(CompileConditionalInteraction addCompileConditionalInteraction)
    {
        EditorCompileConditional workingCompileConditional = editorCompileConditional;
        if (workingCompileConditional == null)
            workingCompileConditional = new EditorCompileConditional(new CompiledProperty.ComparePropertyCompileConditional(getPath(), ""));
        boolean changeMade = addCompileConditionalInteraction.editCompileConditional(workingCompileConditional);
        if (!changeMade)
            return;
        editorCompileConditional = workingCompileConditional;

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Edits one working conditional taken from the first property and then gives every listed
     * property a copy of it. Validation and notification go through the editor passed in, once for
     * the whole batch.
     */
    public static void editConditionalCompiledOperation(List<EditorCompiledProperty> editorCompiledProperties,
                                                        CompileConditionalInteraction compileConditionalInteraction,
                                                        MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        if (editorCompiledProperties == null || editorCompiledProperties.isEmpty())
            return;

        EditorCompiledProperty editorCompiledProperty = editorCompiledProperties.get(0);
        EditorCompileConditional workingCompileConditional = editorCompiledProperty.getWorkingCompiledProperty();

        boolean changeMade = compileConditionalInteraction.editCompileConditional(workingCompileConditional);
        if (!changeMade)
            return;
        for (Iterator<EditorCompiledProperty> iterator = editorCompiledProperties.iterator(); iterator.hasNext();)
        {
            EditorCompiledProperty editorCompiledProperty1 = iterator.next();
            // Each property gets its own copy rebuilt via createCompileConditional, so later edits
            // to one property's conditional leave the others alone; the compound case still shares
            // its original object.
            editorCompiledProperty1.copyEditorCompileConditional(workingCompileConditional);
            editorCompiledProperty1.validateThisSingly();
        }
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Returns the live conditional when present, so the interaction edits it directly; otherwise a
     * compare conditional on this property's own path with an empty expected value.
     */
    private EditorCompileConditional getWorkingCompiledProperty()
    {
        if (editorCompileConditional == null)
            return new EditorCompileConditional(new CompiledProperty.ComparePropertyCompileConditional(getPath(), ""));
        else
            return editorCompileConditional;
    }

    /**
     * Round-trips through the serialisable form to build an independent EditorCompileConditional,
     * which also rechecks a compare conditional's path.
     */
    private void copyEditorCompileConditional(EditorCompileConditional workingCompileConditional)
    {
        editorCompileConditional = new EditorCompileConditional(workingCompileConditional.createCompileConditional());
    }

    /**
     * Replaces both path parts from the prompt's answer. A null answer leaves the property
     * untouched.
     */
    public void editPropertyPath(EditPropertyInteraction editPropertyInteraction)
    {
        Path newPath = editPropertyInteraction.getNewPath(getPath());
        if (newPath == null)
            return;

        propertyXPath = newPath.getPath();
        attribute = newPath.getAttribute();

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * The new entry starts with this property's own path. The list is created before the prompt,
     * so a cancelled first add leaves an empty list, which createOperationProperties still turns
     * into null.
     */
    public void addCompilerOperationProperty(EditCompilerOperationPropertyInteraction addCompilerOperationPropertyInteraction)
    {
        EditorOperationProperty operationProperty = new EditorOperationProperty(
                new CompiledProperty.OperationProperty(getPath()));
        if (editorOperationProperties == null)
            editorOperationProperties = new ArrayList<EditorOperationProperty>();
        boolean changeMade = editCompilerOperationProperty(operationProperty, addCompilerOperationPropertyInteraction);
        if (!changeMade)
            return;
        // editCompilerOperationProperty already revalidated, but the entry is added only now, so
        // the sequence below repeats to include it.
        editorOperationProperties.add(operationProperty);

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Mutates the given entry's path in place; returns false with nothing changed when the prompt
     * yields null. The entry's isValidPath is recomputed for the new path.
     */
    public boolean editCompilerOperationProperty(EditorOperationProperty currentCompilerOperationProperty,
                                              EditCompilerOperationPropertyInteraction compilerOperationPropertyInteraction)
    {
        Path newPath = compilerOperationPropertyInteraction.getNewPath(currentCompilerOperationProperty.path);
        if (newPath == null)
            return false;


        currentCompilerOperationProperty.path = newPath;
        currentCompilerOperationProperty.isValidPath = microblockDefinitionEditor.isValidPath(newPath);

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
        return true;
    }

    /**
     * Replaces a null hint with an empty string first so the interaction always receives text.
     */
    public void addHint(EditHintInteraction editHintInteraction)
    {
        if (hint == null)
            hint = "";
        String newHint = editHintInteraction.editHint(hint);
        if (newHint == null)
            return;

        hint = newHint;

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Passes the current hint, possibly null, to the interaction. A null answer cancels.
     */
    public void editHint(EditHintInteraction editHintInteraction)
    {
        String newHint = editHintInteraction.editHint(hint);
        if (newHint == null)
            return;

        hint = newHint;

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Always marks the editor modified and notifies, even when there was no hint.
     */
    public void removeHint()
    {
        hint = null;
        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Info carries the current expression and reference name into the prompt and the edited values
     * back out. The two setters each skip unchanged values and each run their own validation and
     * notification, so changing both notifies twice.
     */
    public void editGqlExpression(CompiledPropertyEditorInteraction compiledPropertyEditorInteraction)
    {
        CompiledPropertyEditorInteraction.Info info = new CompiledPropertyEditorInteraction.Info(getGqlExpression(), getReferenceName());
        boolean changeMade = compiledPropertyEditorInteraction.promptUserForInput(info);
        if (!changeMade)
            return;
        setGqlExpression(info.gqlExpression);
        setReferenceName(info.referenceName);
    }

    /**
     * Does nothing when the property already compiles always.
     */
    public void removeConditionalCompile()
    {
        if (editorCompileConditional == null)
            return;
        editorCompileConditional = null;
        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Does nothing when the entry is not found in the list.
     */
    public void removeCompilerOperationProperty(EditorOperationProperty operationProperty)
    {
        if (!editorOperationProperties.remove(operationProperty))
            return;
        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validateCompiledProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    public CompileVersion getMinimumCompileVersion()
    {
        return minimumCompileVersion;
    }

    public CompileVersion getMaximumCompileVersion()
    {
        return maximumCompileVersion;
    }

    /**
     * Mutable holder handed to MinimumMaximumInteraction so the prompt can write back both bounds
     * at once.
     */
    public class VersionHolder
    {
        public CompileVersion minimumVersion;
        public CompileVersion maximumVersion;
        public VersionHolder(CompileVersion minimumVersion, CompileVersion maximumVersion)
        {
            this.minimumVersion = minimumVersion;
            this.maximumVersion = maximumVersion;
        }
    }
    /**
     * The holder starts with the current bounds, and values written into it are copied back only
     * when the interaction returns true. After that only this property is revalidated before the
     * change notification.
     */
    public void editMinimumMaximumCompileVersion(MinimumMaximumInteraction minimumMaximumInteraction)
    {
        EditorCompiledProperty.VersionHolder versionHolder = new VersionHolder(minimumCompileVersion, maximumCompileVersion);

        boolean changeMade = minimumMaximumInteraction.promptToEditCompileVersions(versionHolder);
        if (!changeMade)
            return;

        minimumCompileVersion = versionHolder.minimumVersion;
        maximumCompileVersion = versionHolder.maximumVersion;

        validateThisSingly();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }
}
