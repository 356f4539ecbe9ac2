package com.callazo.installer;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Label that wraps its text in HTML so that newlines and tabs render, keeping the unformatted text
 * so it can be re-rendered when the font, color or alignment changes.
 */
public class MultilineLabel extends JLabel
{
  public MultilineLabel()
  {
  }

  public MultilineLabel(String textLabel)
  {
    this(textLabel, false);
  }

  public MultilineLabel(String textLabel, boolean isCenterAligned)
  {
    // Alignment is set before the text, because setText reads it while building the HTML.
    setCenterAligned(isCenterAligned);
    setText(textLabel);
  }

  public static String getHTMLFormattedString(String textLabel, java.awt.Font font, boolean useBoldFont, boolean isBlackTextLabel)
  {
    return getHTMLFormattedString(textLabel, font, useBoldFont, isBlackTextLabel, false);
  }
  
  /**
   * Wraps the text in an HTML DIV styled with the font's size and name, with optional bold, black
   * color and centering. The text must not be null.
   */
  public static String getHTMLFormattedString(String textLabel, java.awt.Font font, boolean useBoldFont, boolean isBlackTextLabel, boolean isCenterAligned)
  {
    String strTaggedTextLabel = "";
    String strBeginHTMLTag = "<HTML>";
    String strCloseHTMLTag = "</HTML>";

    // Newlines become BR tags and tabs become a run of non-breaking spaces, so the HTML renderer
    // keeps the line breaks and indentation.
    textLabel = textLabel.replaceAll("\n", "<BR>");
    textLabel = textLabel.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp ");

    int fontSize = font.getSize();
    String fontName = font.getFontName();
    String fontColor = isBlackTextLabel ? "; color: black" : "";
    String isBold = useBoldFont ? "bold" : "";

    // For a 12 point plain font this yields a style of "font:  12pt Name", and bold adds "bold"
    // before the size.
    String beginStyleTag = "<DIV STYLE=" + "\"" + "font: " + isBold 
       + " " + fontSize + "pt " + fontName + fontColor + (isCenterAligned ? CENTER_ALIGN_STYLE_TAG : "") + "\">";

    String endStyleTag = "</DIV>";
    strTaggedTextLabel = strBeginHTMLTag + beginStyleTag + textLabel + endStyleTag + strCloseHTMLTag;

    return strTaggedTextLabel; 
  }
  
  /**
   * 
   * <p>
   * public static String getHTMLFormattedString(String textLabel, java.awt.Font font, boolean 
   * useBoldFont, Color textColor): Method to add HTML tags to the given text.  Specify the color of this text.
   *
   * @param textLabel:  Text to format
   * @param font:   Font for the formatted text
   * @param useBoldFont: set to TRUE to make the text BOLD
   * @param textColor:  Color of the text; the default label foreground is used if null.
   * @return String:  The given text as HTML formatted string
   *
   */
  public static String getHTMLFormattedString(String textLabel, java.awt.Font font, boolean useBoldFont, Color textColor)
  {
    return getHTMLFormattedString(textLabel, font, useBoldFont, textColor, false);
  }
  
  /**
   * Same as the other overload, but the color is written as an rgb() value taken from the given
   * color or the label foreground.
   */
  public static String getHTMLFormattedString(String textLabel, java.awt.Font font, boolean useBoldFont, Color textColor, boolean isCenterAligned)
  { 
    if (textColor == null)
       textColor = UIManager.getColor("Label.foreground");

    String strTaggedTextLabel = "";
    String strBeginHTMLTag = "<HTML>";
    String strCloseHTMLTag = "</HTML>";

    textLabel = textLabel.replaceAll("\n", "<BR>");
    textLabel = textLabel.replaceAll("\t", "&nbsp&nbsp&nbsp&nbsp&nbsp ");

    int fontSize = font.getSize();
    String fontName = font.getFontName();
    String fontColor = "; color: rgb( " + textColor.getRed() + "," + textColor.getGreen() + "," + textColor.getBlue() + " )";
    String isBold = useBoldFont ? "bold" : "";

    String beginStyleTag = "<DIV STYLE=" + "\"" + "font: " + isBold 
        + " " + fontSize + "pt " + fontName + fontColor + (isCenterAligned ? CENTER_ALIGN_STYLE_TAG : "") + "\">";
        
    String endStyleTag = "</DIV>";
    strTaggedTextLabel = strBeginHTMLTag + beginStyleTag + textLabel + endStyleTag + strCloseHTMLTag;
    
    return strTaggedTextLabel;
  }

  public void setText(String textLabel, boolean isBlackTextLabel)
  {    
    if (isBlackTextLabel)
      setForeground(Color.black);
     
    this.setText(textLabel);
  }
  
  @Override
  public void setText(String textLabel)
  {
    // Null is stored as an empty string, so origText is never null after the first call.
    if(textLabel == null)
    {
      textLabel = "";
    }
    
    // The raw text is kept so setForeground and setFont can rebuild the HTML.
    origText = textLabel;
    
    Font font = getFont();
    // getFont can return null during construction, so the look-and-feel label font is used then.
    if(font == null)
    {
      font = UIManager.getFont("Label.font");
    }
    
    // Boldness follows the current font and color follows the current foreground, so both are
    // baked into the HTML.
    String strTaggedTextLabel = getHTMLFormattedString(textLabel, font, font.isBold(), this.getForeground(), isCenterAligned);
    super.setText(strTaggedTextLabel);
  }

  @Override
  public void setForeground(Color fg)
  {
    Color oldFg = getForeground();
    super.setForeground(fg);
 
    // if the foreground actually changed, re-format the text
    // The old foreground may be null, because getForeground() can return a null value for the default color
    if(origText != null)
    {
      boolean isEqual = oldFg == null ? oldFg == fg : oldFg.equals(fg);
      if(!isEqual)
        setText(origText);
    }
  }

  @Override
  public void setFont(Font font)
  {
    super.setFont(font);
    // With origText still null this sets an empty label.
    setText(origText);  // re-format the text as the font style may need to be updated
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    //The color will be reset in setForeground
    setForeground(UIManager.getColor(enabled ? "Label.foreground" : "Label.disabledForeground"));
  }

  public String getOrigText()
  {
    return origText;
  }

  private String origText;
  private boolean isCenterAligned = false;
  private static final String CENTER_ALIGN_STYLE_TAG = "; text-align:center";
  public void setCenterAligned(boolean isCenterAligned)
  {
    this.isCenterAligned = isCenterAligned;
  }


}// MultilineLabel
