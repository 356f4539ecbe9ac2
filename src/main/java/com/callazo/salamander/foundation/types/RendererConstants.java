/*
 * Shared string keys for the XML of renderer requests and results, grouped as request tags, box
 * tags for each kind of output and result tags, plus the value attribute name and two width and
 * height pairs. Implementing the interface brings these names into scope unqualified.
 */
package com.callazo.salamander.foundation.types;

public interface RendererConstants {

    //Request tags
    String TAG_RENDERER_REQUEST = "renderer_request";
    String TAG_RENDERER_RESULT = "renderer_result";
    String TAG_GUID = "guid";
    String TAG_REQUEST = "request";
    String TAG_UI_TYPE = "ui_type";
    String TAG_VENDOR = "vendor";
    String TAG_BUNDLE = "bundle";
    String TAG_BUNDLE_NAME = "bundle_name";

    String TAG_PREVIEW = "preview";
    String TAG_DOWNLOAD = "download";

    //Box tags
    String TAG_RENDER_SPEC = "render_spec";
    String TAG_RENDER_TOC = "render_toc";
    String TAG_RENDER_LOGIC = "render_logic";
    String TAG_RENDER_VIEW = "render_view";
    String TAG_VIEW_FILENAME = "view_filename";
    String TAG_VIEW_FOLDER = "view_folder";
    String TAG_RENDER_SCHEMATIC = "render_schematic";
    /**
     * The constant name and its value differ: the XML key is render_sequence_points, not
     * render_sequence_and_points.
     */
    String TAG_RENDER_SEQUENCE_AND_POINTS = "render_sequence_points";
    String TAG_GLOSSARY = "glossary";
    String TAG_POINT_SUMMARY = "point_summary";
    String TAG_RENDER = "render";

    //result tags
    String TAG_SCHEMATIC_FILES = "schematic_files";
    String TAG_SCHEMATIC_FILE = "schematic_file";
    String TAG_PROGRESS = "progress";
    String TAG_CURRENT_FILE = "current_file";
    String TAG_TOTAL_PARTS = "total_parts";
    String TAG_PARTS_COMPLETE = "parts_complete";
    String TAG_RENDERER_FOLDER = "renderer_folder";
    String TAG_SCHEMATIC_TYPE = "schematic_type";

    String ATTRIBUTE_VALUE = "value";

    /**
     * Each WIDTH pairs with the HEIGHT of the same size name, small with small and large with
     * large.
     */
    int IVU_SMALL_SIZE_WIDTH = 741;
    int IVU_SMALL_SIZE_HEIGHT = 543;
    int IVU_LARGE_SIZE_WIDTH = 976;
    int IVU_LARGE_SIZE_HEIGHT = 569;
}
