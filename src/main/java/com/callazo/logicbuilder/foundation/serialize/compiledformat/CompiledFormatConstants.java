/*
 * Holds the string and numeric constants that name the tags, attributes, reference names, paths
 * and file extensions of the compiled equipment format, plus a few helpers that work on JDOM
 * elements. readExtents parses an "x,y" value from a CHRSTR child into a Point, and
 * addDirectoryElement appends a DIR element to a parent. A static map of compiler operations is
 * handed to every operation constructor, and getCompilerOperation and getCompilerOperations read
 * only that map, so an operation is found only if its constructor put itself there.
 * SERIALIZER_INFO is a fixed CompiledSerializerInfo whose directories are empty, whose names pass
 * through unchanged and whose two flags are true.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.AlternateDisplayNameOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.AtLeastFourDecimalPlacesOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.AtLeastTwoDecimalPlacesOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.BitToBooleanOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.BooleanToNumberOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.COVEnableOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.DisplayResolutionOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FormatCSMultiStateTextOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FormatMultiStateTextOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FourDecimalPlaceOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FreeCoolEnabledOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ModeledPropertiesOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.MultistateArrayAlarmOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.MultistateArrayFaultOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NoDecimalPlaceOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NotOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NotificationThresholdOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NullOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NumberToBooleanOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ObjectIDOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.OutputTypeOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ProcessPriorityArrayOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.RSFDisplayOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.RSFTLOOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ReverseBitToBooleanOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.RoundedTwoDecimalPlaceOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.SevenSegmentLEDCompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.SpecificValueOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ToLowerCaseCompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ToOffNormalOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.TrendLogObjectNameOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.TwoDecimalPlaceOperation;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 *
 * The compiled format is a container mapped to the .equipment directory that  produced
 * a custom device
 */
public class CompiledFormatConstants
{
    /* general values for the algorithm */
    public static final String DEFS_CBS = "/defs/cbs/";
    /**
     * Alternative prefix to DEFS_CBS; it is used only to build GEN5_PROGRAM_DEFINITION_VALUE.
     */
    public static final String GEN5_DEFS_CBS = "$dcg5/";
    public static final String COMPILED_EXTENSION = ".equipment";                   //$NON-NLS-1$
    public static final int MAXIMUM_FILE_LENGTH = 40;
    /* program algorithm*/
    public static final String PROGRAM_REFERENCE_NAME_VALUE = "program";            //$NON-NLS-1$
    public static final String CB_PROGRAM = "CbProgram";                            //$NON-NLS-1$
    public static final String CONTROL_PROGRAM_MICROBLOCK = "cbprogram";            //$NON-NLS-1$
    public static final String CONTROL_PROGRAM_MICROBLOCK_V2 = "cbprogram_v2";      //$NON-NLS-1$
    /**
     * Concatenated at class load, so this is "/defs/cbs/CbProgram"; changing DEFS_CBS or
     * CB_PROGRAM changes it too.
     */
    public static final String PROGRAM_DEFINITION_VALUE = DEFS_CBS + CB_PROGRAM;    //$NON-NLS-1$
    /**
     * Resolves to "$dcg5/CbProgram", the same program name under the GEN5 prefix.
     */
    public static final String GEN5_PROGRAM_DEFINITION_VALUE = GEN5_DEFS_CBS + CB_PROGRAM; //$NON-NLS-1$

    /**
     * Resolves to "/defs/cbs/m$mbmeta" through the shared DEFS_CBS prefix.
     */
    public static final String META_DEFINITION = DEFS_CBS + "m$mbmeta";             //$NON-NLS-1$

    public static final String CP_META_REFERENCE_NAME = "cpmeta";                   //$NON-NLS-1$

    /* program version 2 */
    public static final String CB_PROGRAM_VERSION_2 = CB_PROGRAM + "_v2";                //$NON-NLS-1$
    /**
     * CB_PROGRAM_VERSION_2 is "CbProgram_v2", so this resolves to "/defs/cbs/CbProgram_v2".
     */
    public static final String PROGRAM_DEFINITION_VALUE_VERSION_2 = DEFS_CBS+CB_PROGRAM_VERSION_2; //$NON-NLS-1$
    /* program gcp */
    public static final String PROGRAM_GCP_TEXT_VALUE = "Common Program Properties";//S$NLS-1$
    /* top elements */
    public static final String STRUCTURE_REFERENCE_NAME = "structure";              //$NON-NLS-1$
    /* source file information */
    public static final String INTERNAL_SOURCE_FILE_NAME_EXTENSION = ".xml";               //$NON-NLS-1$
    /**
     * Attribute name only; this class never reads or writes it.
     */
    public static final String MINIMUM_SERVER_REVISION_ATTRIBUTE_NAME = "min-server-revision";//$NON-NLS-1$
    /**
     * Revision number tied by name to value sets; no code in this class compares against it.
     */
    public static final int MINIMUM_SERVER_REVISION_FOR_VALUE_SETS = 12;
    /* display order algorithm*/
    public static final String DISPLAY_ORDER_VALUE = "Display Order";//$NON-NLS-1$
    public static final String DISPLAY_VALUE = "display";                           //$NON-NLS-1$
    /* execution order algorithm*/
    public static final String EXECUTION_VALUE = "execution";                       //$NON-NLS-1$
    public static final String EXECUTION_ORDER_VALUE = "Execution Order";           //$NON-NLS-1$
    /* bacnet equipment tag */
    public static final String BACNET_EQUIPMENT = "BEQU";                           //$NON-NLS-1$
    /* reference tag*/
    public static final String REF_TAG = "REF";                                     //$NON-NLS-1$
    /* blocks */
    public static final String BLOCKS = "blocks";                                   //$NON-NLS-1$
    public static final String HEIGHT = "height";                                   //$NON-NLS-1$
    public static final String WIDTH = "width";                                     //$NON-NLS-1$
    public static final String URL = "url";                                         //$NON-NLS-1$
    /**
     * Prefix string for icon URLs; this class does not join it with PNG_EXTENSION or any name.
     */
    public static final String ICON_URL_PREFIX = "/%system/programs/";              //$NON-NLS-1$
    public static final String PNG_EXTENSION = ".png";                              //$NON-NLS-1$
    public static final String LOGIC_IMAGE_VALUE = "logicimage";                    //$NON-NLS-1$
    public static final String URL_TAG = "URL";                                     //$NON-NLS-1$
    public static final String ICON_TAG = "ICON";                                   //$NON-NLS-1$
    public static final String VALUE = "value";                                     //$NON-NLS-1$
    public static final String TARGET = "target";                                   //$NON-NLS-1$
    /**
     * Relative target text made of two "~parent" steps followed by "blocks/"; it ends in a slash.
     */
    public static final String BLOCKS_TARGET_PREFIX = "~parent/~parent/blocks/";    //$NON-NLS-1$

    /* compiled structure elements */
    public static final String ROOT_TAG = "GCP";                                    //$NON-NLS-1$
    public static final String DIR_TAG = "DIR";                                     //$NON-NLS-1$
    public static final String BLOCK_TAG = "BLK";                                   //$NON-NLS-1$
    public static final String BLOCK_DEFINITION_TAG = "BLKD";                       //$NON-NLS-1$
    /**
     * Alias of BLOCKS, so both are "blocks" and changing BLOCKS changes this reference name as
     * well.
     */
    public static final String BLOCKS_DIRECTORY_REFERENCE_NAME = BLOCKS;
    /* attributes for elements */
    public static final String RESTRICTED = "restricted";                           //$NON-NLS-1$
    public static final String DEFAULTS_VALUE = "defaults";                         //$NON-NLS-1$
    /* attributes for top level elements*/
    public static final String EXPRESSION = "expression";                           //$NON-NLS-1$
    public static final String REFERENCE_NAME = "reference-name";                   //$NON-NLS-1$
    public static final String GCP_TYPE = "gcp-type";                               //$NON-NLS-1$
    /**
     * Written by addDirectoryElement only when a non-null text is given; an absent attribute and
     * an empty one are different results.
     */
    public static final String GCP_TEXT = "gcp-text";                               //$NON-NLS-1$
    public static final String DEFINITION = "definition";                           //$NON-NLS-1$
    public static final String UUID = "uuid";                                       //$NON-NLS-1$
    public static final String EQUIPMENT_INFO_VALUE = "equipment_info";             //$NON-NLS-1$
    public static final String AUTO_VERSION_VALUE = "auto_version";                 //$NON-NLS-1$
    public static final String USER_VERSION_VALUE = "user_version";                 //$NON-NLS-1$
    public static final String EQUIPMENT_CLASSIFICATIONS_VALUE = "equipment_classification";    //$NON-NLS-1$
    public static final String DRIVER_CLASSIFICATIONS_VALUE = "driver_classifications";  //$NON-NLS-1$
    public static final String ACCESS_TYPE = "access_type";                         //$NON-NLS-1$
    public static final String METRIC = "metric";                                   //$NON-NLS-1$
    public static final String IS_DEFAULT_VALUE_SET = "default";
    /* type tags */
    public static final String ENUM = "ENUM";                                       //$NON-NLS-1$
    public static final String INT = "INT";                                         //$NON-NLS-1$
    public static final String REAL = "REAL";                                       //$NON-NLS-1$
    /**
     * Reference name of the CHRSTR child that readExtents looks for.
     */
    public static final String EXTENTS = "extents";                                 //$NON-NLS-1$
    public static final String EDIT_PRIVILEGE = "editpriv";                         //$NON-NLS-1$
    public static final String TEXT = "text";                                       //$NON-NLS-1$
    /**
     * Tag name of the child searched by readExtents; the same "CHRSTR" text is hard-coded inside
     * the three size paths below.
     */
    public static final String CHARACTER_STRING = "CHRSTR";                         //$NON-NLS-1$
    public static final String BOOL = "BOOL";                                       //$NON-NLS-1$

    /* extended properties */
    public static final String X_DATA_REFERENCE_NAME = "xdata";                     //$NON-NLS-1$
    public static final String CORE_REFERENCE_NAME = "core";                        //$NON-NLS-1$
    public static final String PROPERTY_PAGES_VALUE = "property_pages";             //$NON-NLS-1$
    /* inputs values */
    public static final String INPUTS = "inputs";                                   //$NON-NLS-1$

    /* gui size attribute values */
    public static final String SMALL = "small";                                     //$NON-NLS-1$
    public static final String MEDIUM = "medium";                                   //$NON-NLS-1$
    public static final String LARGE = "large";                                     //$NON-NLS-1$
    /**
     * Each size path pairs a location string with the attribute "value"; SMALL and MEDIUM sit
     * under the 'unused-properties' directory of 'logic-builder', while LARGE_PATH sits directly
     * under 'logic-builder'.
     */
    public static final Path SMALL_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='unused-properties']/CHRSTR[@reference-name='SHOWPROP_S']", "value"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Path MEDIUM_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='unused-properties']/CHRSTR[@reference-name='SHOWPROP_M']", "value"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Path LARGE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='SHOWPROP_L']", "value"); //$NON-NLS-1$ //$NON-NLS-2$

    /* logic presentation constants */
    public static final int MINIMUM_LOGIC_PAGE_WIDTH = 648;
    public static final int MINIMUM_LOGIC_PAGE_HEIGHT = 448;
    public static final String LOGIC_POPUP_SET = "logic-popup-set";                 //$NON-NLS-1$
    public static final String PGRP = "PGRP";                                       //$NON-NLS-1$
    public static final String ACTION_SET = "action-set";                           //$NON-NLS-1$

    /* tags and tag fields that are from previously valid equipmet.xml files */
    public static final String OCL_DATA = "data";
    public static final String OCL_CB_REFERENCE_NAME = "%cb_referencename";
    public static final String OCL_INPUTS = "Inputs";
    public static final String OCL_OUTPUTS = "Outputs";
    public static final String OCL_PROPERTY_TEMPLATE = "propertytemplate";
    public static final String OCL_LOGIC_TEMPLATE = "logictemplate";
    public static final String OCL_EXEC = "exec";
    public static final String OCL_DEFINITION = "def";

    /* File Entry Names*/
    public static final String LOGIC_SOURCE_ENTRY_NAME = "logic-source";            //$NON-NLS-1$

    public static final String SOURCE_SIZE = "source-size";                         //$NON-NLS-1$
    /**
     * Also reused by PREVIEW_IMAGE_INFO_ENTRY, so renaming it moves both entries.
     */
    public static final String INFO_ENTRY = "info.xml";                             //$NON-NLS-1$
    public static final String TOOL_LOCKED = "tool_locked";                         //$NON-NLS-1$
    public static final String ALTERNATE_ICON = "alt_icon";                         //$NON-NLS-1$
    public static final String PROPERTY_GROUP_ID = "pgid";                          //$NON-NLS-1$
    public static final String NATIVE_EXTENSION = ".native";                        //$NON-NLS-1$
    public static final String JSP_EXTENSION = ".jsp";                              //$NON-NLS-1$
    public static final String PROPERTIES_EXTENSION = ".properties";                //$NON-NLS-1$
    public static final String LAST_EDITED_BY = "last-edited-by";                   //$NON-NLS-1$
    /* value set structure values */
    public static final String VALUE_SET_TAG = "VALUESET";                          //$NON-NLS-1$
    public static final String VALUE_SET_DEFINITION_TAG = "VALUESETDEF";            //$NON-NLS-1$
    public static final String VALUE_SETS_HEADER_REFERENCE_NAME = "valuesets";      //$NON-NLS-1$
    public static final String VALUE_SET_REFERENCE_NAME = "value_set";              //$NON-NLS-1$
    public static final String VALUE_SET_LOCALE = "locale";                         //$NON-NLS-1$
    public static final String VALUE_SET_DESCRIPTION = "desc";                      //$NON-NLS-1$
    public static final String VALUE_SET_NAME = "name";                             //$NON-NLS-1$
    public static final String IS_READ_ONLY_ATTRIBUTE = "is-readonly";              //$NON-NLS-1$
    /* list values */
    public static final String LIST = "LIST";                                       //$NON-NLS-1$
    /* preview image */
    public static final String PREVIEW = "preview";                                 //$NON-NLS-1$
    public static final String PREVIEW_IMAGE_DIRECTORY = "preview-info";            //$NON-NLS-1$
    /**
     * The char '/' is concatenated onto a String, so this is the text "preview-info/info.xml", not
     * a numeric sum.
     */
    public static final String PREVIEW_IMAGE_INFO_ENTRY = PREVIEW_IMAGE_DIRECTORY + '/' + INFO_ENTRY; //$NON-NLS-1$
    public static final String PREVIEW_IMAGE_ENTRY = "preview-image-entry";          //$NON-NLS-1$

    /* misc info */
    public static final String NIB = "nib";



    /**
      * Reads the extents from the input element
      *
      * @param parentOfExtentsElement from which to begin the search
      *
      * @return point representing the extents
      *
      */
    public static Point readExtents(Element parentOfExtentsElement)
    {
        // Asks JDomUtility for the CHRSTR child matched on the reference-name attribute with the
        // value "extents"; only that kind of child is considered.
        final Element extentsElement = JDomUtility.getChild(parentOfExtentsElement,CHARACTER_STRING,REFERENCE_NAME,EXTENTS);
        // A missing extents child gives null rather than an exception, so callers must test the
        // result before using it.
        if (extentsElement == null)
        {
            return null;
        }
        // The value is expected to be two comma-separated integers, for example "120,80", which
        // yields Point(120, 80).
        String boundsText = extentsElement.getAttributeValue(VALUE);
        StringTokenizer tokenizer = new StringTokenizer(boundsText,",");   //$NON-NLS-1$
        String xValue,yValue;
        // Both a short value and a bad number land in the catch below: "120" has no second token
        // and makes nextToken throw, and "120, 80" fails parseInt on " 80" because the space is
        // kept.
        try
        {
            xValue = tokenizer.nextToken();
            // Only two tokens are read, so any further tokens are ignored; "120,80,5" still gives
            // Point(120, 80).
            yValue = tokenizer.nextToken();
            return new Point(Integer.parseInt(xValue),Integer.parseInt(yValue));
        }
        catch (Exception e)
        {
            // The trace is printed and null returned, so a malformed value looks to the caller the
            // same as a missing extents child.
            e.printStackTrace();
            return null;
        }
    }
        /**
          *
          * Adds a directory element to the indicated <code>Element</code>
          *
          * @param parent parent node to which to add the new directory
          * @param referenceName the reference name of the new directory
          * @param gcpText text value for the gcp
          *
          * @return the directory <code>Element</code> created
          *
        */
    public static Element addDirectoryElement(Element parent, String referenceName, String gcpText)
    {
        // addContent appends at the end of the parent's content, so repeated calls leave
        // directories in call order.
        final Element directoryNode = new Element(DIR_TAG);
        parent.addContent(directoryNode);
        // referenceName is set as given with no check; the returned element lets a caller nest
        // further directories or children under it.
        directoryNode.setAttribute(REFERENCE_NAME,referenceName);
        // A null gcpText leaves the gcp-text attribute off entirely instead of writing an empty
        // value.
        if (gcpText != null)
        {
            directoryNode.setAttribute(GCP_TEXT,gcpText);
        }
        return directoryNode;
    }

    /**
     * Must stay above the operation constants: static fields initialise in textual order, so if
     * this map were declared later the constructors below would receive null.
     */
    private static final Map<String, CompilerOperation> compilerOperations = new HashMap<String, CompilerOperation>();

    /**
     * Each public constant is built with the shared map, so constructing it is also what makes it
     * visible to getCompilerOperation and getCompilerOperations; the ids used as keys are supplied
     * by the operation classes.
     */
    public static final CompilerOperation NULL_OPERATION = new NullOperation(compilerOperations);
    public static final CompilerOperation NOT_OPERATION = new NotOperation(compilerOperations);
    public static final CompilerOperation BOOLEAN_TO_NUMBER = new BooleanToNumberOperation(compilerOperations);
    public static final CompilerOperation BIT_TO_BOOLEAN = new BitToBooleanOperation(compilerOperations);
    public static final CompilerOperation REVERSE_BIT_TO_BOOLEAN = new ReverseBitToBooleanOperation(compilerOperations);
    public static final CompilerOperation NUMBER_TO_BOOLEAN = new NumberToBooleanOperation(compilerOperations);
    public static final CompilerOperation RSF_TLO_OPERATION = new RSFTLOOperation(compilerOperations);
    public static final CompilerOperation SEVEN_SEGMENT_LED_OPERATION = new SevenSegmentLEDCompilerOperation(compilerOperations);
    public static final CompilerOperation NO_DECIMAL_PLACE_OPERATION = new NoDecimalPlaceOperation(compilerOperations);
    public static final CompilerOperation TWO_DECIMAL_PLACE_OPERATION = new TwoDecimalPlaceOperation(compilerOperations);
    public static final CompilerOperation ROUNDED_TWO_DECIMAL_PLACE_OPERATION = new RoundedTwoDecimalPlaceOperation(compilerOperations);
    public static final CompilerOperation FOUR_DECIMAL_PLACE_OPERATION = new FourDecimalPlaceOperation(compilerOperations);
    public static final CompilerOperation NOTIFICATION_THRESHOLD_OPERATION = new NotificationThresholdOperation(compilerOperations);
    public static final CompilerOperation PROCESS_PRIORITY_ARRAY = new ProcessPriorityArrayOperation(compilerOperations);
    public static final CompilerOperation TO_OFF_NORMAL = new ToOffNormalOperation(compilerOperations);
    public static final CompilerOperation OBJECT_ID = new ObjectIDOperation(compilerOperations);
    public static final CompilerOperation FORMAT_MULTI_STATE_TEXT = new FormatMultiStateTextOperation(compilerOperations);
    public static final CompilerOperation FORMAT_CS_MULTI_STATE_TEXT = new FormatCSMultiStateTextOperation(compilerOperations);
    public static final CompilerOperation MULTI_STATE_ARRAY_ALARM = new MultistateArrayAlarmOperation(compilerOperations);
    public static final CompilerOperation MULTI_STATE_ARRAY_FAULT = new MultistateArrayFaultOperation(compilerOperations);
    public static final CompilerOperation FREE_COOL_ENABLED = new FreeCoolEnabledOperation(compilerOperations);
    public static final CompilerOperation RSF_DISPLAY_OPERATION = new RSFDisplayOperation(compilerOperations);
    public static final CompilerOperation SPECIFIC_VALUE_OPERATION = new SpecificValueOperation(compilerOperations);
    public static final CompilerOperation OUTPUT_TYPE = new OutputTypeOperation(compilerOperations);
    public static final CompilerOperation ALTERNATE_DISPLAY_NAME = new AlternateDisplayNameOperation(compilerOperations);
    /**
     * Same pattern as the others; the constant name is kept as spelled because callers refer to
     * it.
     */
    public static final CompilerOperation TOO_LOWER_CASE = new ToLowerCaseCompilerOperation(compilerOperations);
    public static final CompilerOperation TREND_LOG_OBJECT_NAME = new TrendLogObjectNameOperation(compilerOperations);
    public static final CompilerOperation COV_ENABLE = new COVEnableOperation(compilerOperations);
    public static final CompilerOperation DISPLAY_RESOLUTION = new DisplayResolutionOperation(compilerOperations);
    public static final CompilerOperation MODELED_PROPERTIES = new ModeledPropertiesOperation(compilerOperations);

    /* operations that are only registered in the map, without a public constant */
    static
    {
        // These two objects are built only for their effect on the map and no reference is kept;
        // the static block runs after the constants above, so the map is complete before any
        // static method of the class can be called.
        new AtLeastTwoDecimalPlacesOperation(compilerOperations);
        new AtLeastFourDecimalPlacesOperation(compilerOperations);
    }



    /**
     * Returns the compiler operation with the given id.
     *
     * @param compilerOperationID id of the requested compiler operation.
     * @return the compiler operation corresponding to id.
     * @throws RuntimeException if id doesn't correspond to an
     * <code>Operation</code> an exception is thrown.
     */

    public static CompilerOperation getCompilerOperation(String compilerOperationID)
    {
        // Plain map lookup by id; a null id or one never stored both come back null and fall
        // through to the exception.
        CompilerOperation compilerOperation = compilerOperations.get(compilerOperationID);
        if (compilerOperation != null)
        {
            return compilerOperation;
        }
        // Unchecked, so callers need no throws clause; for an id "foo" the message is "Unknown
        // compiler operation: foo".
        throw new RuntimeException("Unknown compiler operation: " + compilerOperationID);
    }

    /**
     *  @return a <code>List</code> of the available <code>CompilerOperation</code>
     *          objects. The <code>List</code> is sorted based upon the String description
     *          of each Operation  ascending.
     */
    public static List<CompilerOperation> getCompilerOperations()
    {
        // A new list is built on each call, so a caller may sort or trim it without touching the
        // shared map.
        List<CompilerOperation> operations = new ArrayList<CompilerOperation>();
        // HashMap iteration order is unspecified, which is why the list is sorted before it is
        // returned.
        for (String key : compilerOperations.keySet())
        {
            operations.add(compilerOperations.get(key));
        }
        Collections.sort(operations, new Comparator<CompilerOperation>()
        {
            @Override
            public int compare(CompilerOperation o1, CompilerOperation o2)
            {
                // String.compareTo orders by character code, so upper-case text sorts before
                // lower-case ("Zeta" before "alpha"); Collections.sort is stable, so operations
                // with equal text keep their map order.
                return o1.toString().compareTo(o2.toString());
            }
        });
        return operations;
    }

    /**
     * Fixed settings object handed to the compiled serializer; it holds no state, so one shared
     * instance serves every call.
     */
    public static final CompiledSerializer.CompiledSerializerInfo SERIALIZER_INFO = new CompiledSerializer.CompiledSerializerInfo()
        {
            @Override
            public String getCompiledResourceDirectory()
            {
                // Empty string for the resource directory; the entries directory below is empty as
                // well.
                return "";
            }

            @Override
            public String getCompiledEntriesDirectory()
            {
                return "";
            }

            @Override
            public String getRootElementReferenceName(String controlProgramName)
            {
                // Returns the control program name unchanged as the root element's reference name;
                // getEquipmentName below does the same.
                return controlProgramName;
            }

            @Override
            public boolean isInEikonCompatibiltyMode()
            {
                // Always true for this instance, whatever the program.
                return true;
            }
            @Override
            public boolean shouldWriteOutLogicPageURL()
            {
                // Always true, so with this info object the logic page URL is written.
                return true;
            }
            @Override
            public String getEquipmentName(String controlProgramName)
            {
                // Equipment name equals the control program name given; no change of case or
                // extension is made.
                return controlProgramName;
            }
        };
}
