package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class MicroblockDefinitionEditor implements Evaluator
{
    private MicroblockDefinition definition;
    private LanguageInfo languageInfo;
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
    private MicroblockShapeDefinitionEditor microblockShapeDefinitionEditor;

    public enum CompiledDefinitionType
    {
        Static,
        Conditional,
        Other
    }

    private String definitionName;
    private String previewImageResourceKey;
    private String menuImageResourceKey;
    private Rectangle compiledBoundsOffsets;
    private String defaultReferenceName;
    private CompiledDefinitionType compiledDefinitionType;
    private Property corePropertiesRoot;

    private Microblock sampleMicroblock;
    private BufferedImage overriddenMenuImage;

    private ErrorLevelInfo propertyAssociationsErrorLevel = new ErrorLevelInfo("Property Associations");

    private ValueSetIdentifier currentValueSetIdentifier;
    private Locale currentLocale = MicroblockDefinitionEditorService.INITIAL_LOCALE;

    private interface DisplayedFieldProcessor
    {
        void process(Path propertyPath, String suggestedDisplayNameKey);
    }

    public interface ConditionalReceptaclesCompilerPropertiesInteraction
    {
        void reportMessage(String message);
    }

    public EditorType getEditorType(String propertyXPath)
    {
        return sampleMicroblock.getEditorType(propertyXPath);
    }

    public String getGQLExpression(Property property, @SuppressWarnings("SameParameterValue") String attribute)
    {
        GQLPathHeritageVisitor gqlPath = new GQLPathHeritageVisitor();
        property.visitHeritage(gqlPath);

        String gql = gqlPath.getGQLPath(attribute);

        return gql;
    }

    /**
     * Lookup order is: an existing compiled or path-translation property, then a special name for
     * the XPath, then the computed heritage path. For the special name, the "value" attribute
     * (case-insensitive) uses the bare name, and any other attribute is appended, as in
     * "name.attr".
     */
    public String getSuggestedGQLExpression(Property property, String attribute)
    {
        // First use existing compiled property if available
        String gql = getExistingGQLExpression(property, attribute);

        if (gql != null)
        {
            return gql;
        }

        // Next, check for special names for certain property types
        String path = getXPath(property);

        if (path != null)
        {
            String specialName = getSuggestedSpecialGQLPath(path);
            if (specialName != null)
            {
                if ("value".equalsIgnoreCase(attribute))
                {
                    return specialName;
                }
                else
                {
                    return specialName + "." + attribute;
                }
            }
        }

        // Fallback to just using the normal computed gql path
        return calculateGQL(property, attribute);
    }

    public String getResolvedGQLExpression(Property property, String attribute)
    {
        // First use existing compiled property if available
        String existingGqlExpression = getExistingGQLExpression(property, attribute);

        if (existingGqlExpression != null)
        {
            return existingGqlExpression;
        }
        else
        {
            return calculateGQL(property, attribute);
        }
    }

    /**
     * A compiled property keyed by XPath and attribute takes precedence over a path-translation
     * property. Returns null when neither exists.
     */
    private String getExistingGQLExpression(Property property, String attribute)
    {
        String path = getXPath(property);

        if (path != null)
        {
            EditorCompiledProperty compiledProperty = getCompiledProperty(path, attribute);

            if (compiledProperty != null)
            {
                return compiledProperty.getGqlExpression();
            }
        }

        EditorPathTranslationProperty pathTranslationProperty = getPathTranslationProperty(property, attribute);

        if (pathTranslationProperty != null)
        {
            return pathTranslationProperty.getGqlExpression();
        }

        return null;
    }

    private String calculateGQL(Property property, String attribute)
    {
        String gqlExpression = getGQLExpression(property, attribute);

        // An empty computed path is returned as null, so callers treat it the same as having no
        // expression.
        if (gqlExpression != null && !gqlExpression.equals(""))
        {
            return gqlExpression;
        }
        else
        {
            return null;
        }
    }

    private boolean isKnownSimulationValue(Property property)
    {
        String referenceName = property.getAttribute("reference-name");
        if (referenceName == null)
        {
            return false;
        }
        if (referenceName.toLowerCase().startsWith("simulation") || referenceName.equalsIgnoreCase("simvalue"))
        {
            return true;
        }

        Hierarchy parent = property.getParent();

        if (parent != null)
        {
            String parentReferenceName = parent.getAttribute("reference-name");
            if (parentReferenceName != null)
            {
                return parentReferenceName.equalsIgnoreCase("simulation-values");
            }
        }
        return false;
    }

    /**
     * The result comes directly from the flag named "confirmedHasNoPathTranslationProperties" and
     * is not inverted.
     */
    public boolean hasPathTranslationProperties()
    {
        return definition.getMicroblockDefinitionFlags().confirmedHasNoPathTranslationProperties();
    }

    public void removePropertyAssociationLink(EditorPropertyAssociation.EditorPropertyAssociationLink editorPropertyAssociationLink)
    {
        // After the link is removed, the definition is marked modified and listeners are notified
        // before validation runs, so validation sees the reduced set.
        editorPropertyAssociationLink.getParent().remove(editorPropertyAssociationLink);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);

        // We'll need to re-validate property associations
        validatePropertyAssociations();
    }

    public ErrorLevel getPropertyAssociationsErrorLevel()
    {
        return propertyAssociationsErrorLevel.errorLevel;
    }

    public String getDefaultReferenceName()
    {
        return defaultReferenceName;
    }

    /**
     * Input is trimmed first. A blank name is ignored rather than clearing the current one, and an
     * unchanged name does not mark the definition modified.
     */
    public void setDefaultReferenceName(String defaultReferenceName)
    {
        defaultReferenceName = defaultReferenceName.trim();

        if (defaultReferenceName.equals(""))
        {
            return;
        }

        if (defaultReferenceName.equals(this.defaultReferenceName))
        {
            return;
        }

        this.defaultReferenceName = defaultReferenceName;
        setIsModified();
    }

    /**
     * The offsets are stored in a Rectangle, but as four independent values. x holds left, y holds
     * top, width holds the right offset and height holds the bottom offset.
     */
    public int getCompiledTopOffset() {
        return compiledBoundsOffsets.y;
    }

    public void setCompiledTopOffset(int newOffset) {
        // Setting an unchanged value returns early, which avoids a spurious modification, a sync
        // and a change notification.
        if (compiledBoundsOffsets.y == newOffset) {
            return;
        }

        compiledBoundsOffsets.y = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledLeftOffset() {
        return compiledBoundsOffsets.x;
    }

    public void setCompiledLeftOffset(int newOffset) {
        if (compiledBoundsOffsets.x == newOffset) {
            return;
        }

        compiledBoundsOffsets.x = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledBottomOffset() {
        return compiledBoundsOffsets.height;
    }

    public void setCompiledBottomOffset(int newOffset) {
        if (compiledBoundsOffsets.height == newOffset) {
            return;
        }

        compiledBoundsOffsets.height = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledRightOffset() {
        return compiledBoundsOffsets.width;
    }

    public void setCompiledRightOffset(int newOffset) {
        if (compiledBoundsOffsets.width == newOffset) {
            return;
        }

        compiledBoundsOffsets.width = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public String getCompiledOffsetSample(int x, int y)
    {
        Rectangle logicPageBounds = sampleMicroblock.getLogicPageBounds();
        // The offset and a fixed 8 are both added to x and y. For example, bounds (10,20,30,40)
        // with offset (2,3) give "20,31,50,71". This relies on getLogicPageBounds returning a
        // rectangle that can be mutated here.
        logicPageBounds.translate(x, y);
        logicPageBounds.translate(8, 8);

        // The result has the form "x1,y1,x2,y2", corner to corner, not x,y,width,height.
        String extendsValue = "" +
                (logicPageBounds.x) + "," +
                (logicPageBounds.y) + "," +
                (logicPageBounds.x + logicPageBounds.width) + "," +
                (logicPageBounds.y + logicPageBounds.height);

        return extendsValue;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public ValueSetIdentifier getCurrentValueSetIdentifier()
    {
        return currentValueSetIdentifier;
    }

    public void overrideMenuImage(BufferedImage image)
    {
        overriddenMenuImage = image;
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.MENU_PREVIEW_CHANGE);
    }

    private void readOverriddenMenuImageOnDisk()
    {
        File file = getWorkingMenuImageResourceFile();
        // A missing working image is not an error. The menu image then falls back to the published
        // resource.
        if (!file.exists())
        {
            return;
        }

        try
        {
            // A read failure is only printed and leaves any earlier override in place.
            overriddenMenuImage = ImageIO.read(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public Image getMenuImage() {
        // An override, whether set directly or read from the working directory, hides the
        // published resource image until it is cleared.
        if (overriddenMenuImage == null) {
            return languageInfo.getImage(menuImageResourceKey);
        } else {
            return overriddenMenuImage;
        }
    }

    public boolean isMenuImageUnPublished()
    {
        // Any override counts as unpublished, so this is true whenever getMenuImage is not using
        // the resource key.
        return overriddenMenuImage != null;
    }

    File getWorkingPreviewImageResourceFile()
    {
        return new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, previewImageResourceKey);
    }

    File getWorkingMenuImageResourceFile()
    {
        return new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, menuImageResourceKey);
    }

    private void processPropertyDisplayedFields(List<EditorDefinitionPiece> editorDefinitionPieces, DisplayedFieldProcessor processor, String displayNameKeyFromParent)
    {
        Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator();

        String suggestedDisplayNameKey = null;

        while (iterator.hasNext())
        {
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            Path path = null;

            if (editorDefinitionPiece instanceof RowPiece)
            {
                suggestedDisplayNameKey = ((RowPiece)editorDefinitionPiece).getDisplayNameKey();
            }
            else if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
            {
                path = ((PropertyDisplayedFieldPiece) editorDefinitionPiece).getPropertyPath();
            }
            else if (editorDefinitionPiece instanceof RadioButtonPiece radioButtonPiece)
            {
                path = radioButtonPiece.getPropertyPath();

                // A radio button without its own display name key keeps the key set by an earlier
                // sibling instead of clearing it.
                if (radioButtonPiece.getDisplayNameKey() != null)
                {
                    suggestedDisplayNameKey = radioButtonPiece.getDisplayNameKey();
                }
            }

            if (path != null)
            {
                // The key passed on is the one inherited from the parent, not a key set by a row
                // or radio button at this level, so a label applies to that piece's children.
                processor.process(path, displayNameKeyFromParent);
            }

            // Recursion always descends into the children, even for pieces that produced no path.
            // Children receive the key found so far at this level, and it carries over to later
            // siblings because the key is not reset between iterations.
            processPropertyDisplayedFields(editorDefinitionPiece.getChildPieces(), processor, suggestedDisplayNameKey);
        }
    }

    public void createCompiledPropertiesFromDisplayedFields()
    {
        processPropertyDisplayedFields(microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces(), new DisplayedFieldProcessor()
        {
            @Override
            public void process(Path propertyPath, String suggestedDisplayNameKey)
            {
                addDisplayedFieldAsCompiledProperty(propertyPath);
            }
        }, null);
    }

    private void addDisplayedFieldAsCompiledProperty(Path propertyPath)
    {
        if (shouldAddCompiledPropertyFromDisplayedField(propertyPath) == false)
        {
            return;
        }

        EditorCompiledProperty compiledProperty = getCompiledProperty(propertyPath.getPath(), propertyPath.getAttribute());
        // Existing compiled properties for the same path and attribute are left untouched, so
        // running the pass again does not duplicate them.
        if (compiledProperty == null)
        {
            Property property = getProperty(propertyPath.getPath());
            // Simulation values are never turned into compiled properties. This applies to a
            // reference name starting with "simulation", equal to "simvalue", or sitting under a
            // "simulation-values" parent.
            if (isKnownSimulationValue(property) == false)
            {
                // Non-interactive helpers stand in for the user. The attribute always comes from
                // the displayed field's path, and the default prompt is always accepted.
                EditorCompiledProperty editorCompiledProperty = addCompiledProperty(new AlwaysSelectAttributeFromPath(propertyPath), new AlwaysAcceptDefaultCompiledPropertyPrompt(), property);
                postProcessCompiledProperty(editorCompiledProperty);
            }
        }
    }

    private class AlwaysSelectAttributeFromPath implements SelectAttributeInteraction
    {
        Path path;

        public AlwaysSelectAttributeFromPath(Path path)
        {
            this.path = path;
        }

        @Override
        public String selectAttribute(String defaultAttribute, @SuppressWarnings("rawtypes") List attributes, ImmutableProperty property)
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

    private boolean shouldAddCompiledPropertyFromDisplayedField(Path path)
    {
        try
        {
            String lastNodeReferenceName = PathInstance.getLastNodeReferenceName(path);

            // These reference names are excluded from becoming compiled properties even when they
            // appear among the displayed fields. A path whose last node has no reference name
            // throws here and is treated as "do not add".
            if ((lastNodeReferenceName.equals("SHOWPROP_S")) || (lastNodeReferenceName.equals("SHOWPROP_M")) || (lastNodeReferenceName.equals("SHOWPROP_L")) || (lastNodeReferenceName.equals("property-page-text")) || (lastNodeReferenceName.equals("editpriv")))
            {
                return false;
            }

            EditorWellKnownProperty displayName = getWellKnownProperty(WellKnownPropertyConstants.DISPLAY_NAME);

            if (displayName == null)
            {
                return true;
            }

            List<EditorWellKnownProperty.Property> displayNameProperties = displayName.getProperties();

            if (!displayNameProperties.isEmpty())
            {
                // Only the first display-name property is compared. A match means the field is
                // already compiled under the well-known display name.
                if (path.equals(displayNameProperties.get(0).getPath()))
                {
                    // already there, so don't add it
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Path: " + path);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void createCompiledPropertiesFromConditionalReceptacles(ConditionalReceptaclesCompilerPropertiesInteraction interaction)
    {
        List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList = gatherConditionalReceptacleCompiledPropertyInfo(interaction);
        // This passes on whatever the gathering step returned, which is null when the receptacle
        // and property counts do not match.
        addCompiledPropertyFromConditionalReceptacle(compiledPropertyInfoList, interaction);
    }

    public List<ConditionalReceptacleCompiledPropertyInfo> gatherConditionalReceptacleCompiledPropertyInfo(ConditionalReceptaclesCompilerPropertiesInteraction interaction)
    {
        List<MicroblockShapeDefinitionEditor.ReceptacleInformation> inputReceptacles = new ArrayList<>();
        List<MicroblockShapeDefinitionEditor.ReceptacleInformation> outputReceptacles = new ArrayList<>();
        microblockShapeDefinitionEditor.gatherAllReceptacles(inputReceptacles, outputReceptacles);

        List<Property> inputProperties = new ArrayList<>();
        List<Property> outputProperties = new ArrayList<>();
        getAllPropertiesWithAttribute(corePropertiesRoot, "section", "ispace", inputProperties);
        getAllPropertiesWithAttribute(corePropertiesRoot, "section", "ospace", outputProperties);

        // A count mismatch is reported and null is returned, except for Conditional definitions,
        // where it goes on and the per-list helper drops whichever list does not match. Callers
        // must handle a null result.
        if (!(inputReceptacles.size() == inputProperties.size() && outputReceptacles.size() == outputProperties.size()) &&
                compiledDefinitionType != CompiledDefinitionType.Conditional)
        {
            interaction.reportMessage("The number of receptacles on the microblock does not match the number of I/O properties in the microblock (" + definitionName + ").");
            return null;
        }

        List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList = new ArrayList<>();

        gatherConditionalReceptacleCompiledPropertyInfo(inputReceptacles, inputProperties, compiledPropertyInfoList);
        gatherConditionalReceptacleCompiledPropertyInfo(outputReceptacles, outputProperties, compiledPropertyInfoList);

        return compiledPropertyInfoList;
    }

    public class ConditionalReceptacleCompiledPropertyInfo
    {
        private MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation;
        private Property valueProperty;
        private Path compiledValuePropertyPath;
        private String gqlExpressionOfIOProperty;
        private String gqlExpressionOfOptionProperty;
        private String reasonWillNotAdd;
        private boolean willAdd;

        public ConditionalReceptacleCompiledPropertyInfo(MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation, Property valueProperty, Path compiledValuePropertyPath, String gqlExpressionOfIOProperty, String gqlExpressionOfOptionProperty, boolean willAdd, String reasonWillNotAdd)
        {
            this.receptacleInformation = receptacleInformation;
            this.valueProperty = valueProperty;
            this.compiledValuePropertyPath = compiledValuePropertyPath;
            this.gqlExpressionOfIOProperty = gqlExpressionOfIOProperty;
            this.gqlExpressionOfOptionProperty = gqlExpressionOfOptionProperty;
            this.reasonWillNotAdd = reasonWillNotAdd;
            this.willAdd = willAdd;
        }

        public MicroblockShapeDefinitionEditor.ReceptacleInformation getReceptacleInformation()
        {
            return receptacleInformation;
        }

        public Path getCompiledValuePropertyPath()
        {
            return compiledValuePropertyPath;
        }

        public String getGqlExpressionOfIOProperty()
        {
            return gqlExpressionOfIOProperty;
        }

        public String getGqlExpressionOfOptionProperty()
        {
            return gqlExpressionOfOptionProperty;
        }

        public String getReasonWillNotAdd()
        {
            return reasonWillNotAdd;
        }

        public boolean willAdd()
        {
            return willAdd;
        }
    }

    private void gatherConditionalReceptacleCompiledPropertyInfo(List<MicroblockShapeDefinitionEditor.ReceptacleInformation> receptacles, List<Property> receptaclePoperties, List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList)
    {
        // Receptacles and properties are paired by index, so a count mismatch means no pairing is
        // possible. The whole list is then skipped silently, which is how Conditional definitions
        // with mismatched counts end up producing no entries here.
        if (receptacles.size() != receptaclePoperties.size())
        {
            return;
        }

        for (int index = 0; index < receptacles.size(); index++)
        {
            MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation = receptacles.get(index);
            String conditionalXPath = receptacleInformation.getConditionalXPath();

            if (conditionalXPath == null || conditionalXPath.trim().equals(""))
            {
                continue;
            }

            if (!receptacleInformation.isConditionalValid())
            {
                String errorMessage = "The property for receptacle '" + receptacleInformation.getName() + "' at minimum index " + receptacleInformation.getMinimumIndex() + " has an invalid conditional property. We cannot add it until the errors are corrected.";

                ConditionalReceptacleCompiledPropertyInfo info = new ConditionalReceptacleCompiledPropertyInfo(receptacleInformation, null, null, null, null, false, errorMessage);
                compiledPropertyInfoList.add(info);
                continue;
            }

            Path compiledValuePropertyPath = new PathInstance(receptacleInformation.getConditionalXPath(), receptacleInformation.getConditionalAttribute());
            Property valueProperty = getProperty(compiledValuePropertyPath.getPath());
            Property conditionalProperty = receptaclePoperties.get(index);

            // "value" resolves to an existing compiled or path-translation expression first, and
            // only then to the computed heritage path.
            String gqlExpressionOfOptionProperty = getResolvedGQLExpression( valueProperty, "value");

            // The conditional I/O property is addressed through its "is-absent" attribute, and
            // that expression is the key used to detect an existing compiled property.
            String gqlExpressionToIsAbsentProperty = getResolvedGQLExpression(conditionalProperty, "is-absent");

            EditorCompiledProperty existingCompiledProperty = getCompiledPropertyByGQLExpression(gqlExpressionToIsAbsentProperty);

            boolean doesAlreadyExist = false;
            String reasonWillNotAdd = null;

            if (existingCompiledProperty != null)
            {
                doesAlreadyExist = true;
                reasonWillNotAdd = "The compiled property already exists";
            }

            // The argument order differs from the local names. The is-absent expression goes into
            // the IO-property slot, and the option value expression goes into the option slot.
            ConditionalReceptacleCompiledPropertyInfo info = new ConditionalReceptacleCompiledPropertyInfo(receptacleInformation, valueProperty, compiledValuePropertyPath, gqlExpressionToIsAbsentProperty, gqlExpressionOfOptionProperty, !doesAlreadyExist, reasonWillNotAdd);
            compiledPropertyInfoList.add(info);
        }
    }

}
