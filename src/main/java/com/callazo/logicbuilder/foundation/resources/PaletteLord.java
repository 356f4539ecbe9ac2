/*
 * Holds drawing settings and returns them through the Palette getters: foreground and background
 * colours, stroke and fill patterns, a glyph set and a background-transparency flag. The setters
 * replace values directly. Glyph style and size changes instead ask the glyph lord for a new set
 * that keeps the current name. Only the no-argument constructor sets glyphLord and a glyph set,
 * and setGlyphStyle and setGlyphSize depend on both.
 */
package com.callazo.logicbuilder.foundation.resources;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.interfaces.Palette;

import java.awt.Color;

public class PaletteLord implements Palette
{
  private Color foreground;
  private Color background;
  private Pattern linePattern;
  private Pattern fillPattern;
  private GlyphSet glyphSet;
  private boolean transparentBackground;
  private GlyphLord glyphLord;
  
  public PaletteLord()
  {
    foreground = Color.GRAY;
    background = Color.BLACK;
    linePattern = PatternLord.SOLID_STROKE;
    fillPattern = PatternLord.NOT_FILLED;  
    glyphLord = GlyphLordPlus.getInstance();
    // The set is looked up by name, style and size. The style and size setters later keep the name
    // and change one of the other two.
    glyphSet = glyphLord.getGlyphSet("wafer", 0, 8);
  }
  
  /**
   * Sets colours and patterns only; transparentBackground keeps its default of false.
   */
  public PaletteLord(Color foreground, Color background, Pattern linePattern, Pattern fillPattern)
  {
    this.foreground = foreground;
    this.background = background;
    this.linePattern = linePattern;
    this.fillPattern = fillPattern;
  }
  
  public void setForeground(Color foreground)
  {
    this.foreground = foreground;
  }

  public void setBackground(Color background)
  {
    this.background = background;
  }
  
  public void setLinePattern(Pattern linePattern)
  {
    this.linePattern = linePattern;
  }
  
  public void setFillPattern(Pattern fillPattern)
  {
    this.fillPattern = fillPattern;
  }
  
  public void setGlyphSet(GlyphSet glyphSet)
  {
    this.glyphSet = glyphSet;
  }
  
  public void setGlyphStyle(int glyphStyle)
  {
    // Reads the current set's name and size, so glyphSet and glyphLord must already be non-null.
    glyphSet = glyphLord.getGlyphSet(glyphSet.getName(), glyphStyle, glyphSet.getSize());
  }
  
  public void setGlyphSize(int glyphSize)
  {
    glyphSet = glyphLord.getGlyphSet(glyphSet.getName(), glyphSet.getStyle(), glyphSize);
  }
  
  public void setTransparentBackground(boolean transparentBackground)
  {
    this.transparentBackground = transparentBackground;
  }

  @Override
  public Color getForegroundColor()
  {
    return foreground;
  }

  @Override
  public Color getBackgroundColor()
  {
    return background;
  }

  @Override
  public StrokePattern getLinePattern()
  {
    // setLinePattern accepts any Pattern, but this cast throws ClassCastException unless the
    // stored value is a StrokePattern.
    return (StrokePattern)linePattern;
  }

  @Override
  public FillPattern getFillPattern()
  {
    // As with the line pattern, the stored value must be a FillPattern or this cast throws.
    return (FillPattern)fillPattern;
  }

  @Override
  public boolean isFilled()
  {
    // Compares by reference, so only the PatternLord.NOT_FILLED instance itself counts as
    // unfilled.
    return fillPattern != PatternLord.NOT_FILLED;
  }

  @Override
  public GlyphSet getGlyphSet()
  {
    return glyphSet;
  }

  @Override
  public boolean isTransparentBackground()
  {
    return transparentBackground;
  }
  
}
