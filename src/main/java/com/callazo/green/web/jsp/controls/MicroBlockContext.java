package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.ResourceProcessor;
import com.callazo.green.core.xml.CoreXmlParsingException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.MicroBlockStringParser;
import com.callazo.green.web.jsp.tags.TagBACnetoid;
import com.callazo.green.web.jsp.tags.TagBase;
import com.callazo.green.web.jsp.tags.TagBitStr;
import com.callazo.green.web.jsp.tags.TagButton;
import com.callazo.green.web.jsp.tags.TagCharStr;
import com.callazo.green.web.jsp.tags.TagColorPicker;
import com.callazo.green.web.jsp.tags.TagDate;
import com.callazo.green.web.jsp.tags.TagDroplist;
import com.callazo.green.web.jsp.tags.TagLink;
import com.callazo.green.web.jsp.tags.TagMinSec;
import com.callazo.green.web.jsp.tags.TagNumber;
import com.callazo.green.web.jsp.tags.TagOctetStr;
import com.callazo.green.web.jsp.tags.TagSetpoint;
import com.callazo.green.web.jsp.tags.TagTextToggle;
import com.callazo.green.web.jsp.tags.TagTime;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.CharArrayWriter;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * This class will parse a microBlock context string and
 * return an HTML string which represents the data in the
 * microBlock context.
 * <p>
 * The parser will call the appropriate tag class for each
 * primitive found in the microBlock context string and
 * replace it with the resultant HTML string.
 */
public class MicroBlockContext extends MicroBlockStringParser
{
    /**
     * Describes the output to have standard HTML escaping
     */
    public final static int HTML_ESCAPING = 0;
    
    /**
     * Describes the output to have standard JavaScript escaping
     */
    public final static int JS_ESCAPING = 1;

    private final static CJTrace trace = new CJTrace(MicroBlockContext.class);
    private PrimitiveBinder primBinder;
    private ResourceProcessor resourceProcessor = new ResourceProcessor(false);
    private String equipmentName;
    private String blockName;
    private PageContext pageContext;

    /**
     * The escapeStyle determines how characters are handled.
     * 
     * HTML escape style will turn a space into &amp;nbsp;
     * and HTML-escape every other character.
     * 
     * JavaScript escape style will JavaScript-escape
     * every character.
     * 
     * Can only be HTML_ESCAPING or JS_ESCAPING
     */
    private int escapeStyle = HTML_ESCAPING;
    
    /**
     *  
     * @param primBinder MicroBlockContext will get the core data session
     *                  from the primitive binder in order to perform certain
     *                  functions
     *                  
     * @param pageContext The Tags will need the PageContext
     * 					in order to get parameters from the page
     * 
     * @param blockName Used for error purposes
     * 
     * @param microBlockString A GCP text string containing 1 or more
     *                  primitive references.
     */
    public MicroBlockContext(PrimitiveBinder primBinder,
                             PageContext pageContext, 
                             String blockName,
                             String microBlockString)
    {
        // The parser works on the string as given; it does no lookup in the core data model.
        super(microBlockString);
        this.primBinder = primBinder;
        this.blockName = blockName;
        this.equipmentName = "";
        this.pageContext = pageContext;
    }
    
    /**
     * Constructor that does not require the PageContext
     *  
     * @param primBinder MicroBlockContext will get the core data session
     *                  from the primitive binder in order to perform certain
     *                  functions
     *                  
     * @param blockName Used for error purposes
     * 
     * @param microBlockString A GCP text string containing 1 or more
     *                  primitive references.
     */
    public MicroBlockContext(PrimitiveBinder primBinder,
                             String blockName,
                             String microBlockString)
    {
        // pageContext stays null, so isValid never checks for a stale page and tags get no page
        // context.
        super(microBlockString);
        this.primBinder = primBinder;
        this.blockName = blockName;
        this.equipmentName = "";
    }
    
    /**
     *  
     * @param primBinder MicroBlockContext will get the core data session
     *                  from the primitive binder in order to perform certain
     *                  functions
     *                  
     * @param pageContext The Tags will need the PageContext
     * 					in order to get parameters from the page
     * 
     * @param blockName Used for error purposes
     * 
     * @param microBlockString A GCP text string containing 1 or more
     *                  primitive references.
     * 
     * @param propertyResource not used
     */
    public MicroBlockContext(PrimitiveBinder primBinder,
                             PageContext pageContext, 
                             String blockName,
                             String microBlockString,
                             PropertyResource propertyResource)
    {
        super(microBlockString);
        this.primBinder = primBinder;
        this.blockName = blockName;
        this.equipmentName = "";
        this.pageContext = pageContext;
    }
    
    /**
     * Constructor that does not require the PageContext
     *  
     * @param primBinder MicroBlockContext will get the core data session
     *                  from the primitive binder in order to perform certain
     *                  functions
     *                  
     * @param blockName Used for error purposes
     * 
     * @param microBlockString A GCP text string containing 1 or more
     *                  primitive references.
     * 
     * @param propertyResource not used
     */
    public MicroBlockContext(PrimitiveBinder primBinder,
                             String blockName,
                             String microBlockString,
                             PropertyResource propertyResource)
    {
        // The PropertyResource is accepted but never read by this class.
        this(primBinder, null, blockName, microBlockString, propertyResource);
    }
    
    /**
     *  
     * @param loc MicroBlockContext will get the primitive binder
     *                  and the current location from the session
     *                  
     * @param pageContext The Tags will need the PageContext
     * 					in order to get parameters from the page
     * 
     * @param blockName The microblock that we are parsing
     * 
     * @param isEquipment Check to see if the block given is an equipment
     * 			object or not.
     */
    public MicroBlockContext(WebBrowserSession loc,
                             PageContext pageContext,
                             String blockName,
                             boolean isEquipment)
    {
        String mbString = "";
        this.primBinder = loc.getBinder();
        this.pageContext = pageContext;
        this.equipmentName = "";
        this.blockName = blockName;
        
        // Checked before the try block, so a missing core data session always throws
        // CJSequenceException to the caller, while a missing node below does not.
        if(loc.getCoreDataSession() == null)
            throw new CJSequenceException("CoreDataSession does not exist in MicroBlockContext"); 
        
        try 
        {             
	        // The equipment's GCP definition is reached by following DEFINITION twice, first from
	        // the equipment node and then from its definition.
	        CoreNode eqNode = loc.getCurrentLocation().evalToNode("~equipment");
	        CoreNode eqDef = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
	        CoreNode gcpDef = eqDef.getCoreNodeAttribute(CoreNode.DEFINITION);
	        // Must be assigned before makeGcpTextI18n runs, since that method passes the equipment
	        // name to the resource key conversion.
	        this.equipmentName = gcpDef.getReferenceName();
	        
	        if(isEquipment)
	        {
	        	this.blockName = blockName;
	        	// For equipment, the text comes from the block's "text" child in the GCP
	        	// definition, not from the equipment instance.
	        	CoreNode gcpBlock = gcpDef.getChild("blocks").getChild(blockName);
                if (gcpBlock.hasChild("text")) {
                    CoreNode textNode = gcpBlock.getChild("text");
                    // GCP_TEXT is preferred and goes through resource key conversion. Plain TEXT
                    // is used as stored.
                    if (textNode.hasAttribute(CoreNode.GCP_TEXT)) {
                        mbString = makeGcpTextI18n(textNode, loc.getOperator().getUserLocale().toString());
                    }
                    else if (textNode.hasAttribute(CoreNode.TEXT)) {
                        mbString = textNode.getAttribute(CoreNode.TEXT);
                    }
                }
	        }
	        
	        else
	        {
	            // For a non-equipment block, the text comes from a direct child of the current
	            // location instead.
	            if(loc.getCurrentLocation().hasChild(blockName))
	            {
	                CoreNode child = loc.getCurrentLocation().getChild(blockName);
	                if(child.hasAttribute(CoreNode.GCP_TEXT))
	                {
	                    mbString = makeGcpTextI18n(child, loc.getOperator().getUserLocale().toString());
	                }
	                else if(child.hasAttribute(CoreNode.TEXT))
	                {
	                    mbString = child.getAttribute(CoreNode.TEXT);
	                }
	            }
	        }
            
            // When no text is found, the parser is given an empty string, so the output is empty
            // rather than missing.
            setMicroBlockString(mbString);
        }
        catch(CJException ex)
        {
            if(trace.detail)trace.info("Microblock string not found for blockname=" + blockName);
        }
    }
    
    /**
     *  
     * @param loc MicroBlockContext will get the primitive binder
     *                  and the current location from the session
     *                  
     * @param pageContext The Tags will need the PageContext
     * 					in order to get parameters from the page
     * 
     * @param blockName The microblock that we are parsing
     * 
     */    
    public MicroBlockContext(WebBrowserSession loc,
                             PageContext pageContext,
                             String blockName)
    {
        // Treats the block as belonging to equipment.
        this(loc, pageContext, blockName, true);
    }
    
    /**
     *  
     * @param loc MicroBlockContext will get the primitive binder
     *                  and the current location from the session
     *                  
     * @param blockName The microblock that we are parsing
     * 
     */    
    public MicroBlockContext(WebBrowserSession loc,
                             String blockName)
    {
        // Same lookup as the equipment branch of the constructor that takes isEquipment, except
        // that no PageContext is stored, so the stale-page check is skipped.
        String mbString = "";
        this.primBinder = loc.getBinder();
        this.blockName = blockName;
        this.equipmentName = "";
        
        if(loc.getCoreDataSession() == null)
            throw new CJSequenceException("CoreDataSession does not exist"); 
        
        try 
        {             
	        CoreNode eqNode = loc.getCurrentLocation().evalToNode("~equipment");
	        CoreNode eqDef = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
	        CoreNode gcpDef = eqDef.getCoreNodeAttribute(CoreNode.DEFINITION);
	        this.equipmentName = gcpDef.getReferenceName();
            
	        CoreNode gcpBlock = gcpDef.getChild("blocks").getChild(blockName);
            if (gcpBlock.hasChild("text")) {
            	CoreNode textNode = gcpBlock.getChild("text");
                if (textNode.hasAttribute(CoreNode.GCP_TEXT)) {
                    mbString = makeGcpTextI18n(textNode, loc.getOperator().getUserLocale().toString());
                }
                else if (textNode.hasAttribute(CoreNode.TEXT)) {
                    mbString = textNode.getAttribute(CoreNode.TEXT);
                }
            }
            setMicroBlockString(mbString);
        }
        catch(CJException ex)
        {
            if(trace.detail)trace.info("Microblock string not found for blockname=" + blockName);
        }
    }
    
    /**
     *  
     * @param loc MicroBlockContext will get the primitive binder
     *                  and the current location from the session
     *                  
     * @param pageContext The Tags will need the PageContext
     * 					in order to get parameters from the page
     * 
     * @param blockName The microblock that we are parsing
     * 
     * @param nodeName child of microblock which we are parsing
     * 
     */    
    public MicroBlockContext(WebBrowserSession loc,
                             PageContext pageContext,
                             String blockName,
                             String nodeName)
    {
        String mbString = "";
        this.primBinder = loc.getBinder();
        this.blockName = blockName;
        this.pageContext = pageContext;
        this.equipmentName = "";
        
        if(loc.getCoreDataSession() == null)
            throw new CJSequenceException("CoreDataSession does not exist"); 
        
        try 
        {             
	        CoreNode eqNode = loc.getCurrentLocation().evalToNode("~equipment");
	        CoreNode eqDef = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
	        CoreNode gcpDef = eqDef.getCoreNodeAttribute(CoreNode.DEFINITION);
	        this.equipmentName = gcpDef.getReferenceName();
            
	        // This constructor reads from the equipment instance node, not from the GCP
	        // definition, and takes any child given by nodeName as the text node.
	        CoreNode node = eqNode.getChild(blockName);
            if (node.hasChild(nodeName)) {
            	CoreNode textNode = node.getChild(nodeName);
                if (textNode.hasAttribute(CoreNode.GCP_TEXT)) {
                    mbString = makeGcpTextI18n(textNode, loc.getOperator().getUserLocale().toString());
                }
                else if (textNode.hasAttribute(CoreNode.TEXT)) {
                    mbString = textNode.getAttribute(CoreNode.TEXT);
                }
            }
            setMicroBlockString(mbString);
        }
        catch(CJException ex)
        {
            if(trace.detail)trace.info("Microblock string not found for blockname=" + blockName + " and nodename="+nodeName);
        }
    }
    
    /**
     *  
     * @param loc MicroBlockContext will get the primitive binder
     *                  and the current location from the session
     *                  
     * @param blockName The microblock that we are parsing
     * 
     * @param nodeName the child of the microblock which we are parsing
     * 
     */    
    public MicroBlockContext(WebBrowserSession loc,
                             String blockName,
                             String nodeName)
    {
        // A null PageContext means no stale-page check, and tags are created without a page
        // context.
        this(loc, null, blockName, nodeName);
    }
    
    /**
     * Set the PageContext so we can add it to the tag
     * @param pageContext
     */
    public void setPageContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }
    
    /**
     * The escapeStyle determines how characters are handled.
     * 
     * HTML escape style will turn a space into &amp;nbsp;
     * and HTML-escape every other character.
     * 
     * JavaScript escape style will JavaScript-escape
     * every character.
     */
    public void setEscapingStyle(int style)
    {
        // Any value other than JS_ESCAPING falls back to HTML escaping, so escapeStyle is always
        // one of the two constants.
        if(style == JS_ESCAPING)
        {
            escapeStyle = JS_ESCAPING;
        }
        else
        {
            escapeStyle = HTML_ESCAPING;
        }
    }
    
    /**
     * Parses the GCP block text and returns an HTML string
     * representation of the microblock.
     * 
     * @return Returns the GCP block text
     */
    public String toHTML()
    {
        // The microblock string is parsed here, not when the object is constructed, and each tag
        // callback above runs during this call.
        return(getOutput());
    }
    
    /**
     * Simply gets the name of the microblock.
     */
    public String getName()
    {
        return(getMicroBlockName());
    }
    
    /**
     * Simply gets the name of the microblock.
     * 
     * 
     * @return The name of the microblock that this
     *              MicroBlockContext is mapped to.
     */
    public String getMicroBlockName()
    {
        return(blockName);
    }
    
    /**
     * Get the node that this MicroBlockContext
     * is mapped to.
     * 
     * @return Returns the node that this
     *          microBlockContext is mapped to.
     * 
     * @throws CoreExpressionException if the node
     *          cannot be obtained.
     */
    public CoreNode getMicroBlockNode()
    throws CoreExpressionException
    {
        // Resolved through the binder every time it is called; no node is cached.
        return(primBinder.getNode(blockName));
    }
    
    
    /**
     * If the primitiveInfo that was collected about
     * this primitive reference names a control, that
     * control will be used to generate the output for
     * this element.
     * 
     * If no control is named, a control is chosen
     * from the data type of the primitive.
     * 
     * @param codeString The string of code in which to
     *          append the output to.
     * 
     * @param primitiveInfo the primitive information found
     *          when parsing the microblock string for this
     *          primitive reference.
     */
    protected void generateControlCode(StringBuffer codeString,
                                       PrimitiveInfo primitiveInfo)
    {
        // First we need to know if the microblock context is valid
        if(isValid())
        {
            // Starts empty so that if control creation throws below, an empty string is appended
            // and the page still renders.
            CharArrayWriter writer = new CharArrayWriter();
            
            // Parameter names are looked up exactly as parsed, so only the key "control" selects a
            // control by name.
            String controlTypeName = (String)primitiveInfo.parameterList.get("control");
                                
            if(trace.detail)
                trace.info("Found control with blockname=\"" + blockName + 
                           "\"and primname=\"" + primitiveInfo.primitiveName +
                           "\" The user specified the \"" + controlTypeName + "\" control.");
            
            try
            {
                // If a control is specified
                if(controlTypeName != null)
                {
                    // Removed before handing the table to the tag, so the tag never sees "control"
                    // as one of its own parameters. This changes the caller's table, so a second
                    // pass over the same PrimitiveInfo would choose a control by type.
                    primitiveInfo.parameterList.remove("control");

                    writer = getControlByName((PlatformUserSession)primBinder.getCoreDataSession().getUserSession(),
                                                            blockName,
                                                            primitiveInfo.primitiveName, 
                                                            primitiveInfo.parameterList, 
                                                            controlTypeName, pageContext);
                }
                else
                {
                    // If control is not specified, create one based on primitive data type            
                    writer = getControlByType((PlatformUserSession)primBinder.getCoreDataSession().getUserSession(),
                                                                    blockName, 
                                                                    primitiveInfo.primitiveName,
                                                                    primitiveInfo.parameterList,
                                                                   pageContext);
                }
            }
            catch(JspException ex)
            {
                // Only logged; the primitive simply produces no output and parsing carries on with
                // the rest of the string.
                trace.error("Trouble creating a control from the microblock context", ex);
            }
            codeString.append(writer.toString());   
        }
    }
    
    /**
     * 
     * Creates the requested control and passes it the hash table parameters.
     * 
     * Valid control names are:
     * 
     *  <pre>
     *          button, bitstr, number, date, time, minsec, octetstr, bacnetoid, charstr, droplist,
     *          texttoggle, colorpicker, setpoint
     *  </pre>
     *  
     *  @param blockPath The block path to use in accessing the point via the
     *                   core data model. For example: "zone1/setpoint"
     *  
     *  @param primitiveName this is the primitive name to get data from
     *  
     *  @param parameterList Hashtable of name(String)->value(String) pairs
     *          that will be used as parameters to the control.
     *  
     *  @param controlName this is the name of the control that we are creating.
     *  
     *  @param pageContext The pageContext that the MicroBlockContext will need
     * 
     *  @return Returns a CharArrayWriter containing the control HTML
     */
    public static CharArrayWriter getControlByName(PlatformUserSession userSession,
                                                   String blockPath,
                                                   String primitiveName, 
                                                   Hashtable parameterList, 
                                                   String controlName, PageContext pageContext)
	    throws JspException
	{
        
	   TagBase tag = getTagByName(controlName);
	
	   // An unknown control name is reported in the page through a script error instead of
	   // throwing, so the rest of the output still renders.
	   if(tag == null)
      {
          CharArrayWriter writer = new CharArrayWriter();
       
          JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
          
          builder.beginScript();

          builder.invalidValueError("Control type \""+controlName+"\" is not valid");

          builder.endScript();
          
          return(writer);
      }
      
      if(pageContext != null)tag.setPageContext(pageContext);
        
      // The parameters, session, block and primitive are all set before generateCode, which writes
      // the whole control at once.
      tag.setParameters(parameterList);
      tag.setUserSession(userSession);
      tag.setBlockname(blockPath);
      tag.setPrimname(primitiveName);
      
      CharArrayWriter writer = new CharArrayWriter(); 

      tag.generateCode(writer);
      
   return(writer);
	}
	
    /**
     * Creates the requested control and passes it the array parameters.
     * 
     * Valid control names are:
     * 
     *  <pre>
     *          button, bitstr, number, date, time, minsec, octetstr, bacnetoid, charstr, droplist,
     *          texttoggle, colorpicker, setpoint
     *  </pre>
     *  
     *  @param blockPath The block path to use in accessing the point via the
     *                   core data model. For example: "zone1/setpoint"
     *  
     *  @param primitiveName this is the primitive name to get data from
     *  
     *  @param paramValuesArray parameter values that will be used as
     *          parameters to the control.
     *  
     *  @param controlName this is the name of the control that we are creating.
     *  
     *  @param pageContext The pageContext that the MicroBlockContext will need
     * 
     *  @return Returns a CharArrayWriter containing the control HTML
     */
    public static CharArrayWriter getControlByName(PlatformUserSession userSession,
                                                   String blockPath,
                                                   String primitiveName, 
                                                   String[] paramValuesArray, 
                                                   String controlName, PageContext pageContext)
	    throws JspException
	{
        
	   TagBase tag = getTagByName(controlName);
	
	   // Same handling as the Hashtable overload: an unknown name becomes a script error in the
	   // output.
	   if(tag == null)
      {
          CharArrayWriter writer = new CharArrayWriter();
       
          JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
          
          builder.beginScript();

          builder.invalidValueError("Control type \""+controlName+"\" is not valid");

          builder.endScript();
          
          return(writer);
      }
      
      if(pageContext != null)tag.setPageContext(pageContext);
        
      // Values are passed by position here, not by name.
      tag.setParameters(paramValuesArray);
      tag.setUserSession(userSession);
      tag.setBlockname(blockPath);
      tag.setPrimname(primitiveName);
      
      CharArrayWriter writer = new CharArrayWriter(); 

      tag.generateCode(writer);
      
   return(writer);
	}
    
   
   /**
    * Get the control based on a name value passed into the function.
    * 
    * @param controlName
    * @return the matching tag, or null if the name is not known
    */
   private static TagBase getTagByName(String controlName)
   {
       TagBase tag = null;
       
        // Names are compared ignoring case, so "Button" and "BUTTON" both match. controlName must
        // not be null.
        if(controlName.equalsIgnoreCase("button"))
        {
            tag = new TagButton();
        }
        else if(controlName.equalsIgnoreCase("charstr"))
        {
            tag = new TagCharStr();
        }
        else if(controlName.equalsIgnoreCase("date"))
        {
            tag = new TagDate();
        }
        else if(controlName.equalsIgnoreCase("number"))
        {
            tag = new TagNumber();
        }
        else if(controlName.equalsIgnoreCase("droplist"))
        {
            tag = new TagDroplist();
        }        
        else if(controlName.equalsIgnoreCase("bacnetoid"))
        {
            tag = new TagBACnetoid();
        }  
        else if(controlName.equalsIgnoreCase("octetstr"))
        {
            tag = new TagOctetStr();
        }  
        else if(controlName.equalsIgnoreCase("time"))
        {
            tag = new TagTime();
        }  
        else if(controlName.equalsIgnoreCase("minsec"))
        {
            tag = new TagMinSec();
        }  
        else if(controlName.equalsIgnoreCase("texttoggle"))
        {
            tag = new TagTextToggle();
        }  
        else if(controlName.equalsIgnoreCase("colorpicker"))
        {
            tag = new TagColorPicker();
        }
        else if(controlName.equalsIgnoreCase("bitstr"))
        {
            tag = new TagBitStr();
        }
        else if(controlName.equalsIgnoreCase("setpoint"))
        {
            tag = new TagSetpoint();
        }
        // Null for any name not listed above. Callers turn that into a script error rather than
        // throwing.
        return(tag);
   }

    /**
     * 
     * Creates a control chosen from the data type of the primitive
     * and passes it the hash table parameters.
     *          
     *  @param blockPath The block path to use in accessing the point via the
     *                   core data model. For example: "zone1/setpoint"
     *  
     *  @param primitiveName this is the primitive name to get data from
     *  
     *  @param parameterList Hashtable of name(String)->value(String) pairs
     *          that will be used as parameters to the control.
     *          
     *  @param pageContext The pageContext that the MicroBlockContext will need
     *          
     *  @return Returns a CharArrayWriter containing the control HTML
     *  
     * @throws JspException 
     */
     public static CharArrayWriter getControlByType(PlatformUserSession userSession,
                                                    String blockPath,
                                                    String primitiveName,
                                                    Hashtable parameterList,
                                                    PageContext pageContext)
     throws JspException
     {
         
         int nodeType = 0;
         TagBase tag = null;
         String primitiveExpression;
         
         // A null blockPath makes the primitive name resolve from the session's current location.
         // For example, "zone1" and "setpoint" give "zone1/setpoint", while null and "setpoint"
         // give "setpoint".
         if (blockPath != null) {
             primitiveExpression = blockPath + "/" + primitiveName;
         }
         else { 
             primitiveExpression =  primitiveName; 
         }

        CoreNode.ExpInfo expInfo;
         
         try {
             expInfo = userSession.getCurrentLocation().evalToExpInfo(primitiveExpression);
            nodeType = PrimitiveBinder.getExpNodeType(expInfo);
         } catch (CoreExpressionException exception) {
            CharArrayWriter writer = new CharArrayWriter();

            JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

            builder.beginScript();
            builder.invalidValueError("Control not created because: " + exception.toString());
            builder.endScript();
            
            return writer;
         }

         // The node type is narrowed to short before its data type is looked up, so only its low
         // 16 bits count.
         switch(DataType.getDataType((short) nodeType)) {
            case 1:
            {
                // If the primitive's definition is a non-empty string or a node with a nonzero
                // dbid, it gets a droplist. Otherwise it gets a button.
                try {
                    String anyString = expInfo.node.getAttribute(CoreNodeConstants.DEFINITION);                                        
                    if (anyString != null && anyString.length() > 0) {
                        tag = new TagDroplist();
                    }                     
                    else if (expInfo.node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getDbid() != 0) {
                        tag = new TagDroplist();
                    }   
                    else {
                        tag = new TagButton();
                    }                 
                } catch (Exception ex) {
                    tag = new TagButton();
                }
                break;
            }
            case 3:
                // node type 334 gets the minutes/seconds control
                if (nodeType == 334) {
                    tag = new TagMinSec();
                }
                else {
                    tag = new TagNumber();
                }
                break;
            case 4:
            case 5:
            case 6:
                tag = new TagNumber();
                break;
            case 7:
                tag = new TagOctetStr();
                break;
            case 8:
                tag = new TagCharStr();
                break;                       
            case 9:
                tag = new TagDroplist();
                break;
            case 10:
                tag = new TagDate();
                break;
            case 11:
                tag = new TagTime();
                break;
            case 12:
                tag = new TagBACnetoid();
                break;
            // Data types with no mapping here fall back to a character-string control.
            default:
                tag = new TagCharStr();
                break;        
         }  
         
         // Set only when present, so a tag used outside a page keeps whatever page context it
         // already has.
         if(pageContext != null)tag.setPageContext(pageContext);
            
         tag.setParameters(parameterList);
         tag.setUserSession(userSession);
         tag.setBlockname(blockPath);
         tag.setPrimname(primitiveName);
         
         CharArrayWriter writer = new CharArrayWriter();
         tag.generateCode(writer);
         
         return writer;
    }

    
    /**
     * 
     * Creates a control chosen from the data type of the primitive
     * and passes it the array parameters.
     *          
     *  @param blockPath The block path to use in accessing the point via the
     *                   core data model. For example: "zone1/setpoint"
     *  
     *  @param primitiveName this is the primitive name to get data from
     *  
     *  @param paramValuesArray parameter values that will be used as
     *          parameters to the control.
     *          
     *  @param pageContext The pageContext that the MicroBlockContext will need
     *          
     *  @return Returns a CharArrayWriter containing the control HTML
     *  
     * @throws JspException 
     */
     public static CharArrayWriter getControlByType(PlatformUserSession userSession,
                                                    String blockPath,
                                                    String primitiveName,
                                                         String[] paramValuesArray,
                                                         PageContext pageContext)
     throws JspException
     {
         
         int expNodeType = 0;
         TagBase tag = null;
         String primitiveExpression;
         
         if (blockPath != null) {
             primitiveExpression = blockPath + "/" + primitiveName;
         }
         else { 
             primitiveExpression =  primitiveName; 
         }

         try {
            CoreNode.ExpInfo expInfo = userSession.getCurrentLocation().evalToExpInfo(primitiveExpression);
            expNodeType = PrimitiveBinder.getExpNodeType(expInfo);
         } catch (CoreExpressionException exception) {
            CharArrayWriter writer = new CharArrayWriter();

            JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

            builder.beginScript();
            builder.invalidValueError("Control not created because: " + exception.toString());
            builder.endScript();
            
            return writer;
         }
         
         short nodeType = (short) expNodeType;
         
         // This overload maps a few data types differently from the Hashtable one. It looks at no
         // definition for data type 1, and for data type 3 it always uses a number control.
         switch(DataType.getDataType(nodeType)) {
            case 1:
            {
                // these binary node types get the text toggle control
                if (nodeType == 322 || nodeType == 321 ||
                        nodeType == 329 || nodeType == 330) { 
                    tag = new TagTextToggle();
                } else {
                    tag = new TagButton();
                }             
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
                tag = new TagNumber();
                break;
            case 7:
                tag = new TagOctetStr();
                break;           
            case 8:
                tag = new TagCharStr();
                break;                       
            case 9:
                tag = new TagDroplist();
                break;
            case 10:
                tag = new TagDate();
                break;
            case 11:
                tag = new TagTime();
                break;
            case 12:
                tag = new TagBACnetoid();
                break;
            default:
                tag = new TagCharStr();
                break;        
         }  
         
         if(pageContext != null)tag.setPageContext(pageContext);
            
         tag.setParameters(paramValuesArray);
         tag.setUserSession(userSession);
         tag.setBlockname(blockPath);
         tag.setPrimname(primitiveName);
         
         CharArrayWriter writer = new CharArrayWriter();
         tag.generateCode(writer);
         
         return writer;
    }
    
    protected void beginLinkCode(StringBuffer codeString,
                                 LinkInfo linkInfo)
    {
        // First we need to know if the microblock context is valid
        if(isValid())
        {
            // Only the opening anchor is written here. The parser closes it later through
            // endLinkCode.
            TagLink tag = createTagObject(linkInfo);
            
            CharArrayWriter writer = new CharArrayWriter();
            
            try
            {
                tag.doStartTag_lvl5(writer);
                
                // Released right after the start tag is written, because the tag is created for
                // one link and never reused.
                tag.doRelease();
            }
            catch(JspTagException e)
            {
                // Whatever reached the writer before the failure is still appended below.
                e.printStackTrace();
            }
            
            codeString.append(writer.toString());
        }
    }
    
    /**
     * Creates and sets parameters for the TagLink object.
     * 
     * @param linkInfo
     * @return the configured TagLink
     */
    private TagLink createTagObject(LinkInfo linkInfo)
    {
        TagLink tag = new TagLink();
        
        tag.setUserSession((PlatformUserSession)primBinder.getCoreDataSession().getUserSession());
        tag.setPath(generatePath(linkInfo));
        // Every microblock link opens the properties page as an interactive popup, whatever the
        // link text.
        tag.setPage("properties");
        tag.setType("interactivepopup");
        
        return(tag);
    }
    
    private String generatePath(LinkInfo linkInfo)
    {
        String path = linkInfo.getLinkGQL();
        
        // The link text must not be empty, or charAt(0) throws StringIndexOutOfBoundsException.
        char startingChar = path.charAt(0);
        
        switch(startingChar)
        {
            // A path starting with '#' or '/' is used as given, without the block name.
            case '#':
            {
                break;
            }
            
            case '/':
            {
                break;
            }
            
            case '.':
            {
                // A lone "." means the block itself.
                if(path.length() == 1)
                {
                    path = getMicroBlockName();
                }
                else
                {
                    // The rest of the path is appended with no separator, so with block "zone1"
                    // the path ".x" becomes "zone1.x".
                    StringBuffer buffer = new StringBuffer();
                    
                    buffer.append(getMicroBlockName());
                    buffer.append(path);
                    
                    path = buffer.toString();
                }
                break;
            }
            
            default:
            {
                // Any other path is taken as relative to the block. With block "zone1", "setpoint"
                // becomes "zone1/setpoint".
                StringBuffer buffer = new StringBuffer();
                
                buffer.append(getMicroBlockName());
                buffer.append("/");
                buffer.append(path);
                
                path = buffer.toString();
            }
        }
        
        return(path);
    }
    
    /**
     * Appends the end tag for the anchor.
     * 
     * @param codeString the code string to be appended.
     */
    protected void endLinkCode(StringBuffer codeString)
    {
        // Must pair with the anchor that beginLinkCode opened.
        codeString.append("</a>");
    }
    
    /**
     * Test to see if the MicroBlockContext has proper things referenced
     * in order to perform its parsing and tag object manipulation.
     * 
     * @return true if the primitive binder has a healthy core data session
     */
    private boolean isValid()
    {
        
        // A missing PageContext does not make the context invalid; it only skips the stale-page
        // check below.
        boolean retBool = true;
        
        if(primBinder.getCoreDataSession() == null 
           || !primBinder.isHealthy())
        {
            if(trace.verbose) trace.info("primitive binder is null");
            retBool = false;
        }
        else
        {
            if (pageContext == null)
            {
                if(trace.verbose) trace.info("pagecontext is null");
            }
            else
            {
                if(trace.verbose) trace.info("tag has pagecontext");                
                
                // Check that we are not a stale page
                Integer pageCountInWBS = (Integer)primBinder.getCoreDataSession().
                                            getUserSession().
                                            get("com.callazo.pageCount");
                                
                String pageCountFromReq = pageContext.getRequest().getParameter("pageCount");
                
                // Requests without a pageCount parameter are never treated as stale.
                if(pageCountFromReq != null)
                {
                    // The parameter must be a decimal integer; any other text throws
                    // NumberFormatException out of this method.
                    Integer pageCountFromReqInt = new Integer(pageCountFromReq);
                    
                    if(trace.verbose) trace.info("pageCountInWBS = " + pageCountInWBS + " pageCountFromReqInt = " + pageCountFromReqInt);
                    
                    // Only a strictly greater session count counts as stale. For example, session
                    // 5 against request 4 throws, while 5 against 5 or 6 passes.
                    if( ( pageCountInWBS.intValue() > pageCountFromReqInt.intValue() ) )
                    {
                        if(trace.verbose) trace.info("Throwing Sequence exception");                
                        // Throw out the fact that we are no longer current
                        throw new CJSequenceException("Page is no longer current - ignore this error");
                    }
                }
            }
        }
        
        return(retBool);
    }
    
    /**
     * This function will be called to start an "normal" chunk
     * of text. The normal chunk of text will be everything
     * excepting bold text and links.
     * 
     * @param codeString the string to append code to.
     */
    protected void startNormalText(StringBuffer codeString)
    {
        // Normal text is wrapped so that it can be styled apart from bold text and links.
        codeString.append("<SPAN class=\"normText\">");
    }
    
    /**
     * This function will be called to end an "normal" chunk
     * of text. The normal chunk of text will be everything
     * excepting bold text and links.
     * 
     * @param codeString the string to append code to.
     */
    protected void endNormalText(StringBuffer codeString)
    {
        codeString.append("</SPAN>");
    }
    
    /**
     * Marks the beginning of a section of bold text.
     * 
     * @param codeString the string to append code to.
     */
    protected void beginBold(StringBuffer codeString)
    {
        codeString.append("<B>");
    }
    
    /**
     * Marks the end of a section of bold text.
     * 
     * @param codeString the string to append code to.
     */
    protected void endBold(StringBuffer codeString)
    {
        codeString.append("</B>");
    }
    
    /**
     * A carriage return has been encountered; appends a line break.
     * 
     * @param codeString
     */
    protected void insertCR(StringBuffer codeString)
    {
        // The newlines around the break only make the generated HTML easier to read.
        codeString.append("\n<BR>\n");
    }
    
    /**
     * Insert's a regular character into the codeString.
     * 
     * @param codeString the string to append code to.
     * @param character the character to insert.
     */
    protected void insertCharacter(StringBuffer codeString,
                                   char character)
    {
        if(escapeStyle == HTML_ESCAPING)
        {
            // A space becomes &nbsp; so that runs of spaces in the block text survive HTML
            // whitespace collapsing.
            if(character == ' ')
            {
                codeString.append("&nbsp;");
            }
            else
            {
                codeString.append(CJIO.html(character));
            }
        }
        else if (escapeStyle == JS_ESCAPING)
        {
            // In JavaScript mode a space is not turned into &nbsp;; it goes through the same
            // escaping as any other character.
            codeString.append(CJIO.js(character));
        }
    }
    
    /**
     * Called when a <TABLE> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void beginTable(StringBuffer codeString)
    {
        codeString.append("\n<TABLE CLASS=\"stdtable\">");
    }
    
    /**
     * Called when a </TABLE> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void endTable(StringBuffer codeString)
    {
        codeString.append("\n</TABLE>\n");
    }
    
    /**
     * Called when a <TR> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void beginTableRow(StringBuffer codeString)
    {
        codeString.append("\n<TR CLASS=\"stdRow\">");
    }
    
    /**
     * Called when a </TR> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void endTableRow(StringBuffer codeString)
    {
        codeString.append("\n</TR>");
    }
    
    /**
     * Called when a <TD> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void beginTableCell(StringBuffer codeString)
    {
        codeString.append("\n<TD NOWRAP>");
    }
    
    /**
     * Called when a </TD> was found in GCPText.
     * 
     * @param codeString the string to append code to.
     */
    protected void endTableCell(StringBuffer codeString)
    {
        codeString.append("</TD>");
    }
    
    protected void beginNoBreak(StringBuffer codeString)
    {
        codeString.append("<NOBR CLASS=\"stdNOBR\">");
    }
    
    protected void endNoBreak(StringBuffer codeString)
    {
        codeString.append("</NOBR>");
    }
        
    private String makeGcpTextI18n(CoreNode textNode, String language)
    throws CoreXmlParsingException
    {
        String textValue = "";
        
        // The callers in this class only pass nodes that have GCP_TEXT, so the TEXT branch runs
        // only for other callers.
        if(textNode.hasAttribute(CoreNode.GCP_TEXT))
        {
        	textValue = textNode.getAttribute(CoreNode.GCP_TEXT);
        }
        else if(textNode.hasAttribute(CoreNode.TEXT))
        {
        	textValue = textNode.getAttribute(CoreNode.TEXT);
        }
        
        if (textValue != null) {
        	// The key conversion uses the equipment name and the operator's locale string, so the
        	// equipment name must already be set.
        	textValue = resourceProcessor.convertKey(textNode, textValue, this.equipmentName, language);
        }
        
        return(textValue);
    }
}
