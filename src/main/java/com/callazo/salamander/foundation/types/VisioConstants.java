/*
 * Shared names for reading and writing the .vdx drawing XML: element tag names, attribute names,
 * and application values such as property names, layer names, a file extension, a delimiter and
 * prefix characters.
 */
package com.callazo.salamander.foundation.types;

public interface VisioConstants {

    //Visio xml tag names
    String TAG_VISIO_DOCUMENT = "VisioDocument";
    String TAG_PAGES = "Pages";
    String TAG_PAGE = "Page";
    String TAG_PAGE_SHEET = "PageSheet";
    String TAG_LAYER = "Layer";
    String TAG_LAYER_MEM = "LayerMem";
    String TAG_LAYER_MEMBER = "LayerMember";
    String TAG_SHAPES = "Shapes";
    String TAG_SHAPE = "Shape";
    String TAG_USER = "User";
    String TAG_VALUE = "Value";
    String TAG_PROMPT = "Prompt";
    String TAG_EVENT_DBLCLICK = "EventDblClick";
    String TAG_LOCK_TEXT_EDIT = "LockTextEdit";
    String TAG_DATA_1 = "Data1";
    String TAG_NAME = "Name";
    String TAG_NAME_UNIV = "NameUniv";
    String TAG_SCRATCH = "Scratch";

    //Application specific values
    String ATTRIBUTE_ID = "ID";
    String ATTRIBUTE_NAMEU = "NameU";
    String ATTRIBUTE_NAME = "Name";
    String ATTRIBUTE_UNIT = "Unit";
    String ATTRIBUTE_F = "F";
    String ATTRIBUTE_IX = "IX";
    String NAME_POINT_TYPE = "point_type_prop";
    String NAME_POINT_NAME = "point_name_prop";
    /**
     * Literal marker strings, so their spelling and case must match the XML text exactly.
     */
    String EMPTY_EVENT_ATTRIBUTE = "No Formula";
    String EMPTY_TEXT_LOCK_ATTRIBUTE = "Inh";
    /**
     * Holds the same text as the visio extension in SchematicType, but the two are separate
     * constants, and changing one leaves the other as it is.
     */
    String VISIOXML_FILE_EXT = ".vdx";
    String USER_DEFINED_LAYER_PREFIX = "user_defined";
    String USER_POINT_NAME = "UI - Point Name";
    String DRAWING_FRAME_LAYER_NAME = "drawing_frame";
    String REF_NAME_DELIMITER = ";";
    String SAL_REFERENCE_PREFIX = "$";
    String NOT_PREFIX = "!";

}
