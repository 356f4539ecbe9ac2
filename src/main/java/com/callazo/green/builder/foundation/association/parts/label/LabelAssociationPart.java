/*
 * Holds the text, style, position and optional dotted label line of one association's label, and
 * measures, hit-tests and paints it. The label's place is a single mutable rectangle:
 * updateLabelRectangleSize resizes it from the measured text, and setLabelPositionUsingCenterPoint
 * moves it, while contains, painting and the foreground sizing methods all read it. When the label
 * is enabled and the auto label line is on, the line follows labelLineJoints.
 * drawOnForegroundImage hands those joints to LabelLinePainter, and paintEditorPreview draws them
 * as a plain line before LabelPainter paints the text over it.
 */
package com.callazo.green.builder.foundation.association.parts.label;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class LabelAssociationPart implements AssociationPart {

    private final MultilingualString labelText;
    private boolean isEnabled;
    private final LabelPainter labelPainter;
    private final LabelLinePainter labelLinePainter;

    private Style style;
    private int labelAlignment;
    private boolean hasAutoLabelLine;

    private List<Point> labelLineJoints;
    /**
     * Lazily computed by getLabelLineTerminationPoint and cleared only by setLabelLineJoints, so
     * later calls keep returning the same point even after the label or the association moves.
     */
    private Point labelLineTerminationPointCache=null;

    /**
     * Starts at the origin with size 50x50 until updateLabelRectangleSize runs; getLabelRectangle
     * returns this very object, so a caller changing it moves or resizes the label.
     */
    private final Rectangle labelRectangle = new Rectangle( 0, 0, 50, 50 );
    /**
     * Null until the first updateLabelRectangleSize call; after it, this field refers to the same
     * object as labelRectangle, not a copy.
     */
    private Rectangle previousLabelRectangle = null;


    public LabelAssociationPart(LabelPainter labelPainter, LabelLinePainter labelLinePainter, MultilingualString labelText, boolean isEnabled,
                                Style style, int labelAlignment, boolean hasAutoLabelLine, List<Point> labelLineJoints) {

        this.labelLinePainter = labelLinePainter;

        this.labelText = labelText;

        this.isEnabled = isEnabled;
        this.labelPainter = labelPainter;

        this.style = style;
        this.labelAlignment = labelAlignment;

        this.hasAutoLabelLine = hasAutoLabelLine;
        this.labelLineJoints = labelLineJoints;
    }
    public PartType getType() { return PartType.Label; }

    public boolean contains( @NotNull Point point ) {
        // A disabled label is never hit, whatever its rectangle holds.
        if( !isEnabled ) return false;
        return labelRectangle.contains(point);
    }

    public void paintEditorPreview(Graphics2D graphics, Locale locale) {
        if( !isEnabled ) return;

        // The line is drawn first so the label text is painted on top of it.
        if(hasAutoLabelLine()) {
            Painter.paintLine( graphics, getLabelLineJoints(), Painter.lightLabelLineColor ) ;
        }

        labelPainter.paintLabel(graphics, this, locale);

    }
    public Point getLabelCenterPoint(){
        // Uses integer division, so with a rectangle at x 10 and width 5 the center x is 10 + 2 =
        // 12.
        return new Point( labelRectangle.x + (labelRectangle.width/2), labelRectangle.y + (labelRectangle.height/2) );
    }

    public void setLabelPositionUsingCenterPoint(Point newLabelCenter){

        if(newLabelCenter!=null){
            // Both arguments are evaluated before translate runs, so they use the old center: for
            // the default rectangle the center is (25,25), and a new center of (100,40) moves the
            // rectangle by (75,15) to (75,15).
            labelRectangle.translate( newLabelCenter.x-getLabelCenterPoint().x, newLabelCenter.y-getLabelCenterPoint().y );
        }

    }
    public Color getLabelColor(){
        return style.getForegroundColor();
    }


    public boolean hasAutoLabelLine() {
        return hasAutoLabelLine;
    }
    public void hasAutoLabelLine(boolean hasAutoLabelLine) {
        this.hasAutoLabelLine = hasAutoLabelLine;
    }
    public boolean hasActualLabelLines() {
        // Both the enabled flag and the auto label line must be on before any line is drawn on the
        // foreground image.
        return isEnabled && hasAutoLabelLine;
    }

    public int getLabelAlignment() {
        return labelAlignment;
    }
    public void setLabelAlignment(int labelAlignment) {
        this.labelAlignment = labelAlignment;
    }

    public Style getStyle(){
        return style;
    }

    public void setStyle( Style style ){
        this.style = style;
    }

    public Rectangle getLabelRectangle(){
        return labelRectangle;
    }

    public MultilingualString getLabelTextMultilingualString() {
        return labelText;
    }
    public void setLabelText(String labelText, Locale locale) {
        this.labelText.setText(labelText, locale);
    }
    public String getLabelText(Locale locale) {
        return labelText.getText( locale );
    }


    public List<Point> getLabelLineJoints() {
        return labelLineJoints;
    }
    public void setLabelLineJoints(List<Point> labelLineJoints) {
        this.labelLineJoints = labelLineJoints;
        // Dropping the cached termination point makes the next getLabelLineTerminationPoint call
        // read the new first joint.
        labelLineTerminationPointCache=null;
    }


    public boolean hasUnderline(){
        return style.isUnderlined();
    }
    public void hasUnderline( boolean hasUnderline ){
        style.setUnderline( hasUnderline );
    }

    public int getLabelFontSize(){
        return style.getFontSize();
    }
    public boolean isEnabled() { return isEnabled; }
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    /**
     * The label takes no part in the variable-color image, so the two methods below do nothing.
     */
    public boolean isDrawnOnVariableColorImage() { return false; }
    public void sizeToAccommodateVariableColor(SmallestRectangle smallestRectangle) {}
    public void drawOnVariableColor(BufferedImage sourceImage, Point origin, Color foregroundColor) {}


    public void updateLabelRectangleSize(Locale locale, Theme viewTheme, ImageMap map){

        String labelText = getLabelText( locale );
        AttributedString attributedStringLabelText = getAttributedStringLabelText( locale );
        Dimension size = new Dimension(0,0);

        // Without a map, text or font the size stays 0x0, so the rectangle collapses to a point at
        // the old center.
        if(map==null || labelText.length()<=0 || style.getFont()==null ){
            //do nothing.
        } else {
                // Measuring both the bold and the plain form and keeping the larger of each
                // dimension leaves room for the text in either weight.
                Font bold = style.getFont().deriveFont( Font.BOLD ); // This creates bold width;
                attributedStringLabelText.addAttribute( TextAttribute.FONT, bold, 0, labelText.length()); // Add it to the AS.
                Dimension boldSize = Painter.getBreaker(bold).getSize( attributedStringLabelText, Painter.DEFAULT_FRC);

                attributedStringLabelText.addAttribute( TextAttribute.FONT, style.getFont(), 0, labelText.length());
                Dimension nonBoldSize = Painter.getBreaker(bold).getSize( attributedStringLabelText, Painter.DEFAULT_FRC);

                //now pick the larger of bold and non-bold
                size.width = (boldSize.width>nonBoldSize.width)?(boldSize.width):(nonBoldSize.width);
                size.height = (boldSize.height>nonBoldSize.height)?(boldSize.height):(nonBoldSize.height);

            }

        // By default the rectangle stays centered: with a center x of 100 and a new width of 40,
        // the left edge becomes 80.
        int xTranslate = getLabelCenterPoint().x-size.width/2 ;


        //if this is not the first time setting the size of the label, then shift the label to center it on the same alignment as previous usage, taking into account the old and new sizes of the label rectangle
        if( previousLabelRectangle!=null){
            // alignment 0 keeps the left edge, 2 keeps the right edge
            if( labelAlignment==0){
                // Alignment 0 keeps the left edge where it is.
                xTranslate = previousLabelRectangle.x;
            }else if( labelAlignment==2){
                // Alignment 2 keeps the right edge: with x 70 and width 60, the right edge is 130,
                // so a new width of 40 puts the left edge at 90.
                xTranslate = (previousLabelRectangle.x + previousLabelRectangle.width) - size.width;


            }
        }
        // getLabelCenterPoint is evaluated before setRect, so the vertical center is taken from
        // the old rectangle; a center y of 50 and a height of 20 give a top of 40.
        labelRectangle.setRect( xTranslate, getLabelCenterPoint().y-size.height/2, size.width, size.height) ;
        previousLabelRectangle = labelRectangle;
    }

    private AttributedString getAttributedStringLabelText( Locale locale, Font font ) {

        String text = getLabelText( locale );

        // A null text becomes empty, and attributes are added only to non-empty text, because
        // AttributedString.addAttribute rejects an empty range.
        if (text == null) text = "";
        AttributedString attributedLabelText = new AttributedString(text);
        if (!text.equals("")) {

            if( style.isUnderlined() ){

                attributedLabelText.addAttribute( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0, text.length());
            }
            attributedLabelText.addAttribute(TextAttribute.FONT, font, 0, text.length());
        }
        return attributedLabelText;
    }

    private AttributedString getAttributedStringLabelText( Locale locale ) {
        return getAttributedStringLabelText( locale, style.getFont() );
    }

    public Point getLabelLineTerminationPoint(ImageAssociation imageAssociation){

        // The point is taken, in this order, from the first joint, then from the association's
        // computed center, then from the label's own center.
        if( labelLineTerminationPointCache==null){
            if(labelLineJoints.size()>0){
                labelLineTerminationPointCache = labelLineJoints.get(0);
            }else{
                Point calculatedPoint = imageAssociation.calculateCenterPointOfAssociation();
                if(calculatedPoint!=null){
                    labelLineTerminationPointCache=calculatedPoint;
                }else{
                    labelLineTerminationPointCache = getLabelCenterPoint();
                }

            }
        }
        return labelLineTerminationPointCache;
    }

    public boolean requiresForegroundImage(Rectangle sourceImageRectangle) {
        // A foreground image is needed only when the label is enabled, the auto line is on and
        // there is at least one joint; sourceImageRectangle is not consulted.
        return isEnabled && hasAutoLabelLine() && labelLineJoints!=null && !labelLineJoints.isEmpty();
    }

    public void sizeToAccommodateForeground( SmallestRectangle smallestRectangle ) {
        if( !isEnabled() ) return;

        // The label rectangle is always included; the joints are added only when the auto line is
        // on.
        sizeForLabelItself( smallestRectangle );

        if(hasAutoLabelLine()) {
            smallestRectangle.sizeToAccomodate( getLabelLineJoints() );
        }
    }

    private void sizeForLabelItself( SmallestRectangle smallestRectangle ) {
        if(hasUnderline()){
            Rectangle labelRect = getLabelRectangle();
            //an enlarged rectangle is required to account for underlining
            Rectangle rect = new Rectangle( labelRect.x, labelRect.y, labelRect.width, labelRect.height+2);
            smallestRectangle.sizeToAccomodate(rect);
        }else{
            smallestRectangle.sizeToAccomodate( getLabelRectangle() );
        }

    }


    public void drawOnForegroundImage( Graphics2D graphics, BufferedImage sourceImage, Point origin ) {
        if(hasActualLabelLines()) {
            // Joint coordinates are image coordinates; origin is passed so the painter can shift
            // them into the graphics' space.
            labelLinePainter.drawLabelLine( graphics, sourceImage, labelLineJoints, origin  );
        }
    }


    @Override
    public boolean equals( Object that ) {
        // Reflection compares every field, including the painters, the termination-point cache and
        // previousLabelRectangle.
        return EqualsBuilder.reflectionEquals(this, that);
    }
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
