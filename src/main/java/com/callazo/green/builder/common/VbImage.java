/*
 * Holds a catalog of named images: each public constant wraps one classpath resource path, and
 * nothing is read until a getter asks for it. getImage, getIcon and getBorderedIcon all go through
 * the private image(), which decodes the resource with ImageIO on first use and keeps the result.
 * getIcon wraps that cached image in a single cached ImageIcon, while getBorderedIcon paints it
 * onto a larger canvas on every call. getImageByteArray reads the raw file bytes in a separate
 * pass that does not touch the decoded image, and getImageFileName keeps the last path segment. No
 * call order is required, because whichever getter runs first on a constant fills that constant's
 * caches.
 */
package com.callazo.green.builder.common;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;

/**
 * Each instance pairs one fixed resource path with four lazily filled caches, and the public
 * constants below are the shared instances the rest of the program uses. Class initialization only
 * runs the constructor, which stores a string, so loading this class does no file or image I/O
 * even though it declares well over a hundred constants.
 */
public class VbImage
{
    // //////////////////////////////////////////////////////////////////
    // Common / General Images
    public static final VbImage BLANK = new VbImage("/empty.gif");
    /**
     * Each constant is a single shared object with its own caches, so the first caller of any
     * getter on it pays the load cost and every later caller, anywhere in the program, gets the
     * same cached image or icon back.
     */
    public static final VbImage BLANK_SMALL = new VbImage("/empty-small.gif");
	
	// //////////////////////////////////////////////////////////////////
	// Control Palette Images
	public final static VbImage NUMBER_CONTROL = new VbImage("/controls/number_control.gif");
	/**
	 * The control palette paths mostly sit under /controls and mix GIF and PNG files; ImageIO
	 * ships standard readers for both, so loadImage needs no format-specific branch.
	 */
	public final static VbImage SINGLE_LINE_TEXT_CONTROL = new VbImage("/controls/single-line-text.gif");
	public final static VbImage STATIC_TEXT_CONTROL = new VbImage("/controls/static-text.gif");
	public final static VbImage MULTI_LINE_TEXT_CONTROL = new VbImage("/controls/multi-line-text.gif");
	public final static VbImage DATE_CONTROL = new VbImage("/controls/date.gif");
	public final static VbImage TIME_CONTROL = new VbImage("/controls/time.gif");
	/**
	 * This path is the same one IMAGE_LINK uses, but the two constants are separate objects, so if
	 * both are used the file is read and decoded twice and held in memory twice.
	 */
	public final static VbImage BACVIEW_LINK_CONTROL = new VbImage("/link.gif");	
	public final static VbImage DURATION_CONTROL = new VbImage("/controls/duration.gif"); 
	public final static VbImage TEXT_TOGGLE_CONTROL = new VbImage("/controls/text-toggle.gif");
	public final static VbImage DROPLIST_CONTROL = new VbImage("/controls/droplist.gif");
	public final static VbImage TABLE = new VbImage("/controls/table.gif");
	public final static VbImage SMALL_TABLE = new VbImage("/controls/small-table.gif");
	public final static VbImage FLOW_LAYOUT = new VbImage("/controls/flow-layout.gif");
	public final static VbImage PANEL = new VbImage("/controls/panel.gif");
	public final static VbImage HTML = new VbImage("/controls/html.gif");
    public final static VbImage WEBAPP_CONTENT = new VbImage("/controls/webappcontent.gif");
	public final static VbImage IMAGE_LIST = new VbImage("/controls/image-list.gif");
	public static final VbImage IMAGE_TEXT = new VbImage("/controls/image-text.gif");
	/**
	 * A path that cannot be found is not caught here: the constructor never checks it, so a bad
	 * entry only shows up as a console message and a null image when a getter first runs.
	 */
	public static final VbImage IMAGE_TEXT_DEFAULT_IMAGE = new VbImage("/controls/image-text-default-image.gif");

	public static final VbImage SLIDER = new VbImage("/controls/slider.gif");
	public static final VbImage BACNET_OBJECT_ID_CONTROL = new VbImage("/controls/bacnet-object-id.gif");
	public static final VbImage TREND_GRAPH_CONTROL = new VbImage("/controls/trend.gif");
	/**
	 * One of the few PNG entries in this group; the extension is only part of the lookup string
	 * and has no effect on how the resource is treated.
	 */
	public static final VbImage INTERACTIVE_SENSOR_CONTROL = new VbImage("/controls/interactive-sensor.png");
	public static final VbImage ON_OFF_AUTO_CONTROL = new VbImage("/controls/hand-off-auto.gif");
	public static final VbImage TOGGLE_BUTTON_CONTROL = new VbImage("/controls/checkbox-button.gif");
	public static final VbImage RADIO_BUTTON_CONTROL = new VbImage("/controls/radio-button.gif");
	public static final VbImage MISSING_IMAGE = new VbImage("/controls/missing-image.gif");
	public static final VbImage SETPOINT_CONTROL = new VbImage("/controls/setpoint.gif");
	public static final VbImage ZONE_CONTROL = new VbImage("/controls/zone-control.gif");
	public static final VbImage COLOR_TEMP_CONTROL = new VbImage("/controls/equipment-color-icon.png");
	// //////////////////////////////////////////////////////////////////
	// BacView Drawing Images

	public static final VbImage BACVIEW_MODULE_SHORT = new VbImage("/bacview-module-short.gif");
	/**
	 * The BacView drawing pieces come in matching top, bottom and single-line files; nothing here
	 * joins or aligns them, so any caller that stacks them relies on the files' own sizes.
	 */
	public static final VbImage BACVIEW_MODULE_BOTTOM_SHORT = new VbImage("/bacview2-bottom-half.gif");
	public static final VbImage BACVIEW_MODULE_TOP_SHORT = new VbImage("/bacview2-top-half.gif");
	public static final VbImage BACVIEW_MODULE_LINE_SHORT = new VbImage("/bacview2-single-line.gif");

	public static final VbImage BACVIEW_1_MODULE_BOTTOM_SHORT = new VbImage("/bacview1-bottom-half.gif");
	public static final VbImage BACVIEW_1_MODULE_TOP_SHORT = new VbImage("/bacview1-top-half.gif");
	public static final VbImage BACVIEW_1_MODULE_LINE_SHORT = new VbImage("/bacview1-single-line.gif");

	public static final VbImage BACVIEW_PRESSED_BUTTON = new VbImage("/pressed.gif");
	public static final VbImage BACVIEW_NOT_PRESSED_BUTTON = new VbImage("/not_pressed.gif");

	// //////////////////////////////////////////////////////////////////
	// Misc GUI Images
	public final static VbImage IMAGE_NEW = new VbImage("/new.gif");
	public final static VbImage IMAGE_OPEN = new VbImage("/open.gif");
	public final static VbImage IMAGE_CLOSE = new VbImage("/close.gif");
	public final static VbImage IMAGE_SAVE = new VbImage("/save.gif");
	public final static VbImage IMAGE_TEMPLATE = new VbImage("/template.gif");
	public final static VbImage IMAGE_HELP = new VbImage("/help.gif");

	/**
	 * Document-type icons are plain resources like the rest; the sizes written into some file
	 * names are never checked or enforced by this class.
	 */
	public final static VbImage IMAGE_VIEW = new VbImage("/logo_viewbuilder_d_16x16.png");
	public static final VbImage IMAGE_GRAPHIC_VIEW = new VbImage("/graphic_doc_icon.png");
	public static final VbImage IMAGE_TOUCHVIEW_VIEW = new VbImage("/touchview/touchview-doc-icon.png");
	public static final VbImage IMAGE_BACVIEW_VIEW = new VbImage("/bacview-doc-icon.gif");
	public static final VbImage IMAGE_BACVIEW_2_VIEW = new VbImage("/bacview2_doc_icon.png");
	public static final VbImage IMAGE_BACVIEW_1_VIEW = new VbImage("/bacview1_doc_icon.png");
	public static final VbImage IMAGE_BACVIEW_ALARMS = new VbImage("/alarms_icon_32x24.png");
	public final static VbImage IMAGE_TEMPLATE_MODE = new VbImage("/template_mode.gif");
	public final static VbImage IMAGE_HOME = new VbImage("/home.gif");
	public final static VbImage IMAGE_DEBUG = new VbImage("/debug.gif");
	
	public static final VbImage IMAGE_CONTROL_TOUCHVIEW = new VbImage("/touchview/image_control_24x24.png");	
	public static final VbImage HOT_SPOT_CONTROL_TOUCHVIEW = new VbImage("/touchview/hot_spot_control_24x24.png");
	/**
	 * This path is the same one IMAGE_ADD_COMPONENT uses; the two constants cache separately, so
	 * changing one file path leaves the other pointing at the old resource.
	 */
	public static final VbImage ADD_CONTROLS_TOUCHVIEW = new VbImage("/add_control_32x24.png");
	public static final VbImage CONTROL_SELECTION_TOUCHVIEW = new VbImage("/control_selection_32x25.png");
	public static final VbImage TIME_CONTROL_TOUCHVIEW = new VbImage("/touchview/time_control_24x24.png");
	public static final VbImage CHECKBOX_CONTROL_TOUCHVIEW = new VbImage("/touchview/checkbox_control_24x24.png");
	public static final VbImage LABEL_CONTROL_TOUCHVIEW = new VbImage("/touchview/label_control_24x24.png");
    public static final VbImage TEXT_FIELD_CONTROL_TOUCHVIEW = new VbImage("/touchview/text_field_control_24x24.png");
    public static final VbImage NUMBER_CONTROL_TOUCHVIEW = new VbImage("/touchview/number_control_24x24.png");
    public static final VbImage BUTTON_CONTROL_TOUCHVIEW = new VbImage("/touchview/button_control_24x24.png");
    public static final VbImage IMAGE_LIST_CONTROL_TOUCHVIEW = new VbImage("/touchview/image_list_control_24x24.png");
    public static final VbImage TEXT_LIST_CONTROL_TOUCHVIEW = new VbImage("/touchview/text_list_control_24x24.png");
	public static final VbImage DATE_CONTROL_TOUCHVIEW = new VbImage("/touchview/date_control_24x24.png");
	public static final VbImage DURATION_CONTROL_TOUCHVIEW = new VbImage("/touchview/duration_control_24x24.png");
    public static final VbImage MULTI_STATE_CONTROL_TOUCHVIEW = new VbImage("/touchview/multistate_control_24x24.png");
    public static final VbImage RADIO_BUTTON_CONTROL_TOUCHVIEW = new VbImage("/touchview/radio_button_control_24x24.png");
    public static final VbImage TEXT_TOGGLE_CONTROL_TOUCHVIEW = new VbImage("/touchview/text_toggle_control_24x24.png");
    public static final VbImage ON_OFF_AUTO_CONTROL_TOUCHVIEW = new VbImage("/touchview/onoffauto_control_24x24.png");
    public static final VbImage VIEW_PORT_CONTROL_TOUCHVIEW = new VbImage("/touchview/view_portal_control_24x24.png");
    public static final VbImage TABLE_CONTROL_TOUCHVIEW = new VbImage("/touchview/table_control_24x24.png");
    public static final VbImage TABLE_CONDITIONAL_TOUCHVIEW = new VbImage("/touchview/table_conditional_2_24x24.png");
    public static final VbImage SETPOINT_CONTROL_TOUCHVIEW = new VbImage("/touchview/setpoint_control_24x24.png");
    public static final VbImage PRIME_VALUE_CONTROL_TOUCHVIEW = new VbImage("/touchview/prime_value_control_24x24.png");
    public static final VbImage TIME_LOCAL_OVERRIDE_CONTROL_TOUCHVIEW = new VbImage("/touchview/tlo_control_24x24.png");

    /**
     * The three conditional icons are separate files at different sizes, because this class never
     * scales an image: getImage returns pixels exactly as decoded, and getBorderedIcon only pads
     * them.
     */
    public static final VbImage CONDITIONAL_ICON_TOUCHVIEW_24X24 = new VbImage("/touchview/conditional_icon_24x24.png");
    public static final VbImage CONDITIONAL_ICON_TOUCHVIEW_10X10 = new VbImage("/touchview/conditional_icon_10x10.png");
    public static final VbImage CONDITIONAL_ICON_TOUCHVIEW_19X19 = new VbImage("/touchview/conditional_icon_19x19.png");
    public static final VbImage LINK_ICON_TOUCHVIEW_24X24 = new VbImage("/touchview/link_icon_24x24.png");
    public static final VbImage LINK_ICON_TOUCHVIEW_19X19 = new VbImage("/touchview/link_icon_19x19.png");
    
    /**
     * This path is the same one TABLE_CONTROL_TOUCHVIEW uses, so the same file is loaded once for
     * each constant that gets used.
     */
    public static final VbImage TABLE_ICON_TOUCHVIEW = new VbImage("/touchview/table_control_24x24.png");

    
	/**
	 * Normal, pressed and disabled variants are all separate files; no code here derives a pressed
	 * or disabled look from the base image.
	 */
	public final static VbImage IMAGE_BROWSE_FOR_FILE = new VbImage("/browse-for-file.gif");
	public final static VbImage IMAGE_ADD_GREEN = new VbImage("/add-green.png");
	public final static VbImage IMAGE_ADD_GREEN_DISABLED = new VbImage("/add-green-disabled.png");
	public final static VbImage IMAGE_REMOVE_RED = new VbImage("/remove-red.png");
	public final static VbImage IMAGE_ADD_GREEN_PRESSED = new VbImage("/add-green-pressed.png");
	public final static VbImage IMAGE_REMOVE_RED_PRESSED = new VbImage("/remove-red-pressed.png");
	public final static VbImage IMAGE_REMOVE_RED_DISABLED = new VbImage("/remove-red-disabled.png");

	/**
	 * The file-list button images live under /file-list and follow the same pattern of one
	 * resource per visual state.
	 */
	public final static VbImage IMAGE_ADD = new VbImage("/file-list/add.png");
	public final static VbImage IMAGE_REMOVE = new VbImage("/file-list/remove.png");
	public final static VbImage IMAGE_ADD_PRESSED = new VbImage("/file-list/add-pressed.png");
	public final static VbImage IMAGE_REMOVE_PRESSED = new VbImage("/file-list/remove-pressed.png");
	public final static VbImage IMAGE_MOVE_UP = new VbImage("/file-list/move-up.png");
	public final static VbImage IMAGE_MOVE_DOWN = new VbImage("/file-list/move-down.png");
	public final static VbImage IMAGE_MOVE_UP_PRESSED = new VbImage("/file-list/move-up-pressed.png");
	public final static VbImage IMAGE_MOVE_DOWN_PRESSED = new VbImage("/file-list/move-down-pressed.png");
	public final static VbImage IMAGE_COPY_BUTTON = new VbImage("/file-list/copy.png");
	public final static VbImage IMAGE_COPY_DISABLED = new VbImage("/file-list/copy-disabled.png");
	public final static VbImage IMAGE_COPY_BUTTON_PRESSED = new VbImage("/file-list/copy-pressed.png");
	public final static VbImage IMAGE_EDIT = new VbImage("/file-list/edit.png");
	public final static VbImage IMAGE_EDIT_DISABLED = new VbImage("/file-list/edit-disabled.png");
	public final static VbImage IMAGE_EDIT_PRESSED = new VbImage("/file-list/edit-pressed.png");
    public final static VbImage ICON_CONDITIONAL_BUTTON = new VbImage("/file-list/layerCondition.png");
    public final static VbImage ICON_CONDITIONAL_DISABLED = new VbImage("/file-list/layerConditionDisabled.png");
    public final static VbImage ICON_CONDITIONAL_BUTTON_PRESSED = new VbImage("/file-list/layerConditionPressed.png");

	/**
	 * The status images mix PNG and GIF; callers get whatever ImageIO decodes, including any
	 * transparency the file carries.
	 */
	public final static VbImage IMAGE_ERROR = new VbImage("/error.png");
	public final static VbImage IMAGE_WARNING = new VbImage("/warning.gif");
	public final static VbImage IMAGE_STALE_ERROR_OR_WARNING = new VbImage("/error-warning-stale.png");

	public final static VbImage IMAGE_CUT = new VbImage("/cut.gif");
	public final static VbImage IMAGE_COPY = new VbImage("/copy.gif");
	public final static VbImage IMAGE_PASTE = new VbImage("/paste.gif");
	public final static VbImage IMAGE_DELETE = new VbImage("/delete.gif");

	/**
	 * The node images with an ng_ prefix are PNGs beside GIF counterparts; each is an independent
	 * resource with its own cache.
	 */
	public final static VbImage IMAGE_AREA = new VbImage("/nodes/area.gif");
	public final static VbImage IMAGE_DRIVER = new VbImage("/nodes/driver.gif");
	public final static VbImage IMAGE_NG_DRIVER = new VbImage("/nodes/ng_driver.png");
	public final static VbImage IMAGE_EQUIPMENT = new VbImage("/nodes/equipment.gif");
	public final static VbImage IMAGE_MODULE = new VbImage("/nodes/module.gif");
	public final static VbImage IMAGE_NG_MODULE = new VbImage("/nodes/ng_module.png");
	public final static VbImage IMAGE_NETWORK = new VbImage("/nodes/network.gif");
	public final static VbImage IMAGE_ROUTER = new VbImage("/nodes/router.gif");
	public final static VbImage IMAGE_NG_ROUTER = new VbImage("/nodes/ng_router.png");
	public final static VbImage IMAGE_SITE = new VbImage("/nodes/site.gif");
	public final static VbImage IMAGE_SYSTEM = new VbImage("/nodes/system.gif");
    public final static VbImage IMAGE_COLLAPSED = new VbImage("/collapsed.gif");
    public final static VbImage IMAGE_EXPANDED = new VbImage("/expanded.gif");

    /**
     * The map images sit under /map; IMAGE_MAP_EMPTY is a different resource from BLANK even
     * though the two file names look alike.
     */
    public final static VbImage IMAGE_MAP_EMPTY = new VbImage("/map/empty.gif");
	public final static VbImage IMAGE_MAP_LABEL = new VbImage("/map/label.gif");
	public final static VbImage IMAGE_MAP_NAVIGATION = new VbImage("/map/navigation.gif");
	public final static VbImage IMAGE_MAP_NODATABASE = new VbImage("/map/nodatabase.gif");
	public final static VbImage IMAGE_MAP_IMPORT = new VbImage("/map/import.gif");
	public final static VbImage IMAGE_MAP_SCALE = new VbImage("/map/scale.gif");
	public final static VbImage IMAGE_MAP_UNKNOWN = new VbImage("/map/unknown.gif");
	public final static VbImage IMAGE_MAP_ZOOM = new VbImage("/map/zoom.gif");
	public final static VbImage IMAGE_MAP_SCHEMATIC = new VbImage("/map/schematic.gif");
    public final static VbImage IMAGE_MAP_REPORT_PROPERTIES = new VbImage("/map/report-properties.png");

    public final static VbImage IMAGE_ARROW_UP = new VbImage("/arrows/up.gif");
	public final static VbImage IMAGE_ARROW_DOWN = new VbImage("/arrows/down.gif");
	public final static VbImage IMAGE_ARROW_LEFT = new VbImage("/arrows/left.gif");
	public final static VbImage IMAGE_ARROW_RIGHT = new VbImage("/arrows/right.gif");

	public final static VbImage LEFT_ALIGNMENT = new VbImage("/alignleft16.gif");
	public final static VbImage CENTER_ALIGNMENT = new VbImage("/aligncenter16.gif");
	public final static VbImage RIGHT_ALIGNMENT = new VbImage("/alignright16.gif");

	public final static VbImage HAND = new VbImage("/hand.gif");
	/**
	 * A deeper path such as this one still starts with a slash, so Class.getResource resolves it
	 * from the classpath root and not from this class's package folder.
	 */
	public final static VbImage NO = new VbImage("/resources/general/no.gif");

    public static final VbImage UP_DIRECTORY = new VbImage("/up-directory.gif");
    public static final VbImage STYLE_ICON_22X22 = new VbImage("/text_style.png");
    public static final VbImage STYLE_ICON_19X19 = new VbImage("/text_style_19x19.png");
    public static final VbImage STYLE_BUTTON_PRESSED_ICON = new VbImage("/style_button_pressed.png");
    public static final VbImage STYLE_BUTTON_UNPRESSED_ICON = new VbImage("/style_button_unpressed.png");

    public final static VbImage IMAGE_CONDITIONAL = new VbImage("/conditionalicon.png");
	public final static VbImage IMAGE_CONDITIONAL_SMALL = new VbImage("/smallconditionalicon.gif");
    public final static VbImage ICON_CONDITIONAL_MED = new VbImage("/conditionalicon-medium.png");
    public final static VbImage IMAGE_ENABLE_DISABLE = new VbImage("/enable-disable.png");
    public final static VbImage IMAGE_VARIABLE_COLOR = new VbImage("/variablecoloricon.png");
	
	/**
	 * IMAGE_LINK and BACVIEW_LINK_CONTROL point at the same file but are not the same object, so
	 * comparing them with == is false.
	 */
	public final static VbImage IMAGE_LINK = new VbImage("/link.gif");
	public final static VbImage IMAGE_CHECK = new VbImage("/check.gif");

	public final static VbImage IMAGE_SELECTION = new VbImage("/selection-tool.gif");
	
	public final static VbImage ALIGN_LEFT = new VbImage("/selection/AlignLeft.gif");
	public final static VbImage ALIGN_RIGHT = new VbImage("/selection/AlignRight.gif");
	public final static VbImage ALIGN_TOP = new VbImage("/selection/AlignTop.gif");
	public final static VbImage ALIGN_BOTTOM = new VbImage("/selection/AlignBottom.gif");
	public final static VbImage ALIGN_BETWEEN_VERT_EVENLY = new VbImage("/selection/AlignBetweenVertEvenly.gif");
	public final static VbImage ALIGN_BETWEEN_HORIZON_EVENLY = new VbImage("/selection/AlignBetweenHorizonEvenly.gif");
	public final static VbImage CENTER_VERTICAL = new VbImage("/selection/CenterVertical.gif");
	public final static VbImage CENTER_HORIZON = new VbImage("/selection/CenterHorizon.gif");
	public final static VbImage MOVE_FORWARD = new VbImage("/selection/MoveForward.gif");
	public final static VbImage MOVE_BACKWARD = new VbImage("/selection/MoveBackward.gif");
	public final static VbImage MOVE_TO_FRONT = new VbImage("/selection/MoveToFront.gif");
	public final static VbImage MOVE_TO_BACK = new VbImage("/selection/MoveToBack.gif");
	public final static VbImage GROUP = new VbImage("/selection/Group.gif");
	public final static VbImage UNGROUP = new VbImage("/selection/UnGroup.gif"); 
	
	public final static VbImage IMAGE_ENTITY = new VbImage("/smile.gif");
	public final static VbImage REDO = new VbImage("/redo.gif");
	public final static VbImage UNDO = new VbImage("/undo.gif");
	public final static VbImage MOVE = new VbImage("/move.gif"); 
	/**
	 * This path is the same one ADD_CONTROLS_TOUCHVIEW uses; as with every duplicate path here,
	 * each constant holds its own decoded copy.
	 */
	public final static VbImage IMAGE_ADD_COMPONENT = new VbImage("/add_control_32x24.png");
	public final static VbImage IMAGE_ADD_SYMBOL = new VbImage("/add_symbol_32x24.png");
	public final static VbImage IMAGE_ADD_BITMAP = new VbImage("/add_image_32x24.png");
	public final static VbImage IMAGE_LAYERS = new VbImage("/layers_32x24.png");
	public final static VbImage IMAGE_SHOW_WORKSPACE = new VbImage("/show-workspace.gif");
	public final static VbImage IMAGE_CONFIGURE_PREFERENCES = new VbImage("/configure-preferences.gif");
	public final static VbImage IMAGE_VIEW_PROPERTIES = new VbImage("/view-properties.gif");
	public final static VbImage IMAGE_TOOL_PROPERTIES = new VbImage("/tool-properties.png");
	public final static VbImage IMAGE_CONTROL_PROPERTIES = new VbImage("/control-properties.png");
	public final static VbImage IMAGE_SYSTEM_WINDOW = new VbImage("/system-window.png");
	
	/**
	 * The indicator images are small overlays; their pixel sizes come only from the files, and the
	 * numbers in their names are not read by any code.
	 */
	public final static VbImage SHOW_ERROR_INDICATOR = new VbImage("/Error_10x10-3.png");
	public final static VbImage LOCKED_INDICATOR = new VbImage("/pad_lock_closed_brass.png");
    public final static VbImage LAYER_LOCKED_INDICATOR = new VbImage("/pad_lock_closed_silver.png");

    public final static VbImage LAYER_INDICATOR = new VbImage("/layers_20x15.png");

    public final static VbImage SHOW_HIDE_EYE_OPEN = new VbImage("/show_hide_eye_open.png");
	public final static VbImage SHOW_HIDE_EYE_CLOSED = new VbImage("/show_hide_eye_closed.png");

	/**
	 * The padlock images come as separate files per size and color, because no resizing or tinting
	 * happens in this class.
	 */
	public final static VbImage PADLOCK_LOCKED_GOLD_16 = new VbImage("/padlock_locked_gold_16.png");
	public final static VbImage PADLOCK_LOCKED_GOLD_11 = new VbImage("/padlock_locked_gold_11.png");
	public final static VbImage PADLOCK_LOCKED_GOLD_22 = new VbImage("/padlock_locked_gold_22.png");
	public final static VbImage PADLOCK_UNLOCKED_GOLD_16 = new VbImage("/padlock_unlocked_gold_16.png");
	public final static VbImage PADLOCK_UNLOCKED_GOLD_22 = new VbImage("/padlock_unlocked_gold_22.png");
	public final static VbImage PADLOCK_LOCKED_BLUE_22 = new VbImage("/padlock_locked_blue_22.png");
	public final static VbImage PADLOCK_UNLOCKED_BLUE_22 = new VbImage("/padlock_unlocked_blue_22.png");
    public final static VbImage PADLOCK_LOCKED_BLUE_11 = new VbImage("/padlock_locked_blue_11.png");

    public final static VbImage QUESTION_MARK = new VbImage("/question-mark.gif");

    /**
     * The slider images come in horizontal and vertical pairs of separate files; this class does
     * no rotation.
     */
    public final static VbImage SLIDER_BAR_HORIZONTAL = new VbImage("/slider/slider-bar-horizontal.gif");
	public final static VbImage SLIDER_BAR_VERTICAL = new VbImage("/slider/slider-bar-vertical.gif");
	public final static VbImage SLIDER_SLIDE_CONTROL_HORIZONTAL = new VbImage("/slider/slider-control-horizontal.gif");
	public final static VbImage SLIDER_SLIDE_CONTROL_VERTICAL = new VbImage("/slider/slider-control-vertical.gif");
	public final static VbImage SLIDER_TICK_HORIZONTAL = new VbImage("/slider/slider-tick-horizontal.gif");
	public final static VbImage SLIDER_TICK_VERTICAL = new VbImage("/slider/slider-tick-vertical.gif");
	
	public final static VbImage INSERT_ROW_BEFORE = new VbImage("/table/insert-row-before.gif");
	public final static VbImage INSERT_ROW_AFTER = new VbImage("/table/insert-row-after.gif");
	public final static VbImage DELETE_ROW = new VbImage("/table/delete-row.gif");
	public final static VbImage INSERT_COLUMN_BEFORE = new VbImage("/table/insert-column-before.gif");
	public final static VbImage INSERT_COLUMN_AFTER = new VbImage("/table/insert-column-after.gif");
	public final static VbImage DELETE_COLUMN = new VbImage("/table/delete-column.gif");
	public final static VbImage SPLIT_CELLS = new VbImage("/table/split-cell.gif");
	public final static VbImage MERGE_CELLS = new VbImage("/table/merge-cells.gif");
	public final static VbImage SET_MINIMUM_WIDTH = new VbImage("/table/set-minimum-width.gif");
	public final static VbImage SET_MINIMUM_HEIGHT = new VbImage("/table/set-minimum-height.gif");
	
	public final static VbImage WEBROOT_DIRECTORY = new VbImage("/webroot-directory.gif");
	public final static VbImage SAVED_DIRECTORY = new VbImage("/saved-directory.gif");
	public final static VbImage SYMBOL_VIEWS_DIRECTORY = new VbImage("/symbol-views-directory.gif");
	public final static VbImage SYMBOL_IMAGES_DIRECTORY = new VbImage("/symbol-images-directory.gif");
	
	public final static VbImage IMAGE_HIDE_WINDOW_FOCUSED = new VbImage("/windows/hide-window.gif");
	public final static VbImage IMAGE_HIDE_WINDOW_UNFOCUSED = new VbImage("/windows/hide-window-unfocused.gif");
	
	public final static VbImage DROP_DOWN_BUTTON_ARROW = new VbImage("/drop-down-arrow.gif");
	public final static VbImage RIGHT_BUTTON_ARROW = new VbImage("/right-arrow.gif");
	
	public final static VbImage SCROLL_BAR_UP_ARROW = new VbImage("/controls/ScrollBarUpArrow.gif");
	public final static VbImage SCROLL_BAR_DOWN_ARROW = new VbImage("/controls/ScrollBarDownArrow.gif");
	
	/**
	 * These preview images are plain resources; editable and non-editable looks are distinct files
	 * rather than a runtime effect.
	 */
	public final static VbImage TOGGLE_BUTTON_EDITABLE_DEFAULT_IMAGE = new VbImage("/controls/checkbox-editable-preview.gif");
	public final static VbImage TOGGLE_BUTTON_NONEDITABLE_DEFAULT_IMAGE = new VbImage("/controls/checkbox-noneditable-preview.gif");

	public final static VbImage RADIO_BUTTON_EDITABLE_DEFAULT_IMAGE = new VbImage("/controls/radio-button-editable-preview.gif");
	public final static VbImage RADIO_BUTTON_NONEDITABLE_DEFAULT_IMAGE = new VbImage("/controls/radio-button-noneditable-preview.gif");
	public final static VbImage ZONE_COLOR_BLOCK_IMAGE = new VbImage("/controls/color-block-purple.gif");
	
	public final static VbImage DEBUG_SIGNED_VIEW_CLEAN = new VbImage("/green-button-small.png");
	public final static VbImage DEBUG_SIGNED_VIEW_DIRTY = new VbImage("/red-button-small.png");

	/**
	 * This image is loaded like any other; whether a caller turns it into a cursor is outside this
	 * class.
	 */
	public final static VbImage PRECISE_CURSOR_IMAGE = new VbImage("/drawing/precise_pointer.png");

	public final static VbImage IMPORT_LANGUAGE_MAP = new VbImage("/import_language.png");
	public final static VbImage IMPORT_LANGUAGE_MAP_DISABLED = new VbImage("/import_language_disabled.png");
	public final static VbImage IMPORT_LANGUAGE_MAP_PRESSED = new VbImage("/import_language_pressed.png");

	public final static VbImage EXPORT_LANGUAGE_MAP = new VbImage("/export_language.png");
	public final static VbImage EXPORT_LANGUAGE_MAP_DISABLED = new VbImage("/export_language_disabled.png");
	public final static VbImage EXPORT_LANGUAGE_MAP_PRESSED = new VbImage("/export_language_pressed.png");

	/**
	 * The path given to the constructor, used as-is for both the decoded-image lookup and the
	 * raw-byte lookup, and never changed afterwards.
	 */
	private String iconResource;
    /**
     * Cache for the decoded image; it stays null until the first successful load, so a failed load
     * leaves it null and the next call tries again.
     */
    private BufferedImage image = null;
    /**
     * Cache for getIcon; once set it is handed to every caller, so all users of a constant share
     * one ImageIcon object.
     */
    private ImageIcon icon = null;
	/**
	 * Cache for getImageFileName, filled from iconResource on first request.
	 */
	private String fileName = null;
	/**
	 * Cache for getImageByteArray; it holds the undecoded file contents and is filled
	 * independently of the image field.
	 */
	private byte[] imageByteArray = null;
	
	/**
	 * Only stores the path; the resource is neither looked up nor validated here, which is why all
	 * the static constants can be created cheaply during class loading.
	 */
	public VbImage(String iconResource)
	{
		this.iconResource = iconResource;
	}

    /**
     * Produces the decoded image, or null, in which case it has already printed a message unless
     * ImageIO itself returned null; it is only called through image(), which decides when a reload
     * happens.
     */
    private BufferedImage loadImage()
    {
        URL imageURL;

        // A leading slash makes Class.getResource search from the classpath root; without it the
        // name would be resolved relative to this class's package directory.
        imageURL = getClass().getResource(this.iconResource);
        if (imageURL != null)
        {
            try
            {
                // ImageIO.read returns null when no installed reader recognises the data, and that
                // null is passed straight back without the failure message below.
                return ImageIO.read(imageURL);
            }
            catch (IOException e)
            {
                // After a read error, control falls through the catch to the shared failure
                // message and the null return below.
                System.out.println("Failed to load image '" + this.iconResource + "'");
                e.printStackTrace();
            }
        }

        // Reached when the resource is not on the classpath, and also after a read error; either
        // way the caller gets null.
        System.out.println("Failed to load image '" + this.iconResource + "'");
        return null;
    }

    /**
     * Lazy loader behind all the image getters. Because a null result is stored back into the
     * field, every call after a failed load runs loadImage again and prints the failure message
     * again, rather than remembering the failure.
     */
    private BufferedImage image()
    {
        // On success, the image decoded here is the same object every later call returns, so a
        // caller that draws into the returned BufferedImage changes it for every user of the
        // constant.
        if (image == null) image = loadImage();
        return image;
    }

    /**
     * Get the BufferedImage for this icon.
     *
     * @return the BufferedImage for this icon
     */
    public BufferedImage getImage()
    {
        // Returns the shared cached image rather than a copy, and returns null if the resource
        // could not be loaded.
        return image();
    }

    /**
     * Get the associated icon
     *
     * @return the icon
     */
    public ImageIcon getIcon()
    {
        // The icon is built once from whatever image() returns at that moment and then never
        // rebuilt.
        if (icon == null)
        {
            icon = new ImageIcon(image());
        }

        return icon;
    }

    /**
     * Render the base image with a border around it and return it wrapped in
     * a <b>new</b> ImageIcon.
     *
     * @param borderSize    The size of the border.
     * @return              The base image + border as an ImageIcon.
     */
    public ImageIcon getBorderedIcon(Dimension borderSize)
    {
        // The new image is larger by twice the border on each axis and keeps the source image
        // type, except that custom and indexed types become ARGB. For example, a 16x16 image
        // with a border of width 2 and height 3 gives 20x22. The border area is never painted,
        // so it keeps the initial pixel values of a fresh BufferedImage, which are transparent
        // for alpha types. Unlike getIcon(), every call builds a new image.
        int type = image().getType();
        // The three-argument BufferedImage constructor rejects TYPE_CUSTOM, and the indexed and
        // binary types would squeeze the drawn pixels into a default palette, so these cases
        // switch to TYPE_INT_ARGB. For example, a palette GIF that decodes as TYPE_BYTE_INDEXED
        // gets an ARGB canvas.
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY) type = BufferedImage.TYPE_INT_ARGB;
        // The image must have loaded, because calling getType or getWidth on a null image() result
        // throws NullPointerException. After the first successful load the three image() calls all
        // return the cached object, so the file is not read again. A border that brings either
        // size to zero or below makes the constructor throw IllegalArgumentException.
        BufferedImage newImage = new BufferedImage(image().getWidth() + (borderSize.width * 2), image().getHeight() + (borderSize.height * 2), type);
        // getGraphics on a BufferedImage returns a Graphics2D, so the cast holds for any type
        // picked above.
        Graphics2D g = (Graphics2D) newImage.getGraphics();
        // Drawing at the border offsets centres the source inside the padding; with a border of 4
        // by 1, the source's top-left pixel lands at (4, 1). A BufferedImage is already fully
        // decoded, so drawing finishes at once and no ImageObserver is needed.
        g.drawImage(image(), borderSize.width, borderSize.height, null);
        // Releases the graphics context as soon as painting is done; the pixels stay in newImage.
        g.dispose();
        // The icon and its image are not cached, so repeated calls with the same border allocate a
        // new canvas each time.
        return new ImageIcon(newImage);
    }

    /**
     * Returns the path exactly as passed to the constructor, leading slash included.
     */
    public String getIconResourcePath()
	{
		return this.iconResource;
	}
	
	/**
	 * Gives the last segment of the resource path; "/controls/date.gif", for example, yields
	 * "date.gif". The result is computed once and cached.
	 */
	public String getImageFileName()
	{
		if (this.fileName == null)
		{
			// File.getName drops every directory part, so two constants with the same file name in
			// different folders, such as "/empty.gif" and "/map/empty.gif", return the same
			// string.
			this.fileName = new File(this.iconResource).getName();
		}
		
		return this.fileName;
	}
	
	/**
	 * Returns the resource's bytes exactly as stored in the file, not the decoded pixels, so the
	 * result can be written out or sent elsewhere unchanged. It reads the classpath a second time,
	 * independently of any image already decoded.
	 */
	public byte[] getImageByteArray()
	{
		if (imageByteArray == null)
		{
            // Try-with-resources closes the stream whether or not the read succeeds. The lookup
            // uses the same root-relative path as loadImage.
            try (InputStream inputStream = this.getClass().getResourceAsStream(this.iconResource))
            {
                // IOUtils.toByteArray reads the stream to its end into a new array; the array is
                // filled only on success, so after a failure the next call reads again.
                imageByteArray = IOUtils.toByteArray(inputStream);
            }
            catch (IOException ex)
            {
                // Turns the checked read failure into an unchecked RuntimeException, so this
                // method can be called without a throws clause or a catch block.
                throw new RuntimeException("VbImage.getImageInputStream() failed!", ex.getCause());
            }        
       }
		
		// Hands out the cached array itself, not a copy, so a caller that modifies it alters what
		// every later caller receives.
		return imageByteArray;
	}
}
