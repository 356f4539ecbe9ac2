package com.callazo.salamander.renderer.services.schematic.dxf;

public interface DxfConstants
{
    String SECTION = "SECTION";
    String END_SECTION = "ENDSEC";
    String LAYER = "LAYER";
    String TABLE = "TABLE";
    String END_TABLE = "ENDTAB";
    String ENTITIES = "ENTITIES";
    String ENTITY_TYPE_MTEXT = "MTEXT";

    String OBJECT_TYPE_DELIMITER = "  0";
    String OBJECT_NAME_DELIMITER = "  2";
    String LAYER_LINETYPE_DELIMITER = "  6";
    String LAYER_NAME_DELIMITER = "  8";

    String USER_DEFINED_LAYER_PREFIX = "user_defined".toUpperCase();
    String USER_POINT_NAME = "UI - Point Name";
}
