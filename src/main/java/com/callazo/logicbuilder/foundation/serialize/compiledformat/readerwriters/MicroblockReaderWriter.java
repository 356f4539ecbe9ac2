package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledValueSetInfo;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ValueSetReferenceNameInfo;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * This class is responsible for reading and writing out a microblock.
 */
public class MicroblockReaderWriter
{
	protected boolean useEikonCompatibilityMode;
	private Foundation.ApplicationContext applicationContext;
	private ChoiceLord choiceLord;

    public MicroblockReaderWriter(boolean useEikonCompatibilityMode, Foundation.ApplicationContext applicationContext, ChoiceLord choiceLord)
    {
        this.useEikonCompatibilityMode = useEikonCompatibilityMode;
        this.applicationContext = applicationContext;
        this.choiceLord = choiceLord;
    }

    /**
     * Reading is not done here; the call only prints a message and leaves the target unchanged.
     */
    public void read(Element microblockElement, AddService addService, Librarian librarian, LogicBlock target, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifierLord valueSetIdentifierLord, SerializeErrorInteraction serializeErrorInteraction)
	{
        // Reading the compiled format is not supported
        System.out.println("Do not read compiled format");
    }

	/**
	 * This method is responsible for writing out a given microblock
	 * into a compiled-logic format.
	 * 
	 * @param compileVersion The version to compile to
	 * @param parentElement The element to write the block to
	 * @param microblock The block to write out
	 * @param interaction The interaction object used to report compiling errors (warnings)
	 * @param oSpaceCalculator The outside space calculator for the block
	 * @param originOffset The offset subtracted from the block's logic page bounds
	 * @param isMetric Whether the connection should be formatted for metric
	 * @param logicBlockContainingMicroblock The logic block containing the given microblock (may be null)
     * @param referenceNameMangler The reference name mangler to be used for the entire serialization
     * @param heritage The heritage of this microblock (from looking at the multiblocks above it)
     * @param compiledValueSetInfo The value sets to write out
     */
	public void write(CompileVersion compileVersion,
                         Element parentElement,
                         Microblock microblock,
                         SerializeErrorInteraction interaction,
                         OSpaceCalculator oSpaceCalculator,
		                 Point originOffset,
                         boolean isMetric,
                         LogicBlock logicBlockContainingMicroblock,
                         ReferenceNameMangler referenceNameMangler,
                         MultiblockHeritageStack heritage,
                         CompiledValueSetInfo compiledValueSetInfo)
	{
        // Create a new BLK element and set the attributes.
        Element microblockElement = new Element("BLK");
		// The BLK element is attached to the parent before it is filled, so a failure partway
		// through still leaves a partial BLK in the document.
		parentElement.addContent(microblockElement);
		
		String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
		microblockElement.setAttribute("reference-name", referenceName);
		microblockElement.setAttribute("pgid", Integer.toString(microblock.getPropertyGroupId()));

        ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();
        
        // The definition attribute is set before any child elements are added, and on failure the
        // error is reported without stopping the remaining output.
        writeOutDefinition(microblockElement, microblock, interaction, heritage, compiledValueSetInfo);

        writeOutMicroblockChildrenElements(compileVersion, microblockElement, microblock, originOffset, interaction, oSpaceCalculator, isMetric, heritage, defaultValueSetInfo.getValueSetIdentifier(), defaultValueSetInfo.getValueSetIdentifier().getLanguageInfo().getLocale(), new DefaultValueSetPropertyConditional());
        // The default value set is written directly on the BLK element with every property, then
        // each value set follows as a VALUESET child holding only overridden properties.
        writeOutValueSets(compileVersion, microblockElement, microblock, originOffset, interaction, oSpaceCalculator, originOffset, isMetric, logicBlockContainingMicroblock, heritage, compiledValueSetInfo);
    }

    private void writeOutMicroblockChildrenElements(CompileVersion compileVersion, Element parentElement, Microblock microblock, Point originOffset, SerializeErrorInteraction interaction, OSpaceCalculator oSpaceCalculator, boolean isMetric, MultiblockHeritageStack heritage, ValueSetIdentifier valueSetId, Locale locale, PropertyConditional shouldWriteProperty)
    {
        writeExtents(parentElement, microblock, originOffset);
        writeOutEditPrivilege(parentElement, microblock, valueSetId);
        writeOutInputs(parentElement, microblock, oSpaceCalculator);
        writeOutXData(parentElement, microblock, isMetric, valueSetId);

        writeOutTextChild(parentElement, microblock, valueSetId, locale);
		writeOutPropertyPageElement(parentElement, microblock, valueSetId, locale);

		writeOutProperties(compileVersion, parentElement, microblock, interaction, heritage, valueSetId, locale, shouldWriteProperty);

        writeOutGCPTextOnMicroblockElement(parentElement, microblock, valueSetId, locale);
    }

    protected void writeOutValueSets(CompileVersion compileVersion, Element parentElement, Microblock microblock, Point originOffset, SerializeErrorInteraction interaction, OSpaceCalculator oSpaceCalculator, Point spacePoint, boolean isMetric, LogicBlock logicBlockContainingMicroblock, MultiblockHeritageStack heritage, CompiledValueSetInfo compiledValueSetInfo)
    {
        // Value sets are only emitted for version 5.0 and later; older versions get the default
        // value set output alone.
        if(compileVersion.isBefore(CompileVersion.FiveZero))
        {
            return;
        }

        ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();
        // One conditional is created for all value sets and re-pointed at each one in turn by
        // initialize, so the loop order decides which value set it filters for.
        NonDefaultValueSetPropertyConditional writeNonDefaultProperty = new NonDefaultValueSetPropertyConditional(microblock, defaultValueSetInfo.getValueSetIdentifier(), defaultValueSetInfo.getLocale());

        for(ValueSetReferenceNameInfo valueSetInfo : compiledValueSetInfo.getValueSetReferenceNameInfo())
        {
            writeNonDefaultProperty.initialize(valueSetInfo.getValueSetIdentifier(), valueSetInfo.getLocale());

            Element valueSetElement = NativeFormatConstants.addElement(parentElement, "VALUESET", valueSetInfo.getReferenceName(), null);
            writeOutMicroblockChildrenElements(compileVersion, valueSetElement, microblock, originOffset, interaction, oSpaceCalculator, isMetric, heritage, valueSetInfo.getValueSetIdentifier(), valueSetInfo.getLocale(), writeNonDefaultProperty);
        }
    }

    private void writeOutDefinition(Element microblockElement, Microblock microblock, SerializeErrorInteraction interaction, MultiblockHeritageStack heritage, CompiledValueSetInfo compiledValueSetInfo)
    {
        MicroblockDefinition microblockDefinition = (MicroblockDefinition) microblock.getDefinition();
        CompiledDefinition compiledDefinition = microblockDefinition.getCompiledDefinition();
		ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();
        String definitionName = buildDefinitionName(compiledDefinition.getDefinitionName(microblock, defaultValueSetInfo.getLocale(), defaultValueSetInfo.getValueSetIdentifier()));

        try
		{
			microblockElement.setAttribute("definition", definitionName);
		}
        catch (Exception e)
		{
			e.printStackTrace();
			// Report internal error (non-recoverable)
			MicroblockDefinition definition = (MicroblockDefinition)microblock.getDefinition();
			ErrorHolder error = new ErrorHolder("Failed to write out microblock definition (Internal Error) for '" + microblock.getReferenceName() + "'", microblock.getReferenceName() + "-" + definition.getDefinitionName(), ErrorLevel.FATAL);
			error.addSource(microblock, heritage);

			interaction.reportSerializationError(error);
		}
    }

    private String buildDefinitionName(String definitionName)
    {
        // Both branches return the name unchanged, so the result always equals the input,
        // including null.
        if (definitionName != null && definitionName.contains("modeled"))
        {
            return definitionName;
        }
        return definitionName;
    }

    private void writeOutEditPrivilege(Element microblockElement, Microblock microblock, ValueSetIdentifier valueSetIdentifier)
	{

		 // See if we have the access control edit privilege property 
        Path editPrivPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.EDIT_PRIVILEGE);
        // Blocks without the edit privilege property get no editpriv element.
        if (editPrivPath == null)
        {
        	return;
        }
        String editPrivValue = microblock.getPropertyValue(editPrivPath, valueSetIdentifier);
        
        // An empty edit privilege is left out unless a subclass asks for it always to be written,
        // in which case "0" is written in its place.
        if ("".equals(editPrivValue))
        {
        	if (!alwaysWriteOutEditPrivilege())
        	{
        		return;
        	}
        	editPrivValue = "0";
        }
        
        Element editPriv = new Element("CHRSTR");
        editPriv.setAttribute("reference-name", "editpriv");
        editPriv.setAttribute("value", editPrivValue);
        microblockElement.addContent(editPriv);
	}

    /**
     * Whether the edit privilege is written out even when it is empty.
     * @return true to write "0" for an empty edit privilege
     */
    protected boolean alwaysWriteOutEditPrivilege()
	{
		return false;
	}
    
    private void writeOutXData(Element microblockElement, Microblock microblock, boolean isMetric, ValueSetIdentifier valueSetId)
	{
        String xdata = microblock.getXData(valueSetId, isMetric);
        // A null xdata means no xdata element is written; an empty string is still written.
        if (xdata == null)
        {
        	return;
        }
        
		Element xdataElement = new Element("CHRSTR");
        microblockElement.addContent(xdataElement);
        xdataElement.setAttribute("reference-name", "xdata");
        xdataElement.setAttribute("value", xdata);
	}
    
    /**
     * Write out the compiled properties of the block into a "defaults" directory,
     * followed by its read-only properties.
     * 
     * @param compileVersion 
     *          The version to compile to
     * @param microblockElement 
     *          The element into which the defaults directory will be placed
     * @param microblock 
     *          The microblock being saved
     * @param errorInteraction 
     *          The failure interaction to use if problems occur
     * @param heritage
     *          The heritage for any error reporting
     */
    protected void writeOutProperties(CompileVersion compileVersion, Element microblockElement, Microblock microblock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack heritage, ValueSetIdentifier valueSetId, Locale locale, PropertyConditional shouldWriteProperty)
    {
    	String wrlName = "defaults";

		//As a small optimization, if a block has zero compiled properties, don't even create the defaults directory.
		if(microblock.getMicroblockDefinition().getCompiledProperties().size() == 0)
		{
			return;
		}
		
		Element dirElement = NativeFormatConstants.addElement(microblockElement, "DIR", wrlName, null);

		List<CompiledProperty> compiledProperties = microblock.getMicroblockDefinition().getCompiledProperties();

		for (CompiledProperty compiledProperty : compiledProperties)
		{
			writeOutSingleCompiledProperty(compileVersion, dirElement, microblock, compiledProperty, valueSetId, errorInteraction, heritage, shouldWriteProperty);
		}
	
        writeOutReadOnlyProperites(compileVersion, microblock, errorInteraction, valueSetId, dirElement);
	}


    protected interface PropertyConditional
    {
        /**
         * Decides whether a compiled property is written for the value set being processed.
         */
        boolean shouldBeCompiled(CompiledProperty property);
    }

    /**
     * Used for the default value set output, where every compiled property is written.
     */
    public class DefaultValueSetPropertyConditional implements  PropertyConditional
    {
        @Override
        public boolean shouldBeCompiled(CompiledProperty property)
        {
            return true;
        }
    }

    /**
     * Used for the VALUESET elements; it keeps state between calls, so each instance serves only
     * one write pass at a time.
     */
    public class NonDefaultValueSetPropertyConditional implements PropertyConditional
    {
        private Microblock microblock;
        private ValueSetIdentifier defaultValueSetIdentifier;
        private Locale defaultLocale;

        private ValueSetIdentifier currentValueSetIdentifier;
        private Locale currentLocale;

        public NonDefaultValueSetPropertyConditional(Microblock microblock, ValueSetIdentifier defaultValueSetIdentifier, Locale defaultLocale)
        {
            this.microblock = microblock;
            this.defaultValueSetIdentifier = defaultValueSetIdentifier;
            this.defaultLocale = defaultLocale;
        }

        /**
         * Must be called before each value set is written; the same instance is reused across the
         * loop and shouldBeCompiled reads the current identifier set here.
         */
        public void initialize(ValueSetIdentifier valueSetIdentifier, Locale locale)
        {
            this.currentValueSetIdentifier = valueSetIdentifier;
            this.currentLocale = locale;
        }

        @Override
        public boolean shouldBeCompiled(CompiledProperty property)
        {
            // Only properties overridden in the current value set are written into a VALUESET
            // element, so each value set carries just its differences from the default block
            // output.
            return microblock.isOverridden(property.getPath(), currentValueSetIdentifier);
        }
    }

    private void writeOutSingleCompiledProperty(CompileVersion compileVersion, Element dirElement, Microblock microblock, CompiledProperty compiledProperty, ValueSetIdentifier valueSetIdentifier, SerializeErrorInteraction interaction, MultiblockHeritageStack heritage, PropertyConditional propertyValueWriteOutConditional)
    {
        // Both checks must pass: the property's own version and value set rule, then the value-set
        // filter; either one alone skips the property without any error.
        if (!compiledProperty.shouldBeCompiled(compileVersion, microblock, valueSetIdentifier))
        {
            return;
        }

        if (!propertyValueWriteOutConditional.shouldBeCompiled(compiledProperty))
        {
            return;
        }

        String propertyValue = microblock.getPropertyValue(compiledProperty.getPath(), valueSetIdentifier);
		String referenceName = compiledProperty.getReferenceName();

		// The compiler operation may replace the raw value or return null; a null result means no
		// element is written for this property.
		propertyValue = compiledProperty.getCompilerOperation().process(microblock, compiledProperty, propertyValue, valueSetIdentifier, choiceLord);
		
		// Null is treated as fatal only when the operation does not allow null, otherwise the
		// property is silently left out.
		if (propertyValue == null)
		{
            // A null result is only reported when the compiler operation does not allow it
			if (!compiledProperty.getCompilerOperation().nullIsLegalProcessReturnValue())
			{
				ErrorHolder error = new ErrorHolder("Internal compiler failure", "Failed to get legal value for '" + compiledProperty.getGqlExpression() + "' property for " + microblock.getReferenceName() + " (" + microblock.getDefinitionName() + ")", ErrorLevel.FATAL);
				error.addSource(microblock, heritage);
				interaction.reportSerializationError(error);
			}
		}
		else
		{
			// Create a property element
            Element element = new Element("CHRSTR");
			element.setAttribute("value", propertyValue);
			element.setAttribute("expression", compiledProperty.getGqlExpression());
			element.setAttribute("reference-name", referenceName);
			dirElement.addContent(element);
		}
    }

	/**
	 * Checks to see which properties on the microblock are read-only and writes them to the compiled file
	 * @param compileVersion the version to which to compile
	 * @param microblock the block being compiled
	 * @param interaction the interaction handler in case warnings need to be sent
	 * @param valueSetIdentifier the value set to compile
	 * @param parentElement the element to add the read-only properties to
	 */
	private void writeOutReadOnlyProperites(CompileVersion compileVersion, Microblock microblock, SerializeErrorInteraction interaction, ValueSetIdentifier valueSetIdentifier, Element parentElement)
	{
		// Read-only markers are only written for version 5.0 and later, and they go inside the
		// same defaults directory as the compiled properties.
		if(!compileVersion.isBefore(CompileVersion.FiveZero))
		{
			// Counting starts at 1 and goes up for every path, even when one is skipped for a
			// missing property, so indexes can have gaps but are never repeated within one
			// directory.
			int counter = 1;
			for( Path path : microblock.getReadOnlyPropertyPaths())
			{
				writeOutSingleReadOnlyProperty(path, counter, parentElement, microblock, valueSetIdentifier, interaction);
				counter++;
			}
		}
	}
	
	/**
	 * Writes out a single read-only property under the given parentElement.
	 *
	 * @param path Path of the property to write
	 * @param uniquessIndex The property's number.  Used to ensure the property gets a unique reference-name.
	 * @param parentElement The element to add the property to
	 * @param microblock The microblock being written
	 * @param valueSetIdentifier The value set being written
	 * @param interaction Interaction to handle write errors
	 */
	private void writeOutSingleReadOnlyProperty( Path path, int uniquessIndex, Element parentElement, Microblock microblock, ValueSetIdentifier valueSetIdentifier, SerializeErrorInteraction interaction)
	{
		GQLProperty gqlProperty = microblock.getGQLProperty(new PathInstance(path.getPath(), "value"), false);

		// A missing property is only reported as a warning and this path is skipped, while the
		// counter in the caller still moves forward.
		if ( gqlProperty == null )
		{
			String microblockName = microblock.getShortDescription(valueSetIdentifier);
			interaction.reportSerializationError(new ErrorHolder("Failed to set read-only property for microblock " + microblockName, ErrorLevel.WARNING));
			return;
		}

		// Create a property element
		Element element = new Element("CHRSTR");
		parentElement.addContent(element);
		// The index keeps reference names distinct, e.g. the third read-only path becomes
		// "read-only-property-3".
		element.setAttribute("reference-name", "read-only-property-" + uniquessIndex);
		element.setAttribute("value", "true");
		
		String expression = gqlProperty.getGqlExpression();
		// The expression points at the ".is-readonly" flag of the property's value, and the value
		// is always "true".
		element.setAttribute("expression", expression + ".is-readonly");
	}
	
 	protected void writeOutGCPTextOnMicroblockElement(Element microblockElement, Microblock microblock, ValueSetIdentifier valueSetId, Locale locale)
	{
		// Use the display name, falling back to the reference name
		Path gcpTextPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
		String gcpText = null;
		if ( gcpTextPath != null )
		{
			gcpText = microblock.getPropertyValue(gcpTextPath, valueSetId);
			// A null, empty or blank display name falls back to the reference name, so gcp-text is
			// never left blank by the display name.
			if (gcpText==null || "".equals(gcpText.trim()))
			{
				gcpText = microblock.getReferenceName();
			}
		}
		else
		{
			gcpText = microblock.getReferenceName();
		}
		
		microblockElement.setAttribute("gcp-text", gcpText);
	}

	protected void writeOutTextChild(Element microblockElement, Microblock microblock, ValueSetIdentifier valueSetId, Locale locale)
    {
		Element textChild = new Element("CHRSTR");
        microblockElement.addContent(textChild);
        textChild.setAttribute("reference-name", "text");
        
        // getPropertyPageText returns "" when neither page text property exists, so the replace
        // call does not meet a null from that case.
        String propertyPageText = getPropertyPageText(microblock, valueSetId);
        // Replace carriage returns with spaces
        propertyPageText = propertyPageText.replace( '\r', ' ');
        textChild.setAttribute("gcp-text", propertyPageText);
	}

	/**
	 * Finds the correct property page text
	 * @param microblock The microblock whose text will be returned. Must not be null.
	 * @param valueSetIdentifier The value set to read the text from
	 * @return The correct text from the property page - can be the empty string
	 */
	private String getPropertyPageText(Microblock microblock, ValueSetIdentifier valueSetIdentifier)
	{
		WellKnownProperty name = WellKnownPropertyConstants.PROPERTY_PAGE_TEXT;
		String toReturn = "";

		Path textPath = microblock.getWellKnownPropertyXPath(name);

		// Fall back to the hidden property page text
		if(textPath == null)
		{
			name = WellKnownPropertyConstants.HIDDEN_PROPERTY_PAGE_TEXT;
			textPath = microblock.getWellKnownPropertyXPath(name);
		}

		if(textPath != null)
		{
			toReturn = microblock.getPropertyValue(textPath, valueSetIdentifier);
		}
		return toReturn;
	}

	/**
	 * Writes out the block's input receptacle indices as a comma separated list.
	 * @param microblockElement The element to add the inputs to
	 * @param microblock The microblock being written
	 * @param oSpaceCalculator The calculator providing the input receptacle indices
	 */
	private void writeOutInputs(Element microblockElement, Microblock microblock, OSpaceCalculator oSpaceCalculator)
	{
        List inputReceptacleIndices = oSpaceCalculator.getInputReceptacleIndices(microblock);
        // Blocks with no input receptacles get no inputs element at all rather than an empty
        // value.
        if ( inputReceptacleIndices.isEmpty() )
		{
			return;
		}

		Element inputsChild = new Element("CHRSTR");
        microblockElement.addContent(inputsChild);
        inputsChild.setAttribute("reference-name", "inputs");

        StringBuilder receptacleList = new StringBuilder();
		Iterator iterator = inputReceptacleIndices.iterator();
		while (iterator.hasNext())
		{
			Integer integer = (Integer) iterator.next();
			receptacleList.append(integer.toString());
			// A comma is placed only between entries, e.g. indices 1, 3 and 4 give "1,3,4".
			if ( iterator.hasNext() )
			{
				receptacleList.append(',');
			}
		}

        inputsChild.setAttribute("value", receptacleList.toString());
	}

	/**
	 * Writes out the extents of this microblock/multiblock in the logic page of the
	 * multiblock.
	 * @param parentElement The element to add the extents to
	 * @param microblock The microblock whose bounds will be written
	 * @param originOffset The offset subtracted from the bounds
	 */
	protected void writeExtents(Element parentElement, Microblock microblock, Point originOffset)
	{
		//adjust the bounds for the origin offset
		Rectangle logicPageBounds = microblock.getLogicPageBounds();

		// getLogicPageBounds is translated in place, so any caller sharing that Rectangle would
		// see it moved; the offset is subtracted, e.g. bounds (120,80,40,30) with offset (100,50)
		// become (20,30,40,30).
		logicPageBounds.translate(-originOffset.x, -originOffset.y);
		
		Element extents = new Element("CHRSTR");
		parentElement.addContent(extents);
		extents.setAttribute("reference-name", "extents");
		// Extents are written as left,top,right,bottom rather than x,y,width,height; for bounds
		// (20,30,40,30) the value is "20,30,60,60".
		String extendsValue =
			"" + logicPageBounds.x + "," + logicPageBounds.y + "," + (logicPageBounds.x
				+ logicPageBounds.width) + ","
				+ (logicPageBounds.y + logicPageBounds.height);
		extents.setAttribute("value", extendsValue);
	}

	/**
	 * Writes out the property pages for this microblock as a single element
	 * @param parent The element to contain the property page,
	 * @param microblock The microblock being saved 
	 * @param valueSetIdentifier The value set to read the page sizes from
	 * @param locale 
	 */
	protected void writeOutPropertyPageElement(Element parent, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Locale locale)
	{
		Element dirPropertyPage = new Element("DIR");
		parent.addContent(dirPropertyPage);
		dirPropertyPage.setAttribute("reference-name", "property_pages");

        // The small, medium and large elements are always added in this order, whatever their
        // values are.
        Element small = new Element("BOOL");
        Element medium = new Element("BOOL");
        Element large = new Element("BOOL");
            
        small.setAttribute("reference-name", "small");
        medium.setAttribute("reference-name", "medium");
        large.setAttribute("reference-name", "large");
        dirPropertyPage.addContent(small);
        dirPropertyPage.addContent(medium);
        dirPropertyPage.addContent(large);

		String smallPathValue = microblock.getPropertyValue(CompiledFormatConstants.SMALL_PATH, valueSetIdentifier);
		String mediumPathValue = microblock.getPropertyValue(CompiledFormatConstants.MEDIUM_PATH, valueSetIdentifier);
		String largePathValue = microblock.getPropertyValue(CompiledFormatConstants.LARGE_PATH, valueSetIdentifier);

		// A missing page size setting is written as "false", so all three BOOL elements always
		// carry a value.
		if (smallPathValue == null)
		{
			smallPathValue = "false";
		}
        if (mediumPathValue == null)
		{
			mediumPathValue = "false";
		}
        if (largePathValue == null)
		{
			largePathValue = "false";
		}
            
		small.setAttribute("value", smallPathValue);
        medium.setAttribute("value", mediumPathValue);
        large.setAttribute("value", largePathValue);
	}
}
