/*
 * Holds string constants shared across the equipment builder: lowercase names kept in the TAG_
 * fields, plus the file name and resource paths of equipment_selections.xml. Every field is a
 * compile-time constant, so a class that uses one copies its value into its own class file when
 * compiled, and changing a value here means recompiling those classes.
 */
package com.callazo.salamander.api.equipmentbuilder;

/**
 * Fields of an interface are implicitly public, static and final, so the repeated modifiers change
 * nothing; a class that implements this interface can use the names without a qualifier.
 */
public interface EBConstants {
    public final static String TAG_PIC_DEF = "pic-def";
    public final static String TAG_PIC_TYPE = "pic-type";
    public final static String TAG_REFERENCE_NAME = "reference-name";
    public final static String TAG_DECISION = "decision";
    /**
     * Equipment has two separate tags, equipment and metric-equipment, alongside the is-metric tag
     * further down.
     */
    public final static String TAG_ENGLISH_EQUIPMENT = "equipment";
    public final static String TAG_METRIC_EQUIPMENT = "metric-equipment";
    public final static String TAG_VIEW = "view";
    public final static String TAG_SCREEN_FILE = "screen-file";
    public final static String TAG_DRIVER = "driver";
    public final static String TAG_TABLE = "table";
    public final static String TAG_POINT = "point";
    public final static String TAG_VALUE = "value";
    public final static String TAG_TABLE_DEF = "table-def";
    public final static String TAG_INSTANCE = "instance";
    public final static String TAG_IS_METRIC = "is-metric";
    public final static String TAG_GRAPHIC_IDENTIFIER = "graphic-identifier";
    public final static String TAG_MAKE_DOT_LOGIC = "make-dot-logic";
    public final static String TAG_MAKE_DOT_EQUIPMENT = "make-dot-equipment";
    public final static String TAG_MAKE_EIW = "make-eiw";
    public final static String TAG_HASH_CODE = "hashcode";
    public final static String TAG_IS_GENERIC = "is-generic";
    public final static String TAG_MODEL = "model";
    public final static String TAG_VERSION = "version";
    public final static String TAG_LOCALE = "locale";
    public final static String TAG_PROGRAMS_DIRECTORY_PATH = "programs-directory-path";
    public final static String TAG_GRAPHICS_DIRECTORY_PATH = "graphics-directory-path";
    public final static String TAG_BACVIEWS_DIRECTORY_PATH = "bacviews-directory-path";
    public final static String TAG_TOUCHSCREENS_DIRECTORY_PATH = "touchscreens-directory-path";
    public final static String TAG_DRIVERS_DIRECTORY_PATH = "drivers-directory-path";
    public final static String TAG_EQUIPMENT_FILE_PATH = "equipment-file-path";
    public final static String TAG_VIEW_FILE_PATH = "view-file-path";
    public final static String TAG_SCREEN_FILE_PATH = "screen-file-path";
    public final static String TAG_DRIVER_FILE_PATH = "driver-file-path";
    public final static String TAG_LIBRARY_PATH = "library-path";
    public final static String TAG_OVERRIDE_LATEST_VERSION = "override-latest-version";
    public final static String TAG_MESSAGE = "message";
    public final static String TAG_RENDER_SUCCESS = "render-success";
    public final static String TAG_EQUIPMENT_DESC = "equip-description";
    public final static String TAG_EQUIPMENT_MODEL = "equipment-model";
    public final static String TAG_EQUIPMENT_PATH = "equipment-path";
    public final static String TAG_RENDER_TYPE= "render-type";
    public final static String TAG_FOUND_NEWER_VERSION = "found-newer-version";


    /**
     * Each path below ends in equipmentbuilder/equipment_selections.xml; the two retrieval paths
     * put different leading directories in front of the insertion path.
     */
    public final static String EQUIPMENT_SELECTIONS_XML_NAME = "equipment_selections.xml";
    public final static String EQUIPMENT_RESOURCE_INSERTION_PATH = "equipmentbuilder/equipment_selections.xml";
    public final static String LOGICBUILDER_EQUIPMENT_SELECTIONS_RETRIEVAL_PATH = "source/resources/hidden/equipmentbuilder/equipment_selections.xml";
    public final static String VIEWBUILDER_EQUIPMENT_SELECTIONS_RETRIEVAL_PATH = "additions/equipmentbuilder/equipment_selections.xml";

    /**
     * Unlike the entries above, this path has no file extension and does not sit under
     * equipmentbuilder.
     */
    public final static String TRANSLATION_ADDON_PROPERTIES = "addon/system/translationAssistProperties";

}
