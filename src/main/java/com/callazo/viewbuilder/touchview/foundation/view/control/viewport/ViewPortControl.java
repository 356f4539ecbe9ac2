/*
 * A scrollable control that shows a larger ViewPortScreen of child controls through a window sized
 * to the authoring area. The control owns its screen and registers itself as that screen's
 * size-change listener whenever a screen is attached, so the constructors, setViewPortScreen and
 * copy all register it again. After the control is dropped, doPostAddControlInitialization sizes
 * both the screen and the window from the authoring area. Clicks are mapped through the scroll
 * offsets into screen coordinates to find a child screen link, and redraw refreshes the child
 * previews before rebuilding the screen's own preview.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.viewport;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ViewPortControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.AbstractScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.ImageIcon;

public class ViewPortControl extends AbstractScrollableControl implements AggregateControl {
    /**
     * Top-left position that every control is moved to by doPostAddControlInitialization.
     */
    private static final Location INITIAL_LOCATION = new Location(0,0);
    private ViewPortScreen viewPortScreen = new ViewPortScreen();
    private boolean borderEnabled = true;


    public ViewPortControl() {
        // The listener is registered before the default 160x90 window size is set, so the screen
        // reports to this control from the start.
        viewPortScreen.placeSizeChangeListener(this);
        setSize(new Size(160, 90));
    }

    ViewPortControl(String id, Location location, Size size) {
        super(id, location);
        viewPortScreen.placeSizeChangeListener(this);
        setSize(size);
    }

    public ViewPortScreen getViewPortScreen() {
		return viewPortScreen;
	}

    public ControlContainer fetchScreen() {
        return viewPortScreen;
    }

	public void setViewPortScreen(ViewPortScreen viewPortScreen) {
		// The replacement screen must register this control again, or its size changes would not
		// reach this control; copy relies on this.
		this.viewPortScreen = viewPortScreen;
		viewPortScreen.placeSizeChangeListener(this);
	}

    @JsonIgnore
    public List<TouchViewControl> getControls() {
        return viewPortScreen.getControls();
    }

    @JsonIgnore
    public List<Control> getAdaptedControls() {
        return viewPortScreen.getAdaptedControls();
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.VIEW_PORT_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.view-port";
    }

    public TouchViewControl copy() {
        // Builds a control with an empty id at the same location and size, then swaps in a copy of
        // the screen, which registers the new control as listener, and copies the border flag.
        ViewPortControl copy = new ViewPortControl("", new Location(this.location.getTop(), this.location.getLeft()),
                new Size(this.size.getWidth(), this.size.getHeight()));
        copy.setViewPortScreen(this.viewPortScreen.copy());
        copy.setBorderEnabled(this.borderEnabled);
        return copy;
    }

    public ResourceCopier fetchResourceCopier() {
        return new ViewPortControlCopier(this);
    }

    public void setId(String id) {
        // Keeps the screen's parent id in step with this control's id.
        super.setId(id);
        viewPortScreen.setParentControlId(id);
    }

    public void doPostAddControlInitialization(TouchViewUpdateUIListener updateUIListener,
            TouchViewAttributes touchViewAttributes) {

        Size screenSize = touchViewAttributes.getAuthoringAreaSize();
        TouchViewResourceSize resourceSize = touchViewAttributes.getType().getTouchViewResourceSize();
        // The screen gets the authoring width less the scroll-button image width, and three times
        // the authoring height.
        viewPortScreen.doPostAddControlInitialization(screenSize, resourceSize);

        setLocation(INITIAL_LOCATION);

        int controlWidth = screenSize.getWidth();
        int buttonHeight = TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW).getWidth();
        // The window spans the full authoring width and is shortened by the button image width
        // plus 6; for an 800x480 area and a 20-pixel image, the screen is 780x1440 and the control
        // is 800x454.
        int controlHeight = screenSize.getHeight() - buttonHeight - 6;

        setSize(new Size(controlWidth, controlHeight));
    }

    public Size getScreenSize() {
        return viewPortScreen.getSize();
    }

    public void setScreenSize(Size size) {
        viewPortScreen.setSize(size);
    }

    public void setBorderEnabled(boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    public boolean getBorderEnabled() {
        return borderEnabled;
    }

    /**
     * Find the screen link clicked on in this ViewPortScreen.
     * @param location absolute location of the click
     * @return the ScreenLink or null
     */
    public ScreenLink fetchClickedScreenLink(Point location) {
        // Stays null when the click hits no screen link.
        ScreenLink screenLink = null;

        // make point relative to this screen
        Point loc = new Point(location);
        loc.x -= getLocation().getLeft();
        loc.y -= getLocation().getTop();

        // compensate in case the ViewPortScreen is scrolled
        loc.x += Math.abs(fetchXOffset());
        loc.y += Math.abs(fetchYOffset());

        // define the viewable area
        Dimension viewableAreaDimension = fetchViewableArea();
        // The visible window in screen coordinates starts at the scrolled position, so a click on
        // hidden content falls outside it and finds nothing.
        Rectangle viewableArea = new Rectangle(Math.abs(fetchXOffset()), Math.abs(fetchYOffset()),
                viewableAreaDimension.width, viewableAreaDimension.height);


        // filter out clicks outside the viewable area (or viewport)
        if (viewableArea.contains(loc)) {

            List<Control> controls = getAdaptedControls();
            // Walks from the last control to the first so that, where links overlap, the one
            // painted on top wins; every element must be a TouchViewControlAdapter for the cast.
            for (int index = controls.size() - 1; index > -1; index--) {

                Control control = controls.get(index);
                TouchViewControl touchViewControl = ((TouchViewControlAdapter) control).getTouchViewControl();

                if (touchViewControl.isScreenLink() && control.canBeSelected(loc)) {
                    screenLink = (ScreenLink) touchViewControl;
                }

                // Returns at the first hit instead of scanning the remaining controls.
                if (screenLink != null) {
                    return screenLink;
                }

            }
        }
        return screenLink;
    }

    public void redraw(TouchViewAdapter view) {
        // Child previews are refreshed with the view before the screen preview is rebuilt.
        viewPortScreen.renderControls(view);
        viewPortScreen.renderScreen();
    }

}
