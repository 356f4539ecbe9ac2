/*
 * Writes one OCL microblock into the compiled XML format by overriding the generic microblock
 * writer's hooks. writeOutProperties builds a fixed BLKD "def" block whose nested "data" directory
 * holds a PGRP group. That group gets the Inputs group, the Outputs group, then each parameter and
 * each status element, in that order. Value sets and the text child are written as nothing, and
 * edit privilege is always requested. Parameter values pass through one shared US-locale
 * formatter, which the constructor sets up.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledValueSetInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

public class OclMicroblockReaderWriter extends MicroblockReaderWriter
{
    private static final String FLAG_UR = "UR";
    private static final String FLAG_D = "D";
    private static final String INPUT_ANALOG_ACCESS = "ispc,4,normal,0,0;?";
    private static final String INPUT_DIGITAL_ACCESS = "ispc,4,real,0,0;?";
    private static final String OUTPUT_DIGITAL_ACCESS = "ospc,4,real,0,0;?";
    private static final String DIGITAL_DEFINITION = "#CommonUI/OnOff";
    private static final String OUTPUT_ANALOG_ACCESS = "ospc,4,normal,0,0;?";
    private static final String PAR_ACCESS = "par,4,normal,0,0;?";
    private static final String STAT_ACCESS = "stat,4,normal,0,0;?";
    private static final String STAT_ACCESS2 = "stat,4,normal,0,2;?";
    private static final String FLAGS = "flags";
    private static final String ACCESS = "access";
    private static final String INPUT_PREFIX = "_input";
    private static final String OUTPUT_PREFIX = "_output";
    /**
     * Shared by every fixPrecision call on this instance; the constructor finishes configuring it.
     */
    private NumberFormat valueNumberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Locale.US keeps the decimal separator a dot whatever the default locale is. With a minimum
     * of six fraction digits, the maximum is raised to six as well, so every formatted value has
     * exactly six decimals and no grouping commas.
     */
    public OclMicroblockReaderWriter(boolean useEikonCompatibilityMode, Foundation.ApplicationContext applicationContext, ChoiceLord choiceLord)
    {
        super(useEikonCompatibilityMode, applicationContext, choiceLord);
        valueNumberFormat.setMinimumFractionDigits(6);
        valueNumberFormat.setGroupingUsed(false);

    }

    @Override
    protected void writeExtents(Element parentElement, Microblock microblock, Point originOffset)
    {
        // The cast assumes the base class only passes OclMicroblockInstance objects here; any
        // other Microblock fails with ClassCastException.
        OclMicroblockInstance oclMicroblock = (OclMicroblockInstance) microblock;
        Rectangle logicPageBounds = oclMicroblock.getLogicPageBounds();
        // Shifts the bounds so they are relative to the given origin before the corners are
        // written.
        logicPageBounds.translate(-originOffset.x, -originOffset.y);
        Element extents = new Element("CHRSTR");
        parentElement.addContent(extents);
        extents.setAttribute("reference-name", "extents");
        // Written as two corners, left,top,right,bottom, rather than x,y,width,height. For
        // example, bounds x=100 y=50 w=40 h=20 with offset (10,10) give "90,40,130,60".
        String extendsValue = logicPageBounds.x + "," + logicPageBounds.y +
                "," + (logicPageBounds.x + logicPageBounds.width) + "," + (logicPageBounds.y + logicPageBounds.height);
        extents.setAttribute("value", extendsValue);
    }

    @Override
    protected void writeOutProperties(CompileVersion compileVersion, Element microblockElement,
                                      Microblock microblock, SerializeErrorInteraction serializeErrorInteraction,
                                      MultiblockHeritageStack heritage,
                                      ValueSetIdentifier valueSetIdentifier, Locale locale,
                                      PropertyConditional propertyConditional)
    {

        OclMicroblockInstance oclMicroblock = (OclMicroblockInstance) microblock;
        String title = oclMicroblock.getTitle();
        // A missing title becomes an empty gcp-text attribute rather than leaving the attribute
        // off.
        if(title == null)
            title = "";
        microblockElement.setAttribute("gcp-text", title);


        // The def block and its template, exec and data children are identical for every OCL
        // microblock; only the contents of the PGRP group below vary.
        Element defElement = new Element("BLKD");
        defElement.setAttribute("reference-name", "def");
        defElement.setAttribute("logic-popup-set", "$dc/actsets/ocl_default");

        Element propertyTemplate = new Element("URL");
        propertyTemplate.setAttribute("reference-name", "propertytemplate");
        propertyTemplate.setAttribute("value", "/_common/%ui/properties/equip_templates/mb_oclx1");
        defElement.addContent(propertyTemplate);

        Element logicElement = new Element("URL");
        logicElement.setAttribute("reference-name", "logictemplate");
        logicElement.setAttribute("value", "/_common/%ui/logic/mb_oclx1");
        defElement.addContent(logicElement);

        Element execElement = new Element("CHRSTR");
        execElement.setAttribute("reference-name", "exec");
        execElement.setAttribute("value", "MbOCL");
        defElement.addContent(execElement);

        Element dataElement = new Element("DIR");
        dataElement.setAttribute("reference-name", "data");
        defElement.addContent(dataElement);


        Element cbRefElement = new Element("PGRP");
        cbRefElement.setAttribute("reference-name", "%cb_referencename");
        cbRefElement.setAttribute("action-set", "$dc/actsets/ocl_default");
        dataElement.addContent(cbRefElement);

        // The order of these four calls sets the child order inside the group. Inputs and outputs
        // each arrive as one sub-group, while parameters and statuses are added directly as loose
        // elements.
        writeInputs(oclMicroblock, cbRefElement);

        writeOutputs(oclMicroblock, cbRefElement);

        writeParameters(oclMicroblock, cbRefElement);

        writeStatuses(oclMicroblock, cbRefElement);


        // The def block is attached only after its whole subtree has been filled.
        microblockElement.addContent(defElement);
    }

    /**
     * Writes no value sets for OCL microblocks.
     */
    @Override
    protected void writeOutValueSets(CompileVersion compileVersion,
            Element parentElement, Microblock microblock, Point originOffset,
            SerializeErrorInteraction serializeErrorInteraction, OSpaceCalculator oSpaceCalculator, Point valueSetOriginOffset, boolean isMetric, LogicBlock logicBlockContainingMicroblock,
            MultiblockHeritageStack multiblockHeritageStack, CompiledValueSetInfo compiledValueSetInfo) { /* No-op */ }

    /**
     * Writes no text child for OCL microblocks.
     */
    @Override
    protected void writeOutTextChild(Element microblockElement, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Locale locale) { /* No-op */ }


    @Override
    protected boolean alwaysWriteOutEditPrivilege() {
        // Forces the base class to emit the edit privilege for every OCL microblock.
        return true;
    }

    @Override 
    protected void writeOutGCPTextOnMicroblockElement(Element microblockElement,
            Microblock microblock, ValueSetIdentifier valueSetIdentifier,
            Locale locale)
    {
        // Sets gcp-text from the display-name property only when that property's path exists and
        // has a value for this value set. Otherwise the element keeps whatever gcp-text it already
        // has.
        String gcpText = null;
        Path gcpTextXPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);

        if (gcpTextXPath != null)
            gcpText = microblock.getPropertyValue(gcpTextXPath, valueSetIdentifier);
        if (gcpText != null)
        {
            microblockElement.setAttribute("gcp-text", gcpText);
        }
    }

    private void writeInputs(OclMicroblockInstance oclMicroblock, Element cbRefElement)
    {
        Element inputsElement = new Element("PGRP");
        inputsElement.setAttribute("reference-name", "Inputs");

        List inputs = oclMicroblock.getInputReceptacles();
        for(int i = 0; i < inputs.size(); ++i)
        {
            Receptacle receptacle = (Receptacle)inputs.get(i);
            // Names use a 1-based position, so a receptacle with short name "A" in the first slot
            // becomes "A_input1". Two receptacles with the same short name still get distinct
            // names.
            String name = receptacle.getShortName() + INPUT_PREFIX + (i+1);

            // Only BINARY maps to BOOL; every other receptacle type is written as REAL with the
            // analog access string and no definition attribute.
            String type = (receptacle.getType() == Type.BINARY) ? "BOOL" : "REAL";


            Element inputElement = new Element(type);
            inputElement.setAttribute("reference-name", name);
            inputElement.setAttribute(FLAGS, FLAG_UR);
            if(receptacle.getType() == Type.BINARY)
            {
                inputElement.setAttribute(ACCESS, INPUT_DIGITAL_ACCESS);
                inputElement.setAttribute("definition", DIGITAL_DEFINITION);
            } else
            {
                inputElement.setAttribute(ACCESS, INPUT_ANALOG_ACCESS);
            }

            inputsElement.addContent(inputElement);
        }
        cbRefElement.addContent(inputsElement);
    }

    private void writeOutputs(OclMicroblockInstance oclMicroblock, Element cbRefElement)
    {
        Element outputsElement = new Element("PGRP");
        outputsElement.setAttribute("reference-name", "Outputs");

        List outputs = oclMicroblock.getOutputReceptacles();
        for(int i = 0; i < outputs.size(); ++i)
        {
            Receptacle receptacle = (Receptacle)outputs.get(i);
            // Outputs are numbered 1-based in their own sequence, independent of the inputs, so
            // the first output named "Q" becomes "Q_output1".
            String name = receptacle.getShortName() + OUTPUT_PREFIX + (i+1);

            // Same BOOL/REAL split as the inputs, but using the output access strings.
            String type = (receptacle.getType() == Type.BINARY) ? "BOOL" : "REAL";

            Element outputElement = new Element(type);
            outputElement.setAttribute("reference-name", name);
            outputElement.setAttribute(FLAGS, FLAG_UR);
            if(receptacle.getType() == Type.BINARY)
            {
                outputElement.setAttribute(ACCESS, OUTPUT_DIGITAL_ACCESS);
                outputElement.setAttribute("definition", DIGITAL_DEFINITION);
            } else
            {
                outputElement.setAttribute(ACCESS, OUTPUT_ANALOG_ACCESS);
            }

            outputsElement.addContent(outputElement);
        }
        cbRefElement.addContent(outputsElement);
    }

    private void writeParameters(OclMicroblockInstance oclMicroblock, Element cbRefElement)
    {
        List<OclMicroblockInstance.OclValue> parameters = oclMicroblock.getParameters();
        for(OclMicroblockInstance.OclValue oclValue : parameters)
        {
            // The element tag is the parameter's own type string, so the type must be a valid XML
            // element name or JDOM rejects it.
            Element parElement = new Element(oclValue.getType());
            parElement.setAttribute("reference-name", oclValue.getName());
            // Parameters carry the D flag and a value, while inputs, outputs and statuses carry UR
            // and no value.
            parElement.setAttribute(FLAGS, FLAG_D);
            parElement.setAttribute(ACCESS, PAR_ACCESS);

            // The stored string is reparsed and reformatted so every parameter value has exactly
            // six decimals.
            String realValue = fixPrecision(oclValue.getValue());

            parElement.setAttribute("value", realValue);
            parElement.setAttribute("gcp-text", oclValue.getText());
            cbRefElement.addContent(parElement);
        }
    }

    private void writeStatuses(OclMicroblockInstance oclMicroblock, Element cbRefElement)
    {
        List<OclMicroblockInstance.OclValue> statuses = oclMicroblock.getStatuses();
        for(OclMicroblockInstance.OclValue oclValue : statuses)
        {
            String type = oclValue.getType();
            // Types beginning with "UNS" get the alternate status access string; all other status
            // types share the default one.
            String accessStatus = (type.startsWith("UNS")) ? STAT_ACCESS2 : STAT_ACCESS;
            Element statElement = new Element(type);
            statElement.setAttribute("reference-name", oclValue.getName());
            statElement.setAttribute(FLAGS, FLAG_UR);
            statElement.setAttribute(ACCESS,accessStatus);
            statElement.setAttribute("gcp-text", oclValue.getText());
            cbRefElement.addContent(statElement);
        }
    }

    /**
     * Parses through float, so the result carries float precision. "2.5" becomes "2.500000", and
     * "0.1" also becomes "0.100000" after rounding to six places. A non-numeric string throws
     * NumberFormatException, and null throws NullPointerException.
     */
    private String fixPrecision(String value)
    {
        float floatValue = Float.parseFloat(value);
        return valueNumberFormat.format(floatValue);
    }
}
