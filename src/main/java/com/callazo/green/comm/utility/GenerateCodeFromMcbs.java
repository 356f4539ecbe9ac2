/*
 * Generates Java source for BACnet object classes from microblock definitions kept in two XML
 * files. generateCodeForMb finds a block by reference name in mcbs.xml and takes the property
 * elements under its data node. It reads mmb.xml to learn which property paths are optional, then
 * fills the classTextForObject template with addRequiredProperty/addOptionalProperty calls and
 * typed getters, writing ClassName.java into javaSourceDir. Composite properties matched by an
 * entry in propertiesAsObjects are typed with a named structure class, which
 * generatePropertyClassFile can write into the structures subfolder. Property ids that the BACnet
 * class lacks are printed to standard output as constant declarations.
 */
package com.callazo.green.comm.utility;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

public class GenerateCodeFromMcbs
{
    /**
     * Six-space indent placed before the first level of generated constructor expressions;
     * INDENT_INC is appended once per level of nesting in processForChildParameters.
     */
    private static final String INDENT_INIT = "      ";
    private static final String INDENT_INC = "      ";
    /**
     * Root folder that both XML inputs are resolved against; javaSourceDir is separate and
     * receives the generated .java files, with structure classes going to its structures
     * subfolder.
     */
    private File webCTRLDir = new File("C:\\development\\webctrl\\sr21\\exp\\gen5router");
    private File mcbsXmlFile = new File( webCTRLDir, "working\\webctrl_webctrl\\resources\\xmlfiles\\mcbs.xml");
    private File mmbXmlFile = new File( webCTRLDir, "modules\\mbtool\\src\\main\\mb-xml\\mmb.xml" );
    private File javaSourceDir = new File( "C:\\development\\wccomponents\\bacnetstack\\main\\dev\\modules\\commbacnet\\src\\main\\java\\com\\controlj\\green\\comm\\objects\\generated" );

    public static void main(String[] args)
    {
        // generateCode only throws, so running main ends in an IllegalStateException and writes no
        // files.
        new GenerateCodeFromMcbs().generateCode();
    }

    // maps mcbs.xml node types to the BACnet classes used in generated code
    private static final Map<String,String> typeToName = new LinkedHashMap<>();

    /**
     * Keys are XML element names as returned by Element.getName(), and values are the class names
     * written into generated code. A node type missing here makes the generators emit an "UNKNOWN
     * TYPE" marker instead of code. ARRAY and SEQOF both map to BACnetArray, so both take the
     * array branch.
     */
    static
    {
        typeToName.put( "OBJID", "BACnetObjId" );
        typeToName.put( "ENUM", "BACnetEnum" );
        typeToName.put( "BOOL", "BACnetBoolean" );
        typeToName.put( "BITSTR", "BACnetBitStr" );
        typeToName.put( "BOOLSET", "BACnetBoolSet" );
        typeToName.put( "UNS", "BACnetUnsigned" );
        typeToName.put( "INT", "BACnetInt" );
        typeToName.put( "REAL", "BACnetReal" );
        typeToName.put( "DOUBLE", "BACnetDouble" );
        typeToName.put( "CHRSTR", "BACnetCharStr" );
        typeToName.put( "OCTSTR", "BACnetOctStr" );
        typeToName.put( "DATE", "BACnetDate");
        typeToName.put( "TIME", "BACnetTime" );
        typeToName.put( "ANYTYPE", "BACnetAny" );
        typeToName.put( "NULL", "BACnetNull" );

        typeToName.put( "CHOICE", "BACnetChoice" );
        typeToName.put( "ARRAY", "BACnetArray" );
        typeToName.put( "SEQOF", "BACnetArray" );
        typeToName.put( "SEQ", "BACnetSequence" );
        typeToName.put( "LIST", "BACnetList" );
    }

    /**
     * Rule that picks out an XML element to be typed with a named structure class instead of its
     * generic BACnet class. objectName is that class name, extraCode is appended to the structure
     * class body, and generate says whether the structure file still needs writing.
     */
    private static class PropertyAsObject
    {
        String objectName;
        boolean generate;
        String extraCode;
        Predicate<Element> meCheck;

        /**
         * Defaults generate to true, so the structure class file is written the first time the
         * element is met.
         */
        public PropertyAsObject(String propertyType, String propertyName, String objectName, String extraCode)
        {
            this(propertyType, propertyName, objectName, true, extraCode);
        }


        public PropertyAsObject(String propertyType, String propertyName, String objectName, boolean generate, String extraCode)
        {
            this.objectName = objectName;
            this.generate = generate;
            this.extraCode = extraCode;
            // The predicate compares the element name with propertyType exactly and the
            // lower-cased reference name with propertyName, so propertyName must be given in lower
            // case to ever match.
            meCheck=e->isNameAndType( propertyType, propertyName, e );
        }

        /**
         * Used when an element is recognised by the shape of its children rather than by its own
         * name and type.
         */
        public PropertyAsObject(String objectName, boolean generate, String extraCode,  Predicate<Element> meCheck )
        {
            this.objectName = objectName;
            this.generate = generate;
            this.extraCode = extraCode;
            this.meCheck = meCheck;
        }

        public boolean isMyProperty( Element element)
        {
            return meCheck.test( element );
        }

        /**
         * Example: an element CHOICE with rn "Event_Parameters" yields name "event_parameters" and
         * nodeType "CHOICE", which matches the first entry registered in propertiesAsObjects.
         */
        public static boolean isNameAndType(String propertyType, String propertyName, Element element)
        {
            String name = getReferenceName( element );
            String nodeType = element.getName();
            return propertyName.equals( name) && propertyType.equals( nodeType );
        }

        /**
         * Clears generate so that handlePropertyAsObject writes this structure file at most once;
         * because propertiesAsObjects is static, this holds for the rest of the JVM run.
         */
        private void setGenerated()
        {
            generate=false;
        }
    }

    /**
     * Source text appended to the generated BACnetEventParameter class. It calls getters that
     * processForMethodCall generates, such as getChangeOfState and getOutOfRange. It also indexes
     * their sequence items by position (item 1 for the state list, items 2 to 4 for the limits and
     * deadband), so those positions must match the child order in the XML.
     */
    private static final String EXTRA_CODE_EVENT_PARAMETER = "\n" +
            "   public EventStateValues evaluate(Encodable value, EventStateValues currentState)" +
            "\n" +
            "   {\n" +
            "      EventTypeValues choice = EventTypeValues.values()[getCurrentChoice()];\n" +
            "      switch (choice)" +
            "\n" +
            "      {\n" +
            "         case CHANGE_OF_STATE:\n" +
            "            return handleChangeOfState( value );" +
            "\n" +
            "         case OUT_OF_RANGE:\n" +
            "            return handleOutOfRange( (BACnetReal) value, currentState );" +
            "\n" +
            "         case COMMAND_FAILURE:\n" +
            "            // this requires us to get an object and property from the dopr and evaluate\n" +
            "            //if ( value instanceof Integer )\n" +
            "            return EventStateValues.NORMAL;\n" +
            "      }\n" +
            "      return EventStateValues.FAULT;\n" +
            "   }\n" +
            "\n" +
            "   @NotNull\n" +
            "   private EventStateValues handleChangeOfState( Encodable value )\n" +
            "   {\n" +
            "      BACnetSequence changeOfState = getChangeOfState();\n" +
            "      BACnetList<BACnetPropertyStates> stateList = (BACnetList< BACnetPropertyStates >) changeOfState.getItem( 1 );\n" +
            "      ASNBuffer buf = new ASNBuffer( 10 );\n" +
            "      try\n" +
            "      {\n" +
            "         value.encodeProperty( buf );\n" +
            "         byte[] valueBytes = buf.getData();\n" +
            "         for ( BACnetPropertyStates state : stateList.getItems() )\n" +
            "         {\n" +
            "            Encodable checkedValue = state.getCurrent();\n" +
            "            ASNBuffer buff2 = new ASNBuffer( 10 );\n" +
            "            checkedValue.encodeProperty( buff2 );\n" +
            "            byte[] checkedBytes = buff2.getData();\n" +
            "\n" +
            "            if(Arrays.equals(checkedBytes, valueBytes))\n" +
            "               return EventStateValues.OFFNORMAL;\n" +
            "         }\n" +
            "      } catch ( CommException e )\n" +
            "      {\n" +
            "      }\n" +
            "      return EventStateValues.NORMAL;\n" +
            "   }\n" +
            "\n" +
            "   private EventStateValues handleOutOfRange( BACnetReal value, EventStateValues currentState )\n" +
            "   {\n" +
            "      float fval = value.getValue();\n" +
            "      if ( fval < getLowLimit() )\n" +
            "         return EventStateValues.LOW_LIMIT;\n" +
            "      if ( fval > getHighLimit() )\n" +
            "         return EventStateValues.HIGH_LIMIT;\n" +
            "      else if ( fval > getLowLimit()+getDeadband() && fval < getHighLimit() - getDeadband() )\n" +
            "         return EventStateValues.NORMAL;\n" +
            "      return currentState;\n" +
            "   }\n" +
            "\n" +
            "   private boolean isTimeDelayed( int choiceNum )\n" +
            "   {\n" +
            "      return !(\n" +
            "            choiceNum==7 ||\n" +
            "            choiceNum==9 ||\n" +
            "            choiceNum==10 ||\n" +
            "            choiceNum==13 ||\n" +
            "            choiceNum==19 );\n" +
            "   }\n" +
            "\n" +
            "   private BACnetUnsigned findTimeDelay( Encodable param )\n" +
            "   {\n" +
            "      if(isTimeDelayed( param.getContext() ))\n" +
            "         return (BACnetUnsigned) ((BACnetSequence)param).getItem( 0 );\n" +
            "      else\n" +
            "         return null;\n" +
            "   }\n" +
            "\n" +
            "   public int getTimeDelay()\n" +
            "   {\n" +
            "      BACnetUnsigned timeDelay = findTimeDelay( getCurrent() );\n" +
            "      if(timeDelay!=null)\n" +
            "         return timeDelay.getValue();\n" +
            "      return 0;\n" +
            "   }\n" +
            "\n" +
            "   public void setTimeDelay(int timedelay) {\n" +
            "      for ( Encodable choice : getChoices() )\n" +
            "      {\n" +
            "         BACnetUnsigned timeDelay = findTimeDelay( choice );\n" +
            "         if(timeDelay!=null)\n" +
            "            timeDelay.setValue( timedelay );\n" +
            "      }\n" +
            "   }\n" +
            "\n" +
            "   public void setEventType(EventTypeValues type)\n" +
            "   {\n" +
            "      setCurrentChoice( type.ordinal() );\n" +
            "   }\n" +
            "\n" +
            "   public EventTypeValues getEventType()\n" +
            "   {\n" +
            "      return EventTypeValues.values()[getCurrentChoice()];\n" +
            "   }\n" +
            "\n" +
            "   public void setListOfValues( List<BACnetPropertyStates> values )\n" +
            "   {\n" +
            "      BACnetList<BACnetPropertyStates> stateList = (BACnetList< BACnetPropertyStates >) getChangeOfState().getItem( 1 );\n" +
            "      stateList.setItems( values );\n" +
            "   }\n" +
            "\n" +
            "   public float getLowLimit() { return ((BACnetReal)getOutOfRange().getItem( 2 )).getValue(); }\n" +
            "   public float getHighLimit() { return ((BACnetReal)getOutOfRange().getItem( 3 )).getValue(); }\n" +
            "   public float getDeadband() { return ((BACnetReal)getOutOfRange().getItem( 4 )).getValue(); }\n" +
            "\n";

    /**
     * Source text for an event enrollment class. The decodeProperty override calls uninit before a
     * new object property reference is decoded and reinit after the event type, parameters or
     * reference change. reinit does nothing until start has created the helper and the helper has
     * a server, so start must run first.
     */
    private static final String EXTRA_CODE_EVENT_ENROLLMENT =
            "\n" +
            "   @Override\n" +
            "   public void decodeProperty( BACnetPacket p, int propid, int index, boolean forceWrite ) throws CommException\n" +
            "   {\n" +
            "      //if the reference changed then uninit the old one\n" +
            "      if(propid==BACnet.PROPID_OBJECT_PROPERTY_REFERENCE  )\n" +
            "         uninit();\n" +
            "\n" +
            "      super.decodeProperty( p, propid, index, forceWrite );\n" +
            "\n" +
            "      if(propid==BACnet.PROPID_EVENT_TYPE ||\n" +
            "         propid==BACnet.PROPID_EVENT_PARAMETERS ||\n" +
            "         propid==BACnet.PROPID_OBJECT_PROPERTY_REFERENCE  )\n" +
            "      {\n" +
            "         reinit();\n" +
            "      }\n" +
            "   }\n" +
            "\n" +
            "   private EEAlarmHelper ah;\n" +
            "\n" +
            "   public void uninit()\n" +
            "   {\n" +
            "      if ( ah != null )\n" +
            "         ah.uninit();\n" +
            "   }\n" +
            "\n" +
            "   public void reinit()\n" +
            "   {\n" +
            "      // get handle to monitored object\n" +
            "      if ( ah!=null && ah.getServer()!=null )\n" +
            "      {\n" +
            "         BACnetDeviceObjectPropertyReference dopr = getObjectPropertyReference();\n" +
            "         BACnetServer server = ah.getServer();\n" +
            "         IBACnetObject monitoredObject = server.getObject(dopr.getObjectId());\n" +
            "         ah.setMonitoredObject(monitoredObject);\n" +
            "         ah.reinit();\n" +
            "      }\n" +
            "   }\n" +
            "\n" +
            "   public void start(BACnetServer server)\n" +
            "   {\n" +
            "      ah = new EEAlarmHelper(null, this);\n" +
            "      ah.start(server);\n" +
            "      // setup our monitored object if it is set.\n" +
            "      reinit();\n" +
            "   }\n" +
            "\n" +
            "   public void stop()\n" +
            "   {\n" +
            "      if(ah!=null)\n" +
            "         ah.stop();\n" +
            "   }\n" +
            "\n";

    // not meant to be run as is; generation is set up by hand through generateCodeForMb
    private void generateCode()
    {
        throw new IllegalStateException( "See comments in this method for instructions on how to use this class" );
    }

    /**
     * typeName is the BACnetObjectsSupported constant name, className the generated class and file
     * name, mbName the block reference name, and extraCode is appended to the class body. Any
     * exception, including a missing data node, is printed and ends this block's generation. The
     * output file is created before generation starts, so it is emptied even if generation then
     * fails.
     */
    private void generateCodeForMb(String typeName, String className, String mbName, String extraCode)
    {
        // getReferenceName lower-cases every name it reads, so the block name must be lower case
        // to match.
        mbName = mbName.toLowerCase();  // for getReferenceName

        try
        {
            Element mb = findMicroblockXml( mbName );
            // The path is BLKD element, then its child named "data", then that child's
            // "%cb_referencename" child, whose children are the properties. Optional.get throws
            // NoSuchElementException when a step is absent, and the catch below handles it.
            Element dataDir = findChildWithRefName("data", mb).get();
            Element props = findChildWithRefName("%cb_referencename", dataDir).get();

            List<Element> propertyList = props.getChildren();
            // Keys are slash-separated reference-name paths; generateObjectClassFile passes an
            // empty path, so only top-level keys such as "name" are consulted, not "parent/name".
            Map<String,Boolean> optionalByPath = buildMapOfOptionalProperties( mbName );

            // FileOutputStream overwrites any existing file of this name in javaSourceDir.
            try(PrintStream printStream = new PrintStream( new FileOutputStream( new File( javaSourceDir, className+".java" ) ) ))
            {
                generateObjectClassFile( typeName, className, printStream, propertyList, extraCode, optionalByPath );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }



    ///////////////////////////////////////////////
    // the following methods generate the text

    private void generateObjectClassFile(String typeName, String className, PrintStream printStream, List<Element> propertyList, String extraCode, Map<String,Boolean> optionalByPath)
    {
        // Example: typeName "analog_value" gives typeNameDisplay "analog value" for the object
        // name prefix and description, and typeName "ANALOG_VALUE" for the BACnetObjectsSupported
        // constant.
        String typeNameDisplay = replaceUnderScoreWithSpace( typeName );

        typeName = typeName.toUpperCase();

        StringBuilder varsBlock = new StringBuilder();
        StringBuilder initBlock = new StringBuilder();
        StringBuilder allPropertiesBlock = new StringBuilder();
        // Starting the builder with extraCode places the hand-written code ahead of the generated
        // getters.
        StringBuilder methodsBlock = new StringBuilder(extraCode);
        for(int i=0;i<propertyList.size();i++)
        {
            Element e = propertyList.get( i );

            // Appends a registration call only for field properties whose id the base object does
            // not already define.
            processForAllProperties( e, allPropertiesBlock, "", optionalByPath );

            String constant = getBACnetConstant( e );
            // The getter casts the result of getEncodableProperty for this property's PROPID
            // constant to the property's class.
            processForMethodCall(e, "getEncodableProperty(" + constant + ")", methodsBlock );

        }

        // Arguments fill the eight %s of classTextForObject in order: class name, field block,
        // constructor name, supported-object constant, object name prefix, description,
        // addAllProperties body and methods.
        printStream.printf( classTextForObject, className, varsBlock.toString(),
                className, typeName,
                typeNameDisplay, typeNameDisplay, //description
                allPropertiesBlock.toString(),
                methodsBlock.toString() );
    }

    /**
     * Template for the generated object class. The constructor sets objectName to the display type
     * plus the instance number and then calls addAllProperties, which holds the generated
     * registration calls.
     */
    private static final String classTextForObject =
            "/*==============================================================================\n " +
            "_                    EXAMPLE BUILDING SYSTEMS                         Copyright (c) 1999 - 2016 All Rights Reserved      \n" +
            "       This document contains confidential/proprietary information. \n " +
            "=============================================================================*/\n" +
                    "package com.callazo.green.comm.objects.generated;\n" +
                    "\n" +
                    "import com.callazo.green.comm.bacnet.ISaveRestoreObject;\n" +
                    "import com.callazo.green.comm.bacnet.protocol.*;\n" +
                    "import com.callazo.green.comm.objects.AbstractObject;\n" +
                    "import com.callazo.green.comm.objects.primitives.*;\n" +
                    "import com.callazo.green.comm.objects.structures.*;\n" +
                    "import com.callazo.green.common.CJDateContent;\n" +
                    "\n" +
                    "import com.callazo.green.common.CJTimeContent;\n" +
                    "\n" +
                    "\n" +
                    "/**\n" +
                    " * GENERATED BY GenerateCodeFromMcbs.java\n" +
                    " */\n" +
                    "public class %s extends AbstractObject\n" +
                    "{\n" +
                    "%s\n" +
                    "   public %s( int instance )\n" +
                    "   {\n" +
                    "      super( instance, BACnetObjectsSupported.%s );\n" +
                    "      objectName.setValue( \"%s\" + instance );\n" +
                    "      description.setValue( \"%s Object\" );\n" +
                    "\n" +
                    "      addAllProperties();\n" +
                    "   }\n" +
                    "\n" +
                    "   public void addAllProperties()\n" +
                    "   {\n" +
                    "%s" +
                    "   }\n" +
                    "%s\n" +
                    "}\n";

    /**
     * Template for a generated structure class, with six %s: class name, base class, field block,
     * the two constructor names and the initialize body, then methods. Both constructors call
     * initialize, so the children are set up whichever constructor is used.
     */
    private static final String classTextForProperty =
            "/*==============================================================================\n " +
            "_                    EXAMPLE BUILDING SYSTEMS                         Copyright (c) 1999 - 2016 All Rights Reserved      \n" +
            "       This document contains confidential/proprietary information. \n " +
            "=============================================================================*/\n" +
                    "package com.callazo.green.comm.objects.structures;\n" +
                    "\n" +
                    "import com.callazo.green.comm.bacnet.protocol.*;\n" +
                    "import com.callazo.green.comm.objects.primitives.*;\n" +
                    "import com.callazo.green.comm.objects.structures.*;\n" +
                    "import com.callazo.green.common.CJDateContent;\n" +
                    "\n" +
                    "import com.callazo.green.common.CJTimeContent;\n" +
                    "\n" +
                    "\n" +
                    "/**\n" +
                    " * GENERATED BY GenerateCodeFromMcbs.java\n" +
                    " */\n" +
                    "public class %s extends %s\n" +
                    "{\n%s\n" +
                    "   public %s()\n" +
                    "   {\n" +
                    "      initialize();\n" +
                    "   }\n" +
                    "\n" +
                    "   public %s( int context, boolean writable )\n" +
                    "   {\n" +
                    "      super( context, writable );\n" +
                    "      initialize();\n" +
                    "   }\n" +
                    "\n" +
                    "   private void initialize()\n" +
                    "   {\n" +
                    "      %s" +
                    "   }\n" +
                    "%s\n" +
                    "}\n";

    /**
     * Builds the structure class body from the element's type. CHOICE and SEQ list each field
     * child's constructor expression and add getters indexed by position. ARRAY and LIST declare a
     * static CREATE_CHILD producer for their item type. BOOLSET records only its child count.
     * Unknown and primitive types write a marker text into the class body.
     */
    private void generatePropertyClassFile(String className, String baseType, String extraCode, PrintStream printStream, Element element)
    {
        String name = getReferenceName( element );
        String nodeType = element.getName();
        String objectName = typeToName.get(nodeType);

        StringBuilder varsBlock = new StringBuilder();
        StringBuilder methodsBlock = new StringBuilder(extraCode);

        String initializer = "";
        if(objectName==null)
        {
            // The marker lands in the generated source, so the failing type and name show up there
            // rather than on the console.
            varsBlock.append( "UNKNOWN TYPE: " + nodeType + " for " + name );
        } else
        {
            List<Element> propertyList = element.getChildren();

            if ( objectName.equals( "BACnetChoice" ) )
            {
                StringBuilder initBlock = new StringBuilder();
                for (int i = 0; i < propertyList.size(); i++)
                {
                    Element e = propertyList.get( i );
                    // Each call appends a comment, a constructor expression and ",\n", and skips
                    // children without an access attribute.
                    processForPropertyVariables( e, initBlock );
                    processForMethodCall(e, "getChoices()["+i+"]", methodsBlock);
                }
                // Every entry ends in ",\n", so the character at length - 2 is the final comma. If
                // no child has an access attribute the builder is empty and setCharAt throws
                // StringIndexOutOfBoundsException.
                initBlock.setCharAt( initBlock.length() - 2, ' ' );   // removes final comma
                initializer = "setChoices(\n " + initBlock + "      );\n";

            } else if ( objectName.equals( "BACnetBoolSet" ) )
            {
                // don't do extra code for boolsets
                initializer = "" + element.getChildren().size();
            } else if ( objectName.equals( "BACnetArray" ) )
            {
                // Only the first child is read, as the definition of the item type; an ARRAY with
                // no children makes get(0) throw IndexOutOfBoundsException.
                Element childElement = element.getChildren().get( 0 );
                String child = processForChildParameters( childElement, INDENT_INIT, true );

                String subType = typeToName.get( childElement.getName() );

                // calls to set the item creator should only be added for lists and arrays

                varsBlock.append("private static final Producer<"+subType+"> CREATE_CHILD = ()->" + child + ";\n");
                initializer = "setItemCreator(CREATE_CHILD)\n";

            } else if ( objectName.equals( "BACnetSequence" ) )
            {
                StringBuilder initBlock = new StringBuilder();
                for (int i = 0; i < propertyList.size(); i++)
                {
                    Element e = propertyList.get( i );
                    processForPropertyVariables( e, initBlock );
                    // getItem(i) uses the child's position among all children, counting children
                    // without an access attribute, while setItems above lists only field children.
                    processForMethodCall(e, "getItem(" + i + ")", methodsBlock);
                }
                initBlock.setCharAt( initBlock.length() - 2, ' ' );   // removes final comma

                initializer = "setItems( " + initBlock + "      );\n";

            } else if ( objectName.equals( "BACnetList" ) )
            {
                // A list takes exactly one child that defines its item type; more than one writes
                // an explanatory marker into the class body instead.
                if(element.getChildren().size()>1)
                {
                    varsBlock.append("BACnetList should only have one child, the definition of the type of object that the list can contain");
                } else
                {
                    Element childElement = element.getChildren().get( 0 );
                    String child = processForChildParameters( childElement, INDENT_INIT, true );

                    String subType = typeToName.get( childElement.getName() );

                    varsBlock.append("private static final Producer<"+subType+"> CREATE_CHILD = ()->" + child + ";\n");

                    initializer = "setItemCreator(CREATE_CHILD)\n";
                }
            } else
            {
                varsBlock.append( "PRIMITIVE TYPES CAN'T BE A COMPOSITE: " + nodeType + " for " + name );
            }
        }

        // Arguments follow the %s order of classTextForProperty; the class name is passed twice
        // for the two constructors.
        printStream.printf( classTextForProperty, className, baseType,
                varsBlock.toString(),
                className,
                className,
                initializer,
                methodsBlock.toString() );
    }

    /**
     * Prints a PROPID constant line for an element whose id the base object does not already
     * provide.
     */
    private void processForConstants(Element element, PrintStream out)
    {
        String name = getReferenceName(element);
        String id = extractPropertyId( element );

        if ( id != null && extractPropertyId( element ) != null )
            printPropertyConstant( out, name, id );
    }

    private void printPropertyConstant(PrintStream out, String name, String id)
    {
        String prefix = "   public static final int PROPID_" + name.toUpperCase();
        // Pads the line so that "=" starts at column 68. Example: the prefix for name "foo" is 37
        // characters long, so 31 spaces are added. A prefix of 68 or more characters gets no
        // padding.
        int paddingNeeded = 68 - prefix.length();
        String padding = "";
        if ( paddingNeeded > 0 )
            padding = StringUtils.repeat( " ", paddingNeeded );

        out.println( prefix + padding + "=  " + id + ";" );
    }

    /**
     * Returns the text between "prop," and the next comma of the access attribute, or null when
     * there is no access attribute or the base object already has that id. The id must be followed
     * by a comma, otherwise substring gets -1 as its end index and throws.
     */
    private String extractPropertyId(Element element)
    {
        String access = element.getAttributeValue( "access" );
        if ( access == null )
            return null;

        // Example: access "x,prop,512,y" gives first just after "prop," and last at the following
        // comma, so idStr is "512".
        int first = access.indexOf( "prop," ) + "prop,".length();
        int last = access.indexOf( ",", first );

        String idStr = access.substring( first, last );

        // only ids that the base object doesn't already provide are returned
        AbstractObject baseObject = new AbstractObject( 1, BACnetObjectsSupported.DEVICE )
        {

        };

        // A non-numeric id makes parseInt throw NumberFormatException.
        if ( baseObject.getEncodableProperty( Integer.parseInt( idStr ) ) == null )
            return idStr;
        return null;
    }

    /**
     * Returns the number between "field," and the next comma, or -1 when the access attribute, the
     * "field," marker or the trailing comma is missing. Example: "field,2,x" gives 2.
     */
    private int extractContext(Element element)
    {
        String access = element.getAttributeValue( "access" );
        if ( access == null )
            return -1;

        int first = access.indexOf( "field," );
        if(first==-1)
            return -1;

        first += "field,".length();
        int last = access.indexOf( ",", first );

        if(last==-1)
            return -1;

        return Integer.parseInt( access.substring( first, last ));
    }

    // properties are the elements that carry an access attribute
    private boolean isFieldProperty(Element element)
    {
        String access = element.getAttributeValue( "access" );
        if ( access == null )
            return false;

        return true;
    }

    /**
     * Adds a commented addRequiredProperty or addOptionalProperty call for a field property whose
     * id is not already on the base object. The constructor expression is built without a name
     * comment because the block comment above it already names the property.
     */
    private void processForAllProperties(Element element, StringBuilder initOut, String path, Map<String,Boolean> optionalByPath)
    {
        if(isFieldProperty( element ))
        {
            String propid = extractPropertyId( element );
            if(propid!=null)
            {
                // need to set required or optional
                String name = getReferenceName( element );

                String parameter = processForChildParameters( element, INDENT_INIT, false, false );

                String constant = getBACnetConstant( element );

                // The generated call refers to BACnet.PROPID_NAME, so when BACnet has no such
                // constant a matching declaration is printed to standard output.
                if ( isMissingFromBACnetConstants( name ) )
                    printPropertyConstant( System.out, name, propid );

                initOut.append( "      /* " + name + " - " + propid + " */\n" );

                String methodName = "addRequiredProperty";
                // A path missing from mmb.xml gives null and is treated as required. Example: if
                // mmb.xml marks "out_of_service" with an optional attribute, the map holds true
                // and addOptionalProperty is written.
                Boolean optional = optionalByPath.get( path + name );
                if(optional!=null && optional)
                {
                    methodName = "addOptionalProperty";
                }
                initOut.append( "      " + methodName + "(" + constant + ", " + parameter + ");\n\n" );
            }
        }
    }

    /**
     * Reflects over the static fields declared directly in BACnet. The endsWith test means any
     * static field whose name ends in PROPID_NAME counts as present.
     */
    private boolean isMissingFromBACnetConstants(String name)
    {
        String propName = "PROPID_" + name.toUpperCase();
        Field[] fields = BACnet.class.getDeclaredFields();
        for(Field f : fields)
        {
            if ( Modifier.isStatic(f.getModifiers()) && f.getName().endsWith( propName ))
                return false;
        }

        return true;
    }

    public String getBACnetConstant( Element element )
    {
        String name = getReferenceName( element );

        // This one property name is written with a different BACnet constant name; every other
        // name maps directly, e.g. "out_of_service" to BACnet.PROPID_OUT_OF_SERVICE.
        if( name.toUpperCase().equals("SCHEDULE_DESCRIPTIONS"))
            name = "EXCEPTION_SCHEDULE_DESC_OLD";

        String constant = "BACnet.PROPID_" + name.toUpperCase();
        return constant;
    }

    /**
     * Emits one entry of a setChoices or setItems argument list: a name comment, the child's
     * constructor expression and a trailing ",\n", which the caller strips from the last entry.
     */
    private void processForPropertyVariables(Element element, StringBuilder out)
    {
        if(isFieldProperty( element ))
        {
            String name = getReferenceName(element);

            String indent = "            ";
            out.append( indent + "/*" + name + "*/\n" + indent);
            out.append( processForChildParameters( element, indent, false, false ) );
            out.append( ",\n" );
        }
    }

    private void processForMethodCall(Element element, String methodCall, StringBuilder out)
    {
        if ( isFieldProperty( element ) )
        {
            String name = getReferenceName(element);
            // Example: "event_time_stamps" becomes "Event_Time_Stamps", then "EventTimeStamps",
            // giving the getter getEventTimeStamps.
            String methodName = removeUnderscore( uppercaseFirstAndAfterUnderscore( name ) );
            String nodeType = element.getName();
            String objectName = typeToName.get(nodeType);

            // get method only for top level supported types
            if ( objectName != null )
            {
                // A PropertyAsObject match only changes the getter's return type and cast here; it
                // does not write any file.
                Optional<PropertyAsObject> possiblePropertyAsObject = getPossiblePropertyAsObject(element);
                if(possiblePropertyAsObject.isPresent())
                {
                    objectName = possiblePropertyAsObject.get().objectName;
                }
                out.append( "   public " + objectName + " get" + methodName + "(){\n      " + "return (" + objectName + ")" + methodCall + ";\n   }\n\n" );
            }
        }
    }

    private String processForChildParameters(Element element, String indent, boolean variable)
    {
        return processForChildParameters( element, indent, variable, true );
    }

    /**
     * Returns a constructor expression for a field element, or a field declaration when variable
     * is true, and null for elements without an access attribute. It recurses into composite
     * children with a deeper indent. The element counts as writable only when a flags attribute
     * exists and has no "R", so a missing flags attribute makes it read-only.
     */
    private String processForChildParameters(Element element, String indent, boolean variable, boolean addComment)
    {
        if(isFieldProperty( element ))
        {
            String name = getReferenceName(element);
            String flags = element.getAttributeValue( "flags" );
            String variableName = removeUnderscore( uppercaseAfterUnderscore( name ) );

            boolean writable = false;
            if(flags!=null)
                writable = !flags.contains( "R" );

            String nodeType = element.getName();
            int context = extractContext(element);

            String cnw = "";
            String cnwComma="";
            // The context and writable arguments are emitted only when a context was found or the
            // element is read-only. Example: context 3 with flags "R" gives " 3, false " and the
            // expression "new BACnetReal( 3, false )", while a writable element with no context
            // uses the no-argument constructor.
            if(context!=-1||!writable)
            {
                cnw = " "+context+", "+writable;
                cnwComma = cnw+ ", ";
                cnw=cnw+" ";
            }

            String nameAsComment = "";
            if(addComment)
                nameAsComment = "\n"+indent + "/*" + name +"*/\n"+indent;

            String objectName = typeToName.get(nodeType);
            if(objectName==null)
            {
                return "UNKNOWN TYPE: " + nodeType + " for " + name;
            } else
            {
                String subType = "";
                Optional<PropertyAsObject> possiblePropertyAsObject = getPossiblePropertyAsObject(element);
                if(possiblePropertyAsObject.isPresent())
                {
                    // A PropertyAsObject match takes priority over the composite branches, so its
                    // children are not expanded inline and only the context and writable arguments
                    // are passed.
                    objectName = handlePropertyAsObject(element, objectName, possiblePropertyAsObject.get());
                } else if ( objectName.equals( "BACnetChoice" ))
                {
                    List<String> choices = createChildParameters( element.getChildren(), indent + INDENT_INC );
                    // Choice alternatives are nested constructor expressions joined by commas
                    // after any context and writable arguments.
                    cnw = cnwComma + StringUtils.join(choices, ",")+" ";
                } else if(objectName.equals( "BACnetBoolSet" ))
                {
                    cnw = cnwComma + element.getChildren().size()+" ";
                } else if ( objectName.equals( "BACnetArray" ) )
                {
                    // arrays are a slightly special case because they store a generator instead of creating new properties

                    Element childElement = element.getChildren().get( 0 );
                    String child = processForChildParameters( childElement, indent + INDENT_INC, false );

                    subType = typeToName.get( childElement.getName() );

                    // The generated arguments are the child count, then a lambda that builds a
                    // fresh item for each call; subType makes the declared and constructed types
                    // generic.
                    cnw = cnwComma + element.getChildren().size() + ", ()->" + child + "\n"+indent; //create a closure for the array generator
                } else if ( objectName.equals( "BACnetSequence" ) )
                {
                    List<String> childNames = createChildParameters( element.getChildren(), indent + INDENT_INC );
                    cnw = cnwComma + StringUtils.join( childNames, "," )+ "\n"+indent;
                } else if ( objectName.equals( "BACnetList" ))
                {
                    if(element.getChildren().size()>1)
                    {
                        return "BACnetList should only have one child, the definition of the type of object that the list can contain";
                    } else if(element.getChildren().isEmpty())
                    {
                        return "BACnetList must have a child, , the definition of the type of object that the list can contain";
                    } else
                    {
                        Element childElement = element.getChildren().get( 0 );
                        String child = processForChildParameters( childElement, indent + INDENT_INC, false );

                        subType = typeToName.get( childElement.getName() );

                        // A list gets only a lambda for its item type after any context and
                        // writable arguments.
                        cnw = cnwComma + " ()->" + child + "\n"+indent; //create a closure for the list generator
                    }

                }

                // subType is null when the item element's type is not in typeToName, and the
                // placeholder text then appears in the generic type.
                if(subType==null)
                    subType = "UNKNOWN OBJECT";

                if(variable)
                    return indent+"public " + objectName +(subType.isEmpty()?"":"<"+subType+">")+ " " + variableName+ " = new "+objectName+(subType.isEmpty()?"":"<>")+"("+cnw+")";
                else
                    return nameAsComment + "new "+objectName+(subType.isEmpty()?"":"<>")+"("+cnw+")";
            }
        }
        return null;
    }

    /**
     * When the entry still needs generating, writes the structure class into the structures
     * subfolder with the generic class (e.g. BACnetChoice) as its base. It returns the structure
     * name whether or not the write succeeds.
     */
    private String handlePropertyAsObject(Element element, String objectName, PropertyAsObject propertyAsObject)
    {
        if(propertyAsObject.generate)
        {
            // Cleared before the write, so a failed write is not tried again for this entry.
            propertyAsObject.setGenerated();
            try (PrintStream printStream = new PrintStream(new FileOutputStream(new File(javaSourceDir, "structures/" + propertyAsObject.objectName + ".java"))))
            {
                generatePropertyClassFile(propertyAsObject.objectName, objectName, propertyAsObject.extraCode, printStream, element);
            } catch ( FileNotFoundException e )
            {
                e.printStackTrace();
            }
        }

        return propertyAsObject.objectName;
    }

    /**
     * PropertyAsObject does not override equals, so every added entry is kept; entries are checked
     * in insertion order and the first match wins.
     */
    private static final Set<PropertyAsObject> propertiesAsObjects = new LinkedHashSet<>();

    static
    {
        propertiesAsObjects.add( new PropertyAsObject( "CHOICE", "event_parameters", "BACnetEventParameter", false, EXTRA_CODE_EVENT_PARAMETER ) );
        propertiesAsObjects.add( new PropertyAsObject( "CHOICE", "fault_parameters", "BACnetFaultParameter", false, "" ) );
        propertiesAsObjects.add( new PropertyAsObject( "CHOICE", "property_states", "BACnetPropertyStates", false, "" ) );

        // Matched by shape alone: exactly four children with these reference names, whatever the
        // element's own type or name.
        propertiesAsObjects.add( new PropertyAsObject("BACnetDeviceObjectPropertyReference", false, "", e->
                e.getChildren().size()==4 &&
                hasChildWithRefName( "object_identifier", e ) &&
                hasChildWithRefName( "property_identifier", e ) &&
                hasChildWithRefName( "property_array_index", e ) &&
                hasChildWithRefName( "device_identifier", e )
                ) );

        propertiesAsObjects.add( new PropertyAsObject("BACnetDateTime", false, "", e->
                e.getChildren().size()==2 &&
                        hasChildWithRefName( "date", e ) &&
                        hasChildWithRefName( "time", e )
        ) );

        // Unlike the entries above, this one also checks the child types: host must be a CHOICE
        // and port an UNS.
        propertiesAsObjects.add( new PropertyAsObject("BACnetHostNPort", false, "", e->
                e.getChildren().size()==2 &&
                        hasChildWithRefNameAndType( "host", "CHOICE", e ) &&
                        hasChildWithRefNameAndType( "port", "UNS", e )
        ) );

        propertiesAsObjects.add( new PropertyAsObject("BOOLSET", "status_flags", "BACnetStatusFlags", false, "" ) );
    }

    private Optional<PropertyAsObject> getPossiblePropertyAsObject(Element element)
    {
        // Tests each registered predicate in set order and returns the first that accepts the
        // element, or empty.
        return propertiesAsObjects.stream().filter( p->p.isMyProperty( element ) ).findFirst();
    }


    @NotNull
    private List<String> createChildParameters(List<Element> children, String indent)
    {
        // Children without an access attribute return null and are left out, so the list can be
        // shorter than children.
        List<String> childNames = new ArrayList<>();
        for (Element listChildren : children)
        {
            String childVarName = processForChildParameters( listChildren, indent, false );
            if ( childVarName != null )
                childNames.add( childVarName );
        }
        return childNames;
    }


    /////////////////////////////////////////////////////////////////
    // the following methods are just string parsing

    private String removeUnderscore(String s)
    {
        return StringUtils.replace( s, "_", "" );
    }

    private String replaceUnderScoreWithSpace(String s)
    {
        return StringUtils.replace( s, "_", " " );
    }

    private String uppercaseFirstAndAfterUnderscore(String s)
    {
        s = uppercaseAfterUnderscore( s );

        // An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
        return Character.toUpperCase(s.charAt(0))+s.substring( 1 );
    }

    /**
     * Uppercases each character that follows an underscore and keeps the underscores. Example:
     * "status_flags" gives "status_Flags", and removeUnderscore then gives "statusFlags". In
     * "a__b" the second underscore consumes the flag, so "b" stays lower case.
     */
    private String uppercaseAfterUnderscore(String s)
    {
        StringBuilder  builder = new StringBuilder(s);
        boolean foundUnderscore=false;
        for(int i=0;i<s.length();i++)
        {
            if(foundUnderscore)
            {
                builder.setCharAt( i, Character.toUpperCase(s.charAt( i ) ));

                foundUnderscore=false;
            }
            else if(builder.charAt( i )=='_')
            {
                foundUnderscore=true;
            }
        }

        return builder.toString();
    }

    /**
     * Reference names are compared after lower-casing, so name must be lower case.
     */
    private static boolean hasChildWithRefName(String name, Element element)
    {
        List<Element> mbList = element.getChildren();
        return mbList.stream().filter( e -> getReferenceName( e ).equals( name )).findFirst().isPresent();
    }

    /**
     * Only the first child with the given reference name is checked for its element type.
     */
    private static boolean hasChildWithRefNameAndType(String name, String type, Element element)
    {
        List<Element> mbList = element.getChildren();
        Optional<Element> child = mbList.stream().filter( e -> getReferenceName( e ).equals( name ) ).findFirst();
        if(child.isPresent())
        {
            return child.get().getName().equals( type );
        }
        return false;
    }

    private static Optional<Element> findChildWithRefName(String name, Element element)
    {
        List<Element> mbList = element.getChildren();
        return mbList.stream().filter( e -> getReferenceName( e ).equals( name ) ).findFirst();
    }

    /**
     * Prefers the "reference-name" attribute and falls back to "rn". When neither exists, a
     * message is printed and the toLowerCase call then throws NullPointerException.
     */
    private static String getReferenceName( Element e )
    {
        String name = e.getAttributeValue( "reference-name" );
        if ( name == null )
            name = e.getAttributeValue( "rn" );

        if(name==null)
            System.out.println(e.getName() + " has no reference name");

        return name.toLowerCase();
    }

    /**
     * Parses mcbs.xml again on every call and searches the root's BLKD children by lower-cased
     * reference name; throws IOException when none matches.
     */
    @NotNull
    private Element findMicroblockXml(String mbName) throws IOException, JDOMException
    {
        Document document = openDocument( mcbsXmlFile );

        List<Element> mbList = document.getRootElement().getChildren( "BLKD" );
        Optional<Element> mbElement = mbList.stream().filter( e -> getReferenceName( e ).equals( mbName ) ).findFirst();

        if(mbElement.isPresent())
        {
            return mbElement.get();
        }
        throw new IOException( mbName +" does not exist in mmb.xml" );
    }

    /////////////////////////////////////
    // the following collects which properties of the mb in mmb.xml are optional

    private Map<String,Boolean> buildMapOfOptionalProperties(String mbName) throws IOException, JDOMException
    {
        Map<String,Boolean> map = new LinkedHashMap<>();

        Document document = openDocument( mmbXmlFile );
        Element microblock = findMicroblockXmlInMmb(mbName, document);

        Element structure = findChildWithRefName("structure", microblock ).get();
        // getChild returns the first "property" child only.
        Element property = structure.getChild("property");

        processMmbMicroblockProperties(property, "", map, document );

        return map;
    }

    /**
     * Walks the property tree depth-first. INCLUDE elements are replaced by the matching
     * INCLUDE_DEF content at the same path, while every other child is recorded and then recursed
     * into with its name added to the path. Example: child "a" under "b" is stored as "b/a". A
     * repeated path overwrites the earlier entry.
     */
    private void processMmbMicroblockProperties(Element property, String path, Map<String,Boolean> map, Document document)
    {
        for(Element child : property.getChildren())
        {
            if(child.getName().equals("INCLUDE"))
            {
                // The target attribute must be present. If no INCLUDE_DEF matches, getIncludeInMmb
                // returns null and the recursive call fails on null.getChildren().
                String target = child.getAttributeValue( "target" ).toLowerCase();
                Element includeTarget = getIncludeInMmb(target, document);
                processMmbMicroblockProperties( includeTarget, path, map, document );
            } else
            {
                String name = getReferenceName( child );
                // Only the presence of the attribute counts, so any value, even "false", marks the
                // entry as optional.
                boolean optional = child.getAttributeValue( "optional" ) != null;

                map.put(path+name, optional);

                processMmbMicroblockProperties( child, path + name+"/", map, document );
            }
        }
    }


    /**
     * Looks among the INCLUDE_DEF children of the root's "common" child for a lower-cased
     * reference-name match and returns its "property" child, or null after printing a message.
     */
    private Element getIncludeInMmb(String includeName, Document document)
    {
        Element common = findChildWithRefName( "common", document.getRootElement() ).get();
        List<Element> includeList = common.getChildren( "INCLUDE_DEF" );

        Optional<Element> include = includeList.stream().filter( e -> getReferenceName(e).equals(includeName) ).findFirst();
        if(include.isPresent())
        {
            return include.get().getChild( "property" );
        } else
        {
            System.out.println("Failed to find mb "+includeName);
            return null;
        }
    }


    @NotNull
    private Element findMicroblockXmlInMmb(String mbName, Document document) throws IOException, JDOMException
    {
        List<Element> mbList = document.getRootElement().getChildren( "BLKD" );
        // Unlike findMicroblockXml, a missing block here throws NoSuchElementException from
        // Optional.get.
        return mbList.stream().filter( e -> getReferenceName( e ).equals( mbName ) ).findFirst().get();
    }


    /**
     * Parses the whole file into a JDOM Document on each call, so every block generated parses
     * both XML files again.
     */
    private Document openDocument(File xmlFile) throws IOException, JDOMException
    {
        try (InputStream inputstream = new FileInputStream( xmlFile ))
        {
            // The false argument builds a non-validating parser.
            SAXBuilder builder = new SAXBuilder( false);
            // don't resolve external entities
            builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // The document is fully built before the try block closes the stream.
            return builder.build( inputstream );
        }
    }
}
