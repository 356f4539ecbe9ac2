/*
 * Holds the child controls shown inside a ViewPortControl and paints them as a screen larger than
 * the window showing it. Controls are kept as adapters in a reorderable list whose order is the
 * paint order; addControl gives each one an id that is unique within this screen, and copy
 * duplicates the list while keeping the ids. Size changes made through setSize notify the one
 * registered listener, which is the owning control. There are two drawing paths: paint draws the
 * background, the children and a dashed frame onto the editor's graphics, while renderPreview
 * draws the children into a cached ARGB image returned by fetchImage. Colors are held as Color
 * objects but read and written as int RGB values.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.viewport;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TouchViewControlListDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.AbstractTouchViewPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TiledImagePainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableCanvas;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableScreenSizeChangeListener;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ViewPortScreen implements ControlContainer {
    /**
     * Maximum screen size as multiples of the authoring area: getMaxSize turns 800x480 into
     * 1600x1440, and post-add sizing uses the height multiplier.
     */
    public static final int WIDTH_MULTIPLIER = 2;
    public static final int HEIGHT_MULTIPLIER = 3;
    private static final float [] DASH_PATTERN = new float[] {5.0f};
    /**
     * One-pixel stroke with 5-unit dashes and 5-unit gaps, used for the frame around the viewable
     * area.
     */
    private static final BasicStroke DASHED_STROKE =
            new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
    private static final Color FRAME_BOUNDARY_COLOR = new Color(200, 145, 0);
    private TiledImagePainter tile = new TiledImagePainter();
    /**
     * Top-left of the screen in its own coordinates; nothing here moves it from 0,0, and painting,
     * previews and bounds checks all start from it.
     */
    private Point origin = new Point(0, 0);
    /**
     * A 1x1 placeholder lets renderPreview create an image before the real size is assigned,
     * because BufferedImage rejects a zero or negative width or height.
     */
    private Size size = new Size(1, 1);
    private Color borderColor = new Color(158, 158, 158);
    private Color backgroundColor = TouchViewType.IMPRESS.fetchDefaultBackgroundColor();
    private Image previewImage = null;
    private String parentControlId;
    private ReorderableList<TouchViewControlAdapter> controls = new ReorderableList<TouchViewControlAdapter>();
    private List<TouchViewControlAdapter> selectedControls = new ArrayList<TouchViewControlAdapter>();
    private ScrollableScreenSizeChangeListener sizeChangeListener = null;
    /**
     * Nothing in this class changes the flag, so paint always draws the frame.
     */
    private transient boolean showFrameBoundary = true;


    public ViewPortScreen() {
    }

    public void doPostAddControlInitialization(@NotNull Size editArea, TouchViewResourceSize resourceSize) {
        // Assigns the field directly instead of calling setSize, so the listener is not notified;
        // the owning control sets its own size afterwards.
        size = new Size(editArea.getWidth() - TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW).getWidth(), editArea.getHeight() * HEIGHT_MULTIPLIER);
    }

    public Boolean isType(ControlContainerType type) {
        return ControlContainerType.viewPort.equals(type);
    }

    public Boolean addControl(TouchViewControlAdapter control, Point location) {
        // Aggregate controls are refused with FALSE and the list is left unchanged.
        if (control.getTouchViewControl().isAggregateControl()) {
            return Boolean.FALSE;
        }
        // Otherwise the control is renamed to the next free id and appended, so it paints above
        // the existing controls.
        control.setId(generateUniqueControlId(control.getControlIdPrefix()));
        control.setLocation(location.x, location.y);
        controls.add(control);
        return Boolean.TRUE;
    }

    public void removeControl(TouchViewControlAdapter controlAdapter) {
        controls.remove(controlAdapter);
    }

    public ReorderableList<TouchViewControlAdapter> reorderableControls() {
        return controls;
    }

    public List<TouchViewControl> getControls() {
        // Builds a fresh list of the unwrapped controls, so changing that list does not change
        // this screen.
        List<TouchViewControl> touchViewControls = new ArrayList<TouchViewControl>();
        for (TouchViewControlAdapter control : controls) {
            touchViewControls.add(control.getTouchViewControl());
        }
        return touchViewControls;
    }

    @JsonDeserialize(using = TouchViewControlListDeserializer.class)
    public void setControls(ReorderableList<TouchViewControlAdapter> controls) {
        this.controls = controls;
    }

    @JsonIgnore
    public List<Control> getAdaptedControls() {
        // A new list typed as Control, in the same order; the elements are shared with the screen.
        List<Control> adaptedControls = new ArrayList<Control>(controls);
        return adaptedControls;
    }

    private String generateUniqueControlId(String controlIdPrefix) {
        // Tries prefix1, prefix2 and so on, returning the first id not in use: with button1 and
        // button3 present, the next id is button2.
        int uniqueIndex = 1;
        String uniqueControlId = controlIdPrefix + uniqueIndex;
        while (isControlIdUsed(uniqueControlId)) {
            ++uniqueIndex;
            uniqueControlId = controlIdPrefix + uniqueIndex;
        }
        return uniqueControlId;
    }

    private boolean isControlIdUsed(String controlId) {
        // Linear scan by equals on each control's id; every stored control needs a non-null id.
        for (Control control : controls) {
            if (control.getId().equals(controlId)) {
                return true;
            }
        }
        return false;
    }

    public TouchViewControlAdapter findControl(String referenceName) {
        // Returns null when no control has that id.
        for (TouchViewControlAdapter control : controls) {
            if (control.getId().equals(referenceName)) {
                return control;
            }
        }
        return null;
    }

    public ControlContainerType containerType() {
        return ControlContainerType.viewPort;
    }

    public void rememberSelectedControls(List<TouchViewControlAdapter> currentSelections) {
        // Stores the caller's list itself, so later changes the caller makes to it show through
        // selectedControls.
        selectedControls = currentSelections;
    }

    public List<TouchViewControlAdapter> selectedControls() {
        return selectedControls;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
        // The listener is notified after the new size is stored, so a listener that reads getSize
        // sees the new value.
        if (sizeChangeListener != null) {
         sizeChangeListener.sizeChanged();
        }
    }
    
    @JsonIgnore
	public Size getMaxSize(Size authoringArea) {
	    	return new Size (
	    		authoringArea.getWidth() * WIDTH_MULTIPLIER, 
	    		authoringArea.getHeight() * HEIGHT_MULTIPLIER);
	}
    
    @JsonIgnore
    public Dimension getWorkspaceSize() {
        // Wrapped in a new Dimension, so changes the caller makes to the result do not reach this
        // screen's size.
        return new Dimension(size.dimension()); 
    }    

    public boolean supportsSnapToDropLocation() {
        return true;
    }

    public void controlBoundaryChanged(TouchViewControlAdapter control) {
    }

    public void placeSizeChangeListener(ScrollableScreenSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    @JsonIgnore
    public Point getOrigin() {
        return origin;
    }

    public int getBorderColor() {
        return borderColor.getRGB();
    }

    public void setBorderColor(int rgb) {
        // Built without alpha, so any alpha bits in rgb are dropped and getBorderColor then
        // reports an opaque color.
        borderColor = new Color(rgb);
    }

    @JsonIgnore
    public Color getBackgroundAsColor() {
        return backgroundColor;
    }

    @JsonIgnore
    public void setBackgroundAsColor(Color color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor.getRGB();
    }

    public void setBackgroundColor(int rgb) {
        // Keeps the alpha bits of rgb, so a translucent background survives a round trip through
        // getBackgroundColor.
        backgroundColor = new Color(rgb, true);
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * @see com.callazo.viewbuilder.touchview.foundation.view.ControlContainer#paint(TouchViewControlAdapter, Graphics2D, TouchViewAdapter, Point, BoundsChecker, boolean)
     */
    public void paint(TouchViewControlAdapter parent, Graphics2D graphics,
                      TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {

        // Order matters: background first, then children, then the frame so that it sits above the
        // controls.
        paintBackground(graphics, touchViewAdapter.getTouchView());
        paintControls(controls, authoringAreaOrigin, boundsChecker, graphics, touchViewAdapter, showErrors);
        paintForeground(parent, graphics);
    }

    private void paintForeground(TouchViewControlAdapter parent, Graphics2D graphics) {
        if (showFrameBoundary) {
            // The parent must wrap a ScrollableCanvas, or this cast throws ClassCastException; its
            // scroll offsets and viewable area place the frame.
            ScrollableCanvas scrollable = (ScrollableCanvas) parent.getTouchViewControl();
            drawControlBoundary(scrollable.fetchXOffset(), scrollable.fetchYOffset(), scrollable.fetchViewableArea().width, scrollable.fetchViewableArea().height, graphics);
        }
    }

    /**
     * Paints the background to the impress authoring area.
     *
     */
    private void paintBackground(Graphics2D graphics, TouchView touchView) {
        Rectangle bounds = new Rectangle(getOrigin().x, getOrigin().y, getSize().getWidth(), getSize().getHeight());
        Color borderColor = new Color(getBorderColor());
        Color backgroundColor = getBackgroundAsColor();
        Color oldColor = graphics.getColor();

        BufferedImage themeImage = touchView.findThemeImage("view_background", null);

        paintAuthoringAreaBackground(graphics, bounds, backgroundColor, themeImage);

        graphics.setColor(borderColor);
        // The rectangle runs one pixel outside the bounds on every side, so the border does not
        // cover the background fill.
        graphics.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1);
        graphics.setColor(oldColor);
    }

    /**
     * Paints the background image of the authoring area, then fills it with the background color.
     * 
     * @param bounds object describing the area to paint.
     * @param backgroundImage image object to paint of the background.
     */
    protected void paintAuthoringAreaBackground(Graphics2D graphics, Rectangle bounds, Color backgroundColor,
    											BufferedImage backgroundImage) {
        // The tile is painted first and then covered by the fill, so the theme image shows only
        // where the background color is translucent.
        tile.paintTile(graphics, bounds, backgroundImage);

        graphics.setColor(backgroundColor);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void paintControls(List<TouchViewControlAdapter> controls, Point authoringAreaOrigin, BoundsChecker boundsChecker, Graphics2D graphics,
                              TouchViewAdapter touchViewAdapter, boolean showErrors) {
        // Controls are drawn relative to the authoring area origin, and the translation is undone
        // at the end so the caller's coordinates come back unchanged.
        graphics.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);
        for (TouchViewControlAdapter control : controls) {
            Point location = control.getLocation();
            Dimension size = control.getSize();

            // Each preview is rendered again and then scaled to the control's current size.
            control.renderPreview(touchViewAdapter);
            graphics.drawImage(control.getPreview(), location.x, location.y, size.width, size.height, null);

            if (!touchViewAdapter.hideAuthoringHints()) {
                control.paintAuthoringHints(graphics, showErrors);
            }

            // Marks each control that lies outside the checker's bounds.
            AbstractTouchViewPainter.paintOutOfBoundsIndicator(boundsChecker, control.getBounds(), graphics);

        }
        graphics.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
    }

    private void drawControlBoundary(int x, int y, int width, int height, Graphics2D graphics) {
        Stroke oldStroke = graphics.getStroke();
        Color oldColor = graphics.getColor();
        graphics.setStroke(DASHED_STROKE);
        graphics.setColor(FRAME_BOUNDARY_COLOR);
        // The frame sits at the negated scroll offsets, with width and height one less so the
        // one-pixel stroke stays inside the viewable area, and its corners use 10-pixel arcs.
        graphics.draw(new RoundRectangle2D.Double(-x, -y, width - 1, height - 1, 10, 10));

        // Restores the caller's color and stroke so later painting is unaffected.
        graphics.setColor(oldColor);
        graphics.setStroke(oldStroke);
    }

    public ViewPortScreen copy() {
        // Copies colors, size and children only; the listener, parent id, selection and cached
        // preview are not copied, so the new owner must register itself, as ViewPortControl.copy
        // does.
        ViewPortScreen copy = new ViewPortScreen();
        copy.setBackgroundAsColor(this.backgroundColor);
        copy.setBorderColor(this.borderColor.getRGB());
        // No listener exists yet on the copy, so this setSize notifies nobody.
        copy.setSize(new Size(this.size.getWidth(), this.size.getHeight()));
        copy.setControls(copyControls());
        return copy;
    }

    private ReorderableList<TouchViewControlAdapter> copyControls() {
        ReorderableList<TouchViewControlAdapter> copiedControls = new ReorderableList<TouchViewControlAdapter>();
        for (TouchViewControlAdapter adapter : controls) {
            TouchViewControlAdapter copy = adapter.copy();
            // Ids are carried over instead of regenerated, since they only need to be unique
            // within one screen.
            copy.setId(adapter.getId());
            copiedControls.add(copy);
        }
        return copiedControls;
    }

    /**
     * Simple wrapper.
     */
    public void renderScreen() {
        // Rebuilds the preview every time it is called, unlike fetchImage.
        renderPreview();
    }

    /**
     * Renders the previews of the controls within this screen, separately from the screen itself.
     */
    public void renderControls(TouchViewAdapter view) {
        // Iterates over a copy of the list, in paint order.
        for (Control control : getAdaptedControls()) {
            control.renderPreview(view);
        }
    }

    public Image fetchImage() {
        // Renders only on first use; later calls return the cached image until renderScreen
        // rebuilds it.
        if (previewImage == null) {
            renderPreview();
        }
        return previewImage;
    }

    private void renderPreview() {
        List<Control> controls = getAdaptedControls();
        Size viewPortControlSize = getSize();
        Color backgroundColor = getBackgroundAsColor();
        // The image is the full screen size, not the window size, and uses ARGB so that a
        // translucent background stays translucent.
        BufferedImage bufferedImage = new BufferedImage(viewPortControlSize.getWidth(), viewPortControlSize.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        Color oldColor = graphics.getColor();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics.translate(getOrigin().x, getOrigin().y);
        for (Control control : controls) {
            control.paint(graphics);
            // Passes this screen as the bounds checker, so each control is tested against the
            // screen's own bounds.
            AbstractTouchViewPainter.paintOutOfBoundsIndicator(this, control.getBounds(), graphics);
        }
        graphics.setColor(oldColor);
        // The graphics context is released before the finished image replaces the cached preview.
        graphics.dispose();
        previewImage = bufferedImage;
    }
    
    public Point makePointRelative (Point point) {
        // Points given to this screen are already in its coordinates, so the same Point object is
        // returned unchanged.
        return point;
    }
    
    public boolean withinRelativeAuthoringAreaBounds(Rectangle rectangle) {
        // True only when the rectangle fits wholly inside the origin and size: on a 780x1440
        // screen, a rectangle 100 wide at x 700 ends at 800 and fails.
        Rectangle screenBounds = new Rectangle(this.origin, this.size.dimension());
        return screenBounds.contains(rectangle);
    }

}
