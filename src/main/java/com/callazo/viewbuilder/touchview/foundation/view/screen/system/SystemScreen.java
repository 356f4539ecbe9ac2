/*
 * Base for fixed system screens that show a language-dependent name and one preview image, plus
 * optional home, back and alarm buttons in the header. Subclasses supply only default attributes
 * and a per-language map; fetchDisplayName and paint look the active language up in that map and
 * fall back to the defaults. The constructors build the home and back buttons, while the alarm
 * button needs the alarm screen id and is built in initTouchViewAttributes, which then lays out
 * the present buttons. Header clicks map to the button hit, and id, deletion, copying and renaming
 * stay fixed.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.BaseScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.HeaderSystemButton;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class SystemScreen extends BaseScreen {
    /**
     * Each of these stays null when its type was not requested, and every method that uses one
     * checks for null first.
     */
    private HeaderSystemButton homeButton;
    private HeaderSystemButton backButton;
    private HeaderSystemButton alarmButton;

    /**
     * Home, back and alarm, in that order; Arrays.asList gives a fixed-size list, so nothing can
     * be added to it.
     */
    protected static final List<Aspect.Type> DEFAULT_BUTTON_TYPES = Arrays.asList(Aspect.Type.HomeButton, Aspect.Type.BackButton, Aspect.Type.AlarmButton);
    /**
     * Records that an alarm button was requested, since the button itself can only be built once
     * TouchViewAttributes supply the alarm screen id.
     */
    private boolean hasAlarmButton;

    /**
     * Sets controlIndex directly because setControlIndex is a no-op here, and sizes the buttons
     * for TouchViewType.IMPRESS. It does not call initTouchViewAttributes, so no alarm button
     * exists and no button has a location until that method is called.
     */
    protected SystemScreen(Integer screenIndex, List<Aspect.Type> aspectTypes) {
        this.controlIndex = screenIndex;
        initHeaderSystemButtons(aspectTypes, TouchViewType.IMPRESS.getTouchViewResourceSize());
    }

    /**
     * Sizes the header buttons by the resource size of the given attributes' type.
     */
    protected SystemScreen(TouchViewAttributes touchViewAttributes, Integer screenIndex, List<Aspect.Type> aspectTypes) {
        initTouchViewAttributes(touchViewAttributes);
        initHeaderSystemButtons(aspectTypes, touchViewAttributes.getType().getTouchViewResourceSize());
        this.controlIndex = screenIndex;
    }

    /**
     * Returns the screen index as text, e.g. 65512 gives "65512"; because setId and
     * setControlIndex do nothing, it cannot change after construction.
     */
    @Override
    public String getId() {
        return this.getControlIndex().toString();
    }

    //---------------------------------------------------------------------------------------------------------------
    // setId
    // System screens always have the same Id
    @Override
    public void setId(String id) {
        // No implementation required
    }

    //---------------------------------------------------------------------------------------------------------------
    // setControlIndex
    // System screens always have the same ControlIndex
    @Override
    public void setControlIndex(Integer screenIndex) {
        // No implementation required
    }


    /**
     * Uses SystemScreen's own simple name, so every subclass reports the same type string
     * "SystemScreen".
     */
    @Override
    public String getType() {
        return SystemScreen.class.getSimpleName();
    }

    /**
     * Looks the active language up in the subclass map, and a missing or null entry falls back to
     * the default name; e.g. a connection screen with an empty map yields "Connection".
     */
    @Override
    public String fetchDisplayName(TouchView touchView) {
        String displayName;

        SupportedLanguage activeLanguage = touchView.getActiveLanguage();

        ScreenAttributes screenAttributes = getScreenAttributesMap().get(activeLanguage);
        if (screenAttributes != null) {
            displayName = screenAttributes.getScreenName();
        } else {
            displayName = getDefaultScreenAttributes().getScreenName();
        }

        return displayName;
    }

    /**
     * Builds the alarm button only when one was requested, linking it to the alarm screen id as a
     * string. Button locations are computed only here, so they reflect the header size at the time
     * of this call.
     */
    @Override
    public void initTouchViewAttributes(TouchViewAttributes touchViewAttributes) {
        this.touchViewAttributes = touchViewAttributes;
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(touchViewAttributes.getType().getTouchViewResourceSize());

        if (hasAlarmButton) {
            this.alarmButton = new HeaderSystemButton(Aspect.Type.AlarmButton, internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW).getImage(),
                    String.valueOf(touchViewAttributes.getAlarmScreenId()), InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW);
        }

        updateHeaderSystemButtonLocations();
    }

    //---------------------------------------------------------------------------------------------------------------
    // getOrigin
    // Method is overridden to add JsonIgnore
    @Override
    @JsonIgnore
    public Point getOrigin() {
        return touchViewAttributes.getAuthoringAreaOrigin();
    }


    /**
     * Draws the background, then the preview image for the active language (or the default one),
     * fitted to the screen size and placed at the screen origin.
     */
    @Override
    public void paint(Graphics2D graphics, TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {
        paintBackground(graphics, touchViewAdapter);

        SupportedLanguage activeLanguage = touchViewAdapter.getTouchView().getActiveLanguage();
        BufferedImage previewImage = getDefaultScreenAttributes().getPreviewImage();

        ScreenAttributes screenAttributes = getScreenAttributesMap().get(activeLanguage);
        if (screenAttributes != null) {
            previewImage = screenAttributes.getPreviewImage();
        }

        previewImage = sizeSystemScreenImage(previewImage);

        Point screenOrigin = touchViewAttributes.getScreenOrigin().getLocation();
        graphics.drawImage(previewImage, screenOrigin.x, screenOrigin.y, null);
    }

    /**
     * Returns the image as is when it already matches the screen size. Otherwise it copies it
     * unscaled into a new ARGB canvas of the screen size, so a larger image is cropped at the
     * right and bottom and a smaller one leaves the rest transparent; e.g. an 800x480 image on a
     * 1024x600 screen fills only the top-left 800x480.
     */
    private BufferedImage sizeSystemScreenImage(BufferedImage previewImage) {

        BufferedImage resizedPreviewImage = previewImage;

        Dimension previewImageDimension = new Dimension(previewImage.getWidth(), previewImage.getHeight());
        if (!previewImageDimension.equals(touchViewAttributes.getScreenSize().dimension())) {
            resizedPreviewImage = new BufferedImage(touchViewAttributes.getScreenSize().getWidth(), touchViewAttributes.getScreenSize().getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = resizedPreviewImage.getGraphics();
            graphics.drawImage(previewImage, 0, 0, null);
            graphics.dispose();
        }

        return resizedPreviewImage;
    }

    /**
     * Converts to coordinates relative to the authoring area origin, e.g. (150, 90) with origin
     * (100, 40) gives (50, 50).
     */
    @Override
    public Point makePointRelative(Point point) {
        return new Point(point.x - touchViewAttributes.getAuthoringAreaOrigin().x,
                point.y - touchViewAttributes.getAuthoringAreaOrigin().y);
    }

    //---------------------------------------------------------------------------------------------------------------
    // canBeDeleted
    // System screens cannot be deleted
    //---------------------------------------------------------------------------------------------------------------
    @Override
    public boolean canBeDeleted() {
        return false;
    }


    //---------------------------------------------------------------------------------------------------------------
    // canBeCopied
    // System screens cannot be copied
    //---------------------------------------------------------------------------------------------------------------
    @Override
    public boolean canBeCopied() {
        return false;
    }


    //---------------------------------------------------------------------------------------------------------------
    // canBeRenamed
    // System screens cannot be renamed
    //---------------------------------------------------------------------------------------------------------------
    @Override
    public boolean canBeRenamed() {
        return false;
    }

    /**
     * Looks up button images by the given resource size; the home and back buttons are built here,
     * while the alarm button is only flagged.
     */
    private void initHeaderSystemButtons(List<Aspect.Type> aspectTypes, TouchViewResourceSize touchViewResourceSize) {
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(touchViewResourceSize);

        if (aspectTypes.contains(Aspect.Type.HomeButton)) {
            homeButton = new HeaderSystemButton(Aspect.Type.HomeButton, internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW).getImage(),
                    "Home", InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW);
        }

        if (aspectTypes.contains(Aspect.Type.BackButton)) {
            backButton = new HeaderSystemButton(Aspect.Type.BackButton, internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW).getImage(),
                    "Home", InternalImageResourceMap.ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW);
        }

        hasAlarmButton =  aspectTypes.contains(Aspect.Type.AlarmButton);
    }

    /**
     * Places the present buttons left to right in home, back, alarm order, each starting where the
     * previous one ended, so an absent button leaves no gap. The header spans y from minus its
     * height to 0, and each y centres the button in it: a header of 60 and a button of 40 give
     * (-60 - 40) / 2 = -50, so the button runs from -50 to -10.
     */
    protected void updateHeaderSystemButtonLocations() {
        int accruedXOffset = 0;

        Dimension headerDimension = touchViewAttributes.getHeaderSize().dimension();

        if (homeButton != null) {
            // Integer division truncates toward zero, so an odd total such as -101 gives -50.
            int y = (0 - headerDimension.height - homeButton.getSize().height) / 2;
            homeButton.setLocation(new Point(accruedXOffset, y));
            // getWidth returns a double; the compound assignment narrows the sum back to int.
            accruedXOffset += homeButton.getSize().getWidth();
        }

        if (backButton != null) {
            int y = (0 - headerDimension.height - backButton.getSize().height) / 2;
            backButton.setLocation(new Point(accruedXOffset, y));
            accruedXOffset += backButton.getSize().getWidth();
        }


        if (alarmButton != null) {
            int y = (0 - headerDimension.height - alarmButton.getSize().height) / 2;
            alarmButton.setLocation(new Point(accruedXOffset, y));
            accruedXOffset += alarmButton.getSize().getWidth();
        }
    }

    /**
     * Returns the header button under the point, or null when none is hit.
     */
    @Override
    public Object fetchSimulationEventObject(TouchView touchView, Point eventPoint) {
        Object simulationEvenObject = null;

        simulationEvenObject = fetchClickedScreenLink(eventPoint);
        return simulationEvenObject;
    }

    /**
     * Tests buttons only when the point lies in the header rectangle above the screen: x from 0 to
     * the header width and y from minus the header height to 0, with the upper ends excluded.
     * Buttons are checked home, back, alarm, and the first hit wins.
     */
    private ScreenLink fetchClickedScreenLink(Point eventPoint) {

        Dimension headerDimension = touchViewAttributes.getHeaderSize().dimension();
        Rectangle headerRectangle = new Rectangle(0,
                0 - headerDimension.height,
                headerDimension.width,
                headerDimension.height);

        if (headerRectangle.contains(eventPoint)) {
            if (homeButton != null) {
                if (homeButton.contains(eventPoint)) {
                    return homeButton;
                }
            }

            if (backButton != null) {
                if (backButton.contains(eventPoint)) {
                    return backButton;
                }
            }

            if (alarmButton != null) {
                if (alarmButton.contains(eventPoint)) {
                    return alarmButton;
                }
            }

        } // mouse is in header rectangle

        return null;
    }

    /**
     * Points the back button at the given screen id, except when the link just activated is the
     * back button itself, whose current target is then kept. Does nothing on screens without a
     * back button.
     */
    @Override
    public void assignPreviousLinkedScreenId(ScreenLink activatedScreenLink, String linkedScreenId) {

        if (backButton != null) {
            if (activatedScreenLink instanceof HeaderSystemButton) {
                if (((HeaderSystemButton) activatedScreenLink).getAspectType() == Aspect.Type.BackButton) {
                    // We just assigned the back button so leave it where it is
                    return;
                }
            }
            backButton.setLinkedScreenId(linkedScreenId);
        }
    }

    //===================================================================================================================
    // ABSTRACT METHODS - Must be implemented
    //===================================================================================================================


    /**
     * getDefaultScreenAttributes
     * Returns the default screen attributes (name and preview image) for this SystemScreen
     *
     * @return the default screen attributes
     */
    protected abstract ScreenAttributes getDefaultScreenAttributes();


    /**
     * getScreenAttributesMap
     * Returns the map of language specific screen attributes for this system Screen
     *
     * @return the screen attributes map
     */
    protected abstract HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap();

    //===================================================================================================================
    // CONVENIENCE CLASS
    //===================================================================================================================

    /**
     * ScreenAttributes - convenience class to store attributes for the different system screens
     */
    protected static class ScreenAttributes {
        private String screenName;
        private VbImage previewImage;
        /**
         * When set, this is returned in place of the VbImage's image; it starts null.
         */
        private BufferedImage resizedPreviewImage = null;

        public ScreenAttributes(String screenName, VbImage previewImage) {
            this.screenName = screenName;
            this.previewImage = previewImage;
        }

        public String getScreenName() {
            return screenName;
        }

        /**
         * Prefers resizedPreviewImage and otherwise reads the image from the VbImage on each call.
         */
        public BufferedImage getPreviewImage() {
            if (resizedPreviewImage != null) {
                return resizedPreviewImage;
            } else {
                return previewImage.getImage();
            }
        }

    }

}
