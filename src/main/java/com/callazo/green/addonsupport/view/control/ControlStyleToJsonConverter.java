package com.callazo.green.addonsupport.view.control;

import java.awt.Color;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * A converter/serializer class responsible for converting a
 * {@link ControlStyle} instance to a JSON string. The generated JSON
 * uses JavaScript style names, eg, fontWeight vs font-weight.
 */
public class ControlStyleToJsonConverter
{
  /**
   * Converts a {@link ControlStyle} instance to a json string
   *
   * @param style the {@link ControlStyle} to convert
   * @return a json string representing {@code style}
   */
  public String convertToJson(ControlStyle style) throws JSONException
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonWriter = new JSONWriter(stringWriter);

    jsonWriter.object();

    // Zero and negative sizes are omitted rather than written, so a style with no size set leaves
    // the browser default in place; 12 becomes "12px".
    if(style.getFontSize() > 0)
    {
      jsonWriter.key("fontSize").value(style.getFontSize() + "px");
    }
    Color color = style.getForegroundColor();
    if(color != null)
    {
      jsonWriter.key("color").value(getColorAsCssString(color));
    }
    Color bgColor = style.getBackgroundColor();
    if(bgColor != null)
    {
      jsonWriter.key("backgroundColor").value(getColorAsCssString(bgColor));
    }

    // Only true flags produce a key; a false flag writes nothing instead of "normal" or "none", so
    // absent keys mean unstyled.
    if(style.isBold())
    {
      jsonWriter.key("fontWeight").value("bold");
    }
    if(style.isItalic())
    {
      jsonWriter.key("fontStyle").value("italic");
    }
    if(style.isUnderlined())
    {
      jsonWriter.key("textDecoration").value("underline");
    }
    jsonWriter.endObject();

    return stringWriter.toString();
  }

  /**
   * Alpha is dropped; each channel is two uppercase hex digits, e.g. red 255, green 0, blue 128
   * gives "#FF0080".
   */
  private String getColorAsCssString(Color color)
  {
    return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
  }

}
