/*
 * Declares the string names shared through PARAMETER_ constants so that code refers to a constant
 * instead of repeating the literal. Each value is lowercase. Most values are the constant's name
 * without its prefix or underscores, but some differ, so go by the value when matching text. The
 * values are compile-time constants, so Java copies them into every class that uses them, and
 * changing one means recompiling those classes too.
 */
package com.callazo.green.web.jsp.tags;

/**
 * Fields in an interface are implicitly public, static and final, and a class implementing it can
 * name them without qualification.
 */
public interface AttributeNameConstants
{
    public static final String PARAMETER_CONTROLID = "controlid";
    public static final String PARAMETER_PRIMID = "primid";
    public static final String PARAMETER_EDITABLE = "editable";
    public static final String PARAMETER_DISABLED = "disabled";
    public static final String PARAMETER_TABINDEX = "tabindex";
    public static final String PARAMETER_CATEGORY = "category";
    public static final String PARAMETER_SCRIPTABLE = "scriptable";
    public static final String PARAMETER_ABSENTITEMTEXT = "absentitemtext";
    public static final String PARAMETER_ACTION = "action";
    public static final String PARAMETER_ALLOWWILDCARDS = "allowwildcards";
    public static final String PARAMETER_AMIMG = "amimg";
    public static final String PARAMETER_AMIMGINFO = "amimginfo";
    public static final String PARAMETER_ATTRIBNAMEDISPLAY = "attribnamedisplay";
    public static final String PARAMETER_ATTRIBNAMEKEY = "attribnamekey";
    public static final String PARAMETER_BITINDEX = "bitindex";
    public static final String PARAMETER_BITOFFCHAR = "bitoffchar";
    public static final String PARAMETER_BITONCHAR = "bitonchar";
    public static final String PARAMETER_CALIMAGE = "calimage";
    public static final String PARAMETER_CALIMAGEINFO = "calimageinfo";
    public static final String PARAMETER_CAPHEIGHT = "capheight";
    public static final String PARAMETER_CAPWIDTH = "capwidth";
    public static final String PARAMETER_CLASS = "class";
    public static final String PARAMETER_COLS = "cols";
    /**
     * The underscore in the constant name is not in the value, which is controlcode; the same
     * applies to CONTROL_INFO, USER_CATEGORY, HOVER_TEXT_KEY, RAW_TEXT, INPUT_TYPE, PRIMITIVE_CODE
     * and SKIP_NORMALIZATION.
     */
    public static final String PARAMETER_CONTROL_CODE = "controlcode";
    public static final String PARAMETER_CONTROL_INFO= "controlinfo";
    public static final String PARAMETER_DEFAULTIMAGE = "defaultimage";
    /**
     * Unlike the other values, this one and the next use underscores and full words, so the
     * constant name cannot be read off the value.
     */
    public static final String PARAMETER_DIGLEFTOFDECIMAL = "digits_left_of_decimal";
    public static final String PARAMETER_DIGRIGHTOFDECIMAL = "digits_right_of_decimal";
    public static final String PARAMETER_DISABLEDDOWNIMAGE = "disableddownimage";
    /**
     * Many names come in pairs where the second value is the first plus info, as with downimage
     * and downimageinfo or sbar and sbarinfo; the pressed and unpressed pairs below break this
     * pattern.
     */
    public static final String PARAMETER_DISABLEDDOWNIMAGEINFO = "disableddownimageinfo";
    public static final String PARAMETER_DISIMG = "disimg";
    public static final String PARAMETER_DISIMGINFO = "disimginfo";
    public static final String PARAMETER_DISPMIMG = "dispmimg";
    public static final String PARAMETER_DISPMIMGINFO = "dispmimginfo";
    public static final String PARAMETER_DISPLAYIMAGE = "displayimage";
    public static final String PARAMETER_DISPLAYIMAGEINFO = "displayimageinfo";
    public static final String PARAMETER_DISPLAYWHAT = "displaywhat";
    public static final String PARAMETER_DISPLAYWIDTH = "displaywidth";
    public static final String PARAMETER_DISPLAY2400 = "display2400";
    public static final String PARAMETER_DOWNIMAGE = "downimage";
    public static final String PARAMETER_DOWNIMAGEINFO = "downimageinfo";
    public static final String PARAMETER_EXTTEXTARR = "exttextarr";
    public static final String PARAMETER_FIXEDFORMAT = "fixedformat";
    /**
     * The abbreviated name maps to the full word value formatspec.
     */
    public static final String PARAMETER_FMTSPEC = "formatspec";
    public static final String PARAMETER_FOCUSHANDLER = "focushandler";
    public static final String PARAMETER_USER_CATEGORY = "usercategory";
    public static final String PARAMETER_HASDAYOFWEEK = "hasdayofweek";
    public static final String PARAMETER_HEIGHT = "height";
    public static final String PARAMETER_HEIGHTSTRING = "heightstring";
    public static final String PARAMETER_HIDECALENDAR = "hidecalendar";
    public static final String PARAMETER_HOVER_TEXT_KEY = "hovertextkey";
    public static final String PARAMETER_RAW_TEXT = "rawtext";
    public static final String PARAMETER_ICONCOLNUM = "iconcolnum";
    public static final String PARAMETER_ICONLIST = "iconlist";
    public static final String PARAMETER_ICONLISTARR = "iconlistarr";
    public static final String PARAMETER_IMAGELISTARR = "imagelistarr";
    public static final String PARAMETER_IMAGELIST = "imagelist";
    public static final String PARAMETER_IMAGESHEIGHT = "imagesheight";
    public static final String PARAMETER_IMAGESWIDTH = "imageswidth";
    public static final String PARAMETER_INDEX = "index";
    public static final String PARAMETER_INPUT_TYPE = "inputtype";
    public static final String PARAMETER_INSTANCEONLY = "instanceonly";
    public static final String PARAMETER_ISFIXEDWIDTH = "isfixedwidth";
    public static final String PARAMETER_ISPASSWORD = "ispassword";
    public static final String PARAMETER_MASTERVALUE = "mastervalue";
    public static final String PARAMETER_MAX = "max";
    public static final String PARAMETER_MAXCONTAINEROFFSET = "maxcontaineroffset";
    public static final String PARAMETER_MAXSLIDEROFFSET = "maxslideroffset";
    public static final String PARAMETER_MIN = "min";
    public static final String PARAMETER_MINCONTAINEROFFSET = "mincontaineroffset";
    public static final String PARAMETER_MINSIZE = "minsize";
    public static final String PARAMETER_MINSLIDEROFFSET = "minslideroffset";
    public static final String PARAMETER_MODE = "mode";
    public static final String PARAMETER_NULLVALUETEXT = "nullvaluetext";
    public static final String PARAMETER_OFFSET = "offset";
    public static final String PARAMETER_OVERIMAGE = "overimage";
    public static final String PARAMETER_OVERIMAGEINFO = "overimageinfo";
    public static final String PARAMETER_PICKWEEK = "pickweek";
    public static final String PARAMETER_PMIMG = "pmimg";
    public static final String PARAMETER_PMIMGINFO = "pmimginfo";
    public static final String PARAMETER_POPUPINFO = "popupinfo";
    public static final String PARAMETER_PRESSDOWNIMAGE = "pressdownimage";
    public static final String PARAMETER_PRESSDOWNIMAGEINFO = "pressdownimageinfo";
    public static final String PARAMETER_PRESSEDIMAGE = "pressedimage";
    /**
     * The value uses img, giving pressedimginfo, although the name and the related value
     * pressedimage spell image.
     */
    public static final String PARAMETER_PRESSEDIMAGEINFO = "pressedimginfo";
    public static final String PARAMETER_PRESSUPIMAGE = "pressupimage";
    public static final String PARAMETER_PRESSUPIMAGEINFO = "pressupimageinfo";
    public static final String PARAMETER_PRIMITIVE_CODE = "primitivecode";
    public static final String PARAMETER_PROCESSVALUE = "processvalue";
    public static final String PARAMETER_REGEXP = "regexp";
    public static final String PARAMETER_REVERSEORDER = "reverseorder";
    public static final String PARAMETER_ROWS = "rows";
    public static final String PARAMETER_SBAR = "sbar";
    public static final String PARAMETER_SBARHEIGHT = "sbarheight";
    public static final String PARAMETER_SBARINFO = "sbarinfo";
    public static final String PARAMETER_SBARMAXCAP = "sbarmaxcap";
    public static final String PARAMETER_SBARMAXCAPINFO = "sbarmaxcapinfo";
    public static final String PARAMETER_SBARMINCAP = "sbarmincap";
    public static final String PARAMETER_SBARMINCAPINFO = "sbarmincapinfo";
    public static final String PARAMETER_SBARWIDTH = "sbarwidth";
    public static final String PARAMETER_SCALINGFACTOR = "scalingfactor";
    public static final String PARAMETER_SCROLLING = "scrolling";
    public static final String PARAMETER_SCTL = "sctl";
    public static final String PARAMETER_SCTLHEIGHT = "sctlheight";
    public static final String PARAMETER_SCTLINFO = "sctlinfo";
    public static final String PARAMETER_SCTLWIDTH = "sctlwidth";
    public static final String PARAMETER_SEPARATEBYTES = "separatebytes";
    public static final String PARAMETER_SETDEF = "setdef";
    public static final String PARAMETER_SETDEFID = "setdefid";
    public static final String PARAMETER_SHOWDAYS = "showdays";
    public static final String PARAMETER_SHOWHOURS = "showhours";
    public static final String PARAMETER_SHOWIMAGE = "showimage";
    public static final String PARAMETER_SHOWPLUSSIGN = "showplussign";
    public static final String PARAMETER_SHOWSECONDS = "showseconds";
    public static final String PARAMETER_SIZE = "size";
    public static final String PARAMETER_SKIP_NORMALIZATION = "skipnormalization";
    public static final String PARAMETER_SNAPDELTA = "snapdelta";
    public static final String PARAMETER_TEXT = "text";
    public static final String PARAMETER_TEXTBASEIMAGE = "textbaseimage";
    public static final String PARAMETER_TEXTBASEIMAGETYPE = "textbaseimagetype";
    public static final String PARAMETER_TEXTMOUSEOVER = "textmouseover";
    public static final String PARAMETER_TEXTBASEIMAGEINFO = "textbaseimageinfo";
    /**
     * The value leaves out the text part of the name, giving paddingleft; TEXTPADDINGRIGHT gives
     * paddingright in the same way.
     */
    public static final String PARAMETER_TEXTPADDINGLEFT = "paddingleft";
    public static final String PARAMETER_TEXTPADDINGRIGHT = "paddingright";
    public static final String PARAMETER_TEXTSTYLEINFO = "textstyleinfo";
    public static final String PARAMETER_TICK = "tick";
    public static final String PARAMETER_TICKHEIGHT = "tickheight";
    public static final String PARAMETER_TICKINFO = "tickinfo";
    public static final String PARAMETER_TICKINTERVAL = "tickinterval";
    public static final String PARAMETER_TICKWIDTH = "tickwidth";
    public static final String PARAMETER_TRIM = "trim";
    public static final String PARAMETER_TRUEWHENDOWN = "truewhendown";
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_UNPRESSEDIMAGE = "unpressedimage";
    /**
     * As with PRESSEDIMAGEINFO, the value is unpressedimginfo, not the constant name with image.
     */
    public static final String PARAMETER_UNPRESSEDIMAGEINFO = "unpressedimginfo";
    public static final String PARAMETER_UPDATEID = "updateid";
    public static final String PARAMETER_UPIMAGE = "upimage";
    public static final String PARAMETER_UPIMAGEINFO = "upimageinfo";
    public static final String PARAMETER_USEEXTTEXT = "useexttext";
    public static final String PARAMETER_USEMAP = "usemap";
    public static final String PARAMETER_VALUE = "value";
    public static final String PARAMETER_VERT = "vert";
    public static final String PARAMETER_WIDTH = "width";
    public static final String PARAMETER_WIDGETSIZE = "widgetsize";
    public static final String PARAMETER_WIDTHSTRING = "widthstring";
    public static final String PARAMETER_WILDCARDS = "wildcards";
    public static final String PARAMETER_WRAP = "wrap";
}
