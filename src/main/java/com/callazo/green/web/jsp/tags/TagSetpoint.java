/*
 * Renders a JSP setpoint control as JavaScript. Attribute values are kept by index in the tag
 * helper's parameter array. generateCode_lvl5 registers the primitive attributes and then writes a
 * ControlSetPoint constructor call with a long, fixed list of positional arguments. Each primitive
 * attribute is a "block,primname,primid" triple; createSetPointPrim parses it, and the register
 * methods buffer the declarations so they are written ahead of the control. When mode, microblock
 * or showdemands is set, createMissingParameters first inspects the core node tree and overwrites
 * attributes with default triples for one of three node layouts, and failures are written into the
 * page as error text.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.util.I18NTextHelper;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * TagBase supplies tagHelper, pageContext, getUserSession, getControlid and the other inherited
 * accessors used here; tagHelper holds the parameter values, error texts and primitive
 * registration.
 */
public class TagSetpoint extends TagBase
{
    /**
     * Used only for the wrong-type messages in the two register methods, and only when its on flag
     * is set.
     */
    private static final CJTrace trace = new CJTrace( TagSetpoint.class );

    /**
     * Attribute keys, read by setParameters and registered by slot in paramNames. The first key
     * ends in id, unlike its siblings, and its accessors are named to match it.
     */
    public static final String PARAMETER_HEATOCCPRIM = "heatoccprimid";
    public static final String PARAMETER_HEATUNOCCPRIM = "heatunoccprim";
    public static final String PARAMETER_HEATSTAGE1PRIM = "heatstage1prim";
    public static final String PARAMETER_HEATSTAGE2PRIM = "heatstage2prim";
    public static final String PARAMETER_HEATDEMAND1PRIM = "heatdemand1prim";
    public static final String PARAMETER_HEATDEMAND2PRIM = "heatdemand2prim";
    public static final String PARAMETER_HEATDEMAND3PRIM = "heatdemand3prim";
    public static final String PARAMETER_COOLOCCPRIM = "cooloccprim";
    public static final String PARAMETER_COOLUNOCCPRIM = "coolunoccprim";
    public static final String PARAMETER_COOLFREEPRIM = "coolfreeprim";
    public static final String PARAMETER_COOLSTAGE1PRIM = "coolstage1prim";
    public static final String PARAMETER_COOLSTAGE2PRIM = "coolstage2prim";
    public static final String PARAMETER_COOLDEMAND1PRIM = "cooldemand1prim";
    public static final String PARAMETER_COOLDEMAND2PRIM = "cooldemand2prim";
    public static final String PARAMETER_COOLDEMAND3PRIM = "cooldemand3prim";
    public static final String PARAMETER_CURRENTTEMPPRIM = "currenttempprim";
    public static final String PARAMETER_OCCUPIEDPRIM = "occupiedprim";
    public static final String PARAMETER_MINDISPLAYTEMP = "mindisplaytemp";
    public static final String PARAMETER_MAXDISPLAYTEMP = "maxdisplaytemp";
    public static final String PARAMETER_CONTENTWIDTH = "contentwidth";
    public static final String PARAMETER_CONTENTOFFSET = "contentoffset";
    public static final String PARAMETER_DIGRIGHTOFDECIMAL = "digrightofdecimal";
    public static final String PARAMETER_SIZEOFTEXTINPUT = "sizeoftextinput";
    public static final String PARAMETER_HEADERIMG = "headerimg";
    public static final String PARAMETER_HEADERIMGWIDTH = "headerimgwidth";
    public static final String PARAMETER_HEADERIMGHEIGHT = "headerimgheight";
    public static final String PARAMETER_BODYIMG = "bodyimg";
    public static final String PARAMETER_BODYIMGWIDTH = "bodyimgwidth";
    public static final String PARAMETER_BODYIMGHEIGHT = "bodyimgheight";
    public static final String PARAMETER_FOOTERIMG = "footerimg";
    public static final String PARAMETER_FOOTERIMGWIDTH = "footerimgwidth";
    public static final String PARAMETER_FOOTERIMGHEIGHT = "footerimgheight";
    public static final String PARAMETER_CURRENTTEMPIMG = "currenttempimg";
    public static final String PARAMETER_CURRENTTEMPIMGWIDTH = "currenttempimgwidth";
    public static final String PARAMETER_CURRENTTEMPIMGHEIGHT = "currenttempimgheight";
    public static final String PARAMETER_BANDSLABELS = "bandslabels";
    public static final String PARAMETER_DRAGBEHAVIOR = "dragbehavior";    
    public static final String PARAMETER_TICKIMG = "tickimg";
    public static final String PARAMETER_SNAPINTERVAL = "snapinterval";
    public static final String PARAMETER_MODE = "mode";
    public static final String PARAMETER_SHOWDEMANDS = "showdemands";
    public static final String PARAMETER_MICROBLOCK = "microblock";
    public static final String PARAMETER_MINSEPARATIONPRIM = "minseparationprim";
    
    /**
     * Slots in the shared parameter array, each paired with its key in the static block. They run
     * from 9 to 51, and 51 is the last slot of the 52-entry paramNames, so a new attribute needs
     * both a new index and a larger array.
     */
    protected static final int INDEX_HEATOCCPRIM = 9;
    protected static final int INDEX_HEATUNOCCPRIM = 10;
    protected static final int INDEX_HEATSTAGE1PRIM = 11;
    protected static final int INDEX_HEATSTAGE2PRIM = 12;
    protected static final int INDEX_HEATDEMAND1PRIM = 13;
    protected static final int INDEX_HEATDEMAND2PRIM = 14;
    protected static final int INDEX_HEATDEMAND3PRIM = 15;
    protected static final int INDEX_COOLOCCPRIM = 16;
    protected static final int INDEX_COOLUNOCCPRIM = 17;
    protected static final int INDEX_COOLFREEPRIM = 18;
    protected static final int INDEX_COOLSTAGE1PRIM = 19;
    protected static final int INDEX_COOLSTAGE2PRIM = 20;
    protected static final int INDEX_COOLDEMAND1PRIM = 21;
    protected static final int INDEX_COOLDEMAND2PRIM = 22;
    protected static final int INDEX_COOLDEMAND3PRIM = 23;
    protected static final int INDEX_CURRENTTEMPPRIM = 24;
    protected static final int INDEX_OCCUPIEDPRIM = 25;
    protected static final int INDEX_MINDISPLAYTEMP = 26;
    protected static final int INDEX_MAXDISPLAYTEMP = 27;
    protected static final int INDEX_CONTENTWIDTH = 28;
    protected static final int INDEX_CONTENTOFFSET = 29;
    protected static final int INDEX_DIGRIGHTOFDECIMAL = 30;
    protected static final int INDEX_SIZEOFTEXTINPUT = 31;
    protected static final int INDEX_HEADERIMG = 32;
    protected static final int INDEX_HEADERIMGWIDTH = 33;
    protected static final int INDEX_HEADERIMGHEIGHT = 34;
    protected static final int INDEX_BODYIMG = 35;
    protected static final int INDEX_BODYIMGWIDTH = 36;
    protected static final int INDEX_BODYIMGHEIGHT = 37;
    protected static final int INDEX_FOOTERIMG = 38;
    protected static final int INDEX_FOOTERIMGWIDTH = 39;
    protected static final int INDEX_FOOTERIMGHEIGHT = 40;
    protected static final int INDEX_CURRENTTEMPIMG = 41;
    protected static final int INDEX_CURRENTTEMPIMGWIDTH = 42;
    protected static final int INDEX_CURRENTTEMPIMGHEIGHT = 43;
    protected static final int INDEX_BANDSLABELS = 44;
    protected static final int INDEX_DRAGBEHAVIOR = 45;
    protected static final int INDEX_TICKIMG = 46;
    protected static final int INDEX_SNAPINTERVAL = 47;
    protected static final int INDEX_MODE = 48;
    protected static final int INDEX_SHOWDEMANDS = 49;
    protected static final int INDEX_MICROBLOCK = 50;
    protected static final int INDEX_MINSEPARATIONPRIM = 51;

    public static final String MICROBLOCK_POINTS_INDICATOR = "*";
    /**
     * Values of the mode and showdemands attributes. createMissingParameters and
     * setStandardDefaults compare them ignoring case, while setMultiMicroblockDefaults compares
     * mode exactly.
     */
    public static final String MODE_ACTUAL = "actual";
    public static final String MODE_EFFECTIVE = "effective";
    public static final String TRUE_VALUE = "true";

    /**
     * Defaults that setUIDefaults writes over the matching attributes whenever defaults are
     * generated. The band labels are nine comma-separated keys, the exact count getLabelArray
     * requires. CURRENT_TEMP_PRIM starts with a comma because it is appended to a block path to
     * complete a triple: "/a/mb" gives "/a/mb,zone_temp,null".
     */
    public static final String BANDS_LABELS = "MinDisplayTemp,Heating2,Heating1,Heating,Cooling,FreeStage,Cooling1,Cooling2,MaxDisplayTemp";
    public static final String CURRENT_TEMP_PRIM = ",zone_temp,null";
    public static final String HEADER_IMG = "/_common/lvl5/skin/graphics/properties/equip_templates/setpt_graphics/setpointheader.png";
    public static final String HEADER_IMG_HEIGHT = "35";
    public static final String HEADER_IMG_WIDTH = "449";
    public static final String BODY_IMG = "/_common/lvl5/skin/graphics/properties/equip_templates/setpt_graphics/setpointbody.png";
    public static final String BODY_IMG_HEIGHT = "40";
    public static final String BODY_IMG_WIDTH = "449";
    public static final String FOOTER_IMG = "/_common/lvl5/skin/graphics/properties/equip_templates/setpt_graphics/setpointfooter.png";
    public static final String FOOTER_IMG_HEIGHT = "30";
    public static final String FOOTER_IMG_WIDTH = "449";
    public static final String CURRENT_TEMP_IMG = "/_common/lvl5/skin/graphics/properties/equip_templates/setpt_graphics/setpointtempindicator.gif";
    public static final String CURRENT_TEMP_IMG_HEIGHT = "20";
    public static final String CURRENT_TEMP_IMG_WIDTH = "4";
    public static final String TICK_IMG = "/_common/lvl5/skin/graphics/properties/equip_templates/setpt_graphics/setpoint_tick.gif";
    public static final String DRAG_BEHAVIOR = "4";

    /**
     * Action-set expressions evaluated relative to a setpoint node. getGlobalModInfo uses one of
     * the first two depending on the equipment's node type, and getMicroblockUrl uses the last.
     */
    public static final String ACTSETS_SETPOINT_GLOBAL_GQL = "$dc/actsets/setpoint_global";
    public static final String ACTSETS_CSETPOINT_GLOBAL_GQL = "$dc/actsets/csetpoint_global";
    public static final String ACTSETS_CCNSETPOINT_GQL = "$dc/actsets/ccnsetpoint";
    
    /**
     * Attribute names by slot, filled once in the static block; each instance's value array is
     * sized to match it.
     */
    private static String[] paramNames = new String[52];
    /**
     * Child names and triple endings for multi-microblock equipment. Each ending starts with a
     * slash and is appended to the equipment path, so "/eq" plus the occupied deadband ending
     * gives "/eq/Occupied_Deadband,Present_Value,null". getSetpointDeadband also tests for the two
     * child names to choose the setpoint type.
     */
    public static final String MULTIMB_ZONE_SETPOINT_REF_NAME = "Zone_Setpoint";
    public static final String MULTIMB_OCC_SETPOINT_REF_NAME = "Occupied_Setpoint";
    public static final String MULTIMB_OCCUPIED_SETPOINT_INFO1 = "/" + MULTIMB_ZONE_SETPOINT_REF_NAME + ",Present_Value,null";
    public static final String MULTIMB_OCCUPIED_SETPOINT_INFO2 = "/" + MULTIMB_OCC_SETPOINT_REF_NAME + ",Present_Value,null";
    public static final String MULTIMB_OCCUPIED_DEADBAND_INFO = "/Occupied_Deadband,Present_Value,null";
    public static final String MULTIMB_UNOCCUPIED_SETPOINT_INFO1 = "/" + MULTIMB_ZONE_SETPOINT_REF_NAME + ",Present_Value,null";
    public static final String MULTIMB_UNOCCUPIED_SETPOINT_INFO2 = "/Unoccupied_Setpoint,Present_Value,null";
    public static final String MULTIMB_UNOCCUPIED_DEADBAND_INFO = "/Unoccupied_Deadband,Present_Value,null";
    public static final String MULTIMB_EFFECTIVE_SETPOINT_INFO = "/Effective_Setpoint,Present_Value,null";
    public static final String MULTIMB_EFFECTIVE_DEADBAND_INFO = "/Effective_Deadband,Present_Value,null";

    /**
     * Setpoint types returned by getSetpointDeadband and passed to the control in numeric form as
     * its last argument. Any type other than NORMAL_SETPOINTS routes the four setpoint and
     * deadband fields into the occupied and unoccupied heat and cool slots.
     */
    public static final int NORMAL_SETPOINTS = 1;
    public static final int SINGLE_SETPOINT = 2;
    public static final int DUAL_SETPOINTS = 3;

    static
    {
        // Base names go in first; the assignments below then fill slots 9 to 51.
        BaseTagHelper.initBaseParamNames( paramNames );
        paramNames[ INDEX_HEATOCCPRIM ]          = PARAMETER_HEATOCCPRIM;
        paramNames[ INDEX_HEATUNOCCPRIM ]        = PARAMETER_HEATUNOCCPRIM;
        paramNames[ INDEX_HEATSTAGE1PRIM ]       = PARAMETER_HEATSTAGE1PRIM;
        paramNames[ INDEX_HEATSTAGE2PRIM ]       = PARAMETER_HEATSTAGE2PRIM;
        paramNames[ INDEX_HEATDEMAND1PRIM ]      = PARAMETER_HEATDEMAND1PRIM;
        paramNames[ INDEX_HEATDEMAND2PRIM ]      = PARAMETER_HEATDEMAND2PRIM;
        paramNames[ INDEX_HEATDEMAND3PRIM ]      = PARAMETER_HEATDEMAND3PRIM;
        paramNames[ INDEX_COOLOCCPRIM ]          = PARAMETER_COOLOCCPRIM;
        paramNames[ INDEX_COOLUNOCCPRIM ]        = PARAMETER_COOLUNOCCPRIM;
        paramNames[ INDEX_COOLFREEPRIM ]         = PARAMETER_COOLFREEPRIM;
        paramNames[ INDEX_COOLSTAGE1PRIM ]       = PARAMETER_COOLSTAGE1PRIM;
        paramNames[ INDEX_COOLSTAGE2PRIM ]       = PARAMETER_COOLSTAGE2PRIM;
        paramNames[ INDEX_COOLDEMAND1PRIM ]      = PARAMETER_COOLDEMAND1PRIM;
        paramNames[ INDEX_COOLDEMAND2PRIM ]      = PARAMETER_COOLDEMAND2PRIM;
        paramNames[ INDEX_COOLDEMAND3PRIM ]      = PARAMETER_COOLDEMAND3PRIM;
        paramNames[ INDEX_CURRENTTEMPPRIM ]      = PARAMETER_CURRENTTEMPPRIM;
        paramNames[ INDEX_OCCUPIEDPRIM ]         = PARAMETER_OCCUPIEDPRIM;
        paramNames[ INDEX_MINDISPLAYTEMP ]       = PARAMETER_MINDISPLAYTEMP;
        paramNames[ INDEX_MAXDISPLAYTEMP ]       = PARAMETER_MAXDISPLAYTEMP;
        paramNames[ INDEX_CONTENTWIDTH ]         = PARAMETER_CONTENTWIDTH;
        paramNames[ INDEX_CONTENTOFFSET ]        = PARAMETER_CONTENTOFFSET;
        paramNames[ INDEX_DIGRIGHTOFDECIMAL ]    = PARAMETER_DIGRIGHTOFDECIMAL;
        paramNames[ INDEX_SIZEOFTEXTINPUT ]      = PARAMETER_SIZEOFTEXTINPUT;
        paramNames[ INDEX_HEADERIMG ]          = PARAMETER_HEADERIMG;
        paramNames[ INDEX_HEADERIMGWIDTH ]     = PARAMETER_HEADERIMGWIDTH;
        paramNames[ INDEX_HEADERIMGHEIGHT ]    = PARAMETER_HEADERIMGHEIGHT;
        paramNames[ INDEX_BODYIMG ]            = PARAMETER_BODYIMG;
        paramNames[ INDEX_BODYIMGWIDTH ]       = PARAMETER_BODYIMGWIDTH;
        paramNames[ INDEX_BODYIMGHEIGHT ]      = PARAMETER_BODYIMGHEIGHT;
        paramNames[ INDEX_FOOTERIMG ]          = PARAMETER_FOOTERIMG;
        paramNames[ INDEX_FOOTERIMGWIDTH ]     = PARAMETER_FOOTERIMGWIDTH;
        paramNames[ INDEX_FOOTERIMGHEIGHT ]    = PARAMETER_FOOTERIMGHEIGHT;
        paramNames[ INDEX_CURRENTTEMPIMG ]     = PARAMETER_CURRENTTEMPIMG;
        paramNames[ INDEX_CURRENTTEMPIMGWIDTH ]= PARAMETER_CURRENTTEMPIMGWIDTH;
        paramNames[ INDEX_CURRENTTEMPIMGHEIGHT]= PARAMETER_CURRENTTEMPIMGHEIGHT;
        paramNames[ INDEX_BANDSLABELS ]        = PARAMETER_BANDSLABELS;
        paramNames[ INDEX_DRAGBEHAVIOR ]       = PARAMETER_DRAGBEHAVIOR;
        paramNames[ INDEX_TICKIMG]             = PARAMETER_TICKIMG;
        paramNames[ INDEX_SNAPINTERVAL]        = PARAMETER_SNAPINTERVAL;
        paramNames[ INDEX_MODE]                = PARAMETER_MODE;
        paramNames[ INDEX_SHOWDEMANDS ]        = PARAMETER_SHOWDEMANDS;
        paramNames[ INDEX_MICROBLOCK ]         = PARAMETER_MICROBLOCK;
        paramNames[ INDEX_MINSEPARATIONPRIM ]  = PARAMETER_MINSEPARATIONPRIM;
    }

    /**
     * Setpoint and deadband triples for the single and dual setpoint layouts. They are kept
     * outside the parameter array, so setParameters never fills them; in this class only
     * setMultiMicroblockDefaults sets them. generateCode_lvl5 reads them instead of the heat and
     * cool occupied and unoccupied attributes when the type is not NORMAL_SETPOINTS.
     */
    private String occSetpointPrim = null;
    private String occDeadbandPrim = null;
    private String unoSetpointPrim = null;
    private String unoDeadbandPrim = null;

    public String getOccSetpointPrim()
    {
        return occSetpointPrim;
    }

    public void setOccSetpointPrim( String occSetpointPrim )
    {
        this.occSetpointPrim = occSetpointPrim;
    }

    public String getOccDeadbandPrim()
    {
        return occDeadbandPrim;
    }

    public void setOccDeadbandPrim( String occDeadbandPrim )
    {
        this.occDeadbandPrim = occDeadbandPrim;
    }

    public String getUnoSetpointPrim()
    {
        return unoSetpointPrim;
    }

    public void setUnoSetpointPrim( String unoSetpointPrim )
    {
        this.unoSetpointPrim = unoSetpointPrim;
    }

    public String getUnoDeadbandPrim()
    {
        return unoDeadbandPrim;
    }

    public void setUnoDeadbandPrim( String unoDeadbandPrim )
    {
        this.unoDeadbandPrim = unoDeadbandPrim;
    }

    /**
     * One parsed primitive triple; each field is null where the text held "null".
     */
    public static class SetPointPrim
    {
        public String blockName;
        public String primitiveName;
        public String primitiveId;

        public SetPointPrim( final String blockName, final String primitiveName, final String primitiveId )
        {
            this.blockName = blockName;
            this.primitiveName = primitiveName;
            this.primitiveId = primitiveId;
        }
    }

    /**
     * Gives each instance its own value array, one slot per entry of paramNames.
     */
    public TagSetpoint()
    {
        tagHelper.setParameterValueArray( new String[ paramNames.length ] );
    }

    /**
     * Each attribute setter stores its raw text in the slot of its index; nothing is parsed until
     * code generation.
     */
    public void setHeatoccprimid( String value )
    {
        tagHelper.setParameter( INDEX_HEATOCCPRIM, value );
    }

    public void setHeatunoccprim( String value )
    {
        tagHelper.setParameter( INDEX_HEATUNOCCPRIM, value );
    }

    public void setHeatstage1prim( String value )
    {
        tagHelper.setParameter( INDEX_HEATSTAGE1PRIM, value );
    }

    public void setHeatstage2prim( String value )
    {
        tagHelper.setParameter( INDEX_HEATSTAGE2PRIM, value );
    }

    public void setHeatdemand1prim( String value )
    {
        tagHelper.setParameter( INDEX_HEATDEMAND1PRIM, value );
    }

    public void setHeatdemand2prim( String value )
    {
        tagHelper.setParameter( INDEX_HEATDEMAND2PRIM, value );
    }

    public void setHeatdemand3prim( String value )
    {
        tagHelper.setParameter( INDEX_HEATDEMAND3PRIM, value );
    }

    public void setCooloccprim( String value )
    {
        tagHelper.setParameter( INDEX_COOLOCCPRIM, value );
    }

    public void setCoolunoccprim( String value )
    {
        tagHelper.setParameter( INDEX_COOLUNOCCPRIM, value );
    }

    public void setCoolfreeprim( String value )
    {
        tagHelper.setParameter( INDEX_COOLFREEPRIM, value );
    }

    public void setCoolstage1prim( String value )
    {
        tagHelper.setParameter( INDEX_COOLSTAGE1PRIM, value );
    }

    public void setCoolstage2prim( String value )
    {
        tagHelper.setParameter( INDEX_COOLSTAGE2PRIM, value );
    }

    public void setCooldemand1prim( String value )
    {
        tagHelper.setParameter( INDEX_COOLDEMAND1PRIM, value );
    }

    public void setCooldemand2prim( String value )
    {
        tagHelper.setParameter( INDEX_COOLDEMAND2PRIM, value );
    }

    public void setCooldemand3prim( String value )
    {
        tagHelper.setParameter( INDEX_COOLDEMAND3PRIM, value );
    }

    public void setCurrenttempprim( String value )
    {
        tagHelper.setParameter( INDEX_CURRENTTEMPPRIM, value );
    }

    public void setOccupiedprim( String value )
    {
        tagHelper.setParameter( INDEX_OCCUPIEDPRIM, value );
    }

    public void setMindisplaytemp( String value )
    {
        tagHelper.setParameter( INDEX_MINDISPLAYTEMP, value );
    }

    public void setMaxdisplaytemp( String value )
    {
        tagHelper.setParameter( INDEX_MAXDISPLAYTEMP, value );
    }

    public void setContentwidth( String value )
    {
        tagHelper.setParameter( INDEX_CONTENTWIDTH, value );
    }

    public void setContentoffset( String value )
    {
        tagHelper.setParameter( INDEX_CONTENTOFFSET, value );
    }

    public void setDigrightofdecimal( String value )
    {
        tagHelper.setParameter( INDEX_DIGRIGHTOFDECIMAL, value );
    }

    public void setSizeoftextinput( String value )
    {
        tagHelper.setParameter( INDEX_SIZEOFTEXTINPUT, value );
    }

    public void setHeaderimg( String value )
    {
        tagHelper.setParameter( INDEX_HEADERIMG, value );
    }

    public void setHeaderimgwidth( String value )
    {
        tagHelper.setParameter( INDEX_HEADERIMGWIDTH, value );
    }

    public void setHeaderimgheight( String value )
    {
        tagHelper.setParameter( INDEX_HEADERIMGHEIGHT, value );
    }

    public void setBodyimg( String value )
    {
        tagHelper.setParameter( INDEX_BODYIMG, value );
    }

    public void setBodyimgwidth( String value )
    {
        tagHelper.setParameter( INDEX_BODYIMGWIDTH, value );
    }

    public void setBodyimgheight( String value )
    {
        tagHelper.setParameter( INDEX_BODYIMGHEIGHT, value );
    }

    public void setFooterimg( String value )
    {
        tagHelper.setParameter( INDEX_FOOTERIMG, value );
    }

    public void setFooterimgwidth( String value )
    {
        tagHelper.setParameter( INDEX_FOOTERIMGWIDTH, value );
    }

    public void setFooterimgheight( String value )
    {
        tagHelper.setParameter( INDEX_FOOTERIMGHEIGHT, value );
    }

    public void setCurrenttempimg( String value )
    {
        tagHelper.setParameter( INDEX_CURRENTTEMPIMG, value );
    }

    public void setCurrenttempimgwidth( String value )
    {
        tagHelper.setParameter( INDEX_CURRENTTEMPIMGWIDTH, value );
    }

    public void setCurrenttempimgheight( String value )
    {
        tagHelper.setParameter( INDEX_CURRENTTEMPIMGHEIGHT, value );
    }

    public void setBandslabels( String value )
    {
        tagHelper.setParameter( INDEX_BANDSLABELS, value );
    }

    public void setDragbehavior( String value )
    {
        tagHelper.setParameter( INDEX_DRAGBEHAVIOR, value );
    }

    public void setTickimg( String value )
    {
        tagHelper.setParameter( INDEX_TICKIMG, value );
    }

    public void setSnapinterval( String value )
    {
        tagHelper.setParameter( INDEX_SNAPINTERVAL, value );
    }

    public void setMode( String value )
    {
        tagHelper.setParameter( INDEX_MODE, value );
    }

    public void setShowdemands( String value )
    {
        tagHelper.setParameter( INDEX_SHOWDEMANDS, value );
    }

    public void setMicroblock( String value )
    {
        tagHelper.setParameter( INDEX_MICROBLOCK, value );
    }

    public void setMinseparationprim( String value )
    {
        tagHelper.setParameter( INDEX_MINSEPARATIONPRIM, value );
    }

    /**
     * Getters read the same slots, so they return whatever the latest setter or default wrote, or
     * null if nothing was written.
     */
    public String getHeatoccprimid()
    {
        return tagHelper.getParameter( INDEX_HEATOCCPRIM );
    }

    public String getHeatunoccprim()
    {
        return tagHelper.getParameter( INDEX_HEATUNOCCPRIM );
    }

    public String getHeatstage1prim()
    {
        return tagHelper.getParameter( INDEX_HEATSTAGE1PRIM );
    }

    public String getHeatstage2prim()
    {
        return tagHelper.getParameter( INDEX_HEATSTAGE2PRIM );
    }

    public String getHeatdemand1prim()
    {
        return tagHelper.getParameter( INDEX_HEATDEMAND1PRIM );
    }

    public String getHeatdemand2prim()
    {
        return tagHelper.getParameter( INDEX_HEATDEMAND2PRIM );
    }

    public String getHeatdemand3prim()
    {
        return tagHelper.getParameter( INDEX_HEATDEMAND3PRIM );
    }

    public String getCooloccprim()
    {
        return tagHelper.getParameter( INDEX_COOLOCCPRIM );
    }

    public String getCoolunoccprim()
    {
        return tagHelper.getParameter( INDEX_COOLUNOCCPRIM );
    }

    public String getCoolfreeprim()
    {
        return tagHelper.getParameter( INDEX_COOLFREEPRIM );
    }

    public String getCoolstage1prim()
    {
        return tagHelper.getParameter( INDEX_COOLSTAGE1PRIM );
    }

    public String getCoolstage2prim()
    {
        return tagHelper.getParameter( INDEX_COOLSTAGE2PRIM );
    }

    public String getCooldemand1prim()
    {
        return tagHelper.getParameter( INDEX_COOLDEMAND1PRIM );
    }

    public String getCooldemand2prim()
    {
        return tagHelper.getParameter( INDEX_COOLDEMAND2PRIM );
    }

    public String getCooldemand3prim()
    {
        return tagHelper.getParameter( INDEX_COOLDEMAND3PRIM );
    }

    public String getCurrenttempprim()
    {
        return tagHelper.getParameter( INDEX_CURRENTTEMPPRIM );
    }

    public String getOccupiedprim()
    {
        return tagHelper.getParameter( INDEX_OCCUPIEDPRIM );
    }

    public String getMindisplaytemp()
    {
        return tagHelper.getParameter( INDEX_MINDISPLAYTEMP );
    }

    public String getMaxdisplaytemp()
    {
        return tagHelper.getParameter( INDEX_MAXDISPLAYTEMP );
    }

    public String getContentwidth()
    {
        return tagHelper.getParameter( INDEX_CONTENTWIDTH );
    }

    public String getContentoffset()
    {
        return tagHelper.getParameter( INDEX_CONTENTOFFSET );
    }

    public String getDigrightofdecimal()
    {
        return tagHelper.getParameter( INDEX_DIGRIGHTOFDECIMAL );
    }

    public String getSizeoftextinput()
    {
        return tagHelper.getParameter( INDEX_SIZEOFTEXTINPUT );
    }

    public String getHeaderimg()
    {
        return tagHelper.getParameter( INDEX_HEADERIMG );
    }

    public String getHeaderimgwidth()
    {
        return tagHelper.getParameter( INDEX_HEADERIMGWIDTH );
    }

    public String getHeaderimgheight()
    {
        return tagHelper.getParameter( INDEX_HEADERIMGHEIGHT );
    }

    public String getBodyimg()
    {
        return tagHelper.getParameter( INDEX_BODYIMG );
    }

    public String getBodyimgwidth()
    {
        return tagHelper.getParameter( INDEX_BODYIMGWIDTH );
    }

    public String getBodyimgheight()
    {
        return tagHelper.getParameter( INDEX_BODYIMGHEIGHT );
    }

    public String getFooterimg()
    {
        return tagHelper.getParameter( INDEX_FOOTERIMG );
    }

    public String getFooterimgwidth()
    {
        return tagHelper.getParameter( INDEX_FOOTERIMGWIDTH );
    }

    public String getFooterimgheight()
    {
        return tagHelper.getParameter( INDEX_FOOTERIMGHEIGHT );
    }

    public String getCurrenttempimg()
    {
        return tagHelper.getParameter( INDEX_CURRENTTEMPIMG );
    }

    public String getCurrenttempimgwidth()
    {
        return tagHelper.getParameter( INDEX_CURRENTTEMPIMGWIDTH );
    }

    public String getCurrenttempimgheight()
    {
        return tagHelper.getParameter( INDEX_CURRENTTEMPIMGHEIGHT );
    }

    public String getBandslabels()
    {
        return tagHelper.getParameter( INDEX_BANDSLABELS );
    }

    public String getDragbehavior()
    {
        return tagHelper.getParameter( INDEX_DRAGBEHAVIOR );
    }

    public String getTickimg()
    {
        return tagHelper.getParameter( INDEX_TICKIMG );
    }

    public String getSnapinterval()
    {
        return tagHelper.getParameter( INDEX_SNAPINTERVAL );
    }

    public String getMode()
    {
        return tagHelper.getParameter( INDEX_MODE );
    }

    public String getShowdemands()
    {
        return tagHelper.getParameter( INDEX_SHOWDEMANDS );
    }

    public String getMicroblock()
    {
        return tagHelper.getParameter( INDEX_MICROBLOCK );
    }

    public String getMinseparationprim()
    {
        return tagHelper.getParameter( INDEX_MINSEPARATIONPRIM );
    }

    public void setParameters( Hashtable params )
    {

        // Base parameters are copied first. Every key below is read even when it is absent, so a
        // missing key stores null and clears that slot; present values must be Strings or the cast
        // fails.
        super.setParameters( params );

        setHeatoccprimid( (String)params.get( PARAMETER_HEATOCCPRIM ) );
        setHeatunoccprim( (String)params.get( PARAMETER_HEATUNOCCPRIM ) );
        setHeatstage1prim( (String)params.get( PARAMETER_HEATSTAGE1PRIM ) );
        setHeatstage2prim( (String)params.get( PARAMETER_HEATSTAGE2PRIM ) );
        setHeatdemand1prim( (String)params.get( PARAMETER_HEATDEMAND1PRIM ) );
        setHeatdemand2prim( (String)params.get( PARAMETER_HEATDEMAND2PRIM ) );
        setHeatdemand3prim( (String)params.get( PARAMETER_HEATDEMAND3PRIM ) );
        setCooloccprim( (String)params.get( PARAMETER_COOLOCCPRIM ) );
        setCoolunoccprim( (String)params.get( PARAMETER_COOLUNOCCPRIM ) );
        setCoolfreeprim( (String)params.get( PARAMETER_COOLFREEPRIM ) );
        setCoolstage1prim( (String)params.get( PARAMETER_COOLSTAGE1PRIM ) );
        setCoolstage2prim( (String)params.get( PARAMETER_COOLSTAGE2PRIM ) );
        setCooldemand1prim( (String)params.get( PARAMETER_COOLDEMAND1PRIM ) );
        setCooldemand2prim( (String)params.get( PARAMETER_COOLDEMAND2PRIM ) );
        setCooldemand3prim( (String)params.get( PARAMETER_COOLDEMAND3PRIM ) );
        setCurrenttempprim( (String)params.get( PARAMETER_CURRENTTEMPPRIM ) );
        setOccupiedprim( (String)params.get( PARAMETER_OCCUPIEDPRIM ) );
        setMindisplaytemp( (String)params.get( PARAMETER_MINDISPLAYTEMP ) );
        setMaxdisplaytemp( (String)params.get( PARAMETER_MAXDISPLAYTEMP ) );
        setContentwidth( (String)params.get( PARAMETER_CONTENTWIDTH ) );
        setContentoffset( (String)params.get( PARAMETER_CONTENTOFFSET ) );
        setDigrightofdecimal( (String)params.get( PARAMETER_DIGRIGHTOFDECIMAL ) );
        setSizeoftextinput( (String)params.get( PARAMETER_SIZEOFTEXTINPUT ) );
        setHeaderimg( (String)params.get( PARAMETER_HEADERIMG ) );
        setHeaderimgwidth( (String)params.get( PARAMETER_HEADERIMGWIDTH ) );
        setHeaderimgheight( (String)params.get( PARAMETER_HEADERIMGHEIGHT ) );
        setBodyimg( (String)params.get( PARAMETER_BODYIMG ) );
        setBodyimgwidth( (String)params.get( PARAMETER_BODYIMGWIDTH ) );
        setBodyimgheight( (String)params.get( PARAMETER_BODYIMGHEIGHT ) );
        setFooterimg( (String)params.get( PARAMETER_FOOTERIMG ) );
        setFooterimgwidth( (String)params.get( PARAMETER_FOOTERIMGWIDTH ) );
        setFooterimgheight( (String)params.get( PARAMETER_FOOTERIMGHEIGHT ) );
        setCurrenttempimg( (String)params.get( PARAMETER_CURRENTTEMPIMG ) );
        setCurrenttempimgwidth( (String)params.get( PARAMETER_CURRENTTEMPIMGWIDTH ) );
        setCurrenttempimgheight( (String)params.get( PARAMETER_CURRENTTEMPIMGHEIGHT ) );
        setBandslabels( (String)params.get( PARAMETER_BANDSLABELS ) );
        setDragbehavior( (String)params.get( PARAMETER_DRAGBEHAVIOR ) );
        setTickimg( (String)params.get( PARAMETER_TICKIMG ) );
        setSnapinterval( (String)params.get( PARAMETER_SNAPINTERVAL ) );
        setMode( (String)params.get( PARAMETER_MODE ) );
        setShowdemands( (String)params.get( PARAMETER_SHOWDEMANDS ) );
        setMicroblock( (String)params.get( PARAMETER_MICROBLOCK ) );
        setMinseparationprim( (String)params.get( PARAMETER_MINSEPARATIONPRIM ) );
    }

    // primInfo has the form "block,primname,primid"; "null" or empty parts become null
    private SetPointPrim createSetPointPrim( final String primInfo )
    {
        SetPointPrim primArray = null;

        if( primInfo != null )
        {
            StringTokenizer tokens = new StringTokenizer( primInfo, "," );
            int tokenCount = tokens.countTokens();
            int componentCount = 3;            
            // Only a positive multiple of three tokens is accepted, and only the first triple is
            // used. StringTokenizer drops empty fields, so ",zone_temp,null" on its own has two
            // tokens and yields null, while "/a/mb,zone_temp,null" gives block "/a/mb", primname
            // "zone_temp" and a null id.
            if( tokenCount > 0 && tokenCount % componentCount == 0 )
            {
                final String ptBlockname = (String)tokens.nextElement();
                final String ptPrimname = (String)tokens.nextElement();
                final String ptPrimid = (String)tokens.nextElement();

                // Each literal "null" part becomes Java null, so the min-separation fallback from
                // setStandardDefaults keeps only its middle part, as the primitive name.
                primArray = new SetPointPrim(!ptBlockname.equals("null") && !ptBlockname.equals("") ? ptBlockname : null, !ptPrimname.equals("null") && !ptPrimname.equals("") ? ptPrimname : null, !ptPrimid.equals("null") && !ptPrimid.equals("") ? ptPrimid : null);
            }
        }

        return primArray;
    }

    protected void doRelease()
    {
        // Every accessor and registration goes through tagHelper, so none of them works on this
        // instance after release.
        tagHelper = null;
    }

    protected void generateCode_lvl5( Writer writer, PrimitiveBinder primBinder )
    {

        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder( writer );        
        // The type comes from the binder session's current location. It is needed before the
        // defaults are built because setMultiMicroblockDefaults picks its setpoint triples by it.
        int setpointType = getSetpointDeadband( primBinder );
        boolean isSetpointDeadband =  setpointType != NORMAL_SETPOINTS;
        // On failure the error has already been written in its own script block, so nothing else
        // is emitted.
        if ( !createMissingParameters( builder, setpointType ) )
        {
            return;
        }
        builder.beginScript();

        // Primitive declarations go to a separate buffer and are copied out only after every
        // registration succeeds, so a data error discards them and leaves only the error text.
        CharArrayWriter primWriter = null;
        try
        {

            primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder( primWriter );
            // The registration order matches the argument order below. Each call returns the
            // primitive's id, or null when the attribute is absent, malformed or skipped. For
            // single or dual setpoints the heat slots carry setpoint triples and the cool slots
            // carry deadband triples.
            String heatOccPrim = registerAndAppendPrim( isSetpointDeadband?getOccSetpointPrim():getHeatoccprimid(), primBuilder, primBinder );
            String heatUnoccPrim = registerAndAppendPrim( isSetpointDeadband?getUnoSetpointPrim():getHeatunoccprim(), primBuilder, primBinder );

            String heatStage1Prim = registerAndAppendPrim( getHeatstage1prim(), primBuilder, primBinder );
            // The heat stage-one width's node decides whether demand bands apply; if no
            // association is found, the bands are kept.
            CoreAssociation coreAssociation = (CoreAssociation)primBinder.getAssociationById(heatStage1Prim);

            boolean hasDemandBands = true;
            if( coreAssociation != null )
            {
                hasDemandBands = TagSetpoint.hasDemandBands( coreAssociation.getNode() );
            }

            String heatStage2Prim = registerAndAppendPrim( getHeatstage2prim(), primBuilder, primBinder );
            // Without demand bands, the six demand attributes are neither registered nor declared,
            // and their slots get null.
            String heatDemand1Prim = hasDemandBands? registerAndAppendPrim( getHeatdemand1prim(), primBuilder, primBinder ):null;
            String heatDemand2Prim = hasDemandBands? registerAndAppendPrim( getHeatdemand2prim(), primBuilder, primBinder ):null;
            String heatDemand3Prim = hasDemandBands? registerAndAppendPrim( getHeatdemand3prim(), primBuilder, primBinder ):null;
            String coolOccPrim = registerAndAppendPrim( isSetpointDeadband?getOccDeadbandPrim():getCooloccprim(), primBuilder, primBinder );
            String coolUnoccPrim = registerAndAppendPrim( isSetpointDeadband?getUnoDeadbandPrim():getCoolunoccprim(), primBuilder, primBinder );
            String coolFreePrim = registerAndAppendPrim( getCoolfreeprim(), primBuilder, primBinder );
            // A free-cool width that useFreeCool rejects has already been declared, but its
            // argument is passed as null.
            if ( coolFreePrim != null && !useFreeCool( coolFreePrim, primBinder ) )
            {
                coolFreePrim = null;
            }
            String coolStage1Prim = registerAndAppendPrim( getCoolstage1prim(), primBuilder, primBinder );
            String coolStage2Prim = registerAndAppendPrim( getCoolstage2prim(), primBuilder, primBinder );
            String coolDemand1Prim = hasDemandBands? registerAndAppendPrim( getCooldemand1prim(), primBuilder, primBinder ):null;
            String coolDemand2Prim = hasDemandBands? registerAndAppendPrim( getCooldemand2prim(), primBuilder, primBinder ):null;
            String coolDemand3Prim = hasDemandBands? registerAndAppendPrim( getCooldemand3prim(), primBuilder, primBinder ):null;
            String currentTempPrim = registerAndAppendPrim( getCurrenttempprim(), primBuilder, primBinder);
            // The occupied input may be a boolean or an enumeration, so it uses the boolean
            // variant.
            String occupiedPrim = registerAndAppendPrimBool( getOccupiedprim(), primBuilder, primBinder);
            String minSeparationPrim = registerAndAppendPrim(getMinseparationprim(), primBuilder, primBinder);
            // Appending here puts every buffered declaration ahead of the control constructor.
            primWriter.flush();
            builder.append( primWriter.toString() );

            String controlid = getControlid();
            // The arguments are positional, so inserting, removing or reordering any call shifts
            // every later argument of ControlSetPoint. The second argument of addParameter is true
            // for primitive ids and text attributes, and false for numbers, flags, arrays and
            // prebuilt fragments.
            builder.beginControl( controlid, "ControlSetPoint" );
            builder.addParameterNoComma( heatOccPrim, true );
            builder.addParameter( heatUnoccPrim, true );
            builder.addParameter( heatStage1Prim, true );
            builder.addParameter( heatStage2Prim, true );
            builder.addParameter( heatDemand1Prim, true );
            builder.addParameter( heatDemand2Prim, true );
            builder.addParameter( heatDemand3Prim, true );
            builder.addParameter( coolOccPrim, true );
            builder.addParameter( coolUnoccPrim, true );
            builder.addParameter( coolFreePrim, true );
            builder.addParameter( coolStage1Prim, true );
            builder.addParameter( coolStage2Prim, true );
            builder.addParameter( coolDemand1Prim, true );
            builder.addParameter( coolDemand2Prim, true );
            builder.addParameter( coolDemand3Prim, true );
            builder.addParameter( currentTempPrim, true );
            builder.addParameter( occupiedPrim, true );
            // These two slots are always null and must stay so that the later arguments keep their
            // positions.
            builder.addParameter( null, false );
            builder.addParameter( null, false );
            builder.addParameter( minSeparationPrim, true );
            builder.addParameter( getEditable(), false );
            builder.addParameter( getDisabled(), false );
            builder.addParameter( getTabindex(), false );
            builder.addParameter( getMindisplaytemp(), false );
            builder.addParameter( getMaxdisplaytemp(), false );
            builder.addParameter( getContentwidth(), false );
            builder.addParameter( getContentoffset(), false );
            builder.addParameter( getDigrightofdecimal(), false );
            builder.addParameter( getSizeoftextinput(), false );
            // Four icon arguments, each built from all-null inputs.
            String iconHelper = JavaScriptCodeBuilder.buildIcon( null, null, null );
            builder.addParameter( iconHelper, false );
            iconHelper = JavaScriptCodeBuilder.buildIcon( null, null, null );
            builder.addParameter( iconHelper, false );
            iconHelper = JavaScriptCodeBuilder.buildIcon( null, null, null );
            builder.addParameter( iconHelper, false );
            iconHelper = JavaScriptCodeBuilder.buildIcon( null, null, null );
            builder.addParameter( iconHelper, false );
            // Labels are localised here; a list without exactly nine entries becomes a null array.
            String jScriptArray = JavaScriptCodeBuilder.buildArray( getLabelArray( getBandslabels() ) );
            builder.addParameter( jScriptArray,  false );
            builder.addParameter( getCategory(), true );
            builder.addParameter( getDragbehavior(), false );
            builder.addParameter( getTickimg(), true );
            builder.addParameter( getSnapinterval(), false );
            // The global action-set info and the microblock link are both derived from the heat
            // occupied primitive's node. Either one becomes null when that lookup throws.
            builder.addParameter(getGlobalModInfo(primBinder,heatOccPrim), false);
            builder.addParameter(getMicroblockUrl(primBinder,heatOccPrim), true);
            // The setpoint type goes last as its number, for example 3 for dual setpoints.
            builder.addParameter(Integer.toString(setpointType), false);
            builder.endControl( controlid );

        }
        catch( CJSetpointDataException e )
        {
            // A failed or wrongly typed primitive ends here. The buffered declarations are
            // dropped, and the script block is still closed below.
            builder.invalidValueError( e.getMessage() );
        }
        finally
        {
            if( primWriter != null )
            {
                primWriter.close();
            }
        }

        builder.endScript();

    }

    /**
     * A multi-microblock location with a Zone_Setpoint child is single; otherwise, one with an
     * Occupied_Setpoint child is dual. All other locations are normal, including multi-microblocks
     * that have neither child. Zone_Setpoint is tested first, so a location with both children
     * counts as single.
     */
    public static int getSetpointDeadband(PrimitiveBinder primBinder)
    {
        final CoreNode thisLocation = ( (PlatformUserSession)primBinder.getCoreDataSession().getUserSession() ).getCurrentLocation();
        if ( isMultiMicroblock(thisLocation) )
        {
            if (thisLocation.hasChild( MULTIMB_ZONE_SETPOINT_REF_NAME ))
            {
                return SINGLE_SETPOINT;
            }
            else if (thisLocation.hasChild( MULTIMB_OCC_SETPOINT_REF_NAME ))
            {
                return DUAL_SETPOINTS;
            }
        }

        return NORMAL_SETPOINTS;
    }

    /**
     * A location counts as a multi-microblock only if it is in category 8192 and has both a
     * Light_Blue_Width and a Yellow_Width child.
     */
    public static boolean isMultiMicroblock(final CoreNode location)
    {
        return location.isInCategory( 8192 ) && location.hasChild( "Light_Blue_Width" ) && location.hasChild( "Yellow_Width" );
    }

    /**
     * With demand control enabled and a location given, the bands are dropped when a control
     * device is found and kept when the lookup throws not-found. Every other case keeps them,
     * including a null location.
     */
    public static boolean hasDemandBands(CoreNode thisLocation)
    {
        if ( CoreProduct.doesDemandControl() && thisLocation != null )
        {
            try
            {
                thisLocation.findMyControlDevice();
                return false;
            }
            catch (CoreNotFoundException e)
            {
                return true;
            }
        }
        return true;
    }

    /**
     * Fills default attributes from the core tree when mode, microblock or showdemands is set.
     * When that cannot be done, it writes an error in its own script block and returns false. Node
     * type 207 or 205 takes the microblock or multi-microblock path, type 302 takes the legacy
     * parameter path, and any other type or unexpected exception gives error 3029.
     */
    private boolean createMissingParameters(final JavaScriptCodeBuilder builder, final int setpointType)
    {
        String microBlock = getMicroblock();
        String mode = getMode();
        String showDemands = getShowdemands();
        boolean hasMinSetpointWidth = false;

        // An empty microblock counts as unset.
        if ( microBlock != null && microBlock.equalsIgnoreCase(""))
        {
            microBlock = null;
        }

        // With none of the three set, the tag's own attributes are used unchanged and no UI
        // defaults are applied.
        if ( mode == null && microBlock == null && showDemands == null )
        {
            return true;
        }

        try
        {
            CoreNode currentTreeLoc = getUserSession().getLocationObject().getEvaluatedTreeLocation( getUserSession().getAssociator().getCoreDataSession() );
            CoreNode currentLoc = currentTreeLoc;
            try
            {
                // A microblock that resolves to a type-207 node becomes the location itself and is
                // cleared, which leads to the multi-microblock defaults. Any other node is
                // replaced by its equipment, and the microblock text is kept so it can be resolved
                // again below.
                if(microBlock != null)
                {
                        CoreNode result = currentTreeLoc.evalToNode( microBlock );
                        if(result.getNodeType() == 207 )
                        {
                            microBlock = null;
                            currentLoc = result;
                        }
                        else
                        {
                            currentLoc = result.findMyEquipment();
                        }
                }

            }
            catch( CoreExpressionException e )
            {
                // A microblock that does not evaluate, or that has no equipment, gives error 3036
                // naming it.
                builder.beginScript();
                builder.invalidValueError( tagHelper.getErrorMsgText( 3036 , new String[] {microBlock}) );
                builder.endScript();
                return false;
            }
            catch( CoreNotFoundException e )
            {
                builder.beginScript();
                builder.invalidValueError( tagHelper.getErrorMsgText( 3036 , new String[] {microBlock}) );
                builder.endScript();
                return false;
            }

            if ( currentLoc.getNodeType() == 207 || currentLoc.getNodeType() == 205 )
            {
                // When both mode and microblock are set, the named microblock is validated and
                // standard defaults are built from its path.
                if ( mode != null && microBlock != null )
                {
                    // Effective mode cannot show demands; this combination gives error 3028.
                    if (MODE_EFFECTIVE.equalsIgnoreCase( mode ) && TRUE_VALUE.equalsIgnoreCase( showDemands ))
                    {
                        builder.beginScript();
                        builder.invalidValueError( tagHelper.getErrorMsgText( 3028 , null) );
                        builder.endScript();
                        return false;
                    }

                    // Only the last path segment is kept and evaluated against the equipment, so
                    // "a/b/mb" becomes "mb".
                    if ( microBlock.indexOf( "/" ) > -1)
                    {
                        microBlock = microBlock.substring(  microBlock.lastIndexOf( "/" ) + 1 );                         
                    }

                    CoreNode setPointNode = currentLoc.evalToNode( microBlock );
                    // The node must have a setpoints child, otherwise error 3036 is reported.
                    if ( !setPointNode.hasChild( "setpoints" ) )
                    {
                        builder.beginScript();
                        builder.invalidValueError( tagHelper.getErrorMsgText( 3036 , new String[] {microBlock}) );
                        builder.endScript();
                        return false;
                    }

                    // From here on, microBlock is the node's full path, which serves as the block
                    // of every default triple.
                    microBlock = setPointNode.getPath();

                    try
                    {
                        // The actual minimum separation is used only if the child exists and the
                        // option flag's text is exactly "true"; a missing flag node leaves it
                        // false.
                        hasMinSetpointWidth = setPointNode.hasChild( "Actual_Min_Setpoint_Width" ) && TRUE_VALUE.equals( setPointNode.getChild( "option_present_flags" ).getChild( "min_setpoint_width" ).getValueString() );
                    }
                    catch( CoreNotFoundException e )
                    {
                    }
                }
                else
                {
                    // Without both mode and microblock, the location itself must be a
                    // multi-microblock, otherwise error 3027 is reported. A microblock given
                    // without a mode still reaches setStandardDefaults below, with its unresolved
                    // text and a null mode, and so takes the non-effective branch.
                    if( !isMultiMicroblock(currentLoc) )
                    {
                        builder.beginScript();
                        builder.invalidValueError( tagHelper.getErrorMsgText( 3027 , null) );
                        builder.endScript();
                        return false;
                    }

                    // Here the presence of the child alone enables the minimum separation.
                    hasMinSetpointWidth = currentLoc.hasChild( "Actual_Min_Setpoint_Width" );
                }

                // UI defaults overwrite the label, image and drag attributes before the primitive
                // defaults are written.
                setUIDefaults();
                // A null microBlock here means the location passed the multi-microblock test,
                // whether it was found directly or named by the attribute.
                if ( microBlock == null )
                {
                    setMultiMicroblockDefaults( currentLoc.getPath(), mode, TRUE_VALUE.equalsIgnoreCase( showDemands ), setpointType, hasMinSetpointWidth );
                    return true;
                }

                setStandardDefaults( microBlock, mode, TRUE_VALUE.equalsIgnoreCase( showDemands ), hasMinSetpointWidth );
                return true;

            }
            else if ( currentLoc.getNodeType() == 302 )
            {

                // Legacy nodes support only actual mode, ignoring case; a null mode also gives
                // error 3030.
                if ( !MODE_ACTUAL.equalsIgnoreCase( mode ) )
                {
                    builder.beginScript();
                    builder.invalidValueError( tagHelper.getErrorMsgText( 3030, null) );
                    builder.endScript();
                    return false;
                }

                // The legacy block's own path is the block of every default triple.
                microBlock = currentLoc.getPath();
                // These probes choose which legacy parameter names the defaults use. A parameter
                // node that fails to evaluate falls through to the outer catch and gives error
                // 3029.
                boolean isCanned = currentLoc.evalToNode( "legacy_fb/parameters/setp" ).hasChild( "fcpo" );
                boolean isExec3 = currentLoc.evalToNode( "legacy_fb/parameters/setp" ).hasChild( "cobw" );
                boolean hasTemperature = false;
                try
                {
                    // A missing status node only means that no current temperature is set.
                    hasTemperature = currentLoc.evalToNode( "legacy_fb/status" ).hasChild( "ctrl" );
                }
                catch( CoreExpressionException e )
                {
                }

                setUIDefaults();
                setCmnetSetpointDefaults( microBlock, mode, isCanned, isExec3, TRUE_VALUE.equalsIgnoreCase( showDemands ), hasTemperature );
                return true;
            }
            else
            {
               builder.beginScript();
               builder.invalidValueError( tagHelper.getErrorMsgText( 3029 , null) );
               builder.endScript();
                return false;
            }
        }
        catch( Exception ex )
        {
            // Any other exception, such as a null node, reports error 3029.
            builder.beginScript();
            builder.invalidValueError( tagHelper.getErrorMsgText( 3029 , null) );
            builder.endScript();
            return false;
        }
    }

    /**
     * Overwrites the labels, the four images with their sizes, and the drag behaviour with this
     * class's constants, whatever the tag set. Content width, offset, tick image and snap interval
     * keep their given values.
     */
    private void setUIDefaults()
    {
        setBandslabels( BANDS_LABELS );
        setHeaderimg( HEADER_IMG );
        setHeaderimgheight( HEADER_IMG_HEIGHT );
        setHeaderimgwidth( HEADER_IMG_WIDTH );
        setBodyimg( BODY_IMG );
        setBodyimgheight( BODY_IMG_HEIGHT );
        setBodyimgwidth( BODY_IMG_WIDTH );
        setFooterimg( FOOTER_IMG );
        setFooterimgheight( FOOTER_IMG_HEIGHT );
        setFooterimgwidth( FOOTER_IMG_WIDTH );
        setCurrenttempimg( CURRENT_TEMP_IMG );
        setCurrenttempimgheight( CURRENT_TEMP_IMG_HEIGHT );
        setCurrenttempimgwidth( CURRENT_TEMP_IMG_WIDTH );
        setDragbehavior( DRAG_BEHAVIOR );
    }

    /**
     * Writes triples for the standard microblock at microBlock; for example, "/eq/mb" gives heat
     * stage one "/eq/mb,Setpoints/Light_Blue_Width,null". Effective mode sets only the occupied
     * heat and cool values and the occupied input. Otherwise it sets the occupied and unoccupied
     * values, free cooling, the minimum separation and, if requested, six demand sheds. Attributes
     * not written keep the values the tag was given.
     */
    private void setStandardDefaults(final String microBlock, final String mode, final boolean showDemands, final boolean hasMinSetpointWidth)
    {
        setHeatstage1prim( microBlock + ",Setpoints/Light_Blue_Width,null" );
        setHeatstage2prim( microBlock + ",Setpoints/Dark_Blue_Width,null" );

        setCoolstage1prim( microBlock + ",Setpoints/Yellow_Width,null" );
        setCoolstage2prim( microBlock + ",Setpoints/Orange_Width,null" );

        setCurrenttempprim( microBlock + CURRENT_TEMP_PRIM );
        if( MODE_EFFECTIVE.equalsIgnoreCase( mode ) )
        {
            setHeatoccprimid( microBlock + ",Effective/Light_Blue,null" );
            setCooloccprim( microBlock + ",Effective/Yellow,null" );
            setOccupiedprim( microBlock + ",Input_Occupied,null" );

        }
        else
        {
            setHeatoccprimid( microBlock + ",Setpoints/Occupied_Heating,null" );
            setHeatunoccprim( microBlock + ",Setpoints/Unoccupied_Heating,null" );

            setCooloccprim( microBlock + ",Setpoints/Occupied_Cooling,null" );
            setCoolunoccprim( microBlock + ",Setpoints/Unoccupied_Cooling,null" );
            setCoolfreeprim( microBlock + ",Setpoints/Free_Cooling_Width,null" );

            if ( hasMinSetpointWidth )
            {
                setMinseparationprim( microBlock + ",Actual_Min_Setpoint_Width,null" );  
            }
            else
            {
                // Without an actual minimum width, the separation is an expression over the
                // block's Setpoints/Hysteresis value, with no block and no id. createSetPointPrim
                // keeps only the middle part, which registerAndAppendPrim sends down its
                // expression path when the binder reports it as an expression.
                setMinseparationprim( "null,$" + microBlock + "/Setpoints/Hysteresis$*2,null" );
            }        

            if (showDemands)
            {
                setHeatdemand1prim( microBlock + ",Setpoints/Heating_Shed1,null" );
                setHeatdemand2prim( microBlock + ",Setpoints/Heating_Shed2,null" );
                setHeatdemand3prim( microBlock + ",Setpoints/Heating_Shed3,null" );

                setCooldemand1prim( microBlock + ",Setpoints/Cooling_Shed1,null" );
                setCooldemand2prim( microBlock + ",Setpoints/Cooling_Shed2,null" );
                setCooldemand3prim( microBlock + ",Setpoints/Cooling_Shed3,null" );
            }
        }
    }

    /**
     * Triples for a legacy function block under legacy_fb/parameters/setp, all with a null id. The
     * current temperature is set only when the status node has a ctrl child. Canned blocks use
     * fcpo and fcpu for cooling, others copo and copu. Free cooling reads cobw when that child
     * exists and sgbw otherwise, and demand sheds are set only when showDemands is true.
     */
    private void setCmnetSetpointDefaults(final String microBlock, final String mode, final boolean isCanned, final boolean isExec3, final boolean showDemands, final boolean hasTemperature)
    {
        setHeatstage1prim( microBlock + ",legacy_fb/parameters/setp/lbbw,null" );
        setHeatstage2prim( microBlock + ",legacy_fb/parameters/setp/dbbw,null" );

        setCoolstage1prim( microBlock + ",legacy_fb/parameters/setp/ylbw,null" );
        setCoolstage2prim( microBlock + ",legacy_fb/parameters/setp/orbw,null" );

        if ( hasTemperature )
        {
            setCurrenttempprim( microBlock + ",legacy_fb/status/ctrl/val,null"  );
        }


        setHeatoccprimid( microBlock + ",legacy_fb/parameters/setp/hopo,null" );

        setHeatunoccprim( microBlock + ",legacy_fb/parameters/setp/hopu,null" );
        if ( isCanned )
        {
            setCooloccprim( microBlock + ",legacy_fb/parameters/setp/fcpo,null" );
            setCoolunoccprim( microBlock + ",legacy_fb/parameters/setp/fcpu,null" );
        }
        else
        {
            setCooloccprim( microBlock + ",legacy_fb/parameters/setp/copo,null" );
            setCoolunoccprim( microBlock + ",legacy_fb/parameters/setp/copu,null" );
        }

        if ( isExec3 )
        {
            setCoolfreeprim( microBlock + ",legacy_fb/parameters/setp/cobw,null" );
        }
        else
        {
            setCoolfreeprim( microBlock + ",legacy_fb/parameters/setp/sgbw,null" );
        }

        if (showDemands)
        {
            setHeatdemand1prim( microBlock + ",legacy_fb/parameters/setp/hsh1,null" );
            setHeatdemand2prim( microBlock + ",legacy_fb/parameters/setp/hsh2,null" );
            setHeatdemand3prim( microBlock + ",legacy_fb/parameters/setp/hsh3,null" );

            setCooldemand1prim( microBlock + ",legacy_fb/parameters/setp/csh1,null" );
            setCooldemand2prim( microBlock + ",legacy_fb/parameters/setp/csh2,null" );
            setCooldemand3prim( microBlock + ",legacy_fb/parameters/setp/csh3,null" );
        }

    }

    /**
     * Triples for multi-microblock equipment, each naming a child object's Present_Value. Mode is
     * compared exactly here, so only lower-case "effective" or "actual" sets setpoints. Any other
     * value, including null, sets only the stage widths and the current temperature.
     */
    private void setMultiMicroblockDefaults(String equipmentPath, String mode, boolean showDemands, final int setpointType, final boolean useMinSetpointWidth)
    {
        setHeatstage1prim( equipmentPath + "/Light_Blue_Width,Present_Value,null" );
        setHeatstage2prim( equipmentPath + "/Dark_Blue_Width,Present_Value,null" );

        setCoolstage1prim( equipmentPath + "/Yellow_Width,Present_Value,null" );
        setCoolstage2prim( equipmentPath + "/Orange_Width,Present_Value,null" );

        setCurrenttempprim( equipmentPath + "/Zone_Temp,Present_Value,null" );

        if( MODE_EFFECTIVE.equals( mode ) )
        {
            setHeatoccprimid( equipmentPath + "/Effective_Heating,Present_Value,null");
            setCooloccprim( equipmentPath + "/Effective_Cooling,Present_Value,null");
            setOccupiedprim( equipmentPath + "/Input_Occupied,Present_Value,null");
            // Effective mode supplies one setpoint and one deadband and clears the unoccupied
            // pair, so those slots are passed as null.
            setOccSetpointPrim( equipmentPath + "/Effective_Setpoint,Present_Value,null");
            setOccDeadbandPrim( equipmentPath + "/Effective_Deadband,Present_Value,null");
            setUnoSetpointPrim(null);
            setUnoDeadbandPrim(null);
        }
        else if ( MODE_ACTUAL.equals( mode ) )
        {
            setHeatoccprimid( equipmentPath + "/Occupied_Heating,Present_Value,null");
            setHeatunoccprim( equipmentPath + "/Unoccupied_Heating,Present_Value,null");

            setCooloccprim( equipmentPath + "/Occupied_Cooling,Present_Value,null");
            setCoolunoccprim( equipmentPath + "/Unoccupied_Cooling,Present_Value,null");

            if (showDemands)
            {
                setHeatdemand1prim( equipmentPath + "/Heating_Shed1,Present_Value,null");
                setHeatdemand2prim( equipmentPath + "/Heating_Shed2,Present_Value,null");
                setHeatdemand3prim( equipmentPath + "/Heating_Shed3,Present_Value,null");

                setCooldemand1prim( equipmentPath + "/Cooling_Shed1,Present_Value,null");
                setCooldemand2prim( equipmentPath + "/Cooling_Shed2,Present_Value,null");
                setCooldemand3prim( equipmentPath + "/Cooling_Shed3,Present_Value,null");
            }

            if (useMinSetpointWidth)
            {
                setMinseparationprim( equipmentPath + "/Actual_Min_Setpoint_Width,Present_Value,null");
            }
            
            // A single setpoint uses Zone_Setpoint for both occupied and unoccupied, while other
            // types use Occupied_Setpoint and Unoccupied_Setpoint. For example, equipment "/eq"
            // with SINGLE_SETPOINT gives "/eq/Zone_Setpoint,Present_Value,null" for both.
            setOccSetpointPrim( equipmentPath + ( setpointType == SINGLE_SETPOINT?MULTIMB_OCCUPIED_SETPOINT_INFO1:MULTIMB_OCCUPIED_SETPOINT_INFO2 ) );
            setOccDeadbandPrim( equipmentPath + MULTIMB_OCCUPIED_DEADBAND_INFO );
            setUnoSetpointPrim( equipmentPath + ( setpointType == SINGLE_SETPOINT?MULTIMB_UNOCCUPIED_SETPOINT_INFO1:MULTIMB_UNOCCUPIED_SETPOINT_INFO2 ) );
            setUnoDeadbandPrim( equipmentPath + MULTIMB_UNOCCUPIED_DEADBAND_INFO );
        }
    }


    /**
     * Turns one triple into a registered number primitive, writes its declaration through builder
     * and returns its id. It returns null for an absent or malformed triple or a skipped
     * expression. It raises CJSetpointDataException naming block/primname when registration fails
     * or the value is not a number.
     */
    private String registerAndAppendPrim(final String ptString,final JavaScriptCodeBuilder builder,final PrimitiveBinder primBinder)
        throws CJSetpointDataException
    {
        SetPointPrim spPrim = createSetPointPrim( ptString );
        if ( spPrim != null )
        {
            SingleValuedAssociation primAssociation = null;
            // An id with no primitive name is taken as an existing primitive id and returned as it
            // is; nothing is registered or written.
            if (spPrim.primitiveName == null && spPrim.primitiveId != null)
            {
                  return spPrim.primitiveId;
            }
            else if ( primBinder.isExpression( spPrim.primitiveName ) )
            {
                // Expression names are registered and written in one step, with no type check.
                try
                {
                    primAssociation = builder.appendPrimitiveExpression( primBinder, spPrim.blockName, spPrim.primitiveName, spPrim.primitiveId );
                    return primAssociation.getId();
                }
                catch( CJPrimitiveRegistrationException e )
                {

                    throw new CJSetpointDataException( spPrim.blockName + "/" + spPrim.primitiveName );
                }
                catch( PrimitiveAssociator.SkipExpression expression )
                {
                    return null;
                }
            }
            else
            {
                try
                {
                    // A SkipExpression from this call yields null, as for expressions above, so
                    // the matching control argument is left out.
                    primAssociation = tagHelper.registerPrimitive( primBinder, spPrim.blockName, spPrim.primitiveName, spPrim.primitiveId, null );

                }
                catch( CJPrimitiveRegistrationException e )
                {
                    throw new CJSetpointDataException( spPrim.blockName + "/" + spPrim.primitiveName );
                }
                catch( PrimitiveAssociator.SkipExpression expression )
                {
                    return null;
                }

                // Only number primitives pass; any other type is logged when tracing is on and
                // then raised as a data error.
                if( builder.getPrimitiveType( primAssociation.getValueType() ) != "PrimitiveNumber" )
                {
                    final String msg = "Expression constructed from: " + spPrim.blockName + " and primname: " + spPrim.primitiveName + " evaluates to the wrong primitive type for a " + getControlinfo() + " control";
                    if( trace.on )
                    {
                        trace.error( msg );
                    }
                    throw new CJSetpointDataException( spPrim.blockName + "/" + spPrim.primitiveName );
                }

                builder.appendPrimitiveNumber( primAssociation );
                // Each declaration ends with its own statement terminator.
                builder.append( ";\n" );

            }

            return primAssociation.getId();
        }

        return null;
    }

    /**
     * Works like registerAndAppendPrim but serves the occupied input. It has no expression path
     * and accepts boolean or enumeration primitives. Other types write error 3008 through builder
     * and raise a data error, and registration failures name only the block.
     */
    private String registerAndAppendPrimBool(final String ptString, final JavaScriptCodeBuilder builder, final PrimitiveBinder primBinder)
        throws CJSetpointDataException
    {
        SetPointPrim spPrim = createSetPointPrim( ptString );
        if ( spPrim != null )
        {
            SingleValuedAssociation primAssociation = null;
            if (spPrim.primitiveName == null && spPrim.primitiveId != null)
            {
                  return spPrim.primitiveId;
            }
            else
            {
                try
                {
                    primAssociation = tagHelper.registerPrimitive( primBinder, spPrim.blockName, spPrim.primitiveName, spPrim.primitiveId, null);

                }
                catch( CJPrimitiveRegistrationException e )
                {
                   throw new CJSetpointDataException( spPrim.blockName );
                }
                catch( PrimitiveAssociator.SkipExpression expression )
                {
                    return null;
                }
            }
           
            // A SkipExpression from registerPrimitive has already returned null. As above,
            // the comparison is by reference against the type name literal.
            if(builder.getPrimitiveType( primAssociation.getValueType() ) == "PrimitiveBoolean" )
            {                
                builder.appendPrimitiveBoolean( primAssociation );
                builder.append( ";\n" );
                 return primAssociation.getId();
            }
            else if(builder.getPrimitiveType( primAssociation.getValueType() ) == "PrimitiveEnum" )
            {
            
                try
                {
                   // An enumeration first needs its set definition registered, with two null
                   // arguments; that definition is passed to appendPrimitiveEnum together with the
                   // primitive.
                   SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition( primBinder, primAssociation, null, null );
                   builder.appendPrimitiveEnum( primAssociation, setDefReg );                 
                   builder.append( ";\n" );
                    return primAssociation.getId();
                }
                catch( CJPrimitiveRegistrationException e )
                {
                    throw new CJSetpointDataException( spPrim.blockName );
                }              

               
            }
            else
            { 
                // The message is traced, and error 3008 is also written into this builder's output
                // before the exception is thrown.
                final String msg = "Expression constructed from: " + spPrim.blockName + " and primname: " + spPrim.primitiveName + " evaluates to the wrong primitive type for a " + getControlinfo() + " control";
                if( trace.on )
                {
                    trace.error( msg );
                }
                 builder.invalidValueError( tagHelper.getErrorMsgText( 3008 ,new String[] {spPrim.blockName, spPrim.primitiveName, getControlinfo()}) );
                throw new CJSetpointDataException( spPrim.blockName );
            }
        }
        return null;
    }

    /**
     * Builds the localised band labels and returns null unless labels splits into exactly nine
     * tokens. A "null" token gives a null entry. Other tokens are looked up by page type, then in
     * the main resource, and if both come back as "??key??" the key itself is used, so an unknown
     * "Heating1" is shown as Heating1.
     */
    private String[] getLabelArray(final String labels)
    {
         String[] bandslabelsArray = null;
        if ( labels != null)
        {
            I18NTextHelper textHelper = null;
            final StringTokenizer tokens = new StringTokenizer( labels, "," );

            if ( tokens.countTokens() == 9 )
            {
                bandslabelsArray = new String[ tokens.countTokens() ];
                String bandText = null;
                int index = 0;
                while( tokens.hasMoreTokens() )
                {
                    String text = (String)tokens.nextElement();
                    if ( text.equals( "null" ))
                    {
                        bandText = null;
                    }
                    else
                    {
                        textHelper = new I18NTextHelper();
                        bandText = textHelper.getTextByPageType( text, pageContext, getUserSession() );
                        if (bandText.equals( "??" + text + "??" ))
                        {
                            bandText = textHelper.getTextByResource( text , "main" , pageContext, getUserSession() );
                            if (bandText.equals( "??" + text + "??" ))
                            {
                                bandText = text;
                            }
                        }
                    }

                    bandslabelsArray[ index ] = bandText ;
                    index++;
                }
           }
        }

        return bandslabelsArray;

    }

    /**
     * Decides whether free cooling is shown for a registered width id, and an unknown id returns
     * false. If the width's grandparent has a FreeCoolEnabled child, only its exact text "true"
     * enables it; without that child, a positive width does. An unparsable width keeps the
     * starting 1.0, so with no flag "0" gives false while "abc" gives true.
     */
    private boolean useFreeCool(final String freeCoolPrimId, PrimitiveBinder primBinder)
    {
        CoreNode node = null;
        double value = 1.0;
        try
        {
            node = primBinder.getNodeById(freeCoolPrimId);
            value = Double.parseDouble( node.getValueString() );
        }
        catch( PrimitiveAssociator.IdNotFound idNotFound )
        {
            return false;
        }
        catch( NumberFormatException e )
        {
        }

        try
        {
            CoreNode possiblecontrollModule = node.getParent().getParent();
            // The flag is looked for two levels above the width node; if the child is missing, the
            // width test below decides.
            String freeCoolEnabled = possiblecontrollModule.getChild( "FreeCoolEnabled" ).getValueString();
            if ( freeCoolEnabled.equals( "true" )  )
            {
                return true;
            }
            return false;
        }
        catch( CoreNotFoundException coreNotFound )
        {
            if (value > 0)
            {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Builds a location URI for the setpoint node of the given primitive. Type-207 setpoints get
     * "custom" followed by the ccnsetpoint action-set node's string form, and other setpoints get
     * the plain "action-set". Any throwable yields null.
     */
    private String getMicroblockUrl(final PrimitiveBinder primBinder, final String idOfReqPrim)
    {
        String retVal = null;        
        try 
        {
            final CoreNode setpoint = getSetpoint(primBinder, idOfReqPrim);
            String actionSet = null;
            if ( setpoint.getNodeType() == 207 )
            {
                final CoreNode actionSetNode = setpoint.evalToNode( ACTSETS_CCNSETPOINT_GQL );
                actionSet = "custom" + actionSetNode;
               
            }
            else
            {
                actionSet = "action-set";
            }
            
            retVal = LocationRequest.encodeLocationUri( setpoint, actionSet, null, null, null, null );   
        }
        catch ( Throwable ex )
        {
            retVal = null;
        }
        return retVal;
    }
    
    /**
     * Returns a fragment of control arguments: the quoted URI of the setpoint node for the global
     * action set, followed by that action set's width and height, or ",null,null". Type-207
     * equipment uses setpoint_global and other equipment uses csetpoint_global. Any throwable
     * yields null.
     */
    private String getGlobalModInfo(final PrimitiveBinder primBinder, final String idOfReqPrim)
    {
        try 
        {
            StringBuffer retVal = new StringBuffer();
        
            final CoreNode setptMb = getSetpoint(primBinder, idOfReqPrim);
            final CoreNode thisEquip = setptMb.findMyEquipment();
            
            CoreNode actionSetNode = null;
            if ( thisEquip.getNodeType() == 207 )
            {
                actionSetNode = setptMb.evalToNode( ACTSETS_SETPOINT_GLOBAL_GQL );
            }
            else
            {
                actionSetNode = setptMb.evalToNode( ACTSETS_CSETPOINT_GLOBAL_GQL );
            }
               
            // The URI is wrapped in double quotes here, while the width and height are appended
            // bare after comma separators.
            retVal.append( "\"" );
            retVal.append( LocationRequest.encodeLocationUri( getSetpoint(primBinder, idOfReqPrim) , "custom" + actionSetNode, null, null, null, null ) );
            retVal.append( "\"" );
            // Only the width attribute decides the branch; the height is read whenever a width
            // exists.
            if ( actionSetNode.hasAttribute( CoreNode.WIDTH ) )
            {
                retVal.append(" , ");
                retVal.append( actionSetNode.getAttribute( CoreNode.WIDTH ) );
                retVal.append( " , ");
                retVal.append( actionSetNode.getAttribute( CoreNode.HEIGHT ) );
            }
            else
            {
                retVal.append( ",null,null" );
            }
                
            return retVal.toString();   
        }
        catch (Throwable ex)
        {
            return null;
        }
    }
    
    /**
     * Finds the node that stands for the setpoint block. For type-207 equipment it is the
     * primitive node's grandparent; otherwise it is the legacy ospace node if present, else the
     * legacy parameters node. Missing children throw CoreNotFoundException, and the association is
     * cast to PrimitiveAssociation.
     */
    private CoreNode getSetpoint(final PrimitiveBinder primBinder, final String primId)
        throws CoreNotFoundException
    {
        CoreNode setpoint = null;
        final PrimitiveAssociation assoc = (PrimitiveAssociation)primBinder.getAssociationById(primId);
        final CoreNode primNode = assoc.getNode() ;
        final CoreNode thisEquip = primNode.findMyEquipment(); 

        if ( thisEquip.getNodeType() == 207 )
        {
            setpoint = primNode.getParent().getParent();
        }
        else if( thisEquip.getChild( "legacy_fb" ).hasChild( "ospace" ) )
        {
           setpoint = thisEquip.getChild( "legacy_fb" ).getChild( "ospace" );
        }
        else
        {
           setpoint = thisEquip.getChild( "legacy_fb" ).getChild( "parameters" );
        }
        
        return setpoint;
    }
    
    /**
     * Carries error text 3036 with a location string as its one argument; it is an inner class
     * because it reads this tag's tagHelper for the message.
     */
    private class CJSetpointDataException
        extends CJException
    {
        public CJSetpointDataException( final String locationString )
        {
            super( tagHelper.getErrorMsgText( 3036,new String[] {locationString} ) );
        }
    }
}
