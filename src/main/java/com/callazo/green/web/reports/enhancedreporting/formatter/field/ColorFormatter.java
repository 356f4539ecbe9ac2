/*
 * Renders a color column cell as a one-column, full-width table with two rows: a 16 by 16 pixel
 * swatch image chosen from the color number, and the color's text beneath it. format opens the
 * table and calls addColorBox and addColorText for the two cells. Both read from the same list
 * item through the column's field XPaths. getColorNumber supplies the number to addColorBox, which
 * turns it into an index into numToColor and uses the last entry whenever the number is missing,
 * blank, unparsable or out of range. The content goes straight to the renderer, so format returns
 * the manager's no-value marker instead of a string.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Formatter that renders a color swatch image above the color's text.
 */
public class ColorFormatter extends AbstractTypeFormatter{
    // image for each color index (color number + 1)
    private static String[] numToColor =
    {
        "/_common/lvl5/graphics/main/color_graphics/mustard.gif", //0
        "/_common/lvl5/graphics/main/color_graphics/purple.gif",  //1
        "/_common/lvl5/graphics/main/color_graphics/gray.gif",    //2
        "/_common/lvl5/graphics/main/color_graphics/red.gif",     //3
        "/_common/lvl5/graphics/main/color_graphics/darkblue.gif",//4
        "/_common/lvl5/graphics/main/color_graphics/lightblue.gif", //5
        "/_common/lvl5/graphics/main/color_graphics/green.gif",     //6
        "/_common/lvl5/graphics/main/color_graphics/speckledgreen.gif", //7
        "/_common/lvl5/graphics/main/color_graphics/yellow.gif", //8
        "/_common/lvl5/graphics/main/color_graphics/orange.gif", //9
        "/_common/lvl5/graphics/main/color_graphics/red.gif", //10
        "/_common/lvl5/graphics/main/color_graphics/white.gif", //11
        "/_common/lvl5/graphics/main/color_graphics/purple.gif", //12
        "/_common/lvl5/graphics/main/color_graphics/purple.gif", //13
        "/_common/lvl5/graphics/main/color_graphics/coral.gif", //14
        "/_common/lvl5/graphics/main/color_graphics/charcoal.gif", //15
        "/_common/lvl5/graphics/main/color_graphics/purple.gif"  //16

    };

    //size of the color image
    private static String colorWidth = "16px";
    private static String colorHeight = "16px";

    public ColorFormatter(ReportContext rptContext){
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode,  Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{

        ReportAttributes imageAttributes       = currColumn.getCellFontAttributes();
        ReportAttributes textCellAttributes = new BorderlessCellAttributes();
        imageAttributes                     = new BorderlessCellAttributes();
        imageAttributes.setHorizontalAlignment("center");
        imageAttributes.setVerticalAlignment("top");
        imageAttributes.setMarginStyle(1, "4px");
        textCellAttributes.setHorizontalAlignment("center");
        textCellAttributes.setVerticalAlignment("top");

        ReportAttributes       tableRA  = new ReportAttributes("colorFormatter");
        tableRA.setWidthStyle("100%");
        //layout the color image above the text and center both
        renderer.openTable(tableRA, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")})
                .openRow().openCell(imageAttributes);
                    // The image row is opened before the text row so the swatch renders above the
                    // text. Each cell is closed before its row, and the table is closed last,
                    // which keeps the renderer's nesting balanced.
                    addColorBox(listItemNode, renderer, currColumn);
                renderer.closeCell().closeRow();
                renderer.openRow().openCell(textCellAttributes);
                     addColorText(listItemNode, renderer, currColumn);
                renderer.closeCell().closeRow()
                .closeTable();
        return TypeFormatterManager.noValue;//we handle content so return this to indicate we are done
    }
    /**
     * Example: a color-number of "3" parses to 3, becomes index 4 and selects darkblue.gif. "-1"
     * becomes index 0 and selects mustard.gif. "16" becomes 17, fails the range check and falls
     * back to index 16.
     */
    void addColorBox(Element listItemNode,  Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        ReportAttributes cellFontAttributes = currColumn.getCellFontAttributes();
        ReportAttributes imageAttributes   = new ReportAttributes(new ReportAttributes());
        imageAttributes.setWidthStyle(colorWidth);
        imageAttributes.setHeightStyle(colorHeight);
        String colorValue = getColorNumber(listItemNode, currColumn);
        String imageURL = null;

        try{
            if(colorValue != null){
                int colorIndex = Integer.parseInt(colorValue);
                colorIndex++;//colors are one less than the index into numToColor
                // The bounds match the 17 entries of numToColor, so the color numbers accepted
                // here run from -1 to 15.
                if(colorIndex >= 0 && colorIndex <= 16){
                    imageURL = numToColor[colorIndex];
                }
            }
        }catch(NumberFormatException ex){
           //will use default image below
        }
        // Reached for a null number, a non-numeric string or an index out of range, and all of
        // these share the last image.
        if(imageURL == null){
            imageURL = numToColor[16];//color missing or invalid
        }
        renderer.addImage(imageURL, imageAttributes);
    }
    /**
     * Returns the color-number field text. It returns "15" when the column's XPath finds no node,
     * and null when the node holds only whitespace. The "15" default becomes index 16 in
     * addColorBox, the same image used for invalid values.
     */
    public String getColorNumber(Element listItemNode, ReportColumn currColumn) throws JDOMException{
        Element colorNumField = (Element) currColumn.getColumnFieldXpath("color-number").selectSingleNode(listItemNode);
        String colorValue = null;
        if( colorNumField == null){
            colorValue="15";
        }else{
            String colorString = colorNumField.getText().trim();
            if(colorString.length() > 0){
                colorValue = colorNumField.getText();
            }
        }
        return colorValue;
    } 

    /**
     * Writes the color field text as a paragraph in the column's cell font. When the field is
     * absent or holds only whitespace, the text comes from the "No_Communication" entry of the
     * static text resource instead.
     */
    void addColorText(Element listItemNode,  Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        ReportAttributes cellFontAttributes = currColumn.getCellFontAttributes();
        String colorValue = null;
        Element colorField = (Element) currColumn.getColumnFieldXpath("color").selectSingleNode(listItemNode);
        if(colorField != null){
            String colorString = colorField.getText().trim();
            if(colorString.length() > 0){
                colorValue = colorField.getText();
            }
        }
        if (colorValue == null){
            colorValue = staticTextLangResource.lookup("No_Communication");
        }
        renderer.addParagraph(cellFontAttributes, colorValue);
    }
}
