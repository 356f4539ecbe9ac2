/*
 * Builds one image from four parts stacked top to bottom and centred horizontally: the state text,
 * a state icon, an "until" label and the time text. Each part is rendered to its own image first,
 * so the final width and height are known before the composite is allocated. The width is the
 * widest of the text parts and the largest state icon, and the height is the sum of the part
 * heights plus a gap. The "until" and time parts always take their full space but stay blank
 * unless the control shows the time to the next transition or is in an override state. The adapter
 * is then resized to the composite.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class TimeLocalOverrideControlPainter extends AbstractTouchViewPainter {

    /**
     * These fixed styles are used for every text part instead of any style of the control's own:
     * white for the "until" label, yellow for the state and time text.
     */
    private Style defaultWhiteStyle = new Style(new StyleKey("null"), FontSizeType.XSmall, TouchViewColor.DefaultTextWhite.getColor(), HorizontalAlignment.Center, VerticalAlignment.Top);
    private Style defaultYellowStyle = new Style(new StyleKey("null"), FontSizeType.XSmall, Color.YELLOW, HorizontalAlignment.Center, VerticalAlignment.Top);
    /**
     * Pixel gap between the state text and the state icon; the height starts with it because it is
     * inserted at the drawing step below.
     */
    private int stateTextDescentBuffer = 4;
    private static String UNOCCUPIED_TEXT = "Unoccupied";
    private static String OCCUPIED_TEXT = "Occupied";

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView) {
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(touchView.getType().getTouchViewResourceSize());
        // The widest state icon sets the minimum width, so the control's width does not change
        // when its state changes.
        int largestStateImageWidth = internalImageResourceMap.getTimeLocalOverrideLargestImageWidth();

        GQLTimeLocalOverrideControl tloControl = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();
        // Width starts at zero and grows to the widest part, for example text 60, largest icon 80,
        // until 30 and time 70 give a width of 80.
        Dimension controlDimensions = new Dimension(0, stateTextDescentBuffer);

        BufferedImage stateTextImage = getStateTextImage(tloControl, controlAdapter, touchView);
        if (stateTextImage.getWidth() > controlDimensions.width)
            controlDimensions.width = stateTextImage.getWidth();
        controlDimensions.height += stateTextImage.getHeight();

        BufferedImage stateImage = getStateImage(tloControl, internalImageResourceMap);
        if (largestStateImageWidth > controlDimensions.width)
            controlDimensions.width = largestStateImageWidth;
        controlDimensions.height += stateImage.getHeight();

        BufferedImage untilTextImage = getUntilTextImage(tloControl, controlAdapter, touchView);
        if (untilTextImage.getWidth() > controlDimensions.width)
            controlDimensions.width = untilTextImage.getWidth();
        controlDimensions.height += untilTextImage.getHeight();

        BufferedImage timeFormatImage = getTimeFormatImage(tloControl, controlAdapter, touchView);
        if (timeFormatImage.getWidth() > controlDimensions.width)
            controlDimensions.width = timeFormatImage.getWidth();
        controlDimensions.height += timeFormatImage.getHeight();

        // ARGB keeps the area around the centred parts transparent.
        BufferedImage controlImage = new BufferedImage(controlDimensions.width, controlDimensions.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) controlImage.getGraphics();

        int yDisplacement = 0;
        // Centring uses integer division, so an odd leftover pixel goes to the right; for example
        // width 80 and text 63 give x = 8.
        int xDisplacement = (controlDimensions.width - stateTextImage.getWidth()) / 2;
        g2d.drawImage(stateTextImage, null, xDisplacement, yDisplacement);
        yDisplacement += stateTextImage.getHeight();

        yDisplacement += stateTextDescentBuffer;

        // The actual icon width is used here, not the largest, so a smaller icon is centred within
        // the width reserved for the largest.
        xDisplacement = (controlDimensions.width - stateImage.getWidth()) / 2;
        g2d.drawImage(stateImage, null, xDisplacement, yDisplacement);
        yDisplacement += stateImage.getHeight();

        xDisplacement = (controlDimensions.width - untilTextImage.getWidth()) / 2;
        g2d.drawImage(untilTextImage, null, xDisplacement, yDisplacement);
        yDisplacement += untilTextImage.getHeight();

        xDisplacement = (controlDimensions.width - timeFormatImage.getWidth()) / 2;
        g2d.drawImage(timeFormatImage, null, xDisplacement, yDisplacement);

        g2d.dispose();

        // The adapter's size is replaced with the composite's dimensions, so later layout uses the
        // stacked size.
        controlAdapter.setSize(controlDimensions);
        return controlImage;
    }

    private BufferedImage getStateTextImage(GQLTimeLocalOverrideControl tloControl, TouchViewControlAdapter controlAdapter, TouchView touchView) {
        GQLTimeLocalOverrideControl.ShowState showState = tloControl.getShowState();

        // Occupied, OccupiedOverride and any other value, null included, fall through to the
        // occupied text.
        String stateText = OCCUPIED_TEXT;
        if (showState == GQLTimeLocalOverrideControl.ShowState.Unoccupied || showState == GQLTimeLocalOverrideControl.ShowState.UnoccupiedOverride) {
            stateText = UNOCCUPIED_TEXT;
        }

        // Measuring with the unoccupied text whatever is shown gives both states a text image of
        // one size.
        Dimension textDimensions = getTextBasedControlsSize(controlAdapter, touchView, UNOCCUPIED_TEXT, false, defaultYellowStyle);
        PaintingArtifacts paintingArtifacts  = paintTextBasedControl(controlAdapter, touchView, stateText, defaultYellowStyle, textDimensions, false);
        return paintingArtifacts.bufferedImage;
    }

    /**
     * Each state maps to its own icon, and any state not matched falls back to the occupied icon.
     */
    private BufferedImage getStateImage(GQLTimeLocalOverrideControl tloControl, InternalImageResourceMap internalImageResourceMap) {
        GQLTimeLocalOverrideControl.ShowState showState = tloControl.getShowState();
        if (showState == GQLTimeLocalOverrideControl.ShowState.Unoccupied)
           return internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.UNOCCUPIED_IMAGE).getImage();
        else if (showState == GQLTimeLocalOverrideControl.ShowState.OccupiedOverride)
            return internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.OCCUPIED_OVERRIDE_IMAGE).getImage();
        else if (showState == GQLTimeLocalOverrideControl.ShowState.UnoccupiedOverride)
            return internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.UNOCCUPIED_OVERRIDE_IMAGE).getImage();
        else
            return internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.OCCUPIED_IMAGE).getImage();
    }

    private BufferedImage getUntilTextImage(GQLTimeLocalOverrideControl tloControl, TouchViewControlAdapter controlAdapter, TouchView touchView) {
        String untilText = "until";
        Dimension textDimensions = getTextBasedControlsSize(controlAdapter, touchView, untilText, false, defaultWhiteStyle);

        // The image is allocated before deciding whether to paint, so a hidden label still
        // reserves its height and the layout stays put.
        BufferedImage bufferedImage = new BufferedImage(textDimensions.width, textDimensions.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();

        GQLTimeLocalOverrideControl.ShowState showState = tloControl.getShowState();
        boolean inOverrideState = showState == GQLTimeLocalOverrideControl.ShowState.OccupiedOverride || showState == GQLTimeLocalOverrideControl.ShowState.UnoccupiedOverride;
        // The label appears when the control shows the time to the next transition, or in either
        // override state.
        boolean paintUntilText = tloControl.getShowTimeToNextTransition() || inOverrideState;

        if (paintUntilText)
            paintTextBasedControl(g2d, bufferedImage, controlAdapter, touchView, untilText, defaultWhiteStyle, 0, false);

        g2d.dispose();
        return bufferedImage;
    }

    private BufferedImage getTimeFormatImage(GQLTimeLocalOverrideControl tloControl, TouchViewControlAdapter controlAdapter, TouchView touchView) {
        String displayString = previewText(tloControl, touchView);
        // The image is sized from getLargestDimensionForLanguageValueUser rather than from
        // displayString itself, with the yellow style used for painting.
        Dimension maxBounds = getLargestDimensionForLanguageValueUser(tloControl, controlAdapter, defaultYellowStyle, touchView);

        BufferedImage bufferedImage = new BufferedImage(maxBounds.width, maxBounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();

        GQLTimeLocalOverrideControl.ShowState showState = tloControl.getShowState();
        boolean inOverrideState = showState == GQLTimeLocalOverrideControl.ShowState.OccupiedOverride || showState == GQLTimeLocalOverrideControl.ShowState.UnoccupiedOverride;
        // This is the same rule as the "until" label, so the two parts are always shown or hidden
        // together.
        boolean paintTimeFormat = tloControl.getShowTimeToNextTransition() || inOverrideState;

        if (paintTimeFormat)
            paintTextBasedControl(g2d, bufferedImage, controlAdapter, touchView, displayString, defaultYellowStyle, 0, false);

        g2d.dispose();
        return bufferedImage;
    }

    /**
     * Returns the text of the control's language value, looked up through the view.
     */
    private String previewText(GQLTimeLocalOverrideControl control, TouchView view) {
        return view.retrieveLanguageValue(control.getLanguageValueKey()).getValue();
    }
}
