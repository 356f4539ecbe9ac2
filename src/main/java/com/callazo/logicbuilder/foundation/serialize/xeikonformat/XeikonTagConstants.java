package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

/**
 * Various string constants used for Xeikon eiw file tag 
 * and attribute names.
 */
public class XeikonTagConstants {
	/**
	 * All objects in the file exist in this tag.
	 */
	public static final String OBJECTS = "Objects";
	/**
	 * All the information for a layer of Xeikon file objects 
	 * exists in this tag.
	 */
	public static final String LAYER = "LAYER";
	public static final String ANALOG_WIRE = "AWIRE";
	public static final String DIGITAL_WIRE = "DWIRE";
	public static final String LABEL = "LABEL";
	public static final String MICROBLOCK_ICON = "MBICON";
	public static final String RECTANGLE = "RECT";
	public static final String FILLED_RECTANGLE = "FRECT";
	public static final String CIRCLE = "CIRCLE";
	public static final String ARC = "ARC";
	public static final String FILLED_CIRCLE = "FCIRCLE";
	public static final String TEXT = "CFTEXT";
	public static final String TEXT_CONTENT = "Text";
	public static final String POINT = "POINT";
	/**
	 * A filled polygon.
	 */
	public static final String FILLED_POLYGON = "FPOLY";
	/**
	 * A filled arc.
	 */
	public static final String FILLED_ARC = "FPIE";
	public static final String LINE = "LINE";
	/**
	 * The extents of the object.
	 */
	public static final String EXTENTS = "Extents";
	/**
	 * Origin of the object.
	 */
	public static final String ORIGIN = "Origin";
	/**
	 * Offset variants of Extents and Origin.
	 */
	public static final String EXTENTS_OFFSET = "Extents-Offset";
	public static final String ORIGIN_OFFSET = "Origin-Offset";
	/**
	 * Points along which a figure is laid out.
	 */
	public static final String ENDPOINTS = "Endpoints";
	public static final String ENDPOINT = "Endpoint";
	public static final String ALIGNMENT = "Alignment";
	public static final String LABEL_NAME = "Label";
	public static final String SYMBOL_NAME = "SymbolName";
	public static final String DIRECTION_FLAGS = "DirFlags";
	public static final String FOREGROUND = "Foreground";
	public static final String BACKGROUND = "Background";
	public static final String PATTERN = "Pattern";
	public static final String KEYWORDS = "Keywords";
	public static final String XEIKON = "Xeikon";
	public static final String FILE_HEADER = "FileHeader";
	public static final String FILE_INFO = "FileInfo";
	public static final String NAME = "name";
	public static final String PTEXT = "PText";
	public static final String REFERENCE_NAME = "REFNAME";
	public static final String FONT = "Font";
	/**
	 * Name of the font, such as arial.
	 */
	public static final String FONT_NAME = "lfFaceName";
	/**
	 * Height of the font.
	 */
	public static final String FONT_HEIGHT = "lfHeight";
	/**
	 * Weighting of the font.
	 */
	public static final String FONT_WEIGHT = "lfWeight";
	/**
	 * True if the font is italic, false otherwise.
	 */
	public static final String FONT_ITALIC = "lfItalic";
	public static final String BITMAP = "BITMAP";
	public static final String FILE_NAME = "FileName";
	public static final String DIRECTION = "Direction";
	/**
	 * Text direction values: 0 horizontal, 1 vertical, 2 descending, 3 ascending. They are stored
	 * as strings because they are written as tag text.
	 */
	public static final String HORIZONTAL_TEXT_DIRECTION = "0";
	public static final String VERTICAL_TEXT_DIRECTION = "1";
	public static final String DESCENDING_TEXT_DIRECTION = "2";
	public static final String ASCENDING_TEXT_DIRECTION = "3";
}
