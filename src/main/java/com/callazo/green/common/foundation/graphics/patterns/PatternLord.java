package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the only registry of built-in fill and stroke patterns, looked up by key or listed in the
 * order they were added.
 */
public class PatternLord {

    public static final FillPattern NOT_FILLED = new NotFilledPattern();
    public static final FillPattern SOLID_PATTERN = new SolidFilledPattern();
    public static final StrokePattern SOLID_STROKE = new SolidStroke();


    /**
     * Keys must be unique within a map; adding a second pattern with the same key replaces the
     * first in the map, while the list keeps both.
     */
    private Map<String, FillPattern> patternMap = new HashMap<String, FillPattern>();
    private Map<String, StrokePattern> strokeMap = new HashMap<String, StrokePattern>();
    private List<FillPattern> orderedPatterns = new ArrayList<FillPattern>();
    private List<StrokePattern> orderedStrokes = new ArrayList<StrokePattern>();

    /**
     * Built eagerly when the class loads; the maps are never changed after the constructor, so
     * lookups need no locking.
     */
    private static PatternLord patternLord = new PatternLord();

    public static PatternLord getInstance(){
        return patternLord;
    }

    private PatternLord() {  //TODO: should we have a singleton.
        // NOTE: the solid filled pattern is included by default, but it is special and NOT removable.
        add(SOLID_PATTERN);
        // The order here is the order getPatterns and getStrokes return, so any list shown to
        // users follows it.
        add(new Speckled());
        add(new Checked());
        add(new WideCheck());
        add(new InverseSpeckled());
        add(new Wave2());
        add(new DiagonalDash());
        add(new ZigZag());
        add(new PinStripe());
        add(new BigStripe());
        add(new BigLittleStripe());
        add(new PinStripe3());
        add(new PinStripe2());
        add(new HorizontalZigZag());
        add(new BigStripe2());
        add(new HorizontalZigZag2());
        add(new HorizontalStripe());
        add(new HorizontalStripe2());
        add(new HorizontalStripe3());
        add(new HorizontalStripe4());
        add(new HorizontalStripe5());
        add(new PinStripe4());
        add(new Wave());
        add(new Square());    // h/v lines
        add(new Diagonal());
        add(new Diagonal2());
        add(new Diagonal3());
        add(new Square2());
        add(new InverseDiagonal());
        add(new Brick());
        add(new InverseBrick());
        add(new Dot());

        //could be last
        add(NOT_FILLED);
        // Stroke keys are in their own map, so "solid" and "1" can match both a fill and a stroke
        // without clashing.
        add(SOLID_STROKE);
        add(new LongDash());
        add(new ShortDash());
        add(new DashDotDash());
        add(new DashDotDotDash());
        add(new LongDash2());
    }



    /**
     *
     * @param filledPattern The fill pattern to add
     */
    private void add(FillPattern filledPattern) {
        patternMap.put(filledPattern.getKey(), filledPattern);
        orderedPatterns.add(filledPattern);   // may not be needed
    }

    private void add(StrokePattern strokePattern) {
        strokeMap.put(strokePattern.getKey(), strokePattern);
        orderedStrokes.add(strokePattern);
    }

    /**
     * Returns a defensive copy of the pattern list.
     * @return A list of patterns that may be used for drawing.
     */
    public List<FillPattern> getPatterns(){
        return new ArrayList<FillPattern>(orderedPatterns);
    }

    public List<StrokePattern> getStrokes(){
        return new ArrayList<StrokePattern>(orderedStrokes);
    }

    /**
     * @param key the pattern type key
     * @return null if the key is null or the pattern is not found
     */
    public Pattern getPattern(String key, boolean isFilled){
        // Raw map type; a key whose pattern sits in the other map returns null rather than
        // failing.
        Map map = isFilled ? patternMap : strokeMap;
        return (Pattern) map.get(key);
    }

    public FillPattern getFillPattern(String key){
        return patternMap.get(key);
    }

    public StrokePattern getStrokePattern(String key){
        return strokeMap.get(key);
    }

    /**
     * This class represents a special method to type of pattern which indicates no fill should be drawn.
     * It is consider special, so will like never be an option to be removed.
     */
    private static class NotFilledPattern extends FillPattern {
        private Point offset = new Point();
        /**
         * The tile is drawn once and the same image is returned every time, ignoring the colours;
         * callers must not draw into it.
         */
        private BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);

        {
            Graphics g = image.getGraphics();
            g.setColor(Color.red);
            // Draws a red X marker on an otherwise transparent tile.
            g.drawLine(0, 0, 8, 8);
            g.drawLine(0, 8, 8, 0);
            g.dispose();
        }

        // TODO: should we have a centralized list of keys?
        public BufferedImage getPattern(Color foreground, Color background) {
            return image;
        }

        public String getKey() {
            return  "not-filled";
        }

        public String getName() {
            return "not-filled";
        }

        public Point getOffSet() {
            return offset;
        }

        /**
         * Does nothing, so getOffSet always returns the origin.
         */
        public void setOffSet(Point offSet) {
        }
    }


    /**
     * This class represents a special pattern which fills solidly with the background color.
     * It is consider special, so will like never be an option to be removed.
     */
    private static class SolidFilledPattern extends FillPattern {
        private Point offset = new Point();


        // TODO: should we have a centralized list of keys?
        @Override
        public BufferedImage getPattern(Color foreground, Color background) {
            final BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2D = buffImg.createGraphics();
            // With a null background the tile stays fully transparent; the foreground is never
            // used.
            if (background != null){
                Rectangle rect2D = new Rectangle(0,0,8,8);
                g2D.setColor(background);
                g2D.fill(rect2D);
            }
            g2D.dispose();
            return buffImg;
        }

        @Override
        public String getKey() {
            return "solid";
        }

        @Override
        public String getName() {
            return "solid";
        }

        @Override
        public Point getOffSet() {
            return offset;
        }

        @Override
        public void setOffSet(Point offSet) {
        }
    }

    private static class SolidStroke extends StrokePattern {
        private Point offset = new Point();
        /**
         * A width-1 stroke with no dash array, so the line is drawn solid.
         */
        private Stroke stroke = new java.awt.BasicStroke(1,
                                                         BasicStroke.CAP_SQUARE,
                                                         BasicStroke.JOIN_BEVEL,
                                                         0);

        @Override public Stroke getStroke() {
            return stroke;
        }

        @Override
        public String getKey() {
            return "solid";
        }

        @Override
        public String getName() {
            return "Solid";
        }

        @Override
        public Point getOffSet() {
            return offset;
        }

        @Override
        public void setOffSet(Point offSet) {
        }
    }

}
