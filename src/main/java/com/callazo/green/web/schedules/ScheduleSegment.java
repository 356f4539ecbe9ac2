package com.callazo.green.web.schedules;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.Transition;

import java.awt.Color;

/**
 * This class represents the graphical representation of a schedule segment.
 * It includes the color and pattern (if any) as well as the text name and width.
 */
public class ScheduleSegment {

    /**
     * 480 pixels at 3 minutes per pixel cover one day of 1440 minutes.
     */
    public static final int SCALE = 480;
    public static final int MINS_PER_PIXEL = 3;

    private Color color;
    private int width = 0;
    private String pattern;
    private String name;

    public ScheduleSegment() {
    }

    /**
     * Create a new segment of the schedule
     *
     * @param currentValue   the ending transition, or null if this is the last transition
     * @param prevValue      the starting transition, or null if this is the first transition
     * @param transitionType the CoreNode of the current transition to work with
     * @param ignoreValue    a value to ignore on weekly schedules
     * @param baseRgb        the starting RGB values (background color) for the segment (the "lighter" color)
     * @param baseDarkRgb    the RGB values of the darker color
     * @param isWeekly       true if this is a weekly schedule, false if daily
     * @throws com.callazo.green.common.CJDataValueException
     *          if a transition attribute cannot be read
     */
    public ScheduleSegment(Transition currentValue, Transition prevValue, CoreNode transitionType, String ignoreValue, int baseRgb, int baseDarkRgb, boolean isWeekly) throws CJDataValueException {
        boolean useUndefined = false;

        // A null transition type, or on weekly schedules a value equal to ignoreValue, gives a
        // segment with no color or pattern that still gets its width.
        if (transitionType == null) {
            useUndefined = true;
        } else if (isWeekly) {
            if (ignoreValue != null && ignoreValue.equals(transitionType.getValueString())) {
                useUndefined = true;
            }
        }

        if (useUndefined) {
            this.pattern = null;
            this.color = null;
        } else {
            setSegmentLook(baseRgb, baseDarkRgb, transitionType.getAttribute(CoreNode.URL));
        }
        //a missing transition means the start or end of the day
        int startMark = (prevValue == null) ? 0 : prevValue.getTime();
        // Times are minutes from midnight, so a missing end transition closes the segment at 1440;
        // a segment from 360 to the end of day is 1080 wide.
        int endMark = (currentValue == null) ? 1440 : currentValue.getTime();
        this.width = endMark - startMark;

        if (transitionType != null) {
            name = transitionType.getDisplayName();
        } else {
            name = "none";
        }
    }

    /**
     * Look at the URL attribute and decide what to do
     *
     * @param baseRgb              RGB of the background color
     * @param darkRgb              RGB of the darker color
     * @param urlAttributeValue    the custom URL attribute value
     */
    private void setSegmentLook(int baseRgb, int darkRgb, String urlAttributeValue) {
        // Bit 24 is set on every path except a null URL; the single-int Color constructor drops
        // it, so it does not change the color.
        int rgb = 0x1000000;
        if (urlAttributeValue == null) {
            rgb = baseRgb;
        } else if (urlAttributeValue.equalsIgnoreCase("dark")) {
            //be dark
            urlAttributeValue = null;
            rgb = rgb + darkRgb;
        } else if (urlAttributeValue.indexOf('%') > 0) {
            int startLoc = 0;
            //parse the value before the %; only 0 to 100 is scaled
            int percent = Integer.parseInt(urlAttributeValue.substring(startLoc, urlAttributeValue.indexOf('%')));
            if ((percent >= 0) && (percent <= 100)) {
                // Shifts bind weaker than subtraction, so the channel difference is taken first
                // and then shifted; with base 0xC0 and dark 0x40 in red, red is 0x80.
                int red = (baseRgb & 0xff0000) - (darkRgb & 0xff0000) >> 16;
                int green = (baseRgb & 0xff00) - (darkRgb & 0xff00) >> 8;
                int blue = (baseRgb & 0xff) - (darkRgb & 0xff);

                //scale the channel differences by the percentage
                red = red * percent / 100;
                green = green * percent / 100;
                blue = blue * percent / 100;

                rgb = rgb + darkRgb + (red << 16) + (green << 8) + blue;
            } else {
                rgb = rgb + baseRgb;
            }
            // Percent values yield only a color, never a pattern.
            urlAttributeValue = null;
        } else if (urlAttributeValue.startsWith("/")) {
            //otherwise, the pattern will be treated as a pattern file, and represented as a light background
            rgb = rgb + baseRgb;
        } else {
            //the URL attribute is not set up right, so go with a light background with no pattern.
            urlAttributeValue = null;
            rgb = rgb + baseRgb;
        }

        color = new Color(rgb);
        pattern = urlAttributeValue;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getHTMLColorValue() {
        // A segment with no color returns an empty string rather than a color code.
        if (color == null) return "";

        StringBuffer sb = new StringBuffer("#");
        // Each channel is padded to two hex digits so that, for example, red 5 gives "05" and the
        // code is always six digits.
        if (color.getRed() < 0x10)
            sb.append("0");
        sb.append(Integer.toHexString(color.getRed()));

        if (color.getGreen() < 0x10)
            sb.append("0");
        sb.append(Integer.toHexString(color.getGreen()));

        if (color.getBlue() < 0x10)
            sb.append("0");
        sb.append(Integer.toHexString(color.getBlue()));

        return sb.toString();
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
