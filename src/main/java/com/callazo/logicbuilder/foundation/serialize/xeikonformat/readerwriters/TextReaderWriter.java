/*
 * Converts text figures to and from CFTEXT XML elements. write stores an origin shifted 7 pixels
 * down, the extents, colors and pattern, a reduced Font block (height, weight, italic, face name),
 * a Direction flag and the text. read takes the Extents as the figure's bounds and moves them by
 * per-font offsets from a shared FontConversionLookup, chosen by direction. It then creates the
 * figure through the "text-figure" definition's add editor and applies colors, background
 * transparency, direction, text, glyph set and leading. getGlyphSet and getFontStyle rebuild a
 * glyph set from the Font block, and readBeginning resets the counter that numbers reference names
 * across reads.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.FontConversionLookup;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.Extents;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class TextReaderWriter implements XeikonDOMReaderWriter {
    private PatternLord patternLord;
    private Foundation.ApplicationContext applicationContext;
    /**
     * Appended to the definition's reference name prefix and incremented once per read;
     * readBeginning sets it back to zero.
     */
    private int referenceNameCounter;

    public TextReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    public void readBeginning() {
        referenceNameCounter = 0;
    }

    /*
    <?xml version="1.0" encoding="windows-1252"?>
- <CFTEXT>
  <Origin x="123" y="588" />
  <Extents w="49" h="10" />
  <Rotation angle="0" x="0" y="0" />
  <Pen width="1" style="0">
   <Color flags="0">
    <Gdi color="0" />.
    <Rgb color="#000000" />
   </Color>
  </Pen>
  <Outline size="0" join="0" />
  <Color flags="0">
   <Gdi color="x" />
   <Rgb color="#RRGGBB" />
  </Color>
  <Style>0</Style>
  <Density>255</Density>
  <Pattern index="7" />
  <Background>0</Background>
  <Separate>0</Separate>
  <Angle>0</Angle>
  <Walls>4</Walls>
  <Font>
   <lfHeight>14</lfHeight>
   <lfWidth>0</lfWidth>
   <lfEscapement>0</lfEscapement>
   <lfOrientation>0</lfOrientation>
   <lfWeight>0</lfWeight>
   <lfItalic>0</lfItalic>
   <lfUnderline>0</lfUnderline>
   <lfStrikeOut>0</lfStrikeOut>
   <lfCharSet>0</lfCharSet>
   <lfOutPrecision>4</lfOutPrecision>
   <lfClipPrecision>2</lfClipPrecision>
   <lfQuality>1</lfQuality>
   <lfPitchAndFamily>0</lfPitchAndFamily>
   <lfFaceName>Swiss</lfFaceName>
  </Font>
  <Text>light</Text>
 </CFTEXT>
    */


    public void write(Element parentElement, Object object, LogicBlock logicBlock, SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
        // The object must be a TextFigure, or the cast throws ClassCastException.
        TextFigure figure = (TextFigure) object;

        Element text = new Element("CFTEXT");
        Element origin = new Element("Origin");
        // Only the written Origin is offset; for bounds at (123, 581) it writes (123, 588). read
        // ignores Origin and uses Extents, so the offset is not undone there.
        Point location = new Point(figure.getBounds().getLocation().x, figure.getBounds().getLocation().y + 7);
        XeikonUtility.addPoint(origin, location);
        Element extents = XeikonUtility.createExtents(figure.getBounds());

        text.addContent(origin);
        text.addContent(extents);

        XeikonUtility.setColorsAndPattern(figure, text);

        // The glyph set in the form getGlyphSet reads it back: the height in pixels at 96 dpi, a
        // weight of 700 for bold, 1 for italic and the font name.
        GlyphSet glyphSet = figure.getGlyphSet();
        Element font = new Element("Font");
        // Converts the point size to pixels at 96 dpi. A size of 10 gives 10 * 96 / 72 = 13.33,
        // which rounds to 13; getGlyphSet turns 13 back into round(9.75) = 10.
        font.addContent(new Element("lfHeight").setText(Integer.toString(Math.round(glyphSet.getSize() * 96 / 72.0f))));
        // Bold is written as 700, which is exactly the threshold getFontStyle uses to restore
        // bold.
        font.addContent(new Element("lfWeight").setText((glyphSet.getStyle() & java.awt.Font.BOLD) != 0 ? "700" : "0"));
        font.addContent(new Element("lfItalic").setText((glyphSet.getStyle() & java.awt.Font.ITALIC) != 0 ? "1" : "0"));
        font.addContent(new Element("lfFaceName").setText(glyphSet.getName()));
        text.addContent(font);
        // Vertical text is written as "1" and everything else as "0"; read treats only "1" as
        // vertical.
        text.addContent(new Element("Direction").setText(TextFigure.VERTICAL.equals(figure.getDirection()) ? "1" : "0"));

        Element content = new Element("Text");
        content.setText(figure.getText());
        text.addContent(content);


        parentElement.addContent(text);
    }

    /**
     * A single lookup shared by every instance, consulted on each read for position offsets and
     * leading.
     */
    private static final FontConversionLookup FONT_CONVERSION_LOOKUP = new FontConversionLookup();


    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram, DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction interaction, Modifiable modifiable, SerializeErrorInteraction serializeErrorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {

        // getChildText returns null for a missing child. A null direction fails the "1" checks
        // below, so the text is then treated as horizontal.
        String text = element.getChildText("Text");
        String directionString = element.getChildText("Direction");

        Element extentsElement = element.getChild("Extents");
        Extents extents = XeikonUtility.getExtents(extentsElement);

        // The default leading. It is replaced only for vertical text whose font has a lookup
        // entry.
        int leading = 2;

        GlyphSet glyphSet = getGlyphSet(element);

        // Width and height are the differences between the extents corners. For example, corners
        // (10, 20) and (59, 30) give a 49 by 10 rectangle at (10, 20).
        Rectangle bounds = new Rectangle(extents.topLeft.x, extents.topLeft.y,
                extents.bottomRight.x - extents.topLeft.x,
                extents.bottomRight.y - extents.topLeft.y);

        // Adjust the starting point based on the font conversion offsets for this glyph set

        FontConversionLookup.FontInfo fontInfo = FONT_CONVERSION_LOOKUP.getFontInfo(glyphSet.getName(), glyphSet.getSize());
        // With no entry for this name and size, the bounds keep the raw extents position.
        if (fontInfo != null) {
            if ("1".equals(directionString)) {
                // Vertical text uses the Vx/Vy offsets and the font's own leading.
                Point realLocation = new Point(bounds.x + fontInfo.getVx(), bounds.y + fontInfo.getVy());
                bounds.setLocation(realLocation);
                leading = fontInfo.getLeading();
            } else {
                // Horizontal text uses the Hx/Hy offsets and keeps the default leading of 2.
                Point realLocation = new Point(bounds.x + fontInfo.getHx(), bounds.y + fontInfo.getHy());
                bounds.setLocation(realLocation);
            }

        }

        Definition definition = librarian.getDefinition("text-figure");
        final AddTextEditor editor = (AddTextEditor) definition.createAddEditor(serviceDirector,
                false, null, controlProgram.getLogicBlock(), interaction, modifiable, valueSetIdentifier,
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext,
                controlProgram, controlProgram);
        editor.setReferenceName(definition.getReferenceNamePrefix() + referenceNameCounter++);

        // The figure is created with the adjusted bounds; its remaining properties are set on it
        // afterwards.
        TextFigure figure = editor.createText(bounds, false);

        XeikonUtility.setColorAndPattern(patternLord, figure, element);

        String backgroundIndex = element.getChildText("Background");
        // The element must carry a numeric Background child, or parseInt throws. A non-zero value
        // makes the background opaque and zero makes it transparent.
        if (Integer.parseInt(backgroundIndex) != 0) {
            figure.setBackgroundTransparent(false);
        } else {
            figure.setBackgroundTransparent(true);
        }

        // Only "1" changes the direction; otherwise the direction the editor gave the figure is
        // kept.
        if ("1".equals(directionString))
            figure.setDirection("vertical");

        figure.setText(text);
        figure.setGlyphSet(glyphSet);
        figure.setLeading(leading);

    }

    /**
     * With no Font child, the glyph set is requested with the name "wafer", size 0 and plain
     * style. A Font child without lfFaceName keeps the name "wafer" but still reads size and
     * style.
     */
    private GlyphSet getGlyphSet(Element element) {
        String fontName = "wafer";
        int fontSize = 0;
        int style = 0;

        Element fontElement = element.getChild("Font");
        if (fontElement != null) {
            Element fontNameElement = fontElement.getChild("lfFaceName");
            if (fontNameElement != null)
                fontName = fontNameElement.getText();

            Element fontHeightElement = fontElement.getChild("lfHeight");
            // Once a Font child exists, lfHeight is required; a missing or non-numeric value makes
            // this line throw.
            int fontHeight = Integer.parseInt(fontHeightElement.getText());
            int dpi = 96;
            // Pixels become points at 96 dpi, and abs accepts negative heights. A height of -14
            // gives round(-10.5) = -10, so the size becomes 10.
            fontSize = Math.abs(Math.round(fontHeight * 72.0f / dpi));

            style = getFontStyle(fontElement);
        }

        // The final name, style and size are passed to the shared GlyphLordPlus instance.
        return GlyphLordPlus.getInstance().getGlyphSet(fontName, style, fontSize);
    }

    /*
  <Font>
   <lfHeight>14</lfHeight>
   <lfWidth>0</lfWidth>
   <lfEscapement>0</lfEscapement>
   <lfOrientation>0</lfOrientation>
   <lfWeight>0</lfWeight>  //BOLD >=700
   <lfItalic>0</lfItalic>
   <lfUnderline>0</lfUnderline>
   <lfStrikeOut>0</lfStrikeOut>
   <lfCharSet>0</lfCharSet>
   <lfOutPrecision>4</lfOutPrecision>
   <lfClipPrecision>2</lfClipPrecision>
   <lfQuality>1</lfQuality>
   <lfPitchAndFamily>0</lfPitchAndFamily>
   <lfFaceName>Swiss</lfFaceName>
  </Font>
    */
    private int getFontStyle(Element fontElement) {
        // Starts as plain style; each flag found below is added to it.
        int style = 0;
        Element fontItalicElement = fontElement.getChild("lfItalic");
        // lfItalic is required here; any value above zero sets italic.
        int italics = Integer.parseInt(fontItalicElement.getText());
        if (italics > 0)
            style = java.awt.Font.ITALIC;

        Element fontWeightElement = fontElement.getChild("lfWeight");
        int fontWeight = Integer.parseInt(fontWeightElement.getText());
        // A weight of 700 or more adds bold. Combined with italic this yields BOLD | ITALIC, and
        // otherwise plain BOLD.
        if (fontWeight >= 700) {
            if (style == java.awt.Font.ITALIC)
                style |= java.awt.Font.BOLD;
            else
                style = java.awt.Font.BOLD;
        }

        // The result is a java.awt.Font style mask: plain, bold, italic or both.
        return style;
    }
}
